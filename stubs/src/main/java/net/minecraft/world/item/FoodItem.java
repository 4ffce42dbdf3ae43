// Stand-in for the host (Minecraft 1.21.1): a food item: eaten over 32 ticks when the player may eat; fills food and saturation.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;

class FoodItem extends Item {
    private final int nutrition;
    private final float saturation;

    FoodItem(Properties properties, int nutrition, float saturation) {
        super(properties);
        this.nutrition = nutrition;
        this.saturation = saturation;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!player.getAbilities().invulnerable && player.getFoodData().getFoodLevel() >= 20) return InteractionResultHolder.fail(stack);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.EAT; }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 32; }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Only food and saturation change; the game also plays eating sounds, applies the food's
        // effects and awards the use statistic.
        if (entity instanceof Player player) {
            FoodData food = player.getFoodData();
            int filled = Math.min(20, food.getFoodLevel() + nutrition);
            food.setFoodLevel(filled);
            food.setSaturation(Math.min(food.getSaturationLevel() + saturation, filled));
            if (player.getAbilities().instabuild) return stack;
        }
        stack.shrink(1);
        return stack;
    }
}
