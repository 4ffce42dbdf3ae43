/*
 * Replaces the player model's arms, legs, sleeves and pants with jointed versions: upper limb,
 * then forearm or calf, then hand or foot. The constructor caches every joint and wear layer by
 * name. Each frame is meant to run straighten, the vanilla setup, applyJoints, grips and then
 * copyWear, so the outer layers copy the final pose. translateToHand walks the whole arm chain, so
 * held items follow the bend.
 */
package dev.ascendant.herobrine.core.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ascendant.herobrine.core.Rig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.SwordItem;

/**
 * Player model whose arms and legs are split into upper limb, forearm or calf,
 * and hand or foot, with the sleeves and pants split the same way.
 */
public class JointedHumanoidModel<T extends LivingEntity> extends PlayerModel<T> {

    /**
     * Forearm and calf hang from the upper limb.
     */
    protected final ModelPart rightForearm, leftForearm;
    protected final ModelPart rightCalf, leftCalf;
    /**
     * Cuff and lower pants are the outer-layer twins, hanging from the sleeve and pants.
     */
    protected final ModelPart rightCuff, leftCuff;
    protected final ModelPart rightLowerPants, leftLowerPants;
    /**
     * Hands hang from forearms and feet hang from calves; gloves and shoes are their outer-layer
     * twins.
     */
    protected final ModelPart rightHand, leftHand, rightFoot, leftFoot;
    protected final ModelPart rightGlove, leftGlove, rightShoe, leftShoe;
    protected final boolean slimArms;
    protected final ModelPart root;

    // wrist and blade-roll angles of the last applied pose
    protected float rightWrist, leftWrist;
    /**
     * Reset by straighten and blended in applyJoints like the parts.
     */
    protected float rightBladeRoll, leftBladeRoll;

    public JointedHumanoidModel(ModelPart vanillaRoot, boolean slim) {
        // Builds the jointed tree from the vanilla root before the superclass binds its fields to
        // it.
        this(jointed(vanillaRoot, slim), slim, true);
    }

    private JointedHumanoidModel(ModelPart root, boolean slim, boolean rebuilt) {
        super(root, slim);
        this.root = root;
        this.slimArms = slim;
        this.rightForearm = rightArm.getChild("forearm");
        this.leftForearm = leftArm.getChild("forearm");
        this.rightCalf = rightLeg.getChild("calf");
        this.leftCalf = leftLeg.getChild("calf");
        this.rightCuff = rightSleeve.getChild("forearm");
        this.leftCuff = leftSleeve.getChild("forearm");
        this.rightLowerPants = rightPants.getChild("calf");
        this.leftLowerPants = leftPants.getChild("calf");
        this.rightHand = rightForearm.getChild("hand");
        this.leftHand = leftForearm.getChild("hand");
        this.rightFoot = rightCalf.getChild("foot");
        this.leftFoot = leftCalf.getChild("foot");
        this.rightGlove = rightCuff.getChild("hand");
        this.leftGlove = leftCuff.getChild("hand");
        this.rightShoe = rightLowerPants.getChild("foot");
        this.leftShoe = leftLowerPants.getChild("foot");
    }

