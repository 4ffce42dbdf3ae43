/*
 * Builds a table of sword phrases keyed by style, once: for each style, a list of registered moves
 * and a display name, read through static accessors that first run bootstrap. Each phrase is
 * written as a timeline of key poses, made with line, contact and related builders. Foot changes
 * pass through StepPlan, so at most one foot moves per step and contact frames keep the feet
 * planted. The keys are then baked in order: the body is sampled with hip and chest lead, the
 * blade root and direction follow a Hermite path that BladeIK solves the arm for, edges are
 * aligned at each contact tick, grip is fitted, and the first and last ticks blend back towards
 * the unsolved body. The baked track is finally cut into consecutive gesture and attack moves,
 * each running two ticks into the next. The hinokami dance does this inline, the other nine styles
 * go through RapidPhrase, and Phrase with Score writes moves one score at a time.
 */
package dev.ascendant.herobrine.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

/** Kimetsu no Yaiba sword phrases, one per style. */
public final class HerobrineKimetsuMoves {
    /**
     * Maps each style key to its registered moves in playback order. It is filled only by the
     * builders that bootstrap runs, and LinkedHashMap makes styles() follow the order of those
     * calls, starting with hinokami.
     */
    private static final Map<String, List<Move>> PHRASES = new LinkedHashMap<>();
    /**
     * Maps each style key to its display name and is written alongside PHRASES; displayName falls
     * back to the key itself for any style stored here under no name.
     */
    private static final Map<String, String> NAMES = new LinkedHashMap<>();
    /**
     * Wrist limit passed to every BladeIK.Track made in this file, including the shared tracks in
     * both bake loops and in Score.
     */
    private static final float MAX_WRIST = 45.0F;
    /**
     * initialized is set only after every builder has returned. If a builder throws, the finally
     * clears initializing, so the next accessor call runs bootstrap again from the start and
     * re-puts any styles already stored.
     */
    private static boolean initializing, initialized;

    private HerobrineKimetsuMoves() {}

    /**
     * Returns a copy of the key set in bootstrap order, so callers cannot change the table through
     * it.
     */
    public static List<String> styles() { bootstrap(); return List.copyOf(PHRASES.keySet()); }
    /**
     * An unknown style gives an empty list rather than null; stored lists come from List.copyOf
     * and cannot be modified.
     */
    public static List<Move> phrase(String style) { bootstrap(); return PHRASES.getOrDefault(style, List.of()); }
    public static String displayName(String style) { bootstrap(); return NAMES.getOrDefault(style, style); }
    public static boolean contains(String style) { bootstrap(); return PHRASES.containsKey(style); }

    public static void bootstrap() {
        // A call made while the builders run returns at once and sees only the styles stored so
        // far.
        if (initialized || initializing) return;
        initializing = true;
        try {
            // Each builder stores exactly one style, so the order of these calls fixes the order
            // of styles().
            dance();
            clearSky();
            sunHalo();
            thunderclap();
            sixfold();
            waterWheel();
            dragon();
            calm();
            tiger();
            rengoku();
        } finally {
            initializing = false;
        }
        // Reached only when no builder threw.
        initialized = true;
    }

