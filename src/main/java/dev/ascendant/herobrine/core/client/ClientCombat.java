package dev.ascendant.herobrine.core.client;

import dev.ascendant.herobrine.AscendantConfig;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.CombatNet;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.WeaponClass;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * Client mirror of {@link CombatEngine}: it predicts the LOCAL player's moves immediately
 * and applies network syncs for every other combatant, then blends between poses on the
 * render thread.
 */
public final class ClientCombat {

    /** Lower bound, in ticks, of the blend into a move from the previously shown pose. */
    private static final float BLEND_IN = 1F;
    /** Ticks of blending into a reaction. */
    private static final float BLEND_REACTION = 0.6F;
    /** Ticks of blending back to neutral after a move ends; also the upper bound of entry blends. */
    private static final float BLEND_OUT = 4F;
    /** Fresh-snapshot grace window, in fractional ticks. */
    private static final float FRESH_IN = 1F;
    /** Ticks within which two directional presses count as a double-tap step. */
    private static final int DOUBLE_TAP = 6;

    private ClientCombat() {
    }

    /** The blended render-time pose, its weight, and whether it is the idle gait pose. */
    public record Display(Pose pose, float weight, boolean gait) {
    }

    private static final int[] lastPress = {-100, -100, -100, -100}; // up, down, left, right
    private static final boolean[] wasDown = new boolean[4];
    private static int clientTicks;
    private static float trauma;
    private static float traumaTime;
    private static boolean registered;
    private static LocalPlayer sessionPlayer;
    private static ClientLevel sessionLevel;
    /**
     * Weak keys let memory for unloaded entities be dropped without explicit removal.
     */
    private static final Map<LivingEntity, MotionMemory> MOTION = new WeakHashMap<>();
    private static float localPosture;

    private static final class MotionMemory {
        Move move;
        Move previous;
        Pose shown, frozen;
        float shownAt = -100F;
    }

