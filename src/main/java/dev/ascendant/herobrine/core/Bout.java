package dev.ascendant.herobrine.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** Composes a fight sequence from body poses and fist targets. Each key solves both arms
 *  toward their fists, and the resulting score is cut into moves, one per blow. Fists can be
 *  written in the world frame ({@link Fist}) or against the torso ({@link Guard}). */
public final class Bout {

    static final Rig.Build BUILD = Rig.HEROBRINE;

    /** A fist in the world frame: hand position, forearm direction and elbow position. */
    public record Fist(Vector3f at, Vector3f forearm, Vector3f elbow) implements Hold {
        public static Fist of(float x, float y, float z, float fx, float fy, float fz,
                              float ex, float ey, float ez) {
            return new Fist(new Vector3f(x, y, z), new Vector3f(fx, fy, fz).normalize(),
                    new Vector3f(ex, ey, ez));
        }
        /**
         * A fist is already in the world frame, so the same instance is returned.
         */
        @Override public Fist in(Pose body) { return this; }
    }

    /** A fist written in the torso's own frame, so it follows the body as it moves and
     *  turns: x across the body, y up, z forward, with the forward axis turned by the hip
     *  yaw {@code hy}. */
    public record Guard(Vector3f at, Vector3f forearm, Vector3f elbow) implements Hold {
        public static Guard of(float x, float y, float z, float fx, float fy, float fz,
                               float ex, float ey, float ez) {
            return new Guard(new Vector3f(x, y, z), new Vector3f(fx, fy, fz).normalize(),
                    new Vector3f(ex, ey, ez));
        }

        /** Expresses a world-frame fist in the torso frame of the given pose; the inverse of
         *  {@link #in(Pose)}. */
        public static Guard at(Pose body, Fist fist) {
            // Dotting onto the axes inverts frame(). The torso axes are orthonormal, so projection
            // recovers the coordinates.
            Vector3f[] f = torso(body);
            Vector3f rel = new Vector3f(fist.at).sub(f[0]);
            Vector3f elRel = new Vector3f(fist.elbow).sub(f[0]);
            return new Guard(new Vector3f(rel.dot(f[1]), rel.dot(f[2]), rel.dot(f[3])),
                    new Vector3f(fist.forearm.dot(f[1]), fist.forearm.dot(f[2]), fist.forearm.dot(f[3])).normalize(),
                    new Vector3f(elRel.dot(f[1]), elRel.dot(f[2]), elRel.dot(f[3])));
        }

        @Override
        public Fist in(Pose body) {
            Vector3f[] f = torso(body);
            return new Fist(frame(f[0], f[1], f[2], f[3], at),
                    dir(f[1], f[2], f[3], forearm).normalize(),
                    frame(f[0], f[1], f[2], f[3], elbow));
        }

        /** The turning torso frame: [0] origin, [1] lateral axis, [2] up, [3] forward,
         *  turned by the hip yaw. */
        private static Vector3f[] torso(Pose body) {
            Vector3f[] j = Rig.skeleton(body, BUILD, 0f, 1f);
            Vector3f right = new Vector3f(j[6]).sub(j[3]).normalize();
            Vector3f up = new Vector3f(j[1]).sub(j[0]);
            // Up is made perpendicular to the lateral axis before forward is formed from the two.
            up.fma(-up.dot(right), right).normalize();
            Vector3f fwd0 = right.cross(up, new Vector3f());
            float hip = (float) Math.toRadians(-body.hy);
            float c = (float) Math.cos(hip), s = (float) Math.sin(hip);
            Vector3f across = up.cross(fwd0, new Vector3f());
            Vector3f fwd = new Vector3f(fwd0).mul(c).fma(s, across).normalize();
            // Forward is turned about up by -hy. At hy = 0, rgt equals the unturned lateral axis,
            // because up x (right x up) = right for perpendicular unit vectors.
            Vector3f rgt = up.cross(fwd, new Vector3f()).normalize();
            return new Vector3f[]{new Vector3f(j[1]), rgt, up, fwd};
        }

        private static Vector3f frame(Vector3f root, Vector3f rgt, Vector3f up, Vector3f fwd,
                                      Vector3f o) {
            return new Vector3f(root).fma(o.x, rgt).fma(o.y, up).fma(o.z, fwd);
        }