    /**
     * Keeps the vanilla head, body and wear parts and rebuilds only the limbs. Slim arms are 3
     * wide instead of 4 and sit at shoulder height 2.5 instead of 2.0. The right arm's offset
     * becomes -2 instead of -3. Sleeves and pants use their own texture offsets and grow 0.25.
     */
    public static ModelPart jointed(ModelPart vanilla, boolean slim) {
        Map<String, ModelPart> children = new LinkedHashMap<>();
        for (String name : List.of("head", "hat", "body", "jacket", "ear", "cloak")) {
            children.put(name, vanilla.getChild(name));
        }
        // Slim shoulders sit 0.5 lower than the default ones.
        float shoulder = slim ? 2.5f : 2.0f;
        int w = slim ? 3 : 4;
        children.put("right_arm", Limbs.limb(-5, shoulder, slim ? -2 : -3, -2, w, 40, 16, 0, true, false, 64));
        children.put("left_arm", Limbs.limb(5, shoulder, -1, -2, w, 32, 48, 0, true, false, 64));
        children.put("right_sleeve", Limbs.limb(-5, shoulder, slim ? -2 : -3, -2, w, 40, 32, 0.25f, true, false, 64));
        children.put("left_sleeve", Limbs.limb(5, shoulder, -1, -2, w, 48, 48, 0.25f, true, false, 64));
        children.put("right_leg", Limbs.limb(-1.9f, 12, -2, 0, 4, 0, 16, 0, false, false, 64));
        children.put("left_leg", Limbs.limb(1.9f, 12, -2, 0, 4, 16, 48, 0, false, false, 64));
        children.put("right_pants", Limbs.limb(-1.9f, 12, -2, 0, 4, 0, 32, 0.25f, false, false, 64));
        children.put("left_pants", Limbs.limb(1.9f, 12, -2, 0, 4, 0, 48, 0.25f, false, false, 64));
        return Limbs.part(List.of(), children, PartPose.ZERO);
    }

    /** The rig matching this model's arm width. */
    public Rig.Build rigBuild() {
        return slimArms ? Rig.PLAYER_SLIM : Rig.PLAYER;
    }

    /** Resets the joints to a straight pose with open hands. */
    public void straighten() {
        // applyJoints blends from whatever values the parts hold. Without this reset, the last
        // frame's bend would leak into a partial-weight blend.
        rightForearm.setRotation(0, 0, 0);
        leftForearm.setRotation(0, 0, 0);
        rightCalf.setRotation(0, 0, 0);
        leftCalf.setRotation(0, 0, 0);
        rightHand.resetPose();
        leftHand.resetPose();
        rightFoot.resetPose();
        leftFoot.resetPose();
        rightWrist = 0;
        leftWrist = 0;
        rightBladeRoll = 0;
        leftBladeRoll = 0;
        setHandGrips(false, false);
    }

    /** Closes each hand that holds a sword, unless the main-hand sword is reserved. */
    public void updateHandGrips(T entity) {
        // A main-hand sword only closes the hand when it isn't reserved; an offhand sword always
        // does.
        boolean mainForward = entity.getMainHandItem().getItem() instanceof SwordItem
                && !ClientWeaponReservation.blocks(entity, entity.getMainHandItem());
        boolean offForward = entity.getOffhandItem().getItem() instanceof SwordItem;
        boolean rightMain = entity.getMainArm() == HumanoidArm.RIGHT;
        // Maps main and off hand to sides: a left-handed entity with a main-hand sword grips with
        // the left hand.
        setHandGrips(rightMain ? mainForward : offForward, rightMain ? offForward : mainForward);
    }

    /** Sets the grip of both hands. */
    public void setHandGrips(boolean right, boolean left) {
        Limbs.gripping(rightHand, right);
        Limbs.gripping(leftHand, left);
    }

    /** Blends a solved full-body pose into the current one by the given weight. */
    public void applyJoints(Rig.Joints j, float weight) {
        // At weight 1 the solved pose replaces the current one, and at 0.5 it lands halfway. The
        // head blends position only, so its vanilla look rotation stays.
        blendPart(body, j.body, weight, true);
        blendPart(head, j.head, weight, false);
        blendPart(rightArm, j.rightArm, weight, true);
        blendPart(leftArm, j.leftArm, weight, true);
        blendPart(rightLeg, j.rightLeg, weight, true);
        blendPart(leftLeg, j.leftLeg, weight, true);
        // Joint arrays hold only three rotations and blend without angle wrapping.
        blendJoint(rightForearm, j.rightForearm, weight);
        blendJoint(leftForearm, j.leftForearm, weight);
        blendJoint(rightCalf, j.rightCalf, weight);
        blendJoint(leftCalf, j.leftCalf, weight);
        blendPart(rightHand, j.rightHand, weight, true);
        blendPart(leftHand, j.leftHand, weight, true);
        blendPart(rightFoot, j.rightFoot, weight, true);
        blendPart(leftFoot, j.leftFoot, weight, true);
        rightWrist = Mth.lerp(weight, rightWrist, j.rightWrist);
        leftWrist = Mth.lerp(weight, leftWrist, j.leftWrist);
        rightBladeRoll = Mth.lerp(weight, rightBladeRoll, j.rightBladeRoll);
        leftBladeRoll = Mth.lerp(weight, leftBladeRoll, j.leftBladeRoll);

    }

