/*
 * Registers the base moves in two groups: bare-handed moves that start and end in the easy guard,
 * and sword moves built on the sword guard. Each move is built from poses or frames, keyed in a
 * score or passed to Choreo and Moves helpers, then given timing windows for hits, defence,
 * cancelling and forward motion. Moves.register stores each built move in a public static field.
 * After the base moves, bootstrap calls the themed bootstraps in a fixed order, ending with Flash
 * and Flow.
 */
package dev.ascendant.herobrine.core;

/**
 * The fighting vocabulary: registers the base bare-handed and sword moves, then the themed move sets.
 */
public final class HerobrineMoves {

    /**
     * Most of these fields are assigned in bootstrap and are null until it runs.
     */
    public static Move JAB, TAP, HOOK, PULL, OVERHEAD, KICK, SWEEP, DASH, COUNTER, CUT_1, CUT_2, CUT_3,
        THRUST, S_COUNTER, S_JAB, S_KICK, AWAKEN, GUARD, S_GUARD, CUT_Q;
    public static Move DANCE_OPEN, DANCE_RISE, DANCE_CROSS, DANCE_FINISH;
    public static Move CATCH, PEARL_CAST, PEARL_RECOVER, PICK_RETURN;
    public static Move RIFT_HEAVY_1, RIFT_HEAVY_2, RIFT_THROW;
    public static Move RIFT_DRAW, RIFT_MARK, RIFT_CATCH, RIFT_IAI, RIFT_RECOVER;
    public static Move RIFT_DRAW_HOLD, RIFT_CATCH_HOLD;
    public static Move BLADE_RELEASE, BLADE_COMMAND, BLADE_REAP;

    private HerobrineMoves() {}

    /**
     * Returns a new pose on each call: a relaxed stance with the right arm low and flexed. The
     * bare-handed moves and GUARD start and end on it.
     */
    static Pose easyGuard() {
        return Techniques.p()
            .body(-6f, 0f, 0f)
            .right(4f, -6f, 4f, -12f).rightFlex(28f)
            .left(-3f, 5f, -3f, -10f)
            .base(0f, 0.12f, 0f, -3f)
            .feet(2.1f, -0.7f, 0.8f);
    }

