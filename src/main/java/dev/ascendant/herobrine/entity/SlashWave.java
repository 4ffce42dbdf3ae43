/*
 * A blade projectile: the loose factory sets the owner, damage and knockback, the synced roll,
 * size, style and life, and a velocity of speed along the heading, then spawns it. Each server
 * tick moves it one velocity step, unless a block collider lies on that segment, in which case it
 * bursts into particles and is discarded. After moving it searches the swept segment for opponents
 * inside a thin slab set by the blade plane and hurts each at most once, using the struck set.
 * Clients move it by the same velocity themselves. Nothing is written to saves.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.ArtSounds;
import dev.ascendant.herobrine.core.CombatEngine;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** A short-lived moving blade that cuts each opponent it passes once and breaks apart on walls. */
public final class SlashWave extends Entity {
    /**
     * Synced as the ordinal in STYLE, so reordering constants changes what existing values mean.
     */
    public enum Style { SPARK, WATER, THUNDER, FLAME, VOID, WIND, GATE }

    /**
     * Degrees of rotation of the blade edge about the heading; see plane().
     */
    private static final EntityDataAccessor<Float> ROLL    = SynchedEntityData.defineId(SlashWave.class, EntityDataSerializers.FLOAT);
    /**
     * Blade length; half of it sets the reach along the edge.
     */
    private static final EntityDataAccessor<Float> SIZE    = SynchedEntityData.defineId(SlashWave.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> STYLE = SynchedEntityData.defineId(SlashWave.class, EntityDataSerializers.INT);
    /**
     * Lifetime in ticks; the server discards at this age.
     */
    private static final EntityDataAccessor<Integer> LIFE  = SynchedEntityData.defineId(SlashWave.class, EntityDataSerializers.INT);

    @Nullable private UUID owner;
    private float damage = 9.0F;
    private float knock = 1.0F;
    /**
     * UUIDs already hit by this wave; it keeps one hit per entity for its whole life.
     */
    private final Set<UUID> struck = new HashSet<>();

    public SlashWave(EntityType<? extends SlashWave> type, Level level) {
        super(type, level); noPhysics = true; setNoGravity(true);
    }

    static SlashWave loose(AscendantHerobrine boss, Vec3 from, Vec3 heading, float roll, float size,
                           Style style, float speed, int life, float damage, float knock) {
        SlashWave wave = new SlashWave(HerobrineAscendant.SLASH_WAVE.get(), boss.level());
        wave.owner = boss.getUUID();
        wave.entityData.set(ROLL, roll);
        wave.entityData.set(SIZE, size);
        wave.entityData.set(STYLE, style.ordinal());
        wave.entityData.set(LIFE, life);
        wave.damage = damage;
        wave.knock = knock;
        wave.setPos(from);
        wave.setDeltaMovement(heading.normalize().scale(speed));
        // Converts the heading to yaw: a +Z heading gives atan2(1,0) = 90 degrees, minus 90, so
        // yaw 0.
        wave.setYRot((float) (Mth.atan2(heading.z, heading.x) * Mth.RAD_TO_DEG) - 90);
        boss.level().addFreshEntity(wave);
        return wave;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ROLL, 0F).define(SIZE, 3F).define(STYLE, 0).define(LIFE, 14);
    }

    public float roll() { return entityData.get(ROLL); }
    public float size() { return entityData.get(SIZE); }
    /**
     * Clamps the synced ordinal so an out-of-range value maps to an end constant instead of
     * throwing.
     */
    public Style style() { return Style.values()[Mth.clamp(entityData.get(STYLE), 0, Style.values().length - 1)]; }
    public int life() { return entityData.get(LIFE); }

    public Vec3 heading() {
        Vec3 v = getDeltaMovement();
        // A near-zero velocity falls back to +Z so the plane maths still has a direction.
        return v.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : v.normalize();
    }

    /**
     * Unit vector along the blade edge: world up with its heading part removed, then turned about
     * the heading by roll. Roll 0 gives the edge closest to vertical, roll 90 gives forward cross
     * side, which is level for a level heading.
     */
    public Vec3 plane() {
        Vec3 forward = heading();
        Vec3 worldUp = new Vec3(0, 1, 0);
        Vec3 side = worldUp.subtract(forward.scale(worldUp.dot(forward)));
        // A vertical heading leaves nothing of up after projection, so +X is used instead.
        if (side.lengthSqr() < 1.0E-6) side = new Vec3(1, 0, 0);
        side = side.normalize();
        double r = Math.toRadians(roll());
        // side is perpendicular to forward, so cos and sin mix side with forward x side to turn it
        // about forward.
        return side.scale(Math.cos(r)).add(forward.cross(side).scale(Math.sin(r))).normalize();
    }

