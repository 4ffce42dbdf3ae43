/*
 * Builds per-frame face and head poses for the boss. combat asks raw for a target frame from the
 * boss's phase and current move, and keys that target by phase, move and attack window. Whenever
 * the key changes it crossfades from the last shown frame, and it freezes the face during
 * hit-stop. Head yaw is eased in world space and kept within 32 degrees of the body. Smoothing
 * state lives per entity in a weak map and restarts after a gap of more than 4 ticks or when time
 * runs backward. cinematic plays a fixed 60-tick scripted sequence without combat state, and
 * smooth is the smoothstep easing used throughout.
 */
package dev.ascendant.herobrine.client;

import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;

/**
 * Facial expression frames for Herobrine: both eye openings, both brow heights,
 * inward slope, smirk and mouth, plus head yaw/pitch/roll. Combat frames are
 * smoothed per entity so phrase changes fade in instead of snapping.
 */
final class HerobrineExpression {
    // Per-entity smoothing state, held weakly.
    private static final Map<AscendantHerobrine, Continuity> CONTINUITY = new WeakHashMap<>();

    private HerobrineExpression() {}

    /**
     * Field defaults are the phase 0–1 resting face, which is what neutral returns for those
     * phases.
     */
    static final class Frame {
        float leftOpen = 0.80F;
        float rightOpen = 0.96F;
        float leftBrow = -0.03F;
        float rightBrow = -0.11F;
        float inwardSlope = 0.025F;
        float smirk = 0.30F;
        float mouthOpen;
        float yaw = -3.0F;
        float pitch = -1.0F;
        float roll = -2.0F;

        /**
         * Each field is lerped into a new frame, so blend(x, x, 0) serves as a copy.
         */
        static Frame blend(Frame a, Frame b, float t) {
            t = Mth.clamp(t, 0.0F, 1.0F);
            Frame f = new Frame();
            f.leftOpen = Mth.lerp(t, a.leftOpen, b.leftOpen);
            f.rightOpen = Mth.lerp(t, a.rightOpen, b.rightOpen);
            f.leftBrow = Mth.lerp(t, a.leftBrow, b.leftBrow);
            f.rightBrow = Mth.lerp(t, a.rightBrow, b.rightBrow);
            f.inwardSlope = Mth.lerp(t, a.inwardSlope, b.inwardSlope);
            f.smirk = Mth.lerp(t, a.smirk, b.smirk);
            f.mouthOpen = Mth.lerp(t, a.mouthOpen, b.mouthOpen);
            f.yaw = Mth.lerp(t, a.yaw, b.yaw);
            f.pitch = Mth.lerp(t, a.pitch, b.pitch);
            f.roll = Mth.lerp(t, a.roll, b.roll);
            return f;
        }
    }

    /** The current phrase key, the frame it fades from and the last frame shown. */
    private static final class Continuity {
        /**
         * key identifies the current phrase, changedAt is when it last changed, lastAt is the time
         * of the last frame shown, and worldYaw is the head's yaw in world space.
         */
        int key;
        float changedAt, lastAt, worldYaw;
        Frame from, last;
        Continuity(int key, float at, Frame frame) {
            this.key = key;
            this.changedAt = this.lastAt = at;
            this.from = this.last = frame;
        }
    }

    /**
     * Phases above 1 replace the asymmetric default with a level, symmetric stare and no smirk;
     * phases 0 and 1 keep the defaults.
     */
    static Frame neutral(int phase) {
        Frame f = new Frame();
        if (phase > 1) {
            f.leftOpen = 0.77F;
            f.rightOpen = 0.77F;
            f.rightBrow = 0.02F;
            f.leftBrow = 0.02F;
            f.inwardSlope = 0.06F;
            f.smirk = 0.0F;
            f.yaw = 0.0F;
            f.pitch = 2.0F;
            f.roll = 0.0F;
        }
        return f;
    }