        private static Vector3f dir(Vector3f rgt, Vector3f up, Vector3f fwd, Vector3f d) {
            // Directions take no origin, unlike frame().
            return new Vector3f(rgt).mul(d.x).fma(d.y, up).fma(d.z, fwd);
        }
    }

    /** How a fist is written: absolute, or against the torso. Resolved against a body pose. */
    public sealed interface Hold permits Fist, Guard {
        Fist in(Pose body);
    }

    private record Blow(float contact, boolean right, float damage, UnaryOperator<Move.Builder> extra,
                        boolean foot, float hitStart, float degrees) { }

    /** A sound pinned to the score's own clock; it rides whichever move owns that frame. */
    private record TimedCue(float time, String sound, float volume, float pitch) { }

    /** A named event pinned to the score's own clock, riding whichever move owns that frame. */
    private record TimedEvent(float time, String kind, float a, float b) { }

    private final String id;
    private final PoseScore whole = new PoseScore();
    private Pose body;
    private Hold left, right;
    /** The last solved arm of each side, used as the seed of the next solve. */
    private float[] leftSeed, rightSeed;
    /**
     * Both are in ticks. now is the end of everything composed so far, and entry is the lead-in
     * length from enter().
     */
    private float now, entry;
    private final List<Blow> blows = new ArrayList<>();
    private final List<Float> ends = new ArrayList<>();
    private final List<TimedCue> cues = new ArrayList<>();
    private final List<TimedEvent> events = new ArrayList<>();
    /**
     * Each entry is [whole tick at or before the evasion's start, whole tick at or after its end]
     * on the score's clock.
     */
    private final List<int[]> evasions = new ArrayList<>();
    /**
     * -1 means recover() was never called.
     */
    private float recoverFrom = -1f;
    private int tellAt = -1;

    public Bout(String id, Pose stance, Hold left, Hold right) {
        this.id = id;
        this.body = stance.copy();
        this.left = left;
        this.right = right;
        this.leftSeed = BladeIK.arm(stance, false);
        this.rightSeed = BladeIK.arm(stance, true);
        // The key at 0 anchors the score, and every later key lands after it.
        whole.key(0f, solve(stance, left.in(stance), right.in(stance)), PoseScore.Ease.LINEAR);
    }

    private Pose solve(Pose p, Fist l, Fist r) {
        // Works on a copy so the caller's pose is untouched. The seeds carry over, so each solve
        // starts from the arms of the previous one.
        Pose q = p.copy();
        // The right arm is solved before the left.
        rightSeed = BladeIK.fist(q, rightSeed, true, r.at, r.forearm, r.elbow);
        BladeIK.setArm(q, true, rightSeed);
        // The left solve sees q with the right arm already set.
        leftSeed = BladeIK.fist(q, leftSeed, false, l.at, l.forearm, l.elbow);
        BladeIK.setArm(q, false, leftSeed);
        return q;
    }

    /** Blends two fists: the position linearly, or along a quadratic curve through
     *  {@code bend} when given; the forearm by slerp and the elbow linearly. */
    private static Fist mix(Fist a, Fist b, float t, @Nullable Vector3f bend) {
        // A quadratic Bezier with bend as control point. At t = 0.5 the hand is at 0.25 a + 0.5
        // bend + 0.25 b.
        Vector3f at = bend == null ? new Vector3f(a.at).lerp(b.at, t)
                : new Vector3f(a.at).mul((1f - t) * (1f - t))
                .fma(2f * (1f - t) * t, bend).fma(t * t, b.at);
        return new Fist(at, Arc.slerp(a.forearm, b.forearm, t), new Vector3f(a.elbow).lerp(b.elbow, t));
    }

    /** Opens the bout with a hold of the starting pose; this lead-in is skipped when the
     *  first move is cut from the score. */
    public Bout enter(float ticks) {
        // Only valid before anything is composed. The entry ticks are later skipped by slice().
        if (now != 0f) throw new IllegalStateException("enter() must open the bout");
        entry = ticks;
        return hold(ticks);
    }

