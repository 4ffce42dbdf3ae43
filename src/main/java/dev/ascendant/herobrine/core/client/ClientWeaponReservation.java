package dev.ascendant.herobrine.core.client;

import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Client mirror of the server's weapon reservation. While a weapon is reserved,
 * the local player's matching held item is kept from rendering in first person.
 */
public final class ClientWeaponReservation {
    private static LocalPlayer owner;
    private static ClientLevel level;
    private static ItemStack reserved = ItemStack.EMPTY;

    private ClientWeaponReservation() {}

    /** Stores the synced reservation state for the local player. */
    public static void onSync(boolean active, ItemStack snapshot) {
        Minecraft mc = Minecraft.getInstance();
        owner = mc.player;
        level = mc.level;
        // The copy with count 1 keeps the match independent of stack size, since blocks compares
        // item and components only. Nothing is reserved unless a player and level exist.
        reserved = active && owner != null && level != null ? snapshot.copyWithCount(1) : ItemStack.EMPTY;
        if (!reserved.isEmpty()) {
            Combatant combatant = CombatEngine.peek(owner);
            if (combatant != null) combatant.buffered = false;
        }
    }

    /** A new world or player clears the reservation. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Reference comparison: a new player or level object drops the reservation, so it never
        // outlives the player it was synced for.
        if (owner != mc.player || level != mc.level) {
            owner = mc.player;
            level = mc.level;
            reserved = ItemStack.EMPTY;
        }
    }

    /** Whether the shown item is the local player's reserved weapon. */
    public static boolean blocks(LivingEntity entity, ItemStack shown) {
        // Calls tick first so a stale reservation is cleared even if rendering runs before the
        // next tick.
        tick();
        return owner != null && entity == owner
                && !reserved.isEmpty() && !shown.isEmpty()
                && ItemStack.isSameItemSameComponents(shown, reserved);
    }
}