    static Frame combat(AscendantHerobrine boss, float partial, Pose body) {
        Combatant c = CombatEngine.peek(boss);
        Frame desired = raw(boss, partial, body, c);
        float time = boss.tickCount + partial;
        float clock = c == null ? 0.0F : CombatFootwork.renderClock(boss, c, partial);
        // Example: phase 2, a move with netId 5 whose clock is inside the hit window gives 200000
        // + 6*8 + 2 = 200050. Window codes 1–3 mark before, during and after the hit window for
        // attacks, and 0 is used for other kinds. With no move the key is phase*100000.
        int key = boss.getPhase() * 100_000 + (c != null && c.move != null ? (c.move.netId() + 1) * 8
                + (c.move.kind == Move.Kind.ATTACK
                ? (clock < c.move.hitFrom ? 1 : clock <= c.move.hitTo ? 2 : 3) : 0) : 0);
        float desiredYaw = CombatFootwork.renderFacing(boss, partial);
        Continuity live = CONTINUITY.get(boss);
        // During hit-stop within the same phrase, hold the last frame.
        if (live != null && c != null && c.hitstop > 0 && live.key == key
                && time >= live.lastAt && time - live.lastAt <= 4.0F) {
            live.lastAt = time;
            // Returns a copy so callers changing the frame cannot alter the stored one. Updating
            // lastAt lets a long hit-stop keep holding.
            return Frame.blend(live.last, live.last, 0.0F);
        }
        // A first sighting, time running backward or a gap over 4 ticks restarts with no fade,
        // snapping straight to the target.
        if (live == null || time < live.lastAt || time - live.lastAt > 4.0F) {
            live = new Continuity(key, time, desired);
            live.worldYaw = desiredYaw + desired.yaw;
            CONTINUITY.put(boss, live);
        } else if (live.key != key) {
            // The fade starts from whatever was last shown, so a phrase change in the middle of a
            // fade stays continuous.
            live.from = live.last;
            live.changedAt = time;
            live.key = key;
        }
        // Sword phrases fade in faster than other phrases.
        boolean sword = c != null && c.move != null && CombatFootwork.supports(c.move);
        // Fades last 0.8 ticks for sword moves and 2.5 ticks otherwise. For example, 1.25 ticks
        // into a non-sword phrase gives smooth(0.5) = 0.5.
        Frame one = Frame.blend(live.from, desired,
                smooth((time - live.changedAt) / (sword ? 0.80F : 2.5F)));
        // Ease the head's world yaw toward the target, then keep it within reach of the body.
        float dt = Mth.clamp(time - live.lastAt, 0.0F, 1.0F);
        // The eased fraction depends on the elapsed time, capped at 1 tick. For one full tick it
        // is about 0.84 for sword moves and 0.47 otherwise.
        float t = 1.0F - (float) Math.exp(-dt / (sword ? 0.55F : 1.60F));
        live.worldYaw = Mth.rotLerp(t, live.worldYaw, desiredYaw + one.yaw);
        // Re-anchoring worldYaw after the clamp keeps the stored yaw from drifting past 32 degrees
        // off the body.
        one.yaw = Mth.clamp(Mth.wrapDegrees(live.worldYaw - desiredYaw), -32.0F, 32.0F);
        live.worldYaw = desiredYaw + one.yaw;
        live.last = one;
        live.lastAt = time;
        return one;
    }