    /**
     * Bakes hinokami as one 30-tick track, then cuts it into six moves: load 0–6, four 4-tick cuts
     * with contacts at ticks 8, 12, 16 and 20, and recover 22–30.
     */
    private static void dance() {
        Phrase p = new Phrase("hinokami", "히노카미 카구라 · 검무");
        // Key times in ticks, one per entry of keys (28 each). The supports array indexes into
        // this array; for example, support 4 is tick 8, the first contact.
        float[] clocks = {0, 3.4F, 6, 6.7F, 8, 9, 10, 10.5F, 11, 11.35F, 12, 13, 14,
                14.5F, 15, 15.35F, 16, 17, 18, 18.5F, 19, 19.35F, 20, 21, 22, 23, 26, 30};
        // Written keys: guard at both ends, contacts at indexes 4, 10, 16 and 22, and poses
        // leading into and out of each contact.
        Pose[] keys = {HerobrineChoreography.guard(),
                dancePose(-24, 17, 7, 1.9F, -0.8F, 2.4F, -40, 38, -53, -13).left(-16, 15, -24, -44),
                dancePose(-51, 25, 12, 3.5F, -2.2F, 2.4F, -64, 45, -62, -29).left(-21, 18, -28, -54),
                dancePose(-32, 22, 8, 2.8F, -3.2F, 2.4F, -55, 30, -47, -3).left(-27, 11, -33, -44),
                danceContact(22, 9, -12, -4.4F, 2.4F, -9, 25).left(-36, 0, -36, -38),
                dancePose(45, -2, -14, .85F, -4.4F, 2.4F, 42, -42, -33, 30).left(-38, -8, -36, -41),
                dancePose(58, -3, -14, .8F, -4.4F, 2.4F, 58, -49, -38, 31).left(-30, -11, -33, -44),
                dancePose(54, 5, -12, 1.05F, -4.4F, -0.8F, 72, -8, -40, 24).left(-15, -7, -28, -47),
                dancePose(37, 20, -10, 1.9F, -4.4F, -3.9F, 65, 18, -49, 19).left(7, 6, -25, -46),
                dancePose(20, 17, 3, 1.6F, -4.9F, -3.9F, 52, 14, -42, -6).left(16, 9, -27, -42),
                danceContact(-23, 14, 12, -5.3F, -3.9F, -1, -27).left(-6, 15, -34, -40),
                dancePose(-50, 14, 15, 1.1F, -5.3F, -3.9F, -57, 9, -33, -31).left(-32, 18, -33, -40),
                dancePose(-62, 10, 13, 1.05F, -5.3F, -3.9F, -75, 26, -39, -32).left(-41, 15, -27, -43),
                dancePose(-59, 20, 13, 2.1F, -5.3F, -4.45F, -57, 44, -49, -29).left(-37, 12, -25, -49),
                dancePose(-41, 23, 12, 2.6F, -5.3F, -5, -46, 38, -51, -22).left(-28, 11, -27, -47),
                dancePose(-24, 18, 6, 2, -5.7F, -5, -30, 26, -40, 2).left(-32, 7, -31, -41),
                danceContact(20, 2, -12, -6.1F, -5, -12, 26).left(-39, -3, -35, -38),
                dancePose(49, -4, -14, .7F, -6.1F, -5, 45, -51, -32, 32).left(-37, -12, -37, -43),
                dancePose(61, -1, -14, .8F, -6.1F, -5, 66, -57, -37, 32).left(-27, -15, -34, -46),
                dancePose(29, 0, -11, 1, -6.1F, -5.4F, 20, -63, -43, -4).left(-24, -8, -26, -44),
                dancePose(-44, 7, -5, 1.9F, -6.1F, -5.8F, -55, -27, -34, -22).left(-11, 6, -23, -46),
                dancePose(-22, 10, -6, 1.6F, -6.55F, -5.8F, -29, -14, -34, 2).left(-1, 9, -28, -43),
                contact(23, 14, -9, -7, -5.8F, 2).feet(3.2F, -7, -5.8F)
                        .base(-.25F, .9F, -6.68F, 24).head(-7, -6).left(16, 4, -34, -40),
                dancePose(60, 16, -7, 1.1F, -7, -5.8F, 74, 28, -32, 30).left(27, -4, -37, -40),
                dancePose(64, 13, -7, .85F, -7, -5.8F, 78, 30, -35, 32).left(23, -1, -29, -39),
                dancePose(61, 5, -4, .7F, -7, -5.8F, 76, 46, -43, 29).left(13, 4, -24, -35),
                dancePose(26, 3, -2, .55F, -7, .9F, 30, 37, -44, 12).feet(2.1F, -7, .9F)
                        .left(-1, 7, -11, -27),
                HerobrineChoreography.guard()};
        // Indexes 19 to 26 are replaced by fallingPose frames. Index 22 is set before 21 because
        // 21 is a 35% blend from 20 towards the new 22.
        keys[19] = fallingPose(40, -10, -12, .65F, 45, -68, -45, -6.1F, -5.4F);
        keys[20] = fallingPose(24, -13, -9, .55F, 28, -79, -51, -6.1F, -5.8F);
        keys[22] = fallingPose(-27, 26, 15, .7F, -8, 19, -38, -7, -5.8F);
        keys[21] = Pose.blend(keys[20], keys[22], .35F);
        keys[23] = fallingPose(-51, 29, 16, 2.1F, -51, 48, -41, -7, -5.8F);
        keys[24] = fallingPose(-61, 31, 17, 2.5F, -69, 65, -42, -7, -5.8F);
        keys[25] = fallingPose(-50, 24, 12, 1.8F, -60, 50, -44, -7, -5.8F);
        // A 56% blend from key 25 towards guard, using the same foot placement the written key 26
        // had.
        keys[26] = Pose.blend(keys[25], HerobrineChoreography.guard(), .56F).feet(2.1F, -7, .9F);
        // Each contact key (4, 10, 16, 22) takes its feet from the key two slots earlier (2, 8,
        // 14, 20). The blade then lands with no foot sliding across ticks 6→8, 11→12, 15→16 and
        // 19→20.
        for (int[] pair : new int[][] {{2, 4}, {8, 10}, {14, 16}, {20, 22}}) {
            keys[pair[1]] = plantedContact(keys[pair[1]], keys[pair[0]]);
        }
        // Key indexes that end a foot step. Keys between them (3, 5, 7, …) get no StepPlan of
        // their own, and the step spanning them rewrites their feet while sampling.
        int[] supports = {0, 1, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 25, 26, 27};
        StepPlan[] steps = new StepPlan[supports.length - 1];
        // Steps are chained: each StepPlan starts from the end pose the previous one produced.
        // That pose replaces the key, so the body score and blade roots below use feet that moved
        // at most one at a time.
        for (int i = 0; i < steps.length; i++) {
            int a = supports[i], b = supports[i + 1];
            steps[i] = new StepPlan(keys[a], keys[b], true);
            keys[b] = steps[i].end;
        }
        PoseScore body = new PoseScore();
        Vector3f[] roots = new Vector3f[keys.length], dirs = new Vector3f[keys.length];
        // Keys the body score at the written times and records each key's blade root and unit
        // direction, which danceVector later interpolates.
        for (int i = 0; i < keys.length; i++) {
            body.key(clocks[i], keys[i]);
            Rig.Segment blade = Rig.striker(keys[i], Rig.HEROBRINE, Striker.WEAPON, true, 0, 1);
            roots[i] = blade.root();
            dirs[i] = new Vector3f(blade.tip()).sub(blade.root()).normalize();
        }
        body.seal();
        PoseScore whole = new PoseScore();
        // One track, seeded with the first key, is shared by every sample of the loop below.
        BladeIK.Track arm = new BladeIK.Track(keys[0], MAX_WRIST);
        int si = 0;
        // 481 samples, one every 1/16 tick, from tick 0 to tick 30 inclusive.
        for (int s = 0; s <= 480; s++) {
            float t = s / 16F;
            while (si < steps.length - 1 && t > clocks[supports[si + 1]]) si++;
            float a = clocks[supports[si]], b = clocks[supports[si + 1]], u = (t - a) / (b - a);
            // Hips and chest are sampled ahead of the body by up to 0.40 and 0.18 ticks, scaled by
            // danceDrive, so at tick 8 the hips show the tick-8.4 pose. The min keeps every lookup
            // at or before tick 30.
            float lead = danceDrive(t);
            Pose center = body.at(t), hips = body.at(Math.min(30, t + .40F * lead));
            Pose chest = body.at(Math.min(30, t + .18F * lead));
            Pose pose = Pose.compose(hips, chest, center, center);
            // Steps ending by tick 6 move the foot between u = .10 and .83; later steps use .16 to
            // .70, a quicker step.
            steps[si].shape(pose, u, b <= 6 ? .10F : .16F, b <= 6 ? .83F : .70F);
            // The blade root and direction come from the Hermite path through the keys' own blade
            // placements, and the arm is solved to hold that blade. The preferred elbow is
            // skeleton joint 4 of the unsolved pose.
            Pose solved = BladeIK.target(arm, pose, danceVector(clocks, roots, t),
                    danceVector(clocks, dirs, t).normalize(),
                    Rig.skeleton(pose, Rig.HEROBRINE, 0, 1)[4]);
            // From tick 17 to 18, the last two compose parts ease from the solved pose to the
            // unsolved body pose; after tick 18 they come wholly from the body.
            if (t > 17) {
                Pose falling = Pose.blend(solved, center, StepPlan.smooth(t - 17));
                solved = Pose.compose(solved, solved, falling, falling);
            }
            // guardIn is 1 at tick 0, falls to 0 by tick 3, stays 0 until tick 24, then rises to 1
            // at tick 30. For example, t = 1.5 gives 1 − smooth(.5) = .5.
            float guardIn = t < 3 ? 1 - StepPlan.smooth(t / 3) : t > 24 ? StepPlan.smooth((t - 24) / 6) : 0;
            if (guardIn > 0) {
                Pose hand = Pose.blend(solved, center, guardIn);
                solved = Pose.compose(solved, solved, hand, hand);
            }
            whole.key(t, solved, PoseScore.Ease.LINEAR);
        }
        PoseScore fitted = whole;
        // Three rounds, each starting from the previous round's output: align the edge over the
        // tick before each contact, then fit the grip across the whole 30 ticks.
        for (int i = 0; i < 3; i++) {
            for (int contact : new int[] {8, 12, 16, 20}) {
                fitted = BladeEdge.align(fitted, 30, contact - 1, contact, true);
            }
            fitted = BladeIK.physicalGripContinuous(fitted, 30);
        }
        // Weights the fitted track against the unfitted one near the ends. The fitted weight rises
        // from 0 at tick 0 to 1 at tick 5 and falls from 1 at tick 24 to 0 at tick 30, so at t =
        // 2.5 each track counts half.
        fitted = PoseScore.overlay(fitted, (t, pose) -> {
            float blend = t < 5 ? StepPlan.smooth(t / 5)
                    : t > 24 ? 1 - StepPlan.smooth((t - 24) / 6) : 1;
            return blend < 1 ? Pose.blend(whole.at(t), pose, blend) : pose;
        });
        // A hit of -1 makes a gesture. Each cut hits two ticks in, at 8, 12, 16 and 20, matching
        // the aligned contacts.
        dancePart(p, fitted, "load", 0, 6, -1, 0, 0, 0);
        dancePart(p, fitted, "cut_1", 6, 10, 2, 8, 18, -1);
        dancePart(p, fitted, "cut_2", 10, 14, 2, 9, 20, -1);
        dancePart(p, fitted, "cut_3", 14, 18, 2, 10, 24, -1);
        dancePart(p, fitted, "cut_4", 18, 22, 2, 18, 46, 2);
        dancePart(p, fitted, "recover", 22, 30, -1, 0, 0, 0);
        // p.moves holds the six moves in the order they were added; the dance stores them here
        // itself rather than through Phrase.finish.
        PHRASES.put(p.style, List.copyOf(p.moves));
        NAMES.put(p.style, p.name);
    }

    /**
     * ground runs after base and head are set, so it can only raise the given drop.
     */
    private static Pose dancePose(float yaw, float pitch, float roll, float drop, float right,
            float left, float blade, float tilt, float elbow, float torque) {
        // Every dance pose uses width 3.20 and flex 98. drop replaces line's .38 drop, and the
        // pelvis sits .12 behind the foot midpoint. Head pitch is at most -3: pitch 17 gives
        // -9.35, and pitch -2 gives -3.
        return ground(line(yaw, pitch, roll, 3.20F, right, left, blade, tilt, elbow, 98)
                .base(-yaw * .011F, drop, (right + left) / 2 - .12F, torque)
                .head(-yaw * .32F, Math.min(-3, -pitch * .55F)));
    }

    /**
     * Builds a pose without line(): feet at width 3.20, pelvis .12 behind the foot midpoint, hip
     * yaw half the body yaw, and left arm and head derived from yaw, pitch and roll. For example,
     * pitch -51 gives a first left-arm angle of -13 + 12.75 = -0.25.
     */
    private static Pose fallingPose(float yaw, float pitch, float roll, float drop, float blade,
            float tilt, float elbow, float right, float left) {
        Pose pose = new Pose().body(yaw, pitch, roll).feet(3.20F, right, left)
                .base(-yaw * .009F, drop, (right + left) / 2 - .12F, yaw * .50F)
                .left(-13 - pitch * .25F, -yaw * .19F, -24 + roll * .2F, -42)
                .head(-yaw * .25F, -pitch * .3F);
        // Toes turn a quarter of yaw, clamped to ±18: yaw 40 gives 10, and yaw -61 gives -15.25.
        pose.rtoe = pose.ltoe = Math.max(-18, Math.min(18, yaw * .25F));
        // The elbow is capped at -38, so elbow -8 becomes -38 while -51 stays; flex is fixed at
        // 90.
        Pose aimed = ground(Arc.aim(pose, Arc.dir(blade, tilt), Math.min(-38, elbow), 90));
        // The arm is then solved by IK to hold the blade where the aimed pose put it, within
        // MAX_WRIST.
        Rig.Segment weapon = Rig.striker(aimed, Rig.HEROBRINE, Striker.WEAPON, true, 0, 1);
        return BladeIK.target(new BladeIK.Track(aimed, MAX_WRIST), aimed, weapon.root(),
                new Vector3f(weapon.tip()).sub(weapon.root()).normalize(),
                Rig.skeleton(aimed, Rig.HEROBRINE, 0, 1)[4]);
    }