    /** Holds the current pose for the given ticks, keyed every eighth of a tick. */
    public Bout hold(float ticks) {
        float start = now;
        now += ticks;
        Pose q = solve(body, left.in(body), right.in(body));
        // Keys start one step after the current end, which is already keyed, so hold(1) adds 8
        // keys. The 1e-4 slack keeps float drift from dropping the last key.
        for (float t = start + 0.125f; t <= now + 1e-4f; t += 0.125f)
            whole.key(t, q, PoseScore.Ease.LINEAR);
        return this;
    }

    /** Moves to the given stance and hands, easing body and hands alike. */
    public Bout to(Pose target, Hold l, Hold r, float ticks, PoseScore.Ease ease) {
        return travel(target, l, r, ticks, ease, ease, null, null);
    }

    /** Moves body and both hands to their next state, with separate eases for the body and
     *  the hands and an optional control point for each hand's path. */
    private Bout travel(Pose target, Hold l, Hold r, float ticks,
                        PoseScore.Ease bodyEase, PoseScore.Ease handEase,
                        @Nullable Vector3f leftBend, @Nullable Vector3f rightBend) {
        Pose from = body;
        float start = now;
        // Eight keys per tick, at least two, so 3 ticks gives 24. i starts at 1 because the start
        // pose is already keyed.
        int seg = Math.max(2, Math.round(ticks * 8f));
        for (int i = 1; i <= seg; i++) {
            float u = (float) i / seg;
            Pose q = Pose.blend(from, target, PoseScore.ease(bodyEase, u));
            float w = PoseScore.ease(handEase, u);
            // Old and new holds are both resolved against the intermediate body, so torso-relative
            // fists follow it through the move.
            Fist fl = mix(left.in(q), l.in(q), w, leftBend);
            Fist fr = mix(right.in(q), r.in(q), w, rightBend);
            whole.key(start + ticks * u, solve(q, fl, fr), PoseScore.Ease.LINEAR);
        }
        now = start + ticks;
        body = target.copy();
        left = l;
        right = r;
        return this;
    }

    /** A punch: travels to the contact pose with the striking hand easing in, and records
     *  the blow at its arrival. The swing cue plays as the punch starts. */
    public Bout punch(boolean rightHand, Fist land, @Nullable Vector3f bend, Hold carry,
                      Pose whole, float wind, float damage, UnaryOperator<Move.Builder> extra) {
        cues.add(new TimedCue(now, damage >= 10f ? "punch_swing_heavy" : "punch_swing", 0.85f, 1.0f));
        // The blow is recorded as right when the right hand strikes.
        Hold l = rightHand ? carry : land;
        Hold r = rightHand ? land : carry;
        // The parameter whole is the target pose and shadows the score field. Keys still go to the
        // field through travel().
        travel(whole, l, r, wind, PoseScore.Ease.OUT, PoseScore.Ease.IN,
                rightHand ? null : bend, rightHand ? bend : null);
        blows.add(new Blow(now, rightHand, damage, extra, false, now, 0f));
        return this;
    }

    /** A kick: travels to the contact pose with the hands held, and records the blow at its
     *  arrival. */
    public Bout kick(boolean right, Pose whole, float wind, float damage, UnaryOperator<Move.Builder> extra) {
        cues.add(new TimedCue(now, damage >= 9f ? "punch_swing_heavy" : "punch_swing", 0.9f, 0.78f));
        // this.right is the held right hand, since the parameter right picks the kicking leg.
        travel(whole, left, this.right, wind, PoseScore.Ease.IN, PoseScore.Ease.IN, null, null);
        blows.add(new Blow(now, right, damage, extra, true, now, 0f));
        return this;
    }

    /** A turning kick: like {@link #kick}, with the body turning by {@code degrees} between
     *  the start of the kick and contact. */
    public Bout spinKick(boolean right, Pose whole, float wind, float degrees, float damage,
                         UnaryOperator<Move.Builder> extra) {
        cues.add(new TimedCue(now, "punch_swing_heavy", 1.0f, 0.7f));
        // Captured before travel() advances now. It becomes the blow's hitStart, where its turn
        // begins.
        float start = now;
        travel(whole, left, this.right, wind, PoseScore.Ease.OUT, PoseScore.Ease.OUT, null, null);
        blows.add(new Blow(now, right, damage, extra, true, start, degrees));
        return this;
    }

