package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.ArtSounds;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * One of the mask wearer's orbiting blades.
 *
 * Circles the wearer at shoulder height; when a foe is within reach it darts out, cuts it,
 * and returns to its orbit. The server drives its position and syncs the blade axis and
 * cut-flash for the renderer. It is never saved and is discarded once the wearer is gone.
 */
public final class MaskSword extends Entity implements FloatingBlade {

    private static final EntityDataAccessor<ItemStack> ITEM = SynchedEntityData.defineId(
            MaskSword.class, EntityDataSerializers.ITEM_STACK);

    /** Blade direction, synced for the renderer. */
    private static final EntityDataAccessor<Vector3f> AXIS = SynchedEntityData.defineId(
            MaskSword.class, EntityDataSerializers.VECTOR3);

    /** How many more ticks to draw its cut-flash, after a swing. */
    private static final EntityDataAccessor<Integer> FLASH = SynchedEntityData.defineId(
            MaskSword.class, EntityDataSerializers.INT);

    /** Radius around the wearer in which a foe is sought. */
    static final double REACH = 10.0;

    /** Ticks from leaving the orbit to the cut. */
    static final int DART = 6;

    /** Ticks after a cut before it is eligible to dart again. */
    static final int REST = 16;

    /** Flat damage per cut. */
    static final float DAMAGE = 4.0F;

    @Nullable private UUID owner;
    @Nullable private UUID foe;
    private int index;
    /**
     * Server ticks since spawn. This drives the orbit phase and dart timing.
     */
    private int age;
    private enum Mode { HOVER, DART, RETURN }
    private Mode mode = Mode.HOVER;
    /**
     * The age at which this blade may next look for a foe.
     */
    private int nextDart = 10;
    private int legAge;
    private Vec3 legFrom = Vec3.ZERO;
    /** Client: tickCount at the last synced data update from the server. */
    private int lastSync;