    /**
     * Takes a contact() pose and gives it the dance's deeper .90 drop, wider 3.20 stance, pelvis
     * .28 behind the feet and larger head turn. The IK target for the blade root is set 0.16 below
     * where the pose holds it.
     */
    private static Pose danceContact(float yaw, float pitch, float roll, float right, float left,
            float blade, float torque) {
        Pose pose = contact(yaw, pitch, roll, right, left, blade)
                .base(-yaw * .016F, .90F, (right + left) / 2 - .28F, torque)
                .feet(3.20F, right, left).head(-yaw * .32F, -pitch * .45F);
        Rig.Segment weapon = Rig.striker(pose, Rig.HEROBRINE, Striker.WEAPON, true, 0, 1);
        return BladeIK.target(new BladeIK.Track(pose, MAX_WRIST), pose,
                new Vector3f(weapon.root()).add(0, -0.16F, 0),
                new Vector3f(weapon.tip()).sub(weapon.root()).normalize(),
                Rig.skeleton(pose, Rig.HEROBRINE, 0, 1)[4]);
    }

    /**
     * Zero outside ticks 6–22. Inside each 4-tick cut window it is sin(πu), 0 at the window edges
     * and 1 at the contacts 8, 12, 16 and 20; t = 9 gives sin(π/4) ≈ .71.
     */
    private static float danceDrive(float t) {
        float u = t >= 6 && t <= 10 ? (t - 6) / 4 : t >= 10 && t <= 14 ? (t - 10) / 4
                : t >= 14 && t <= 18 ? (t - 14) / 4 : t >= 18 && t <= 22 ? (t - 18) / 4 : 0;
        return (float) Math.sin(Math.PI * u);
    }

    /**
     * Cubic Hermite interpolation of values over clocks. Inner tangents are the neighbour
     * difference divided by the neighbours' time span; the first and last keys have zero tangents,
     * so the path starts and ends at rest.
     */
    private static Vector3f danceVector(float[] clocks, Vector3f[] values, float t) {
        int i = 0;
        while (i < clocks.length - 2 && t > clocks[i + 1]) i++;
        float span = clocks[i + 1] - clocks[i], u = Math.max(0, Math.min(1, (t - clocks[i]) / span));
        Vector3f p0 = values[i], p1 = values[i + 1];
        Vector3f m0 = i == 0 ? new Vector3f() : new Vector3f(values[i + 1]).sub(values[i - 1]).div(clocks[i + 1] - clocks[i - 1]);
        Vector3f m1 = i + 2 == clocks.length ? new Vector3f() : new Vector3f(values[i + 2]).sub(values[i]).div(clocks[i + 2] - clocks[i]);
        // The span is passed so that tangents measured per tick are scaled to the segment's
        // length.
        return Score.hermite(p0, p1, m0, m1, span, u);
    }

    /**
     * Samples the whole track from tick a for len + 2 ticks in 1/16-tick steps, so each move runs
     * two ticks into the next slice; times past whole.end() hold the last pose.
     */
    private static void dancePart(Phrase p, PoseScore whole, String suffix, int a, int b, int hit,
            float damage, int shield, int stop) {
        int len = b - a;
        String id = "hb_kimetsu_hinokami_" + suffix;
        Move.Builder move = hit < 0 ? Move.gesture(id, len + 2)
                : Move.attack(id, len + 2).striker(Striker.WEAPON, true);
        for (int i = 0; i <= (len + 2) * 16; i++) {
            float c = i / 16F;
            move.key(c, whole.at(Math.min(whole.end(), a + c)), PoseScore.Ease.LINEAR);
        }
        // The move can be cancelled at len, the tick where the next slice begins.
        move.cancel(len).reach(1).moveScale(0).chain(0, 0, 0);
        if (hit >= 0) {
            // Hit and contact are both at tick hit, with defence open one tick on either side.
            // Knockback is .02 unless the move is heavy.
            move.hit(hit, hit).damage(damage).shieldDamage(shield).knockback(.02F)
                    .hitstop(stop).edgeAligned().defend(hit - 1, hit + 1);
            // The heavy threshold is 16 damage. In the dance only cut_4 (18) reaches it, which
            // raises knockback to .18.
            if (damage >= 16) move.heavy().impact(Move.Impact.HEAVY).knockback(.18F);
        }
        // Registers the move and sets the phrase's current pose to the move's cancel tick.
        p.add(move);
    }

    /**
     * Timeline: load 0–10, then cut_1 10–14 with contact at 12. A one-tick orbit 14–15 becomes the
     * head of cut_2, which spans 14–18 with contact at 16. Recover runs 18–26, with its middle key
     * at 18 + 61/16.
     */
    private static void clearSky() {
        RapidPhrase p = new RapidPhrase("clear-sky", "히노카미 카구라 · 벽라의 천");
        p.load(10, line(-17, 8, -3, 2.25F, -.7F, 1.7F, -18, 42, -27, 105)
                .left(-18, 14, -18, -69).head(0, 3));
        p.cut(1, 4, 2, contact(3, -3, -3, -.7F, -2, -9), line(21, -9, -7,
                2.25F, -.7F, -2, 15, -49, -26, 109).left(-55, 9, -15, -72)
                .head(0, -9), 10, 24, 1);
        p.orbit("orbit", 1, line(-2, -10, -8, 2.3F, -.7F, -2, -7, -51, -29, 110)
                .left(-63, -7, -11, -74), line(-22, -3, -6, 2.3F, -2.6F, -2, -24,
                -34, -25, 106).left(-45, -7, -18, -67));
        p.cut(2, 3, 1, contact(1, 12, -2, -2.6F, -3.2F, 2).left(-40, 11, -19, -70),
                line(24, 14, -4, 2.3F, -2.6F, -3.2F, 17, 39, -32, 103)
                .left(-25, 13, -13, -67).head(0, 3), 17, 42, 3);
        p.finish(8);
    }

    /**
     * Load 0–9, then a four-tick turn gesture 9–13 and cut_1 13–17 hitting at 15. The one-tick
     * turn_2 folds into cut_2, which spans 17–21 with contact at 19; recover runs 21–29.
     */
    private static void sunHalo() {
        RapidPhrase p = new RapidPhrase("sun-halo", "히노카미 카구라 · 환일홍");
        p.load(9, line(46, 2, -6, 2.35F, -1.2F, 1.4F, 58, -10, -53, 87)
                .left(-12, 19, -26, -36).head(-13, 0));
        p.orbit("turn", 4, line(58, 8, -8, 2.4F, -1.2F, 1.4F, 72, -4, -49, 92)
                .left(-22, 17, -30, -40).head(-18, 0), line(40, 4, -6, 2.4F,
                -1.2F, -1.8F, 50, 4, -43, 95).left(-12, 20, -29, -36)
                .head(-15, 0));
        p.cut(1, 4, 2, contact(-17, 4, 5, -1.2F, -1.8F, -4),
                line(-57, 3, 7, 2.4F, -3, -1.8F, -68, 11, -31, 86)
                        .left(-22, 14, -23, -39).head(12, 0), 10, 25, 1);
        p.orbit("turn_2", 1, line(-41, 7, 7, 2.4F, -3, -1.8F, -50, 31, -42, 97)
                .left(-17, 20, -22, -50).head(15, 0), line(-36, 4, 5,
                2.4F, -3, -3.6F, -48, 9, -33, 98).left(-7, 21, -27, -45)
                .head(10, -1));
        p.cut(2, 3, 1, contact(21, 5, -6, -3, -3.6F, -2),
                line(63, 1, -5, 2.4F, -4.4F, -3.6F, 74, -13, -30, 95)
                        .left(-29, -3, -31, -35).head(-13, -1), 16, 39, 2);
        p.finish(8);
    }

    /**
     * One cut only: load 0–16 from the chamber pose, then cut_1 16–20 with contact at 18. At 22
     * damage it is heavy, and as the final cut it gets hitstop 2. A four-tick pass gesture runs
     * 20–24 and recover 24–32.
     */
    private static void thunderclap() {
        RapidPhrase p = new RapidPhrase("thunderclap", "번개의 호흡 · 벽력일섬");
        Pose chamber = thunderChamber(-36, 20, 2.25F, -2.4F, 2.6F);
        p.load(16, chamber);
        p.cut(1, 4, 2, contact(24, 19, -5, -2.4F, -3.1F, -1).left(26, 15, -27, -63),
                line(63, 16, -5, 2.55F, -2.4F, -3.1F, 80, 1, -28, 86)
                        .left(29, 6, -31, -57).head(-8, -3), 22, 55, 3);
        p.orbit("pass", 4, line(65, 13, -4, 2.55F, -4.5F, -3.1F, 83, 4, -32, 80)
                .left(22, 8, -30, -50).head(-15, -3), line(49, 9, -3, 2.4F,
                -4.5F, -3.1F, 68, 21, -43, 76).left(9, 8, -28, -44).head(-9, -2));
        p.finish(8);
    }

