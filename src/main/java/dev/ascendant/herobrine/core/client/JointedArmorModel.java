/*
 * Builds an armor model whose arms and legs are rebuilt with forearm, calf, hand and foot
 * children, reusing the vanilla head, hat and body. The constructor looks up those eight joints
 * once. copyJoints then copies a jointed body model's joint poses and hand grips onto them, so the
 * armor bends with the limbs under it.
 */
package dev.ascendant.herobrine.core.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.LivingEntity;

/**
 * The armor twin of {@link JointedHumanoidModel}: arms and legs carry the same
 * forearm, calf, hand and foot joints, so armor follows the bent pose.
 */
public final class JointedArmorModel<T extends LivingEntity> extends HumanoidArmorModel<T> {
    private final ModelPart rightForearm, leftForearm, rightCalf, leftCalf;
    private final ModelPart rightHand, leftHand, rightFoot, leftFoot;

    /**
     * The part tree is rebuilt before the superclass constructor runs, so the inherited limb
     * fields already point at the jointed limbs.
     */
    public JointedArmorModel(ModelPart vanillaRoot, float grow) {
        super(jointed(vanillaRoot, grow));
        rightForearm = rightArm.getChild("forearm");
        leftForearm = leftArm.getChild("forearm");
        rightCalf = rightLeg.getChild("calf");
        leftCalf = leftLeg.getChild("calf");
        rightHand = rightForearm.getChild("hand");
        leftHand = leftForearm.getChild("hand");
        rightFoot = rightCalf.getChild("foot");
        leftFoot = leftCalf.getChild("foot");
    }

    private static ModelPart jointed(ModelPart vanilla, float g) {
        Map<String, ModelPart> children = new LinkedHashMap<>();
        for (String part : List.of("head", "hat", "body")) {
            children.put(part, vanilla.getChild(part));
        }
        // The final 32 is the texture height used for all four limbs, and the left limbs pass true
        // where the right pass false.
        children.put("right_arm", Limbs.limb(-5, 2, -3, -2, 4, 40, 16, g, true, false, 32));
        children.put("left_arm", Limbs.limb(5, 2, -1, -2, 4, 40, 16, g, true, true, 32));
        // Legs grow 0.1 less than arms, so for g = 1.0 they use 0.9.
        children.put("right_leg", Limbs.limb(-1.9f, 12, -2, 0, 4, 0, 16, g - 0.1f, false, false, 32));
        children.put("left_leg", Limbs.limb(1.9f, 12, -2, 0, 4, 0, 16, g - 0.1f, false, true, 32));
        return Limbs.part(List.of(), children, PartPose.ZERO);
    }

    /**
     * Hands take their grip through Limbs.copyGrip after copyFrom. Every pose comes from the
     * source model's matching side.
     */
    void copyJoints(JointedHumanoidModel<?> from) {
        rightForearm.copyFrom(from.forearm(true));
        leftForearm.copyFrom(from.forearm(false));
        rightCalf.copyFrom(from.calf(true));
        leftCalf.copyFrom(from.calf(false));
        rightHand.copyFrom(from.hand(true));
        leftHand.copyFrom(from.hand(false));
        Limbs.copyGrip(from.hand(true), rightHand);
        Limbs.copyGrip(from.hand(false), leftHand);
        rightFoot.copyFrom(from.foot(true));
        leftFoot.copyFrom(from.foot(false));
    }
}
