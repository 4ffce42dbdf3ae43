/*
 * Listens to NeoForge server events to feed the mod's per-player tracking and to block actions
 * during reserved combat. A player whose weapon CombatRegistry marks as reserved has melee
 * attacks, direct-hit damage and main-hand item or block use cancelled. Command runs and item uses
 * are reported to Retribution, and damage dealt by a boss is passed back to that boss. Per-player
 * state is released on logout, dimension change and respawn, and all shared static state is
 * cleared when the server stops.
 */
package dev.ascendant.herobrine.server;

import dev.ascendant.herobrine.combat.CombatRegistry;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.MaskPowers;
import dev.ascendant.herobrine.entity.Retribution;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ServerEvents {
    @SubscribeEvent public void command(CommandEvent e) {
        // getPlayer returns null for non-player sources such as the console, and that null is
        // passed on to noteCommand as it is. CommandDefiance then handles every command event.
        Retribution.noteCommand(e.getParseResults().getContext().getSource().getPlayer());
        CommandDefiance.handle(e);
    }
    @SubscribeEvent public void startedUsing(LivingEntityUseItemEvent.Start e) {
        if (e.getEntity() instanceof ServerPlayer p) Retribution.note(p, e.getItem());
    }
    @SubscribeEvent public void tick(PlayerTickEvent.Post e) {
        if (e.getEntity() instanceof ServerPlayer p) { CombatRegistry.expire(p); MaskPowers.tick(p); }
    }
    @SubscribeEvent public void attack(AttackEntityEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && CombatRegistry.isWeaponReserved(p)) e.setCanceled(true);
    }
    @SubscribeEvent public void hurt(LivingIncomingDamageEvent e) {
        // Only hits where the player is also the direct entity are cancelled. Projectiles the
        // player fired have a different direct entity and still land.
        if (e.getSource().getEntity() instanceof ServerPlayer p
                && e.getSource().getDirectEntity() == p && CombatRegistry.isWeaponReserved(p)) e.setCanceled(true);
    }
    @SubscribeEvent public void drain(LivingDamageEvent.Post e) {
        // Self-inflicted damage is ignored. The boss is credited with the damage after
        // modification (getNewDamage), not the raw incoming amount.
        if (e.getSource().getEntity() instanceof AscendantHerobrine boss && e.getEntity() != boss)
            boss.drained(e.getNewDamage(), e.getEntity());
    }
    @SubscribeEvent public void use(PlayerInteractEvent.RightClickItem e) {
        if (e.getEntity() instanceof ServerPlayer p) Retribution.note(p, e.getItemStack());
        // The item is noted before the reservation check, so uses that are then cancelled are
        // still recorded. Only the main hand is blocked.
        if (e.getHand() == InteractionHand.MAIN_HAND
                && e.getEntity() instanceof ServerPlayer p && CombatRegistry.isWeaponReserved(p)) e.setCanceled(true);
    }
    /**
     * Runs once per server tick, after that tick's work.
     */
    @SubscribeEvent public void serverTick(ServerTickEvent.Post e) { SummoningRitual.tickAll(); }
    @SubscribeEvent public void fell(LivingDeathEvent e) {
        // Only player deaths matter. Every boss within 80 blocks of the player's bounding box is
        // told, whether or not it was fighting them.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.level().isClientSide) return;
        for (AscendantHerobrine boss : p.level().getEntitiesOfClass(AscendantHerobrine.class,
                p.getBoundingBox().inflate(80))) boss.opponentFell(p);
    }
    @SubscribeEvent public void useBlock(PlayerInteractEvent.RightClickBlock e) {
        // The ritual gets its lighting attempt before the reservation check, which may cancel the
        // main-hand interaction.
        if (e.getEntity() instanceof ServerPlayer sp && e.getLevel() instanceof ServerLevel sl)
            SummoningRitual.tryLight(sp, sl, e.getPos(), e.getFace(), e.getItemStack());
        if (e.getHand() == InteractionHand.MAIN_HAND
                && e.getEntity() instanceof ServerPlayer p && CombatRegistry.isWeaponReserved(p)) e.setCanceled(true);
    }
    @SubscribeEvent public void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            CombatRegistry.releaseWeapon(p); MaskPowers.release(p);
            dev.ascendant.herobrine.network.ModNetwork.logout(p.getUUID());
            CommandDefiance.logout(p.getUUID()); Retribution.forget(p.getUUID());
        }
    }
    @SubscribeEvent public void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) { CombatRegistry.releaseWeapon(p); MaskPowers.release(p); }
    }
    /**
     * Respawn performs the logout cleanup except Retribution.forget, so a player's Retribution
     * record survives death.
     */
    @SubscribeEvent public void respawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            CombatRegistry.releaseWeapon(p); MaskPowers.release(p);
            dev.ascendant.herobrine.network.ModNetwork.logout(p.getUUID());
            CommandDefiance.logout(p.getUUID());
        }
    }
    @SubscribeEvent public void stopped(ServerStoppedEvent e) {
        // Clears the static registries so no tracked state carries over into the next server
        // started in the same process.
        CombatRegistry.clear(); SummoningRitual.clear(); MaskPowers.clear(); Retribution.clear();
    }
}
