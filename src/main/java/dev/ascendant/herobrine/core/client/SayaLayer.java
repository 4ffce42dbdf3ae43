package dev.ascendant.herobrine.core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Kata;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.Rig;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a scabbard for arts that draw a sword.
 *
 * While the blade is sheathed, the scabbard is fitted around the held item as
 * it is rendered that frame and stored relative to the pelvis; it is then drawn
 * from that stored frame, so it stays on the body once the blade is drawn.
 */
public final class SayaLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    private static final ResourceLocation SAYA =
            HerobrineAscendant.id("textures/effect/saya.png");
    /** Half the scabbard's width and thickness. */
    private static final float HALF_WIDTH = 0.072F;
    private static final float HALF_THICK = 0.042F;

    /** A scabbard: its mouth, its axis, two cross axes and its length. */
    private record Saya(Vector3f mouth, Vector3f axis, Vector3f across, Vector3f normal, float length) {
    }

    /**
     * Weak keys let an entry drop once its entity is no longer referenced. It holds the last fit
     * made while sheathed.
     */
    private static final Map<LivingEntity, Saya> WORN = new WeakHashMap<>();

    public SayaLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poses, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float headYaw, float headPitch) {
        Combatant combat = CombatEngine.peek(entity);
        Move move = combat == null ? null : combat.move;
        Arts.Art art = Arts.of(move);
        // Leaving a sword-drawing art forgets the stored scabbard, so the next one is fitted
        // afresh.
        if (art == null || combat.lastShown == null || !drawsFromSaya(art)) {
            WORN.remove(entity);
            return;
        }

        float bodyYaw = CombatFootwork.renderFacing(entity, partialTick);
        Rig.Build build = CombatEngine.build(entity);
        float scale = build.scale() * entity.getScale();
        var modelToWorld = Rig.modelMatrix(bodyYaw, scale);
        // Vertices are built in world space, and this inverse brings them back into the layer's
        // model space.
        var worldToModel = new Matrix4f(modelToWorld).invert();

        // Keep the scabbard relative to the rendered pelvis so it follows the body.
        Vector3f[] hips = pelvis(combat.lastShown, build, bodyYaw);

        // Refitted every frame while sheathed. After the draw, the last fit stays and rides the
        // pelvis.
        if (sheathed(art, move, combat.tick)) {
            Saya worn = aroundBlade(entity, move, modelToWorld);
            if (worn != null) {
                // Stored pelvis-local, so the scabbard follows the body once the blade leaves it.
                WORN.put(entity, into(worn, hips));
            }
        }

        Saya saya = WORN.get(entity);
        if (saya == null) {
            return;
        }

        // No culling, so the winding of these hand-built quads does not matter.
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(SAYA));
        draw(out, poses.last(), worldToModel, out(saya, hips), light);
    }

    /** Only arts that draw a blade wear a scabbard. */
    static boolean drawsFromSaya(Arts.Art art) {
        for (Move move : art.moves()) {
            for (Kata.Cue cue : Kata.cues(move)) {
                if (cue.sound().equals("sword_draw")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the blade is in its scabbard at {@code tick} of {@code now}, going by
     * the last draw or sheathe cue played so far.
     */
    static boolean sheathed(Arts.Art art, Move now, int tick) {
        // Starts sheathed and replays cues in move order up to tick. Cues must be in tick order
        // within a move, since the first later cue ends the scan. For example, draw at 3 and
        // sheathe at 20 give false at tick 10.
        boolean home = true;
        for (Move move : art.moves()) {
            for (Kata.Cue cue : Kata.cues(move)) {
                if (move == now && cue.tick() > tick) {
                    return home;
                }
                if (cue.sound().equals("sword_draw")) {
                    home = false;
                } else if (cue.sound().equals("sword_sheathe")) {
                    home = true;
                }
            }
            // If now is not one of the art's moves, the state after every cue is returned.
            if (move == now) {
                return home;
            }
        }
        return home;
    }

    /**
     * Fits the scabbard around the held item, placed with the same transform the
     * item layer uses (the third-person hand slot) in this layer's model space.
     */
    private Saya aroundBlade(T entity, Move move, Matrix4f modelToWorld) {
        ItemStack held = CombatEngine.weaponForMove(entity, move);
        if (held.isEmpty()) {
            return null;
        }
        // rightSide assumes a right-handed entity; flip it for left-handed ones.
        HumanoidArm arm = move.rightSide ^ CombatEngine.leftHanded(entity) ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        boolean left = arm == HumanoidArm.LEFT;

        // Get into the vanilla item layer's space: its hand anchor on the parent
        // model, then the same grip rotation the item itself gets.
        PoseStack stack = new PoseStack();
        getParentModel().translateToHand(arm, stack);
        // These three steps match the vanilla item-in-hand layer. If they differ, the scabbard no
        // longer wraps the rendered blade.
        stack.mulPose(Axis.XP.rotationDegrees(-90));
        stack.mulPose(Axis.YP.rotationDegrees(180));
        stack.translate((left ? -1 : 1) / 16f, 0.125F, -0.625F);
        Minecraft.getInstance().getItemRenderer().getModel(held, entity.level(), entity, entity.getId())
                .getTransforms()
                .getTransform(left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)
                .apply(left, stack);
        // Item models are centred on the unit cube; step to its corner.
        stack.translate(-0.5, -0.5, -0.5);

        var world = new Matrix4f(modelToWorld).mul(stack.last().pose());
        // Two points on the item's diagonal at mid-depth. The line between them is taken as the
        // blade.
        Vector3f origin = world.transformPosition(new Vector3f(0.3F, 0.3F, 0.5F));
        Vector3f tip = world.transformPosition(new Vector3f(0.95F, 0.95F, 0.5F));
        Vector3f axis = new Vector3f(tip).sub(origin);
        float length = axis.length();
        // Rejects a collapsed or non-finite transform, which would leave no usable axis.
        if (!Float.isFinite(length) || length < 0.001F) {
            return null;
        }
        axis.div(length);
        // The item's flat face points along model +z; squared off against the axis
        // it is the blade's normal.
        Vector3f normal = world.transformDirection(new Vector3f(0, 0, 1)).normalize();
        // Removes the axis component so the normal is exactly perpendicular to it.
        normal.fma(-normal.dot(axis), axis).normalize();
        Vector3f across = axis.cross(normal, new Vector3f()).normalize();
        // The mouth sits just past the blade's root; the scabbard runs slightly beyond the tip.
        Vector3f mouth = new Vector3f(origin).fma(0.035F, axis);
        // The scabbard runs 0.02 past the tip.
        return new Saya(mouth, axis, across, normal, length + 0.02F);
    }

    /**
     * The pelvis frame: origin at the pelvis joint, the hip line as the left axis,
     * the spine made perpendicular to it as the up axis, and their cross product
     * as the third.
     */
    private static Vector3f[] pelvis(Pose pose, Rig.Build build, float bodyYaw) {
        Vector3f[] k = Rig.skeleton(pose, build, bodyYaw, 1);
        Vector3f left = new Vector3f(k[12]).sub(k[9]).normalize();
        Vector3f up = new Vector3f(k[1]).sub(k[0]);
        // The spine is squared against the hip line so the frame is orthonormal. point/dir and
        // out/back only invert each other for an orthonormal frame.
        up.fma(-up.dot(left), left).normalize();
        return new Vector3f[]{new Vector3f(k[0]), left, up, left.cross(up, new Vector3f())};
    }

    /** A world-space scabbard, translated into pelvis-local coordinates. */
    private static Saya into(Saya w, Vector3f[] b) {
        return new Saya(point(w.mouth(), b), dir(w.axis(), b), dir(w.across(), b),
                dir(w.normal(), b), w.length());
    }

    private static Vector3f point(Vector3f v, Vector3f[] b) {
        Vector3f d = new Vector3f(v).sub(b[0]);
        // Projection onto the frame axes, i.e. coordinates in the pelvis basis.
        return new Vector3f(d.dot(b[1]), d.dot(b[2]), d.dot(b[3]));
    }

    private static Vector3f dir(Vector3f v, Vector3f[] b) {
        return new Vector3f(v.dot(b[1]), v.dot(b[2]), v.dot(b[3]));
    }

    /** A pelvis-local scabbard, taken back into the world. */
    private static Saya out(Saya l, Vector3f[] b) {
        // back() undoes dir(), and adding the pelvis origin undoes point().
        return new Saya(new Vector3f(b[0]).add(back(l.mouth(), b)), back(l.axis(), b),
                back(l.across(), b), back(l.normal(), b), l.length());
    }

    private static Vector3f back(Vector3f v, Vector3f[] b) {
        return new Vector3f(b[1]).mul(v.x).fma(v.y, b[2]).fma(v.z, b[3]);
    }

    /** The scabbard as a box: four side walls and a cap at each end. */
    private static void draw(VertexConsumer out, PoseStack.Pose pose, Matrix4f worldToModel, Saya saya, int light) {
        // Half extents, so the box is 0.144 wide and 0.084 thick.
        Vector3f across = new Vector3f(saya.across()).mul(HALF_WIDTH);
        Vector3f normal = new Vector3f(saya.normal()).mul(HALF_THICK);
        Vector3f mouth = saya.mouth();
        // The far end lies length along the axis from the mouth.
        Vector3f pommel = new Vector3f(saya.mouth()).fma(saya.length(), saya.axis());

        // Broad faces first, then the narrow ones.
        face(out, pose, worldToModel, mouth, pommel, normal, across, saya.normal(), light);
        face(out, pose, worldToModel, mouth, pommel, new Vector3f(normal).negate(), across,
                new Vector3f(saya.normal()).negate(), light);
        face(out, pose, worldToModel, mouth, pommel, across, normal, saya.across(), light);
        face(out, pose, worldToModel, mouth, pommel, new Vector3f(across).negate(), normal,
                new Vector3f(saya.across()).negate(), light);
        cap(out, pose, worldToModel, mouth, across, normal, new Vector3f(saya.axis()).negate(), 0.0F, light);
        // The mouth cap uses row 0 and the pommel cap row 15/16, each one sixteenth tall.
        cap(out, pose, worldToModel, pommel, across, normal, saya.axis(), 15.0F / 16.0F, light);
    }

    /** One side wall, from the mouth to the pommel, as a single quad. */
    private static void face(VertexConsumer out, PoseStack.Pose pose, Matrix4f w,
                             Vector3f mouth, Vector3f pommel, Vector3f offset, Vector3f half, Vector3f normal, int light) {
        vertex(out, pose, w, new Vector3f(mouth).add(offset).sub(half), 0.0F, 0.0F, normal, light);
        vertex(out, pose, w, new Vector3f(mouth).add(offset).add(half), 1.0F, 0.0F, normal, light);
        vertex(out, pose, w, new Vector3f(pommel).add(offset).add(half), 1.0F, 1.0F, normal, light);
        vertex(out, pose, w, new Vector3f(pommel).add(offset).sub(half), 0.0F, 1.0F, normal, light);
    }

    /** An end cap, textured from a thin strip starting at row {@code v}. */
    private static void cap(VertexConsumer out, PoseStack.Pose pose, Matrix4f w, Vector3f at,
                            Vector3f across, Vector3f normal, Vector3f outward, float v, int light) {
        vertex(out, pose, w, new Vector3f(at).sub(across).sub(normal), 0.0F, v, outward, light);
        vertex(out, pose, w, new Vector3f(at).add(across).sub(normal), 1.0F, v, outward, light);
        vertex(out, pose, w, new Vector3f(at).add(across).add(normal), 1.0F, v + 0.0625F, outward, light);
        vertex(out, pose, w, new Vector3f(at).sub(across).add(normal), 0.0F, v + 0.0625F, outward, light);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Matrix4f worldToModel,
                               Vector3f worldPosition, float u, float v, Vector3f worldNormal, int light) {
        Vector3f m = worldToModel.transformPosition(new Vector3f(worldPosition));
        // Renormalised because the inverse model matrix carries the scale.
        Vector3f n = worldToModel.transformDirection(new Vector3f(worldNormal)).normalize();
        out.addVertex(pose.pose(), m.x, m.y, m.z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, n.x, n.y, n.z);
    }
}
