package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.HerobrineAscendant;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * What the half-mask does for its wearer.
 *
 * Three blades orbit their owner and slip away to strike anything hostile that closes in.
 * On demand the wearer looses a volley of rockets at an aimed point, and while airborne she
 * may make one mid-air jump per flight.
 */
public final class MaskPowers {

    /** Count of orbiting blades. */
    public static final int SWORDS = 3;

    /** Count of rockets in one volley. */
    public static final int VOLLEY = 5;

    /** Ticks between volleys (1.5s). */
    public static final int VOLLEY_COOLDOWN = 30;

    static final float ROCKET_SPEED = 1.5F;

    static final float ROCKET_BLAST = 2.4F;

    /** Damage of a direct rocket hit. */
    static final float ROCKET_STRIKE = 5.0F;

    /** Minimum ticks between two mid-air jumps. */
    static final int AIR_JUMP_GAP = 8;

    private MaskPowers() {
    }

    /** Whether a player is wearing the half-mask. */
    public static boolean wearing(final Player player) {
        return player.getItemBySlot(EquipmentSlot.HEAD).is(HerobrineAscendant.HALF_MASK.get());
    }

    // --- Who counts as a foe --------------------------------------------------------------
    //

    /**
     * Whether the blades treat {@code e} as hostile: enemies, or any mob targeting the wearer.
     * Players and the wearer's own tamed animals are never foes.
     */
    public static boolean foe(final Player owner, final LivingEntity e) {
        // These exclusions come before any hostility test, so a player is never a foe even while
        // targeting the wearer.
        if (e == owner || e instanceof Player || !e.isAlive() || e.isRemoved()
                || !e.isAttackable() || e.isInvulnerable()) {
            return false;
        }
        // The wearer's own tamed animals are spared even if they also count as Enemy.
        if (e instanceof TamableAnimal pet && pet.isOwnedBy(owner)) {
            return false;
        }
        return e instanceof Enemy
                || (e instanceof Mob mob && mob.getTarget() == owner);
    }

