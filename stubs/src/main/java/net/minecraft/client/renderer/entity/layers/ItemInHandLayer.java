// Stand-in for the host (Minecraft 1.21.1): draws the items in both hands at the model's hands
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T> & ArmedModel> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(RenderLayerParent<T, M> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    /** Each hand's item, counted under "right hand ITEM" / "left hand ITEM". */
    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Unlike Minecraft, which lowers and halves the held items when the parent model is young,
        // this stub always draws them at full size.
        for (HumanoidArm arm : List.of(HumanoidArm.RIGHT, HumanoidArm.LEFT)) {
            ItemStack stack = arm == entity.getMainArm() ? entity.getMainHandItem() : entity.getOffhandItem();
            MultiBufferSource.BufferSource counting = !stack.isEmpty() && buffers instanceof MultiBufferSource.BufferSource source ? source : null;
            // Minecraft's buffer source has no push and pop. In this stub they label a hand's
            // drawing for counting, and only when the hand holds something and the buffers are
            // such a source.
            if (counting != null) counting.push((arm == HumanoidArm.RIGHT ? "right hand " : "left hand ") + BuiltInRegistries.ITEM.getKey(stack.getItem()));
            renderArmWithItem(entity, stack, arm == HumanoidArm.RIGHT ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                    : ItemDisplayContext.THIRD_PERSON_LEFT_HAND, arm, pose, buffers, light);
            if (counting != null) counting.pop();
        }
    }

    /** From the hand pivot: turn the item to point out of the fist, then a pixel in and two down. */
    protected void renderArmWithItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, HumanoidArm arm,
                                     PoseStack pose, MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) return;
        boolean left = arm == HumanoidArm.LEFT;
        pose.pushPose();
        getParentModel().translateToHand(arm, pose);
        pose.mulPose(new Quaternionf().rotationX(-(float) Math.PI / 2).rotateY((float) Math.PI));
        pose.translate((left ? -1 : 1) / 16.0F, 0.125F, -0.625F);
        itemInHandRenderer.renderItem(entity, stack, context, left, pose, buffers, light);
        pose.popPose();
    }
}
