/*
 * Runs one timed combat event, chosen by its kind string, by calling a static handler that moves
 * the boss or its target, launches projectiles, deals damage, or sends particles and sounds. The
 * event's two floats, a and b, carry per-kind arguments such as angles, radii, speeds, counts,
 * power or damage. Many handlers return early when the target is null or the boss is not in a
 * ServerLevel. State that spans events lives on the boss: the rod hook that cast sets and reel and
 * unhook read, the last-stand state used by release, spears, spear_wave and sky_open, and
 * projectiles registered through addTemporary. Only a successful blink reports back, through
 * BLINK_HIDE.
 */
package dev.ascendant.herobrine.entity;

import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.core.ArtSounds;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatNet;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Kata;
import dev.ascendant.herobrine.core.Wards;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Fires the timed events of the boss's arts.
 */
final class ArtEvents {

    /** What a successful blink reports back to the caller. */
    static final int BLINK_HIDE = 2;

    /**
     * Only static members, so the class is never instantiated.
     */
    private ArtEvents() {}

    /** Fire one event; returns {@code BLINK_HIDE} after a successful blink, otherwise 0. */
    static int run(final AscendantHerobrine boss, final @Nullable LivingEntity target, final Kata.Event event) {
        // Kinds not listed here fall to the default branch, and every branch except blink ends at
        // the shared return 0 below.
        switch (event.kind()) {
            case "blink" -> {
                // a is the angle around the target in degrees, relative to the target's yaw, and b
                // is the ring radius, where zero or less means "derive from hitbox".
                return blink(boss, target, event.a(), event.b()) ? BLINK_HIDE : 0;
            }
            case "pearl_away" -> { // empties the off hand
                boss.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                // Only the off-hand clear and the sound run outside a ServerLevel; the particle
                // burst needs the server level.
                if (boss.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.PORTAL, boss.getX(), boss.getY() + 1.3, boss.getZ(),
                            18, 0.2, 0.3, 0.2, 0.4);
                }
                boss.level().playSound(null, boss.getX(), boss.getY() + 1.0, boss.getZ(),
                        SoundEvents.ENDER_PEARL_THROW, SoundSource.HOSTILE, 0.8F, 1.1F);
            }
            case "lightning" -> lightning(boss, target);
            case "draw" -> boss.drawBow(event.a());
            // a is a yaw offset in degrees for fanned volleys; the speed falls back to 3.4 when b
            // is zero or negative.
            case "shoot" -> shoot(boss, target, event.a(), event.b() <= 0 ? 3.4F : event.b());
            case "throw_trident" -> throwTrident(boss, target);
            case "rearm" -> boss.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.TRIDENT));
            // Both kinds place the target once per event at height a and b blocks ahead of the
            // boss; keeping it held means firing the event again.
            case "seize", "carry" -> hold(boss, target, event.a(), event.b());
            case "slam" -> slam(boss, target, event.a(), event.b());
            case "cast" -> cast(boss, target);
            case "reel" -> reel(boss, target, event.a(), event.b());
            case "unhook" -> unhook(boss);
            case "charge" -> charge(boss, event.a());
            case "beam" -> beam(boss, target, event.a(), event.b());
            case "gate_open" -> gateOpen(boss);
            // a is rounded to the number of blades, so 2.6 fires 3 and anything below 0.5 fires
            // none; b is the damage share handed to each blade.
            case "gate_fire" -> gateFire(boss, target, Math.round(event.a()), event.b());
            case "shock" -> shock(boss, event.a());
            case "release" -> release(boss);
            case "gate_flare" -> gateFlare(boss, event.a());
            case "spears_on" -> spears(boss, true);
            case "spears_off" -> spears(boss, false);
            // The wave index comes from a rounded to the nearest integer.
            case "spear_wave" -> spearWave(boss, target, Math.round(event.a()));
            case "rocket_load" -> rocketLoad(boss);
            case "rocket" -> rocket(boss, target, event.a(), event.b());
            case "sky_open" -> skyOpen(boss);
            // The pin length is floored at 20: a = 5 gives 20, a = 30.4 gives 30.
            case "pin" -> { if (target != null) Wards.pin(target, Math.max(20, Math.round(event.a()))); }
            case "flurry" -> flurry(boss, target, Math.round(event.a()));
            case "break" -> wardBreak(boss, target);
            case "mark" -> mark(boss, target);
            case "toll" -> toll(boss, target, Math.round(event.a()));
            case "execute" -> execute(boss, target);
            // Any kind beginning with "wave" picks its style from the full kind string in wave;
            // other unknown kinds do nothing.
            default -> { if (event.kind().startsWith("wave")) wave(boss, target, event); }
        }
        return 0;
    }

    /**
     * Warp to a safe spot on a ring around the target, facing it.
     * A positive {@code radius} sets the reappear distance; otherwise it is derived from the
     * target's hitbox.
     */
    private static boolean blink(final AscendantHerobrine boss, final @Nullable LivingEntity target,
            final float angle, final float radius) {
        // A blink needs a target to circle; without one nothing moves and the caller gets 0.
        if (target == null || !(boss.level() instanceof ServerLevel sl)) return false;
        final Vec3 from = boss.position();
        final float r;
        // An explicit radius skips the "already close" check below, so the boss warps even when it
        // already stands next to the target.
        if (radius > 0) {
            r = radius;
        } else {
            // Default ring sized from the target's hitbox.
            r = target.getBbWidth() * 0.5F + 0.95F;
            // Already close: do not move, just turn to face the target.
            if (from.distanceTo(target.position()) < r + 0.8) {
                // The boss turns but reports false, so the caller does not get BLINK_HIDE for a
                // turn in place.
                face(boss, target);
                return false;
            }
        }
        Vec3 stand = null;
        // Circle the target, spreading the angle to either side.
        for (float spread : new float[]{0, 25, -25, 50, -50, 90, -90}) {
            // Uses the game's yaw convention, where the facing vector is (-sin, cos); with angle 0
            // the spot lies along the target's facing, and 180 puts it behind.
            final double yaw = Math.toRadians(target.getYRot() + angle + spread);
            final Vec3 candidate = target.position().add(-Math.sin(yaw) * r, 0, Math.cos(yaw) * r);
            // Try the target's own level first, then one step up and down (ledges, steps).
            for (int dy : new int[]{0, 1, -1}) {
                // The height is the target's block floor plus dy, so a target standing mid-jump
                // still yields spots on block level.
                final Vec3 at = new Vec3(candidate.x, Math.floor(target.getY()) + dy, candidate.z);
                if (boss.safeStanding(at)) { stand = at; break; }
            }
            if (stand != null) break;
        }
        if (stand == null) return false; // nowhere safe: stay put
        // The streak is drawn before the warp, while from still holds the departure point.
        streak(sl, from, stand);
        // Departure and arrival both get portal particles.
        sl.sendParticles(ParticleTypes.PORTAL, from.x, from.y + 1.0, from.z, 36, 0.3, 0.6, 0.3, 0.25);
        boss.warpTo(stand);
        sl.sendParticles(ParticleTypes.PORTAL, stand.x, stand.y + 1.0, stand.z, 36, 0.3, 0.6, 0.3, 0.25);
        sl.sendParticles(ParticleTypes.REVERSE_PORTAL, stand.x, stand.y + 1.0, stand.z, 12, 0.25, 0.5, 0.25, 0.05);
        sl.playSound(null, from.x, from.y, from.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.7F, 1.3F);
        sl.playSound(null, stand.x, stand.y, stand.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.9F, 1.0F);
        // Facing is computed after the warp, from the new position.
        face(boss, target);
        return true;
    }

    private static void streak(final ServerLevel sl, final Vec3 from, final Vec3 to) {
        final Vec3 v = to.subtract(from);
        // One segment per 0.4 block with at least two, giving n + 1 particles including both ends:
        // a 6-block jump gives 15 segments and 16 particles. A zero-length jump still divides by n
        // = 2, never by zero.
        final int n = Math.max(2, (int) (v.length() * 2.5));
        for (int i = 0; i <= n; i++) {
            final Vec3 p = from.add(v.scale((double) i / n));
            sl.sendParticles(ParticleTypes.REVERSE_PORTAL, p.x, p.y + 1.0, p.z, 1, 0.05, 0.35, 0.05, 0.01);
        }
    }

    /** Snap every facing to the target and sync it. */
    private static void face(final AscendantHerobrine boss, final LivingEntity target) {
        final Vec3 d = target.position().subtract(boss.position());
        // atan2 gives the angle from +X; subtracting 90 turns it into game yaw, where 0 faces +Z.
        // Target due +Z: 90 - 90 = 0; target due +X: 0 - 90 = -90.
        final float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0F;
        boss.setYRot(yaw);
        boss.yBodyRot = yaw;
        boss.setYHeadRot(yaw);
        // The yaw is also written to the combat record and sent through CombatNet, so the combat
        // state agrees with the entity's rotation.
        final Combatant me = CombatEngine.get(boss);
        me.facing = yaw;
        CombatNet.sync(boss, me);
    }

    private static void lightning(final AscendantHerobrine boss, final @Nullable LivingEntity target) {
        if (target == null || !(boss.level() instanceof ServerLevel sl)) return;
        final LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(sl);
        if (bolt == null) return;
        bolt.moveTo(target.getX(), target.getY(), target.getZ());
        // A visual-only bolt is only a flash and sound: it sets no fire and hurts nothing.
        bolt.setVisualOnly(true);
        sl.addFreshEntity(bolt);
    }

    /**
     * Loose a stock arrow aimed ahead of the moving target, with extra damage, never pickable.
     */
    private static void shoot(final AscendantHerobrine boss, final @Nullable LivingEntity target,
            final float yawOffset, final float speed) {
        if (target == null || !(boss.level() instanceof ServerLevel sl)) return;
        final ItemStack bow = boss.getMainHandItem();
        final AbstractArrow arrow = ProjectileUtil.getMobArrow(boss, new ItemStack(Items.ARROW), 1.0F, bow);
        // The arrow leaves just below eye height, and the lead and arc below are measured from
        // this point.
        final Vec3 from = boss.getEyePosition().add(0, -0.15, 0);
        // Lead: project the mover ahead by the time the arrow will fly.
        final double flight = from.distanceTo(target.position()) / speed;
        final Vec3 aim = target.position().add(0, target.getBbHeight() * 0.6, 0)
                .add(target.getDeltaMovement().multiply(1, 0, 1).scale(Math.min(8, flight)))
                .subtract(from);
        // Turn the aim by the yaw offset.
        final double t = Math.toRadians(yawOffset);
        final double c = Math.cos(t), s = Math.sin(t);
        // Rotates the aim about the vertical axis by yawOffset; with an offset of 0 the aim is
        // unchanged, and opposite offsets fan arrows to both sides.
        final Vec3 fanned = new Vec3(aim.x * c - aim.z * s, aim.y, aim.x * s + aim.z * c);
        arrow.setPos(from.x, from.y, from.z);
        // A touch of arc to make up for the arrow's drop.
        arrow.shoot(fanned.x, fanned.y + Math.sqrt(fanned.x * fanned.x + fanned.z * fanned.z) * 0.02,
                fanned.z, speed, 0.0F);
        // 3.5 is added to whatever base damage getMobArrow produced from the bow.
        arrow.setBaseDamage(arrow.getBaseDamage() + 3.5);
        arrow.setCritArrow(true);
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        sl.addFreshEntity(arrow);
        // Registered on the boss as a temporary entity, with 100 here, 70 for the hook and 60 for
        // the trident.
        boss.addTemporary(arrow, 100);
        sl.sendParticles(ParticleTypes.CRIT, from.x, from.y, from.z, 3, 0.05, 0.05, 0.05, 0.1);
        sl.playSound(null, from.x, from.y, from.z, SoundEvents.ARROW_SHOOT, SoundSource.HOSTILE,
                0.9F, 0.9F + boss.getRandom().nextFloat() * 0.3F);
        // Ends the bow use begun by the draw event.
        boss.stopUsingItem();
    }

    /**
     * A slash wave (see {@link SlashWave}), aimed at the target when there is one and
     * otherwise straight ahead, with its pitch kept shallow.
     */
    private static void wave(final AscendantHerobrine boss, final @Nullable LivingEntity target, final Kata.Event event) {
        if (!(boss.level() instanceof ServerLevel sl)) return;
        // The style comes from the full kind string; any other kind starting with "wave" gets
        // SPARK.
        SlashWave.Style style = switch (event.kind()) {
            case "wave_water" -> SlashWave.Style.WATER;
            case "wave_thunder" -> SlashWave.Style.THUNDER;
            case "wave_flame" -> SlashWave.Style.FLAME;
            case "wave_void" -> SlashWave.Style.VOID;
            case "wave_wind" -> SlashWave.Style.WIND;
            case "wave_gate" -> SlashWave.Style.GATE;
            default -> SlashWave.Style.SPARK;
        };
        // b is the wave size, defaulting to 4 when zero or negative; a is the tilt in degrees.
        final float size = event.b() <= 0 ? 4.0F : event.b();
        final Vec3 look = boss.getLookAngle();
        // Held high enough that the tilted wave's lower rim clears the ground.
        final double above = Math.max(boss.getBbHeight() * 0.62, size * 0.5 * Math.cos(Math.toRadians(event.a())) + 0.3);
        final Vec3 from = boss.position().add(look.x * 0.9, above, look.z * 0.9);
        Vec3 aim = target != null
                ? target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(from)
                : new Vec3(look.x, 0, look.z);
        final double flat = Math.sqrt(aim.x * aim.x + aim.z * aim.z);
        // A target straight above or below leaves no horizontal heading, so the wave uses the
        // boss's flat look instead.
        if (flat < 0.001) {
            aim = new Vec3(look.x, 0, look.z);
        }
        // The climb is clamped to within 0.04 of the horizontal distance, about 2.3 degrees: at 10
        // blocks the y part stays within ±0.4.
        final Vec3 heading = new Vec3(aim.x, Mth.clamp(aim.y, -0.04 * flat, 0.04 * flat), aim.z);
        // Size scales the damage as well as the picture.
        SlashWave.loose(boss, from, heading, event.a(), size, style,
                1.7F, 15, 8.0F + size * 1.2F, 1.2F);
        sl.playSound(null, from.x, from.y, from.z, ArtSounds.SLASH_WAVE.get(),
                SoundSource.HOSTILE, 1.5F, 0.95F + boss.getRandom().nextFloat() * 0.1F);
        sl.sendParticles(ParticleTypes.SWEEP_ATTACK, from.x, from.y, from.z, 1, 0, 0, 0, 0);
        sl.sendParticles(ParticleTypes.END_ROD, from.x, from.y, from.z, 22, size * 0.12, size * 0.2, size * 0.12, 0.12);
    }

    /** A point {@code ahead} blocks in front of the boss along its yaw, at the given height. */
    private static Vec3 grip(final AscendantHerobrine boss, final float height, final float ahead) {
        final double yaw = Math.toRadians(boss.getYRot());
        // Same yaw convention as blink: (-sin, cos) is the boss's facing, and height is added to
        // its feet.
        return boss.position().add(-Math.sin(yaw) * ahead, height, Math.cos(yaw) * ahead);
    }

    private static void place(final LivingEntity e, final Vec3 at) {
        // Only the position changes; the entity keeps its own yaw and pitch.
        e.moveTo(at.x, at.y, at.z, e.getYRot(), e.getXRot());
        // Players control their own movement: teleport them through the connection as well.
        if (e instanceof ServerPlayer sp && sp.connection != null
                && sp.connection.getPlayer() == sp) {
            sp.connection.teleport(at.x, at.y, at.z, sp.getYRot(), sp.getXRot());
        }
        // Zeroing velocity and fall distance keeps the move from carrying old momentum or later
        // fall damage; hurtMarked makes the server send the new motion to clients.
        e.setDeltaMovement(Vec3.ZERO);
        e.fallDistance = 0;
        e.hurtMarked = true;
    }

    private static void hold(final AscendantHerobrine boss, final @Nullable LivingEntity target,
            final float height, final float ahead) {
        // No level check: placing the target is all this does, and a null target is ignored.
        if (target != null) place(target, grip(boss, height, ahead));
    }

    /** Cast the hook at the target from the rod tip. */
    private static void cast(final AscendantHerobrine boss, final @Nullable LivingEntity target) {
        if (target == null || !(boss.level() instanceof ServerLevel sl)) return;
        // Any earlier hook is discarded first, so the boss owns at most one hook at a time.
        unhook(boss);
        final Vec3 look = boss.getLookAngle();
        final Vec3 tip = boss.getEyePosition().add(look.x * 0.9, -0.35, look.z * 0.9);
        // The hook is kept on the boss so later reel and unhook events can find it.
        boss.rodHook = PursuitHook.cast(boss, target, tip);
        boss.addTemporary(boss.rodHook, 70);
        sl.playSound(null, tip.x, tip.y, tip.z, SoundEvents.FISHING_BOBBER_THROW,
                SoundSource.HOSTILE, 1.1F, 0.8F);
    }

    /**
     * Pull the hooked target toward the boss. No-op unless the hook is set in that target.
     */
    private static void reel(final AscendantHerobrine boss, final @Nullable LivingEntity target,
            final float pull, final float ahead) {
        final PursuitHook hook = boss.rodHook;
        // The pull applies only while this same hook is alive and set in this same target; a hook
        // caught on another entity, or already gone, leaves the target alone.
        if (target == null || hook == null || hook.isRemoved()
                || !hook.isHooked() || hook.getHookedEntity() != target) return;
        // Step toward arm's reach, keeping the target's height.
        final Vec3 goal = grip(boss, 0, ahead);
        // Moves the fraction pull of the way to the grip point horizontally while keeping the
        // target's own height: pull 0.5 from 6 blocks away leaves it 3 blocks off.
        place(target, target.position().lerp(new Vec3(goal.x, target.getY(), goal.z), pull));
        if (boss.level() instanceof ServerLevel sl) {
            sl.playSound(null, boss.getX(), boss.getY() + 1.0, boss.getZ(),
                    SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.HOSTILE, 0.6F, 1.1F);
        }
    }

    /** Cut the line. */
    private static void unhook(final AscendantHerobrine boss) {
        if (boss.rodHook != null && !boss.rodHook.isRemoved()) boss.rodHook.discard();
        // Cleared even when the hook was already removed, so no stale reference remains.
        boss.rodHook = null;
    }

    /** Drive the target into the ground in front of the boss and hurt it. */
    private static void slam(final AscendantHerobrine boss, final @Nullable LivingEntity target,
            final float damage, final float ahead) {
        if (target == null || !(boss.level() instanceof ServerLevel sl)) return;
        final Vec3 at = grip(boss, 0, ahead);
        // The target is moved before the hit, so the damage lands at the slam point.
        place(target, at);
        // Clearing invulnerableTime lets the slam hurt even a target struck moments before.
        target.invulnerableTime = 0;
        // Both flags are set only around this hurt call and cleared in finally, so a throw from
        // hurt cannot leave them set for later damage.
        CombatEngine.CORE_DAMAGE.set(true);
        CombatEngine.ART_DAMAGE.set(true);
        try {
            target.hurt(boss.damageSources().mobAttack(boss), damage);
        } finally {
            CombatEngine.CORE_DAMAGE.set(false);
            CombatEngine.ART_DAMAGE.set(false);
        }
        // The floor block under the impact throws its particles.
        final BlockState floor = sl.getBlockState(BlockPos.containing(at.x, at.y - 0.2, at.z));
        if (!floor.isAir()) {
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor),
                    at.x, at.y + 0.1, at.z, 36, 0.55, 0.08, 0.55, 0.25);
        }
        sl.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.1, at.z, 12, 0.5, 0.05, 0.5, 0.06);
        sl.playSound(null, at.x, at.y, at.z, ArtSounds.PUNCH_HIT_HEAVY.get(), SoundSource.HOSTILE, 1.5F, 0.55F);
        sl.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.5F, 1.4F);
    }

    /**
     * Conjure a trident and throw it at the target. Never pickable.
     */
    private static void throwTrident(final AscendantHerobrine boss, final @Nullable LivingEntity target) {
        if (target == null || !(boss.level() instanceof ServerLevel sl)) return;
        final ThrownTrident spear = new ThrownTrident(sl, boss, new ItemStack(Items.TRIDENT));
        final Vec3 from = boss.getEyePosition().add(0, -0.25, 0);
        final Vec3 aim = target.position().add(0, target.getBbHeight() * 0.55, 0).subtract(from);
        // At close range, start the trident just short of the target.
        final Vec3 start = aim.length() < 5.0 ? from.add(aim.normalize().scale(Math.max(0.0, aim.length() - 0.5))) : from;
        spear.setPos(start.x, start.y, start.z);
        // Lifted 0.04 per horizontal block, fired at speed 3.2 with no spread.
        spear.shoot(aim.x, aim.y + Math.sqrt(aim.x * aim.x + aim.z * aim.z) * 0.04, aim.z, 3.2F, 0.0F);
        spear.pickup = AbstractArrow.Pickup.DISALLOWED;
        sl.addFreshEntity(spear);
        boss.addTemporary(spear, 60);
        // The hand is emptied because the trident is thrown; the rearm event restores one.
        boss.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY); // thrown, not kept
        sl.playSound(null, from.x, from.y, from.z, SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 1.2F, 0.8F);
        boss.swing(InteractionHand.MAIN_HAND);
    }

    /** The charge: motes in a ring that tightens as the power rises. */
    private static void charge(final AscendantHerobrine boss, final float power) {
        if (!(boss.level() instanceof ServerLevel sl)) return;
        // The charge sound plays only at zero power or below, so a rising series of charge events
        // sounds it once at the start.
        if (power <= 0f) {
            sl.playSound(null, boss.getX(), boss.getY() + 1.0, boss.getZ(),
                    ArtSounds.EXCALIBUR_CHARGE.get(), SoundSource.HOSTILE, 1.8F, 1.0F);
        }
        // Power 0 gives 8 motes on a 2.6 ring; power 1 gives 30 motes on a 0.9 ring.
        final int n = 8 + (int) (power * 22);
        final double radius = 2.6 - power * 1.7; // the ring collapses as power rises
        final RandomSource rng = boss.getRandom();
        for (int i = 0; i < n; i++) {
            final double a = rng.nextDouble() * Math.PI * 2.0;
            // Count 0: the offsets act as a velocity, so the motes drift inward.
            sl.sendParticles(ParticleTypes.END_ROD,
                    boss.getX() + Math.cos(a) * radius,
                    boss.getY() + 0.1 + rng.nextDouble() * 1.4,
                    boss.getZ() + Math.sin(a) * radius,
                    0, -Math.cos(a) * 0.09, 0.06 + power * 0.12, -Math.sin(a) * 0.09, 1.0);
        }
        // From power 0.6 a column of motes rises above the head, and at 1.0 a flash is added.
        if (power >= 0.6f) {
            final var look = boss.getLookAngle();
            sl.sendParticles(ParticleTypes.END_ROD,
                    boss.getX() + look.x * 0.3, boss.getY() + 2.5, boss.getZ() + look.z * 0.3,
                    6, 0.12, 0.5, 0.12, 0.02);
        }
        if (power >= 1.0f) {
            sl.sendParticles(ParticleTypes.FLASH, boss.getX(), boss.getY() + 1.6, boss.getZ(), 1, 0, 0, 0, 0);
        }
    }

    /**
     * Fire the charged beam (see {@link LightBeam}).
     */
    private static void beam(final AscendantHerobrine boss, final @Nullable LivingEntity target,
            final float reach, final float share) {
        if (!(boss.level() instanceof ServerLevel sl)) return;
        final var look = boss.getLookAngle();
        final Vec3 from = boss.position().add(look.x * 1.3, boss.getBbHeight() * 0.78, look.z * 1.3);
        // Aimed at the target when there is one, otherwise level along the look.
        final Vec3 aim = target != null
                ? target.position().add(0, target.getBbHeight() * 0.55, 0).subtract(from)
                : new Vec3(look.x, 0, look.z);
        // An aim under 0.1 block long falls back to the look vector. Reach defaults to 44 and
        // share to 0.30 when the event gives zero or less.
        LightBeam.loose(boss, from, aim.lengthSqr() < 1.0e-2 ? look : aim,
                reach <= 0 ? 44 : reach, 2.1F, 52, share <= 0 ? 0.30F : share, 4.0F);
        sl.playSound(null, from.x, from.y, from.z, ArtSounds.EXCALIBUR_FIRE.get(),
                SoundSource.HOSTILE, 2.2F, 1.0F);
        sl.sendParticles(ParticleTypes.FLASH, from.x, from.y, from.z, 1, 0, 0, 0, 0);
        sl.sendParticles(ParticleTypes.END_ROD, from.x, from.y, from.z, 48, 0.6, 0.6, 0.6, 0.4);
        sl.sendParticles(ParticleTypes.FLASH, from.x, from.y - 0.3, from.z, 1, 0, 0, 0, 0);
    }

    private static void gateOpen(final AscendantHerobrine boss) {
        // Only a sound and a wide scatter of end rods above the boss; the blades come later from
        // gate_fire.
        if (!(boss.level() instanceof ServerLevel sl)) return;
        sl.playSound(null, boss.getX(), boss.getY() + 1.0, boss.getZ(),
                ArtSounds.GATE_OPEN.get(), SoundSource.HOSTILE, 1.6F, 1.0F);
        sl.sendParticles(ParticleTypes.END_ROD, boss.getX(), boss.getY() + 2.5, boss.getZ(),
                40, 3.5, 1.8, 3.5, 0.03);
    }

    /** The weapons the gate fires; each blade is a copy, the array is never consumed. */
    private static final ItemStack[] TREASURY = {
            new ItemStack(Items.DIAMOND_SWORD),
            new ItemStack(Items.GOLDEN_SWORD),
            new ItemStack(Items.NETHERITE_SWORD),
            new ItemStack(Items.GOLDEN_SWORD),
            new ItemStack(Items.DIAMOND_SWORD),
            new ItemStack(Items.TRIDENT),
            new ItemStack(Items.IRON_SWORD),
            new ItemStack(Items.NETHERITE_AXE),
            new ItemStack(Items.GOLDEN_AXE),
            new ItemStack(Items.TRIDENT),
    };

    private static void gateFire(final AscendantHerobrine boss, final @Nullable LivingEntity target,
            final int count, final float share) {
        if (target == null || !(boss.level() instanceof ServerLevel sl)) return;
        final RandomSource rng = boss.getRandom();
        // The look is flattened so gates spread level with the ground, and right is its horizontal
        // perpendicular.
        final Vec3 look = new Vec3(boss.getLookAngle().x, 0, boss.getLookAngle().z).normalize();
        final Vec3 right = new Vec3(-look.z, 0, look.x);
        // Aim scattered over the target's body rather than one point.
        final Vec3 centre = target.position().add(0, target.getBbHeight() * 0.5, 0);
        final double spread = Math.max(0.5, target.getBbWidth() * 0.45);
        final double tall = Math.max(0.5, target.getBbHeight() * 0.38);
        for (int i = 0; i < count; i++) {
            // Gates in a wide arc above and behind the boss.
            final double side = (rng.nextDouble() * 2 - 1) * 8.0;
            final double up = 2.6 + rng.nextDouble() * 5.4;
            final double back = -1.2 + (rng.nextDouble() * 2 - 1) * 1.6;
            final Vec3 gate = boss.position().add(right.scale(side)).add(look.scale(back)).add(0, up, 0);
            final Vec3 goal = centre.add((rng.nextDouble() * 2 - 1) * spread,
                    (rng.nextDouble() * 2 - 1) * tall, (rng.nextDouble() * 2 - 1) * spread);
            // Each blade gets a copy, so the shared stacks in TREASURY are never handed out or
            // changed.
            GateBlade.loose(boss, gate, goal.subtract(gate),
                    TREASURY[rng.nextInt(TREASURY.length)].copy(), 2.3F, share, 2.0F);
        }
        // The sound plays even when count is zero and no blade was fired.
        sl.playSound(null, boss.getX(), boss.getY() + 2.0, boss.getZ(),
                ArtSounds.GATE_FIRE.get(), SoundSource.HOSTILE, 1.4F, 0.9F + rng.nextFloat() * 0.3F);
    }

    /** Red dust for the marks. */
    private static final DustParticleOptions CRIMSON =
            new DustParticleOptions(new Vector3f(0.9F, 0.05F, 0.05F), 1.5F);

    /** The middle of a target's body. */
    private static Vec3 middle(final LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    /**
     * One jab of the flurry on the victim. The hit sound plays only on every other jab.
     */
    private static void flurry(final AscendantHerobrine boss, final @Nullable LivingEntity target, final int n) {
        if (target == null || !(boss.level() instanceof ServerLevel sl)) return;
        final RandomSource rng = boss.getRandom();
        // Width is floored at 0.4 so thin targets still get a spread; bursts land between 15% and
        // 90% of the body's height.
        final double w = Math.max(0.4, target.getBbWidth() * 0.5);
        final double h = target.getBbHeight();
        // Three bursts per jab, scattered over the body.
        for (int i = 0; i < 3; i++) {
            final double x = target.getX() + (rng.nextDouble() - 0.5) * w * 1.6;
            final double y = target.getY() + h * (0.15 + rng.nextDouble() * 0.75);
            final double z = target.getZ() + (rng.nextDouble() - 0.5) * w * 1.6;
            sl.sendParticles(ParticleTypes.CRIT, x, y, z, 3, 0.12, 0.12, 0.12, 0.25);
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, 2, 0.1, 0.1, 0.1, 0.35);
        }
        // n is the jab index from the event, so even jabs sound and odd ones are silent.
        if (n % 2 == 0) {
            sl.playSound(null, target.getX(), target.getY() + h * 0.5, target.getZ(),
                    ArtSounds.PUNCH_HIT.get(), SoundSource.HOSTILE, 0.8F, 1.1F + rng.nextFloat() * 0.4F);
        }
    }

    /** Strip the target's ward, with shattering glass and a ring of end rods. */
    private static void wardBreak(final AscendantHerobrine boss, final @Nullable LivingEntity target) {
        if (target == null || !(boss.level() instanceof ServerLevel sl)) return;
        // The ward is stripped before any effect, so the effects follow the actual break.
        Wards.strip(target);
        final Vec3 c = middle(target);
        final double w = Math.max(0.6, target.getBbWidth());
        final double h = target.getBbHeight();
        sl.sendParticles(new ItemParticleOption(
                ParticleTypes.ITEM, new ItemStack(Items.LIGHT_BLUE_STAINED_GLASS)),
                c.x, c.y, c.z, 80, w * 0.55, h * 0.4, w * 0.55, 0.5);
        sl.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        // Count 0 makes the offsets a velocity, so the 36 rods fly outward from the ring at 0.36.
        for (int i = 0; i < 36; i++) {
            final double a = Math.TAU * i / 36.0;
            sl.sendParticles(ParticleTypes.END_ROD, c.x + Math.cos(a) * w * 0.5, c.y,
                    c.z + Math.sin(a) * w * 0.5, 0, Math.cos(a) * 0.36, 0.02, Math.sin(a) * 0.36, 1.0);
        }
        sl.playSound(null, c.x, c.y, c.z, ArtSounds.WARD_BREAK.get(), SoundSource.HOSTILE, 1.8F, 1.0F);
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.SHIELD_BREAK, SoundSource.HOSTILE, 1.0F, 0.7F);
    }

    /** The mark: a red ring around the target and a sonic boom. */
    private static void mark(final AscendantHerobrine boss, final @Nullable LivingEntity target) {
        if (target == null || !(boss.level() instanceof ServerLevel sl)) return;
        final Vec3 c = middle(target);
        // Ring radius is three quarters of the width, floored at 0.7: a 0.6-wide target gets 0.7.
        final double radius = Math.max(0.7, target.getBbWidth() * 0.75);
        for (int i = 0; i < 40; i++) {
            final double a = Math.TAU * i / 40.0;
            sl.sendParticles(CRIMSON, c.x + Math.cos(a) * radius, c.y, c.z + Math.sin(a) * radius, 1, 0, 0, 0, 0);
        }
        sl.sendParticles(ParticleTypes.SONIC_BOOM, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        sl.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        sl.playSound(null, c.x, c.y, c.z, ArtSounds.SHOCK_BOOM.get(), SoundSource.HOSTILE, 1.4F, 0.9F);
    }

    /**
     * One toll of the bell: red and soul-fire particles and the bell, growing with each knell.
     */
    private static void toll(final AscendantHerobrine boss, final @Nullable LivingEntity target, final int n) {
        if (target == null || !(boss.level() instanceof ServerLevel sl)) return;
        final Vec3 c = middle(target);
        final double w = Math.max(0.5, target.getBbWidth() * 0.5);
        final double h = target.getBbHeight();
        // Grows with the knell index: n = 0 gives 18 dust, 6 flames and pitch 0.85; n = 3 gives
        // 60, 21 and pitch 1.21.
        sl.sendParticles(CRIMSON, c.x, c.y, c.z, 18 + n * 14, w * 0.6, h * 0.38, w * 0.6, 0.02);
        sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, c.x, c.y, c.z, 6 + n * 5, w * 0.5, h * 0.35, w * 0.5, 0.03);
        sl.playSound(null, c.x, c.y, c.z, ArtSounds.DEATH_BELL.get(), SoundSource.HOSTILE,
                1.5F, 0.85F + n * 0.12F);
    }

    /**
     * The execution: ends the marked target if it is still a valid opponent, and logs the outcome.
     */
    private static void execute(final AscendantHerobrine boss, final @Nullable LivingEntity target) {
        if (target == null || !(boss.level() instanceof ServerLevel sl)) return;
        final Logger log = LogUtils.getLogger();
        // The target may have stopped being an opponent since it was marked.
        if (!AscendantHerobrine.validOpponent(target)) {
            log.info("[execution] {} is no longer an opponent: the fists end on nothing"
                    + " (alive {} invulnerable {})", target.getName().getString(),
                    target.isAlive(), target.isInvulnerable());
            return;
        }
        final Vec3 c = middle(target);
        final double w = Math.max(0.6, target.getBbWidth());
        final double h = target.getBbHeight();
        // Health and ward state are read before Wards.execute so the log shows the state before
        // the blow.
        final float before = target.getHealth();
        final boolean warded = Wards.shielded(target, boss);
        final boolean dead = Wards.execute(target, boss);
        log.info("[execution] {} ({} health, {}): {}", target.getName().getString(), before,
                warded ? "warded" : "not warded", dead ? "ended" : "STILL ALIVE with "
                + target.getHealth());
        // The master brain is told only when the target actually died; the effects below play
        // either way.
        if (dead) boss.brain().master().executed();
        sl.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        sl.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 90, w * 0.5, h * 0.45, w * 0.5, 0.4);
        sl.sendParticles(ParticleTypes.FIREWORK, c.x, c.y, c.z, 80, w * 0.5, h * 0.45, w * 0.5, 0.45);
        sl.sendParticles(CRIMSON, c.x, c.y, c.z, 50, w * 0.55, h * 0.45, w * 0.55, 0.25);
        sl.playSound(null, c.x, c.y, c.z, ArtSounds.DEATH_BELL.get(), SoundSource.HOSTILE, 2.0F, 0.7F);
        sl.playSound(null, c.x, c.y, c.z, ArtSounds.SHOCK_BOOM.get(), SoundSource.HOSTILE, 1.6F, 0.8F);
    }

    /** Release the last stand's hold, with a strong flare. */
    private static void release(final AscendantHerobrine boss) {
        boss.lastStandState().release();
        // Flare at power 2, i.e. 44 dust particles and 22 each of flame and cloud.
        gateFlare(boss, 2.0F);
    }

    private static void spears(final AscendantHerobrine boss, final boolean on) {
        final SpiritArms arms = boss.lastStandState().arms();
        // The arms may be absent; then the toggle is skipped.
        if (arms != null) arms.spears(on);
    }

    private static void spearWave(final AscendantHerobrine boss, final @Nullable LivingEntity target, final int wave) {
        final SpiritArms arms = boss.lastStandState().arms();
        // Needs both spirit arms and a target; otherwise nothing happens.
        if (arms != null && target != null) arms.spearWave(target, wave);
    }

    /** Start the sky barrage, with a rocket launched straight up. */
    private static void skyOpen(final AscendantHerobrine boss) {
        if (!(boss.level() instanceof ServerLevel sl)) return;
        // The barrage handle from SkyBarrage.call is handed to the last-stand state.
        boss.lastStandState().barrageStarted(SkyBarrage.call(boss));
        final Vec3 from = boss.getEyePosition().add(0, 0.6, 0);
        // Fired straight up as the signal for the barrage.
        ArtRocket.loose(boss, from, new Vec3(0, 1, 0), 1.3F, 1.0F);
        sl.playSound(null, from.x, from.y, from.z, SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.HOSTILE, 1.4F, 0.7F);
    }

    /** Load a firework rocket into a held crossbow. */
    private static void rocketLoad(final AscendantHerobrine boss) {
        final ItemStack bow = boss.getMainHandItem();
        // Only a held crossbow is loaded; its charged projectiles are replaced by a single
        // firework rocket.
        if (bow.is(Items.CROSSBOW)) {
            bow.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(new ItemStack(Items.FIREWORK_ROCKET)));
        }
    }

    private static void rocket(final AscendantHerobrine boss, final @Nullable LivingEntity target,
            final float yawOffset, final float speed) {
        if (target == null || !(boss.level() instanceof ServerLevel sl)) return;
        final RandomSource rng = boss.getRandom();
        final Vec3 look = boss.getLookAngle();
        final Vec3 from = boss.getEyePosition().add(look.x * 0.95, -0.38, look.z * 0.95);
        final Vec3 aim = target.position().add(0, target.getBbHeight() * 0.45, 0).subtract(from);
        // The horizontal distance drives the lift, 0.025 per block.
        final double flat = Math.sqrt(aim.x * aim.x + aim.z * aim.z);
        final double t = Math.toRadians(yawOffset);
        final double c = Math.cos(t), s = Math.sin(t);
        // Turned by the yaw offset, lifted a little with range, with some vertical scatter.
        final Vec3 turned = new Vec3(aim.x * c - aim.z * s, aim.y + flat * 0.025 + (rng.nextDouble() - 0.5) * 1.4,
                aim.x * s + aim.z * c);
        // Speed is taken from b as given, with no default.
        ArtRocket.loose(boss, from, turned, speed, 2.3F);
        sl.sendParticles(ParticleTypes.FLAME, from.x, from.y, from.z, 3, 0.04, 0.04, 0.04, 0.03);
        sl.sendParticles(ParticleTypes.SMOKE, from.x, from.y, from.z, 2, 0.05, 0.05, 0.05, 0.01);
    }

    /** A shockwave around the boss: a low cloud ring, a flash and an expanding firework ring. */
    private static void shock(final AscendantHerobrine boss, final float radius) {
        if (!(boss.level() instanceof ServerLevel sl)) return;
        // The radius is floored at 2, so small or zero values still push the ring outward.
        final double r = Math.max(2, radius);
        // Low cloud puffs pushed outward in a ring...
        for (int i = 0; i < 40; i++) {
            final double a = Math.TAU * i / 40.0;
            sl.sendParticles(ParticleTypes.CLOUD, boss.getX() + Math.cos(a) * 0.8, boss.getY() + 0.15,
                    boss.getZ() + Math.sin(a) * 0.8, 0, Math.cos(a) * r * 0.09, 0.03, Math.sin(a) * r * 0.09, 1.0);
        }
        // ...and the detonation: a flash over an expanding ring.
        sl.sendParticles(ParticleTypes.FLASH, boss.getX(), boss.getY() + 0.5, boss.getZ(), 1, 0, 0, 0, 0);
        // The firework ring starts one block out and spreads faster, at r * 0.16.
        for (int i = 0; i < 48; i++) {
            final double a = Math.TAU * i / 48.0;
            sl.sendParticles(ParticleTypes.FIREWORK, boss.getX() + Math.cos(a), boss.getY() + 0.2,
                    boss.getZ() + Math.sin(a), 0, Math.cos(a) * r * 0.16, 0.01, Math.sin(a) * r * 0.16, 1.0);
        }
        sl.sendParticles(ParticleTypes.END_ROD, boss.getX(), boss.getY() + 1.0, boss.getZ(), 30, 0.5, 0.6, 0.5, 0.3);
        sl.playSound(null, boss.getX(), boss.getY() + 1.0, boss.getZ(),
                ArtSounds.SHOCK_BOOM.get(), SoundSource.HOSTILE, 1.8F, 1.0F);
    }

    /** A flare of red dust, flame and cloud over the boss's body, scaled by power. */
    private static void gateFlare(final AscendantHerobrine boss, final float power) {
        if (!(boss.level() instanceof ServerLevel sl)) return;
        // Power 0 gives 16 dust particles and power 1 gives 30; flame and cloud each get half,
        // rounded down.
        final int n = (int) (16 + power * 14);
        sl.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.12F, 0.05F), 2.3F),
                boss.getX(), boss.getY() + 1.0, boss.getZ(), n, 0.55, 0.9, 0.55, 0.02);
        sl.sendParticles(ParticleTypes.FLAME, boss.getX(), boss.getY() + 0.9, boss.getZ(), n / 2, 0.45, 0.8, 0.45, 0.06);
        sl.sendParticles(ParticleTypes.CLOUD, boss.getX(), boss.getY() + 1.1, boss.getZ(), n / 2, 0.5, 0.9, 0.5, 0.05);
        sl.sendParticles(ParticleTypes.FLASH, boss.getX(), boss.getY() + 1.2, boss.getZ(), 1, 0, 0, 0, 0);
    }
}
