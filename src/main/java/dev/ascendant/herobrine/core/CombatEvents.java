/*
 * Routes server events into CombatEngine. Logout, login, respawn and dimension changes reset a
 * player's combat state. Post-tick events advance combat for server players and for other living
 * entities on the server. Damage, knockback and sweep events are gated by the engine's flags, and
 * a newly tracked entity's running move is sent to the observer so its view catches up.
 */
package dev.ascendant.herobrine.core;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class CombatEvents {
    @SubscribeEvent
    public void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) CombatEngine.resetPlayer(sp);
    }

    @SubscribeEvent
    public void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) CombatEngine.resetPlayer(sp);
    }

    @SubscribeEvent
    public void respawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) CombatEngine.resetPlayer(sp);
    }

    @SubscribeEvent
    public void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) CombatEngine.resetPlayer(sp);
    }

    @SubscribeEvent
    public void playerTick(PlayerTickEvent.Post e) {
        if (e.getEntity() instanceof ServerPlayer sp) CombatEngine.tick(sp);
    }

    @SubscribeEvent
    public void entityTick(EntityTickEvent.Post e) {
        // Players are skipped here because playerTick already ticks them, so each player advances
        // once per tick; Duelists and client-side entities are skipped as well.
        if (!(e.getEntity() instanceof LivingEntity le) || le instanceof Player ||
                le instanceof Duelist || le.level().isClientSide) return;
        CombatEngine.tick(le);
    }

    /**
     * Leaves damage alone while core damage is active, scales direct player hits by the player multiplier, and
     * cancels vanilla mob melee when the attacker is disarmed or the combat engine takes the hit over.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void incoming(LivingIncomingDamageEvent e) {
        DamageSource src = e.getSource();
        // While CORE_DAMAGE is set, the damage passes untouched, bypassing both the multiplier and
        // melee interception.
        if (CombatEngine.CORE_DAMAGE.get()) return;
        float multiplier = CombatEngine.PLAYER_MULTIPLIER.get().floatValue();
        // Only direct player hits are scaled, since for an arrow the direct entity is the
        // projectile. For example, a multiplier of 0.5 turns 8 damage into 4. A multiplier of zero
        // or below leaves player damage vanilla.
        if (multiplier > 0F && src.getEntity() instanceof Player && src.getDirectEntity() == src.getEntity()) {
            e.setAmount(e.getAmount() * multiplier);
            return;
        }
        // The remaining checks apply only to a non-player living attacker hitting with its own
        // body, not through a projectile.
        if (!(src.getEntity() instanceof LivingEntity attacker) || src.getDirectEntity() != attacker ||
                attacker instanceof Player || src.is(DamageTypeTags.IS_PROJECTILE)) return;
        boolean meleeSource = src.is(DamageTypes.MOB_ATTACK) || src.is(DamageTypes.MOB_ATTACK_NO_AGGRO);
        if (!meleeSource) return; // non-melee damage stays vanilla
        if (CombatEngine.isDisarmed(attacker)) {
            e.setCanceled(true);
            return;
        }
        // Interception applies only when the victim is a server player; other victims take the
        // vanilla hit.
        if (e.getEntity() instanceof ServerPlayer player && CombatEngine.interceptVanillaMelee(player, attacker))
            e.setCanceled(true);
    }

    /** Vanilla knockback is suppressed while art damage is active. */
    @SubscribeEvent
    public void knockback(LivingKnockBackEvent e) {
        if (CombatEngine.ART_DAMAGE.get()) e.setCanceled(true);
    }

    /** No vanilla sweep attacks while the player multiplier is active. */
    @SubscribeEvent
    public void sweep(SweepAttackEvent e) {
        // The gate matches the scaling condition in incoming, so sweeps stop exactly when player
        // hits are scaled.
        if (CombatEngine.PLAYER_MULTIPLIER.get() > 0F) e.setSweeping(false);
    }

    /** Sends a newly tracked entity's current move to the observing player. */
    @SubscribeEvent
    public void track(PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof ServerPlayer observer && e.getTarget() instanceof LivingEntity target) {
            var c = CombatEngine.peek(target);
            // Nothing is sent when the target has no combat state or no active move.
            if (c != null && c.move != null) CombatNet.sendTo(observer, target, c);
        }
    }
}
