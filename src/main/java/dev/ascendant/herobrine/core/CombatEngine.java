package dev.ascendant.herobrine.core;

import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.combat.CombatRegistry;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The fighting loop's heart. Two halves:
 *
 * <p><b>Animation</b> ({@link #start}/{@link #stop}/{@link #tick}) drives any
 * entity — it only touches {@link Combatant}, so mobs move exactly like
 * players. <b>Duels</b> ({@link #detect}) sweep the attacker's striker segment
 * across the tick and test it against each target's bounding box, then resolve
 * the contact as a deflect, clash, guard crush, shield block or hit.
 */
public final class CombatEngine {

    public static final int HIT_STOP = 2;
    public static final int CLASH_STOP = 2;
    /** Freeze the deflector gets on a perfect deflect. */
    public static final int DEFLECT_STOP = 4;
    public static final int BREAK_STOP = 4;
    /** How long a landed deflect opens the deflector's punish window. */
    public static final int RIPOSTE_WINDOW = 14;
    /** Ticks before another step is allowed. */
    public static final int STEP_COOLDOWN = 30;
    /** Ticks a finished step keeps the sword locked. */
    public static final int STEP_SWORD_LOCK = 6;
    public static final int HELD_CLICK = 3;
    /**
     * A negative hitstop means no freeze, a positive one is used as given, and 0 falls back to a
     * value by impact.
     */
    public static int hitStop(Move m) {
        if (m.hitstop < 0) return 0;
        if (m.hitstop > 0) return m.hitstop;
        return switch (m.impact) {
            case LIGHT -> m.heavy ? DEFLECT_STOP : HIT_STOP;
            case HEAVY -> 4;
            case KICK, SWEEP -> 3;
        };
    }

    /** Ticks after an attack ends from which a new attack counts as composed. */
    public static final int COMPOSURE = 4;

    // Per-thread damage latches. CORE_DAMAGE brands our own strikes; ART_DAMAGE marks
    // damage dealt by an art.
    public static final ThreadLocal<Boolean> CORE_DAMAGE = ThreadLocal.withInitial(() -> false);
    public static final ThreadLocal<Boolean> ART_DAMAGE = ThreadLocal.withInitial(() -> false);
    /** Damage multiplier for the vanilla {@code attack()} call a player strike is forwarded to; 0 when unset. */
    public static final ThreadLocal<Float> PLAYER_MULTIPLIER = ThreadLocal.withInitial(() -> 0f);

    private static final Field ATTACK_STRENGTH = ObfuscationReflectionHelper.findField(LivingEntity.class, "attackStrengthTicker");

    private CombatEngine() {}

    // ========= access =========

    public static Combatant get(LivingEntity e) {
        return e.getData(CoreRegistry.COMBATANT.get());
    }

    /**
     * Read the combatant without creating one; {@code null} when the entity has none.
     * Mutating paths use {@link #get}.
     */
    @org.jetbrains.annotations.Nullable
    public static Combatant peek(LivingEntity e) {
        return e.hasData(CoreRegistry.COMBATANT.get())
                ? e.getData(CoreRegistry.COMBATANT.get()) : null;
    }

    /** A player's facing is their look yaw; other entities use the combatant's own facing. */
    public static float facing(LivingEntity e, Combatant c) {
        return e instanceof Player ? e.getYRot() : c.facing;
    }

    /** Players use the player build; everything else the Herobrine build. */
    public static Rig.Build build(LivingEntity e) {
        return e instanceof Player ? Rig.PLAYER : Rig.HEROBRINE;
    }

    /** Moves are authored right-handed; a left-handed player gets them mirrored. */
    public static boolean leftHanded(LivingEntity entity) {
        return entity instanceof Player player && player.getMainArm() == HumanoidArm.LEFT;
    }

    /** A move's pose at time {@code t}, mirrored for handedness and, server-side, adjusted by footwork. */
    public static Pose poseAt(LivingEntity e, Move m, float t) {
        Pose pose = m.sample(t);
        pose = leftHanded(e) ? pose.mirror() : pose;
        Combatant c = peek(e);
        // Footwork is applied only on the server, and only to the move currently playing.
        return e.level().isClientSide || c == null || c.move != m ? pose
                : CombatFootwork.sample(e, c, pose, 1f);
    }

    public static ItemStack weaponForMove(LivingEntity e, Move m) {
        return m.rightSide ? e.getMainHandItem() : e.getOffhandItem();
    }

    public static float reach(LivingEntity e, Move m) {
        ItemStack held = weaponForMove(e, m);
        // A trident used as the weapon reaches 1.35 times the move's reach.
        float tridentReach = m.striker == Striker.WEAPON && held.getItem() instanceof TridentItem ? 1.35f : 1f;
        return m.reach * tridentReach;
    }

    /** The striker segment of a move at time {@code t}, at the entity's current facing. */
    public static Rig.Segment segmentAt(LivingEntity e, Combatant c, Move m, float t) {
        return segmentAt(e, c, m, t, facing(e, c));
    }

    /** The striker segment of a move at time {@code t}, at the given facing. */
    public static Rig.Segment segmentAt(LivingEntity e, Combatant c, Move m, float t, float facing) {
        // A left-handed actor flips which side the striker is on.
        boolean rightArm = m.rightSide ^ leftHanded(e);
        return Rig.striker(poseAt(e, m, t), build(e), m.striker, rightArm, facing, reach(e, m));
    }

    // ========= driving a move =========

    public static void start(LivingEntity e, Move m, int atTick) {
        Combatant c = get(e);
        if (!CombatFootwork.supports(m)) CombatFootwork.clear(e, c);
        // An attack cut short by a new move ends here, so the composure window measures from it.
        long now = e.level().getGameTime();
        if (c.move != null && c.move.kind == Move.Kind.ATTACK) c.lastAttackEnd = now;
        if (m.kind == Move.Kind.ATTACK) {
            // An attack counts as composed after a clean deflect, or when at least COMPOSURE ticks
            // have passed since the last attack ended. Example: lastAttackEnd 100 and now 103
            // gives 3, which is not composed.
            c.composed = c.cleanDeflect || now - c.lastAttackEnd >= COMPOSURE;
            c.cleanDeflect = false;
        }
        c.move = m;
        // The start tick is clamped to [0, length - 1], so a rewind of up to 3 ticks can never
        // start past the last frame.
        c.tick = Math.max(0, Math.min(atTick, m.length - 1)) ;
        c.hitstop = 0;
        c.reactionSide = 0;
        c.buffered = false;
        c.hitIds.clear();
        c.approach = 0;
        c.cancelDelay = 0;
        // An attack started inside the riposte window spends it.
        c.riposte = e instanceof Player && m.kind == Move.Kind.ATTACK && !m.stance()
                && e.level().getGameTime() <= c.riposteUntil;
        if (c.riposte) c.riposteUntil = Long.MIN_VALUE;
        // Mobs take their facing from where they stand when a move starts.
        if (!(e instanceof Player) && m.kind != Move.Kind.REACTION) {
            c.facing = e.getYRot();
        }
        c.prevFacing = c.facing;
        if (m.kind == Move.Kind.ATTACK) {
            c.lastAttack = m;
            c.comboExpire = 0;
        }
        CombatNet.sync(e, c);
        // The tick loop plays the swing sound at hitFrom - 1, which is tick 0 when hitFrom is 1.
        // The loop never checks tick 0, so the sound is played here. This only happens when the
        // move was not started rewound.
        if (!e.level().isClientSide && c.tick == 0 && m.hitFrom == 1 && m.kind == Move.Kind.ATTACK) swingSound(e, m);
    }

    /** Drop back to guard (no move). Leaves the rest of the Combatant intact. */
    public static void stop(LivingEntity e) {
        // peek, not get: an entity without state has nothing to stop.
        Combatant c = peek(e);
        if (c == null) return;
        CombatFootwork.clear(e, c);
        // Footwork is cleared even when no move is playing.
        if (c.move == null) return;           // already guarding — nothing to clear or sync
        c.move = null;
        c.tick = 0;
        c.hitstop = 0;
        c.reactionSide = 0;
        c.buffered = false;
        c.bufferedStep = -1;
        c.riposte = false;
        CombatNet.sync(e, c);
    }

    public static void resetPlayer(ServerPlayer player) {
        // An existing combatant is replaced with a fresh one. The posture bar is reset to 0 either
        // way.
        if (peek(player) != null) {
            Combatant fresh = new Combatant();
            player.setData(CoreRegistry.COMBATANT.get(), fresh);
            CombatNet.sync(player, fresh);
        }
        CombatNet.posture(player, 0);
    }

    private static void end(LivingEntity e, Combatant c) {
        CombatFootwork.clear(e, c);
        Move ended = c.move;
        c.move = null;
        c.tick = 0;
        c.hitstop = 0;
        c.reactionSide = 0;
        c.riposte = false;
        if (ended != null && ended.kind == Move.Kind.ATTACK) {
            // An attack that finishes leaves 8 ticks in which the next swing continues the chain.
            c.comboExpire = 8;
            c.lastAttackEnd = e.level().getGameTime();
        }
        // A finished step locks the sword briefly and drops any buffered swing.
        if (ended != null && ended.kind == Move.Kind.STEP && e instanceof Player) {
            c.swordLock = STEP_SWORD_LOCK;
            c.buffered = false;
        }
        // A buffered step takes precedence over a buffered attack. Both reach start, which syncs
        // on its own. If neither starts a move, the check below still syncs the return to guard.
        if (c.bufferedStep >= 0 && e instanceof ServerPlayer sp) {
            int dir = c.bufferedStep;
            c.bufferedStep = -1;
            playerStep(sp, dir);
        } else if (c.buffered && e instanceof ServerPlayer sp2) {
            c.buffered = false;
            startPlayerAttack(sp2, c, 0, true);
        }
        // A buffered attack that fired above will have synced; only sync the guard-return.
        if (c.move == null) CombatNet.sync(e, c);
    }

    /**
     * The attack a player's swing deals next, by the main-hand weapon class: the chain's
     * next link while the chain is live, otherwise the airborne or opening attack.
     * {@code null} when the weapon class has no opener.
     */
    @Nullable
    public static Move nextAttack(Player p, Combatant c) {
        WeaponClass weapon = WeaponClass.of(p.getMainHandItem());
        if (weapon.opener == null) return null;
        // A chain continues only with the same weapon class that started it, and only while the
        // combo window is open or an attack is still playing.
        boolean continuing = c.lastAttack != null && c.lastAttack.next != null
                && c.chainClass == weapon && (c.comboExpire > 0 || c.attacking());
        // A falling player opens with the airborne attack; a running chain continues instead.
        if (!p.onGround() && !p.isInWater() && weapon.airborne != null
                && p.getDeltaMovement().y < 0.05 && !continuing) return weapon.airborne;
        if (continuing) {
            Move next = Moves.byId(c.lastAttack.next);
            if (next != null) return next;
        }
        return weapon.opener;
    }

    /** Tri-state: {@code null} = drop the click, {@code false} = swing now, {@code true} = hold
     * it in the buffer. */
    @Nullable
    public static Boolean attackGate(Combatant c) {
        // A step never takes a click.
        if (c.move != null && c.move.kind == Move.Kind.STEP) return null;
        // The late part of a sword lock buffers the click; the early part drops it.
        if (c.swordLock > 0) return c.swordLock <= 3 ? Boolean.TRUE : null;
        if (c.move == null) return Boolean.FALSE;
        // A reaction only buffers during its last few ticks.
        if (c.move.kind == Move.Kind.REACTION) return c.tick >= c.move.length - 4 ? Boolean.TRUE : null;
        // true means the click is buffered. It fires from tick once cancellable holds.
        if (!cancellable(c)) return true; // not cancellable yet — wait for the cancel frame
        return false;
    }

    /** May the current move be cancelled this tick (its declared cancel frame + cancel-delay)? */
    public static boolean cancellable(Combatant c) {
        return c.move != null && c.tick >= c.move.cancelFrom + c.cancelDelay;
    }

    /** LMB from the player. Swings at once when the gate allows, otherwise buffers or drops the
     * click; an open riposte window cuts through a sword lock or a late step. */
    public static void playerSwing(ServerPlayer p) {
        if (!p.isAlive() || p.isSpectator() || p.isUsingItem()) return;
        if (CombatRegistry.isWeaponReserved(p)) return;
        Combatant c = get(p);
        long now = p.level().getGameTime();
        // During an open riposte window, a click cuts through any sword lock, and through a step
        // from its tick 3 on.
        if (c.riposteUntil >= now && (c.swordLock > 0 || (c.stepping() && c.tick >= 3))) {
            c.swordLock = 0;
            startPlayerAttack(p, c, rewind(p), false);
            return;
        }
        Boolean gate = attackGate(c);
        if (gate == null) return;
        if (gate) { c.buffered = true; return; }
        startPlayerAttack(p, c, rewind(p), false);
    }

    /** Start the player's next attack. {@code held} marks a buffered click fired later, which
     * never counts as composed. */
    private static void startPlayerAttack(ServerPlayer p, Combatant c, int rewind, boolean held) {
        if (!p.isAlive() || p.isSpectator() || p.isUsingItem()) return;
        if (CombatRegistry.isWeaponReserved(p)) return;
        Move next = nextAttack(p, c);
        if (next == null) return;
        c.chainClass = WeaponClass.of(p.getMainHandItem());
        // Spam meter: swings started in quick succession raise it, a pause resets it.
        long now = p.level().getGameTime();
        // A gap under 8 ticks raises spam by one, up to a cap of 3. A gap of 8 or 9 ticks leaves
        // it unchanged. A gap of 10 or more resets it to 0.
        if (now - c.lastSwingStart < 8) c.spam = Math.min(3, c.spam + 1);
        else if (now - c.lastSwingStart >= 10) c.spam = 0;
        c.lastSwingStart = now;
        start(p, next, rewind);
        // This runs after start because start recomputes composed. A held click must override
        // that.
        if (held) c.composed = false;
        sound(p, SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.5f, 1.25f);
    }

    public static boolean canStep(Combatant c) {
        if (c.stepCooldown > 0) return false;
        if (c.move == null) return true;
        // A reaction can only be stepped out of in its last ticks.
        if (c.move.kind == Move.Kind.REACTION) return c.tick >= c.move.length - 3;
        // An attack can be stepped out of once its hit frames (and any cancel delay) are over.
        if (c.move.kind == Move.Kind.ATTACK) return c.tick > c.move.hitTo + c.cancelDelay;
        return c.move.cancellable(c.tick);
    }

    public static void playerStep(ServerPlayer p, int dir) {
        // dir 0 to 3 matches the four step directions used in applyMotion.
        if (!p.isAlive() || p.isSpectator() || dir < 0 || dir > 3) return;
        // Steps only happen on the ground.
        if (!p.onGround() || p.isPassenger() || p.getAbilities().flying
                || p.isFallFlying() || p.isInWater()) return;
        Combatant c = get(p);
        if (!canStep(c)) {
            // Buffer the step for when the current move opens; reactions do not buffer.
            if (c.move != null && c.move.kind != Move.Kind.REACTION && c.stepCooldown == 0)
                c.bufferedStep = dir;
            return;
        }
        // A step interrupts blocking, drawing or eating.
        if (p.isUsingItem()) p.stopUsingItem();
        c.stepDir = dir;
        c.stepCooldown = STEP_COOLDOWN;
        c.bufferedStep = -1;
        start(p, Moves.step(dir), rewind(p));
    }

    /** Ticks to start a player's move ahead by, from their latency (0–3). */
    public static int rewind(ServerPlayer p) {
        // Latency is in milliseconds, so each 100 ms starts the move one tick ahead. Example: 180
        // ms rounds to 2 ticks. The result is capped at 3.
        return Mth.clamp(Math.round(p.connection.latency() / 100f), 0, 3);
    }

    // ========= per-tick =========

    public static void tick(LivingEntity e) {
        Combatant c = peek(e);
        if (c == null) return;
        if (!e.isAlive()) {
            // A dead combatant drops its move, buffers and riposte.
            boolean acting = c.move != null;
            c.move = null;
            c.tick = 0;
            c.hitstop = 0;
            c.buffered = false;
            c.bufferedStep = -1;
            c.swordLock = 0;
            c.comboExpire = 0;
            c.lastAttack = null;
            c.riposte = false;
            c.riposteUntil = Long.MIN_VALUE;
            c.riposteTarget = -1;
            c.hitIds.clear();
            // Only tell the client when something actually ended.
            if (acting) CombatNet.sync(e, c);
            return;
        }
        if (c.stepCooldown > 0) c.stepCooldown--;
        if (c.comboExpire > 0) c.comboExpire--;
        if (c.flinchImmunity > 0) c.flinchImmunity--;
        if (e instanceof Player p) {
            tickShield(p, c);
            tickPosture(p, c);
        }
        // The lock counts down even when nothing is buffered. A held swing fires on the tick the
        // lock reaches 0, but only when no move is playing.
        if (c.swordLock > 0 && --c.swordLock == 0 && c.buffered && c.move == null
                && e instanceof ServerPlayer sp) {
            c.buffered = false;
            startPlayerAttack(sp, c, 0, true);
        }
        if (c.move == null) return;

        // Hitstop freezes the move. The tick does not advance and nothing is detected until the
        // count runs out.
        if (c.hitstop > 0) {
            c.hitstop--;
            // A mob frozen in an art's blow holds still horizontally.
            if (!(e instanceof Player) && Arts.of(c.move) != null) {
                e.setDeltaMovement(0, e.getDeltaMovement().y, 0);
            }
            return;
        }

        // The tick advances before the hit check, so tick 0 never reaches the checks below. The
        // first frame tested after a start at 0 is tick 1.
        c.tick++;
        Move m = c.move;

        if (!(e instanceof Player)) applyMotion(e, c, m);
        // A staggered mob stands still through the reaction.
        if (e instanceof Mob mob && m == Moves.MOB_STAGGER) {
            mob.getNavigation().stop();
            mob.setZza(0);
            mob.setXxa(0);
            mob.setJumping(false);
        }

        // Resolving a contact can call react on the attacker and swap its move. Every later step
        // compares against the move captured above.
        if (m.hits(c.tick) && e.level() instanceof ServerLevel) {
            detect(e, c, m, c.tick);
        }
        // A resolved hit may have replaced this move.
        if (c.move != m) return;
        if (c.riposte && m.hits(c.tick) && c.tick == m.hitTo && e.level() instanceof ServerLevel rl) {
            seekRiposte(rl, e, c, m);
        }
        if (c.move != m) return;

        // A player's attack that whiffs near a duelist delays its own cancel and costs posture.
        if (e instanceof ServerPlayer sp2 && m.kind == Move.Kind.ATTACK && !m.stance()) {
            // This runs one tick after the last hit frame. An empty hitIds means the swing touched
            // nothing. The 4 extra cancel ticks also push back when a buffered input can fire.
            if (c.tick == m.hitTo + 1 && c.hitIds.isEmpty() && duelistNear(sp2, 4.5)) {
                c.cancelDelay = 4;
                c.record(Combatant.Outcome.WHIFF, sp2.level().getGameTime(), -1);
                addPosture(sp2, c, 6);
            }
        }
        if (m.kind == Move.Kind.ATTACK && c.tick == m.hitFrom - 1) swingSound(e, m);
        if (m.tellAt >= 0 && c.tick == m.tellAt && e.level() instanceof ServerLevel sl) tell(sl, e, c, m);

        // Buffered input fires as soon as the move can be cancelled.
        if (e instanceof ServerPlayer sp3 && cancellable(c)) {
            if (c.bufferedStep >= 0 && canStep(c)) {
                int dir = c.bufferedStep;
                c.bufferedStep = -1;
                playerStep(sp3, dir);
                return;
            }
            if (c.buffered && m.kind != Move.Kind.REACTION) {
                c.buffered = false;
                startPlayerAttack(sp3, c, 0, true);
                return;
            }
        }

        if (c.tick >= m.length) {
            end(e, c);
        }
    }

    /** Turns and moves a non-player along its move: spin, step dash, forward drive and approach. */
    private static void applyMotion(LivingEntity e, Combatant c, Move m) {
        c.prevFacing = c.facing;
        float turn = m.spin(c.tick);
        if (turn != 0) {
            c.facing = Mth.wrapDegrees(c.facing + turn);
            e.setYRot(c.facing);
            e.yBodyRot = c.facing;
            e.setYHeadRot(c.facing);
        }
        float yaw = c.facing * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        if (m.kind == Move.Kind.STEP) {
            // A step only drives motion on ticks 1 to 4. Speed is 0.55 on ticks 1 and 2 and 0.25
            // on ticks 3 and 4.
            if (c.tick > 4) return;
            // 0 forward, 1 back, 2 and 3 sideways
            Vec3 dir = switch (c.stepDir) {
                case 0 -> forward;
                case 1 -> forward.scale(-1);
                // Directions 2 and 3 are forward turned a quarter turn each way.
                case 2 -> new Vec3(forward.z, 0, -forward.x);
                default -> new Vec3(-forward.z, 0, forward.x);
            };
            float speed = c.tick <= 2 ? 0.55f : 0.25f;
            e.setDeltaMovement(dir.x * speed, e.getDeltaMovement().y, dir.z * speed);
            return;
        }
        float f = m.forward(c.tick);
        // Spend the pending approach on the ground before the hit frames.
        if (c.approach > 0 && m.kind == Move.Kind.ATTACK && c.tick < m.hitFrom - 1 && e.onGround()) {
            float step = Math.min(0.24f, c.approach);
            c.approach -= step;
            f += step;
        }
        // When f is 0, horizontal velocity is left as it is.
        if (f != 0) e.setDeltaMovement(forward.x * f, e.getDeltaMovement().y, forward.z * f);
    }

    /** Shield stability regenerates once the shield has been lowered for a second. */
    private static void tickShield(Player p, Combatant c) {
        if (p.isBlocking()) {
            c.shieldRest = 0;
            return;
        }
        // Regeneration starts on the 21st lowered tick. At 2.5 per tick, stability climbs from 0
        // to 100 in 40 ticks.
        if (++c.shieldRest > 20) c.shieldStability = Math.min(100f, c.shieldStability + 2.5f);
    }

    // ========= hit detection =========

    private static void detect(LivingEntity a, Combatant c, Move m, int tick) {
        // The search box is at least 4.5 wide, and wider for a burst: a burst of 5 searches 6.5.
        double range = Math.max(4.5, m.burst + 1.5);
        List<LivingEntity> nearby = a.level().getEntitiesOfClass(LivingEntity.class,
                a.getBoundingBox().inflate(range),
                t -> canTarget(a, t) && !c.hitIds.contains(t.getId()));
        if (nearby.isEmpty()) return;

        // A burst strikes everything within its horizontal radius of the attacker, level with its body.
        if (m.burst > 0) {
            Vec3 centre = a.position();
            for (LivingEntity t : nearby) {
                // hitIds can grow while earlier targets resolve, so it is checked again here.
                if (c.hitIds.contains(t.getId())) continue;
                AABB box = t.getBoundingBox();
                double nx = Mth.clamp(centre.x, box.minX, box.maxX);
                double nz = Mth.clamp(centre.z, box.minZ, box.maxZ);
                // The box's horizontally nearest point must lie within the burst radius. The box
                // must also overlap a band from 0.5 below the attacker's feet to 2.4 above them.
                if (Math.hypot(nx - centre.x, nz - centre.z) > m.burst
                        || box.maxY < a.getY() - 0.5 || box.minY > a.getY() + 2.4) continue;
                Vec3 at = new Vec3(nx, Mth.clamp(a.getY() + 1.0, box.minY, box.maxY), nz);
                c.hitIds.add(t.getId());
                resolve(a, c, m, t, at);
                if (c.move != m) return;
            }
            // A burst-only move has no blade sweep to fall back on.
            if (m.striker != Striker.WEAPON || m.reach <= 0) return;
        }

        Vec3 end = a.position();
        Vec3 start = new Vec3(a.xo, a.yo, a.zo);
        // A jump of more than 4 blocks in one tick (16 is the squared distance) counts as a
        // teleport or spawn, so the sweep starts at the current position.
        if (start.distanceToSqr(end) > 16) start = end;   // teleport/spawn — never sweep across it
        // A spinning move turns the body across the tick, so the sweep interpolates the facing too.
        boolean spins = m.spinning();
        float fromF = spins ? c.prevFacing : facing(a, c);
        float toF = facing(a, c);
        // The sweep's first segment is the previous tick's pose at the starting facing. Each
        // sub-step then tests against the one before it.
        Rig.Segment prev = segmentAt(a, c, m, tick - 1, fromF);
        Vec3 before = start;
        final int sweep = 8;
        // The tick is split into eight sub-steps so a fast blade cannot pass through a thin box
        // between two samples. Each sub-step samples the pose at a fraction of the tick. Example:
        // on tick 5 with k = 2, f = 0.25, so the pose is taken at t = 4.25 and the position a
        // quarter of the way from the previous position.
        for (int k = 1; k <= sweep; k++) {
            float f = k / (float) sweep;
            Rig.Segment seg = segmentAt(a, c, m, tick - 1 + f, Mth.rotLerp(f, fromF, toF));
            Vec3 origin = start.lerp(end, f);
            Vec3 prevRoot = world(before, prev.root());
            Vec3 prevTip = world(before, prev.tip());
            Vec3 nowRoot = world(origin, seg.root());
            Vec3 nowTip = world(origin, seg.tip());
            before = origin;
            for (LivingEntity t : nearby) {
                if (c.hitIds.contains(t.getId())) continue;
                // the current blade, the tip's path, the blade's mid-line path and the root's path
                Vec3 at = contact(t.getBoundingBox().inflate(seg.radius() + HURTBOX_APRON),
                        nowRoot, nowTip, prevTip, nowTip,
                        prevRoot.lerp(prevTip, 0.5), nowRoot.lerp(nowTip, 0.5),
                        prevRoot, nowRoot);
                // A contact hidden behind a block is skipped without marking the target, so a
                // later sub-step or tick can still land on it.
                if (at == null || !clearPath(a, at)) continue;
                c.hitIds.add(t.getId());
                // a low strike passes under an airborne target
                if (m.low && t.getY() - a.getY() > 0.45 && !t.onGround()) {
                    exchange(a, c, t, peek(t), Combatant.Outcome.DODGED, m);
                    continue;
                }
                resolve(a, c, m, t, at);
                // A resolved hit may have redirected the attacker; stop sweeping the abandoned move.
                if (c.move != m) return;
            }
            prev = seg;
        }
    }

    private static Vec3 world(Vec3 origin, Vector3f local) {
        return origin.add(local.x, local.y, local.z);
    }

    /** Extra margin around a target's box beyond the striker's own radius. */
    private static final double HURTBOX_APRON = 0.08;

    /** The first point where one of the given segments (consecutive pairs) meets the box, or {@code null}. */
    @Nullable
    private static net.minecraft.world.phys.Vec3 contact(net.minecraft.world.phys.AABB bb, net.minecraft.world.phys.Vec3... segs) {
        // Arguments are read as (from, to) pairs, and a trailing odd argument is ignored. The
        // result is the first pair that touches, in argument order, not the nearest point.
        for (int i = 0; i + 1 < segs.length; i += 2) {
            Vec3 from = segs[i];
            Vec3 to = segs[i + 1];
            if (bb.contains(from)) return from;
            if (bb.contains(to)) return to;
            java.util.Optional<Vec3> hit = bb.clip(from, to);
            if (hit.isPresent()) return hit.get();
        }
        return null;
    }

    /** No block collider lies between the attacker's eyes and the contact point. */
    private static boolean clearPath(LivingEntity a, Vec3 at) {
        return a.level().clip(new net.minecraft.world.level.ClipContext(
                a.getEyePosition(), at,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, a)).getType()
                == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    public static boolean canTarget(LivingEntity a, LivingEntity t) {
        // Creative players, marker armor stands, allies, fellow passengers and the attacker's own
        // pets are never targets.
        if (t == a || !t.isAlive() || t.isSpectator() || !t.isAttackable()) return false;
        // an invulnerable target is only open to a duelist that breaks its ward
        if (t.isInvulnerable() && !(a instanceof Duelist breaker && breaker.breaksWards(t))) return false;
        if (t instanceof Player tp && tp.isCreative()) return false;
        if (t instanceof ArmorStand stand && stand.isMarker()) return false;
        if (a.isAlliedTo(t) || t.isPassengerOfSameVehicle(a)) return false;
        if (t instanceof OwnableEntity owned && owned.getOwner() == a) return false;
        return !(a instanceof Duelist duelist) || duelist.mayStrike(t);
    }

    // ========= resolution =========

    private static void resolve(LivingEntity a, Combatant ac, Move am, LivingEntity d, Vec3 contact) {
        Combatant dc = peek(d);
        Move dm = dc == null ? null : dc.move;
        int dt = dc == null ? 0 : dc.tick;
        ServerLevel level = (ServerLevel) a.level();
        long now = level.getGameTime();
        Vec3 momentum = strikeTravel(a, ac, am);
        // A riposte against its marked target cannot be defended.
        if (riposteTarget(ac, d)) {
            if (d instanceof Player dp && dp.isUsingItem()) dp.stopUsingItem();
            hit(a, ac, am, d, dc, contact);
            return;
        }
        // Mikiri: stepping into a thrust, any way but backwards, deflects it.
        if (am.thrust && dm != null && dm.kind == Move.Kind.STEP && dm.invulnerable(dt) && dc.stepDir != 1) {
            react(a, ac, Moves.DEFLECTED, momentum.scale(-1));
            ac.hitstop = 5;
            dc.hitstop = 4;
            if (d instanceof Player) {
                dc.riposteUntil = now + RIPOSTE_WINDOW + 2;
                dc.riposteTarget = a.getId();
            }
            push(a, d, 0.4f);
            spark(level, contact, 16, true);
            sound(d, SoundEvents.BELL_BLOCK, 0.8f, 1.5f);
            sound(d, SoundEvents.ANVIL_LAND, 0.4f, 1.8f);
            exchange(a, ac, d, dc, Combatant.Outcome.MIKIRI, am);
            CombatNet.fx(a, d, 5, contact);
            CombatNet.sync(d, dc);
            CombatNet.sync(a, ac);
            return;
        }
        // Invulnerable frames dodge with no hitstop on either side.
        if (dm != null && dm.invulnerable(dt)) {
            exchange(a, ac, d, dc, Combatant.Outcome.DODGED, am);
            level.sendParticles(ParticleTypes.CLOUD, contact.x, contact.y, contact.z, 3, 0.1, 0.1, 0.1, 0.01);
            sound(d, SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.6f, 1.6f);
            return;
        }
        // Some duelist strikes overpower any defence short of a perfect deflect.
        boolean overpowered = a instanceof Duelist driver
                && dc != null && dm != null && !perfectNow(d, dm, dc, dt) && driver.overpowers(am, d, dc);
        // A parry needs the attacker within 80 degrees of the defender's facing.
        if (!overpowered && am.parryable && dm != null && dm.defends(dt) && faces(d, dc, a, 80f)) {
            boolean perfect = perfectNow(d, dm, dc, dt);
            // A heavy strike crushes a light guard that did not deflect it.
            if (am.heavy && !dm.heavy && !perfect) {
                react(d, dc, Moves.GUARD_CRUSH, momentum);
                push(d, a, 0.55f);
                ac.hitstop = 3;
                dc.hitstop = 3;
                spark(level, contact, 6, false);
                sound(d, ArtSounds.SWORD_CLASH.get(), 0.9f, 0.78f);
                if (d instanceof Player dp) addPosture(dp, dc, 20);
                exchange(a, ac, d, dc, Combatant.Outcome.GUARD_CRUSHED, am);
                CombatNet.fx(a, d, 1, contact);
                CombatNet.sync(a, ac);
                CombatNet.sync(d, dc);
                return;
            }
            if (perfect) {
                // On an onward press, the defender's current move will not strike the attacker
                // back, and no riposte opens.
                boolean onward = a instanceof Duelist duelist && duelist.pressesOn(am);
                react(a, ac, onward ? Moves.BOUNCE : a instanceof Player ? Moves.REBUFFED : Moves.DEFLECTED,
                        momentum.scale(-1));
                dc.hitstop = DEFLECT_STOP;
                ac.hitstop = onward ? 4 : 5;
                dc.spam = 0;
                dc.cleanDeflect = true;
                lightChain(dc);
                if (onward) dc.hitIds.add(a.getId());
                if (!onward && d instanceof Player) {
                    // The riposte flag is set right away only if the defender is mid-attack.
                    // Otherwise the window lets its next attack start as a riposte.
                    dc.riposte = dc.move != null && dc.move.kind == Move.Kind.ATTACK && !dc.move.stance();
                    dc.riposteUntil = now + RIPOSTE_WINDOW;
                    dc.riposteTarget = a.getId();
                }
                // Consecutive deflects within two seconds ring higher.
                ac.deflectChain = now - ac.deflectChainAt < 40 ? ac.deflectChain + 1 : 1;
                ac.deflectChainAt = now;
                float pitch = Math.min(2f, 1.5f * (float) Math.pow(2.0, (ac.deflectChain - 1) / 12.0));
                push(a, d, 0.35f);
                // The spark count grows from 16 to 28 over the first four deflects of a chain.
                spark(level, contact, 12 + 4 * Math.min(4, ac.deflectChain), true);
                sound(d, SoundEvents.BELL_BLOCK, 0.8f, pitch);
                sound(d, ArtSounds.SWORD_CLASH.get(), 0.8f, 1.18f);
                if (a instanceof Player ap) addPosture(ap, ac, 15);
                exchange(a, ac, d, dc, Combatant.Outcome.DEFLECTED, am);
                CombatNet.fx(a, d, 2, contact);
                CombatNet.sync(d, dc);
                CombatNet.sync(a, ac);
                return;
            }
            // A plain parry: both sides recoil.
            lightChain(dc);
            react(a, ac, Moves.RECOIL, momentum.scale(-1));
            react(d, dc, Moves.RECOIL, momentum);
            ac.hitstop = CLASH_STOP;
            dc.hitstop = CLASH_STOP;
            push(a, d, 0.35f);
            push(d, a, 0.35f);
            spark(level, contact, 6, false);
            sound(d, ArtSounds.SWORD_CLASH.get(), 0.85f, 0.95f + d.getRandom().nextFloat() * 0.1f);
            sound(d, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.5f, 0.8f);
            if (a instanceof Player ap) addPosture(ap, ac, 12);
            if (d instanceof Player dp) addPosture(dp, dc, 12);
            exchange(a, ac, d, dc, Combatant.Outcome.CLASH, am);
            CombatNet.fx(a, d, 1, contact);
            CombatNet.sync(a, ac);
            CombatNet.sync(d, dc);
            return;
        }
        // The shield only counts when it faces the attacker. An unfaced shield falls through to a
        // plain hit.
        if (d instanceof Player dp && dp.isBlocking() && shieldFaces(dp, a)) {
            if (am.breaksShield) {
                breakShield(dp, get(dp), a, contact, am.breakPush);
                exchange(a, ac, d, get(dp), Combatant.Outcome.SHIELD_BROKEN, am);
                ac.hitstop = 4;
                CombatNet.sync(a, ac);
                return;
            }
            if (am.blockable) {
                Combatant sc = get(dp);
                sc.shieldStability -= am.shieldDamage;
                sc.shieldRest = 0;
                ItemStack shield = dp.getUseItem();
                EquipmentSlot slot = dp.getUsedItemHand() == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND
                        : EquipmentSlot.OFFHAND;
                // Example: a strike of 7 damage costs the shield 1 + floor(7 / 3) = 3 durability.
                if (!shield.isEmpty()) shield.hurtAndBreak(1 + Mth.floor(am.damage / 3f), dp, slot);
                sound(dp, SoundEvents.SHIELD_BLOCK, 0.9f, 0.9f + dp.getRandom().nextFloat() * 0.2f);
                level.sendParticles(ParticleTypes.POOF, contact.x, contact.y, contact.z, 3, 0.08, 0.08, 0.08, 0.02);
                push(dp, a, 0.22f);
                ac.hitstop = 1;
                sc.hitstop = Math.max(sc.hitstop, 1);
                // Stability at or below 0 breaks the shield. breakShield then resets stability to
                // 55.
                if (sc.shieldStability <= 0) {
                    breakShield(dp, sc, a, contact, am.breakPush);
                    exchange(a, ac, d, sc, Combatant.Outcome.SHIELD_BROKEN, am);
                } else {
                    exchange(a, ac, d, sc, Combatant.Outcome.BLOCKED, am);
                }
                CombatNet.sync(a, ac);
                return;
            }
            // an unblockable strike drops the shield and lands
            dp.stopUsingItem();
        }
        hit(a, ac, am, d, dc, contact);
    }

    private static void hit(LivingEntity a, Combatant ac, Move am, LivingEntity d, @Nullable Combatant dc, Vec3 contact) {
        ServerLevel level = (ServerLevel) a.level();
        boolean riposte = riposteTarget(ac, d);
        if (!(d instanceof Player) && a instanceof Duelist breaker && breaker.breaksWards(d) && Wards.shielded(d, a)) {
            Wards.strip(d);
        }
        float before = d.getHealth();
        // Clearing invulnerableTime keeps vanilla's post-hurt cooldown from swallowing blows that
        // land in quick succession.
        d.invulnerableTime = 0;
        // A riposte deals 1.5 times the damage and adds one tick of hitstop.
        float bonus = riposte ? 1.5f : 1f;
        if (a instanceof ServerPlayer p) {
            playerAttack(p, d, am.damage * bonus);
        } else {
            CORE_DAMAGE.set(true);
            ART_DAMAGE.set(Arts.of(am) != null);
            boolean hurt = false;
            // Example: against 200 max health, a fraction of 0.1 and 8 base damage deal max(8, 20)
            // = 20, or 30 on a riposte.
            if (am.fraction > 0 && !(d instanceof Player)) {
                // The first two branches clear both latches in their own finally blocks. Only the
                // last branch clears them here.
                hurt = ultimateHurt(d, a, a, Math.max(am.damage, d.getMaxHealth() * am.fraction) * bonus);
            } else if (a instanceof Duelist piercer && piercer.piercesArmor(d)) {
                hurt = pierceHurt(d, a, am.damage * bonus);
            } else {
                float scale = a instanceof Duelist weigher ? weigher.damageScale(d) : 1f;
                try {
                    hurt = d.hurt(a.damageSources().mobAttack(a), am.damage * bonus * scale);
                } finally {
                    CORE_DAMAGE.set(false);
                    ART_DAMAGE.set(false);
                }
            }
            if (!hurt && Arts.of(am) != null) {
                LogUtils.getLogger().info("[art] {} did not hurt {}: hurt()=false health {} invulnerable {} blocking {}",
                        am.id, d.getName().getString(), d.getHealth(), d.invulnerableTime,
                        d instanceof Player pl && pl.isBlocking());
            }
        }
        // Whether the blow landed is judged by the health drop, because the player path returns no
        // result.
        boolean landed = d.getHealth() < before || !d.isAlive();
        if (!landed && !(d instanceof Player) && a instanceof Duelist refuser) refuser.onBlowRefused(d);
        if (!landed) {
            if (Arts.of(am) != null) {
                LogUtils.getLogger().info("[art] {} struck {} but its health did not drop ({} -> {})",
                        am.id, d.getName().getString(), before, d.getHealth());
            }
            return;
        }
        int stop = hitStop(am) + (riposte ? 1 : 0);
        if (riposte) {
            ac.riposte = false;
            ac.riposteUntil = Long.MIN_VALUE;
            ac.riposteTarget = -1;
            sound(d, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.8f);
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, contact.x, contact.y, contact.z, 12, 0.2, 0.2, 0.2, 0.3);
        }
        ac.hitstop = stop;
        boolean interrupted = false;
        // Only players, duelists and entities that already have a combatant get a reaction,
        // posture and an exchange record.
        if (dc != null || d instanceof Player || d instanceof Duelist) {
            Combatant receiver = dc != null ? dc : get(d);
            boolean armored = receiver.move != null && receiver.move.armored(receiver.tick);
            boolean allowed = !(d instanceof Duelist duelist) || duelist.canBeInterrupted(am, receiver);
            Move reaction = Moves.reactionFor(am.impact);
            // a reaction already playing that outlasts this one is left alone
            boolean longer = receiver.reacting() && receiver.move.length - receiver.tick >= reaction.length;
            if (!armored && allowed && !longer && receiver.flinchImmunity == 0 && d.isAlive()) {
                // More than four flinches within 50 ticks grant a short immunity.
                long now = level.getGameTime();
                // The flinch count resets once 50 ticks have passed since the window opened. The
                // fifth flinch in a window still reacts and also grants 24 ticks of immunity.
                if (now - receiver.flinchWindow > 50) {
                    receiver.flinchWindow = now;
                    receiver.flinchCount = 0;
                }
                if (++receiver.flinchCount > 4) receiver.flinchImmunity = 24;
                react(d, receiver, reaction, strikeTravel(a, ac, am));
                // The receiver is frozen one tick longer than the attacker, so the attacker moves
                // again first.
                receiver.hitstop = stop + 1;
                if (d instanceof Duelist graced) {
                    receiver.flinchImmunity = Math.max(receiver.flinchImmunity, graced.flinchGrace());
                }
                interrupted = true;
            }
            exchange(a, ac, d, receiver,
                    riposte ? Combatant.Outcome.RIPOSTE : armored ? Combatant.Outcome.ARMORED : Combatant.Outcome.HIT,
                    am);
            if (interrupted) CombatNet.sync(d, receiver);
            if (d instanceof Player dp) {
                // A move's own posture value wins when it is 0 or more. Otherwise a light strike
                // costs 10 and anything else 18.
                addPosture(dp, receiver, am.posture >= 0 ? am.posture : am.impact == Move.Impact.LIGHT ? 10f : 18f);
            }
        }
        if (am.knockback != 0) push(d, a, am.knockback);
        level.sendParticles(ParticleTypes.CRIT, contact.x, contact.y, contact.z, 6, 0.15, 0.15, 0.15, 0.15);
        if (Arts.of(am) != null) {
            // only the first few victims of an art are voiced
            if (ac.hitIds.size() <= 3) {
                sound(d, am.striker == Striker.WEAPON ? ArtSounds.SWORD_HIT.get()
                        : am.impact == Move.Impact.HEAVY ? ArtSounds.PUNCH_HIT_HEAVY.get() : ArtSounds.PUNCH_HIT.get(),
                        1f, 0.95f + a.getRandom().nextFloat() * 0.1f);
            }
        } else if (!(a instanceof Player)) {
            sound(d, am.impact == Move.Impact.KICK ? SoundEvents.PLAYER_ATTACK_KNOCKBACK
                    : SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 1f);
        }
        CombatNet.fx(a, d, riposte ? 4 : 0, contact);
        CombatNet.sync(a, ac);
    }

    /**
     * Magic damage that ignores armor; if it took off less than 40% of the amount, a second
     * mob-attack hit follows. True when the victim lost health or died.
     */
    public static boolean ultimateHurt(LivingEntity victim, @Nullable LivingEntity master, Entity direct, float amount) {
        float before = victim.getHealth();
        DamageSource magic = master != null ? victim.damageSources().indirectMagic(direct, master)
                : victim.damageSources().magic();
        victim.invulnerableTime = 0;
        CORE_DAMAGE.set(true);
        ART_DAMAGE.set(true);
        try {
            victim.hurt(magic, amount);
            // Example: with amount 10 and health 20 before, a second hit follows if health is
            // still above 16 after the magic hit.
            if (victim.isAlive() && victim.getHealth() > before - amount * 0.4f) {
                victim.invulnerableTime = 0;
                victim.hurt(master != null ? victim.damageSources().mobAttack(master) : magic, amount);
            }
        } finally {
            CORE_DAMAGE.set(false);
            ART_DAMAGE.set(false);
        }
        return victim.getHealth() < before || !victim.isAlive();
    }

    /** Armor-piercing magic damage, falling back to a mob attack if it did not land. */
    public static boolean pierceHurt(LivingEntity victim, LivingEntity attacker, float amount) {
        float before = victim.getHealth();
        CORE_DAMAGE.set(true);
        ART_DAMAGE.set(true);
        boolean hurt;
        try {
            hurt = victim.hurt(victim.damageSources().indirectMagic(attacker, attacker), amount);
            // The mob-attack fallback runs when the magic hit was refused, or when a living victim
            // lost no health.
            if (!hurt || victim.isAlive() && victim.getHealth() >= before) {
                victim.invulnerableTime = 0;
                hurt = victim.hurt(attacker.damageSources().mobAttack(attacker), amount);
            }
        } finally {
            CORE_DAMAGE.set(false);
            ART_DAMAGE.set(false);
        }
        return hurt;
    }

    /** Forwards a player's strike to the vanilla attack at full attack strength. */
    private static void playerAttack(ServerPlayer p, LivingEntity target, float multiplier) {
        try {
            // A high attack strength ticker makes the vanilla attack count as fully charged.
            ATTACK_STRENGTH.setInt(p, 1000);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        PLAYER_MULTIPLIER.set(multiplier);
        try {
            p.attack(target);
        } finally {
            // The multiplier is reset even if attack throws, so a later attack on this thread
            // reads 0.
            PLAYER_MULTIPLIER.set(0f);
        }
    }

    private static void breakShield(Player p, Combatant pc, LivingEntity from, Vec3 contact, float pushStrength) {
        if (p.isBlocking() || p.isUsingItem()) p.disableShield();
        // A broken shield comes back at 55 stability, not full.
        pc.shieldStability = 55f;
        react(p, pc, Moves.KNOCKED);
        push(p, from, pushStrength);
        ServerLevel level = (ServerLevel) p.level();
        level.sendParticles(ParticleTypes.CRIT, contact.x, contact.y, contact.z, 12, 0.2, 0.2, 0.2, 0.25);
        sound(p, SoundEvents.SHIELD_BREAK, 1f, 0.9f);
        CombatNet.fx(from, p, 3, contact);
        CombatNet.sync(p, pc);
    }

    private static void react(LivingEntity e, @Nullable Combatant c, Move reaction) {
        react(e, c, reaction, Vec3.ZERO);
    }

    /** The defender flings the attacker back, deflected. */
    public static void throwAside(LivingEntity defender, LivingEntity attacker) {
        if (!(defender.level() instanceof ServerLevel level)) return;
        Combatant ac = get(attacker);
        Vec3 away = attacker.position().subtract(defender.position()).multiply(1, 0, 1);
        // When the two stand on the same spot, the attacker is flung along +Z.
        if (away.lengthSqr() < 1e-6) away = new Vec3(0, 0, 1);
        react(attacker, ac, attacker instanceof Player ? Moves.REBUFFED : Moves.DEFLECTED, away.normalize());
        ac.hitstop = 6;
        push(attacker, defender, 0.9f);
        Vec3 contact = defender.getEyePosition().add(attacker.getEyePosition()).scale(0.5);
        spark(level, contact, 20, true);
        sound(attacker, SoundEvents.BELL_BLOCK, 0.9f, 0.6f);
        CombatNet.fx(defender, attacker, 2, contact);
        CombatNet.sync(attacker, ac);
    }

    /** Put the entity into a reaction; the side it reels to comes from the strike's momentum. */
    private static void react(LivingEntity e, @Nullable Combatant c, Move reaction, Vec3 momentum) {
        Combatant state = c != null ? c : get(e);
        if (state.move != null && state.move.kind == Move.Kind.ATTACK) {
            state.lastAttackEnd = e.level().getGameTime();
        }
        if (!(e instanceof Player)) state.facing = e.getYRot();
        float yaw = facing(e, state) * Mth.DEG_TO_RAD;
        // With forward at (-sin, 0, cos), this is the entity's left. reactionSide runs from -1 to
        // 1 and is positive when the strike travels toward the left. A near-zero momentum gives 0.
        Vec3 left = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
        state.reactionSide = momentum.lengthSqr() < 1e-10 ? 0f
                : (float) Mth.clamp(momentum.normalize().dot(left), -1.0, 1.0);
        state.move = reaction;
        state.tick = 0;
        state.buffered = false;
        state.bufferedStep = -1;
        state.hitIds.clear();
        state.approach = 0;
        state.riposte = false;
    }

    /** How far the striker tip travelled over the last quarter tick. */
    private static Vec3 strikeTravel(LivingEntity attacker, Combatant state, Move move) {
        // The start is clamped at 0, so on tick 0 both samples match and the travel is zero.
        Vector3f before = segmentAt(attacker, state, move, Math.max(0f, state.tick - 0.25f)).tip();
        Vector3f after = segmentAt(attacker, state, move, state.tick).tip();
        return new Vec3(after.x - before.x, after.y - before.y, after.z - before.z);
    }

    private static boolean riposteTarget(Combatant state, LivingEntity receiver) {
        return state.riposte && state.riposteTarget == receiver.getId();
    }

    /** Record the outcome on both sides and notify any duelist involved. */
    private static void exchange(LivingEntity a, Combatant ac, LivingEntity d, @Nullable Combatant dc,
            Combatant.Outcome outcome, Move move) {
        long now = a.level().getGameTime();
        ac.record(outcome, now, d.getId());
        // The defender records a deflect as PARRIED. Every other outcome is recorded the same on
        // both sides.
        if (dc != null) dc.record(receiverView(outcome), now, a.getId());
        if (a instanceof Duelist attacker) attacker.onExchange(outcome, d, move);
        if (d instanceof Duelist defender) defender.onExchange(receiverView(outcome), a, move);
    }

    /** A defence breaks a chain whose next link is heavy. */
    private static void lightChain(@Nullable Combatant c) {
        // Clearing lastAttack makes the next swing start from the opener.
        if (c == null || c.move == null || c.move.next == null) return;
        Move next = Moves.byId(c.move.next);
        if (next != null && next.heavy) c.lastAttack = null;
    }

    private static Combatant.Outcome receiverView(Combatant.Outcome outcome) {
        return outcome == Combatant.Outcome.DEFLECTED ? Combatant.Outcome.PARRIED : outcome;
    }

    /** Is the defender inside its perfect window? A player's window needs composure and shrinks with spam. */
    private static boolean perfectNow(LivingEntity d, Move dm, Combatant dc, int dt) {
        // The window runs from perfectFrom to perfectTo minus spam. Example: perfectFrom 2,
        // perfectTo 6 and spam 3 leave only ticks 2 and 3. A negative perfectFrom means the move
        // has no perfect window.
        if (d instanceof Player && !dc.composed) return false;
        int shrink = d instanceof Player ? dc.spam : 0;
        return dm.perfectFrom >= 0 && dt >= dm.perfectFrom && dt <= dm.perfectTo - shrink;
    }

    /** On a riposte's last hit frame, strike the marked target if it is close, faced and in sight. */
    private static void seekRiposte(ServerLevel level, LivingEntity e, Combatant c, Move m) {
        // A riposte seek reaches 3.4 blocks, needs the target within 75 degrees of facing and
        // needs a clear line to its eyes.
        if (!(level.getEntity(c.riposteTarget) instanceof LivingEntity target)) return;
        if (!canTarget(e, target) || c.hitIds.contains(target.getId()) || e.distanceTo(target) > 3.4f
                || !faces(e, c, target, 75f)) return;
        if (!clearPath(e, target.getEyePosition())) return;
        c.hitIds.add(target.getId());
        resolve(e, c, m, target, e.getEyePosition().lerp(target.getEyePosition(), 0.6));
    }

    private static boolean duelistNear(Player p, double radius) {
        return !p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(radius),
                e -> e instanceof Duelist && e.isAlive()).isEmpty();
    }

    // ========= posture =========

    /** A full posture bar guard-crushes the player and drops it back to 30. */
    public static void addPosture(Player p, Combatant c, float amount) {
        // Creative players and non-positive amounts leave posture untouched.
        if (amount <= 0 || p.isCreative()) return;
        c.posture = Math.min(100f, c.posture + amount);
        c.postureRest = 0;
        if (c.posture >= 100f) {
            c.posture = 30f;
            react(p, c, Moves.GUARD_CRUSH);
            c.hitstop = 3;
            sound(p, SoundEvents.ANVIL_LAND, 0.7f, 0.6f);
            CombatNet.sync(p, c);
        }
        if (p instanceof ServerPlayer sp) CombatNet.posture(sp, c.posture);
    }

    /** Posture drains after a second of rest, faster while idle. */
    private static void tickPosture(Player p, Combatant c) {
        // Posture drains from the 21st tick of rest: 2.5 per tick while idle and 1 per tick during
        // a move. The client hears about it every 5 ticks, and whenever it reaches 0.
        if (c.posture <= 0 || ++c.postureRest <= 20) return;
        c.posture = Math.max(0f, c.posture - (c.move == null ? 2.5f : 1f));
        if (p instanceof ServerPlayer sp && (c.posture == 0 || p.tickCount % 5 == 0)) {
            CombatNet.posture(sp, c.posture);
        }
    }

    /**
     * A vanilla melee hit on a player mid-move: dodged during invulnerable frames, parried
     * (staggering the attacker) while defending and facing it. True when the hit was intercepted.
     */
    public static boolean interceptVanillaMelee(ServerPlayer p, LivingEntity attacker) {
        Combatant c = peek(p);
        if (c == null || c.move == null) return false;
        ServerLevel level = p.serverLevel();
        Vec3 at = p.getEyePosition().lerp(attacker.getEyePosition(), 0.5);
        if (c.move.invulnerable(c.tick)) {
            level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 3, 0.1, 0.1, 0.1, 0.01);
            c.record(Combatant.Outcome.DODGED, level.getGameTime(), attacker.getId());
            return true;
        }
        if (c.move.defends(c.tick) && faces(p, c, attacker, 80f)) {
            Combatant ac = get(attacker);
            ac.facing = attacker.getYRot();
            react(attacker, ac, Moves.MOB_STAGGER);
            CombatNet.sync(attacker, ac);
            push(attacker, p, 0.7f);
            c.hitstop = 2;
            spark(level, at, c.move.perfect(c.tick) ? 12 : 7, c.move.perfect(c.tick));
            sound(p, SoundEvents.ANVIL_LAND, 0.45f, 1.9f);
            c.record(Combatant.Outcome.PARRIED, level.getGameTime(), attacker.getId());
            CombatNet.fx(attacker, p, 2, at);
            CombatNet.sync(p, c);
            return true;
        }
        return false;
    }

    public static boolean isDisarmed(LivingEntity attacker) {
        Combatant c = peek(attacker);
        return c != null && c.move != null && c.move.kind == Move.Kind.REACTION;
    }

    // ========= geometry and effects =========

    /** Is {@code other} within {@code degrees} of the horizontal facing of {@code self}? */
    public static boolean faces(LivingEntity self, @Nullable Combatant c, LivingEntity other, float degrees) {
        float yaw = (!(self instanceof Player) && c != null ? c.facing : self.getYRot()) * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 to = new Vec3(other.getX() - self.getX(), 0, other.getZ() - self.getZ());
        // A target on the same spot always counts as faced.
        if (to.lengthSqr() < 0.0001) return true;
        // Example: 80 degrees requires a dot product of at least cos 80°, about 0.174.
        return forward.dot(to.normalize()) >= Math.cos(Math.toRadians(degrees));
    }

    /** Does the player's raised shield face the attacker? */
    private static boolean shieldFaces(Player p, LivingEntity from) {
        Vec3 view = p.calculateViewVector(0f, p.getYHeadRot());
        // to points from the attacker toward the player. A negative dot means the view points back
        // at the attacker. Dropping y after normalizing leaves the vector not unit length, but
        // only the sign is used.
        Vec3 to = from.position().vectorTo(p.position()).normalize();
        to = new Vec3(to.x, 0, to.z);
        return to.dot(view) < 0;
    }

    /** Shove {@code target} horizontally away from {@code from}; strong shoves on the ground also lift. */
    public static void push(LivingEntity target, LivingEntity from, float strength) {
        if (strength == 0) return;
        double dx = target.getX() - from.getX();
        double dz = target.getZ() - from.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        // When the two stand on the same spot, the shove follows from's facing.
        if (length < 0.0001) {
            float yaw = from.getYRot() * Mth.DEG_TO_RAD;
            dx = -Mth.sin(yaw);
            dz = Mth.cos(yaw);
            length = 1;
        }
        dx /= length;
        dz /= length;
        float scale = target instanceof Duelist duelist ? duelist.pushScale() : 1f;
        // Example: a strength of 0.7 with scale 1 adds 0.385 per tick horizontally. 30% of the old
        // horizontal velocity is kept.
        double s = strength * scale * 0.55;
        Vec3 old = target.getDeltaMovement();
        // Only a grounded shove above 0.5 lifts, by min(0.32, 0.1 + 0.12 × strength). Example: 0.9
        // lifts by 0.208. Otherwise vertical velocity is unchanged.
        double up = target.onGround() && strength > 0.5f ? Math.min(0.32, 0.1 + strength * 0.12) : old.y;
        target.setDeltaMovement(old.x * 0.3 + dx * s, up, old.z * 0.3 + dz * s);
        // Marking the entity makes the new velocity reach its client.
        target.hurtMarked = true;
        target.hasImpulse = true;
    }

    private static void spark(ServerLevel level, Vec3 at, int count, boolean bright) {
        level.sendParticles(ParticleTypes.LAVA, at.x, at.y, at.z, bright ? 4 : 2, 0.03, 0.03, 0.03, 0.0);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, count, 0.02, 0.02, 0.02, 0.45);
    }

    /** The wind-up tell at the striker tip: red dust and a bell for a perilous move, a chime otherwise. */
    private static void tell(ServerLevel level, LivingEntity e, Combatant c, Move m) {
        Rig.Segment seg = segmentAt(e, c, m, c.tick);
        Vec3 at = world(e.position(), seg.tip());
        if (m.perilous) {
            level.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.12f, 0.1f), 1.6f), at.x, at.y, at.z, 14,
                    0.18, 0.18, 0.18, 0.0);
            level.playSound(null, e.getX(), e.getY() + 1.0, e.getZ(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE,
                    0.9f, 0.6f);
        } else {
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 5, 0.05, 0.05, 0.05, 0.02);
            level.playSound(null, e.getX(), e.getY() + 1.0, e.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.HOSTILE, 1f, 1.6f);
        }
    }

    /** Swing sound of an attack; arts bring their own. */
    private static void swingSound(LivingEntity e, Move m) {
        if (Arts.of(m) != null) return;
        // The cut number sets the pitch. Cuts 1 and 4 add a fire crackle.
        if (m.striker == Striker.WEAPON && m.id.startsWith("hb_kimetsu_hinokami_")) {
            float pitch = m.id.endsWith("cut_1") ? 1.3f
                    : m.id.endsWith("cut_2") ? 1.5f : m.id.endsWith("cut_3") ? 1.65f : 1.05f;
            sound(e, SoundEvents.PLAYER_ATTACK_SWEEP, m.heavy ? 1.2f : 0.9f, pitch);
            if (m.id.endsWith("cut_1") || m.id.endsWith("cut_4")) {
                sound(e, SoundEvents.FIRECHARGE_USE, m.heavy ? 0.65f : 0.4f, m.heavy ? 0.9f : 1.5f);
            }
        } else if (m.striker == Striker.WEAPON) {
            sound(e, SoundEvents.PLAYER_ATTACK_SWEEP, m.heavy ? 0.55f : 0.35f, m.heavy ? 0.75f : 1.15f);
        } else {
            sound(e, SoundEvents.PLAYER_ATTACK_WEAK, 0.4f, m.striker == Striker.FOOT ? 0.7f : 1.2f);
        }
    }

    static void sound(LivingEntity at, SoundEvent event, float volume, float pitch) {
        at.level().playSound(null, at.getX(), at.getY() + 1.0, at.getZ(), event, SoundSource.PLAYERS, volume, pitch);
    }
}