    /**
     * A 12-tick chamber load, then six four-tick cuts from tick 12 to 36, then recover to 44.
     */
    private static void sixfold() {
        RapidPhrase p = new RapidPhrase("sixfold", "번개의 호흡 · 벽력일섬 육연");
        p.load(12, thunderChamber(-34, 18, 1.95F, -1.8F, 2));
        float r = -1.8F, l = 2;
        for (int i = 1; i <= 6; i++) {
            boolean right = (i & 1) == 1;
            // The feet leapfrog, each cut setting one foot .85 beyond the other: odd cuts move l
            // and even cuts move r. Starting from r = -1.8 and l = 2, cut 1 sets l = -2.65 and cut
            // 2 sets r = -3.5.
            if (right) l = r - .85F; else r = l - .85F;
            int side = right ? 1 : -1;
            // Passed as line's tilt. For cuts 1 to 5, (i % 3 - 1) * 10 gives 0, 10, -10, 0, 10;
            // cut 6 uses -31.
            float pitch = i == 6 ? -31 : (i % 3 - 1) * 10;
            Pose hit = contact(side * 15, 11 - i * .7F, -side * 4, r, l, i == 6 ? -6 : -2)
                    .left(side * 14, 17, -25, -49).head(-side * 3, -2);
            Pose exit = line(side * 47, 10 - i, -side * 5, 2.5F, r, l, side * 62,
                    pitch, -31, i == 6 ? 104 : 91).left(side * 20, 13, -27, -47)
                    .head(-side * 7, -2);
            // Only cut 6 is stronger, at 13 damage and 32 shield. As the final cut it gets hitstop
            // 1 in bake, since 13 < 16; the other cuts get -1.
            p.cut(i, 4, 2, hit, exit, i == 6 ? 13 : 6, i == 6 ? 32 : 18, i == 6 ? 2 : 1);
        }
        p.finish(8);
    }

    /**
     * Load 0–11, then cut_1 11–15 with contact at 13. The one-tick orbit folds into cut_2,
     * spanning 15–19 with contact at 17; recover runs 19–27.
     */
    private static void waterWheel() {
        RapidPhrase p = new RapidPhrase("water-wheel", "물의 호흡 · 물레방아");
        p.load(11, line(-23, -9, -10, 2.4F, -1, 1.9F, -18, -45, -32, 109)
                .left(-51, 5, -23, -71).head(0, -8));
        p.cut(1, 4, 2, contact(12, 17, -9, -1, -2.1F, 3).left(-36, 8, -24, -61),
                line(31, 25, -7, 2.55F, -1, -2.1F, 32, 38, -33, 102)
                        .left(-20, 12, -25, -59).head(-2, 5), 13, 29, 2);
        p.orbit("orbit", 1, line(7, 20, -2, 2.6F, -2.9F, -2.1F, 6, 44, -38, 105)
                .left(-28, 14, -22, -62).head(0, 4), line(-28, 10, 6, 2.6F,
                -2.9F, -2.1F, -32, 33, -29, 104).left(-35, 12, -24, -63));
        p.cut(2, 3, 1, contact(9, 0, -4, -2.9F, -3.8F, -10).left(-44, 3, -29, -67),
                line(38, -9, -8, 2.6F, -2.9F, -3.8F, 36, -36, -28, 108)
                        .left(-49, -4, -34, -67).head(-3, -8), 16, 38, 3);
        p.finish(8);
    }

    /**
     * Load 0–10, then four cuts 10–14, 14–18, 18–22 and 22–26, each hitting two ticks in, then
     * recover 26–35. Only cut_4, at 18 damage, is heavy.
     */
    private static void dragon() {
        RapidPhrase p = new RapidPhrase("flowing-dragon", "물의 호흡 · 생생유전");
        p.load(10, line(-32, 9, 4, 2.35F, -1, 1.4F, -43, 21, -31, 96)
                .left(-22, 13, -23, -46));
        p.cut(1, 4, 2, contact(15, 8, -3, -1, -1.9F, 2),
                line(37, 11, -5, 2.4F, -1, -1.9F, 47, 29, -29, 98)
                        .left(8, 13, -25, -43), 8, 20, 1);
        p.cut(2, 4, 2, contact(-15, 2, 5, -2.8F, -1.9F, -8),
                line(-48, -4, 8, 2.5F, -2.8F, -1.9F, -54, -26, -31, 106)
                        .left(-39, 9, -31, -41).head(5, -4), 10, 24, 1);
        p.cut(3, 4, 2, contact(18, 13, -7, -2.8F, -3.6F, 3),
                line(55, 14, -8, 2.6F, -2.8F, -3.6F, 65, 30, -29, 101)
                        .left(19, -2, -34, -41).head(-5, 3), 12, 29, 2);
        p.cut(4, 4, 2, contact(-21, -1, 8, -4.5F, -3.6F, -9),
                line(-62, -6, 10, 2.65F, -4.5F, -3.6F, -72, -24, -34, 106)
                        .left(-48, 4, -32, -47).head(9, -5), 18, 42, 3);
        p.finish(9);
    }

    /**
     * Every section is receiving, so the load and all four cuts open defence. Cuts run 16–20 to
     * 28–32 and recover 32–40; only cut_4, at 16 damage, is heavy.
     */
    private static void calm() {
        RapidPhrase p = new RapidPhrase("dead-calm", "물의 호흡 · 잔잔한 물결");
        Pose ready = line(-3, 0, 0, 2.15F, -2.4F, .9F, -35, 0, -39, 100)
                .left(-13, 9, -9, -25).head(0, 0);
        // Keys the ready pose at 9 and again at 16 with .035 more drop and no foot step. The load
        // becomes a gesture defending ticks 3–16 with perfect timing 6–15.
        p.quietLoad(16, 9, ready);
        p.cut(1, 4, 2, contact(4, 1, -1, -2.4F, .9F, -1).left(-13, 9, -9, -25),
                line(9, 0, -1, 2.15F, -2.4F, .9F, 33, -3, -35, 100)
                        .left(-13, 9, -9, -25), 5, 15, 1, true);
        p.cut(2, 4, 2, contact(-5, 1, 1, -2.4F, .9F, -1).left(-13, 9, -9, -25),
                line(-11, 0, 1, 2.15F, -2.4F, -.25F, -33, 4, -35, 100)
                        .left(-13, 9, -9, -25), 5, 15, 1, true);
        p.cut(3, 4, 2, contact(3, 0, -1, -2.4F, -.25F, -1).left(-13, 9, -9, -25),
                line(8, -1, -1, 2.15F, -2.4F, -.9F, 35, -4, -35, 100)
                        .left(-13, 9, -9, -25), 5, 15, 1, true);
        p.cut(4, 4, 2, contact(-7, 4, 2, -2.4F, -.9F, -1),
                line(-29, 3, 2, 2.2F, -2.4F, -.9F, -47, 10, -35, 100)
                        .left(-16, 11, -12, -34), 16, 38, 2, true);
        p.finish(8);
    }

    /**
     * Load 0–12, then cuts 12–16, 16–20 and 20–24, then recover 24–33. Only cut_3, at 19 damage,
     * is heavy.
     */
    private static void tiger() {
        RapidPhrase p = new RapidPhrase("flame-tiger", "화염의 호흡 · 염호");
        p.load(12, line(-44, -4, -5, 2.75F, -1.3F, 2, -55, -27, -30, 107)
                .left(-43, 6, -33, -40).head(-2, -2));
        p.cut(1, 4, 2, contact(23, 14, -9, -1.3F, -2.5F, 2),
                line(60, 16, -7, 2.75F, -1.3F, -2.5F, 74, 28, -32, 95)
                        .left(23, -7, -37, -46).head(-8, 2), 13, 30, 2);
        p.cut(2, 4, 2, contact(-20, 5, 7, -3.5F, -2.5F, -3),
                line(-58, 1, 8, 2.75F, -3.5F, -2.5F, -71, -21, -31, 102)
                        .left(-40, 11, -27, -47).head(9, -3), 12, 28, 1);
        p.cut(3, 4, 2, contact(25, 16, -10, -3.5F, -4.4F, 2),
                line(66, 13, -9, 2.8F, -3.5F, -4.4F, 80, 20, -30, 91)
                        .left(28, -4, -39, -44).head(-10, 1), 19, 48, 3);
        p.finish(9);
    }

