/*
 * Builds the keyframed animation data for a set of sword cuts and gestures, and registers each one
 * as a move in the shared HerobrineMoves fields. Small factories return fresh poses and frames.
 * phraseTo turns a load frame, an optional wind, and drift, contact, finish and end frames into a
 * pose score: it sweeps the blade arm through each beat window, steps the feet, and settles back
 * to a rest pose, then places the hit window at contact. Follow-up moves take their entry pose by
 * sampling the earlier move at its cancel tick, so standardCuts must run before specials, which
 * reads CUT_2.
 */
package dev.ascendant.herobrine.core;

final class HerobrineChoreography {
    private HerobrineChoreography() {
    }

    /**
     * Neutral stance used as the start of the cut chain and as the default rest pose in phrase;
     * each call builds a new Pose, so mutating the result affects no other caller.
     */
    static Pose guard() {
        return new Pose().body(-6, 0, 0).right(-14, -8, 5, -24).rightFlex(55)
                .left(-7, 6, -3, -18).base(0, .12f, 0, -3).feet(2.1f, -.8f, .9f);
    }

    static Choreo.Frame load() {
        return new Choreo.Frame(new Pose().body(26, -1, -1).base(-.08f, .22f, .08f, 10)
                .feet(2.1f, -.8f, .9f).left(-16, 10, -6, -37), Techniques.d(36, 22), -58, 37);
    }

    static Choreo.Frame contact() {
        return new Choreo.Frame(new Pose().body(-18, 3, 1).base(.1f, .26f, -.22f, -11)
                .feet(2.1f, -2.1f, .9f).left(5, 7, -8, -29), Techniques.d(-10, -6), -9, 91);
    }

    static Choreo.Frame lowFinish() {
        return new Choreo.Frame(new Pose().body(-34, 3, 1).base(.12f, .22f, -.25f, -18)
                .feet(2.1f, -2.1f, .15f).left(11, 8, -8, -33), Techniques.d(-45, 31), -25, 72);
    }

    static Choreo.Frame returnLoad() {
        // lowFinish shifted by a small drift; it is both CUT_1's end frame and CUT_2's load frame,
        // so the second cut winds up from where the first one came to rest.
        return lowFinish().drift(-3, -2, -4);
    }

    static Choreo.Frame risingContact() {
        return new Choreo.Frame(new Pose().body(10, 2, -1).base(-.06f, .29f, -.2f, 7)
                .feet(2.1f, -2.1f, .15f).left(-17, 11, -6, -38), Techniques.d(-10, -8), -9, 91);
    }

    static Choreo.Frame highFinish() {
        return new Choreo.Frame(new Pose().body(28, -1, -1).base(-.1f, .3f, -.14f, 12)
                .feet(2.1f, -2.1f, -.35f).left(-22, 12, -7, -39), Techniques.d(40, -37), -32, 58);
    }

    static Choreo.Frame crossLoad() {
        return new Choreo.Frame(new Pose().body(31, -1, -1).base(-.1f, .3f, -.14f, 12)
                .feet(2.1f, -2.1f, -.35f).left(-21, 12, -7, -38), Techniques.d(48, -30), -34, 52);
    }

    static Choreo.Frame crossContact() {
        return new Choreo.Frame(new Pose().body(-18, 2, 1).base(.1f, .25f, -.2f, -11)
                .feet(2.1f, -2.1f, -.35f).left(7, 9, -8, -31), Techniques.d(-10, -5), -11, 91);
    }

    static Choreo.Frame crossFinish() {
        return new Choreo.Frame(new Pose().body(-36, 2, 1).base(.12f, .22f, -.2f, -18)
                .feet(2.1f, -2.1f, -.35f).left(12, 10, -8, -32), Techniques.d(-54, 16), -28, 71);
    }

    static Choreo.Frame overRise() {
        return new Choreo.Frame(new Pose().body(-6, -1, 0).base(0, .25f, -.12f, -3)
                .feet(2.1f, -2.1f, -.35f).left(-24, 12, -7, -41), Techniques.d(12, -50), -42, 41);
    }

    static Choreo.Frame overWind() {
        return new Choreo.Frame(new Pose().body(10, -3, -1).base(-.04f, .3f, -.1f, 5)
                .feet(2.1f, -2.1f, -.35f).left(-30, 13, -8, -46), Techniques.d(10, -52), -24, 48);
    }

    static Choreo.Frame overContact() {
        return new Choreo.Frame(new Pose().body(-16, 5, 1).base(.08f, .29f, -.28f, -10)
                .feet(2.1f, -2.45f, -.35f).left(7, 9, -10, -29), Techniques.d(-10, -15), -12, 94);
    }