    /**
     * Starts from the phase's neutral face, lets the first matching branch set head angles plus
     * narrow and effort, then applies narrow and effort to the eyes, brows, smirk and mouth in one
     * step. Specific moves are tested before supports() and the kind checks, so the branch order
     * decides which one wins.
     */
    private static Frame raw(AscendantHerobrine boss, float partial, Pose body, Combatant c) {
        Frame f = neutral(boss.getPhase());
        float narrow = 0.0F, effort = 0.0F;
        Move m = c == null ? null : c.move;
        if (m != null) {
            if (m == HerobrineMoves.BLADE_RELEASE || m == HerobrineMoves.BLADE_COMMAND || m == HerobrineMoves.BLADE_REAP) {
                f.yaw = body.hy; f.pitch = body.hp; f.roll = -body.br * 0.15F;
                narrow = m == HerobrineMoves.BLADE_REAP ? 0.45F : 0.28F; f.smirk = 0.09F;
            } else if (m == HerobrineMoves.RIFT_THROW || m == HerobrineMoves.RIFT_MARK) {
                f.yaw = body.hy; f.pitch = body.hp; f.roll = -body.br * 0.20F;
                narrow = 0.48F; f.smirk = 0.08F;
            } else if (m == HerobrineMoves.RIFT_CATCH && c.tick < 3) {
                f.yaw = body.hy; f.pitch = body.hp; narrow = 0.55F;
            } else if (m == HerobrineMoves.RIFT_RECOVER) {
                f.yaw = body.hy; f.pitch = body.hp; narrow = 0.24F * (1.0F - c.tick / 20.0F);
            } else if (m == HerobrineMoves.CATCH) {
                f.yaw = body.hy; f.pitch = body.hp; f.roll = -2.0F;
                f.leftOpen = 0.72F; f.rightOpen = 0.91F; f.smirk = 0.28F;
            } else if (m == HerobrineMoves.PEARL_CAST) {
                f.yaw = body.hy; f.pitch = body.hp; f.roll = -1.0F; f.smirk = 0.16F;
            } else if (m == HerobrineMoves.PEARL_RECOVER) {
                f.pitch = 2.0F; f.roll = 0.0F; narrow = 0.18F;
            } else if (m == HerobrineMoves.AWAKEN) {
                // Crossfades from the phase-1 face to the phase-2 face between u = 0.45 and 0.90,
                // while pitch swings -1 → 7 → -7 → 2.
                float u = Mth.clamp((c.tick + partial) / m.length, 0.0F, 1.0F);
                f = Frame.blend(neutral(1), neutral(2), smooth((u - 0.45F) / 0.45F));
                f.pitch = u < 0.22F ? Mth.lerp(smooth(u / 0.22F), -1.0F, 7.0F) : u < 0.60F
                        ? Mth.lerp(smooth((u - 0.22F) / 0.38F), 7.0F, -7.0F)
                        : Mth.lerp(smooth((u - 0.60F) / 0.40F), -7.0F, 2.0F);
                narrow = smooth((u - 0.52F) / 0.35F) * 0.70F;
            } else if (CombatFootwork.supports(m)) {
                // Look slightly ahead along the move, but never past its cancel point.
                float clock = CombatFootwork.renderClock(boss, c, partial);
                // Samples 1.25 ticks ahead but never past cancelFrom.
                Pose target = m.sample(Math.min(m.cancelFrom, clock + 1.25F));
                // Example: a target body yaw 40 degrees past the current one gives 12, clamped to
                // 11.
                float lead = Mth.clamp(Mth.wrapDegrees(target.by - body.by) * 0.30F, -11.0F, 11.0F);
                f.yaw = Mth.clamp(target.hy + lead, -18.0F, 18.0F);
                f.pitch = Mth.clamp(target.hp * 0.60F, -7.0F, 6.0F);
                f.roll = -body.br * 0.16F;
                // Attacks narrow the eyes more than other moves.
                narrow = m.kind == Move.Kind.ATTACK ? 0.80F : 0.50F;
                effort = m.kind == Move.Kind.ATTACK && clock >= m.hitFrom && clock <= m.hitTo ? 0.10F : 0.0F;
                f.smirk = 0.0F;
            } else if (m.kind == Move.Kind.REACTION) {
                // {@code u} is the move's progress, clamped to 0..1.
                float u = Mth.clamp((c.tick + partial) / m.length, 0.0F, 1.0F);
                float response = 1.0F - smooth((u - 0.12F) / 0.88F);
                f.leftOpen = Mth.lerp(response, f.leftOpen, 0.57F);
                f.rightOpen = Mth.lerp(response, f.rightOpen, 0.93F);
                f.leftBrow -= 0.05F * response;
                f.rightBrow -= 0.14F * response; f.smirk = 0.0F;
                f.mouthOpen = 0.18F * response;
                f.pitch += 10.0F * response;
                f.roll -= 5.0F * response;
                f.yaw += 4.0F * response;
            } else if (m.kind == Move.Kind.STEP) {
                narrow = 0.50F;
            } else {
                // Fallback for any other move, staged by its own hitFrom and hitTo. Math.max
                // avoids dividing by zero when hitFrom or the recovery length is 0.
                float yaw = body.by * 0.19F;
                float pitch = body.bp * 0.18F;
                float t = c.tick + partial;
                if (t < m.hitFrom) {
                    float u = Mth.clamp(t / Math.max(1, m.hitFrom), 0.0F, 1.0F);
                    narrow = 0.14F + 0.72F * smooth(u);
                    f.yaw = yaw * 0.55F; f.pitch = pitch + Mth.lerp(smooth(u), -2.0F, 2.0F);
                    f.roll = -body.br * 0.13F;
                } else if (t <= m.hitTo + 1) {
                    narrow = 0.86F; effort = 0.16F; f.yaw = yaw; f.pitch = pitch + 2.5F;
                    f.roll = body.br * 0.12F;
                } else {
                    float fade = 1.0F - smooth((t - m.hitTo) / Math.max(1.0F, m.length - m.hitTo));
                    narrow = 0.72F * fade; f.yaw = Mth.lerp(fade, f.yaw, yaw);
                    f.pitch = Mth.lerp(fade, f.pitch, pitch + 2.5F);
                }
            }
        }
        // Example: narrow 0.8 lowers leftOpen by 0.144 and rightOpen by 0.176, and scales smirk by
        // 0.344.
        f.leftOpen -= narrow * 0.18F; f.rightOpen -= narrow * 0.22F;
        f.inwardSlope += narrow * 0.10F; f.leftBrow += narrow * 0.10F;
        f.rightBrow += narrow * 0.10F; f.smirk *= 1.0F - narrow * 0.82F;
        // Effort only ever opens the mouth further, never closes it.
        f.mouthOpen = Math.max(f.mouthOpen, effort);
        return f;
    }