    /**
     * Load 0–16, then a drive gesture 16–20 and cut_1 20–24 with contact at 22. The one-tick orbit
     * folds into cut_2, spanning 24–28 with contact at 26 and 25 damage (heavy, hitstop 2).
     * Recover runs 28–38.
     */
    private static void rengoku() {
        RapidPhrase p = new RapidPhrase("rengoku", "화염의 호흡 · 연옥");
        p.load(16, line(-37, 17, 5, 2.65F, -2.1F, 2.5F, -47, 35, -37, 96)
                .left(-21, 19, -32, -65).head(4, -4));
        p.orbit("drive", 4, line(-42, 22, 6, 2.65F, -2.1F, .6F, -54, 31, -41, 100)
                .left(-23, 20, -31, -66).head(5, -4), line(-40, 20, 6, 2.7F,
                -2.1F, -2.9F, -52, 30, -35, 103).left(-19, 20, -33, -64)
                .head(4, -4));
        p.cut(1, 4, 2, contact(16, 7, -6, -3.9F, -2.9F, -7).left(-31, 12, -35, -64),
                line(43, -5, -9, 2.7F, -3.9F, -2.9F, 45, -32, -29, 108)
                        .left(-39, 3, -37, -64).head(-5, -6), 15, 34, 2);
        p.orbit("orbit", 1, line(42, -7, -9, 2.7F, -3.9F, -2.9F, 40, -49, -38, 103)
                .left(-39, -3, -29, -67), line(35, -1, -5, 2.7F, -3.9F, -4.7F,
                34, -32, -38, 100).left(-30, -4, -30, -61));
        p.cut(2, 3, 1, contact(-27, 19, 10, -5.5F, -4.7F, 1).left(-28, 8, -31, -65),
                line(-65, 18, 7, 2.8F, -5.5F, -4.7F, -79, 24, -38, 94)
                        .left(-3, 6, -34, -61).head(-9, 1), 25, 64, 4);
        p.finish(10);
    }

    /**
     * Gives a contact pose the feet of start while keeping its own stance width and pelvis offset
     * from the feet.
     */
    private static Pose plantedContact(Pose authored, Pose start) {
        Pose p = authored.copy();
        float oldX = (p.rside + p.lside) / 2, oldZ = (p.rf + p.lf) / 2;
        // A foot's world x is -width + rside for the right foot and width + lside for the left, so
        // each side is solved to keep start's foot x. For example, start width 3.2 with rside 0
        // and contact width 2.45 gives rside -0.75, and -2.45 - 0.75 = -3.2.
        p.rside = -start.width + start.rside + p.width;
        p.lside = start.width + start.lside - p.width;
        p.rf = start.rf; p.lf = start.lf; p.rtoe = start.rtoe; p.ltoe = start.ltoe;
        p.llift = p.rlift = 0;
        // The pelvis moves by the same amount as the foot midpoint, so its offset from the feet is
        // unchanged.
        p.x += (p.rside + p.lside) / 2 - oldX;
        p.z += (p.rf + p.lf) / 2 - oldZ;
        return ground(p);
    }

    /**
     * Collects timed keys and move sections for one style, then bakes them the same way dance()
     * does. Builder calls must run in timeline order, ending with finish.
     */
    private static final class RapidPhrase {
        final String style, name;
        /**
         * Parallel lists: key times in ticks and the grounded poses at those times, starting with
         * guard at 0.
         */
        final List<Float> clocks = new ArrayList<>();
        final List<Pose> keys = new ArrayList<>();
        /**
         * One step per appended key, each covering the time from the previous key to its own.
         */
        final List<RapidStep> steps = new ArrayList<>();
        /**
         * Move windows in ticks, sliced from the baked track in list order.
         */
        final List<RapidSection> sections = new ArrayList<>();
        Pose current = HerobrineChoreography.guard();
        /**
         * clock is the tick where the last section ended. pendingOrbit is 1 when a one-tick orbit
         * must be folded into the next cut, and 0 otherwise.
         */
        int clock, pendingOrbit;
        /**
         * Time of the last appended key, which becomes the next step's start.
         */
        float authoredAt;

        RapidPhrase(String style, String name) {
            this.style = style; this.name = name; clocks.add(0F); keys.add(current);
        }

        /**
         * at must be later than the previous key, since bake divides by each step's span. The
         * stored key is the StepPlan end, so feet change at most one at a time.
         */
        void append(float at, Pose pose, boolean movingSupport) {
            StepPlan step = new StepPlan(current, ground(pose), movingSupport);
            steps.add(new RapidStep(authoredAt, at, step));
            authoredAt = at;
            current = step.end;
            clocks.add(at); keys.add(current);
        }

        /**
         * The middle key at 45% of the load blends 47% of the way from current to the target. It
         * keeps the right foot where current has it and puts the left foot and toe at the
         * target's, so the load is a left step then a finish. For example, load(10) keys ticks 4.5
         * and 10.
         */
        void load(int ticks, Pose pose) {
            Pose middle = Pose.blend(current, pose, .47F)
                    .feet(pose.width, current.rf, pose.lf);
            middle.rside = -current.width + current.rside + middle.width;
            middle.lside = pose.lside;
            middle.rtoe = current.rtoe; middle.ltoe = pose.ltoe;
            append(ticks * .45F, middle, true);
            append(ticks, pose, true);
            sections.add(new RapidSection("load", 0, ticks, -1, 0, 0, false));
            clock = ticks;
        }

        /**
         * The second key uses no foot step (movingSupport false), so the feet stay where the first
         * key left them.
         */
        void quietLoad(int ticks, int firstStepTicks, Pose ready) {
            append(firstStepTicks, ready, true);
            append(ticks, ready.copy().base(ready.x, ready.drop + .035F, ready.z, ready.hipYaw),
                    false);
            sections.add(new RapidSection("load", 0, ticks, -1, 0, 0, true));
            clock = ticks;
        }

        /**
         * Keys the middle pose halfway and the exit pose at the end. A one-tick orbit gets no
         * section of its own.
         */
        void orbit(String suffix, int ticks, Pose middle, Pose exit) {
            append(clock + ticks * .5F, middle, true);
            append(clock + ticks, exit, true);
            if (ticks == 1) pendingOrbit = ticks;
            else sections.add(new RapidSection(suffix, clock, clock + ticks, -1, 0, 0, false));
            clock += ticks;
        }

        void cut(int number, int ticks, int hit, Pose impact, Pose exit, float damage, int shield,
                int stop) {
            cut(number, ticks, hit, impact, exit, damage, shield, stop, false);
        }

        /**
         * The contact key is planted on current's feet and added without a foot step, so nothing
         * slides into the hit; only the exit may step.
         */
        void cut(int number, int ticks, int hit, Pose impact, Pose exit, float damage, int shield,
                int stop, boolean receiving) {
            append(clock + hit, plantedContact(impact, current), false);
            append(clock + ticks, exit, true);
            // A pending orbit moves the section start back one tick and the hit index forward one.
            // In clear-sky, cut_2's contact at tick 16 is section start 14 plus hit 2.
            sections.add(new RapidSection("cut_" + number, clock - pendingOrbit, clock + ticks,
                    hit + pendingOrbit, damage, shield, receiving));
            pendingOrbit = 0;
            clock += ticks;
        }

        /**
         * Eases back to guard through a middle key, then bakes and stores the phrase. The right
         * foot stays planted at the middle key, as in load.
         */
        void finish(int ticks) {
            Pose guard = HerobrineChoreography.guard();
            Pose middle = Pose.blend(current, guard, .56F)
                    .feet(guard.width, current.rf, guard.lf);
            middle.rside = -current.width + current.rside + middle.width;
            middle.lside = guard.lside;
            middle.rtoe = current.rtoe; middle.ltoe = guard.ltoe;
            // Rounded to the 1/16-tick sampling grid: ticks 8 gives 61/16, and 9 gives 69/16.
            float middleAt = Math.round(ticks * .48F * 16F) / 16F;
            append(clock + middleAt, middle, true);
            append(clock + ticks, guard, true);
            sections.add(new RapidSection("recover", clock, clock + ticks, -1, 0, 0, false));
            clock += ticks;
            bake();
        }