    @Override public void tick() {
        super.tick();
        Vec3 velocity = getDeltaMovement();
        if (level().isClientSide) {
            // With noPhysics the client moves the wave itself and keeps it two ticks past life as
            // slack.
            setPos(getX() + velocity.x, getY() + velocity.y, getZ() + velocity.z);
            if (tickCount > life() + 2) discard();
            return;
        }
        if (!(level() instanceof ServerLevel level)) return;
        if (tickCount >= life()) { discard(); return; }
        Vec3 from = position(); Vec3 to = from.add(velocity);
        // Tests the step segment against block collision shapes only, ignoring fluids.
        HitResult wall = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (wall.getType() != HitResult.Type.MISS) {
            Vec3 at = wall.getLocation();
            // Spark spread grows with blade size.
            level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 14, size() * 0.12, size() * 0.12, size() * 0.12, 0.25);
            level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 8, 0.25, 0.25, 0.25, 0.02);
            discard(); return;
        }
        // Moves first, then cuts along the segment just swept.
        setPos(to);
        cut(level, from, to);
    }

    private void cut(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 plane = plane();
        double half = size() * 0.5;
        // Box around the swept segment, widened per axis by the blade's half-extent on that axis
        // plus 0.55.
        AABB box = new AABB(from, to).inflate(0.55 + Math.abs(plane.x) * half,
                0.55 + Math.abs(plane.y) * half, 0.55 + Math.abs(plane.z) * half);
        // The owner is looked up every tick; if it is gone, master is null and damage uses the
        // magic source.
        LivingEntity master = owner != null && level.getEntity(owner) instanceof LivingEntity l ? l : null;
        // Axis of blade thickness, perpendicular to both heading and edge.
        Vec3 normal = heading().cross(plane);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                c -> c != master && c.isAlive() && AscendantHerobrine.validOpponent(c))) {
            // From the wave's new position to the victim's mid-height.
            Vec3 offset = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(position());
            // Keeps victims within half the blade plus half their width plus 0.3 along the edge,
            // and within 0.9 plus half their width across it: size 3 and width 0.6 give limits of
            // 2.1 and 1.2.
            if (Math.abs(offset.dot(plane)) > half + e.getBbWidth() * 0.5 + 0.3
                    || Math.abs(offset.dot(normal)) > 0.9 + e.getBbWidth() * 0.5) continue;
            // Set add returns false for an entity already hit, so it is skipped.
            if (!struck.add(e.getUUID())) continue;
            hurt(level, e, master);
        }
    }

    private void hurt(ServerLevel level, LivingEntity e, @Nullable LivingEntity master) {
        // Clears hurt immunity so this hit lands even right after another one.
        e.invulnerableTime = 0;
        // Boss-owned waves use pierceHurt on non-players; players, and waves with any other owner,
        // go through a normal hurt call.
        if (master instanceof AscendantHerobrine && !(e instanceof Player)) CombatEngine.pierceHurt(e, master, damage);
        else {
            DamageSource source = master != null ? master.damageSources().mobAttack(master)
                    : damageSources().magic();
            // The flags are set only around this call and cleared in finally, so a thrown
            // exception cannot leave them set.
            CombatEngine.CORE_DAMAGE.set(true);
            CombatEngine.ART_DAMAGE.set(true);
            try { e.hurt(source, damage); }
            finally { CombatEngine.CORE_DAMAGE.set(false); CombatEngine.ART_DAMAGE.set(false); }
        }
        // Pushes along the heading by 0.55 times knock and up by 0.18 times knock; hurtMarked
        // makes the server send the new velocity.
        e.setDeltaMovement(e.getDeltaMovement().add(heading().scale(knock * 0.55).add(0, 0.18 * knock, 0)));
        e.hurtMarked = true;
        Vec3 at = e.position().add(0, e.getBbHeight() * 0.6, 0);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 6, 0.22, 0.3, 0.22, 0.35);
        level.playSound(null, at.x, at.y, at.z, ArtSounds.SWORD_HIT.get(), SoundSource.HOSTILE,
                0.7F, 0.9F + random.nextFloat() * 0.2F);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean isPickable() { return false; }
}
