/*
 * Defines a projectile the boss throws at a player; on contact it attaches to that entity and
 * stays at its centre until it is discarded. launch() leads a moving player using capped
 * horizontal velocity. cast() aims straight, marks the art variant, and skips the
 * pursuit-ownership and riposte checks. The server tick rechecks owner, target and range, moves
 * the hook by hand with its own gravity, and sets the synced HOOKED_ID. Clients use HOOKED_ID to
 * either replay the flight or pin the hook to the hooked entity.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Hook projectile thrown by the boss. On contact it attaches to its target and follows it until
 * discarded.
 */
public final class PursuitHook extends Projectile {
    /** Ticks an unattached hook may fly before it is discarded. */
    static final int MAX_FLIGHT_TICKS = 28;
    /**
     * Network id of the attached entity, or -1 while the hook is free.
     */
    private static final EntityDataAccessor<Integer> HOOKED_ID = SynchedEntityData.defineId(PursuitHook.class, EntityDataSerializers.INT);
    /**
     * Applied by hand each tick, since the constructor turns off built-in gravity.
     */
    private static final double GRAVITY = 0.025D;
    @Nullable private UUID pursuitId, targetId;
    private int age;
    private boolean attachedEver;
    /**
     * Selects the cast() rules: any living target, a 90-tick lifetime and a 28-block range.
     */
    private boolean art;

    public PursuitHook(EntityType<? extends PursuitHook> type, Level level) { super(type, level); setNoGravity(true); }

    static PursuitHook launch(AscendantHerobrine boss, UUID pursuitId, ServerPlayer target, Vec3 origin, Vec3 observedVelocity) {
        PursuitHook hook = new PursuitHook(HerobrineAscendant.PURSUIT_HOOK.get(), boss.level());
        hook.setOwner(boss); hook.pursuitId = pursuitId; hook.targetId = target.getUUID();
        hook.setPos(origin);
        // Lead only on the horizontal velocity, capped at 0.36 blocks per tick.
        Vec3 filteredVelocity = observedVelocity.multiply(1.0D, 0.0D, 1.0D);
        // Non-finite input becomes zero, and speeds above 0.36 are rescaled to exactly 0.36
        // (0.1296 = 0.36²).
        if (!Double.isFinite(filteredVelocity.lengthSqr())) {
            filteredVelocity = Vec3.ZERO;
        } else if (filteredVelocity.lengthSqr() > 0.1296D) {
            filteredVelocity = filteredVelocity.normalize().scale(0.36D);
        }
        // Refine the flight time against the led aim point a few times.
        final Vec3 velocity = filteredVelocity;
        Vec3 aim = target.getBoundingBox().getCenter();
        int ticks = flightTicks(origin.distanceTo(aim));
        // Lead depends on flight time, and flight time depends on the distance to the led point,
        // so up to four passes run, stopping early once the tick count is stable.
        for (int i = 0; i < 4; i++) {
            int refined = flightTicks(origin.distanceTo(aim.add(lead(velocity, ticks))));
            if (refined == ticks) break;
            ticks = refined;
        }
        Vec3 path = aim.add(lead(velocity, ticks)).subtract(origin);
        // The vertical start speed adds g·(t−1)/2 so the hook reaches the aim height at tick t
        // despite per-tick gravity; for t = 10 it adds 0.025·9/2 = 0.1125.
        hook.setDeltaMovement(path.x / ticks, path.y / ticks + GRAVITY * (ticks - 1) * 0.5D, path.z / ticks);
        hook.updateRotation();
        // If spawning fails, the hook is discarded but still returned, so callers see it as
        // removed.
        if (!boss.level().addFreshEntity(hook)) hook.discard();
        return hook;
    }

    /** Art variant: aimed straight at the target's current centre, without lead. */
    static PursuitHook cast(AscendantHerobrine boss, LivingEntity target, Vec3 origin) {
        PursuitHook hook = new PursuitHook(HerobrineAscendant.PURSUIT_HOOK.get(), boss.level());
        hook.setOwner(boss); hook.art = true; hook.targetId = target.getUUID(); hook.setPos(origin);
        Vec3 aim = target.getBoundingBox().getCenter();
        int ticks = flightTicks(origin.distanceTo(aim));
        Vec3 path = aim.subtract(origin);
        hook.setDeltaMovement(path.x / ticks, path.y / ticks + GRAVITY * (ticks - 1) * 0.5D, path.z / ticks);
        hook.updateRotation(); if (!boss.level().addFreshEntity(hook)) hook.discard(); return hook;
    }
    /**
     * Assumes about 1.3 blocks per tick, clamped to 2 to 22 ticks; for example, 9 blocks gives
     * ceil(6.92) = 7.
     */
    private static int flightTicks(double distance) { return Math.max(2, Math.min(22, (int) Math.ceil(distance / 1.3D))); }
    /** Predicted displacement over the flight, capped at four blocks. */
    private static Vec3 lead(Vec3 velocity, int ticks) {
        Vec3 prediction = velocity.scale(ticks);
        // 16 = 4², so any prediction longer than four blocks is cut back to four.
        return prediction.lengthSqr() > 16.0D ? prediction.normalize().scale(4.0D) : prediction;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(HOOKED_ID, -1); }
    public boolean isHooked() { return entityData.get(HOOKED_ID) >= 0; }
    public boolean wasHooked() { return attachedEver; }
    public @Nullable UUID getPursuitId() { return pursuitId; }
    public @Nullable Entity getHookedEntity() { return isHooked() ? level().getEntity(entityData.get(HOOKED_ID)) : null; }

