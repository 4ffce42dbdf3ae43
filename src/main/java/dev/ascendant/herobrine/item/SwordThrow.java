package dev.ascendant.herobrine.item;

import dev.ascendant.herobrine.combat.CombatRegistry;
import dev.ascendant.herobrine.combat.ReturningBlade;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

/**
 * Throws the player's main-hand sword as a returning blade when it is not reserved or on cooldown.
 */
public final class SwordThrow {
    private SwordThrow() {
    }

    /**
     * Returns false without throwing when the main hand holds no sword, the weapon is reserved, or
     * the item is on cooldown. Otherwise returns what ReturningBlade reports.
     */
    public static boolean throwFrom(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof SwordItem)
                || CombatRegistry.isWeaponReserved(player)
                || player.getCooldowns().isOnCooldown(stack.getItem())) {
            return false;
        }
        return ReturningBlade.throwPlayerWeapon(player, stack);
    }

}
