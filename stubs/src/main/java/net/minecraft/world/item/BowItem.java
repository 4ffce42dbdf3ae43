// Stand-in for the host (Minecraft 1.21.1): the bow: drawn while in use, looses an arrow on release.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }

    /** Draw power for the ticks held: 0 to 1 over one second. */
    public static float getPowerForTime(int ticks) {
        float f = ticks / 20.0F;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!player.getAbilities().instabuild && arrows(player).isEmpty()) return InteractionResultHolder.fail(stack);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) return;
        float power = getPowerForTime(getUseDuration(stack, entity) - timeLeft);
        ItemStack ammo = arrows(player);
        boolean infinite = player.getAbilities().instabuild;
        // Enchantments such as Infinity, Power and Multishot have no effect here, and no sound or
        // stat follows the shot; the game applies them.
        if (power < 0.1F || ammo.isEmpty() && !infinite) return;
        if (!level.isClientSide) {
            Arrow arrow = new Arrow(level, player, ammo.isEmpty() ? new ItemStack(Items.ARROW) : ammo.copyWithCount(1), stack);
            Vec3 aim = player.calculateViewVector(player.getXRot(), player.getYRot());
            arrow.shoot(aim.x, aim.y, aim.z, power * 3.0F, 1.0F);
            arrow.setCritArrow(power == 1.0F);
            if (infinite) arrow.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
            stack.hurtAndBreak(1, player, player.getUsedItemHand() == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
            level.addFreshEntity(arrow);
        }
        if (!infinite) ammo.shrink(1);
    }

    /** The first arrows in the off hand or the inventory. */
    private static ItemStack arrows(Player player) {
        // Only plain arrows count and the main hand is skipped; the game also takes spectral and
        // tipped arrows and checks both hands before the inventory.
        if (player.getOffhandItem().is(Items.ARROW)) return player.getOffhandItem();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(Items.ARROW)) return player.getInventory().getItem(i);
        return ItemStack.EMPTY;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BOW; }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }
}