    public Bout retract(Pose stance, Hold l, Hold r, float ticks) {
        travel(stance, l, r, ticks, PoseScore.Ease.IN_OUT, PoseScore.Ease.OUT, null, null);
        // build() pairs the i-th retract with the i-th blow. Every blow but the last needs a
        // retract after it, or ends.get(i) fails.
        ends.add(now);
        return this;
    }

    /** An evasion keeping the current hands; its span becomes an invulnerable window in the
     *  moves built from this bout. */
    public Bout evade(Pose evasion, float ticks, PoseScore.Ease bodyEase) {
        return evade(evasion, left, right, ticks, bodyEase);
    }

    /** As above, arriving on the given hands. */
    public Bout evade(Pose evasion, Hold l, Hold r, float ticks, PoseScore.Ease bodyEase) {
        // Widened to whole ticks: an evasion starting at 3.5 and lasting 2 ticks records [3, 6].
        int start = (int) Math.floor(now);
        travel(evasion, l, r, ticks, bodyEase, bodyEase, null, null);
        evasions.add(new int[]{start, (int) Math.ceil(now)});
        return this;
    }

    /** Returns to the stance; the last move can be cancelled from here on. */
    public Bout recover(Pose stance, Hold l, Hold r, float ticks) {
        // A later recover() replaces this, so only the last one counts.
        this.recoverFrom = now;
        return travel(stance, l, r, ticks, PoseScore.Ease.IN_OUT, PoseScore.Ease.IN_OUT, null, null);
    }

    /** A sound on the score's own clock. */
    public Bout cue(String sound) { return cue(sound, 1f, 1f); }
    public Bout cue(String sound, float volume, float pitch) {
        cues.add(new TimedCue(now, sound, volume, pitch)); return this;
    }

    /** A named event at the score's own clock, riding whichever move owns that frame. */
    public Bout event(String kind, float a, float b) {
        events.add(new TimedEvent(now, kind, a, b)); return this;
    }

    /** Builds the whole bout as a single attack move without hits. */
    public Move buildStance() {
        whole.seal();
        // Round up so the move covers the whole score.
        int len = (int) Math.ceil(now);
        Move.Builder mb = Move.attack(id, len).striker(Striker.FIST, true);
        slice(mb.score(), 0f, len, entry);
        // Without recover() the move can only be cancelled at its end.
        mb.cancel(recoverFrom < 0f ? len : Math.round(recoverFrom));
        // The tell is kept at least two ticks before the end.
        if (tellAt >= 0) mb.tell(Math.min(tellAt, len - 2));
        Move move = mb.build();
        List<Kata.Cue> own = new ArrayList<>();
        // Cue times round to the nearest tick.
        for (TimedCue c : cues) own.add(new Kata.Cue(Math.round(c.time()), c.sound(), c.volume(), c.pitch()));
        Kata.register(move, own);
        List<Kata.Event> ev = new ArrayList<>();
        for (TimedEvent e : events) ev.add(new Kata.Event(Math.round(e.time()), e.kind(), e.a(), e.b()));
        Kata.registerEvents(move, ev);
        return move;
    }

    public Bout tell(int ticks) {
        tellAt = ticks;
        return this;
    }

    /** Copies [start, end] of the score into {@code out}, rebased to zero and keyed every
     *  sixteenth of a tick, skipping the first {@code entry} ticks. */
    private void slice(PoseScore out, float start, float end, float entry) {
        // Steps of 1/16 tick. Keys are placed at t - start, so a skipped lead-in leaves the first
        // key at entry rather than zero.
        for (float t = start + entry; t <= end + 1e-4f; t += 0.0625f) {
            // Past the score's end the last pose holds.
            out.key(t - start, whole.at(Math.min(t, now)), PoseScore.Ease.LINEAR);
        }
    }


    public float length() {
        return now;
    }

    /** The whole composed score. */
    public PoseScore score() {
        return whole;
    }

