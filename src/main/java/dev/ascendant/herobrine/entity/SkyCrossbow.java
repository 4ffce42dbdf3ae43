/*
 * A floating launcher bound to a boss by UUID: the factory places it, points its synced axis down
 * and away from the boss and spawns it. Each server tick it removes itself unless the owner still
 * exists, is alive and is in its last stand. It then counts down the muzzle flash and fires at
 * most one shot when its age reaches the next entry in the shots schedule. Once life runs out it
 * raises a fade counter to 12 and is then discarded. Each shot aims at a ground point near a foe
 * or on a ring around the boss, never within SAFE blocks of it. Nothing is written to saves.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.HerobrineAscendant;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A floating crossbow that, while the boss is in its last stand, looses art rockets at the
 * scheduled ticks and fades out once its life runs out.
 */
public final class SkyCrossbow extends Entity {
    /**
     * Pointing direction: set by the factory, re-aimed on every shot, straight down by default.
     */
    private static final EntityDataAccessor<Vector3f> AXIS = SynchedEntityData.defineId(SkyCrossbow.class, EntityDataSerializers.VECTOR3);
    /**
     * Set to 6 on each shot and lowered by one each server tick while positive.
     */
    private static final EntityDataAccessor<Integer> FLASH = SynchedEntityData.defineId(SkyCrossbow.class, EntityDataSerializers.INT);
    /**
     * Counts ticks after life ends: 0 becomes 1, 11 becomes 12, and the next tick at 12 discards,
     * so the fade lasts 13 ticks.
     */
    private static final EntityDataAccessor<Integer> FADE = SynchedEntityData.defineId(SkyCrossbow.class, EntityDataSerializers.INT);
    /**
     * Set by the factory and exposed through arrive(); the tick logic here never reads it.
     */
    private static final EntityDataAccessor<Integer> ARRIVE = SynchedEntityData.defineId(SkyCrossbow.class, EntityDataSerializers.INT);

    @Nullable
    private UUID owner;
    /**
     * Tick ages read in order through shotIndex; the array passed to create is kept by reference,
     * not copied.
     */
    private int[] shots = new int[0];
    /**
     * Lifetime in ticks before fading; the factory replaces this default.
     */
    private int life = 140;
    private int shotIndex;

    public SkyCrossbow(EntityType<? extends SkyCrossbow> type, Level level) {
        // No physics and no gravity, so it hovers where it is placed.
        super(type, level); noPhysics = true; noCulling = true; setNoGravity(true);
    }

    static SkyCrossbow create(AscendantHerobrine boss, Vec3 at, int arrive, int[] shots, int life) {
        SkyCrossbow crossbow = new SkyCrossbow(HerobrineAscendant.SKY_CROSSBOW.get(), boss.level());
        crossbow.owner = boss.getUUID(); crossbow.entityData.set(ARRIVE, arrive);
        crossbow.shots = shots; crossbow.life = life; crossbow.setPos(at);
        // Horizontal direction from the boss to the crossbow; a spot almost directly above the
        // boss falls back to +Z.
        Vec3 out = at.subtract(boss.position()).multiply(1, 0, 1);
        Vec3 down = out.lengthSqr() < 0.001 ? new Vec3(0, 0, 1) : out.normalize();
        // Tilts that direction steeply down: an outward (1,0,0) becomes (0.5,-0.85,0), normalised
        // to about (0.507,-0.862,0).
        down = new Vec3(down.x * 0.5, -0.85, down.z * 0.5).normalize();
        crossbow.entityData.set(AXIS, new Vector3f((float) down.x, (float) down.y, (float) down.z));
        boss.level().addFreshEntity(crossbow); return crossbow;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(AXIS, new Vector3f(0, -1, 0)).define(FLASH, 0).define(FADE, 0).define(ARRIVE, 0);
    }
    public Vec3 axis() { Vector3f v = entityData.get(AXIS); return new Vec3(v.x, v.y, v.z); }
    public int flash() { return entityData.get(FLASH); }
    public int arrive() { return entityData.get(ARRIVE); }
    public int fade() { return entityData.get(FADE); }

    @Override public void tick() {
        super.tick();
        // Clients only remove stale copies after 4000 ticks; all firing logic runs on the server.
        if (level().isClientSide) { if (tickCount > 4000) discard(); return; }
        if (!(level() instanceof ServerLevel level)) return;
        AscendantHerobrine boss = owner != null && level.getEntity(owner) instanceof AscendantHerobrine b ? b : null;
        if (boss == null || !boss.isAlive() || !boss.lastStand()) { discard(); return; }
        if (entityData.get(FLASH) > 0) entityData.set(FLASH, entityData.get(FLASH) - 1);
        int age = tickCount;
        // After life ends no more shots are fired, only the fade.
        if (age >= life) {
            int fade = entityData.get(FADE);
            if (fade >= 12) discard(); else entityData.set(FADE, fade + 1);
            return;
        }
        // At most one shot per tick, so two entries already due fire on consecutive ticks.
        if (shotIndex < shots.length && age >= shots[shotIndex]) {
            shotIndex++;
            loose(level, boss);
        }
    }