    public static void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(ClientCombat::interaction);
        NeoForge.EVENT_BUS.addListener(ClientCombat::tick);
        NeoForge.EVENT_BUS.addListener(ClientCombat::movement);
        NeoForge.EVENT_BUS.addListener(ClientCombat::camera);
        NeoForge.EVENT_BUS.addListener(ClientCombat::renderPlayer);
        NeoForge.EVENT_BUS.addListener(FirstPersonCombat::render);
        NeoForge.EVENT_BUS.addListener(ContactFx::render);
    }

    // ---- input prediction -------------------------------------------------------------

    private static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || player.isSpectator() || player.isPassenger()) return;
        // Cancelling with no hand swing suppresses the vanilla swing too, not just the combat
        // move.
        if (ClientWeaponReservation.blocks(player, player.getMainHandItem())) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        WeaponClass weapon = WeaponClass.of(player.getMainHandItem());
        if (weapon == WeaponClass.NONE) return;
        // With a block targeted, leave mining alone unless the weapon prefers swinging and an enemy is near.
        var hit = mc.hitResult;
        // Without preferSwing, a targeted block always means mining.
        if (hit != null && hit.getType() == HitResult.Type.BLOCK
                && (!weapon.preferSwing || !enemyNear(player, 6.0)))
            return;
        event.setCanceled(true);
        event.setSwingHand(false); // our own move animation is the swing
        Combatant c = CombatEngine.get(player);
        CombatNet.sendSwing(); // the server predicts too; corrections arrive as syncs
        // attackGate returns null for a press to ignore, true to buffer it, false to attack now
        Boolean ok = CombatEngine.attackGate(c);
        if (ok == null) return;
        if (ok) c.buffered = true; else predictAttack(player, c);
    }

    /** True if a living hostile or a non-spectator player is within the radius. */
    private static boolean enemyNear(Player player, double radius) {
        return !player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(radius),
                e -> e != player && e.isAlive()
                        && (e instanceof Enemy || e instanceof Player p && !p.isSpectator())).isEmpty();
    }

    private static void predictAttack(LocalPlayer player, Combatant c) {
        // Checked again because buffered presses reach here from tick() without passing through
        // interaction().
        if (ClientWeaponReservation.blocks(player, player.getMainHandItem())) {
            c.buffered = false;
            return;
        }
        Move next = CombatEngine.nextAttack(player, c);
        if (next == null) return;
        c.chainClass = WeaponClass.of(player.getMainHandItem());
        startLocal(player, c, next, 0);
    }

    private static void predictStep(LocalPlayer player, Combatant c, int dir) {
        c.stepDir = dir;
        // Stepping again is blocked for 30 ticks.
        c.stepCooldown = 30;
        c.bufferedStep = -1;
        if (player.isUsingItem()) player.stopUsingItem(); // a blocking/eating hand can't step
        startLocal(player, c, Moves.step(dir), 0);
        stepVelocity(player, dir, 0.55F);
    }

    private static void startLocal(LivingEntity e, Combatant c, Move move, int tick) {
        markChange(e, c);
        c.move = move;
        c.tick = tick;
        c.hitstop = 0;
        c.buffered = false;
        c.hitIds.clear();
        // An attack restarts the chain and closes any pending combo expiry.
        if (move.kind == Move.Kind.ATTACK) { c.lastAttack = move; c.comboExpire = 0; }
        // steps don't touch comboExpire
    }

    private static void markChange(LivingEntity e, Combatant c) {
        float now = e.tickCount;
        // A pose counts as a blend source only if it was drawn within the last 3 ticks. Older
        // poses would snap from a stale frame, so the change starts from nothing instead.
        c.blendFrom = c.lastShown != null && now - c.lastShownAt <= 3F ? c.lastShown : null;
        // Blend only from a pose that was shown recently; otherwise the change starts now.
        c.changedAt = c.blendFrom == null ? now : Math.max(now, Math.min(now + FRESH_IN, c.lastShownAt));
        MotionMemory memory = MOTION.computeIfAbsent(e, ignored -> new MotionMemory());
        // Record the move being replaced before the caller overwrites c.move. display() reads it
        // for handoff, bounce and takeover decisions, and displayedMove() reads it after a move
        // ends.
        memory.previous = c.move;
        // Drop any held hitstop frame so the next hitstop captures the new move's pose.
        memory.frozen = null;
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientWeaponReservation.tick();
        // Reset per-session state whenever the local player or level changes.
        if (sessionPlayer != mc.player || sessionLevel != mc.level) {
            sessionPlayer = mc.player;
            sessionLevel = mc.level;
            // -100 keeps the first press of the new session from counting as a double tap.
            Arrays.fill(lastPress, -100);
            Arrays.fill(wasDown, false);
            clientTicks = 0;
            trauma = 0F;
            traumaTime = 0F;
            localPosture = 0F;
            MOTION.clear();
            ContactFx.clear();
        }
        if (mc.level == null || mc.player == null) return;
        // Paused ticks freeze every combat clock.
        if (mc.isPaused()) return;
        clientTicks++;
        trauma = Math.max(0F, trauma - 0.075F);
        traumaTime += 1F;
        ContactFx.tick();

        detectSteps(mc);

        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof LivingEntity living) advance(mc, living);
        }
    }

    private static void advance(Minecraft mc, LivingEntity e) {
        Combatant c = CombatEngine.peek(e);
        if (c == null) return;
        boolean local = e == mc.player;
        if (local) {
            if (c.stepCooldown > 0) c.stepCooldown--;
            if (c.comboExpire > 0) c.comboExpire--;
            // When the post-step lock reaches zero with nothing playing, a buffered press fires on
            // that tick.
            if (c.swordLock > 0 && --c.swordLock == 0 && c.buffered && c.move == null) {
                c.buffered = false;
                predictAttack(mc.player, c); // a press that was held through the lock
            }
        }
        if (c.move == null) return;
        // Hitstop returns before the tick advance, so motion, buffered inputs and the end
        // transition all wait.
        if (c.hitstop > 0) { c.hitstop--; return; }

        c.tick++;
        Move m = c.move;
        if (local) {
            LocalPlayer player = mc.player;
            localMotion(player, c, m);
            // Buffered inputs only fire inside the cancel window.
            if (CombatEngine.cancellable(c)) {
                if (c.bufferedStep >= 0 && CombatEngine.canStep(c)) {
                    int dir = c.bufferedStep;
                    c.bufferedStep = -1;
                    predictStep(player, c, dir);
                    return;
                }
                if (c.buffered && m.kind != Move.Kind.REACTION) {
                    c.buffered = false;
                    predictAttack(player, c);
                    return;
                }
            }
        }
        // Transition at the move's final tick.
        if (c.tick >= m.length) {
            markChange(e, c);
            c.move = null;
            c.endedAt = e.tickCount;
            // An ended attack opens an 8-tick combo expiry window.
            if (m.kind == Move.Kind.ATTACK) c.comboExpire = 8;
            if (local && m.kind == Move.Kind.STEP) {
                // Post-step recovery: no attack is predicted until the lock runs out.
                c.swordLock = 6;
                c.buffered = false;
            }
        }
    }

    /** Attacks push forward; steps dash a beat then coast. */
    private static void localMotion(LocalPlayer player, Combatant c, Move m) {
        if (m.kind == Move.Kind.STEP) {
            // Step speed is 0.55 on ticks 1 to 2, 0.25 on ticks 3 to 4, then none, so the player
            // coasts on existing momentum.
            if (c.tick <= 4) stepVelocity(player, c.stepDir, c.tick <= 2 ? 0.55F : 0.25F);
            return;
        }
        float f = m.forward(c.tick);
        if (f != 0F && player.onGround()) {
            // -sin and cos of the yaw give the horizontal facing vector. Vertical velocity is
            // kept.
            float yaw = player.getYRot() * Mth.DEG_TO_RAD;
            player.setDeltaMovement(-Mth.sin(yaw) * f, player.getDeltaMovement().y,
                    Mth.cos(yaw) * f);
        }
    }

    private static void stepVelocity(LocalPlayer player, int dir, float speed) {
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        // dir follows detectSteps' key order: 0 up, 1 down, 2 left, 3 right. Cases 2 and 3 are
        // forward rotated a quarter turn each way.
        Vec3 d = switch (dir) {
            case 0 -> forward;
            case 1 -> forward.scale(-1);
            case 2 -> new Vec3(forward.z, 0, -forward.x);
            default -> new Vec3(-forward.z, 0, forward.x);
        };
        player.setDeltaMovement(d.x * speed, player.getDeltaMovement().y, d.z * speed);
    }

    /** A second press of the SAME direction within DOUBLE_TAP ticks is a step request. */
    private static void detectSteps(Minecraft mc) {
        KeyMapping[] keys = {mc.options.keyUp, mc.options.keyDown, mc.options.keyLeft, mc.options.keyRight};
        LocalPlayer player = mc.player;
        for (int k = 0; k < 4; k++) {
            boolean down = keys[k].isDown();
            if (down && !wasDown[k]) {
                // A press at tick 20 then 25 is 5 apart, so it steps. The -100 sentinel keeps a
                // first press after reset from ever qualifying. Steps are not requested while a
                // screen is open.
                int prev = lastPress[k];
                // Updated even with a screen open, so a tap under a screen can still arm the next
                // one.
                lastPress[k] = clientTicks;
                if (clientTicks - prev <= DOUBLE_TAP && mc.screen == null) {
                    requestStep(player, k);
                }
            }
            wasDown[k] = down;
        }
    }

    private static void requestStep(LocalPlayer player, int dir) {
        if (player.isSpectator() || player.isPassenger() || player.getAbilities().flying
                || !player.onGround() || player.isInWater()) return;
        // A forward double-tap only steps when an enemy is near.
        if (dir == 0 && !enemyNear(player, 8.0)) return;
        lastPress[dir] = -100; // a third tap must arm its own step, not ride the second's
        Combatant c = CombatEngine.get(player);
        // Sent even when the step is only buffered or refused locally.
        CombatNet.sendStep(dir); // the server predicts independently; vetoes arrive as syncs
        if (CombatEngine.canStep(c)) predictStep(player, c, dir);
        else if (c.move != null && c.move.kind != Move.Kind.REACTION && c.stepCooldown == 0)
            c.bufferedStep = dir; // lands when the move's cancel window opens
    }

    // ---- vanilla input / render ---------------------------------------------------------

    private static void movement(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getEntity() != mc.player) return;
        Combatant c = CombatEngine.peek(mc.player);
        if (c == null || c.move == null) return;
        // Hitstop freezes movement input; otherwise the move scales it.
        float scale = c.hitstop > 0 ? 0F : c.move.moveScale;
        Input input = event.getInput();
        input.forwardImpulse *= scale;
        input.leftImpulse *= scale;
        // Below 30% movement the move also blocks jumping. Non-attack moves cancel sprint.
        if (scale < 0.3F) input.jumping = false;
        if (c.move.kind != Move.Kind.ATTACK) mc.player.setSprinting(false);
    }

    private static void renderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        Combatant c = CombatEngine.peek(player);
        if (c == null) return;
        // Lock the body yaw (and its previous value) to the head while animating or fading out.
        if (c.move != null || event.getPartialTick() + player.tickCount - c.endedAt <= BLEND_OUT) {
            player.yBodyRot = player.getYRot();
            player.yBodyRotO = player.yRotO;
        }
    }

    // ---- lab ----------------------------------------------------------------------------

    public static void labPlay(LivingEntity e, Move move) {
        Combatant c = CombatEngine.get(e);
        c.footwork = null;
        startLocal(e, c, move, 0);
    }

    /**
     * Pins a combatant to an exact (move, tick).
     * Pass null to unpin and release it back to neutral idle.
     */
    public static void labFreeze(LivingEntity e, @Nullable Move move, int tick) {
        Combatant c = CombatEngine.get(e);
        c.footwork = null;
        MOTION.remove(e);
        c.move = move;
        // The pinned tick stays within 0 and the move's length.
        c.tick = move == null ? 0 : Mth.clamp(tick, 0, move.length);
        // A huge hitstop keeps the pinned tick from advancing and zeroes movement input.
        c.hitstop = move == null ? 0 : 100000; // no movement, no tick advance
        c.reactionSide = 0;
        c.blendFrom = null;
        c.lastShown = null; // a cross-blend into a pinned frame reads as animation bleeding through
        c.lastShownAt = -1000F;
        c.changedAt = e.tickCount - 1000; // age huge → no entry blend
        c.endedAt = e.tickCount - 1000;
        c.buffered = false;
        c.bufferedStep = -1;
    }

    // ---- pose -------------------------------------------------------------------------

    @Nullable
    public static Display display(LivingEntity e, float partial) { return display(e, partial, null); }

    @Nullable
    public static Move displayedMove(LivingEntity e) {
        Combatant c = CombatEngine.peek(e);
        if (c == null) return null;
        if (c.move != null) return c.move;
        MotionMemory m = MOTION.get(e);
        return m == null ? null : m.previous;
    }

    /**
     * Weight of the vanilla walk/run gait: zero during a move, easing back in over four ticks
     * after the last change.
     */
    public static float idleGaitWeight(LivingEntity e, float partial) {
        Combatant c = CombatEngine.peek(e);
        if (c == null) return 1F;
        if (c.move != null) return 0F;
        // Weight rises from 0 to 1 over four ticks after changedAt, eased by smooth.
        return smooth((e.tickCount + partial - c.changedAt) / 4F);
    }

    @Nullable
    public static Display display(LivingEntity e, float partial, @Nullable Pose idle) {
        Combatant c = CombatEngine.peek(e);
        if (c == null) return idle == null ? null : new Display(idle, 1F, true);
        float now = e.tickCount + partial;
        Pose target;
        boolean gait = false;
        if (c.move != null) {
            // Never sample past the move's last tick.
            float renderTick = Math.min(c.move.length, CombatFootwork.renderClock(e, c, partial));
            target = CombatEngine.poseAt(e, c.move, renderTick);
            if (c.move.kind == Move.Kind.REACTION && Math.abs(c.reactionSide) > 0.001F) {
                // The side offset is full at tick 0 and eased to zero by tick 7, or by the move's
                // end if shorter.
                float side = c.reactionSide * (1F - smooth(renderTick / Math.min(7F, c.move.length)));
                // Copy so the shared pose returned by poseAt is not modified.
                target = target.copy();
                target.by += side * 7F;
                target.br += side * 4F;
                target.hipYaw += side * 2.5F;
                target.x += side * 0.35F;
                target.ry += side * 6F;
                target.ly += side * 3F;
            }
        } else if (idle != null) {
            target = idle;
            gait = true;
        } else if (c.lastShown == null) {
            return null;
        } else {
            float dt = (now - c.endedAt) / BLEND_OUT;
            // Outside the BLEND_OUT window after endedAt, including before it, nothing is drawn.
            if (dt >= 1F || dt < 0F) return null;
            return new Display(c.lastShown, 1F - smooth(dt), false); // fade out to idle
        }
        float since = now - c.changedAt;
        float w = 1F;
        MotionMemory m = MOTION.computeIfAbsent(e, ignored -> new MotionMemory());
        // A connected footwork handoff owns the transition; skip the generic blend.
        boolean scoredHandoff = c.footwork != null && CombatFootwork.connected(m.previous, c.move);
        if (c.blendFrom != null && !scoredHandoff) {
            float blendTicks = c.move == null ? BLEND_OUT
                    : c.move.kind == Move.Kind.REACTION ? BLEND_REACTION
                    : Mth.clamp(c.move.entry(), BLEND_IN, BLEND_OUT);
            boolean bounceTakeover = m.previous == Moves.BOUNCE && c.move != null
                    && c.move.kind == Move.Kind.ATTACK;
            if (bounceTakeover) blendTicks = Math.max(blendTicks, 2.25F);
            // Herobrine chaining attacks from a clearly different pose gets a longer blend.
            boolean weaponTakeover = e instanceof AscendantHerobrine && since < 2.5F
                    && c.move != null && c.move.kind == Move.Kind.ATTACK
                    && m.previous != null && (m.previous.kind == Move.Kind.ATTACK
                    || m.previous.kind == Move.Kind.GESTURE)
                    && entryMismatch(c.blendFrom, CombatEngine.poseAt(e, c.move, 0F));
            if (weaponTakeover) blendTicks = Math.max(blendTicks, 2.5F);
            if (c.move != null && c.move.hitFrom >= 0)
                // A lead-in blend must finish before the hit phase.
                blendTicks = Math.min(blendTicks, Math.max(0F, since + c.move.hitFrom - c.tick - partial - 1F));
            if (blendTicks > 0F && since < blendTicks && since >= 0F) {
                float t = since / blendTicks;
                // Against a bounce, the first two channels arrive early, at 78% and 90% of the
                // window. The rest take the full window.
                target = bounceTakeover
                        ? Pose.channels(c.blendFrom, target, smooth(t / 0.78F), smooth(t / 0.90F),
                                smooth(t), smooth(t))
                        : Pose.blend(c.blendFrom, target, smooth(t));
            }
        } else if (idle == null && since < FRESH_IN && since >= 0F) {
            w = smooth(since / FRESH_IN);
        }
        // During hitstop, hold the last shown frame of the same move.
        boolean sameMove = m.move == c.move;
        // Reactions only freeze once their BLEND_REACTION entry has played. A frame older than 3
        // ticks is not reused.
        if (c.hitstop > 0 && c.footwork == null && sameMove && m.shown != null
                && now - m.shownAt <= 3F && (c.move == null || c.move.kind != Move.Kind.REACTION
                || since >= BLEND_REACTION)) {
            // Copy once per hitstop so later sampling can't move the held frame.
            if (m.frozen == null) m.frozen = m.shown.copy();
            target = m.frozen;
        } else {
            m.frozen = null;
        }
        // Keep the pose before footwork is applied, since footwork sampling replaces target.
        c.footworkSource = target;
        target = CombatFootwork.sample(e, c, target, partial);
        m.move = c.move;
        m.shown = target;
        m.shownAt = now;
        // Feeds markChange: the next change blends from exactly what was last drawn.
        c.lastShown = target;
        c.lastShownAt = now;
        return new Display(target, w, gait);
    }

    private static boolean entryMismatch(Pose previous, Pose entry) {
        float[] a = previous.pack(), b = entry.pack();
        // Packed channels 0 to 14 are compared as wrapped angles with an 18 degree threshold.
        // Channels 15 to 23, excluding 18, use a 0.75 absolute difference.
        for (int i = 0; i < 15; i++) if (Math.abs(Mth.wrapDegrees(a[i] - b[i])) > 18F) return true;
        if (Math.abs(Mth.wrapDegrees(previous.hipYaw - entry.hipYaw)) > 18F) return true;
        for (int i = 15; i < 24; i++) if (i != 18 && Math.abs(a[i] - b[i]) > 0.75F) return true;
        return Math.abs(Mth.wrapDegrees(previous.rwx - entry.rwx)) > 18F
                || Math.abs(Mth.wrapDegrees(previous.lwx - entry.lwx)) > 18F
                || Math.abs(Mth.wrapDegrees(previous.rbladeRoll - entry.rbladeRoll)) > 18F
                || Math.abs(Mth.wrapDegrees(previous.lbladeRoll - entry.lbladeRoll)) > 18F;
    }

    // ---- network correction -------------------------------------------------------------

    public static void onSync(CombatNet.Sync sync) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getEntity(sync.entity()) instanceof LivingEntity e)) return;
        Combatant c = CombatEngine.get(e);
        // Clamped to -1..1, since display() scales offsets by it directly.
        c.reactionSide = Mth.clamp(sync.reactionSide(), -1F, 1F);
        Move m = Moves.byNet(sync.moveNet());
        if (e == mc.player) {
            // Keep the local prediction when the server agrees on the move within four ticks.
            if (m == null && c.move != null && c.move.kind == Move.Kind.STEP) c.swordLock = 6; // step vetoed
            // An early predicted attack is not rolled back by an idle sync.
            if (m == null) {
                // For ticks 0 to 5 a local attack survives an idle sync, which may predate the
                // server seeing the swing.
                if (c.move != null && c.move.kind == Move.Kind.ATTACK && c.tick <= 5) return;
            } else if (c.move == m && Math.abs(c.tick - sync.tick()) <= 4) {
                c.hitstop = Math.max(c.hitstop, sync.hitstop());
                return;
            }
        }
        // A chain that ended server-side reopens the combo expiry window.
        if (m == null && c.move != null && c.move.kind == Move.Kind.ATTACK) c.comboExpire = 8;
        // Replaying the same move from tick zero is still a new event.
        boolean newEvent = e != mc.player && m != null && c.move == m
                && sync.tick() == 0 && c.tick > 1;
        if (c.move != m || newEvent) markChange(e, c);
        c.move = m;
        if (!CombatFootwork.supports(m)) c.footwork = null;
        c.tick = sync.tick();
        c.hitstop = sync.hitstop();
        c.buffered = false;
        c.bufferedStep = -1;
        c.stepDir = sync.stepDir();
        // Players keep their own facing; other combatants take the server's.
        if (!(e instanceof Player)) c.facing = sync.facing();
        if (m == null) c.endedAt = e.tickCount;
        else if (m.kind == Move.Kind.ATTACK) c.lastAttack = m;
    }

    public static void onFeet(CombatNet.Feet feet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getEntity(feet.entity()) instanceof LivingEntity e)) return;
        CombatFootwork.receive(e, CombatEngine.get(e), feet);
    }

    public static float localPosture() { return localPosture; }

    public static void onPosture(float v) {
        localPosture = v;
    }

    public static void onFx(CombatNet.Fx fx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        ContactFx.receive(fx);
        int me = mc.player.getId();
        if (fx.attacker() != me && fx.receiver() != me) return;
        boolean got = fx.receiver() == me;
        // The same contact can shake differently for the receiver and the attacker.
        float amount = switch (fx.kind()) {
            case 1 -> 0.45F;
            case 2 -> got ? 0.35F : 0.6F;
            case 3 -> 0.75F;
            case 4 -> got ? 0.62F : 0.4F;
            case 5 -> got ? 0.28F : 0.45F;
            default -> got ? 0.6F : 0.28F;
        };
        // Hits stack up to 1. Decay of 0.075 per tick clears a full value in about 14 ticks.
        trauma = Math.min(1F, trauma + amount);
    }

    private static void camera(ViewportEvent.ComputeCameraAngles event) {
        if (trauma <= 0F) return;
        Minecraft mc = Minecraft.getInstance();
        float userScale = AscendantConfig.CAMERA_SHAKE.get().floatValue()
                * mc.options.screenEffectScale().get().floatValue();
        if (userScale <= 0F) return;
        // Magnitude is quadratic in trauma, capped at 0.7. At user scale 1 the roll peaks near 1.8
        // × 0.49 ≈ 0.88 degrees.
        float t = Math.min(0.7F, trauma); // cap so back-to-back hits stay readable
        float mag = t * t * userScale;
        // traumaTime only grows, so the shake phase stays continuous across hits.
        float now = traumaTime + (float) event.getPartialTick();
        event.setRoll(event.getRoll() + 1.8F * mag * (Mth.sin(now * 3.1F) * 0.6F + Mth.sin(now * 7.3F) * 0.4F));
        event.setPitch(event.getPitch() + 1F * mag * (Mth.sin(now * 4.3F + 1F) * 0.6F + Mth.sin(now * 9.1F) * 0.4F));
        event.setYaw(event.getYaw() + 0.8F * mag * (Mth.sin(now * 3.7F + 2F) * 0.6F + Mth.sin(now * 8.3F) * 0.4F));
    }

    /**
     * Smoothstep 3t² − 2t³ on a clamped t. For example 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0F, 1F);
        return t * t * (3F - 2F * t);
    }
}