    /** Splits the bout into one {@link Move} per blow: each move runs to the end of that
     *  blow's retract, the last one to the end of the score. */
    public List<Move> build() {
        whole.seal();
        List<Move> out = new ArrayList<>();
        float end = now;
        int cursor = 0;
        for (int i = 0; i < blows.size(); i++) {
            Blow b = blows.get(i);
            boolean terminal = i == blows.size() - 1;
            // A non-terminal move ends at its retract, rounded. The last move ends at the score's
            // end, rounded up.
            int phaseEnd = terminal ? (int) Math.ceil(end) : Math.round(ends.get(i));
            // The contact tick on the move's clock. Up to 0.2 tick past a whole tick still counts
            // as that tick: 7.1 gives 7, and 7.25 gives 8.
            int contact = (int) Math.ceil(b.contact() - cursor - 0.2f);
            // At least one tick past contact so the hit fits. A longer move pushes every later
            // cursor past its retract.
            int len = Math.max(contact + 1, phaseEnd - cursor);
            // The last move cancels from recover() on, but never before the tick after contact.
            int cancelAt = terminal
                    ? (recoverFrom < 0f ? len : Math.max(contact + 1, Math.round(recoverFrom) - cursor))
                    : len;
            Move.Builder mb = Move.attack(id + "_" + (i + 1), len)
                    .striker(b.foot() ? Striker.FOOT : Striker.FIST, b.right());
            // Only the first move skips the enter() lead-in.
            slice(mb.score(), cursor, cursor + len, i == 0 ? entry : 0f);
            boolean twisting = b.degrees() != 0f;
            // A turning blow's hit opens the tick after its turn begins. Other blows open one tick
            // before contact, never before tick 1, so contact 7 gives a hit over [6, 7].
            int hitstart = twisting ? Math.max(1, (int) Math.floor(b.hitStart() - cursor) + 1)
                    : Math.max(1, contact - 1);
            if (twisting) {
                // A turning blow hands its per-tick turn to the move.
                mb.spin(spinProfile(cursor, len)).hitstop(-1);
            }
            mb.hit(hitstart, contact).damage(b.damage()).cancel(cancelAt).knockback(0.3f);
            for (int[] ev : evasions) {
                int lo = ev[0] - cursor, hi = ev[1] - cursor;
                // Evasions are shifted to the move's clock and clipped to [0, len - 1].
                if (hi > 0 && lo < len) mb.invulnerable(Math.max(0, lo), Math.min(len - 1, hi));
            }
            // The tell sits at least two ticks before contact, and only on the first move.
            if (i == 0 && tellAt >= 0) mb.tell(Math.min(tellAt, contact - 2));
            Move move = b.extra().apply(mb).build();
            List<Kata.Cue> own = new ArrayList<>();
            for (TimedCue c : cues) {
                int at = Math.round(c.time());
                // A cue on the boundary tick goes to the next move, except after the last move,
                // which keeps it.
                if (at >= cursor && (at < cursor + len || (terminal && at <= cursor + len)))
                    own.add(new Kata.Cue(at - cursor, c.sound(), c.volume(), c.pitch()));
            }
            Kata.register(move, own);
            List<Kata.Event> phase = new ArrayList<>();
            for (TimedEvent e : events) {
                int at = Math.round(e.time());
                if (at >= cursor && (at < cursor + len || (terminal && at <= cursor + len)))
                    phase.add(new Kata.Event(at - cursor, e.kind(), e.a(), e.b()));
            }
            Kata.registerEvents(move, phase);
            out.add(move);
            // Moves are laid back to back on the score's clock.
            cursor += len;
        }
        return out;
    }

    /** Turn in degrees for each tick of [from, from + len] of the score, summing every
     *  turning blow's smoothstep-shaped turn between its start and its contact. */
    private float[] spinProfile(int from, int len) {
        // prof[f] is the turn during tick (from + f - 1, from + f], and prof[0] stays 0. Blows
        // wholly outside the window add nothing.
        float[] prof = new float[len + 1];
        for (Blow b : blows) {
            if (b.degrees() == 0f) continue;
            float span = Math.max(0.001f, b.contact() - b.hitStart());
            for (int f = 1; f <= len; f++) {
                float hi = Mth.clamp((from + f - b.hitStart()) / span, 0f, 1f);
                float lo = Mth.clamp((from + f - 1 - b.hitStart()) / span, 0f, 1f);
                // Differences of smoothstep sum to a blow's full degrees over its span. For 180
                // degrees from tick 2 to 4, ticks 3 and 4 each get 90.
                prof[f] += b.degrees() * (smooth(hi) - smooth(lo));
            }
        }
        return prof;
    }

    /**
     * Unclamped. spinProfile clamps its input to [0, 1] first.
     */
    private static float smooth(float u) {
        return u * u * (3f - 2f * u);
    }
}