    /** The nearest foe within {@code reach} of {@code from} with line of sight, or null. */
    @Nullable
    public static LivingEntity nearestFoe(final Player owner, final Vec3 from, final double reach) {
        LivingEntity best = null;
        // Starting at reach squared keeps only foes strictly inside the reach sphere, though the
        // query box is a cube.
        double bestDistance = reach * reach;
        for (final LivingEntity e : owner.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, from).inflate(reach), candidate -> foe(owner, candidate)
                        && owner.hasLineOfSight(candidate))) {
            final double d = e.distanceToSqr(from);
            if (d < bestDistance) {
                best = e;
                bestDistance = d;
            }
        }
        return best;
    }

    // --- Upkeep: blades, volley, flap -------------------------------------------------------
    //

    /** Per-player mask state, by owner. Live only while worn; {@link #release} clears it. */
    private static final class State {
        /** The wearer's blades by slot. */
        final UUID[] swords = new UUID[SWORDS];
        /** Rockets left in the current volley. */
        int volley;
        /**
         * Player tick count of the last mid-air jump. Starting at -100 lets the first jump pass
         * the AIR_JUMP_GAP check at once.
         */
        int airJumpAt = -100;
        /**
         * Game time from which a new volley may start. Zero allows the first one at once.
         */
        long nextVolley;
        /** One flap per flight — grounded again clears it. */
        boolean airJumped;
        /** Where this volley is going. */
        Vec3 volleyAim = Vec3.ZERO;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    /** Every 10 ticks: keep the wearer's blades alive. Every 2 ticks while a volley runs. */
    public static void tick(final ServerPlayer player) {
        final State state = STATES.get(player.getUUID());
        // Taking off the mask, dying or going spectator drops the state, which also stops any
        // running volley.
        if (!wearing(player) || !player.isAlive() || player.isSpectator()) {
            if (state != null) {
                release(player);
            }
            return;
        }
        // State is created on the first tick the mask is worn. Until then, fireworks and airJump
        // do nothing.
        final State s = state != null ? state : new State();
        if (state == null) {
            STATES.put(player.getUUID(), s);
        }

        final ServerLevel level = player.serverLevel();
        final long now = level.getGameTime();

        if (player.onGround() || player.isInWater() || player.getAbilities().flying) {
            s.airJumped = false;
        }

        // Game time is shared by every player, so all wearers' blades are checked on the same
        // ticks.
        if (now % 10 == 0) {
            keepBlades(player, s);
        }
        // One rocket fires per even game tick, so five rockets take about ten ticks, well inside
        // the 30-tick cooldown.
        if (s.volley > 0 && now % 2 == 0) {
            loose(player, s, level);
        }
    }

    /** De-spawns the wearer's blades and drops their state. */
    public static void release(final ServerPlayer player) {
        // State is removed before the level check, so it is dropped even when no blades can be
        // looked up.
        final State state = STATES.remove(player.getUUID());
        if (state == null || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        for (final UUID id : state.swords) {
            // Only blades found in this level are discarded here. Others are left to their own
            // tick, which discards them once the wearer no longer has the mask on.
            if (id != null && level.getEntity(id) instanceof MaskSword sword) {
                sword.discard();
            }
        }
    }

    /** Forgets all mask state. */
    public static void clear() {
        STATES.clear();
    }

    private static void keepBlades(final ServerPlayer player, final State state) {
        final ServerLevel level = player.serverLevel();
        for (int i = 0; i < SWORDS; i++) {
            // A slot is refilled when its blade is missing, dead or not found, and each new blade
            // gets a fresh diamond sword stack.
            if (state.swords[i] != null
                    && level.getEntity(state.swords[i]) instanceof MaskSword sword
                    && sword.isAlive()) {
                continue;
            }
            state.swords[i] = MaskSword.create(player, i, new ItemStack(Items.DIAMOND_SWORD)).getUUID();
        }
    }

    // --- The volley ----------------------------------------------------------------------
    //

    /** Begin a volley if the cooldown has run out and none is running; rockets fly over ticks. */
    public static void fireworks(final ServerPlayer player) {
        final State state = STATES.get(player.getUUID());
        if (state == null || !wearing(player) || !player.isAlive() || player.isSpectator()) {
            return;
        }
        final long now = player.level().getGameTime();
        // The cooldown runs from the start of a volley, and a volley still in flight also blocks a
        // new one.
        if (now < state.nextVolley || state.volley > 0) {
            return;
        }
        state.nextVolley = now + VOLLEY_COOLDOWN;
        state.volley = VOLLEY;
        state.volleyAim = aim(player);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Where the volley lands: the foe most in line with her gaze if one is under the sights,
     * else the block she is looking at, else the point at full range along her gaze.
     */
    private static Vec3 aim(final ServerPlayer player) {
        final Vec3 eye = player.getEyePosition();
        final Vec3 look = player.getLookAngle();
        final double range = 48.0;
        LivingEntity best = null;
        // Only foes within about 14 degrees of the gaze (cosine above 0.97) can be picked, and the
        // tightest angle wins rather than the nearest foe.
        double bestFacing = 0.97;
        for (final LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(range),
                candidate -> foe(player, candidate))) {
            final Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
            final double facing = to.normalize().dot(look);
            // The query box is a cube, so the length check trims candidates to a 48-block sphere.
            if (to.length() <= range && facing > bestFacing) {
                best = e;
                bestFacing = facing;
            }
        }
        if (best != null) {
            return best.position().add(0, best.getBbHeight() * 0.5, 0);
        }
        final Vec3 far = eye.add(look.scale(range));
        final BlockHitResult hit = player.level().clip(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
    }

    /** Launches one rocket of the volley toward the aim point, with some random spread. */
    private static void loose(final ServerPlayer player, final State state,
                                       final ServerLevel level) {
        // This is read before the decrement, so the first rocket of a volley gets n = 0 and the
        // last gets n = VOLLEY - 1.
        final int n = VOLLEY - state.volley; // launch order 0..
        state.volley--;

        final Vec3 look = player.getLookAngle();
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes look parallel to the up vector, so the cross product
        // is near zero and the world x axis is used in its place.
        right = right.lengthSqr() > 1.0e-4 ? right.normalize() : new Vec3(1, 0, 0);
        // Rockets fan out sideways by launch order. With VOLLEY 5, n runs 0..4 and the offset is
        // (n - 2) * 0.45, giving -0.9, -0.45, 0, 0.45 and 0.9 blocks along the right-hand vector.
        final Vec3 from = player.getEyePosition()
                .add(right.scale((n - (VOLLEY - 1) / 2.0) * 0.45))
                .add(0, 0.45, 0)
                .add(look.scale(0.6)); // clears the wearer's own hitbox

        // Random spread around the aim point, so the rockets don't fly on one line.
        final RandomSource random = player.getRandom();
        // The spread is uniform: up to ±1.2 blocks on x and z and ±0.8 on y around an aim point
        // that is fixed once per volley.
        Vec3 heading = state.volleyAim.subtract(from)
                .add((random.nextDouble() - 0.5) * 2.4,
                        (random.nextDouble() - 0.5) * 1.6,
                        (random.nextDouble() - 0.5) * 2.4);
        // If the aim point and the launch point nearly coincide, the heading would be near zero,
        // so the rocket flies along the gaze instead.
        if (heading.lengthSqr() < 1.0e-3) {
            heading = look;
        }

        ArtRocket.loose(player, from, heading, ROCKET_SPEED, ROCKET_BLAST);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.PLAYERS, 0.8F, 0.9F + random.nextFloat() * 0.4F);
        level.sendParticles(ParticleTypes.FIREWORK, from.x, from.y, from.z, 5, 0.1, 0.1, 0.1, 0.05);
    }

    // --- Flap --------------------------------------------------------------------------
    //

    /**
     * The mid-air jump. Once per flight: clears fall distance and plays the cloud, glitter
     * and flap effects. Landing, water or flying allows it again.
     */
    public static void airJump(final ServerPlayer player) {
        final State state = STATES.get(player.getUUID());
        if (state == null || !wearing(player) || state.airJumped || player.isSpectator()
                || player.getAbilities().flying || player.isFallFlying() || player.isPassenger()) {
            return;
        }
        final int now = player.tickCount;
        // The gap is measured in the player's own tick count, unlike the volley, which uses game
        // time.
        if (now - state.airJumpAt < AIR_JUMP_GAP) {
            return;
        }
        state.airJumped = true;
        state.airJumpAt = now;
        // Clearing fall distance means a jump just before landing also cancels the fall built up
        // so far.
        player.fallDistance = 0.0F;

        final ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.1,
                player.getZ(), 14, 0.35, 0.05, 0.35, 0.04);
        level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 0.1,
                player.getZ(), 6, 0.3, 0.05, 0.3, 0.03);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 0.5F, 1.5F);
    }

    // --- Presentation ----------------------------------------------------------------------
    //

    /** How many blades the wearer currently has orbiting. */
    public static int blades(final ServerPlayer player) {
        final State state = STATES.get(player.getUUID());
        if (state == null) {
            return 0;
        }
        int n = 0;
        // Only loaded, living blades are counted, so between upkeep passes this can be below
        // SWORDS.
        for (final UUID id : state.swords) {
            if (id != null && player.serverLevel().getEntity(id) instanceof MaskSword sword
                    && sword.isAlive()) {
                n++;
            }
        }
        return n;
    }
}
