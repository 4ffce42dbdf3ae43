/*
 * Per-boss cache of the foes around AscendantHerobrine, rebuilt by scan at most once per game tick
 * on the server. scan gathers reachable valid opponents, keeps those within 22 blocks
 * horizontally, and records distance-band counts, 30° sector crowding, how many sectors hold foes
 * within 6 blocks, the nearest foe, player and archer, and the least crowded bearing. Every
 * getter, focus and worthiest read the result of the last scan, so callers scan first within a
 * tick.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.core.Opponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Shared spatial scan of the foes around the boss. */
final class Battlefield {
    /**
     * The limit is horizontal distance; the search box reaches 6 blocks beyond the boss's box
     * vertically.
     */
    static final double RADIUS = 22.0;
    /**
     * Distance is horizontal only. Bearing is atan2(dz, dx) in degrees from −180 to 180, with 0
     * facing +X and 90 facing +Z.
     */
    record Foe(LivingEntity entity, double distance, double bearing, boolean ranged) {}

    private static final int SECTORS = 12;

    private final AscendantHerobrine boss;
    private List<Foe> foes = List.of();
    /**
     * Foes within 8 blocks in each 30° sector, with sector 0 centred on bearing 0.
     */
    private final int[] sectors = new int[SECTORS];
    private int within3;
    private int within5;
    private int within8;
    private int archers;
    private int surround;
    @Nullable private Foe nearest;
    @Nullable private Foe nearestPlayer;
    @Nullable private Foe nearestArcher;
    private double openBearing;
    /**
     * Starting at MIN_VALUE makes the very first scan always run.
     */
    private long scannedAt = Long.MIN_VALUE;

    Battlefield(AscendantHerobrine boss) {
        this.boss = boss;
    }

    List<Foe> foes() { return foes; }
    int count() { return foes.size(); }

    /**
     * There are only three bands, so any radius above 5, even 20, returns the 8-block count rather
     * than the total.
     */
    int count(double radius) {
        return radius <= 3.0 ? within3 : radius <= 5.0 ? within5 : within8;
    }

    int surround() { return surround; }
    int archers() { return archers; }
    @Nullable Foe nearest() { return nearest; }
    @Nullable Foe nearestPlayer() { return nearestPlayer; }
    @Nullable Foe nearestArcher() { return nearestArcher; }
    double openBearing() { return openBearing; }

    /** Scans at most once per game tick, on the server only. */
    void scan() {
        long now = boss.level().getGameTime();
        // The timestamp is set only after the server check passes, so a client call never changes
        // the cached state.
        if (now == scannedAt || !(boss.level() instanceof ServerLevel level)) return;
        scannedAt = now;
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                boss.getBoundingBox().inflate(RADIUS, 6.0, RADIUS),
                e -> e != boss && AscendantHerobrine.validOpponent(e) && reachable(e));
        List<Foe> out = new ArrayList<>(near.size());
        Arrays.fill(sectors, 0);
        int[] near6 = new int[SECTORS];
        archers = within8 = within5 = within3 = 0;
        nearestArcher = nearestPlayer = nearest = null;
        Vec3 at = boss.position();
        for (LivingEntity e : near) {
            double dx = e.getX() - at.x;
            double dz = e.getZ() - at.z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            // The box is square, so corners beyond the 22-block circle are dropped here.
            if (distance > RADIUS) continue;
            double bearing = Math.toDegrees(Math.atan2(dz, dx));
            boolean ranged = shoots(e);
            Foe foe = new Foe(e, distance, bearing, ranged);
            out.add(foe);
            // Bearings round to the nearest 30° and wrap: 100° gives 3.33, which rounds to sector
            // 3; −170° gives −5.67, which rounds to −6 and wraps to sector 6.
            int sector = Math.floorMod(Math.round((float) (bearing / 30.0)), SECTORS);
            if (distance <= 3.0) within3++;
            if (distance <= 5.0) within5++;
            if (distance <= 8.0) {
                within8++;
                sectors[sector]++;
            }
            if (distance <= 6.0) near6[sector]++;
            if (nearest == null || distance < nearest.distance) nearest = foe;
            if (e instanceof Player && (nearestPlayer == null || distance < nearestPlayer.distance)) {
                nearestPlayer = foe;
            }
            if (ranged && distance <= 24.0 && boss.hasLineOfSight(e)) {
                archers++;
                if (nearestArcher == null || distance < nearestArcher.distance) nearestArcher = foe;
            }
        }
        foes = out;
        surround = 0;
        // Surround runs from 0 to 12 and counts the sectors with at least one foe within 6 blocks.
        for (int n : near6) if (n > 0) surround++;
        // The open bearing is the sector with the least weighted crowding, counting its neighbours.
        int best = 0;
        double fewest = Double.MAX_VALUE;
        for (int s = 0; s < SECTORS; s++) {
            // A sector's own count weighs 1.5 and each neighbour's weighs 1. With 2, 0 and 1 foes
            // in sectors 2, 3 and 4, sector 3 scores 3. Ties keep the lowest index, so an empty
            // field gives bearing 0.
            double load = sectors[Math.floorMod(s - 1, SECTORS)] + sectors[s] * 1.5
                    + sectors[(s + 1) % SECTORS];
            if (load < fewest) {
                fewest = load;
                best = s;
            }
        }
        // Sector indices map back to bearings on the same scale: sector 11 gives 330, which wraps
        // to −30.
        openBearing = Mth.wrapDegrees(best * 30);
    }

    /** Keeps a close current target; otherwise the nearest player, then the nearest foe. */
    @Nullable
    Foe focus() {
        // While any player is in the scan, a non-player target is ignored. A current player target
        // is kept only within 14 blocks; without players, any current target is kept within 12. A
        // target missing from the scan falls through to the defaults.
        LivingEntity current = boss.getTarget();
        if (nearestPlayer != null) {
            if (current instanceof Player) {
                for (Foe f : foes) {
                    if (f.entity == current && f.distance < 14.0) return f;
                }
            }
            return nearestPlayer;
        }
        if (current != null) {
            for (Foe f : foes) {
                if (f.entity == current && f.distance < 12.0) return f;
            }
        }
        return nearest;
    }

    /** Nearest worthy foe within the given range. */
    @Nullable
    Foe worthiest(double range) {
        // Returns null when no foe in range passes WeaponMaster.worthy; among equal distances, the
        // earlier foe in the list wins.
        Foe best = null;
        for (Foe f : foes) {
            if (f.distance <= range && WeaponMaster.worthy(f.entity)
                    && (best == null || f.distance < best.distance)) {
                best = f;
            }
        }
        return best;
    }

    /**
     * Players and Opponent instances always count. Others must be within 4 blocks of the boss
     * vertically and cannot be underwater unless the boss is too.
     */
    private boolean reachable(LivingEntity e) {
        if (e instanceof Player || e instanceof Opponent) return true;
        return Math.abs(e.getY() - boss.getY()) <= 4.0
                && (!e.isUnderWater() || boss.isUnderWater());
    }

    /**
     * A Challenger reports its own ranged state, a player counts only with a projectile weapon in
     * the main hand, and any other mob counts by its type.
     */
    private static boolean shoots(LivingEntity e) {
        if (e instanceof Challenger challenger) return challenger.ranged();
        if (e instanceof Player player) return player.getMainHandItem().getItem() instanceof ProjectileWeaponItem;
        return e instanceof RangedAttackMob || e instanceof CrossbowAttackMob
                || e instanceof Blaze || e instanceof Ghast;
    }
}
