/*
 * Holds at most one weapon reservation per server player, each lasting a clamped number of game
 * ticks, and notifies that player's client when one starts or ends. Reservations end through
 * expiry, any releaseWeapon overload, or clear. Expiry is checked only when reserveWeapon,
 * isWeaponReserved or expire is called, not on a timer.
 */
package dev.ascendant.herobrine.combat;

import dev.ascendant.herobrine.network.ModNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class CombatRegistry {
    private record Reservation(UUID token, ItemStack identity, ItemStack snapshot,
            long expires, ServerPlayer owner) {}

    private static final Map<UUID, Reservation> WEAPONS = new HashMap<>();

    public static ItemStack reserveWeapon(ServerPlayer player, int ticks) {
        // Dropping a stale reservation first lets a player whose old one has run out reserve
        // again.
        expire(player);
        if (WEAPONS.containsKey(player.getUUID()) || player.getMainHandItem().isEmpty()
                || !player.isAlive()) return ItemStack.EMPTY;
        ItemStack stack = player.getMainHandItem();
        // The duration is clamped to 1..200 ticks: 180 stays 180, 0 becomes 1 and 500 becomes 200.
        // identity keeps the held stack itself; snapshot is a one-item copy used for comparison.
        Reservation reservation = new Reservation(UUID.randomUUID(), stack, stack.copyWithCount(1),
                player.serverLevel().getGameTime() + Math.max(1, Math.min(200, ticks)), player);
        WEAPONS.put(player.getUUID(), reservation);
        ModNetwork.weaponReservation(player, true, reservation.snapshot);
        return stack.copyWithCount(1);
    }

    public static boolean isWeaponReserved(ServerPlayer player) {
        expire(player);
        Reservation reservation = WEAPONS.get(player.getUUID());
        // The very same stack object, or any stack with the same item and components as the
        // snapshot, still counts as reserved.
        return reservation != null && (player.getMainHandItem() == reservation.identity
                || ItemStack.isSameItemSameComponents(player.getMainHandItem(), reservation.snapshot));
    }

    public static boolean hasReservation(UUID player) { return WEAPONS.containsKey(player); }

    public static UUID token(UUID player) {
        Reservation reservation = WEAPONS.get(player);
        return reservation == null ? null : reservation.token;
    }

    public static void releaseWeapon(ServerPlayer player) {
        WEAPONS.remove(player.getUUID());
        // The release packet is sent even when nothing was reserved.
        ModNetwork.weaponReservation(player, false, ItemStack.EMPTY);
    }

    public static void releaseWeapon(UUID player) {
        Reservation reservation = WEAPONS.remove(player);
        if (reservation != null) ModNetwork.weaponReservation(reservation.owner, false, ItemStack.EMPTY);
    }

    /**
     * Only a matching token releases, so an older throw's token cannot end a newer reservation.
     */
    public static void releaseWeapon(UUID player, UUID token) {
        Reservation reservation = WEAPONS.get(player);
        if (reservation != null && Objects.equals(reservation.token, token))
            releaseWeapon(player);
    }
    public static void expire(ServerPlayer player) {
        Reservation reservation = WEAPONS.get(player.getUUID());
        if (reservation != null && (!player.isAlive()
                || player.serverLevel().getGameTime() >= reservation.expires))
            releaseWeapon(player);
    }
    /**
     * Each owner is notified before the map is emptied.
     */
    public static void clear() {
        for (Reservation reservation : WEAPONS.values())
            ModNetwork.weaponReservation(reservation.owner, false, ItemStack.EMPTY);
        WEAPONS.clear();
    }
}
