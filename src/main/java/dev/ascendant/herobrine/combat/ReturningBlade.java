/*
 * A flying copy of a thrown weapon, either a player's reserved main-hand weapon or the boss's
 * diamond sword, moving straight without gravity. The boss may catch a player's throw, hold it at
 * his rig's hand and throw it back, and a player in a defending move reflects it. The server runs
 * all checks each tick and ends the blade through releaseToOwner, which frees the matching
 * reservation by token and discards it. Clients only step it by its synced velocity, while the
 * item, held flag and holder id are synced for drawing.
 */
package dev.ascendant.herobrine.combat;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.PoseLib;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public final class ReturningBlade extends Projectile implements ItemSupplier {
    private static final EntityDataAccessor<ItemStack> ITEM = SynchedEntityData.defineId(
            ReturningBlade.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Boolean> HELD = SynchedEntityData.defineId(
            ReturningBlade.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> HOLDER_ID = SynchedEntityData.defineId(
            ReturningBlade.class, EntityDataSerializers.INT);

    /**
     * Set only for player throws; the blade then lives only while that player is online, alive and
     * in the same level.
     */
    @Nullable private UUID originalOwner;
    @Nullable private UUID reservationToken;
    @Nullable private UUID holder;
    /**
     * Together with sourcePhase, ties the blade to a boss: it is released if that boss is gone,
     * dead or in another phase.
     */
    @Nullable private UUID sourceBoss;
    private int sourcePhase;
    private boolean parried;
    private int life;
    private int ignoreCollisionTicks;
    /**
     * Player throws keep 8; throwBossSword raises it to 9.
     */
    private float damage = 8.0F;

    public ReturningBlade(EntityType<? extends ReturningBlade> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(ITEM, ItemStack.EMPTY);
        b.define(HELD, false);
        b.define(HOLDER_ID, -1);
    }

    @Override public ItemStack getItem() { return entityData.get(ITEM); }
    @Nullable public UUID getOwnerUUID() { return originalOwner; }
    public boolean isHeld() { return entityData.get(HELD); }
    public boolean wasParried() { return parried; }

    public static Vec3 handPosition(AscendantHerobrine boss, float partial) {
        Combatant state = CombatEngine.peek(boss);
        // Combat time is tick plus partial, except during hitstop, where it stays on the whole
        // tick. For example, tick 5 with partial 0.4 gives 5.4, or 5.0 in hitstop. It is capped at
        // the move's length, and with no move the sword guard pose is used.
        float time = state == null ? 0F
                : state.tick + (state.hitstop > 0 ? 0F : partial);
        Pose pose = state != null && state.move != null
                ? CombatEngine.poseAt(boss, state.move, Math.min(state.move.length, time))
                : PoseLib.herobrineSwordGuard();
        float yaw = state != null && state.move != null ? state.facing : boss.getYRot();
        // Element 8 of the full-scale skeleton, built for the move's facing or the boss's yaw, is
        // taken as an offset from the feet.
        Vector3f hand = Rig.skeleton(pose, Rig.HEROBRINE, yaw, 1.0F)[8];
        // Clients interpolate the feet for smooth drawing; the server uses the current position.
        Vec3 feet = boss.level().isClientSide ? boss.getPosition(partial) : boss.position();
        return feet.add(hand.x, hand.y, hand.z);
    }

    @Nullable public Vec3 getHeldWorldPosition(float partial) {
        if (!isHeld()) return null;
        AscendantHerobrine boss = getHeldByEntity();
        return boss == null ? null : handPosition(boss, partial);
    }

    @Nullable public AscendantHerobrine getHeldByEntity() {
        if (!isHeld()) return null;
        Entity holder = level().getEntity(entityData.get(HOLDER_ID));
        return holder instanceof AscendantHerobrine boss ? boss : null;
    }

    public static boolean throwPlayerWeapon(ServerPlayer player, ItemStack weapon) {
        if (player.level().isClientSide || weapon.isEmpty()
                || CombatRegistry.hasReservation(player.getUUID())) return false;
        // The 180-tick reservation outlasts the blade's 160-tick life, so the blade normally ends
        // and releases it first.
        ItemStack reserved = CombatRegistry.reserveWeapon(player, 180);
        if (reserved.isEmpty()) return false;

        ReturningBlade blade = new ReturningBlade(HerobrineAscendant.RETURNING_BLADE.get(),
                player.level());
        blade.originalOwner = player.getUUID();
        blade.reservationToken = CombatRegistry.token(player.getUUID());
        blade.setOwner(player);
        blade.entityData.set(ITEM, reserved);
        blade.setPos(player.getEyePosition().add(player.getLookAngle().scale(0.6)));
        Vec3 v = player.getLookAngle();
        blade.shoot(v.x, v.y, v.z, 1.15F, 0.0F);
        if (!player.serverLevel().addFreshEntity(blade)) {
            // A refused spawn frees the reservation made above at once.
            blade.releaseToOwner();
            return false;
        }
        player.getCooldowns().addCooldown(weapon.getItem(), 20);
        return true;
    }

    /**
     * Boss throws carry no original owner or token, so canBeCaughtBy rejects them and their
     * release touches no reservation.
     */
    public static ReturningBlade throwBossSword(AscendantHerobrine boss, Vec3 destination) {
        ReturningBlade blade = new ReturningBlade(HerobrineAscendant.RETURNING_BLADE.get(),
                boss.level());
        blade.setOwner(boss);
        blade.sourceBoss = boss.getUUID();
        blade.sourcePhase = boss.getPhase();
        blade.entityData.set(ITEM, new ItemStack(Items.DIAMOND_SWORD));
        blade.damage = 9.0F;
        Vec3 origin = boss.getEyePosition().add(boss.getLookAngle().scale(0.6));
        blade.setPos(origin);
        Vec3 v = destination.subtract(origin).normalize();
        blade.shoot(v.x, v.y, v.z, 0.8F, 0.0F);
        boss.level().addFreshEntity(blade);
        return blade;
    }

    public boolean canBeCaughtBy(AscendantHerobrine boss) {
        // Only a free, unparried player throw can be caught, and never by the boss that currently
        // owns it.
        return !isRemoved() && !isHeld() && !parried && originalOwner != null
                && getOwner() != boss;
    }

    public void catchBy(AscendantHerobrine boss) {
        if (!canBeCaughtBy(boss)) return;
        holder = boss.getUUID();
        sourceBoss = boss.getUUID();
        sourcePhase = boss.getPhase();
        entityData.set(HELD, true);
        entityData.set(HOLDER_ID, boss.getId());
        setDeltaMovement(Vec3.ZERO);
        setOwner(boss);
        setPos(handPosition(boss, 0));
        // Marks the stopped motion and new position for syncing to clients.
        hasImpulse = true;
    }

    public void throwBack(AscendantHerobrine boss, Vec3 direction) {
        if (isRemoved() || !boss.getUUID().equals(holder)) return;
        holder = null;
        entityData.set(HELD, false);
        entityData.set(HOLDER_ID, -1);
        setOwner(boss);
        setPos(handPosition(boss, 0));
        Vec3 v = direction.normalize();
        shoot(v.x, v.y, v.z, 0.8F, 0.0F);
        ignoreCollisionTicks = 2;
        hasImpulse = true;
    }

    public void reflect(ServerPlayer player) {
        if (isRemoved() || isHeld() || level().isClientSide) return;
        Entity previous = getOwner();
        // A blade last owned by a boss is aimed at the centre of his box; otherwise it flies
        // toward a point 16 blocks along the player's view.
        Vec3 destination = previous instanceof AscendantHerobrine b
                ? b.getBoundingBox().getCenter()
                : player.getEyePosition().add(player.getLookAngle().scale(16.0));
        // A parried blade can no longer be caught, and it adds 42 posture to a boss it hits.
        parried = true;
        setOwner(player);
        Vec3 v = destination.subtract(player.getEyePosition()).normalize();
        setPos(player.getEyePosition().add(v.scale(0.9)));
        shoot(v.x, v.y, v.z, 1.1F, 0.0F);
        ignoreCollisionTicks = 3;
        hasImpulse = true;
    }

    @Override public void tick() {
        super.tick();
        if (level().isClientSide) {
            // Clients step the blade by its velocity themselves, leaving a held blade where
            // position updates put it.
            if (!isHeld()) { setPos(position().add(getDeltaMovement())); updateRotation(); }
            return;
        }
        // Server checks run in this order, and each one ends the blade: life past 160 ticks,
        // non-finite coordinates, a lost or changed source boss, then an original owner who is
        // missing, dead or in another level.
        if (++life > 160 || !Double.isFinite(getX()) || !Double.isFinite(getY())
                || !Double.isFinite(getZ())) { releaseToOwner(); return; }
        if (sourceBoss != null) {
            Entity source = ((ServerLevel) level()).getEntity(sourceBoss);
            if (!(source instanceof AscendantHerobrine b) || !b.isAlive()
                    || b.getPhase() != sourcePhase) { releaseToOwner(); return; }
        }
        if (originalOwner != null) {
            ServerPlayer owner = ((ServerLevel) level()).getServer()
                    .getPlayerList().getPlayer(originalOwner);
            if (owner == null && ((ServerLevel) level()).getEntity(originalOwner)
                    instanceof ServerPlayer local) owner = local;
            if (owner == null || !owner.isAlive() || owner.level() != level()) {
                releaseToOwner(); return;
            }
        }
        if (isHeld()) {
            Entity boss = holder == null ? null : ((ServerLevel) level()).getEntity(holder);
            if (boss instanceof AscendantHerobrine h && h.isAlive()) {
                setPos(handPosition(h, 0)); return;
            }
            releaseToOwner(); return;
        }
        // The decrement comes before the raycast, so a value N set outside this point blocks the
        // next N-1 raycasts. For example, reflect's 3, set during a hit, blocks two ticks, and the
        // blade can hit again on the third.
        if (ignoreCollisionTicks > 0) ignoreCollisionTicks--;
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) onHit(hit);
        // A hit may have removed the blade or let the boss catch it, so movement stops here.
        if (isRemoved() || isHeld()) return;
        Vec3 next = position().add(getDeltaMovement());
        // The check uses the current block position, not next.
        if (!level().hasChunkAt(blockPosition()) || !level().getWorldBorder()
                .isWithinBounds(blockPosition())) { releaseToOwner(); return; }
        setPos(next);
        updateRotation();
    }

    @Override protected boolean canHitEntity(Entity e) {
        // The current owner is never hit, whether that is the thrower, the boss after throwBack,
        // or the reflecting player.
        return ignoreCollisionTicks <= 0 && e != getOwner() && super.canHitEntity(e);
    }

    @Override protected void onHitEntity(EntityHitResult hit) {
        if (level().isClientSide) return;
        Entity victim = hit.getEntity();
        if (victim instanceof AscendantHerobrine boss) {
            // A successful tryCatch takes the blade without damage; otherwise a parried blade adds
            // posture before the hurt.
            if (boss.tryCatch(this)) return;
            if (parried) boss.addPosture(42.0F);
            victim.hurt(damageSources().thrown(this, getOwner()), damage);
            releaseToOwner();
        } else if (victim instanceof ServerPlayer player) {
            Combatant c = CombatEngine.peek(player);
            // Judged at the player's current move tick: a defending frame reflects the blade, and
            // an invulnerable frame lets it pass for three raycasts without damage or release.
            if (c != null && c.move != null && c.move.defends(c.tick)) { reflect(player); return; }
            if (c != null && c.move != null && c.move.invulnerable(c.tick)) {
                ignoreCollisionTicks = 4; return;
            }
            victim.hurt(damageSources().thrown(this, getOwner()), damage);
            releaseToOwner();
        } else {
            victim.hurt(damageSources().thrown(this, getOwner()), damage);
            releaseToOwner();
        }
    }

    @Override protected void onHitBlock(BlockHitResult hit) {
        if (!level().isClientSide) releaseToOwner();
    }

    /**
     * Releasing by token does nothing once that reservation has ended, so calling this more than
     * once is harmless.
     */
    public void releaseToOwner() {
        if (originalOwner != null && reservationToken != null)
            CombatRegistry.releaseWeapon(originalOwner, reservationToken);
        if (!isRemoved()) discard();
    }

    @Override public void remove(Entity.RemovalReason reason) {
        // Covers removals that bypass releaseToOwner; after releaseToOwner, this second release
        // finds nothing to end.
        if (!level().isClientSide && originalOwner != null && reservationToken != null)
            CombatRegistry.releaseWeapon(originalOwner, reservationToken);
        super.remove(reason);
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only a marker is written; the blade's own fields are not saved.
        tag.putBoolean("TransientBlade", true);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A loaded blade starts past its lifetime, so its first server tick raises life to 162 and
        // releases it.
        life = 161;
    }
}