    /**
     * The three guards are built once here and passed into every move below, so all moves in a
     * group start and end on the same stance.
     */
    static void bootstrap() {
        Pose easy = easyGuard();
        Pose sword = HerobrineChoreography.guard();
        Pose fists = Techniques.fistGuard();

        // ----- bare-handed -----
        JAB = Moves.register(
            Choreo.punch("hb_jab", false, easy, Techniques.jabLoad(), Techniques.jabContact(),
                2f, 3f, 4f, 6f, 9).damage(4f).knockback(0.15f).shieldDamage(18).hitstop(2).cancel(5).build());
        // Tap: a quick light poke.
        TAP = Moves.register(Moves.flat("hb_tap", easy,
                new Choreo.Beat(1f, 1.1f, 2.5f, 3.5f, 4.5f, 8), 0f)
            .damage(4f).knockback(0.1f).shieldDamage(24).hitstop(1)
            .cancel(5).moveScale(0.5f).build());
        // The pick cuts are built here from the same easy guard.
        HerobrineChoreography.pickCuts(easy);
        // Pull: reach out with the pick and yank the target in (negative knockback).
        Choreo.Frame pullLoad = new Choreo.Frame(Techniques.p()
            .body(10f, 1f, 0f).base(-0.05f, 0.2f, 0.08f, 6f).feet(2.1f, -0.7f, 0.8f)
            .left(-9f, 7f, -4f, -18f), Techniques.d(6f, -52f), -30f, 70f);
        Choreo.Frame pullReach = new Choreo.Frame(Techniques.p()
            .body(-12f, 6f, 0f).base(0.08f, 0.32f, -0.3f, -8f).feet(2.1f, -0.7f, 0.8f)
            .left(-7f, 4f, -3f, -16f), Techniques.d(0f, 4f), -4f, 86f);
        Choreo.Frame pullYank = new Choreo.Frame(Techniques.p()
            .body(18f, 2f, 0f).base(-0.06f, 0.22f, 0.12f, 10f).feet(2.1f, -0.7f, 0.8f)
            .left(-10f, 7f, -4f, -20f), Techniques.d(18f, 30f), -76f, 40f);
        Move.Builder pull = Move.attack("hb_pick_pull", 15).striker(Striker.WEAPON, true);
        // The load is reached at 3, then drifts a little until 5, so the arm is still moving when
        // the swing starts.
        pull.score().key(0f, easy).key(3f, pullLoad.right(), PoseScore.Ease.OUT)
            .key(5f, pullLoad.drift(2f, 0f, -4f).right(), PoseScore.Ease.LINEAR);
        // The swing from 5 to 6 carries the pick from the load body to the reach body. It ends on
        // reach at 6, where the hit window 6–7 opens.
        Arc.swing(pull.score(), 5f, 6f, pullLoad.body(), pullReach.body(), Techniques.d(6f, -56f), null,
            pullReach.dir(), pullLoad.to(pullReach), PoseScore.Ease.IN, PoseScore.Ease.OUT);
        pull.score().key(9f, pullYank.right(), PoseScore.Ease.OUT).key(15f, easy, PoseScore.Ease.IN_OUT);
        // The negative knockback pulls the target toward the user instead of pushing it away, with
        // reach raised to 1.3.
        PULL = Moves.register(pull.hit(6, 7).damage(3f).knockback(-1.15f).reach(1.3f).tell(3).cancel(10)
            .forward(4f, 0.14f, 5f, 0.12f).build());
        // Overhead: a heavy, armored blow brought down from above.
        OVERHEAD = Moves.register(
            Moves.over("hb_overhead", easy, 3f, 9f, new Choreo.Beat(3f, 12.2f, 14f, 16f, 19f, 28), 0f)
                .damage(11f).heavy().impact(Move.Impact.HEAVY).knockback(0.5f).shieldDamage(40)
                .hitstop(4).armor(6, 14).tell(9).cancel(19).forward(13f, 0.12f, 14f, 0.1f).build());
        // The kick starts and ends on the easy stance, but its chamber and extension are built
        // from the fist guard.
        KICK = Moves.register(
            Choreo.kick("hb_kick", easy, Techniques.kickChamber(fists), Techniques.kickExtended(fists),
                4f, 6f, 7f, 9f, 12f, 15).damage(6f).knockback(1.35f).tell(3).cancel(10)
                .forward(4f, 0.12f, 5f, 0.12f).build());
        // Sweep: a low leg sweep that can be neither blocked nor parried.
        Pose sweepLoad = Arc.aim(Techniques.p()
            .body(-40f, 20f, 0f).base(0f, 4.5f, 0.20f, -30f).feet(3.2f, 4f, -1.5f)
            .left(-60f, 20f, -30f, -50f), Techniques.d(30f, 20f), -40f, 30f);
        Pose sweepHit = Arc.aim(Techniques.p()
            .body(38f, 26f, 0f).base(0.30f, 4.8f, -0.20f, 25f).feet(8.5f, -8.5f, 1.2f)
            .left(-55f, -10f, -35f, -50f), Techniques.d(-20f, 30f), -30f, 30f);
        Move.Builder sweep = Move.attack("hb_sweep", 18).striker(Striker.FOOT, true);
        // Past the hit at 6, the 9-tick key overshoots 10% beyond sweepHit along the load-to-hit
        // motion before returning to easy at 18.
        sweep.score().key(0f, easy).key(4f, sweepLoad, PoseScore.Ease.OUT).key(6f, sweepHit, PoseScore.Ease.IN)
            .key(9f, Pose.beyond(sweepLoad, sweepHit, 0.10f), PoseScore.Ease.OUT)
            .key(18f, easy, PoseScore.Ease.IN_OUT);
        // The hit window 6–7 opens on the sweepHit key.
        SWEEP = Moves.register(sweep.hit(6, 7).damage(6f).low().impact(Move.Impact.SWEEP).knockback(0.4f)
            .unblockable().unparryable().tell(2).cancel(13).build());
        // Dash punch: the body leans in and drives forward behind the blow.
        Choreo.Frame dashLoad = new Choreo.Frame(Techniques.p()
            .body(26f, 5f, 0f).base(-0.08f, 0.34f, 0.12f, 16f).feet(2.2f, 0.7f, -1.1f),
            Techniques.d(14f, -10f), -110f, 0f);
        Choreo.Frame dashHit = new Choreo.Frame(Techniques.p()
            .body(32f, 8f, 1f).base(0.10f, 0.44f, -0.35f, 18f).feet(2.2f, 0.7f, -1.1f),
            Techniques.d(4f, -2f), -4f, 0f);
        // The forward list has four pairs here where most moves have two, covering ticks 3 to 6
        // during the drive.
        DASH = Moves.register(
            Choreo.punch("hb_dash_punch", false, easy, dashLoad, dashHit,
                3f, 6f, 8f, 11f, 16).damage(6f).impact(Move.Impact.HEAVY).knockback(0.8f).hitstop(3)
                .tell(2).cancel(12).forward(3, 0.42f, 4, 0.46f, 5, 0.42f, 6, 0.20f).build());
        // The perfect window 1–4 lies inside the defend window 0–5, and both open within the first
        // ticks.
        COUNTER = Moves.register(Moves.flat("hb_counter", easy,
                new Choreo.Beat(1f, 1.1f, 2.5f, 4f, 5f, 10), 0f)
            .damage(5f).defend(0, 5).perfect(1, 4).cancel(7).build());

        // ----- sword -----
        HerobrineChoreography.standardCuts();
        Move.Builder thrust = Choreo.cut("hb_thrust", sword, Techniques.thrustDraw(),
            Techniques.thrustDraw().drift(3f, 0f, 4f), Techniques.thrustReach(),
            Techniques.thrustReach(), Techniques.thrustReach().drift(0f, 0f, 2f),
            new Choreo.Beat(3f, 7f, 9f, 10f, 13f, 22), 0f);
        // The defend window 8–10 sits around the reach part of the beat.
        THRUST = Moves.register(thrust.damage(10f).reach(1.35f).knockback(0.6f).defend(8, 10).tell(4).thrust()
            .cancel(14).forward(7, 0.35f, 8, 0.4f, 9, 0.2f).build());
        S_COUNTER = Moves.register(HerobrineSwordResponses.counter().build());
        S_JAB = Moves.register(Choreo.punch("hb_s_jab", false, sword,
            Techniques.jabLoad(), Techniques.jabContact(), 2f, 3f, 4f, 6f, 8).damage(4f).knockback(0.15f).shieldDamage(18).hitstop(2)
            .cancel(5).build());
        S_KICK = Moves.register(Choreo.kick("hb_s_kick", sword, Techniques.kickChamber(fists), Techniques.kickExtended(fists), 4f, 6f, 7f, 9f, 12f, 15).damage(7f).knockback(1.45f)
            .tell(3).cancel(10).forward(4f, 0.12f, 5f, 0.12f).build());
        // Shallow Cut (Q): a quick diagonal slash.
        CUT_Q = Moves.register(Moves.diag("hb_cut_q", sword, new Choreo.Beat(2f, 2.4f, 4f, 6f, 7f, 14), 0f)
            .edgeAligned().damage(7f).defend(3, 5).cancel(7).forward(2f, 0.1f, 3f, 0.08f).build());
        // Guard: the pick raised across the body and held.
        Pose pickGuard = Arc.aim(easy.copy().body(-12f, 1f, 0f).base(-0.04f, 0.24f, 0.06f, -8f)
            .left(-12f, 7f, -4f, -24f), Techniques.d(-20f, -28f), -72f, 62f);
        // pickGuard is reached at 2 and held to 15. Defend and perfect both span 1–16, so nearly
        // the whole hold counts as a perfect defence.
        GUARD = Moves.register(Move.attack("hb_guard", 18).striker(Striker.WEAPON, true)
            .key(0f, easy)
            .key(2f, pickGuard, PoseScore.Ease.OUT)
            .key(15f, pickGuard, PoseScore.Ease.LINEAR)
            .key(18f, easy, PoseScore.Ease.IN_OUT)
            .defend(1, 16).perfect(1, 16).tell(1).cancel(18).moveScale(0.2f)
            .forward(1f, 0.14f, 2f, 0.1f).build());
        S_GUARD = Moves.register(HerobrineSwordResponses.guard().build());
        // Awaken: the arm raised overhead and held, then settling into the sword guard.
        Pose raised = Techniques.p().body(0f, -4f, 0f).right(-164f, -6f, 8f, -12f)
            .left(-8f, 8f, -4f, -18f).base(0f, 0.16f, 0f, 0f).feet(2.1f, -0.9f, 0.9f)
            .head(0f, -12f);
        // As a reaction rather than an attack, it holds the arm overhead from 10 to 34. At 42 it
        // is 60% of the way to the sword guard and ends fully in it at 50, so the stance passes
        // from easy to sword. moveScale 0 stops movement throughout.
        AWAKEN = Moves.register(Move.reaction("hb_awaken", 50)
            .key(0f, easy)
            .key(10f, raised, PoseScore.Ease.OUT)
            .key(34f, raised, PoseScore.Ease.LINEAR)
            .key(42f, Pose.blend(raised, sword, 0.6f), PoseScore.Ease.IN_OUT)
            .key(50f, sword, PoseScore.Ease.IN_OUT)
            .moveScale(0f).build());

        // The themed sets are bootstrapped only after every base move above has been registered.
        HerobrineSwordDance.bootstrap();
        HerobrineChoreography.specials();
        HerobrineRiftSword.bootstrap();
        HerobrineArsenalMoves.bootstrap();
        HerobrineAnimeMoves.bootstrap();
        HerobrineThreeSwordMoves.bootstrap();
        // HerobrineFateMoves.bootstrap returns early once its moves exist, so a repeat call
        // registers nothing new.
        HerobrineFateMoves.bootstrap();
        HerobrineBattouMoves.bootstrap();
        HerobrineKimetsuMoves.bootstrap();
        HerobrineFlashMoves.bootstrap();
        HerobrineFlowMoves.bootstrap();
    }
}
