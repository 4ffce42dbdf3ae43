// Stand-in for the host (Minecraft 1.21.1): the biped model (head, body, two arms, two legs)
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel {
    public final ModelPart head, hat, body, rightArm, leftArm, rightLeg, leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean crouching;

    public HumanoidModel(ModelPart root) {
        this(root, RenderType::entityCutoutNoCull);
    }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        head = root.getChild("head");
        hat = root.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    /** The biped mesh on the 64-wide skin layout; armour layers pass their growth. */
    public static MeshDefinition createMesh(CubeDeformation grow, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8, grow),
                PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(32, 0).addBox(-4, -8, -4, 8, 8, 8, grow.extend(0.5F)),
                PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16).addBox(-4, 0, -2, 8, 12, 4, grow),
                PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16).addBox(-3, -2, -2, 4, 12, 4, grow),
                PartPose.offset(-5, 2 + yOffset, 0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 16).mirror().addBox(-1, -2, -2, 4, 12, 4, grow),
                PartPose.offset(5, 2 + yOffset, 0));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16).addBox(-2, 0, -2, 4, 12, 4, grow),
                PartPose.offset(-1.9F, 12 + yOffset, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-2, 0, -2, 4, 12, 4, grow),
                PartPose.offset(1.9F, 12 + yOffset, 0));
        return mesh;
    }

    protected Iterable<ModelPart> headParts() {
        return List.of(head);
    }

    protected Iterable<ModelPart> bodyParts() {
        return List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat);
    }

    /**
     * Head and body parts draw at full size whatever young holds, unlike Minecraft, whose biped
     * shrinks and shifts them for a young model.
     */
    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        for (ModelPart part : headParts()) part.render(pose, out, light, overlay, color);
        for (ModelPart part : bodyParts()) part.render(pose, out, light, overlay, color);
    }

    /** Look, walk swing, riding, crouch, held-item arm poses and the attack swing. */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                          float headPitch) {
        // ageInTicks is never read here, unlike Minecraft, which uses it to sway idle arms and
        // also applies swimming and gliding poses.
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        body.yRot = 0.0F;
        float phase = limbSwing * 0.6662F;
        rightArm.xRot = Mth.cos(phase + Mth.PI) * limbSwingAmount;
        leftArm.xRot = Mth.cos(phase) * limbSwingAmount;
        rightArm.yRot = leftArm.yRot = 0.0F;
        rightArm.zRot = leftArm.zRot = 0.0F;
        rightLeg.xRot = Mth.cos(phase) * 1.4F * limbSwingAmount;
        leftLeg.xRot = Mth.cos(phase + Mth.PI) * 1.4F * limbSwingAmount;
        rightLeg.yRot = leftLeg.yRot = 0.0F;
        rightLeg.zRot = leftLeg.zRot = 0.0F;
        if (riding) {
            rightArm.xRot -= Mth.PI / 5.0F;
            leftArm.xRot -= Mth.PI / 5.0F;
            rightLeg.xRot = leftLeg.xRot = -1.4F;
            rightLeg.yRot = Mth.PI / 10.0F;
            leftLeg.yRot = -Mth.PI / 10.0F;
        }
        poseArm(rightArm, rightArmPose, true);
        poseArm(leftArm, leftArmPose, false);
        if (attackTime > 0.0F) {
            boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
            ModelPart arm = right ? rightArm : leftArm;
            float swing = Mth.sin(Mth.sqrt(attackTime) * Mth.PI * 2.0F) * 0.2F;
            body.yRot = right ? swing : -swing;
            arm.xRot -= Mth.sin(attackTime * Mth.PI) * 1.2F;
            arm.yRot += body.yRot * 2.0F;
        }
        for (ModelPart part : List.of(head, body, rightArm, leftArm, rightLeg, leftLeg)) {
            part.y = part.getInitialPose().y;
            part.z = part.getInitialPose().z;
        }
        body.xRot = 0.0F;
        if (crouching) {
            // lean the trunk forward and pull the arms and legs under it
            body.xRot = 0.5F;
            rightArm.xRot += 0.4F;
            leftArm.xRot += 0.4F;
            rightLeg.z += 4.0F;
            leftLeg.z += 4.0F;
            head.y += 4.2F;
            body.y += 3.2F;
            rightArm.y += 3.2F;
            leftArm.y += 3.2F;
            rightLeg.y += 0.2F;
            leftLeg.y += 0.2F;
        }
        hat.copyFrom(head);
    }

    private void poseArm(ModelPart arm, ArmPose pose, boolean right) {
        float side = right ? 1.0F : -1.0F;
        switch (pose) {
            case ITEM -> arm.xRot = arm.xRot * 0.5F - Mth.PI / 10.0F;
            // Only this arm aims along the head, unlike Minecraft, which raises both arms for a
            // bow or a held crossbow.
            case BOW_AND_ARROW, CROSSBOW_HOLD -> {
                arm.xRot = -Mth.PI / 2.0F + head.xRot;
                arm.yRot = -0.1F * side + head.yRot;
            }
            // Fixed angles, unlike Minecraft, which moves the arms through the charge by how long
            // the item has been used.
            case CROSSBOW_CHARGE -> {
                arm.xRot = -0.97F;
                arm.yRot = -0.8F * side;
            }
            default -> { }
        }
    }

    public void copyPropertiesTo(HumanoidModel<T> other) {
        super.copyPropertiesTo(other);
        other.leftArmPose = leftArmPose;
        other.rightArmPose = rightArmPose;
        other.crouching = crouching;
        other.head.copyFrom(head);
        other.hat.copyFrom(hat);
        other.body.copyFrom(body);
        other.rightArm.copyFrom(rightArm);
        other.leftArm.copyFrom(leftArm);
        other.rightLeg.copyFrom(rightLeg);
        other.leftLeg.copyFrom(leftLeg);
    }

    public void setAllVisible(boolean visible) {
        head.visible = hat.visible = body.visible = visible;
        rightArm.visible = leftArm.visible = rightLeg.visible = leftLeg.visible = visible;
    }

    @Override
    public void translateToHand(HumanoidArm side, PoseStack pose) {
        (side == HumanoidArm.LEFT ? leftArm : rightArm).translateAndRotate(pose);
    }

    /**
     * Holds five of Minecraft's arm poses; block, throw spear, spyglass, toot horn and brush are
     * absent here.
     */
    public enum ArmPose {
        EMPTY, ITEM, BOW_AND_ARROW, CROSSBOW_CHARGE, CROSSBOW_HOLD
    }
}