        /**
         * Bakes the whole timeline, 0 to clock, in 1/16-tick steps, using the same pipeline as
         * dance(), then turns each section into a registered move.
         */
        void bake() {
            float[] clockValues = new float[clocks.size()];
            PoseScore body = new PoseScore();
            Vector3f[] roots = new Vector3f[keys.size()], dirs = new Vector3f[keys.size()];
            for (int i = 0; i < keys.size(); i++) {
                clockValues[i] = clocks.get(i);
                Pose pose = keys.get(i);
                body.key(clockValues[i], pose);
                Rig.Segment blade = Rig.striker(pose, Rig.HEROBRINE, Striker.WEAPON,
                        true, 0, 1);
                roots[i] = blade.root();
                dirs[i] = new Vector3f(blade.tip()).sub(blade.root()).normalize();
            }
            body.seal();
            PoseScore whole = new PoseScore();
            BladeIK.Track arm = new BladeIK.Track(keys.getFirst(), MAX_WRIST);
            int si = 0;
            // clock * 16 + 1 samples; clearSky's 26 ticks give 417.
            for (int s = 0; s <= clock * 16; s++) {
                float t = s / 16F;
                while (si < steps.size() - 1 && t > steps.get(si).to) si++;
                RapidStep step = steps.get(si);
                float u = (t - step.from) / (step.to - step.from),
                        lead = (float) Math.sin(Math.PI * u);
                Pose center = body.at(t);
                // The hip lead is capped at .50 ticks or 22% of the step, and the chest lead at
                // .22 or 10%. Both are clamped at the step's end key. For example, a 4-tick step
                // gets .50 and .22, while a 1-tick step gets .22 and .10.
                Pose hips = body.at(Math.min(step.to,
                        t + Math.min(.50F, (step.to - step.from) * .22F) * lead));
                Pose chest = body.at(Math.min(step.to,
                        t + Math.min(.22F, (step.to - step.from) * .10F) * lead));
                Pose pose = Pose.compose(hips, chest, center, center);
                step.step.shape(pose, u);
                Pose solved = BladeIK.target(arm, pose,
                        danceVector(clockValues, roots, t),
                        danceVector(clockValues, dirs, t).normalize(),
                        Rig.skeleton(pose, Rig.HEROBRINE, 0, 1)[4]);
                // Fades in over the first 3 ticks and out over the last 4, so for clearSky the
                // fade runs from tick 22 to 26.
                float guardIn = t < 3 ? 1 - StepPlan.smooth(t / 3)
                        : t > clock - 4 ? StepPlan.smooth((t - clock + 4) / 4) : 0;
                if (guardIn > 0) {
                    Pose hand = Pose.blend(solved, center, guardIn);
                    solved = Pose.compose(solved, solved, hand, hand);
                }
                whole.key(t, solved, PoseScore.Ease.LINEAR);
            }
            PoseScore fitted = whole;
            for (int i = 0; i < 3; i++) {
                // Only attack sections are aligned, over the tick before section.from + hit, which
                // is each contact key's time.
                for (RapidSection section : sections) {
                    if (section.hit < 0)
                        continue;
                    int contact = section.from + section.hit;
                    fitted = BladeEdge.align(fitted, clock, contact - 1, contact, true);
                }
                fitted = BladeIK.physicalGripContinuous(fitted, clock);
            }
            // The fitted weight rises over ticks 0–5 and falls over the last 4 ticks, so the ends
            // keep the unfitted take.
            fitted = PoseScore.overlay(fitted, (t, pose) -> {
                float blend = t < 5 ? StepPlan.smooth(t / 5)
                        : t > clock - 4 ? 1 - StepPlan.smooth((t - clock + 4) / 4) : 1;
                return blend < 1 ? Pose.blend(whole.at(t), pose, blend) : pose;
            });
            List<Move> moves = new ArrayList<>();
            RapidSection finalCut = null;
            // The last section with a hit; only it gets a hitstop.
            for (RapidSection section : sections)
                if (section.hit >= 0)
                    finalCut = section;
            for (RapidSection section : sections) {
                int len = section.to - section.from;
                String id = "hb_kimetsu_" + style.replace('-', '_') + "_" + section.suffix;
                Move.Builder move = section.hit < 0 ? Move.gesture(id, len + 2)
                        : Move.attack(id, len + 2).striker(Striker.WEAPON, true);
                for (int i = 0; i <= (len + 2) * 16; i++) {
                    float c = i / 16F;
                    // Samples past clock hold the final pose, so the recover move's two extra
                    // ticks stay at guard.
                    move.key(c, fitted.at(Math.min(clock, section.from + c)),
                            PoseScore.Ease.LINEAR);
                }
                move.cancel(len).reach(1).moveScale(0).chain(0, 0, 0);
                // Hitstop is 2 for a final cut with at least 16 damage, 1 for a lighter final cut,
                // and -1 otherwise. A non-receiving cut defends from one tick before its hit until
                // the hit; a receiving cut defends the whole move, with perfect timing up to the
                // hit.
                if (section.hit >= 0) {
                    move.hit(section.hit, section.hit).damage(section.damage)
                            .shieldDamage(section.shield).knockback(.02F)
                            .hitstop(section == finalCut ? section.damage >= 16 ? 2 : 1 : -1)
                            .edgeAligned()
                            .defend(section.receiving ? 0 : Math.max(0, section.hit - 1),
                            section.receiving ? len : section.hit);
                    if (section.receiving)
                        move.perfect(0, section.hit);
                    // A receiving gesture (the quiet load) defends from tick 3 to the end, with
                    // perfect timing from tick 6 to the tick before the end.
                    if (section.damage >= 16)
                        move.heavy().impact(Move.Impact.HEAVY).knockback(.18F);
                } else if (section.receiving)
                    move.defend(3, len).perfect(6, len - 1);
                // Moves are registered in section order before the list is stored.
                moves.add(Moves.register(move.build()));
            }
            PHRASES.put(style, List.copyOf(moves));
            NAMES.put(style, name);
        }
    }

    /**
     * A step's time window in ticks and the foot plan shaped across it.
     */
    private record RapidStep(float from, float to, StepPlan step) {}
    /**
     * A move window: hit is the contact offset from from, or -1 for a gesture; receiving selects
     * the defensive timing.
     */
    private record RapidSection(String suffix, int from, int to, int hit, float damage, int shield,
            boolean receiving) {}

    /**
     * The contact stance: width 2.45, drop .46, pelvis .28 behind the feet, hips turned 52% of
     * yaw, and a fixed arm shape, with the blade parameter used as line's tilt.
     */
    private static Pose contact(float yaw, float pitch, float roll, float right, float left,
            float blade) {
        return line(yaw, pitch, roll, 2.45F, right, left, -8, blade, -10, 95)
                .base(-yaw * .004F, .46F, (right + left) / 2 - .28F, yaw * .52F)
                .left(-8, 13, -24, -43).head(-yaw * .12F, 0);
    }

    /**
     * Starts from IAI_LOAD sampled at tick 8, replaces body, base, feet and head, and grounds the
     * result. The arm is then solved to hold the blade where that pose puts it.
     */
    private static Pose thunderChamber(float yaw, float pitch, float drop, float right, float left) {
        // Run first so IAI_LOAD is built before it is sampled.
        HerobrineAnimeMoves.bootstrap();
        Pose chamber = ground(HerobrineAnimeMoves.IAI_LOAD.sample(8).copy().body(yaw, pitch, 3)
                .base(.1F, drop, (right + left) / 2 - .12F, yaw * .48F)
                .feet(2.6F, right, left).head(3, -5));
        Rig.Segment blade = Rig.striker(chamber, Rig.HEROBRINE, Striker.WEAPON, true, 0, 1);
        return BladeIK.target(new BladeIK.Track(chamber, MAX_WRIST), chamber,
                blade.root(), new Vector3f(blade.tip()).sub(blade.root()).normalize(),
                Rig.skeleton(chamber, Rig.HEROBRINE, 0, 1)[4]);
    }

    /**
     * The base pose builder: drop .38, pelvis .04 behind the foot midpoint, hips turned half the
     * yaw, and a default left arm. The right arm is aimed along Arc.dir(blade, tilt), grounded,
     * and then solved by IK to hold that blade.
     */
    private static Pose line(float yaw, float pitch, float roll, float width, float right, float left,
            float blade, float tilt, float elbow, float flex) {
        Pose pose = new Pose().body(yaw, pitch, roll)
                .base(-yaw * .002F, .38F, (right + left) / 2 - .04F, yaw * .5F)
                .feet(width, right, left).left(-12, 12, -22, -43);
        // Toes turn a quarter of yaw, clamped to ±18.
        pose.rtoe = pose.ltoe = Math.max(-18, Math.min(18, yaw * .25F));
        // Grounding runs after aiming, so any drop the aim produces can only be raised.
        pose = ground(Arc.aim(pose, Arc.dir(blade, tilt), elbow, flex));
        Rig.Segment weapon = Rig.striker(pose, Rig.HEROBRINE, Striker.WEAPON, true, 0, 1);
        return BladeIK.target(new BladeIK.Track(pose, MAX_WRIST), pose, weapon.root(),
                new Vector3f(weapon.tip()).sub(weapon.root()).normalize(),
                Rig.skeleton(pose, Rig.HEROBRINE, 0, 1)[4]);
    }

