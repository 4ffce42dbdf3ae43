package dev.ascendant.herobrine.core.client;

import dev.ascendant.herobrine.core.Rig;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

/**
 * Player model that blends the combat pose from {@link ClientCombat} into the
 * jointed limbs and passes the joints on to jointed armor.
 */
public final class JointedPlayerModel extends JointedHumanoidModel<AbstractClientPlayer> {
    public JointedPlayerModel(ModelPart vanillaRoot, boolean slim) {
        super(vanillaRoot, slim);
    }

    @Override
    public void setupAnim(AbstractClientPlayer player, float limbSwing, float limbAmount, float age,
                          float headYaw, float headPitch) {
        // Clears last frame's joints and grips before vanilla posing, so nothing carries over.
        straighten();
        super.setupAnim(player, limbSwing, limbAmount, age, headYaw, headPitch);
        // All-zero arguments mark a hand-only pass, which gets no combat pose or grips.
        boolean handPass = age == 0f && limbSwing == 0f && limbAmount == 0f
                && headYaw == 0f && headPitch == 0f;
        // No combat pose while riding, gliding or swimming.
        ClientCombat.Display display = handPass || player.isPassenger()
                || player.isFallFlying() || player.isSwimming() ? null
                : ClientCombat.display(player, age - player.tickCount);
        if (display != null) {
            boolean moving = display.gait();
            // The gait weight reaches 1 once limbAmount hits 0.625; at 0.3 it is 0.48.
            float gaitWeight = moving ? Mth.clamp(limbAmount * 1.6f, 0f, 1f) : 0f;
            // Scaled by 0.6662, the factor HumanoidModel applies to limbSwing for its own walk
            // swing.
            Rig.Joints joints = Rig.solve(display.pose(), rigBuild(), limbSwing * 0.6662f, gaitWeight);
            applyJoints(joints, display.weight());
        }
        if (!handPass) {
            updateHandGrips(player);
        }
        // Last, so the outer layers pick up the final pose and grips.
        copyWear();
    }

    @Override
    public void copyPropertiesTo(HumanoidModel<AbstractClientPlayer> target) {
        // Vanilla part poses are copied first, then the joint bends are added.
        super.copyPropertiesTo(target);
        // Jointed armor follows the same bends as the body.
        if (target instanceof JointedArmorModel<?> armor) armor.copyJoints(this);
    }

}
