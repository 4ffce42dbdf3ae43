/*
 * Reflects arrows off a boss's blade while a weapon move is in a defending frame. tick gates on
 * the move and the held weapon, then collects nearby arrows that are moving toward the boss. For
 * each arrow, contact sweeps that arrow's path for the current tick against the animated blade
 * segment. An arrow that touches the blade with no block in between is handed to the boss, moved
 * just outside the contact point and sent back outward. The count of arrows turned this way is
 * returned.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.core.Striker;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Lets a guarding sword knock incoming arrows back. */
public final class SwordProjectileGuard {
    private SwordProjectileGuard() {}

    /** Reflects incoming arrows off the blade while the move defends; returns how many were reflected. */
    public static int tick(AscendantHerobrine boss, Combatant state, Move move) {
        // Returns 0 unless this runs on the server, the move is the combatant's current weapon
        // strike, its defend window covers the current tick and a weapon is found for it.
        if (!(boss.level() instanceof ServerLevel level)
                || !CombatFootwork.supports(move)
                || state.move != move
                || move.striker != Striker.WEAPON
                || !move.defends(state.tick)
                || CombatEngine.weaponForMove(boss, move).isEmpty()) return 0;
        int caught = 0;
        // Arrows are looked for within 4 blocks of the boss's box on every side.
        AABB reach = boss.getBoundingBox().inflate(4.0);
        // Only plain and spectral arrows count. Arrows the boss already owns are skipped, so an
        // arrow sent back on one tick is not caught again on the next.
        for (AbstractArrow arrow : level.getEntitiesOfClass(AbstractArrow.class, reach,
                candidate -> (candidate instanceof Arrow || candidate instanceof SpectralArrow)
                        && candidate.getOwner() != boss && !candidate.isRemoved())) {
            Vec3 motion = arrow.getDeltaMovement();
            // A squared speed under 0.04 means under 0.2 blocks per tick, so nearly spent arrows
            // are left alone. NaN or infinite motion is skipped too.
            if (!Double.isFinite(motion.lengthSqr()) || motion.lengthSqr() < 0.04) continue;
            Vec3 toBoss = boss.getBoundingBox().getCenter().subtract(arrow.position());
            // A dot product of zero or less means the arrow is moving sideways or away from the
            // boss's centre.
            if (motion.dot(toBoss) <= 0.0) continue;
            // The hit radius is half the arrow's width plus 0.13 of padding.
            Vec3 contact = contact(boss, state, move, arrow.position(), motion, arrow.getBbWidth() * 0.5 + 0.13);
            if (contact == null) continue;
            var seen = level.clip(new ClipContext(arrow.position(), contact, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, boss));
            // Any block between the arrow and the contact point cancels the deflection, so arrows
            // are not turned back through walls.
            if (seen.getType() != HitResult.Type.MISS) continue;
            Vec3 outward = contact.subtract(boss.getBoundingBox().getCenter()).normalize();
            // If the contact point lies almost on the boss's centre, no outward direction exists,
            // so the arrow's own motion is reversed.
            if (outward.lengthSqr() < 0.01) outward = motion.normalize().scale(-1.0);
            arrow.setOwner(boss);
            // The arrow is placed 0.2 beyond the contact point so that it starts clear of the
            // blade.
            arrow.setPos(contact.add(outward.scale(0.20)));
            // The return speed is the incoming speed clamped to 0.7 to 3.0, so an arrow arriving
            // at 0.4 leaves at 0.7 and one arriving at 4.5 leaves at 3.0.
            arrow.setDeltaMovement(outward.scale(Math.min(3.0, Math.max(0.7, motion.length()))));
            arrow.hasImpulse = true;
            level.sendParticles(ParticleTypes.CRIT, contact.x, contact.y, contact.z, 7, 0.07, 0.07, 0.07, 0.08);
            level.playSound(null, boss.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.35F, 1.9F);
            caught++;
        }
        return caught;
    }

    /** Finds the first point on the arrow's path this tick that comes within radius of the blade. */
    private static Vec3 contact(AscendantHerobrine boss, Combatant state, Move move,
                                Vec3 start, Vec3 motion, double radius) {
        // The arrow's path for one tick is sampled at 17 evenly spaced points, with alpha running
        // from 0 to 1.
        for (int i = 0; i <= 16; i++) {
            float alpha = i / 16f;
            // During hitstop the blade's clock is frozen, so every sample is tested against the
            // same blade pose.
            float clock = state.hitstop > 0 ? state.tick : state.tick + alpha;
            Rig.Segment blade = CombatEngine.segmentAt(boss, state, move, clock);
            Vec3 root = boss.position().add(blade.root().x, blade.root().y, blade.root().z);
            Vec3 tip = boss.position().add(blade.tip().x, blade.tip().y, blade.tip().z);
            Vec3 point = start.add(motion.scale(alpha));
            Vec3 axis = tip.subtract(root);
            // The arrow's point is projected onto the root-to-tip line and clamped to the segment.
            // A blade of zero length falls back to its root.
            double along = axis.lengthSqr() < 1.0e-10 ? 0.0 : Math.max(0.0, Math.min(1.0,
                    point.subtract(root).dot(axis) / axis.lengthSqr()));
            Vec3 nearest = root.add(axis.scale(along));
            // The point returned lies on the arrow's path, not on the blade.
            if (nearest.distanceToSqr(point) <= radius * radius) return point;
        }
        return null;
    }
}
