/*
 * Flies one copied item for the boss along cubic Bézier legs worked out on the server. launch
 * plots an outward leg from the hand to a point beside a flank, and tick advances one sample per
 * tick, then orbits that end point. beginReceive then plots a second leg to a keeper point, and
 * receive removes the blade once it arrives there with a clear line. The blade lives only while
 * its owner is alive in phase 2 and the boss's brain still owns its assault id, and for at most
 * 260 ticks. Clients only extrapolate the synced motion.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.HerobrineAscendant;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A blade thrown by the boss along a curved path to a point beside a flank, where it circles
 * until it is received back or its assault ends.
 *
 * <p>It deals no damage.
 */
public final class RiftBlade extends Projectile implements ItemSupplier {
    /**
     * Synced so clients can read the carried item through getItem.
     */
    private static final EntityDataAccessor<ItemStack> ITEM =
            SynchedEntityData.defineId(RiftBlade.class, EntityDataSerializers.ITEM_STACK);

    /**
     * Assault id; tick and receive compare it with the boss's brain.
     */
    @Nullable
    private UUID sequence;
    /**
     * start, controlA, controlB and end are the control points of the current Bézier leg;
     * beginReceive replaces all four.
     */
    private Vec3 start = Vec3.ZERO;
    private Vec3 controlA = Vec3.ZERO;
    private Vec3 controlB = Vec3.ZERO;
    private Vec3 end = Vec3.ZERO;
    /**
     * Last non-negligible heading, so getFlightDirection still has a direction while the blade
     * hovers in place.
     */
    private Vec3 direction = new Vec3(0, 0, 1);
    /**
     * Server ticks lived; once it passes 260 the blade is discarded.
     */
    private int age;
    /**
     * Ticks spent on the current leg; legLength is the leg's total, 20 for the launch leg.
     */
    private int legAge;
    private int legLength = 20;
    private boolean receiving;
    private boolean received;

    public RiftBlade(EntityType<? extends RiftBlade> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    static RiftBlade launch(AscendantHerobrine boss, UUID sequence, ItemStack item,
                            Vec3 hand, Vec3 flank, Vec3 targetPosition) {
        RiftBlade blade = new RiftBlade(HerobrineAscendant.RIFT_BLADE.get(), boss.level());
        blade.setOwner(boss);
        blade.sequence = sequence;
        blade.entityData.set(ITEM, item.copyWithCount(1));
        blade.start = hand;
        // Horizontal direction from targetPosition to flank. If the two share x and z, it is zero
        // and the end sits directly above flank.
        Vec3 outward = flank.subtract(targetPosition).multiply(1, 0, 1).normalize();
        // end lies 1.15 blocks beyond flank, away from the target, and 2.05 up; controlB
        // overshoots a further 1.10 so the curve swings back in to end.
        blade.end = flank.add(outward.scale(1.15)).add(0, 2.05, 0);
        blade.controlA = hand.add(boss.getLookAngle().multiply(2.8, 0, 2.8)).add(0, 2.1, 0);
        blade.controlB = blade.end.add(outward.scale(1.10)).add(0, 2.2, 0);
        blade.setPos(hand);
        // Seeds motion toward controlA so the blade has a heading and client extrapolation before
        // its first server step.
        blade.setDeltaMovement(blade.controlA.subtract(hand).scale(0.15));
        // A refused spawn is discarded but still returned; callers can check isRemoved.
        if (!boss.level().addFreshEntity(blade)) {
            blade.discard();
        }
        return blade;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ITEM, ItemStack.EMPTY);
    }

    @Override
    public ItemStack getItem() {
        return entityData.get(ITEM);
    }

    @Nullable
    public UUID getAssaultId() {
        return sequence;
    }

    public boolean isReceived() {
        return received;
    }

    public Vec3 getFlightDirection(float partialTick) {
        Vec3 motion = getDeltaMovement();
        return motion.lengthSqr() > 1.0E-5 ? motion.normalize() : direction;
    }

    boolean beginReceive(Vec3 target, int ticks) {
        // 64 is 8 blocks squared; a blade already receiving or received is refused.
        if (isRemoved() || received || receiving || target.distanceToSqr(position()) > 64) return false;
        start = position();
        Vec3 full = target.subtract(start);
        // The new leg bulges 0.3 up at 35% along and approaches from 15% short of the target;
        // legLength is at least 2 ticks.
        controlA = start.add(full.scale(.35)).add(0, .30, 0);
        controlB = target.subtract(full.scale(.15));
        end = target;
        legAge = 0;
        legLength = Math.max(2, ticks);
        receiving = true;
        return true;
    }

    boolean receive(AscendantHerobrine boss, UUID sequence, Vec3 keeper) {
        // 0.25 is 0.5 blocks squared; receiving only succeeds after the receive leg has finished.
        if (!receiving || received || isRemoved() || getOwner() != boss || !sequence.equals(this.sequence)
                || legAge < legLength || position().distanceToSqr(keeper) > .25) return false;
        if (boss.level().clip(new ClipContext(position(), keeper,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType()
                != HitResult.Type.MISS) return false;
        received = true;
        discard();
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            setPos(position().add(getDeltaMovement())); // extrapolate between server updates
            return;
        }
        if (++age > 260 || !(level() instanceof ServerLevel level)
                || !(getOwner() instanceof AscendantHerobrine boss) || !boss.isAlive()
                || boss.getPhase() != 2 || sequence == null || !boss.brain().ownsAssault(sequence)) {
            discard();
            return;
        }
        Vec3 next;
        if (legAge < legLength) {
            // Sampling at legAge + 1 makes the last tick land exactly on end; with legLength 20, t
            // runs 0.05, 0.10, … 1.0.
            double t = (legAge + 1) / (double) legLength;
            legAge++;
            double inverse = 1 - t;
            next = start.scale(inverse * inverse * inverse)
                    .add(controlA.scale(3 * inverse * inverse * t))
                    .add(controlB.scale(3 * inverse * t * t))
                    .add(end.scale(t * t * t));
        } else if (receiving) {
            next = end;
        } else {
            // Circle of radius 0.6 centred 0.6 blocks toward −z from end; phase 0 gives end
            // itself, so the orbit starts without a jump, and at 0.2 rad per tick a lap takes
            // about 31 ticks, bobbing ±0.2 at half that rate.
            double phase = (age - legLength) * .20;
            next = end.add(Math.sin(phase) * .60, Math.sin(phase * .50) * .20, (Math.cos(phase) - 1) * .60);
        }

        // Discard rather than load chunks, leave the world bounds, or pass through terrain.
        BlockPos voxel = BlockPos.containing(next);
        if (!Double.isFinite(next.lengthSqr()) || level.isOutsideBuildHeight(voxel)
                || !level.hasChunksAt(voxel.offset(-1, -1, -1), voxel.offset(1, 1, 1))
                || !level.getWorldBorder().isWithinBounds(voxel)
                || level.clip(new ClipContext(position(), next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) {
            discard();
            return;
        }
        Vec3 motion = next.subtract(position());
        if (motion.lengthSqr() > 1.0E-5) direction = motion.normalize();
        setDeltaMovement(motion);
        setPos(next);
        updateRotation();
        // Marks the motion change so it is sent to clients.
        hasImpulse = true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // A loaded blade has no assault to follow; expire it on the next tick.
        age = 261;
    }
}