    private void loose(ServerLevel level, AscendantHerobrine boss) {
        RandomSource random = this.random;
        Vec3 target = pick(level, boss);
        Vec3 muzzle = position();
        Vec3 line = target.subtract(muzzle);
        double horizontal = Math.sqrt(line.x * line.x + line.z * line.z);
        double speed = 1.9 + random.nextDouble() * 0.5;
        // Flight time in ticks is distance over speed, at least 4: a 20-block line at speed 2.0
        // gives 10 ticks.
        double flight = Math.max(4.0, line.length() / speed);
        // Covers the line in flight ticks; a steady pull of 0.012 per tick would add up to
        // 0.012*flight*(flight+1)/2, and spreading that over flight ticks gives the upward term
        // here, 0.066 for flight 10.
        Vec3 velocity = new Vec3(line.x / flight, line.y / flight + 0.012 * (flight + 1.0) / 2.0, line.z / flight);
        Vec3 aim = velocity.normalize();
        entityData.set(AXIS, new Vector3f((float) aim.x, (float) aim.y, (float) aim.z));
        entityData.set(FLASH, 6);
        // The rocket starts 0.9 blocks ahead of the crossbow along the aim.
        ArtRocket.loose(boss, muzzle.add(aim.scale(0.9)), velocity, (float) velocity.length(), 2.1F);
        level.sendParticles(ParticleTypes.FLAME, muzzle.x + aim.x, muzzle.y + aim.y, muzzle.z + aim.z,
                4, 0.06, 0.06, 0.06, 0.04);
        // The shot sound plays on about one shot in three.
        if (random.nextInt(3) == 0) level.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.CROSSBOW_SHOOT,
                SoundSource.HOSTILE, 0.8F, 0.8F + random.nextFloat() * 0.4F);
    }

    private Vec3 pick(ServerLevel level, AscendantHerobrine boss) {
        RandomSource random = this.random;
        LivingEntity foe = boss.getTarget();
        // Without a valid boss target, the nearest valid opponent within 30 blocks sideways and 12
        // vertically is chosen instead.
        if (foe == null || !AscendantHerobrine.validOpponent(foe)) {
            // 900 is 30 squared, so anyone with a larger scaled distance is never chosen.
            foe = null; double nearest = 900;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, boss.getBoundingBox().inflate(30, 12, 30),
                    c -> c != boss && AscendantHerobrine.validOpponent(c))) {
                // Players count at a quarter of their squared distance: a player 28 blocks away
                // (196) beats a mob 20 away (400).
                double scaled = boss.distanceToSqr(e) * (e instanceof Player ? 0.25 : 1);
                if (scaled < nearest) { nearest = scaled; foe = e; }
            }
        }
        double x, z;
        // One shot in four lands within 3.5 blocks of the foe on each axis; the rest fall on the
        // ring around the boss.
        if (foe != null && foe.isAlive() && random.nextInt(4) == 0) {
            x = foe.getX() + (random.nextDouble() - 0.5) * 7;
            z = foe.getZ() + (random.nextDouble() - 0.5) * 7;
        } else {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads points evenly by area between radius 3.5 and 28.5.
            double radius = 3.5 + Math.sqrt(random.nextDouble()) * 25.0;
            x = boss.getX() + Math.cos(angle) * radius;
            z = boss.getZ() + Math.sin(angle) * radius;
        }
        // Points closer than SAFE to the boss are redrawn on a 10 to 28 ring, which is always
        // outside SAFE.
        if (Math.hypot(x - boss.getX(), z - boss.getZ()) < SAFE) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double radius = 10.0 + Math.sqrt(random.nextDouble()) * 18.0;
            x = boss.getX() + Math.cos(angle) * radius;
            z = boss.getZ() + Math.sin(angle) * radius;
        }
        // Casts 48 blocks down from 8 above the boss, ignoring fluids, to find ground; a miss puts
        // the target one block below the boss.
        Vec3 from = new Vec3(x, boss.getY() + 8.0, z);
        BlockHitResult hit = level.clip(new ClipContext(from, from.add(0, -48, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, boss));
        return hit.getType() == HitResult.Type.MISS ? new Vec3(x, boss.getY() - 1, z) : hit.getLocation();
    }

    private static final double SAFE = 9.0;

    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    /**
     * With the empty save methods, crossbows never persist across a reload.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean isPickable() { return false; }
}