    static Choreo.Frame overFinish() {
        return new Choreo.Frame(new Pose().body(-22, 5, 1).base(.1f, .25f, -.26f, -13)
                .feet(2.1f, -2.45f, -.7f).left(13, 9, -9, -28), Techniques.d(-14, 40), -28, 68);
    }

    static void standardCuts() {
        Move.Builder a = phrase("hb_cut_1", guard(), load(), load().drift(4, 2, -3),
                contact(), lowFinish(), returnLoad(), new Choreo.Beat(3, 9.2f, 11, 12.5f, 13, 26));
        HerobrineMoves.CUT_1 = Moves.register(a.damage(8).defend(10, 12).tell(7).cancel(13)
                .forward(9, .14f, 10, .1f).build());

        // Sampling CUT_1 at 13, the same tick as its cancel, gives CUT_2 an entry pose that
        // matches CUT_1 at the moment it can be cancelled, so chaining does not jump; CUT_3
        // follows the same rule from CUT_2 at tick 8.
        Pose low = HerobrineMoves.CUT_1.sample(13);
        Move.Builder b = phrase("hb_cut_2", low, returnLoad(), returnLoad().drift(3, 3, -5),
                risingContact(), highFinish(), highFinish().drift(2, 2, -1),
                new Choreo.Beat(1, 3.2f, 5, 7, 8, 20));
        HerobrineMoves.CUT_2 = Moves.register(b.damage(8).defend(4, 6).cancel(8)
                .forward(3, .12f, 4, .1f).build());

        Pose high = HerobrineMoves.CUT_2.sample(8);
        // The extra overWind frame and the value 8 select the longer overload: after load, the arm
        // winds until tick 8 before the drift segment starts.
        Move.Builder c = phrase("hb_cut_3", high, highFinish().drift(2, -4, -4), overWind(), 8,
                overWind().drift(3, 0, -3), overContact(), overFinish(), overFinish().drift(1, 0, 2),
                new Choreo.Beat(3, 13.2f, 15, 19, 24, 36));
        HerobrineMoves.CUT_3 = Moves.register(c.damage(14).impact(Move.Impact.HEAVY)
                .knockback(.7f).shieldDamage(45).hitstop(5).perilous(6).armor(6, 16)
                .cancel(24).forward(13, .18f, 14, .16f, 15, .08f).build());
    }

    static Move.Builder phrase(String id, Pose entry, Choreo.Frame load, Choreo.Frame drift,
                               Choreo.Frame contact, Choreo.Frame finish, Choreo.Frame end,
                               Choreo.Beat beat) {
        return phrase(id, entry, load, null, 0, drift, contact, finish, end, beat);
    }

    static Move.Builder phrase(String id, Pose entry, Choreo.Frame load, Choreo.Frame wind, float windAt,
                               Choreo.Frame drift, Choreo.Frame contact, Choreo.Frame finish,
                               Choreo.Frame end, Choreo.Beat beat) {
        return phraseTo(id, entry, load, wind, windAt, drift, contact, finish, end,
                beat, guard());
    }

    private static Move.Builder phraseTo(String id, Pose entry, Choreo.Frame load, Choreo.Frame wind,
                                         float windAt, Choreo.Frame drift, Choreo.Frame contact,
                                         Choreo.Frame finish, Choreo.Frame end, Choreo.Beat beat,
                                         Pose rest) {
        // The score is filled in time order: entry at 0, then one segment per beat window, each
        // starting from the score's own pose at that window's start.
        Move.Builder move = Move.attack(id, beat.length()).striker(Striker.WEAPON, true);
        PoseScore score = move.score();
        BladeIK.Track arm = new BladeIK.Track(entry);
        score.key(0, entry);
        segment(score, arm, 0, beat.load(), load.right(), PoseScore.Ease.OUT, true);
        float at = beat.load();
        // Wind is optional, and without it drift starts at the load time; if windAt is not after
        // load, segment skips the wind window, but drift still begins at windAt.
        if (wind != null) {
            segment(score, arm, at, windAt, wind.right(), PoseScore.Ease.IN_OUT, true);
            at = windAt;
        }
        segment(score, arm, at, beat.drift(), drift.right(), PoseScore.Ease.LINEAR, true);
        segment(score, arm, beat.drift(), beat.contact(), contact.right(), PoseScore.Ease.IN, true);
        segment(score, arm, beat.contact(), beat.finish(), finish.right(), PoseScore.Ease.OUT, true);
        segment(score, arm, beat.finish(), beat.hold(), end.right(), PoseScore.Ease.LINEAR, true);
        // Settling blends from the pose actually scored at hold rather than from the end frame, so
        // the blend starts exactly where the last sweep left the score.
        Pose release = score.at(beat.hold());
        settle(score, beat.hold(), beat.length(), release, rest);
        // The hit tick is contact rounded up, with .01 of slack so a contact already on a whole
        // tick stays there: 11 gives ceil(10.99) = 11, while 11.3 gives 12; the hit window runs
        // from tick to tick + 1.
        int tick = (int) Math.ceil(beat.contact() - .01f);
        // Only the hb_pick_ moves skip edge alignment.
        if (!id.startsWith("hb_pick_")) {
            move.edgeAligned();
        }
        return move.hit(tick, tick + 1).reach(1.25f).moveScale(.35f).chain(0, 0, 0);
    }