    /**
     * Ticks are clamped to 0–60. The face drifts 35% toward the phase-2 stare by tick 14 and the
     * rest by 28, reaches the hit pose at 36 and the smile at 45, then returns to neutral by 60.
     * Variant 1 uses its own angles; every other variant shares the alternate ones.
     */
    static Frame cinematic(int variant, float ticks) {
        float t = Mth.clamp(ticks, 0.0F, 60.0F);
        Frame a = neutral(1), b = neutral(2); b.leftOpen = 0.67F; b.rightOpen = 0.72F;
        b.inwardSlope = 0.13F; b.yaw = variant == 1 ? -5.0F : 0.0F; b.pitch = variant == 1 ? 1.0F : 4.0F;
        b.roll = variant == 1 ? -4.0F : -2.0F;
        Frame hit = Frame.blend(b, b, 0.0F); hit.leftOpen = 0.60F; hit.rightOpen = 0.65F;
        hit.yaw = variant == 1 ? 5.0F : 0.0F; hit.pitch = variant == 1 ? 5.0F : 8.0F;
        hit.roll = variant == 1 ? 2.0F : 0.0F; hit.mouthOpen = 0.10F;
        Frame smile = neutral(1); smile.leftOpen = 0.67F; smile.rightOpen = 0.91F; smile.smirk = 0.58F;
        smile.yaw = variant == 1 ? 3.0F : -2.0F; smile.pitch = 1.0F; smile.roll = -3.0F;
        if (t < 14.0F) return Frame.blend(a, b, smooth(t / 14.0F) * 0.35F);
        if (t < 28.0F) return Frame.blend(Frame.blend(a, b, 0.35F), b, smooth((t - 14.0F) / 14.0F));
        if (t < 36.0F) return Frame.blend(b, hit, smooth((t - 28.0F) / 8.0F));
        if (t < 45.0F) return Frame.blend(hit, smile, smooth((t - 36.0F) / 9.0F));
        return Frame.blend(smile, a, smooth((t - 45.0F) / 15.0F));
    }

    /**
     * Smoothstep 3t² − 2t³ after clamping, so 0.25 maps to 0.15625 and 0.5 stays 0.5.
     */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
