package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ascendant.herobrine.combat.ReturningBlade;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.PoseLib;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.core.client.ClientCombat;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Render the projectile as the thrown sword: in flight as a short flat blade pointing along
 * its path, and gripped as the left-hand third-person sword of its holder.
 */
final class ReturningBladeRenderer extends ThrownItemRenderer<ReturningBlade> {
    /** The blade's length axis in the item model. */
    private static final Vector3f BLADE_AXIS = new Vector3f(1, 1, 0).normalize();
    /** The blade's edge direction in the item model. */
    private static final Vector3f EDGE_AXIS = new Vector3f(-1, 1, 0).normalize();

    ReturningBladeRenderer(EntityRendererProvider.Context context) {
        // Item scale 1.2; the final argument turns off full-bright lighting.
        super(context, 1.2F, false);
    }

    @Override
    public void render(ReturningBlade blade, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // held -> render the blade as the wielder's actual left-hand sword, not a model
        AscendantHerobrine owner = blade.getHeldByEntity();
        if (owner != null) {
            renderHeld(blade, owner, partial, pose, buffers, light);
            return;
        }
        // mid-acceptance frames render neither item nor held model: never a duplicate
        if (blade.isHeld()) return;

        // In flight: aim the blade axis along the path and roll its edge toward up
        Vec3 dir = blade.getDeltaMovement().normalize();
        // Zero movement has no direction, so the blade falls back to pointing along +Z.
        if (blade.getDeltaMovement().lengthSqr() < 1.0E-8) dir = new Vec3(0, 0, 1);
        Vector3f toward = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z);
        // The shortest-arc rotation leaves the roll about the travel axis arbitrary, so the roll
        // is set separately below.
        Quaternionf aim = new Quaternionf().rotationTo(BLADE_AXIS, toward);
        Vector3f edge = new Vector3f(EDGE_AXIS).rotate(aim);
        // World up (or +Z when flying nearly vertical), minus the travel axis
        Vector3f screenUp = Math.abs(toward.y) > 0.98f ? new Vector3f(0, 0, 1) : new Vector3f(0, 1, 0);
        screenUp.fma(-screenUp.dot(toward), toward).normalize(); // reject the travel axis
        // This is the signed angle from the edge to screenUp about the travel axis. Both vectors
        // are perpendicular to that axis, because EDGE_AXIS is perpendicular to BLADE_AXIS.
        float roll = (float) Math.atan2(toward.dot(new Vector3f(edge).cross(screenUp)), edge.dot(screenUp));
        pose.pushPose();
        pose.mulPose(aim); // blade axis -> travel direction
        // Being multiplied after the aim, this roll turns about the model's blade axis, which aim
        // maps onto the travel direction. Swapping the two calls would roll about the wrong axis.
        pose.mulPose(new Quaternionf().rotationAxis(roll, BLADE_AXIS)); // edge -> up
        float scale = 1.2F;
        pose.scale(scale, scale, scale);
        // Vanilla centers the item on its origin; slide the blade's center of mass there
        pose.translate(-0.45F, -0.45F, 0.0F);
        Minecraft.getInstance().getItemRenderer().renderStatic(blade.getItem(),
            ItemDisplayContext.NONE, light, OverlayTexture.NO_OVERLAY, pose, buffers,
            blade.level(), blade.getId());
        pose.popPose();
    }

    /**
     * The wielder's left-hand third-person sword transform, evaluated from the same pose and
     * rig as the body it grips, including the arm's drop while walking.
     */
    private void renderHeld(ReturningBlade blade, AscendantHerobrine owner, float partial,
                            PoseStack pose, MultiBufferSource buffers, int light) {
        Pose idle = owner.getPhase() == 1 ? PoseLib.easyGuard() : PoseLib.herobrineSwordGuard();
        var show = ClientCombat.display(owner, partial, idle);
        Pose p = show == null ? idle : show.pose();
        float facing = CombatFootwork.renderFacing(owner, partial);
        // Gait is 0 without a displayed gait. Otherwise walk speed is doubled and clamped to [0,
        // 1], so a speed of 0.3 gives 0.6 times the idle weight.
        float gait = show == null || !show.gait() ? 0F
            : Mth.clamp(owner.walkAnimation.speed(partial) * 2F, 0F, 1F)
                * ClientCombat.idleGaitWeight(owner, partial);
        float drop = 0F;
        if (gait > 0) {
            // The walking drop is the change in left-arm height between a still solve and a moving
            // solve. Both solves are skipped when there is no gait.
            Rig.Joints still = Rig.solve(p, Rig.HEROBRINE, 0, 0);
            // 0.6662 is the vanilla humanoid limb-swing rate, matching the body's walk cycle.
            Rig.Joints moving = Rig.solve(p, Rig.HEROBRINE, owner.walkAnimation.position(partial) * 0.6662F, gait);
            // Rig offsets are in pixels; dividing by 16 gives blocks.
            drop = (moving.leftArm[1] - still.leftArm[1]) / 16F;
        }
        Matrix4f mat = new Matrix4f().scaling(owner.getScale())
            .translate(0, -drop * Rig.HEROBRINE.scale(), 0)
            .mul(Rig.handFrame(p, Rig.HEROBRINE, false, facing))
            .translate(-Rig.HEROBRINE.handShift() / 16F, -0.46875F, 0)
            // Vanilla's left-hand third-person item transform
            .rotateX(-(float) Math.PI / 2).rotateY((float) Math.PI)
            .translate(-0.0625F, 0.125F, -0.625F);
        // The pose stack starts at the blade's interpolated position. Moving to the wielder's
        // origin draws the sword at the hand, wherever the entity actually is.
        Vec3 bladePos = new Vec3(Mth.lerp(partial, blade.xOld, blade.getX()),
            Mth.lerp(partial, blade.yOld, blade.getY()), Mth.lerp(partial, blade.zOld, blade.getZ()));
        Vec3 toWielder = CombatFootwork.renderOrigin(owner, partial).subtract(bladePos);
        pose.pushPose();
        pose.translate(toWielder.x, toWielder.y, toWielder.z);
        pose.mulPose(mat);
        Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer()
            .renderItem(owner, blade.getItem(), ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                true, pose, buffers, light);
        pose.popPose();
    }
}
