/*
 * Server-side firework rocket that the boss or a player-owned source fires with loose, after which
 * tick moves it by hand each server tick. On each tick it adds a small downward pull, sweeps the
 * step for a qualifying living target and then for a block, and calls burst at the first contact
 * or when life runs out. burst plays the visual and sound effects, may deal a direct hit, and then
 * calls blast, whose explosion uses Calculator to decide who is hurt and how much. Only the colour
 * and the flight axis are synced to clients, and the rocket is never written to disk.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.AscendantConfig;
import dev.ascendant.herobrine.HerobrineAscendant;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** Firework rocket that bursts on impact, or when its life runs out, into a coloured blast. */
public final class ArtRocket extends Entity {
    /**
     * Packed 0xRRGGBB colour, picked from PALETTE in loose and unpacked into dust colour by burst.
     */
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(ArtRocket.class, EntityDataSerializers.INT);
    /**
     * Unit vector of the current flight direction, rewritten every tick so clients can read it
     * through axis().
     */
    private static final EntityDataAccessor<Vector3f> AXIS =
            SynchedEntityData.defineId(ArtRocket.class, EntityDataSerializers.VECTOR3);

    private static final int[] PALETTE = {
            0xFF3B30, 0xFFC93C, 0xFFFFFF, 0x4FD8FF, 0xFF4FD8, 0x6BFF6B
    };

    /**
     * Resolved again by UUID in every tick and burst; if the owner cannot be found, burst still
     * shows its effects but skips all damage and the explosion.
     */
    @Nullable private UUID owner;
    private boolean byPlayer;
    /**
     * Explosion radius passed to level.explode, which also scales the spread of the burst dust
     * cloud.
     */
    private float blast = 2.3F;
    private float share;
    /**
     * Ticks left before a forced burst; tick decrements it before the check, so an untouched
     * rocket bursts on its 46th server tick.
     */
    private int life = 46;

    /**
     * Engine physics, gravity and culling are switched off because tick applies its own movement
     * and gravity.
     */
    public ArtRocket(EntityType<? extends ArtRocket> type, Level level) {
        super(type, level);
        noPhysics = true;
        noCulling = true;
        setNoGravity(true);
    }

    /**
     * Speed is applied to the normalized heading, so heading sets only the direction: a heading of
     * (0,0,3) with speed 1.2 gives a velocity of (0,0,1.2).
     */
    static ArtRocket loose(LivingEntity boss, Vec3 from, Vec3 heading, float speed, float blast) {
        ArtRocket rocket = new ArtRocket(HerobrineAscendant.ART_ROCKET.get(), boss.level());
        rocket.owner = boss.getUUID();
        rocket.blast = blast;
        rocket.byPlayer = boss instanceof Player;
        Vec3 axis = heading.normalize();
        rocket.entityData.set(COLOR, PALETTE[boss.getRandom().nextInt(PALETTE.length)]);
        rocket.entityData.set(AXIS, new Vector3f((float) axis.x, (float) axis.y, (float) axis.z));
        rocket.setPos(from);
        rocket.setDeltaMovement(axis.scale(speed));
        boss.level().addFreshEntity(rocket);
        return rocket;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults are yellow and +Z, which loose overwrites before the entity is added.
        builder.define(COLOR, 0xFFC93C).define(AXIS, new Vector3f(0.0F, 0.0F, 1.0F));
    }

    public int color() {
        return entityData.get(COLOR);
    }

    public Vec3 axis() {
        Vector3f v = entityData.get(AXIS);
        return new Vec3(v.x, v.y, v.z);
    }

