/*
 * Ender-pearl-looking projectile that AscendantHerobrine launches in phase 2 toward an anchor. It
 * is aimed so that it arrives after exactly flightTicks ticks along a gravity arc. Each server
 * tick it checks that the owner, the assault and the target are all still valid and that the next
 * step is clear, and it discards itself otherwise. On arrival it snaps above the anchor, sets
 * LANDED and idles, emitting portal particles, until consume succeeds or 320 ticks of life pass.
 * Clients extrapolate the arc on their own while it is not landed.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.HerobrineAscendant;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Visible portal-arc flight to an assault anchor; once landed it only marks the spot until consumed. */
public final class AssaultPearl extends Projectile implements ItemSupplier {
    private static final EntityDataAccessor<Boolean> LANDED =
            SynchedEntityData.defineId(AssaultPearl.class, EntityDataSerializers.BOOLEAN);
    /**
     * Subtracted from vertical speed after each move on both server and client, so the two arcs
     * match.
     */
    private static final double GRAVITY = 0.055;

    @Nullable private UUID assaultId;
    @Nullable private UUID targetId;
    private Vec3 anchor = Vec3.ZERO;
    /**
     * Planned flight length; flightAge counts the steps taken so far, and landing happens when
     * they meet.
     */
    private int flightTicks;
    private int flightAge;
    /**
     * Total ticks alive, including waiting after landing; going past 320 discards the pearl.
     */
    private int life;
    private boolean consumed;

    public AssaultPearl(EntityType<? extends AssaultPearl> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    static AssaultPearl launch(AscendantHerobrine boss, UUID assaultId, UUID targetId,
                               Vec3 origin, Vec3 anchor, int flightTicks) {
        AssaultPearl pearl = new AssaultPearl(HerobrineAscendant.ASSAULT_PEARL.get(), boss.level());
        pearl.setOwner(boss);
        pearl.assaultId = assaultId;
        pearl.targetId = targetId;
        pearl.anchor = anchor;
        pearl.flightTicks = flightTicks;
        pearl.setPos(origin);
        // The arc's vertical term cancels the gravity taken over the flight: moving before
        // subtracting gravity, n steps cover n·vy − g·n(n−1)/2. For n = 20 on level ground, vy =
        // 0.055·19·0.5 = 0.5225. Horizontal speed is simply the distance divided by n.
        Vec3 delta = anchor.add(0.0, 0.65, 0.0).subtract(origin);
        pearl.setDeltaMovement(new Vec3(delta.x / flightTicks,
                delta.y / flightTicks + GRAVITY * (flightTicks - 1) * 0.5,
                delta.z / flightTicks));
        // A pearl the level refused is still returned, already removed.
        if (!boss.level().addFreshEntity(pearl)) pearl.discard();
        return pearl;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(LANDED, false);
    }

    @Override
    public ItemStack getItem() {
        return new ItemStack(Items.ENDER_PEARL);
    }

    public boolean isLanded() {
        return entityData.get(LANDED);
    }

    public boolean isConsumed() {
        return consumed;
    }

    public Vec3 anchor() {
        return anchor;
    }

    @Nullable public UUID getAssaultId() {
        return assaultId;
    }

    /**
     * Succeeds at most once, on the server, for a landed, live pearl owned by this boss, tagged
     * with this assault, and whose anchor still passes safeStanding. Success marks it consumed and
     * removes it.
     */
    boolean consume(AscendantHerobrine boss, UUID assault) {
        if (level().isClientSide || consumed || isRemoved() || !isLanded()
                || !assault.equals(assaultId) || getOwner() != boss
                || !boss.safeStanding(anchor)) return false;
        consumed = true;
        discard();
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // Clients replay the same move-then-gravity step that the server uses until LANDED syncs.
        if (level().isClientSide) {
            if (!isLanded()) {
                setPos(position().add(getDeltaMovement()));
                setDeltaMovement(getDeltaMovement().add(0.0, -GRAVITY, 0.0));
            }
            return;
        }
        // Any broken link ends the pearl: age, the owner's state or phase, assault ownership, the
        // target's presence, validity or dimension.
        if (++life > 320
                || !(getOwner() instanceof AscendantHerobrine boss)
                || !boss.isAlive()
                || boss.getPhase() != 2
                || assaultId == null
                || targetId == null
                || !boss.brain().ownsAssault(assaultId)
                || !(level() instanceof ServerLevel server)
                || !(server.getEntity(targetId) instanceof ServerPlayer target)
                || !AscendantHerobrine.validOpponent(target)
                || target.level() != level()) {
            discard();
            return;
        }
        if (isLanded()) {
            if (tickCount % 4 == 0) {
                server.sendParticles(ParticleTypes.PORTAL, getX(), getY(), getZ(),
                        2, 0.04, 0.08, 0.04, 0.01);
            }
            return;
        }

        Vec3 next = position().add(getDeltaMovement());
        BlockPos block = BlockPos.containing(next);
        // The next step must be finite, inside the build height and world border, have loaded
        // chunks in a 3x3x3 block area around it, and be free of block colliders from the current
        // position. A non-finite step, such as one from a zero flightTicks, ends the pearl here.
        if (!Double.isFinite(next.lengthSqr())
                || server.isOutsideBuildHeight(block)
                || !server.hasChunksAt(block.offset(-1, -1, -1), block.offset(1, 1, 1))
                || !server.getWorldBorder().isWithinBounds(block)
                || server.clip(new ClipContext(position(), next,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType()
                != HitResult.Type.MISS) {
            discard();
            return;
        }
        setPos(next);
        // On the final step the pearl is snapped exactly onto anchor + 0.65, which removes any
        // drift, but only if the anchor still passes safeStanding.
        if (++flightAge >= flightTicks) {
            if (!boss.safeStanding(anchor)) {
                discard();
                return;
            }
            setPos(anchor.add(0.0, 0.65, 0.0));
            setDeltaMovement(Vec3.ZERO);
            entityData.set(LANDED, true);
            // Raising hasImpulse pushes the snapped position and zero motion to clients along with
            // LANDED.
            hasImpulse = true;
        } else {
            setDeltaMovement(getDeltaMovement().add(0.0, -GRAVITY, 0.0));
        }
        if (tickCount % 2 == 0) {
            server.sendParticles(ParticleTypes.PORTAL, getX(), getY(), getZ(),
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A reloaded pearl is past its life and gets discarded on its next tick.
        life = 321;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }
}
