// Stand-in for the host (Minecraft 1.21.1): the trident: readied while in use, thrown on release after half a second.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player) || getUseDuration(stack, entity) - timeLeft < 10 || level.isClientSide) return;
        stack.hurtAndBreak(1, player, player.getUsedItemHand() == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        if (stack.isEmpty()) return;
        ThrownTrident trident = new ThrownTrident(level, player, stack.copy());
        // Aim comes from the view angles alone and does not add the player's own motion, as
        // Minecraft's throw does. Riptide, the throw sound and the use stat are skipped too.
        Vec3 aim = player.calculateViewVector(player.getXRot(), player.getYRot());
        trident.shoot(aim.x, aim.y, aim.z, 2.5F, 1.0F);
        if (player.getAbilities().instabuild) trident.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
        level.addFreshEntity(trident);
        if (!player.getAbilities().instabuild) stack.shrink(1);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.SPEAR; }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }
}
