// Stand-in for the host (Minecraft 1.21.1): draws the item a living entity holds, and the first-person hands
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ItemInHandRenderer {
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                           PoseStack pose, MultiBufferSource buffers, int light) {
        // The leftHand flag is dropped and the seed is the bare entity id, while the game passes
        // the flag on to the item renderer and adds the display context's ordinal to the seed.
        itemRenderer.renderStatic(stack, context, light, OverlayTexture.NO_OVERLAY, pose, buffers, entity.level(),
                entity.getId());
    }

    /**
     * Both first-person hands: each posts RenderHandEvent (cancelling skips it), then draws its item, or the bare arm
     * for an empty main hand. What each hand draws counts under "hand MAIN_HAND" / "hand OFF_HAND".
     */
    public void renderHandsWithItems(float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers,
                                     LocalPlayer player, int light) {
        float swing = player.swinging ? Math.min(1.0F, (player.swingTime + partialTick) / 6.0F) : 0.0F;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            boolean right = (hand == InteractionHand.MAIN_HAND) == (player.getMainArm() == HumanoidArm.RIGHT);
            buffers.push("hand " + hand);
            if (!NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, buffers, light, partialTick,
                    hand == player.swingingArm ? swing : 0.0F, 0.0F, stack)).isCanceled()) {
                pose.pushPose();
                // One fixed offset per side, with none of the equip, bobbing or swing motion the
                // game applies.
                pose.translate(right ? 0.56F : -0.56F, -0.52F, -0.72F);
                if (!stack.isEmpty()) {
                    renderItem(player, stack, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                            : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, !right, pose, buffers, light);
                } else if (hand == InteractionHand.MAIN_HAND && !player.isInvisible()
                        && Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer) {
                    if (right) renderer.renderRightHand(pose, buffers, light, player);
                    else renderer.renderLeftHand(pose, buffers, light, player);
                }
                pose.popPose();
            }
            buffers.pop();
        }
    }
}