    @Override
    public void tick() {
        super.tick();
        // All flight logic runs on the server; clients only receive the position and synced data.
        if (level().isClientSide) return;
        if (!(level() instanceof ServerLevel level)) return;
        if (--life <= 0) {
            burst(level, position(), null);
            return;
        }

        Vec3 from = position();
        // The extra pull builds up from tick to tick: ten ticks after launch the vertical speed
        // has dropped by 0.12.
        Vec3 velocity = getDeltaMovement().add(0.0, -0.012, 0.0);
        Vec3 to = from.add(velocity);
        // The owner is excluded from the candidates, and for player rockets it is also the side
        // that MaskPowers.foe is checked against.
        LivingEntity master = owner != null && level.getEntity(owner) instanceof LivingEntity o ? o : null;

        HitResult wall = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // Clipping the step at the wall keeps entities behind the wall out of the search box and
        // out of the hit test.
        Vec3 end = wall.getType() == HitResult.Type.MISS ? to : wall.getLocation();
        // The broad box is the swept step inflated by 1.5. For a player rocket whose owner is not
        // a loaded Player, the pattern fails and no candidate passes.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(1.5), candidate ->
                        candidate != master && candidate.isAlive()
                                && (byPlayer
                                    ? master instanceof Player owner && MaskPowers.foe(owner, candidate)
                                    : AscendantHerobrine.validOpponent(candidate)))) {
            // The body box is padded by 1.1 so near misses still count. The first qualifying
            // entity in list order wins, which need not be the closest along the path, and the
            // burst point is its box entry point, or the start point if the rocket is already
            // inside.
            AABB body = e.getBoundingBox().inflate(1.1);
            if (body.contains(from) || body.clip(from, end).isPresent()) {
                burst(level, body.clip(from, end).orElse(from), e);
                return;
            }
        }

        // Entities are tested before the wall, so a target standing in front of the block is
        // struck rather than the block.
        if (wall.getType() != HitResult.Type.MISS) {
            burst(level, end, null);
            return;
        }

        // Trail particles are drawn at the position before the move.
        level.sendParticles(ParticleTypes.FIREWORK, from.x, from.y, from.z,
                2, 0.03, 0.03, 0.03, 0.02);
        level.sendParticles(ParticleTypes.FLAME, from.x, from.y, from.z, 1, 0.02, 0.02, 0.02, 0.0);
        if (tickCount % 4 == 0) {
            level.sendParticles(ParticleTypes.SMOKE, from.x, from.y, from.z, 1, 0.05, 0.05, 0.05, 0.0);
        }
        Vec3 axis = velocity.normalize();
        entityData.set(AXIS, new Vector3f((float) axis.x, (float) axis.y, (float) axis.z));
        // The position is set directly and hasImpulse is raised so the new position and motion are
        // sent to clients.
        setDeltaMovement(velocity);
        setPos(to);
        hasImpulse = true;

        // The launch sound plays once, on the first tick after spawning.
        if (tickCount == 1) {
            level.playSound(null, from.x, from.y, from.z, SoundEvents.FIREWORK_ROCKET_LAUNCH,
                    SoundSource.HOSTILE, 0.7F, 0.9F + random.nextFloat() * 0.4F);
        }
    }

    /**
     * The effects always play and the rocket is always discarded, even when the owner is gone and
     * no damage follows.
     */
    private void burst(ServerLevel level, Vec3 at, @Nullable LivingEntity struck) {
        LivingEntity boss = owner != null && level.getEntity(owner) instanceof LivingEntity o ? o : null;
        int rgb = color();
        // The colour is unpacked into channels from 0 to 1: 0x4FD8FF becomes roughly (0.31, 0.85,
        // 1.0).
        DustParticleOptions dust = new DustParticleOptions(
                new Vector3f(((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F,
                        (rgb & 0xFF) / 255.0F), 2.2F);
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(dust, at.x, at.y, at.z, 40,
                blast * 0.35, blast * 0.3, blast * 0.35, 0.05);
        // Count 0 makes each particle use its offset as a velocity, giving a ring at 15° steps
        // whose upward speed cycles through 0.05, 0.11 and 0.17.
        for (int i = 0; i < 24; i++) {
            double a = Math.PI * 2.0 * i / 24.0;
            level.sendParticles(ParticleTypes.FIREWORK, at.x, at.y, at.z, 0,
                    Math.cos(a) * 0.35, 0.05 + (i % 3) * 0.06, Math.sin(a) * 0.35, 1.0);
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,
                SoundSource.HOSTILE, 1.4F, 0.8F + random.nextFloat() * 0.4F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.HOSTILE,
                0.8F, 1.0F);
        // Only a player rocket that struck an owner's foe gets this direct hit of 5 indirect-magic
        // damage. Clearing invulnerableTime first lets it land even during the target's hurt
        // cooldown.
        if (boss != null) {
            if (byPlayer && struck != null && struck.isAlive() && boss instanceof Player owner
                    && MaskPowers.foe(owner, struck)) {
                struck.invulnerableTime = 0;
                struck.hurt(boss.damageSources().indirectMagic(this, boss), 5.0F);
            }
            blast(level, boss, at);
        }
        discard();
    }

    private void blast(ServerLevel level, LivingEntity boss, Vec3 at) {
        // Blocks are damaged only by boss rockets, and only when the lastStandTerrain config
        // allows it; fire is never created.
        boolean ground = !byPlayer && AscendantConfig.lastStandTerrain();
        DamageSource source = boss.damageSources().indirectMagic(this, boss);
        level.explode(this, source, new Calculator(boss, byPlayer), at.x, at.y, at.z, blast,
                false,
                ground ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE,
                byPlayer ? ParticleTypes.EXPLOSION : ParticleTypes.POOF,
                byPlayer ? ParticleTypes.EXPLOSION_EMITTER : ParticleTypes.POOF,
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(
                        byPlayer ? SoundEvents.GENERIC_EXPLODE.value()
                                : SoundEvents.FIREWORK_ROCKET_BLAST));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Together with the empty save hooks, this makes a rocket disappear rather than reload when
     * its chunk is saved.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    /**
     * For player rockets, only foes of the owning player are damaged. For boss rockets, everything
     * is damaged except the boss, spirit weapons, other rockets and item entities.
     */
    private static final class Calculator extends ExplosionDamageCalculator {
        private final LivingEntity boss;
        private final boolean byPlayer;

        Calculator(LivingEntity boss, boolean byPlayer) {
            this.boss = boss;
            this.byPlayer = byPlayer;
        }

        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            if (byPlayer) {
                return boss instanceof Player owner && entity instanceof LivingEntity living
                        && MaskPowers.foe(owner, living);
            }
            return entity != boss
                    && !(entity instanceof SpiritWeapon)
                    && !(entity instanceof ArtRocket)
                    && !(entity instanceof ItemEntity);
        }

        @Override
        public float getKnockbackMultiplier(Entity entity) {
            // A player rocket gives no knockback to anything it would not damage. Passing null is
            // fine because this shouldDamageEntity override never reads the explosion.
            return byPlayer && !shouldDamageEntity(null, entity) ? 0.0F
                    : super.getKnockbackMultiplier(entity);
        }

        /**
         * Player rockets deal 60% of the vanilla amount. Boss rockets cap players at 3.5 and deal
         * 125% to other living entities, so a vanilla 8 becomes 3.5 for a player and 10 for a mob.
         * Clearing invulnerableTime stops the explosion from being absorbed by a hurt cooldown,
         * for example the one left by the direct hit.
         */
        @Override
        public float getEntityDamageAmount(Explosion explosion, Entity entity) {
            float full = super.getEntityDamageAmount(explosion, entity);
            if (byPlayer) {
                if (entity instanceof LivingEntity living) living.invulnerableTime = 0;
                return full * 0.6F;
            }
            if (entity instanceof Player) return Math.min(full, 3.5F);
            if (entity instanceof LivingEntity living) living.invulnerableTime = 0;
            return full * 1.25F;
        }
    }
}