    @Override public void tick() {
        super.tick();
        // Clients only mirror the hook: they follow the hooked entity if it is known, or else
        // replay the flight. A hooked entity the client cannot find leaves the hook where it is.
        if (level().isClientSide) {
            Entity hooked = getHookedEntity();
            if (hooked != null) {
                setPos(hooked.getBoundingBox().getCenter());
            } else if (!isHooked()) {
                setPos(position().add(getDeltaMovement()));
                setDeltaMovement(getDeltaMovement().add(0.0D, -GRAVITY, 0.0D));
                updateRotation();
            }
            return;
        }
        // Art hooks live 90 ticks and others 72, counting attached time.
        if (++age > (art ? 90 : 72) || !(level() instanceof ServerLevel level) || !(getOwner() instanceof AscendantHerobrine boss)
                || !boss.isAlive() || targetId == null) { discard(); return; }
        LivingEntity target;
        if (art) {
            Entity found = level.getEntity(targetId); target = found instanceof LivingEntity living ? living : null;
            if (target == null || !AscendantHerobrine.validOpponent(target) || target.level() != level() || boss.distanceToSqr(target) > 28 * 28) { discard(); return; }
        } else {
            // A normal hook also needs its pursuit still owned by the boss's brain, a target
            // within 24 blocks, and no riposte held against the boss.
            if (pursuitId == null || !boss.brain().ownsPursuit(pursuitId)
                    || !(level.getEntity(targetId) instanceof ServerPlayer victim) || !AscendantHerobrine.validOpponent(victim)
                    || victim.level() != level() || boss.distanceToSqr(victim) > 24 * 24 || entitledRiposte(victim, boss)) { discard(); return; }
            target = victim;
        }
        if (isHooked()) {
            // An attached hook sits on the target's centre with zero velocity and is dropped if
            // the hooked entity is no longer the target.
            if (getHookedEntity() != target) { discard(); return; }
            setPos(target.getBoundingBox().getCenter());
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // MAX_FLIGHT_TICKS applies only to a hook that has not attached.
        if (age > MAX_FLIGHT_TICKS) { discard(); return; }

        Vec3 next = position().add(getDeltaMovement());
        BlockPos nextBlock = BlockPos.containing(next);
        // The hook is discarded instead of moving into unloaded chunks, outside build height or
        // past the world border.
        if (!Double.isFinite(next.lengthSqr()) || level.isOutsideBuildHeight(nextBlock)
                || !level.hasChunksAt(nextBlock.offset(-1, -1, -1), nextBlock.offset(1, 1, 1))
                || !level.getWorldBorder().isWithinBounds(nextBlock)) { discard(); return; }
        // onHit may attach or discard the hook, so the check below stops movement in either case.
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) onHit(hit);
        if (isRemoved() || isHooked()) return;
        setPos(next);
        setDeltaMovement(getDeltaMovement().add(0.0D, -GRAVITY, 0.0D));
        updateRotation();
    }

    /**
     * Only the recorded target can be hit.
     */
    @Override protected boolean canHitEntity(Entity entity) { return targetId != null && entity.getUUID().equals(targetId) && super.canHitEntity(entity); }
    @Override protected void onHitEntity(EntityHitResult result) {
        // The art variant attaches to any living entity it hits, without defence checks. Setting
        // hasImpulse marks the movement change to be sent to clients.
        if (art) { if (!level().isClientSide && result.getEntity() instanceof LivingEntity victim) {
            attachedEver = true; entityData.set(HOOKED_ID, victim.getId()); setPos(victim.getBoundingBox().getCenter());
            setDeltaMovement(Vec3.ZERO); hasImpulse = true;
        } return; }
        if (level().isClientSide || !(result.getEntity() instanceof ServerPlayer target) || !(getOwner() instanceof AscendantHerobrine boss)) return;
        Combatant state = CombatEngine.get(target);
        // Blocking, a held riposte, or a move that is defending or invulnerable on its current
        // tick makes the hook fall away instead of attaching.
        if (!AscendantHerobrine.validOpponent(target) || entitledRiposte(target, boss)
                || target.isBlocking() || state.move != null && (state.move.defends(state.tick) || state.move.invulnerable(state.tick))) { discard(); return; }
        attachedEver = true; entityData.set(HOOKED_ID, target.getId());
        setPos(target.getBoundingBox().getCenter()); setDeltaMovement(Vec3.ZERO); hasImpulse = true;
    }
    @Override protected void onHitBlock(BlockHitResult result) { if (!level().isClientSide) discard(); }

    /** True while the player holds a riposte against this boss. */
    static boolean entitledRiposte(ServerPlayer target, AscendantHerobrine boss) {
        Combatant state = CombatEngine.get(target);
        // The riposte counts either while the flag is set or until the stored game time has
        // passed.
        return state.riposteTarget == boss.getId() && (state.riposte || state.riposteUntil >= boss.level().getGameTime());
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); }
    // A loaded hook is past its lifetime and is discarded on its next tick.
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); age = 73; }
}