    static void pickCuts(Pose rest) {
        // The hook frames start from the body poses of fresh load and lowFinish frames, with the
        // torso angle overridden to 22 and -28.
        Choreo.Frame hookLoad = new Choreo.Frame(load().body().copy().body(22, -1, -1),
                Techniques.d(34, 28), -62, 34);
        Choreo.Frame hookEnd = new Choreo.Frame(lowFinish().body().copy().body(-28, 3, 1),
                Techniques.d(-36, 28), -34, 66);
        // Unlike the standard cuts, both pick moves settle into the given rest pose instead of
        // guard.
        HerobrineMoves.HOOK = Moves.register(phraseTo("hb_pick_hook", rest, hookLoad, null, 0,
                hookLoad.drift(3, 2, -3), contact(), hookEnd, hookEnd.drift(-2, -2, 1),
                new Choreo.Beat(3, 6.2f, 8, 10, 11, 20), rest)
                .damage(7).defend(7, 9).tell(5).cancel(11).forward(6, .12f, 7, .1f).build());
        // PICK_RETURN starts from HOOK at tick 11, its cancel tick, and winds from the same frame
        // that HOOK ends on.
        HerobrineMoves.PICK_RETURN = Moves.register(phraseTo("hb_pick_return", HerobrineMoves.HOOK.sample(11),
                hookEnd.drift(-2, -2, 1), null, 0, hookEnd.drift(-4, -3, 2), risingContact(),
                highFinish(), highFinish().drift(1, 1, -1), new Choreo.Beat(1, 3.3f, 5, 7.5f, 9, 19), rest)
                .damage(6).knockback(.16f).defend(4, 6).cancel(9).forward(3, .08f, 4, .07f).build());
    }

    private static void segment(PoseScore score, BladeIK.Track arm, float from, float to, Pose dest,
                                PoseScore.Ease ease, boolean step) {
        // Empty or reversed windows add no keys.
        if (to <= from) {
            return;
        }
        // Sampling the score here chains segments together: each sweep starts from the pose the
        // previous one keyed at its end.
        Pose start = score.at(from);
        // The second ease turns IN into OUT and passes every other ease through unchanged. On IN
        // segments, which lead into contact, plantAt .78 plants the feet by 78% of the window, so
        // the stance is set before the blade arrives.
        BladeIK.sweepEdge(score, arm, from, to, start, dest, ease,
                ease == PoseScore.Ease.IN ? PoseScore.Ease.OUT : ease,
                step ? ((p, u) -> footwork(p, start, dest, u, ease == PoseScore.Ease.IN ? .78f : 1)) : null,
                false);
    }

    // Moves both feet toward the target stance; when both travel noticeably, the one with the
    // longer way steps first and the other follows, each lifting in an arc while in motion.
    private static void footwork(Pose p, Pose a, Pose b, float u, float plantAt) {
        float right = Math.abs(b.rf - a.rf);
        float left = Math.abs(b.lf - a.lf);
        // Dividing by plantAt makes the feet arrive early: with .78, u = .39 already gives
        // progress .5, and anything past .78 is clamped to 1.
        float progress = Math.min(1, u / plantAt);
        float r = progress;
        float l = progress;
        // The leading foot moves over progress 0 to .42, both feet rest from .42 to .58, and the
        // other foot moves from .58 to 1. Example: right travel 1.3 and left travel .5 at progress
        // .5 give r = min(1, 1.19) = 1 and l = max(0, -.19) = 0.
        if (right > .04f && left > .04f) {
            boolean rightFirst = right >= left;
            float first = Math.min(1, progress / .42f);
            float second = Math.max(0, (progress - .58f) / .42f);
            r = rightFirst ? first : second;
            l = rightFirst ? second : first;
        }
        p.rf = a.rf + (b.rf - a.rf) * PoseScore.ease(PoseScore.Ease.IN_OUT, r);
        p.lf = a.lf + (b.lf - a.lf) * PoseScore.ease(PoseScore.Ease.IN_OUT, l);
        // Lift peaks mid-step, where sin(π/2) = 1; it is scaled to 18% of the travel, capped at
        // .26, and added to any lift already on the pose, so a travel of 1.3 lifts .234.
        p.rlift += Math.min(.26f, right * .18f) * (float) Math.sin(Math.PI * r);
        p.llift += Math.min(.26f, left * .18f) * (float) Math.sin(Math.PI * l);
    }

