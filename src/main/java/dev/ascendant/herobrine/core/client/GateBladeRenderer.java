/*
 * Draws a flying or stuck blade entity. While the blade is not stuck, it first adds a spinning set
 * of glowing rings behind it and a tapered streak, both in the entity's local pose space through
 * the GLOW buffer. Then it draws the held item turned so its model diagonal points along the
 * flight axis, at full brightness. The rings fade out over the first nine ticks of age, and the
 * streak reaches full length after three.
 */
package dev.ascendant.herobrine.core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ascendant.herobrine.entity.GateBlade;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a hurled gate blade: the item itself, turned along its flight axis,
 * and while it is still flying a fading ring behind it and a short streak.
 */
public final class GateBladeRenderer extends EntityRenderer<GateBlade> {
    /**
     * Item-space direction that gets turned onto the flight axis; the per-entity roll also spins
     * about it.
     */
    private static final Vector3f BLADE_AXIS = new Vector3f(1f, 1f, 0f).normalize();
    private static final float SCALE = 1.7f;

    public GateBladeRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius means no ground shadow is drawn under the blade.
        this.shadowRadius = 0;
    }

    @Override
    public void render(GateBlade blade, float yaw, float partial, PoseStack stack,
                       MultiBufferSource buffers, int light) {
        Vec3 axis = blade.axis().normalize();
        // Age in ticks including the frame fraction, so 4 ticks at partial 0.5 gives 4.5.
        float t = blade.tickCount + partial;

        if (!blade.stuck()) {
            // Offset from the entity to where it would have been t ticks ago at its current
            // velocity. A velocity of (0,0,2) at t=3 gives (0,0,-6), so the rings stay near the
            // launch point while the speed is steady.
            Vec3 step = blade.getDeltaMovement().scale(-t);
            // Fade falls linearly, for example 0.5 at t=4.5, and the rings stop once t reaches 9.
            if (t < 9f) gate(buffers, stack, step, axis, 1f - t / 9f, t);
            // The streak grows to full length at t=3; at t=1.5 its tail is 1.6 blocks long.
            streak(buffers, stack, axis, Mth.clamp(t / 3f, 0f, 1f));
        }

        // The push and pop keep these item transforms off the pose that super.render receives.
        stack.pushPose();
        stack.mulPose(new Quaternionf().rotationTo(BLADE_AXIS,
                new Vector3f((float) axis.x, (float) axis.y, (float) axis.z)));
        // Applied after the alignment, so this roll acts in item space about BLADE_AXIS. It is
        // fixed for one entity but differs by entity id, so blades don't all look alike.
        stack.mulPose(new Quaternionf().rotationAxis(blade.getId() * 2.3999631f, BLADE_AXIS));
        stack.scale(SCALE, SCALE, SCALE);
        // Comes after the scale, so the shift is 0.45 × 1.7 = 0.765 blocks along item x and y.
        stack.translate(-0.45f, -0.45f, 0f);
        // The passed light is ignored, and the entity id serves as the render seed.
        Minecraft.getInstance().getItemRenderer().renderStatic(blade.item(),
                ItemDisplayContext.NONE, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                stack, buffers, blade.level(), blade.getId());
        stack.popPose();

        super.render(blade, yaw, partial, stack, buffers, light);
    }

    /** Golden rings left behind the flying blade, widening as they fade. */
    private static void gate(MultiBufferSource buffers, PoseStack stack, Vec3 back, Vec3 axis, float fade, float t) {
        // The helper must not be near-parallel to the axis, or the cross product below would
        // collapse toward zero.
        Vec3 helper = Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // Side and up form a unit frame perpendicular to the axis, so each ring lies across the
        // flight line.
        Vec3 side = axis.cross(helper).normalize();
        Vec3 up = axis.cross(side).normalize();
        VertexConsumer out = buffers.getBuffer(ArtRenderTypes.GLOW);
        Matrix4f m = stack.last().pose();
        for (int ring = 0; ring < 3; ring++) {
            // Base radii are 0.95, 0.75 and 0.55; at fade 0.5 each widens by 1.175, so the outer
            // ring becomes about 1.116.
            double radius = 0.95 - ring * 0.20;
            radius *= 1 + (1 - fade) * 0.35;
            double tube = ring == 0 ? 0.07 : 0.035;
            // The outer ring is thicker and brighter: at fade 0.5 its alpha is 115, and the inner
            // two get 70.
            int alpha = (int) (fade * (ring == 0 ? 230 : 140));
            int segments = 40;
            // Spins 0.06 radians per tick.
            double spin = t * 0.06;
            for (int i = 0; i < segments; i++) {
                double a = i * Math.PI * 2 / segments + spin;
                double b = (i + 1) * Math.PI * 2 / segments + spin;
                // Each of the 40 segments emits one quad: inner then outer edge at angle a, then
                // outer then inner at angle b.
                point(out, m, back, side, up, radius - tube, a, alpha);
                point(out, m, back, side, up, radius + tube, a, alpha);
                point(out, m, back, side, up, radius + tube, b, alpha);
                point(out, m, back, side, up, radius - tube, b, alpha);
            }
        }
    }

    private static void point(VertexConsumer out, Matrix4f m, Vec3 centre, Vec3 side, Vec3 up,
                              double radius, double angle, int alpha) {
        // Places the point at cos·radius along side and sin·radius along up from the ring centre.
        Vec3 p = centre
                .add(side.scale(Math.cos(angle) * radius))
                .add(up.scale(Math.sin(angle) * radius));
        out.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(0xFF, 0xCD, 0x5A, alpha);
    }

    /** Two crossed quads trailing behind the blade, fading out toward the tail. */
    private static void streak(MultiBufferSource buffers, PoseStack stack, Vec3 axis, float grow) {
        // The same helper choice as in gate, with a threshold of 0.92 here instead of 0.9.
        Vec3 helper = Math.abs(axis.y) > 0.92 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 side = axis.cross(helper).normalize().scale(0.09);
        Vec3 up = axis.cross(side).normalize().scale(0.09);
        // The tail runs up to 3.2 blocks back along the axis.
        Vec3 tail = axis.scale(-3.2 * grow);
        VertexConsumer out = buffers.getBuffer(ArtRenderTypes.GLOW);
        Matrix4f m = stack.last().pose();
        // There is one quad per spoke, so the two quads cross at right angles along the axis.
        for (Vec3 spoke : new Vec3[]{side, up}) {
            // The head edge spans the full 0.09 spoke each way at alpha 190. The tail edge is 0.3
            // as wide at alpha 0, so the streak tapers and fades.
            out.addVertex(m, (float) -spoke.x, (float) -spoke.y, (float) -spoke.z).setColor(0xFF, 0xEC, 0xAA, 190);
            out.addVertex(m, (float) spoke.x, (float) spoke.y, (float) spoke.z).setColor(0xFF, 0xEC, 0xAA, 190);
            out.addVertex(m, (float) (tail.x + spoke.x * 0.3), (float) (tail.y + spoke.y * 0.3), (float) (tail.z + spoke.z * 0.3))
                    .setColor(0xFF, 0xBE, 0x50, 0);
            out.addVertex(m, (float) (tail.x - spoke.x * 0.3), (float) (tail.y - spoke.y * 0.3), (float) (tail.z - spoke.z * 0.3))
                    .setColor(0xFF, 0xBE, 0x50, 0);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(GateBlade blade) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
