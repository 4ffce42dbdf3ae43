/*
 * Drives one sword entity of the boss's blade storm through a state machine whose server tick
 * moves it by state: it rides the boss while held or stored, flies a gravity arc or straight line
 * when launched, follows Bézier curves when recalled, and circles the boss in orbit. The boss
 * calls create first, then launch or poise/aimGate/fireGate, recall, deliver with grip, and pickUp
 * to move blades between states. The owner's brain decides both whether the blade may keep
 * existing (ownsBladeStorm) and whether a sweep hit counts (strikeWithArsenal). Clients only
 * extrapolate position and interpolate the synced facing.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.HerobrineAscendant;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A blade of the boss's blade storm. Blade 0 starts held, the rest stored; blades can be launched,
 * planted in terrain, poised and fired straight as a gate, recalled into orbit, or delivered back
 * to the hand. Each flight keeps its own set of struck players so one flight hits a player at most once.
 */
public final class ArsenalBlade extends Projectile implements ItemSupplier {
    /**
     * Synced to clients: the displayed item, the state as an enum ordinal, the slot index and the
     * unit facing vector.
     */
    private static final EntityDataAccessor<ItemStack> ITEM = SynchedEntityData.defineId(ArsenalBlade.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(ArsenalBlade.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> INDEX = SynchedEntityData.defineId(ArsenalBlade.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> DIRECTION = SynchedEntityData.defineId(ArsenalBlade.class, EntityDataSerializers.VECTOR3);
    public enum State { LAUNCH, PLANTED, RECALL, ORBIT, HELD, STORED, GATE }
    /**
     * Subtracted from vertical velocity after each move of an arcing launch; launch
     * pre-compensates so the arc still ends at its target.
     */
    private static final double GRAVITY = 0.055;

    /**
     * Checked against the boss brain every server tick; a null or no-longer-owned pattern discards
     * the blade.
     */
    @Nullable private UUID pattern;
    /**
     * Control points for the recall and deliver curves, captured when the flight starts.
     */
    private Vec3 start = Vec3.ZERO;
    private Vec3 control = Vec3.ZERO;
    private Vec3 middle = Vec3.ZERO;
    private Vec3 end = Vec3.ZERO;
    /**
     * Players already struck this flight; every new flight clears it.
     */
    private final Set<UUID> strike = new HashSet<>();
    /**
     * age caps life at 280 server ticks; leg counts ticks into the current flight and total is its
     * planned length.
     */
    private int age, leg, total, launches, recallTrips, plantings, wallHits;
    /**
     * deliver marks a recall that ends in the hand, docked means that recall has arrived and waits
     * for grip, and straightLaunch disables gravity for gate shots.
     */
    private boolean deliver, docked, straightLaunch;
    /**
     * Client-only history of the synced facing, used to interpolate between ticks.
     */
    private Vec3 previousDirection = new Vec3(0.0D, 0.0D, 1.0D);
    private Vec3 currentDirection = previousDirection;
    private boolean directionReady;

    public ArsenalBlade(EntityType<? extends ArsenalBlade> type, Level level) { super(type, level); setNoGravity(true); }

    /**
     * Only one item of the stack is kept; slot 0 starts held and the rest stored. If the level
     * rejects the spawn, the blade is discarded but still returned.
     */
    static ArsenalBlade create(AscendantHerobrine owner, UUID pattern, int index, ItemStack copy) {
        ArsenalBlade blade = new ArsenalBlade(HerobrineAscendant.ARSENAL_BLADE.get(), owner.level());
        blade.setOwner(owner); blade.pattern = pattern; blade.entityData.set(ITEM, copy.copyWithCount(1)); blade.entityData.set(INDEX, index);
        blade.setPos(owner.position().add(0, 1, 0)); blade.state(index == 0 ? State.HELD : State.STORED);
        if (!owner.level().addFreshEntity(blade)) blade.discard(); return blade;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(ITEM, ItemStack.EMPTY); b.define(STATE, State.STORED.ordinal()); b.define(INDEX, 0);
        b.define(DIRECTION, new Vector3f(0F, 0F, 1F));
    }
    @Override public ItemStack getItem() { return entityData.get(ITEM); }
    public State getBladeState() { return State.values()[entityData.get(STATE)]; }
    public int getBladeIndex() { return entityData.get(INDEX); }
    @Nullable public UUID getPatternId() { return pattern; }
    public int getLaunchCount() { return launches; } public int getRecallCount() { return recallTrips; }
    public int getPlantCount() { return plantings; } public int getWallHitCount() { return wallHits; }
    public boolean isGate() { return getBladeState() == State.GATE; }
    /**
     * Both gate points sit 1.15 blocks behind the blade along its facing.
     */
    public Vec3 getGateCenter(float partial) { return getPosition(partial).subtract(getFlightDirection(partial).scale(1.15D)); }
    public Vec3 getGateOrigin() { return position().subtract(getFlightDirection(1F).scale(1.15D)); }

    public Vec3 getFlightDirection(float partial) {
        // Clients blend last and current facing once the first tick has seeded both; the server
        // and unseeded clients read the synced vector.
        if (level().isClientSide && directionReady) {
            Vec3 blend = previousDirection.lerp(currentDirection, Math.max(0F, Math.min(1F, partial)));
            // A near-zero blend, as with opposite facings, falls back to the current facing
            // instead of normalising.
            return blend.lengthSqr() > 0.00001D ? blend.normalize() : currentDirection;
        }
        Vector3f raw = entityData.get(DIRECTION);
        return new Vec3(raw.x, raw.y, raw.z);
    }
    private void state(State next) { entityData.set(STATE, next.ordinal()); }

    void launch(Vec3 start, Vec3 target, int legTicks) {
        setPos(start); leg = 0; total = Math.max(12, legTicks);
        // Aims 0.45 below the target. Because gravity is applied after each move, the vertical
        // rise over total ticks is total·vy − GRAVITY·total·(total−1)/2, so adding
        // GRAVITY·(total−1)/2 makes it land exactly; with total 20 that adds 0.5225 per tick.
        Vec3 delta = target.add(0, -0.45D, 0).subtract(start);
        setDeltaMovement(delta.x / total, delta.y / total + GRAVITY * (total - 1) / 2D, delta.z / total);
        direction(getDeltaMovement()); strike.clear(); straightLaunch = false; docked = false; deliver = false; launches++; state(State.LAUNCH); hasImpulse = true;
    }
    void poise(Vec3 mouth, Vec3 direction) {
        // The second argument is used as a point: the facing runs from the mouth toward it.
        setPos(mouth); setDeltaMovement(Vec3.ZERO); direction(direction.subtract(mouth)); docked = false; deliver = false; strike.clear(); state(State.GATE); hasImpulse = true;
    }
    void aimGate(Vec3 target) { if (isGate()) direction(target.subtract(position())); }
    boolean fireGate(Vec3 target, double speed) {
        if (!isGate() || isRemoved()) return false;
        // Targets within 0.1 blocks are refused, since their direction cannot be normalised
        // reliably.
        Vec3 delta = target.subtract(position()); if (delta.lengthSqr() < 0.01D) return false;
        // Speed is clamped to 0.4–1.6 blocks per tick and the flight is straight, with no gravity.
        setDeltaMovement(delta.normalize().scale(Math.max(0.4D, Math.min(1.6D, speed)))); direction(getDeltaMovement());
        leg = 0; total = 44; strike.clear(); docked = false; deliver = false; straightLaunch = true; launches++; state(State.LAUNCH); hasImpulse = true;
        return true;
    }
    void recall(Vec3 apex, Vec3 tip, int ticks) {
        // Starts a two-arc trip from the current spot over the apex to the tip, lasting at least
        // 10 ticks.
        start = position(); middle = apex; end = tip; leg = 0; total = Math.max(10, ticks); strike.clear();
        docked = false; deliver = false; recallTrips++; state(State.RECALL);
    }
    boolean deliver(Vec3 tip, int ticks) {
        // Only an orbiting blade within 12 blocks (144 squared) of the tip can be delivered.
        if (isRemoved() || getBladeState() != State.ORBIT || tip.distanceToSqr(position()) > 144D) return false;
        // A single arc whose control point is 0.3 above the midpoint, lasting at least 2 ticks.
        start = position(); end = tip; control = start.lerp(tip, 0.5D).add(0, 0.3D, 0); leg = 0; total = Math.max(2, ticks);
        deliver = true; docked = false; strike.clear(); state(State.RECALL); return true;
    }
    boolean grip(Vec3 tip) {
        // Succeeds only after a delivery has docked within about 0.55 blocks of the tip and no
        // block lies between blade and tip.
        if (!deliver || !docked || isRemoved() || position().distanceToSqr(tip) > 0.30D) return false;
        if (level().clip(new ClipContext(position(), tip, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS) {
            docked = false; deliver = false; state(State.HELD); setPos(tip); setDeltaMovement(Vec3.ZERO); return true;
        }
        return false;
    }
    boolean pickUp(Vec3 tip) {
        // A planted blade must be within 0.3 blocks of the tip; the ray starts 0.015 higher than
        // the blade.
        if (getBladeState() != State.PLANTED || isRemoved() || position().distanceToSqr(tip) > 0.09D) return false;
        if (level().clip(new ClipContext(position().add(0, 0.015D, 0), tip, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS) {
            docked = false; deliver = false; state(State.HELD); setPos(tip); setDeltaMovement(Vec3.ZERO); hasImpulse = true; return true;
        }
        return false;
    }
    Vec3 orbitPoint(AscendantHerobrine boss) {
        // Twelve slots spaced 30° apart turning 0.075 rad per tick; radius steps by index % 3, so
        // index 4 starts at 120° with radius 2.30. Height bobs 2 ± 0.4 twice per turn.
        double angle = getBladeIndex() * Math.PI * 2D / 12D + age * 0.075D; double radius = 2.05D + (getBladeIndex() % 3) * 0.25D;
        return boss.position().add(Math.cos(angle) * radius, 2D + Math.sin(angle * 2D) * 0.4D, Math.sin(angle) * radius);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            Vector3f raw = entityData.get(DIRECTION);
            previousDirection = currentDirection;
            currentDirection = new Vec3(raw.x, raw.y, raw.z);
            if (!directionReady) { previousDirection = currentDirection; directionReady = true; }
            // Clients extrapolate only moving states; parked states wait for server position
            // updates.
            if (getBladeState() != State.PLANTED && getBladeState() != State.HELD && getBladeState() != State.STORED && getBladeState() != State.GATE) setPos(position().add(getDeltaMovement()));
            return;
        }
        // Any lost precondition removes the blade: too old, wrong owner, owner dead or out of
        // phase 2, or pattern no longer owned.
        if (++age > 280 || !(level() instanceof ServerLevel level) || !(getOwner() instanceof AscendantHerobrine boss) || !boss.isAlive() || boss.getPhase() != 2
                || pattern == null || !boss.brain().ownsBladeStorm(pattern)) { discard(); return; }
        State state = getBladeState();
        if (state == State.PLANTED || state == State.GATE) { setDeltaMovement(Vec3.ZERO); return; }
        // Held blades follow the boss's current tip and stored blades sit at the boss's feet.
        if (state == State.HELD || state == State.STORED) { setPos(state == State.HELD ? BladeStorm.currentTip(boss) : boss.position()); setDeltaMovement(Vec3.ZERO); return; }

        Vec3 old = position(); Vec3 oldDirection = getFlightDirection(1F); Vec3 next;
        if (state == State.LAUNCH) {
            next = old.add(getDeltaMovement());
            // After 44 ticks a launched blade is stashed rather than removed.
            if (++leg > 44) { state(State.STORED); setDeltaMovement(Vec3.ZERO); return; }
        } else if (state == State.RECALL) {
            if (docked) { setDeltaMovement(Vec3.ZERO); return; }
            // Progress in 0–1; the first half of a plain recall curves up to the apex lifted 1.8,
            // the second down to the tip lifted 1.1.
            double t = Math.min(1D, ++leg / (double) total);
            if (deliver) next = quadratic(start, control, end, t);
            else if (t <= 0.5D) next = quadratic(start, start.lerp(middle, 0.5D).add(0, 1.8D, 0), middle, t * 2D);
            else next = quadratic(middle, middle.lerp(end, 0.5D).add(0, 1.1D, 0), end, (t - 0.5D) * 2D);
        } else {
            Vec3 toward = orbitPoint(boss).subtract(old); double distance = toward.length();
            // Approaches its orbit point at most 0.6 blocks per tick, snapping on once within
            // range.
            next = old.add(distance > 0.6D ? toward.scale(0.6D / distance) : toward);
        }

        BlockPos block = BlockPos.containing(next);
        // Removed if the next point is non-finite, outside build height or the world border, or in
        // a 3×3×3 block area whose chunks are not all loaded.
        if (!Double.isFinite(next.lengthSqr()) || level.isOutsideBuildHeight(block) || !level.hasChunksAt(block.offset(-1, -1, -1), block.offset(1, 1, 1))
                || !level.getWorldBorder().isWithinBounds(block)) { discard(); return; }
        BlockHitResult hit = level.clip(new ClipContext(old, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A block in the path stops the blade at the hit point, and it plants below.
        boolean impact = hit.getType() != HitResult.Type.MISS; if (impact) next = hit.getLocation();
        Vec3 movement = next.subtract(old);
        // Only launches and plain recalls cut players; deliveries never do.
        if (state == State.LAUNCH || state == State.RECALL && !deliver)
            sweep(boss, old, next, oldDirection, movement.lengthSqr() > 0.00001D ? movement.normalize() : oldDirection);
        direction(movement); setPos(next); setDeltaMovement(movement); hasImpulse = true; updateRotation();
        if (impact) {
            state(State.PLANTED); setDeltaMovement(Vec3.ZERO); docked = false; deliver = false; plantings++; wallHits++; return;
        }
        // Gravity is added after the move, matching launch's compensation. A finished delivery
        // docks in place, while a finished plain recall enters orbit.
        if (state == State.LAUNCH && !straightLaunch) setDeltaMovement(getDeltaMovement().add(0, -GRAVITY, 0));
        else if (state == State.RECALL && leg >= total) { if (deliver) { docked = true; setDeltaMovement(Vec3.ZERO); } else state(State.ORBIT); }
    }

    private void sweep(AscendantHerobrine boss, Vec3 old, Vec3 next, Vec3 oldDirection, Vec3 nextDirection) {
        // Candidates come from the swept box grown by 1.5 and exclude players already struck this
        // flight.
        AABB sweep = new AABB(old, next).inflate(1.5D);
        for (ServerPlayer player : ((ServerLevel) level()).getEntitiesOfClass(ServerPlayer.class, sweep, p -> AscendantHerobrine.validOpponent(p) && !strike.contains(p.getUUID()))) {
            AABB body = player.getBoundingBox().inflate(0.16D); boolean hit = false;
            // Samples three segments at 0, 0.6 and 1.2 blocks behind the point, roughly tracing
            // the blade's length, against the body grown by 0.16.
            for (double distance : new double[]{0D, 0.6D, 1.2D}) { Vec3 a = old.subtract(oldDirection.scale(distance)), b = next.subtract(nextDirection.scale(distance));
                if (body.contains(a) || body.contains(b) || body.clip(a, b).isPresent()) { hit = true; break; } }
            // A player is recorded only when the brain accepts the strike, so a refused strike can
            // land on a later tick.
            if (hit && boss.brain().strikeWithArsenal(this, player)) strike.add(player.getUUID());
        }
    }
    /**
     * Motion too small to normalise keeps the previous facing.
     */
    private void direction(Vec3 motion) { if (motion.lengthSqr() > 0.00001D) { Vec3 n = motion.normalize(); entityData.set(DIRECTION, new Vector3f((float) n.x, (float) n.y, (float) n.z)); } }
    /**
     * Quadratic Bézier: (1−t)²a + 2(1−t)t·b + t²c, giving a at t=0 and c at t=1.
     */
    private static Vec3 quadratic(Vec3 a, Vec3 b, Vec3 c, double t) { double inverse = 1D - t; return a.scale(inverse * inverse).add(b.scale(2D * inverse * t)).add(c.scale(t * t)); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); }
    /**
     * Only the base entity data is saved; an age above the 280 limit makes a reloaded blade
     * discard itself on its first server tick.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); age = 281; }
}