    /** Lowers the body (raises drop) until both feet are within leg reach of the hips. */
    private static Pose ground(Pose pose) {
        // The hip points sit 1.9 either side of the pelvis, rotated by hip yaw; each foot's offset
        // is measured from its hip point.
        double hipYaw = Math.toRadians(pose.hipYaw), c = Math.cos(hipYaw),
                s = Math.sin(hipYaw);
        // -1 is the right foot, using rside, rf and rlift; 1 is the left.
        for (int side : new int[] {-1, 1}) {
            double x = side * pose.width + (side < 0 ? pose.rside : pose.lside)
                    - side * 1.9 * c - pose.x;
            double z = (side < 0 ? pose.rf : pose.lf) + side * 1.9 * s - pose.z;
            double lift = side < 0 ? pose.rlift : pose.llift;
            // Drop only ever rises here, and a foot's lift lowers what it demands. When the
            // horizontal offset is large enough for the root's argument to clamp to 0, drop
            // becomes at least 10 - lift. The pose is changed in place and returned.
            pose.drop = Math.max(pose.drop, (float) (10 - lift
                    - Math.sqrt(Math.max(0, 99.60040000000001 - x * x - z * z))));
        }
        return pose;
    }

    /**
     * Builds a phrase one move at a time: each move's score starts from the pose where the
     * previous move can be cancelled.
     */
    private static final class Phrase {
        final String style, name;
        final List<Move> moves = new ArrayList<>();
        Pose current = HerobrineChoreography.guard();

        Phrase(String style, String name) { this.style = style; this.name = name; }

        Score score(String suffix, int length, boolean strike) {
            return new Score("hb_kimetsu_" + style.replace('-', '_') + "_" + suffix,
                    length, current, strike);
        }

        void add(Move.Builder builder) {
            Move move = Moves.register(builder.build());
            moves.add(move);
            // Later scores start from this pose, so moves must be added in playback order.
            current = move.sample(move.cancelFrom);
        }

        /**
         * The same left-step load as RapidPhrase.load, but keyed through joint with in-out easing.
         * The move lasts ticks + 2 and can be cancelled at ticks.
         */
        void load(int ticks, Pose pose) {
            Score score = score("load", ticks + 2, false);
            Pose middle = Pose.blend(current, pose, .47F)
                    .feet(pose.width, current.rf, pose.lf);
            middle.rside = -current.width + current.rside + middle.width;
            middle.lside = pose.lside;
            middle.rtoe = current.rtoe; middle.ltoe = pose.ltoe;
            score.joint(ticks * .45F, ground(middle), PoseScore.Ease.IN_OUT, true)
                    .joint(ticks, ground(pose), PoseScore.Ease.IN_OUT, true).hold(ticks + 2);
            add(score.build().cancel(ticks));
        }

        /**
         * Sweeps the blade to the middle pose at 46% of ticks and then to exit; both targets are
         * grounded first.
         */
        void orbit(String suffix, int ticks, Pose middle, Pose exit) {
            Score score = score(suffix, ticks + 2, false);
            score.blade(ticks * .46F, ground(middle), PoseScore.Ease.IN_OUT, true)
                    .blade(ticks, ground(exit), PoseScore.Ease.IN_OUT, true).hold(ticks + 2);
            add(score.build().cancel(ticks));
        }

        void cut(int number, int ticks, int hit, Pose impact, Pose exit, float damage, int shield,
                int stop) {
            cut(number, ticks, hit, impact, exit, damage, shield, stop, false);
        }

        /**
         * Passes through the impact pose at hit to the exit at ticks. The edge is aligned over hit
         * - 1 to hit + 1, with the hit window and defence spanning hit to hit + 1 unless
         * receiving.
         */
        void cut(int number, int ticks, int hit, Pose impact, Pose exit, float damage, int shield,
                int stop, boolean receiving) {
            Score score = score("cut_" + number, ticks + 2, true);
            score.through(hit, ground(impact), ticks, ground(exit), true).hold(ticks + 2);
            // A receiving cut defends for the whole cut and gets perfect timing from 0 to hit + 1.
            Move.Builder move = score.build(hit - 1, hit + 1, ticks).hit(hit, hit + 1)
                    .cancel(ticks).damage(damage).shieldDamage(shield)
                    .knockback(.02F).hitstop(stop).edgeAligned()
                    .defend(receiving ? 0 : hit - 1, receiving ? ticks : hit + 1);
            if (receiving)
                move.perfect(0, hit + 1);
            if (damage >= 16)
                move.heavy().impact(Move.Impact.HEAVY).knockback(.18F);
            add(move);
        }

        /**
         * As with the load, the right foot stays planted at the middle key. The middle time is
         * rounded to 1/8 tick, and the style is stored once recover is added.
         */
        void finish(int ticks) {
            Pose guard = HerobrineChoreography.guard();
            Score score = score("recover", ticks + 2, false);
            Pose middle = Pose.blend(current, guard, .56F)
                    .feet(guard.width, current.rf, guard.lf);
            middle.rside = -current.width + current.rside + middle.width;
            middle.lside = guard.lside;
            middle.rtoe = current.rtoe; middle.ltoe = guard.ltoe;
            // For example, ticks 8 gives round(30.72) / 8 = 31/8.
            float middleAt = Math.round(ticks * .48F * 8F) / 8F;
            score.joint(middleAt, ground(middle), PoseScore.Ease.IN_OUT, true)
                    .joint(ticks, guard, PoseScore.Ease.IN_OUT, true).hold(ticks + 2);
            add(score.build().cancel(ticks));
            PHRASES.put(style, List.copyOf(moves));
            NAMES.put(style, name);
        }
    }

    /**
     * Writes one move's pose track piece by piece, from time at onward, then samples it into a
     * Move.Builder.
     */
    private static final class Score {
        final Move.Builder builder;
        final PoseScore score = new PoseScore();
        final int length;
        BladeIK.Track arm;
        /**
         * End time of the track written so far; each piece starts from the pose sampled here.
         */
        float at;

        /**
         * The track starts at the given pose, and the arm track is seeded from it.
         */
        Score(String id, int length, Pose start, boolean strike) {
            this.length = length;
            builder = strike ? Move.attack(id, length).striker(Striker.WEAPON, true)
                    : Move.gesture(id, length);
            score.key(0, start, PoseScore.Ease.LINEAR);
            arm = new BladeIK.Track(start, MAX_WRIST);
        }

        /**
         * The blade sweeps to the destination, with the feet following the StepPlan.
         */
        Score blade(float end, Pose destination, PoseScore.Ease ease, boolean stepping) {
            Pose start = score.at(at);
            StepPlan step = new StepPlan(start, destination, stepping);
            BladeIK.sweepEdge(score, arm, at, end, start, step.end, ease, ease,
                    step::shape, false);
            at = end;
            return this;
        }

        /**
         * Keys at least 4 eased samples, or about 8 per tick, from the current pose to the stepped
         * destination. A 4.5-tick span gives 36 samples.
         */
        Score joint(float end, Pose destination, PoseScore.Ease ease, boolean stepping) {
            Pose start = score.at(at);
            StepPlan step = new StepPlan(start, destination, stepping);
            int samples = Math.max(4, Math.round((end - at) * 8));
            for (int i = 1; i <= samples; i++) {
                float u = (float) i / samples;
                Pose pose = Pose.blend(start, step.end, PoseScore.ease(ease, u));
                step.shape(pose, u);
                score.key(at + (end - at) * u, pose, PoseScore.Ease.LINEAR);
            }
            at = end;
            // The arm track is reset to the pose just reached, so a later blade or through call
            // solves from it.
            arm = new BladeIK.Track(score.at(at), MAX_WRIST);
            return this;
        }