    public MaskSword(final EntityType<? extends MaskSword> type, final Level level) {
        super(type, level);
        // Position is set directly every tick, so physics, gravity and culling are turned off.
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    static MaskSword create(final Player wearer, final int index, final ItemStack item) {
        final MaskSword sword = new MaskSword(HerobrineAscendant.MASK_SWORD.get(), wearer.level());
        sword.owner = wearer.getUUID();
        sword.index = index;
        sword.nextDart = 8 + index * 5; // not three blades in one synchronized slash
        // The blade keeps its own one-item copy of the stack.
        sword.entityData.set(ITEM, item.copyWithCount(1));
        sword.setPos(wearer.position().add(0, 1.4, 0));
        wearer.level().addFreshEntity(sword);
        return sword;
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        builder.define(ITEM, ItemStack.EMPTY)
                .define(AXIS, new Vector3f(0, 1, 0))
                .define(FLASH, 0);
    }

    @Override
    public void onSyncedDataUpdated(final EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        this.lastSync = this.tickCount;
    }

    @Override
    public ItemStack item() {
        return this.entityData.get(ITEM);
    }

    @Override
    public int flash() {
        return this.entityData.get(FLASH);
    }

    @Override
    public float scale() {
        return SpiritWeapon.HELD_SCALE;
    }

    @Override
    public boolean trueRoll() {
        return false;
    }

    @Override
    public Vec3 normal() {
        return new Vec3(0, 0, 1);
    }

    @Override
    public Vec3 axis() {
        final Vector3f a = this.entityData.get(AXIS);
        return new Vec3(a.x, a.y, a.z);
    }

    @Nullable
    public UUID wearer() {
        return this.owner;
    }

    public int index() {
        return this.index;
    }

    /** This blade's point on the wearer's orbit this tick. */
    private Vec3 hoverPoint(final Player wearer) {
        // Blades sit 2π/3 (120°) apart and advance 0.07 rad per tick, one lap in about 90 ticks.
        // Height bobs 0.3 around 1.25 blocks above the wearer's feet.
        final double phase = this.age * 0.07 + this.index * (Math.PI * 2) / MaskPowers.SWORDS;
        final double radius = 1.5;
        return wearer.position().add(Math.cos(phase) * radius,
                1.25 + Math.sin(this.age * 0.11 + this.index * 2.0) * 0.3,
                Math.sin(phase) * radius);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            // 4000 ticks is 200 seconds at the normal 20 ticks per second.
            if (this.tickCount - this.lastSync > 4000) {
                this.discard(); // client-side safety net for stale blades
            }
            return;
        }
        // The blade discards itself when its wearer is absent from this level, dead, spectating or
        // unmasked. Owner is null for any blade not made through create.
        if (!(this.level() instanceof ServerLevel level) || this.owner == null
                || !(level.getPlayerByUUID(this.owner) instanceof Player wearer)
                || !wearer.isAlive() || wearer.isSpectator()
                || !MaskPowers.wearing(wearer)) {
            this.discard();
            return;
        }
        this.age++;
        if (this.entityData.get(FLASH) > 0) {
            this.entityData.set(FLASH, this.entityData.get(FLASH) - 1);
        }

        Vec3 old = this.position();
        Vec3 next = old;
        Vec3 heading = null; // where the edge should look; defaults to travel
        final Vec3 home = hoverPoint(wearer);

        // The leash: a blade too far from the wearer snaps back to its orbit.
        if (old.distanceToSqr(wearer.position()) > 28 * 28) {
            // Setting old as well makes this tick's motion zero, so the snap is not sent as
            // velocity.
            next = old = home;
            this.mode = Mode.HOVER;
        }

        switch (this.mode) {
            case HOVER -> {
                final Vec3 toward = home.subtract(old);
                final double len = toward.length();
                // Moves at most 1 block per tick toward the orbit point. Within 1 block it closes
                // 35% of the gap each tick, so it eases in.
                next = old.add(len > 1.0 ? toward.scale(1.0 / len) : toward.scale(0.35));
                final Vec3 out = new Vec3(next.x - wearer.getX(), 0, next.z - wearer.getZ());
                heading = (out.lengthSqr() > 1.0e-4 ? out.normalize().scale(0.5) : Vec3.ZERO)
                        .add(0, 0.85, 0); // edge tilted outward and up
                if (this.age >= this.nextDart) {
                    // The foe is sought around the wearer, not the blade, so all blades may pick
                    // the same target.
                    final LivingEntity target = MaskPowers.nearestFoe(wearer, wearer.position(),
                            REACH);
                    if (target != null) {
                        this.foe = target.getUUID();
                        this.mode = Mode.DART;
                        this.legFrom = next;
                        this.legAge = 0;
                        // The flash lasts DART ticks, counting down one per server tick, and is
                        // set again on the cut.
                        this.entityData.set(FLASH, DART);
                        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                                ArtSounds.SPIRIT_SWING.get(), SoundSource.PLAYERS, 0.6F,
                                0.9F + this.random.nextFloat() * 0.5F);
                    } else {
                        this.nextDart = this.age + 5; // no foe; keep watching
                    }
                }
            }
            case DART -> {
                // The foe is re-checked every tick, since it may die, unload or stop being hostile
                // mid-dart.
                final LivingEntity target = this.foe != null
                        && level.getEntity(this.foe) instanceof LivingEntity e
                        && MaskPowers.foe(wearer, e) ? e : null;
                if (target == null) {
                    this.mode = Mode.RETURN; // foe gone or no longer a foe before the cut
                    break;
                }
                // The aim is recomputed every tick, so the dart follows a moving target.
                final Vec3 aim = target.position().add(0, target.getBbHeight() * 0.55, 0);
                // u goes 1/6, 2/6 … 1 over DART ticks. Raised to 1.4 it starts slow: u = 0.5
                // covers about 0.38 of the leg.
                final double u = Math.min(1.0, ++this.legAge / (double) DART);
                next = this.legFrom.lerp(aim, Math.pow(u, 1.4)); // accelerates into the cut
                heading = aim.subtract(old);
                if (this.legAge >= DART) {
                    this.cut(level, wearer, target, aim);
                    this.mode = Mode.RETURN;
                    this.nextDart = this.age + REST + this.index * 4; // never three in sync
                }
            }
            case RETURN -> {
                final Vec3 toward = home.subtract(old);
                final double len = toward.length();
                // Returns at up to 1.1 blocks per tick and lands exactly on home once within that.
                next = old.add(len > 1.1 ? toward.scale(1.1 / len) : toward);
                heading = toward;
                // This is the distance before this tick's move. Under 0.9 the blade resumes its
                // orbit.
                if (len < 0.9) {
                    this.mode = Mode.HOVER;
                }
            }
        }

        // Blade axis for the renderer: motion, unless the heading says better.
        final Vec3 motion = next.subtract(old);
        if (heading == null || heading.lengthSqr() < 1.0e-4) {
            heading = motion;
        }
        // Below this length normalizing is unreliable, so the previous axis is kept.
        if (heading.lengthSqr() > 1.0e-4) {
            final Vec3 n = heading.normalize();
            // Hover edges swing smoothly instead of whipping with every direction change.
            final Vec3 blended = this.mode == Mode.HOVER
                    ? this.axis().scale(0.82).add(n.scale(0.18)) : n;
            // The old axis and the new heading can cancel out; the axis is then left as it was.
            if (blended.lengthSqr() > 1.0e-4) {
                final Vec3 u = blended.normalize();
                this.entityData.set(AXIS, new Vector3f((float) u.x, (float) u.y, (float) u.z));
            }
        }
        this.setDeltaMovement(motion);
        this.setPos(next);
        this.hasImpulse = true;
    }

    private void cut(final ServerLevel level, final Player wearer, final LivingEntity target,
                     final Vec3 at) {
        target.hurt(level.damageSources().playerAttack(wearer), DAMAGE);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 10, 0.25, 0.3, 0.25, 0.25);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 0.8F, 1.2F);
        this.entityData.set(FLASH, DART);
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // the wearer's upkeep recreates missing blades
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(final CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(final CompoundTag tag) {
    }
}
