package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.AscendantConfig;
import dev.ascendant.herobrine.core.ArtSounds;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.CombatNet;
import dev.ascendant.herobrine.core.Combatant;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Teleports the boss beside a player and cuts them with the
 * {@link Arts#SOVEREIGN_DECREE} art. When the config allows, the cut puts a
 * creative player with ground below them into survival.
 */
final class CommandDecree {
    /** Ticks to keep looking for a landing spot before arriving without one. */
    private static final int SEARCH = 40;

    /**
     * Hard limit in ticks on the whole decree, extended by patience.
     */
    private static final int LONGEST = 200;

    private final AscendantHerobrine boss;
    private final UUID playerId;
    /** Extra ticks before the strike, also added to the time limit. */
    private final int patience;
    private int age;
    private boolean started;
    private boolean struck;
    private boolean applied;

    /** The held item put aside for the sword, restored on finish. */
    private ItemStack mainHand = ItemStack.EMPTY;
    private boolean swapped;

    CommandDecree(AscendantHerobrine boss, UUID playerId) {
        this(boss, playerId, 0);
    }

    /**
     * @param patience extra ticks before the strike
     */
    CommandDecree(AscendantHerobrine boss, UUID playerId, int patience) {
        this.boss = boss;
        this.playerId = playerId;
        this.patience = patience;
    }

    boolean applied() {
        return applied;
    }

    private @Nullable ServerPlayer player() {
        if (!(boss.level() instanceof ServerLevel level)) return null;
        // Null off the server, or when the player is absent or dead. Either case ends the decree.
        return level.getPlayerByUUID(playerId) instanceof ServerPlayer sp && sp.isAlive() ? sp : null;
    }

    /** @return whether to keep ticking */
    boolean tick() {
        ServerPlayer player = player();
        // player gone or time is up
        if (player == null || ++age > LONGEST + patience) {
            finish();
            return false;
        }

        if (!started) {
            Vec3 spot = place(player);
            // After SEARCH ticks without a spot, arrive() runs with null: there is no teleport,
            // but the sword swap still happens.
            if (spot == null && age < SEARCH) return true;
            arrive(player, spot);
            started = true;
            return true;
        }
        if (!struck) {
            face(player.position(), 40.0f);
            // Patience is counted from the first tick, not from arrival. A patience shorter than
            // the search time adds no delay.
            if (age < patience) return true; // wait out the extra wind-up
            strike(player);
            struck = true;
            return true;
        }

        Combatant self = CombatEngine.get(boss);
        face(player.position(), 40.0f);
        if (self.move == Arts.SOVEREIGN_DECREE) {
            // land the cut once the art reaches its contact tick
            if (!applied && self.tick >= Arts.DECREE_CONTACT) cut(player);
            return true;
        }
        // Guarantees exactly one cut per decree, even if the art was interrupted.
        if (!applied) cut(player); // the art ended before contact; cut anyway
        finish();
        // Targets the player only after the art has stopped and the item has been restored.
        boss.setTarget(player);
        return false;
    }

    /**
     * Looks for standing room around the player, preferring spots in the
     * direction they face.
     */
    private @Nullable Vec3 place(ServerPlayer player) {
        // Pitch 0 keeps the direction horizontal, whatever the player's head angle.
        Vec3 look = Vec3.directionFromRotation(0.0f, player.getYRot());
        // Tries 2.3, 3.0, then 1.9 blocks. At each distance it tries the front first, then
        // widening flanks, and directly behind last: 24 candidates in all.
        for (double reach : new double[]{2.3, 3.0, 1.9}) {
            for (double turn : new double[]{0.0, 35.0, -35.0, 70.0, -70.0, 110.0, -110.0, 180.0}) {
                Vec3 dir = look.yRot((float) Math.toRadians(turn));
                Vec3 spot = standing(player.getX() + dir.x * reach, player.getY(), player.getZ() + dir.z * reach);
                if (spot != null) return spot;
            }
        }
        return null;
    }

    private @Nullable Vec3 standing(double x, double fromY, double z) {
        double base = Math.floor(fromY);
        // Scans from one block above the player's feet down to 64 below, and takes the first safe
        // spot. That is up to 66 checks per candidate.
        for (int dy = 1; dy >= -64; dy--) {
            Vec3 at = new Vec3(x, base + dy, z);
            if (boss.safeStanding(at)) return at;
        }
        return null;
    }

    private void arrive(ServerPlayer player, @Nullable Vec3 spot) {
        ServerLevel level = (ServerLevel) boss.level();
        if (spot != null) {
            puff(level, boss.position());
            boss.warpTo(spot);
            Retribution.hold(boss);
            puff(level, spot);
            level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0f, 0.8f);
        }
        // switch to a sword unless already holding one
        ItemStack held = boss.getMainHandItem();
        if (!held.is(ItemTags.SWORDS)) {
            // Remembered so finish() can put it back. swapped marks that a restore is owed.
            mainHand = held;
            swapped = true;
            boss.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        }
        boss.getNavigation().stop();
        // 360 or more snaps straight at the player on arrival.
        face(player.position(), 360.0f);
    }

    private void strike(ServerPlayer player) {
        ServerLevel level = (ServerLevel) boss.level();
        face(player.position(), 360.0f);
        Combatant self = CombatEngine.get(boss);
        CombatEngine.start(boss, Arts.SOVEREIGN_DECREE, 0);
        CombatFootwork.clear(boss, self);
        SoundEvent swing = ArtSounds.byKey("sword_swing_heavy");
        if (swing != null) {
            level.playSound(null, boss.getX(), boss.getY() + 1.0, boss.getZ(), swing, SoundSource.HOSTILE, 0.6f, 0.7f);
        }
    }

    /** The hit: effects, the optional creative-to-survival switch, and knockback
     *  away from the boss. */
    private void cut(ServerPlayer player) {
        // Set first so this method can only run once per decree.
        applied = true;
        ServerLevel level = (ServerLevel) boss.level();
        // Effects center at 60% of the player's height.
        Vec3 chest = player.position().add(0.0, player.getBbHeight() * 0.6, 0.0);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, chest.x, chest.y, chest.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, chest.x, chest.y, chest.z, 28, 0.35, 0.55, 0.35, 0.18);
        level.sendParticles(ParticleTypes.CRIT, chest.x, chest.y, chest.z, 20, 0.3, 0.5, 0.3, 0.3);
        level.playSound(null, chest.x, chest.y, chest.z, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.4f, 0.6f);
        SoundEvent swing = ArtSounds.byKey("sword_swing_heavy");
        if (swing != null) {
            level.playSound(null, boss.getX(), boss.getY() + 1.0, boss.getZ(), swing, SoundSource.HOSTILE, 1.0f, 0.85f);
        }

        // with the config on, a creative player with ground below is put into survival
        if (AscendantConfig.commandDecree() && player.gameMode.getGameModeForPlayer() == GameType.CREATIVE && groundBelow(player)) {
            player.setGameMode(GameType.SURVIVAL);
            // Only when airborne and more than 10 blocks above the boss: 800 ticks, which is 40
            // seconds, of slow falling.
            if (!player.onGround() && player.getY() - boss.getY() > 10.0) {
                // high up in the air: 40 seconds of slow falling
                player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 800, 0, false, true));
            }
        }

        // knock the player away from the boss
        Vec3 away = player.position().subtract(boss.position()).multiply(1.0, 0.0, 1.0);
        // Skipped when the player is within 0.01 blocks horizontally of the boss, where there is
        // no direction to normalize.
        if (away.lengthSqr() > 1e-4) {
            away = away.normalize();
            player.push(away.x * 0.7, 0.3, away.z * 0.7);
            // Marks the velocity change so it is sent to the client.
            player.hurtMarked = true;
        }
    }

    /** Whether a block lies within 64 blocks below the player. */
    private boolean groundBelow(ServerPlayer player) {
        // The ray starts 0.1 above the feet, so a player standing on a block still hits it.
        Vec3 from = player.position().add(0.0, 0.1, 0.0);
        BlockHitResult hit = player.level().clip(new ClipContext(from, from.add(0.0, -64.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK;
    }

    /** Restores the swapped item and stops the art if it is still running. */
    private void finish() {
        if (swapped) boss.setItemSlot(EquipmentSlot.MAINHAND, mainHand);
        // Cleared so a later finish() call restores nothing a second time.
        swapped = false;
        Combatant self = CombatEngine.peek(boss);
        // Stops the art only if it is still this decree's art and the boss is not mid-reaction.
        if (self != null && self.move == Arts.SOVEREIGN_DECREE && !self.reacting()) CombatEngine.stop(boss);
    }

    /**
     * Turns toward a point by at most {@code maxTurn} degrees; values of 180
     * or more snap straight to it.
     */
    private void face(Vec3 at, float maxTurn) {
        Combatant self = CombatEngine.get(boss);
        Vec3 delta = at.subtract(boss.position()).multiply(1.0, 0.0, 1.0);
        // Under 0.1 blocks of horizontal offset the angle is unstable, so facing stays unchanged.
        if (delta.lengthSqr() < 0.01) return;
        // Converts radians to degrees, then subtracts 90 so the result matches entity yaw.
        float desired = (float) (Mth.atan2(delta.z, delta.x) * Mth.RAD_TO_DEG) - 90.0f;
        // wrapDegrees takes the short way round. Facing 170 toward a desired -170 turns +20, not
        // -340.
        float next = self.facing + Mth.clamp(Mth.wrapDegrees(desired - self.facing), -maxTurn, maxTurn);
        // Skips the sync when the turn is negligible.
        if (Math.abs(next - self.facing) < 0.01f) return;
        boss.setYRot(next);
        boss.yBodyRot = next;
        boss.setYHeadRot(next);
        self.facing = next;
        CombatNet.sync(boss, self);
    }

    private static void puff(ServerLevel level, Vec3 at) {
        level.sendParticles(ParticleTypes.PORTAL, at.x, at.y + 1.0, at.z, 30, 0.4, 0.6, 0.4, 0.1);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y + 1.0, at.z, 14, 0.3, 0.6, 0.3, 0.05);
    }
}
