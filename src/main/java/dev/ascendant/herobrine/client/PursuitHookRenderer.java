/*
 * Draws the hook as a small textured quad that always faces the camera. When the owner is the boss
 * holding a fishing rod, it also draws a sagging line from the rod tip to a point just above the
 * hook. rodTip rebuilds the tip's world position from the boss's displayed pose, the rig's hand
 * frame and the rod item's model transform. shouldRender widens culling to the box spanning hook
 * and owner, so the line still draws while the hook itself is off screen.
 */
package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.PoseLib;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.core.client.ClientCombat;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.PursuitHook;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Render the fishing hook like one, plus the fishing line to Ascendant's rod tip with a
 * cheap render-only slack.
 */
final class PursuitHookRenderer extends EntityRenderer<PursuitHook> {
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/fishing_hook.png");
    private static final RenderType BOBBER = RenderType.entityCutout(TEXTURE);
    private static final int SEGMENTS = 24;

    PursuitHookRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(PursuitHook hook, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        if (hook.isInvisible()) return;
        pose.pushPose();
        // The quad spans -0.5 to 0.5, so this scale makes the bobber half a block wide.
        pose.scale(0.5F, 0.5F, 0.5F);
        // Applying the camera rotation turns the flat quad into a billboard that faces the viewer.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        var out = buffers.getBuffer(BOBBER);
        // Corners go counter-clockwise, with v = 1 at the bottom so the texture is drawn upright.
        vertex(out, pose.last(), light, -0.5F, -0.5F, 0, 1);
        vertex(out, pose.last(), light, 0.5F, -0.5F, 1, 1);
        vertex(out, pose.last(), light, 0.5F, 0.5F, 1, 0);
        vertex(out, pose.last(), light, -0.5F, 0.5F, 0, 0);
        pose.popPose();

        if (hook.getOwner() instanceof AscendantHerobrine owner && owner.getMainHandItem().is(Items.FISHING_ROD)) {
            var hookPosition = hook.getPosition(partial);
            // The pose stack is centred on the hook's interpolated position, so both ends of the
            // line are kept relative to the hook.
            var tip = rodTip(owner, partial).subtract(hookPosition);
            Vec3 rest = new Vec3(0, 0.2, 0);
            // Sag grows with the line's length; a hooked line stays nearly taut
            double sag = hook.isHooked() ? 0.025 : Math.min(0.75, tip.distanceTo(rest) * 0.035);
            var line = buffers.getBuffer(RenderType.lineStrip());
            PoseStack.Pose last = pose.last();
            // Runs SEGMENTS + 1 = 25 vertices, so t reaches both ends, 0 at the rod tip and 1 at
            // the rest point.
            for (int i = 0; i <= SEGMENTS; i++) {
                double t = i / (double) SEGMENTS;
                // The offset -4·sag·t(1-t) is zero at both ends and deepest at t = 0.5, where it
                // equals sag. For a 10-block line, sag = 0.35, so the midpoint hangs 0.35 lower;
                // the 0.75 cap applies from about 21.4 blocks.
                Vec3 point = tip.lerp(rest, t).add(0, -4 * sag * t * (1 - t), 0);
                // This is the derivative of the point with respect to t. Line strips use the
                // normal as the line direction, so it must follow the curve.
                Vec3 tangent = rest.subtract(tip).add(0, -4 * sag * (1 - 2 * t), 0).normalize();
                // If tip and rest coincide with no sag, normalize yields a zero vector, so
                // straight up is used instead.
                if (tangent.lengthSqr() < 1.0E-8) tangent = new Vec3(0, 1, 0);
                line.addVertex(last, (float) point.x, (float) point.y, (float) point.z)
                    .setColor(0x18, 0x16, 0x14, 0xFF)
                    .setNormal(last, (float) tangent.x, (float) tangent.y, (float) tangent.z);
            }
        }
        super.render(hook, yaw, partial, pose, buffers, light);
    }

    /** The rod tip in world space, from the rig's solved hand frame. */
    static Vec3 rodTip(AscendantHerobrine owner, float partial) {
        // Falls back to the phase's guard pose when no combat display is active, the same choice
        // the body uses.
        Pose idle = owner.getPhase() == 1 ? PoseLib.easyGuard() : PoseLib.herobrineSwordGuard();
        var show = ClientCombat.display(owner, partial, idle);
        Pose pose = show == null ? idle : show.pose();
        boolean rightHand = owner.getMainArm() == HumanoidArm.RIGHT;
        float side = rightHand ? 1 : -1;
        Matrix4f hand = Rig.handFrame(pose, Rig.HEROBRINE, rightHand,
            CombatFootwork.renderFacing(owner, partial));
        // From the hand frame into the rod item model's space
        hand.translate(side * Rig.HEROBRINE.handShift() / 16, -0.3125F - 0.15625F, 0)
            .rotateX(-(float) Math.PI / 2).rotateY((float) Math.PI)
            .translate(side / 16F, 0.125F, -0.625F)
            .translate(0, 0.25F, 0.15625F)
            .rotate(new Quaternionf().rotationXYZ(0, (float) Math.PI / 2, 0.9599311F))
            .scale(0.85F)
            .translate(-0.5F, -0.5F, -0.5F);
        // The rod item model's local tip, ~14.5 px out along the rod
        var tip = hand.transformPosition(new Vector3f(14.5F / 16F, 14.5F / 16F, 8 / 16F));
        // The hand frame is in unscaled model units, so the tip is scaled with the boss before
        // being placed at its render origin.
        tip.mul(owner.getScale());
        var origin = CombatFootwork.renderOrigin(owner, partial);
        return origin.add(tip.x, tip.y, tip.z);
    }

    /**
     * Writes one bobber corner in white with no overlay and an upward normal, lit by the entity's
     * light.
     */
    private static void vertex(com.mojang.blaze3d.vertex.VertexConsumer out, PoseStack.Pose pose, int light,
                             float x, float y, float u, float v) {
        out.addVertex(pose, x, y, 0).setColor(-1).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0, 1, 0);
    }

    @Override
    public boolean shouldRender(PursuitHook hook, net.minecraft.client.renderer.culling.Frustum frustum,
                                double x, double y, double z) {
        // If the hook is off screen but the owner is not, the combined box inflated by one block
        // keeps the line rendering.
        if (super.shouldRender(hook, frustum, x, y, z)) return true;
        return hook.getOwner() != null && frustum.isVisible(hook.getBoundingBox()
            .minmax(hook.getOwner().getBoundingBox()).inflate(1.0));
    }

    @Override
    public ResourceLocation getTextureLocation(PursuitHook hook) {
        return TEXTURE;
    }
}