    // Keys a smooth blend back to the rest pose, about eight samples per tick and at least four.
    private static void settle(PoseScore score, float from, float to, Pose a, Pose b) {
        // CUT_1 settles over 26 - 13 = 13 ticks, which gives 104 keys. The loop starts at i = 1
        // because u = 0 would re-key the release pose at from.
        int samples = Math.max(4, Math.round((to - from) * 8));
        for (int i = 1; i <= samples; i++) {
            float u = (float) i / samples;
            Pose p = Pose.blend(a, b, PoseScore.ease(PoseScore.Ease.IN_OUT, u));
            footwork(p, a, b, u, 1);
            score.key(from + (to - from) * u, p, PoseScore.Ease.LINEAR);
        }
    }

    static void specials() {
        // Gestures are keyed directly rather than through phrase, so they have no hit window and
        // no foot stepping, and they use moveScale 0.
        Pose idle = guard();
        // Each key pose comes from idle.copy() with its body, left arm and head changed; idle
        // itself is keyed as the final pose.
        Pose reach = idle.copy().body(-12, 1, 0).left(-76, -8, -4, -12).head(-4, 0);
        Pose yield = idle.copy().body(-22, 0, 0).left(-44, -18, -5, -64).head(-6, 1);
        Pose coil = idle.copy().body(20, -2, -1).left(-128, -12, -8, -63).head(-4, -5);
        Pose release = idle.copy().body(-17, 4, 1).left(-91, -5, -4, -8).head(-2, 0);
        HerobrineMoves.CATCH = Moves.register(Move.gesture("hb_catch", 18)
                .key(0, reach).key(4, yield, PoseScore.Ease.OUT)
                .key(7, coil, PoseScore.Ease.IN_OUT).key(10, release, PoseScore.Ease.IN)
                .key(13, idle.copy().left(-32, -4, -5, -20), PoseScore.Ease.OUT)
                .key(18, idle, PoseScore.Ease.IN_OUT)
                .chain(0, 0, 0).moveScale(0).cancel(18).build());

        Pose gather = idle.copy().body(14, 0, -1).left(-26, -10, -5, -83).head(-3, -4);
        Pose loft = idle.copy().body(6, -4, -1).left(-149, -12, -9, -32).head(-4, -15);
        Pose thrown = idle.copy().body(-9, -3, 1).left(-168, -10, -8, -5).head(-4, -18);
        // The last two keys are both idle, so the cast holds still from tick 20 to its 26-tick
        // end.
        HerobrineMoves.PEARL_CAST = Moves.register(Move.gesture("hb_pearl_cast", 26)
                .key(0, idle).key(5, gather, PoseScore.Ease.OUT)
                .key(9, loft, PoseScore.Ease.IN).key(10, thrown, PoseScore.Ease.IN)
                .key(12, thrown.copy().left(-174, -9, -7, -6), PoseScore.Ease.OUT)
                .key(20, idle, PoseScore.Ease.IN_OUT).key(26, idle, PoseScore.Ease.LINEAR)
                .chain(0, 0, 0).moveScale(0).cancel(26).build());

        // Reads CUT_2, so standardCuts must have run first. The recovery starts from CUT_2's pose
        // at its cancel tick, holds it for four ticks, then eases to idle by tick 20.
        Pose pearlExit = HerobrineMoves.CUT_2.sample(HerobrineMoves.CUT_2.cancelFrom);
        HerobrineMoves.PEARL_RECOVER = Moves.register(Move.reaction("hb_pearl_recover", 20)
                .key(0, pearlExit).key(4, pearlExit, PoseScore.Ease.LINEAR)
                .key(20, idle, PoseScore.Ease.IN_OUT).chain(0, 0, 0).moveScale(0).build());
    }
}
