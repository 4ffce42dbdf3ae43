package dev.ascendant.herobrine.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Keyframe builder where the sword is the authored object.
 *
 * <p>A {@link Cut} names a sweep plane (angle and target point) plus a start and
 * end angle. The body is a free {@link Pose}; an IK track local to this kata
 * solves the arms on every key so the hand follows the authored blade, with an
 * authored elbow pole and, for two-hand grips, the left hand planted on the hilt.
 * {@link #build} splits the result into one {@link Move} per blow.
 */
public final class Kata
{

    /**
     * A sweep: the plane angle, the target point, and the blade's start and end
     * angles (degrees from the target direction) inside that plane.
     */
    public record Cut(float angle, Vector3f target, float start, float end)
    {
        public static Cut of(float angle, float x, float y, float z, float start, float end)
        {
            return new Cut(angle, new Vector3f(x, y, z), start, end);
        }
    }

    /**
     * Stance grip. Two-hand centers the arc pivot between both shoulders and
     * plants the left hand on the hilt; one-hand swings around the right shoulder.
     */
    public enum Grip
    {
        ONE_HAND, TWO_HAND
    }

    /** Hand position, blade direction and elbow pole target. */
    record Blade(Vector3f guard, Vector3f dir, Vector3f elbow)
    {
    }

    /** One declared blow: hit window, damage, builder extras and spin degrees. */
    private record Blow(float hitStart, float contact, float damage, UnaryOperator<Move.Builder> extra,
            float degrees)
    {
    }

    /** Sound cue at a move-local tick. */
    public record Cue(int tick, String sound, float volume, float pitch)
    {
    }

    /** Absolute cue time while the kata is open; split into move-local cues on build. */
    private record TimedCue(float time, String sound, float volume, float pitch)
    {
    }

    /** Declarative event at a move-local tick. */
    public record Event(int tick, String kind, float a, float b)
    {
    }

    /** Absolute declared event; event times normalize to move-local ticks on build. */
    private record TimedEvent(float time, String kind, float a, float b)
    {
    }

    /** Move-local events per built move. */
    private static final Map<Move, List<Event>> EVENTS = new HashMap<>();

    public static List<Event> events(Move move)
    {
        return EVENTS.getOrDefault(move, List.of());
    }

    /** Move-local cues per built move. */
    private static final Map<Move, List<Cue>> CUES = new HashMap<>();

    public static List<Cue> cues(Move move)
    {
        return CUES.getOrDefault(move, List.of());
    }

    /** Register move-local cues for a move. */
    static void register(Move move, List<Cue> cues)
    {
        // A copy is stored, and lookups for moves never registered return an empty list.
        CUES.put(move, List.copyOf(cues));
    }

    static final Rig.Build BUILD = Rig.HEROBRINE;
    static final float HANDLE_SPACING = 0.21f; // default distance between both hands along the blade
    private final String id;
    private Grip grip;
    /** 0...1 weight of the left hand's grip on the hilt. */
    private float leftOn;

    static void registerEvents(Move move, List<Event> events)
    {
        // Empty lists are not stored, and events() returns an empty list for them anyway.
        if (!events.isEmpty()) EVENTS.put(move, List.copyOf(events));
    }

    private final PoseScore whole = new PoseScore(); // free poses; the hand is baked per tick
    private final BladeIK.Track arm; // one continuous IK track for the whole kata
    private float[] left; // left-arm angles while gripping two-handed
    private Pose body; // current state
    private Blade blade; // current state

    private float spacing = HANDLE_SPACING;

    private float now, entry;
    private final List<Blow> blows = new ArrayList<>();
    private final List<Float> cuts = new ArrayList<>(); // end tick of each cut
    private final List<TimedCue> timedCues = new ArrayList<>();
    private final List<TimedEvent> timedEvents = new ArrayList<>();
    private float recoverFrom = -1; // tick where input may interrupt the recovery
    private int tellAt = -1;
    private boolean perilous;

    /** Open the kata from the pose the combo is standing in and the blade already placed on it. */
    public Kata(String id, Grip grip, Pose guard, Blade start)
    {
        this.id = id;
        this.grip = grip;
        leftOn = grip == Grip.TWO_HAND ? 1 : 0;
        this.body = guard.copy();
        // leftOn must be set before this call, since solve reads it. The arm track is not assigned
        // yet, so this solve runs on a throwaway track.
        Pose first = solve(guard, start, null);
        this.arm = new BladeIK.Track(first); // seeded once from the first solved pose
        this.left = BladeIK.leftArm(first);
        this.blade = start;
        this.whole.key(0, first, PoseScore.Ease.LINEAR);
    }

    /** Center of the blade arcs: the right shoulder, or for two-hand the point between both shoulders, shifted down and forward. */
    Vector3f pivot(Pose pose)
    {
        Vector3f[] k = Rig.skeleton(pose, BUILD, 0, 1);
        if (grip == Grip.TWO_HAND) return new Vector3f(k[3]).add(k[6]).mul(0.5f).add(0, -0.06f, 0.10f);
        return new Vector3f(k[3]);
    }

    /** Unit direction in the cut plane perpendicular to the contact direction; falls back to -Z when degenerate. */
    private static Vector3f startSide(float angle, Vector3f contact)
    {
        double a = Math.toRadians(angle);
        // This is the side vector in the XY plane, turned by angle degrees. The projection below
        // makes it perpendicular to the contact direction.
        Vector3f s = new Vector3f((float) -Math.sin(a), (float) Math.cos(a), 0);
        // project out the contact direction
        s.fma(-s.dot(contact), contact);
        // When the tilted side is parallel to the contact direction, -Z with the contact component
        // removed is used instead.
        if (s.lengthSquared() < 1e-6f) s.set(0, 0, -1).fma(contact.z, contact);
        return s.normalize();
    }

    /**
     * The blade on the cut at angle φ (degrees from the target direction) around
     * the pivot of the given body. The hand turns a little less than the blade and
     * its distance from the pivot depends on φ.
     */
    Blade frame(Cut cut, float phi, Pose pose)
    {
        Vector3f c = pivot(pose);
        Vector3f toward = new Vector3f(cut.target()).sub(c).normalize();
        Vector3f s = startSide(cut.angle(), toward);
        double p = Math.toRadians(phi);
        Vector3f dir = new Vector3f(toward).mul((float) Math.cos(p))
                .fma((float) Math.sin(p), s).normalize();
        // the hand trails the blade angle: 72% when raised, 78% when low
        double psi = Math.toRadians(phi * (phi >= 0 ? 0.72f : 0.78f));
        float r = handRadius(phi);
        // With φ = 100° the hand sits at 72°; with φ = -50° it sits at -39°.
        Vector3f handDir = new Vector3f(toward).mul((float) Math.cos(psi)).fma((float) Math.sin(psi), s).normalize();
        Vector3f guard = new Vector3f(c).fma(r, handDir);
        return new Blade(guard, dir, elbowPole(pose, guard, handDir));
    }

    /** Hand distance from the pivot: eases from the contact radius toward the raised or low radius as |φ| grows to 100°. */
    private float handRadius(float phi)
    {
        float contact = grip == Grip.TWO_HAND ? 0.50f : 0.58f;
        float raised = grip == Grip.TWO_HAND ? 0.58f : 0.60f;
        float low = grip == Grip.TWO_HAND ? 0.46f : 0.54f;
        // Past |φ| = 100° the radius stays at the raised or low value. Two-hand at φ = 50°: k =
        // 0.5, so the radius is 0.50 + 0.08 · 0.25 = 0.52.
        float k = Math.min(1, Math.abs(phi) / 100);
        return contact + ((phi >= 0 ? raised : low) - contact) * k * k;
    }

    /** Elbow target between shoulder and hand, pushed outward and down, turning forward as the hand rises. */
    private Vector3f elbowPole(Pose pose, Vector3f guard, Vector3f handDir)
    {
        Vector3f shoulder = Rig.skeleton(pose, BUILD, 0, 1)[3];
        Vector3f mid = new Vector3f(shoulder).lerp(guard, 0.5f);
        // raise reaches 1 once the hand direction's y is about 0.71, which turns the pole fully
        // toward +Z instead of down.
        float raise = Math.max(0, Math.min(1, handDir.y * 1.4f));
        Vector3f out = new Vector3f(-1, 0, 0);
        Vector3f down = new Vector3f(0, -1, 0).lerp(new Vector3f(0, 0, 1), raise).normalize();
        return mid.fma(0.16f, down).fma(0.08f, out);
    }

    /** A blade state with a normalized direction. */
    static Blade blade(Vector3f guard, Vector3f dir, Vector3f elbow)
    {
        return new Blade(guard, new Vector3f(dir).normalize(), elbow);
    }

    private Pose solve(Pose pose, Blade b, BladeIK.Track track)
    {
        return solve(pose, b, track, leftOn);
    }

    private Pose solve(Pose pose, Blade b, BladeIK.Track track, float leftWeight)
    {
        // A null track starts a fresh one from this pose.
        Pose out = track == null ? BladeIK.target(new BladeIK.Track(pose), pose, b.guard(), b.dir(), b.elbow())
                : BladeIK.target(track, pose, b.guard(), b.dir(), b.elbow());
        if (leftWeight > 0)
        {
            // The left hand sits spacing blocks behind the right hand, back along the blade.
            Vector3f leftGuard = new Vector3f(b.guard()).fma(-spacing, b.dir());
            Vector3f[] k = Rig.skeleton(out, BUILD, 0, 1);
            Vector3f leftElbow = new Vector3f(k[6]).lerp(leftGuard, 0.5f).add(0.08f, -0.14f, 0);
            // The previous grip solution seeds the next one so the left arm stays continuous. It
            // is cleared whenever the weight drops to 0, so a later grip reseeds from the pose.
            float[] seed = left == null ? BladeIK.leftArm(out) : left;
            left = BladeIK.leftGrip(out, seed, leftGuard, b.dir(), leftElbow);
            float[] authored = BladeIK.leftArm(pose);
            float[] mixed = new float[left.length];
            // Weight 0 keeps the authored left arm and 1 gives the solved grip.
            for (int i = 0; i < mixed.length; i++) mixed[i] = authored[i] + (left[i] - authored[i]) * leftWeight;
            BladeIK.setLeft(out, mixed);
        } else left = null;
        return out;
    }

    private void key(float t, Pose pose, Blade b)
    {
        whole.key(t, solve(pose, b, arm), PoseScore.Ease.LINEAR);
    }

    /** Distance of the left hand behind the right along the blade. */
    public Kata spacing(float blocks)
    {
        spacing = blocks;
        return this;
    }

    /** Change the grip used by later moves. */
    public Kata grip(Grip next)
    {
        grip = next;
        return this;
    }

    /** Hold the opening pose; these ticks are skipped when the first move is sliced. */
    public Kata enter(float ticks)
    {
        // This must come before any other motion, since only these entry ticks are skipped when
        // slicing.
        if (now != 0) throw new IllegalStateException("enter() must open the kata");
        entry = ticks;
        return hold(ticks);
    }

    /** Hold the current pose and blade, keying every eighth of a tick. */
    public Kata hold(float ticks)
    {
        float t0 = now;
        now += ticks;
        // Keys start one step after t0 so the previous end key is not repeated, and the 1e-4
        // absorbs float drift. A hold that is not a multiple of 1/8 tick leaves its final key
        // short of now.
        for (float t = t0 + 0.125f; t <= now + 1e-4f; t += 0.125f) key(t, body, blade);
        return this;
    }

    /**
     * Blend body and blade to a new state; hand and elbow travel on arcs around
     * the moving pivot.
     */
    public Kata to(Pose nextBody, Blade next, float ticks, PoseScore.Ease ease)
    {
        final Pose fromBody = body;
        final Blade from = blade;
        // Hand and elbow offsets are taken relative to the pivot so they ride the body's motion.
        Vector3f c0 = pivot(fromBody), c1 = pivot(nextBody);
        Vector3f h0 = new Vector3f(from.guard()).sub(c0), h1 = new Vector3f(next.guard()).sub(c1);
        Vector3f e0 = new Vector3f(from.elbow()).sub(c0), e1 = new Vector3f(next.elbow()).sub(c1);
        float t0 = now;
        float leftFrom = leftOn;
        float leftTo = grip == Grip.TWO_HAND ? 1 : 0;
        // There are eight steps per tick and at least two: a 1.5-tick move keys 12 times.
        int steps = Math.max(2, Math.round(ticks * 8));
        for (int i = 1; i <= steps; i++)
        {
            float u = (float) i / steps, p = PoseScore.ease(ease, u);
            Pose b = Pose.blend(fromBody, nextBody, p);
            Vector3f c = pivot(b);
            Blade at = new Blade(
                    arc(h0, h1, p).add(c),
                    Arc.slerp(from.dir(), next.dir(), p),
                    arc(e0, e1, p).add(c));
            // The left-hand weight ramps with the same eased progress, so a grip change made
            // before this call blends in over the move.
            leftOn = leftFrom + (leftTo - leftFrom) * p;
            key(t0 + ticks * u, b, at);
        }
        // This snaps to the exact target so float drift never leaves a partial grip.
        leftOn = leftTo;
        now = t0 + ticks;
        body = nextBody.copy();
        blade = next;
        return this;
    }

    /** Move the blade to the cut's start angle while blending into the load body. */
    public Kata load(Cut cut, Pose loadBody, float ticks, PoseScore.Ease ease)
    {
        return to(loadBody, frame(cut, cut.start(), loadBody), ticks, ease);
    }

    /** Move the blade to the cut's start angle plus {@code extra} degrees. */
    public Kata coil(Cut cut, Pose coilBody, float extra, float ticks)
    {
        return to(coilBody, frame(cut, cut.start() + extra, coilBody), ticks, PoseScore.Ease.LINEAR);
    }

    /** Swing from the current blade angle to the target and register a blow. */
    public Kata strike(Cut cut, Pose contactBody, float ticks, float damage)
    {
        return strike(cut, contactBody, ticks, damage, b -> b);
    }

    /** Swing into the contact frame; {@code extra} may amend the move builder. */
    public Kata strike(Cut cut, Pose contactBody, float ticks, float damage,
            UnaryOperator<Move.Builder> extra)
    {
        // Damage of 12 or more picks the heavy swing sound.
        timedCues.add(new TimedCue(now, damage >= 12 ? "sword_swing_heavy" : "sword_swing", 0.90f, 1));
        final Pose fromBody = body;
        final Blade from = blade;
        // start from the blade's current angle on this cut
        float phi0 = currentAngle(cut, fromBody);
        Blade onArc = frame(cut, phi0, fromBody);
        float t0 = now;
        int steps = Math.max(4, Math.round(ticks * 8));
        for (int i = 1; i <= steps; i++)
        {
            float u = (float) i / steps;
            Pose b = Pose.blend(fromBody, contactBody, PoseScore.ease(PoseScore.Ease.OUT, u));
            // The angle runs from phi0 to 0 with an accelerating ease, so the blade meets the
            // target direction at contact.
            float phi = phi0 * (1 - accel(u));
            Blade at = frame(cut, phi, b);
            // Smoothstep of u / 0.4: at u = 0.2 it is 0.5, so half the starting offset remains.
            float join = Math.min(1, u / 0.4f);
            join = join * join * (3 - 2 * join);
            if (join < 1)
            {
                // blend from the actual blade onto the arc over the first 40% of the swing
                Vector3f ed = new Vector3f(from.guard()).sub(onArc.guard()).mul(1 - join);
                Vector3f ee = new Vector3f(from.elbow()).sub(onArc.elbow()).mul(1 - join);
                at = new Blade(
                        new Vector3f(at.guard()).add(ed),
                        Arc.slerp(from.dir(), at.dir(), join),
                        new Vector3f(at.elbow()).add(ee));
            }
            key(t0 + ticks * u, b, at);
        }
        now = t0 + ticks;
        body = contactBody.copy();
        blade = frame(cut, 0, body); // blade pointing at the target
        // The hit window is the last tick before contact.
        blows.add(new Blow(now - 1, now, damage, extra, 0));
        return this;
    }

    /** Thrust toward the extended blade and register a blow. */
    public Kata stab(Pose contactBody, Blade extended, float ticks, float damage,
            UnaryOperator<Move.Builder> extra)
    {
        timedCues.add(new TimedCue(now, "sword_swing", 0.80f, 1.25f));
        Pose fromBody = body;
        Blade from = blade;
        float t0 = now;
        int steps = Math.max(4, Math.round(ticks * 8));
        for (int i = 1; i <= steps; i++)
        {
            // u^1.7 keeps the thrust slow early and fast at contact.
            float u = (float) i / steps, p = (float) Math.pow(u, 1.7);
            Pose b = Pose.blend(fromBody, contactBody, PoseScore.ease(PoseScore.Ease.OUT, u));
            Blade at = new Blade(
                    new Vector3f(from.guard()).lerp(extended.guard(), p),
                    Arc.slerp(from.dir(), extended.dir(), p),
                    new Vector3f(from.elbow()).lerp(extended.elbow(), p));
            key(t0 + ticks * u, b, at);
        }
        now = t0 + ticks;
        body = contactBody.copy();
        blade = extended;
        blows.add(new Blow(now - 1, now, damage, extra, 0));
        cuts.add(now);
        return this;
    }

    /**
     * Sweep through the whole cut to its end angle as one blow whose hit window
     * covers the entire swing, turning the body by {@code degrees} along the way.
     */
    public Kata spin(Cut cut, Pose spinBody, float ticks, float degrees,
            float damage, UnaryOperator<Move.Builder> extra)
    {
        timedCues.add(new TimedCue(now, damage >= 12 ? "sword_swing_heavy" : "sword_swing", 0.90f, 1));
        Pose fromBody = body;
        Blade from = blade;
        float t0 = now;
        float phi0 = currentAngle(cut, fromBody);
        Blade onArc = frame(cut, phi0, fromBody);
        int steps = Math.max(4, Math.round(ticks * 8));
        for (int i = 1; i <= steps; i++)
        {
            float u = (float) i / steps;
            // the body reaches the spin pose in the first 35% of the swing
            Pose b = Pose.blend(fromBody, spinBody, PoseScore.ease(PoseScore.Ease.OUT, Math.min(1, u / 0.35f)));
            // The IN_OUT ease carries the blade from its current angle to the cut's end.
            float phi = phi0 + (cut.end() - phi0) * PoseScore.ease(PoseScore.Ease.IN_OUT, u);
            Blade at = frame(cut, phi, b);
            // blend from the actual blade onto the arc over the first 30% of the swing
            float join = Math.min(1, u / 0.3f);
            join = join * join * (3 - 2 * join);
            if (join < 1)
            {
                Vector3f ed = new Vector3f(from.guard()).sub(onArc.guard()).mul(1 - join);
                Vector3f ee = new Vector3f(from.elbow()).sub(onArc.elbow()).mul(1 - join);
                at = new Blade(
                        new Vector3f(at.guard()).add(ed),
                        Arc.slerp(from.dir(), at.dir(), join),
                        new Vector3f(at.elbow()).add(ee));
            }
            key(t0 + ticks * u, b, at);
        }
        now = t0 + ticks;
        body = spinBody.copy();
        blade = frame(cut, cut.end(), body);
        // one blow whose hit interval spans the whole spin
        blows.add(new Blow(t0, now, damage, extra, degrees));
        cuts.add(now);
        return this;
    }

    /**
     * Spread each turning blow's degrees over the span-local ticks, smoothstep-eased
     * across its hit interval.
     */
    private float[] spinProfile(int from, int length)
    {
        // There is one entry per tick from 0 to length; out[t] is the turn during tick t.
        float[] out = new float[length + 1];
        for (Blow blow : blows)
        {
            if (blow.degrees() == 0) continue;
            // The floor keeps a zero-length hit interval from dividing by zero.
            float span = Math.max(0.001f, blow.contact() - blow.hitStart());
            for (int t = 1; t <= length; t++)
            {
                float u1 = Mth.clamp((from + t - blow.hitStart()) / span, 0, 1);
                float u0 = Mth.clamp((from + t - 1 - blow.hitStart()) / span, 0, 1);
                // Each tick adds the change in smoothstep, so a blow's ticks sum to its degrees
                // when the interval falls inside the move. With 360° over 4 ticks, the first tick
                // turns 360 · 0.15625 = 56.25° and the second 123.75°. Index 0 stays 0.
                out[t] += blow.degrees() * (smooth(u1) - smooth(u0));
            }
        }
        return out;
    }

    private static float smooth(float u)
    {
        return u * u * (3 - 2 * u);
    }

    /** Carry the blade from the target on to the cut's end angle. */
    public Kata follow(Cut cut, Pose endBody, float ticks)
    {
        Pose fromBody = body;
        float t0 = now;
        int steps = Math.max(2, Math.round(ticks * 8));
        for (int i = 1; i <= steps; i++)
        {
            float u = (float) i / steps;
            Pose b = Pose.blend(fromBody, endBody, PoseScore.ease(PoseScore.Ease.OUT, u));
            // The angle starts at 0, so follow expects the blade on the target, as strike leaves
            // it.
            float phi = cut.end() * PoseScore.ease(PoseScore.Ease.OUT, u);
            key(t0 + ticks * u, b, frame(cut, phi, b));
        }
        now = t0 + ticks;
        body = endBody.copy();
        blade = frame(cut, cut.end(), body);
        cuts.add(now);
        return this;
    }

    public Kata recover(Pose guard, Blade guardBlade, float ticks)
    {
        // This is taken before to() advances now, so recovery starts at the current tick.
        recoverFrom = now;
        return to(guard, guardBlade, ticks, PoseScore.Ease.IN_OUT);
    }

    /** Place a declarative event at the current authored tick. */
    public Kata event(String kind, float a, float b)
    {
        timedEvents.add(new TimedEvent(now, kind, a, b));
        return this;
    }

    /** Place a cue at full volume and normal pitch at the current authored tick. */
    public Kata cue(String sound)
    {
        return cue(sound, 1, 1);
    }

    /** Place a cue at the current authored tick. */
    public Kata cue(String sound, float volume, float pitch)
    {
        timedCues.add(new TimedCue(now, sound, volume, pitch));
        return this;
    }

    public Kata tell(int at)
    {
        tellAt = at;
        return this;
    }

    public Kata perilous(int at)
    {
        // Both calls share tellAt; perilous only changes which builder call the first move gets.
        tellAt = at;
        perilous = true;
        return this;
    }

    /** Accelerating ease, u^2.4. */
    private static float accel(float u)
    {
        return (float) Math.pow(u, 2.4);
    }

    private float currentAngle(Cut cut, Pose pose)
    {
        Vector3f c = pivot(pose);
        Vector3f toward = new Vector3f(cut.target()).sub(c).normalize();
        Vector3f s = startSide(cut.angle(), toward);
        // This is the signed angle of the current blade in the cut plane, in -180 to 180 degrees,
        // the same convention frame uses.
        return (float) Math.toDegrees(Math.atan2(blade.dir().dot(s), blade.dir().dot(toward)));
    }

    /** Slerp of the directions with the length interpolated linearly. */
    private static Vector3f arc(Vector3f a, Vector3f b, float p)
    {
        float la = a.length(), lb = b.length();
        // The lengths are guarded so a zero offset does not divide by zero. The direction is
        // slerped while the length is lerped.
        return Arc.slerp(new Vector3f(a).div(Math.max(1e-5f, la)),
                new Vector3f(b).div(Math.max(1e-5f, lb)), p).mul(la + (lb - la) * p);
    }

    /**
     * Seal the score and build one {@link Move} per blow, each with its slice of
     * the score, hit and defend windows, cancel point, cues and events.
     */
    public List<Move> build()
    {
        whole.seal();
        List<Move> moves = new ArrayList<>();
        float end = now;
        int from = 0;
        for (int i = 0; i < blows.size(); i++)
        {
            Blow blow = blows.get(i);
            boolean last = i == blows.size() - 1;
            // Blow i ends at cuts[i]. Strike adds no cut end, so each strike must be followed by
            // follow to keep blows and cuts paired. The last move instead runs to the rounded-up
            // end of the kata.
            int to = last ? (int) Math.ceil(end) : Math.round(cuts.get(i));
            // This is the move-local contact tick. The 0.2 slack keeps a contact just past a whole
            // tick on that tick: contact 12.15 with from 7 gives ceil(4.95) = 5, while 12.3 gives
            // 6.
            int contact = (int) Math.ceil(blow.contact() - from - 0.2f);
            // The move is at least contact + 1 ticks long, so the contact tick always lies inside
            // it.
            int length = Math.max(contact + 1, to - from);
            // Only the last move cancels early, at the start of recovery, and never before the
            // tick after contact.
            int cancel = last ? (recoverFrom < 0 ? length : Math.max(contact + 1, Math.round(recoverFrom) - from)) : length;
            Move.Builder b = Move.attack(id + "_" + (i + 1), length).striker(Striker.WEAPON, true);
            // The first move skips the entered hold, so its first key sits at tick entry rather
            // than 0.
            slice(b.score(), from, from + length, i == 0 ? entry : 0);
            // a turning blow hits over its whole interval; others only just before contact
            boolean turning = blow.degrees() != 0;
            // A turning blow hits from the first whole tick after its start: hitStart 3.4 with
            // from 0 gives tick 4. Other blows hit on the tick before contact and on contact
            // itself.
            int hitFrom = turning ? Math.max(1, (int) Math.floor(blow.hitStart() - from) + 1)
                    : Math.max(1, contact - 1);
            if (turning) b.spin(spinProfile(from, length)).hitstop(-1);
            b.hit(hitFrom, contact).damage(blow.damage())
                    .cancel(cancel).defend(Math.max(0, hitFrom - 1), contact).reach(1)
                    .edgeAligned();
            if (i == 0 && tellAt >= 0)
            {
                // The warning is clamped to at least two ticks before contact, and only the first
                // move gets one.
                if (perilous) b.perilous(Math.min(tellAt, contact - 2));
                else b.tell(Math.min(tellAt, contact - 2));
            }
            Move built = blow.extra().apply(b).build();
            List<Cue> own = new ArrayList<>();
            for (TimedCue c : timedCues)
            {
                int at = Math.round(c.time());
                // A cue belongs to the move whose [from, from + length) holds its rounded tick. A
                // cue exactly on a boundary goes to the next move, and only the last move keeps
                // one on its end tick.
                if (at >= from && (at < from + length || last && at <= from + length))
                    own.add(new Cue(at - from, c.sound(), c.volume(), c.pitch()));
            }
            register(built, own);
            List<Event> events = new ArrayList<>();
            for (TimedEvent e : timedEvents)
            {
                int at = Math.round(e.time());
                if (at >= from && (at < from + length || last && at <= from + length))
                    events.add(new Event(at - from, e.kind(), e.a(), e.b()));
            }
            if (!events.isEmpty()) EVENTS.put(built, List.copyOf(events));
            moves.add(built);
            from += length;
        }
        return moves;
    }

    /** One move spanning the whole kata, with a defend and perfect window on {@code [from, to]}. */
    public Move buildStance(int from, int to)
    {
        whole.seal();
        int length = (int) Math.ceil(now);
        Move.Builder b = Move.attack(id, length).striker(Striker.WEAPON, true);
        slice(b.score(), 0, length, entry);
        b.cancel(recoverFrom < 0 ? length : Math.round(recoverFrom)).defend(from, to).perfect(from, to);
        Move built = b.build();
        List<Cue> cues = new ArrayList<>();
        // Stance cues and events keep absolute rounded ticks, with no filtering.
        for (TimedCue c : timedCues) cues.add(new Cue(Math.round(c.time()), c.sound(), c.volume(), c.pitch()));
        register(built, cues);
        List<Event> events = new ArrayList<>();
        for (TimedEvent e : timedEvents) events.add(new Event(Math.round(e.time()), e.kind(), e.a(), e.b()));
        if (!events.isEmpty()) EVENTS.put(built, List.copyOf(events));
        return built;
    }

    /** Copy frames a..b (after skipping {@code skip} ticks) into a move's score at 1/16-tick steps. */
    private void slice(PoseScore out, float a, float b, float skip)
    {
        // Samples past now clamp to the last pose, since a move may end at a rounded-up tick.
        for (float t = a + skip; t <= b + 1e-4f; t += 0.0625f)
            out.key(t - a, whole.at(Math.min(t, now)), PoseScore.Ease.LINEAR);
    }

    public float length()
    { return now; }

    /** The full solved score of the kata. */
    public PoseScore score()
    { return whole; }

    /** A copy of the current body pose. */
    public Pose currentBody()
    { return body.copy(); }

    /** The current blade state. */
    public Blade currentBlade()
    { return blade; }
}