    /** Copies every posed part onto its outer layer. */
    public void copyWear() {
        // Meant to run last; each layer copies its base part's final pose, and gloves also copy
        // the grip.
        hat.copyFrom(head);
        jacket.copyFrom(body);
        rightSleeve.copyFrom(rightArm);
        leftSleeve.copyFrom(leftArm);
        rightPants.copyFrom(rightLeg);
        leftPants.copyFrom(leftLeg);
        rightCuff.copyFrom(rightForearm);
        leftCuff.copyFrom(leftForearm);
        rightLowerPants.copyFrom(rightCalf);
        leftLowerPants.copyFrom(leftCalf);
        rightGlove.copyFrom(rightHand);
        leftGlove.copyFrom(leftHand);
        Limbs.copyGrip(rightHand, rightGlove);
        Limbs.copyGrip(leftHand, leftGlove);
        rightShoe.copyFrom(rightFoot);
        leftShoe.copyFrom(leftFoot);
    }

    public ModelPart forearm(boolean right) { return right ? rightForearm : leftForearm; }

    public ModelPart calf(boolean right) { return right ? rightCalf : leftCalf; }

    public ModelPart hand(boolean right) { return right ? rightHand : leftHand; }

    public ModelPart foot(boolean right) { return right ? rightFoot : leftFoot; }

    private static void blendPart(ModelPart part, float[] to, float w, boolean rotate) {
        // Snapping at full weight sets the exact target. Blending through angle would wrap it, so
        // 6 radians would come out as about -0.28.
        if (w >= 1f) {
            part.x = to[0];
            part.y = to[1];
            part.z = to[2];
            if (rotate) {
                part.xRot = to[3];
                part.yRot = to[4];
                part.zRot = to[5];
            }
            return;
        }
        // Weight 0 leaves the part unchanged.
        part.x = Mth.lerp(w, part.x, to[0]);
        part.y = Mth.lerp(w, part.y, to[1]);
        part.z = Mth.lerp(w, part.z, to[2]);
        if (!rotate) return;
        part.xRot = angle(w, part.xRot, to[3]);
        part.yRot = angle(w, part.yRot, to[4]);
        part.zRot = angle(w, part.zRot, to[5]);
    }

    private static void blendJoint(ModelPart part, float[] to, float w) {
        part.xRot = Mth.lerp(w, part.xRot, to[0]);
        part.yRot = Mth.lerp(w, part.yRot, to[1]);
        part.zRot = Mth.lerp(w, part.zRot, to[2]);
    }

    // blends along the shortest way around the circle
    private static float angle(float w, float from, float to) {
        // Wraps the difference to ±180°. For example, from 170° to -170° the -340° difference
        // becomes 20°, so weight 0.5 gives 180° rather than 0°.
        return from + Mth.wrapDegrees((to - from) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD * w;
    }

    @Override
    public void translateToHand(HumanoidArm side, PoseStack stack) {
        boolean right = side == HumanoidArm.RIGHT;
        ModelPart arm = right ? rightArm : leftArm;
        ModelPart forearm = right ? rightForearm : leftForearm;
        // Arm, forearm and hand are applied in order, so the held item follows both bends.
        arm.translateAndRotate(stack);
        forearm.translateAndRotate(stack);
        (right ? rightHand : leftHand).translateAndRotate(stack);
        // handShift is in model pixels, so it is divided by 16 and mirrored for the left hand;
        // -0.46875 moves the item 7.5 pixels down.
        stack.translate((right ? rigBuild().handShift() : -rigBuild().handShift()) / 16f, -0.46875f, 0);
    }

}
