/*
 * Spawns and runs a short-lived column of light that hurts whatever stands in it. `loose` measures
 * the beam against the blocks in its path and stores length, radius, lifetime and axis as synced
 * data, which both sides read through the getters. Each server tick then discards the beam once
 * its life is over, fires a damage `pulse` every `PULSE_EVERY` ticks, and scatters particles every
 * other tick. The owner is kept only as a UUID and looked up again on each pulse, and the beam is
 * never written to disk.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.ArtSounds;
import dev.ascendant.herobrine.core.CombatEngine;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A column of light cast by the boss. It runs along an axis up to the first wall and, for its
 * lifetime, periodically damages every valid opponent inside its radius.
 */
public final class LightBeam extends Entity {

    /**
     * Length, radius, lifetime and axis are synced values, so the client sees the same column that
     * the server uses for damage.
     */
    private static final EntityDataAccessor<Float> LENGTH =
            SynchedEntityData.defineId(LightBeam.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(LightBeam.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(LightBeam.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> AXIS =
            SynchedEntityData.defineId(LightBeam.class, EntityDataSerializers.VECTOR3);

    /**
     * The beam only reaches all eleven pulses when its life is longer than 44 ticks; with the
     * default life of 14, pulses land only at ticks 4, 8 and 12.
     */
    public static final int PULSES = 11;
    public static final int PULSE_EVERY = 4;

    /**
     * Not persisted; if no living entity with this UUID is found, pulses hurt players with a magic
     * damage source and pass a null master for mobs.
     */
    @Nullable private UUID owner;

    /**
     * Share of a mob's max health taken over all pulses.
     */
    private float share = 0.30F;

    /** Minimum damage per pulse against mobs; also caps the per-pulse damage against players. */
    private float floor = 8.0F;

    /**
     * The beam has no physics and no gravity, and is rendered even when its origin is outside the
     * view.
     */
    public LightBeam(final EntityType<? extends LightBeam> type, final Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    /**
     * Spawns a beam from {@code from} along {@code heading}. The length is cut short at the first
     * block in the way.
     */
    static LightBeam loose(final AscendantHerobrine boss, final Vec3 from, final Vec3 heading,
            final float reach, final float radius, final int life,
            final float share, final float floor) {
        // The cast assumes a server level, so this must only run on the server side.
        final ServerLevel level = (ServerLevel) boss.level();
        final Vec3 axis = heading.normalize();
        // Blocks stop the beam but fluids don't. For example, with reach 20 and a wall 7.5 blocks
        // ahead, the length becomes 7.5.
        final HitResult wall = level.clip(new ClipContext(from, from.add(axis.scale(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));
        final float length = wall.getType() == HitResult.Type.MISS ? reach
                : (float) wall.getLocation().distanceTo(from);

        // Every value is set before `addFreshEntity`, so the beam enters the world already
        // configured.
        final LightBeam beam = new LightBeam(HerobrineAscendant.LIGHT_BEAM.get(), level);
        beam.owner = boss.getUUID();
        beam.entityData.set(LENGTH, length);
        beam.entityData.set(RADIUS, radius);
        beam.entityData.set(LIFE, life);
        beam.entityData.set(AXIS, new Vector3f((float) axis.x, (float) axis.y, (float) axis.z));
        beam.share = share;
        beam.floor = floor;
        beam.setPos(from);
        level.addFreshEntity(beam);
        return beam;
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        // These defaults apply only to beams not built through `loose`.
        builder.define(LENGTH, 0.0F).define(RADIUS, 2.0F).define(LIFE, 14)
               .define(AXIS, new Vector3f(0.0F, 0.0F, 1.0F));
    }

    public float length() { return entityData.get(LENGTH); }
    public float radius() { return entityData.get(RADIUS); }
    public int life() { return entityData.get(LIFE); }
    public Vec3 axis() { final Vector3f a = entityData.get(AXIS); return new Vec3(a.x, a.y, a.z); }

    @Override
    public void tick() {
        super.tick();
        // The client removes its copy a little after `life`, giving the server's discard time to
        // arrive first.
        if (level().isClientSide) {
            if (tickCount > life() + 2) discard();
            return;
        }
        if (!(level() instanceof final ServerLevel level)) return;

        // This check comes before the pulse, so a pulse that would fall on the last tick doesn't
        // fire.
        if (tickCount >= life()) { discard(); return; }

        // Damage comes in pulses, up to PULSES of them.
        if (tickCount % PULSE_EVERY == 0 && tickCount / PULSE_EVERY <= PULSES) pulse(level);

        // Particles are sent every other tick to halve the packet count.
        if (tickCount % 2 == 0) glitter(level);
    }

    /**
     * Scatters light particles within the column.
     */
    private void glitter(final ServerLevel level) {
        final Vec3 axis = axis();
        final Vec3 from = position();
        final float length = length();
        final float radius = radius();
        for (int i = 0; i < 9; i++) {
            // Skewed toward the source end of the column.
            final double along = Math.pow(random.nextDouble(), 1.6D) * length;
            final Vec3 p = from.add(axis.scale(along));
            level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1,
                    radius * 0.55D, radius * 0.55D, radius * 0.55D, 0.06D);
        }
    }

    private void pulse(final ServerLevel level) {
        final Vec3 axis = axis();
        final Vec3 from = position();
        final float length = length();
        final float radius = radius();
        // The owner is excluded from the targets and, when present, becomes the source of the
        // damage.
        final LivingEntity master = owner != null && level.getEntity(owner) instanceof final LivingEntity l ? l : null;

        // The box is only a coarse pre-filter around the segment; the exact cylinder test follows.
        final AABB box = new AABB(from, from.add(axis.scale(length))).inflate(radius + 2.0F);
        // This is true only for the first pulse, at tick 4.
        final boolean first = tickCount <= PULSE_EVERY;

        for (final LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != master && e.isAlive() && AscendantHerobrine.validOpponent(e))) {
            final Vec3 centre = e.position().add(0.0D, e.getBbHeight() * 0.5D, 0.0D);
            // Position along the axis, and the distance off it.
            final double along = centre.subtract(from).dot(axis);
            // The projection onto the axis may overshoot either end by one body width, so a target
            // at the beam's tip still counts.
            if (along < -e.getBbWidth() || along > length + e.getBbWidth()) continue;
            // The distance is measured to the nearest point on the segment. With radius 2 and a
            // 0.6-wide, 1.8-tall target, the allowed `off` is 2 + 0.3 + 0.36 = 2.66.
            final double off = centre.subtract(from.add(axis.scale(Mth.clamp(along, 0.0D, length)))).length();
            if (off > radius + e.getBbWidth() * 0.5D + e.getBbHeight() * 0.2D) continue;

            // The sound plays on the first pulse and on tick 24, the sixth pulse.
            hurt(level, e, master, axis, first || tickCount == PULSE_EVERY * 6);
        }
    }

    private void hurt(final ServerLevel level, final LivingEntity e, @Nullable final LivingEntity master,
            final Vec3 axis, final boolean voiced) {
        // Players take at most 1.5 per pulse, whatever `floor` is. The flags are reset in
        // `finally`, so they are cleared even if `hurt` throws.
        if (e instanceof Player) {
            // Clear i-frames so every pulse lands.
            e.invulnerableTime = 0;
            final float hit = Math.min(floor, 1.5F);
            CombatEngine.CORE_DAMAGE.set(true);
            CombatEngine.ART_DAMAGE.set(true);
            try {
                e.hurt(master != null ? master.damageSources().mobAttack(master)
                        : damageSources().magic(), hit);
            } finally {
                CombatEngine.CORE_DAMAGE.set(false);
                CombatEngine.ART_DAMAGE.set(false);
            }
        } else {
            // A mob with 300 max health and share 0.3 takes 300 × 0.3 / 11 ≈ 8.18 per pulse. At
            // 100 max health the result is 2.73, so the floor of 8 applies instead.
            CombatEngine.ultimateHurt(e, master, this, Math.max(floor, e.getMaxHealth() * share / PULSES));
        }

        // Pushed along the beam.
        e.setDeltaMovement(e.getDeltaMovement().add(axis.scale(0.35D).add(0.0D, 0.08D, 0.0D)));
        // Marking the entity makes the server send its new velocity to clients.
        e.hurtMarked = true;

        final Vec3 at = e.position().add(0.0D, e.getBbHeight() * 0.55D, 0.0D);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 8,
                e.getBbWidth() * 0.3D, e.getBbHeight() * 0.25D, e.getBbWidth() * 0.3D, 0.25D);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 6,
                e.getBbWidth() * 0.25D, e.getBbHeight() * 0.2D, e.getBbWidth() * 0.25D, 0.35D);

        // Only some pulses play the hit sound.
        if (voiced) {
            level.playSound(null, at.x, at.y, at.z, ArtSounds.PUNCH_HIT_HEAVY.get(),
                    SoundSource.HOSTILE, 1.2F, 0.65F);
        }
    }

    /**
     * The beam is transient: it is never saved, so reading and writing save data have nothing to
     * do.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean ignoreExplosion(final Explosion explosion) { return true; }
    @Override
    protected void readAdditionalSaveData(final CompoundTag tag) {}
    @Override
    protected void addAdditionalSaveData(final CompoundTag tag) {}
}