        /**
         * A two-part cut: the blade accelerates into the middle pose (the impact) and follows
         * through to the destination. Root and direction are Hermite paths that share velocity at
         * the middle.
         */
        Score through(float middleAt, Pose middle, float end, Pose destination,
                boolean stepping) {
            Pose start = score.at(at);
            StepPlan approach = new StepPlan(start, middle, stepping);
            middle = approach.end;
            StepPlan exit = new StepPlan(middle, destination, stepping);
            destination = exit.end;
            PoseScore bodyCurve = new PoseScore().key(at, start)
                    .key(middleAt, middle).key(end, destination).seal();
            Rig.Segment a = Rig.striker(start, Rig.HEROBRINE, Striker.WEAPON, true, 0, 1);
            Rig.Segment b = Rig.striker(middle, Rig.HEROBRINE, Striker.WEAPON, true, 0, 1);
            Rig.Segment c = Rig.striker(destination, Rig.HEROBRINE,
                    Striker.WEAPON, true, 0, 1);
            Vector3f ad = new Vector3f(a.tip()).sub(a.root()).normalize();
            Vector3f bd = new Vector3f(b.tip()).sub(b.root()).normalize();
            Vector3f cd = new Vector3f(c.tip()).sub(c.root()).normalize();
            // The middle's root tangent is the average root velocity over the whole cut.
            Vector3f ra = new Vector3f(c.root()).sub(a.root()).div(end - at);
            Vector3f da = new Vector3f(cd).sub(ad).div(end - at);
            // Removes the part of the direction tangent that lies along bd, so at the middle the
            // direction turns rather than stretches.
            da.fma(-da.dot(bd), bd);
            // At least 4 samples, or about 16 per tick.
            int samples = Math.max(4, Math.round((end - at) * 16));
            for (int i = 1; i <= samples; i++) {
                float time = at + (end - at) * i / samples;
                boolean first = time <= middleAt;
                // release and followThrough both pass 0→0 and 1→1, and both have slope 2.5 at the
                // middle. The blade speed is therefore continuous at impact, starting from rest
                // and ending at slope 1.
                float span = first ? middleAt - at : end - middleAt,
                        u = first ? (time - at) / span : (time - middleAt) / span,
                        lengthU = first ? release(u) : followThrough(u);
                // Tangents are zero at the start and end and ra or da at the middle.
                Vector3f root = first ? hermite(a.root(), b.root(), new Vector3f(), ra, span, lengthU)
                        : hermite(b.root(), c.root(), ra, new Vector3f(), span, lengthU);
                Vector3f direction = first ? hermite(ad, bd, new Vector3f(), da, span, lengthU)
                        : hermite(bd, cd, da, new Vector3f(), span, lengthU);
                float lead = (float) Math.sin(Math.PI * u);
                // Leads are clamped at the current part's end key, so the body never runs past the
                // impact or the exit.
                float key = first ? middleAt : end;
                Pose center = bodyCurve.at(time);
                Pose hips = bodyCurve.at(Math.min(key, time + .65F * lead));
                Pose chest = bodyCurve.at(Math.min(key, time + .24F * lead));
                Pose pose = Pose.compose(hips, chest, center, center);
                (first ? approach : exit).shape(pose, u);
                Vector3f preferredElbow = Rig.skeleton(pose, Rig.HEROBRINE, 0, 1)[4];
                score.key(time, BladeIK.target(arm, pose, root, direction.normalize(),
                        preferredElbow), PoseScore.Ease.LINEAR);
            }
            at = end;
            return this;
        }

        /**
         * Standard cubic Hermite: the bases 2u³−3u²+1, u³−2u²+u, −2u³+3u² and u³−u², with tangents
         * given per tick and scaled by length.
         */
        private static Vector3f hermite(Vector3f p0, Vector3f p1, Vector3f m0,
                Vector3f m1, float length, float u) {
            float v = u * u, w = v * u;
            return new Vector3f(p0).mul(2 * w - 3 * v + 1)
                    .fma((w - 2 * v + u) * length, m0).fma(-2 * w + 3 * v, p1)
                    .fma((w - v) * length, m1);
        }

        /**
         * Eases in: slope 0 at u = 0 and 2.5 at u = 1; u = .5 gives .375.
         */
        private static float release(float u) {
            return 0.5F * u * u * (1 + u);
        }

        /**
         * Eases out: slope 2.5 at u = 0 and 1 at u = 1; u = .5 gives .6875.
         */
        private static float followThrough(float u) {
            return u + 1.5F * u * (1 - u) * (1 - u);
        }

        /**
         * Moves at as well, so the next piece starts after the hold.
         */
        Score hold(float end) { score.hold(end); at = end; return this; }

        Move.Builder build() { return build(-1, -1, length); }

        /**
         * When an edge window is given, runs three rounds of edge alignment and grip fitting at
         * impactTick, then keys the builder every 1/16 tick from 0 to length inclusive.
         */
        Move.Builder build(int edgeFrom, int edgeTo, int impactTick) {
            PoseScore authored = score;
            if (edgeFrom >= 0) {
                for (int i = 0; i < 3; i++) {
                    authored = BladeIK.physicalGrip(
                            BladeEdge.align(authored, impactTick, edgeFrom, edgeTo, true), impactTick);
                }
            }
            for (int i = 0; i <= length * 16; i++) {
                builder.key(i / 16F, authored.at(i / 16F), PoseScore.Ease.LINEAR);
            }
            return builder.reach(1).moveScale(0).chain(0, 0, 0);
        }
    }

    /** Planted pelvis path and swing-foot takeoff for feet that would otherwise slide. */
    private static final class StepPlan {
        /**
         * start is the pose handed in. end is the goal after pinning the non-stepping feet,
         * shifting the pelvis and grounding.
         */
        final Pose start, end;
        /**
         * right is true when the right foot is the one that steps; moving is false for steps under
         * .035 or when stepping is not allowed.
         */
        final boolean right, moving;
        /**
         * World x of each foot before and after the step, and the larger foot travel.
         */
        final float rx0, lx0, rx1, lx1, distance;

        StepPlan(Pose start, Pose goal, boolean allow) {
            this.start = start; this.end = goal.copy();
            rx0 = -start.width + start.rside; lx0 = start.width + start.lside;
            float rx = -this.end.width + this.end.rside,
                    lx = this.end.width + this.end.lside;
            float rd = (float) Math.hypot(rx - rx0, this.end.rf - start.rf),
                    ld = (float) Math.hypot(lx - lx0, this.end.lf - start.lf);
            // The foot with the longer travel steps. On a tie the left foot steps.
            right = rd > ld;
            distance = allow ? Math.max(rd, ld) : 0;
            moving = distance > .035F;
            float centreX = (rx + lx) / 2, centreZ = (this.end.rf + this.end.lf) / 2;
            // Each foot that doesn't step is pinned to its start position and toe, so at most one
            // foot moves and neither moves when moving is false.
            if (!moving || !right) { this.end.rside = rx0 + this.end.width; this.end.rf = start.rf; this.end.rtoe = start.rtoe; }
            if (!moving || right) { this.end.lside = lx0 - this.end.width; this.end.lf = start.lf; this.end.ltoe = start.ltoe; }
            rx1 = -this.end.width + this.end.rside; lx1 = this.end.width + this.end.lside;
            // The pelvis shifts by the change in foot midpoint caused by the pinning.
            this.end.x += (rx1 + lx1) / 2 - centreX;
            this.end.z += (this.end.rf + this.end.lf) / 2 - centreZ;
            this.end.llift = this.end.rlift = 0;
            HerobrineKimetsuMoves.ground(this.end);
        }

        void shape(Pose pose, float u) { shape(pose, u, .70F); }

        void shape(Pose pose, float u, float landing) { shape(pose, u, .16F, landing); }

        /**
         * Overwrites the pose's feet, lifts and, while stepping, its pelvis and drop for step
         * progress u, then grounds it.
         */
        void shape(Pose pose, float u, float take, float landing) {
            // The foot moves between u = take and u = landing. With .16 and .70, u = .43 gives
            // smooth(.5) = .5; it hasn't started before take and has finished after landing.
            float s = moving ? smooth((u - take) / (landing - take)) : 0;
            float rx = lerp(rx0, rx1, s), lx = lerp(lx0, lx1, s);
            pose.rside = rx + pose.width; pose.lside = lx - pose.width;
            pose.rf = lerp(start.rf, end.rf, s); pose.lf = lerp(start.lf, end.lf, s);
            pose.rtoe = lerp(start.rtoe, end.rtoe, s);
            pose.ltoe = lerp(start.ltoe, end.ltoe, s);
            pose.llift = pose.rlift = 0;
            if (moving) {
                // Peak lift is .25 + 30% of distance, capped at 1.05, so distance 2 gives .85 at s
                // = .5.
                float lift = Math.min(1.05F, .25F + distance * .30F)
                        * (float) Math.sin(Math.PI * s);
                if (right) pose.rlift = lift; else pose.llift = lift;
                // The pelvis runs slightly ahead of u. It leans 28% in x and 18% in z towards the
                // standing foot, weighted by planted, which peaks at u = .35 and is zero from u =
                // .7.
                float pelvis = smooth(u + .14F * (float) Math.sin(Math.PI * u));
                float support = right ? lx0 : rx0;
                float anchor = right ? start.lf : start.rf;
                float planted = (float) Math.sin(Math.PI * smooth(u / .7F));
                pose.x = lerp(start.x, end.x, pelvis) + (support - start.x) * .28F * planted;
                pose.z = lerp(start.z, end.z, pelvis) + (anchor - start.z) * .18F * planted;
                // The added drop reaches at most 1.35 and never pushes drop past 2.5; a drop
                // already at 2.5 or more gets nothing.
                pose.drop += Math.max(0, Math.min(2.5F - pose.drop,
                        Math.min(1.35F, .50F + distance * .25F) * planted));
            }
            HerobrineKimetsuMoves.ground(pose);
        }

        private static float lerp(float a, float b, float u) { return a + (b - a) * u; }
        /**
         * Smoothstep with its input clamped to [0, 1].
         */
        private static float smooth(float u) { u = Math.max(0, Math.min(1, u)); return u * u * (3 - 2 * u); }
    }
}
