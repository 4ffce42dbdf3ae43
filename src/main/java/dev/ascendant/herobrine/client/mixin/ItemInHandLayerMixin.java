/*
 * Adjusts how the held-item layer draws the main hand for reserved weapons and for the boss. A
 * head injection cancels the draw for a stack the client reservation blocks, and for the boss's
 * ender pearl while an assault pearl of his is close. A redirect on the item draw re-poses the
 * boss's bows and crossbows just before they are rendered.
 */
package dev.ascendant.herobrine.client.mixin;

import dev.ascendant.herobrine.core.client.ClientWeaponReservation;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.AssaultPearl;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides reserved weapons and in-flight pearls from the main hand, and holds
 * Herobrine's bows and crossbows like a blade.
 */
@Mixin(ItemInHandLayer.class)
public abstract class ItemInHandLayerMixin {
    /**
     * Applied to bows only, on both x and y, in the sword transform's local units; crossbows get
     * no extra shift.
     */
    private static final float BOW_GRIP = 0.32f;

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void herobrine$reservedWeapon(LivingEntity entity, ItemStack stack,
            ItemDisplayContext display, HumanoidArm arm, com.mojang.blaze3d.vertex.PoseStack poses,
            net.minecraft.client.renderer.MultiBufferSource buffers, int light, CallbackInfo ci) {
        // Only the main-hand reservation is hidden; the off hand renders normally.
        if (arm != entity.getMainArm()) return;
        // Cancelling at HEAD skips the whole draw for this arm and stack.
        if (ClientWeaponReservation.blocks(entity, stack)) { ci.cancel(); return; }
        // Hide Herobrine's held pearl while one of his assault pearls is alive
        // within four blocks of him.
        if (entity instanceof AscendantHerobrine && stack.is(Items.ENDER_PEARL)
                && !entity.level().getEntitiesOfClass(AssaultPearl.class,
                entity.getBoundingBox().inflate(4.0),
                pearl -> pearl.isAlive() && pearl.getOwner() == entity
                && pearl.distanceToSqr(entity) <= 16.0D).isEmpty()) ci.cancel();
    }

    /**
     * Re-poses Herobrine's bows and crossbows with the diamond sword's display
     * transform in place of their own, so they are held like a blade.
     */
    @Redirect(method = "renderArmWithItem",
            at = @At(value = "INVOKE",
                target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"))
    private void herobrine$aimedLikeABlade(ItemInHandRenderer renderer, LivingEntity entity,
            ItemStack stack, ItemDisplayContext display, boolean left,
            com.mojang.blaze3d.vertex.PoseStack poses,
            net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
        if (entity instanceof AscendantHerobrine && (stack.is(Items.BOW) || stack.is(Items.CROSSBOW))) {
            var items = Minecraft.getInstance().getItemRenderer();
            // Both models are taken with seed 0 for the same display context and hand, so the two
            // matrices differ only by item.
            Matrix4f own = display(items.getModel(stack, entity.level(), entity, 0), display, left);
            Matrix4f sword = display(items.getModel(new ItemStack(Items.DIAMOND_SWORD), entity.level(),
                    entity, 0), display, left);
            // translate post-multiplies, so the shift acts in the sword transform's local space.
            if (stack.is(Items.BOW)) sword.translate(-BOW_GRIP, -BOW_GRIP, 0.0F);
            // renderItem applies the bow's own display transform afterwards, so pushing
            // sword·own⁻¹ first makes the net transform sword·own⁻¹·own = sword. mul and invert
            // overwrite their receivers, but both are fresh copies here.
            poses.mulPose(sword.mul(own.invert()));
        }
        // Runs for every item, re-posed or not, because this replaces the layer's item draw call.
        renderer.renderItem(entity, stack, display, left, poses, buffers, light);
    }

    /**
     * Applies the display transform for this context and hand to a new identity pose stack, then
     * copies the result into a fresh matrix that the caller may mutate.
     */
    private static Matrix4f display(BakedModel model, ItemDisplayContext context, boolean left) {
        com.mojang.blaze3d.vertex.PoseStack scratch = new com.mojang.blaze3d.vertex.PoseStack();
        model.getTransforms().getTransform(context).apply(left, scratch);
        return new Matrix4f(scratch.last().pose());
    }
}
