/*
 * Builds and registers the five Fate moves, two Aegis and three Rupture, each as a keyed pose
 * score that is baked into a move. Each follow-up move starts from the pose its predecessor
 * samples at its cancel tick, so chained moves join without a jump. Every pose passes through
 * ground, which lowers the body until both legs can reach their feet. bake then resamples each
 * score eight times per tick into linear keys, grounds each sample again, and sets shared reach,
 * movement and chain values. The public fields stay null until bootstrap runs.
 */
package dev.ascendant.herobrine.core;

/** The Fate moves: Aegis (brace and press) and Rupture (draw, charge, release). */
public final class HerobrineFateMoves {

    /** Aegis: brace behind the blade, then press forward through the guard. */
    public static Move AEGIS_RAISE, AEGIS_PRESS;
    /** Rupture: blade taken from the hip, drawn overhead, charged and released. */
    public static Move RUPTURE_DRAW, RUPTURE_CHARGE, RUPTURE_RELEASE;

    private HerobrineFateMoves() {}

    public static void bootstrap() {
        // AEGIS_RAISE is set only after the whole sequence below has registered, so later calls
        // return here and register nothing twice.
        if (AEGIS_RAISE != null) return;
        Pose guard = HerobrineChoreography.guard();

        // AEGIS_RAISE - plant and raise, then hold.
        Pose braced = ground(guard.copy()
            .body(-17f, 3f, -2f).base(0.04f, 0.28f, -0.09f, -8f)
            .feet(2.25f, -1.60f, 1.05f)
            .left(-79f, -14f, -5f, -18f).leftFlex(4f)
            .head(5f, 0f));
        PoseScore raise = new PoseScore()
            .key(0f, guard)
            .key(3f, ground(Pose.blend(guard, braced, 0.35f)), PoseScore.Ease.OUT)
            .key(8f, braced, PoseScore.Ease.IN_OUT)
            .hold(40f).hold(42f);
        // The raise lasts 42 ticks but can be cancelled at 40, which is where the hold begins and
        // where AEGIS_PRESS takes its start pose.
        AEGIS_RAISE = Moves.register(bake(Move.gesture("hb_fate_aegis_raise", 42).cancel(40), raise, 42).build());

        // AEGIS_PRESS - from the held brace the blade rides forward, edge leading.
        Pose raiseEnd = AEGIS_RAISE.sample(40f);
        Pose load = aim(ground(raiseEnd.copy()
            .body(27f, 3f, -1f).base(-0.05f, 0.32f, 0.03f, 12f)
            .left(-48f, -17f, -12f, -65f).head(-3f, -2f)), 57f, -33f, -45f, 60f);
        Pose contact = aim(ground(load.copy()
            .body(-17f, 5f, 2f).base(0.09f, 0.40f, -0.20f, -10f)
            .left(-20f, 15f, -17f, -41f)), -7f, 0f, -10f, 92f);
        Pose exit = aim(ground(contact.copy()
            .body(-49f, 2f, 3f).base(0.12f, 0.33f, -0.06f, -23f)
            .left(7f, 13f, -15f, -25f)), -64f, 21f, -29f, 74f);
        // The press starts on AEGIS_RAISE's tick-40 pose, the same tick at which the raise can be
        // cancelled into it.
        PoseScore press = new PoseScore().key(0f, raiseEnd);
        // One IK track is shared by the three sweepEdge calls below, so each segment carries on
        // from the arm state the previous one left.
        BladeIK.Track arm = new BladeIK.Track(raiseEnd);
        BladeIK.sweepEdge(press, arm, 0f, 4f, raiseEnd, load, PoseScore.Ease.OUT, PoseScore.Ease.OUT, (p, u) -> ground(p), false);
        // The next segment starts from the pose the solver actually wrote at tick 4 rather than
        // the authored load, so segment ends and starts agree.
        Pose solvedLoad = press.at(4f);
        BladeIK.sweepEdge(press, arm, 4f, 8f, solvedLoad, contact, PoseScore.Ease.IN, PoseScore.Ease.IN_OUT, (p, u) -> ground(p), false);
        Pose solvedContact = press.at(8f);
        BladeIK.sweepEdge(press, arm, 8f, 11f, solvedContact, exit, PoseScore.Ease.OUT, PoseScore.Ease.OUT, (p, u) -> ground(p), false);
        // Recovery reaches the guard at 18, the cancel tick set below, and holds until the 20-tick
        // length.
        press.key(18f, guard, PoseScore.Ease.IN_OUT).hold(20f);
        // The hit window 8–9 opens on the contact pose solved at tick 8, and the defend window 7–9
        // covers it.
        AEGIS_PRESS = Moves.register(bake(Move.attack("hb_fate_aegis_press", 20).striker(Striker.WEAPON, true)
            .edgeAligned().hit(8, 9).damage(10f).shieldDamage(25).knockback(0.4f).hitstop(2)
            .defend(7, 9).cancel(18), press, 20).build());

        // ---- Rupture casts ----
        // RUPTURE_DRAW - the blade leaves the hip: cross-body hand, drawing overhead.
        Pose hip = ground(guard.copy()
            .body(-22f, 2f, 1f).base(0.06f, 0.22f, 0.04f, -10f)
            .right(4f, -22f, -25f, -53f).rightFlex(25f)
            .left(-18f, 13f, -9f, -35f).head(0f, 0f));
        Pose raised = aim(ground(hip.copy()
            .body(20f, -2f, -2f).base(-0.04f, 0.28f, 0.04f, 9f)
            .left(-58f, -3f, -12f, -64f).head(-4f, -3f)), 18f, -62f, -22f, 42f);
        PoseScore draw = new PoseScore().key(0f, guard).key(4f, hip, PoseScore.Ease.IN_OUT)
            .key(10f, raised, PoseScore.Ease.IN_OUT).hold(12f);
        // The draw settles on the raised pose at tick 10, which is both its cancel tick and the
        // tick RUPTURE_CHARGE samples.
        RUPTURE_DRAW = Moves.register(bake(Move.gesture("hb_fate_rupture_draw", 12).cancel(10), draw, 12).build());

        // RUPTURE_CHARGE - blade high and aimed, held.
        Pose drawEnd = RUPTURE_DRAW.sample(10f);
        // The charge begins from RUPTURE_DRAW's tick-10 pose.
        Pose charged = aim(ground(drawEnd.copy()
            .body(29f, 1f, -2f).base(-0.06f, 0.33f, 0.06f, 13f)
            .left(-64f, -1f, -10f, -79f).head(-8f, 0f)), 14f, -31f, -55f, 58f);
        // From 8 to 14 only the head shifts slightly, so the charged pose seems held without
        // freezing. It then holds to 18, the cancel tick that RUPTURE_RELEASE samples.
        PoseScore charge = new PoseScore().key(0f, drawEnd).key(8f, charged, PoseScore.Ease.IN_OUT)
            .key(14f, charged.copy().head(-7f, -1f), PoseScore.Ease.LINEAR).hold(18f).hold(20f);
        RUPTURE_CHARGE = Moves.register(bake(Move.gesture("hb_fate_rupture_charge", 20).cancel(18), charge, 20).build());

        // RUPTURE_RELEASE - three point-and-recoil pulses, then back to guard.
        Pose chargeEnd = RUPTURE_CHARGE.sample(18f);
        Pose pointed = aim(ground(chargeEnd.copy()
            .body(-9f, 4f, 1f).base(0.06f, 0.36f, -0.13f, -5f)
            .left(-41f, 6f, -10f, -65f).head(0f, 1f)), 0f, -3f, -11f, 89f);
        Pose recoil = aim(ground(pointed.copy().body(1f, 2f, 0f).base(0.02f, 0.33f, -0.04f, 0f)), 1f, -7f, -23f, 83f);
        // Pointed keys at 3, 7 and 11 each ease in, and recoil keys at 6, 10 and 14 each ease out,
        // giving three pulses before the return to guard by 18.
        PoseScore release = new PoseScore().key(0f, chargeEnd)
            .key(3f, pointed, PoseScore.Ease.IN).key(6f, recoil, PoseScore.Ease.OUT)
            .key(7f, pointed, PoseScore.Ease.IN).key(10f, recoil, PoseScore.Ease.OUT)
            .key(11f, pointed, PoseScore.Ease.IN).key(14f, recoil, PoseScore.Ease.OUT)
            .key(18f, guard, PoseScore.Ease.IN_OUT).hold(20f);
        RUPTURE_RELEASE = Moves.register(bake(Move.gesture("hb_fate_rupture_release", 20).cancel(18), release, 20).build());
    }

    // Samples the score eight times per tick into linear keys, grounding each sample.
    private static Move.Builder bake(Move.Builder builder, PoseScore score, int length) {
        // The score is sealed before it is sampled.
        score.seal();
        // length * 8 + 1 samples cover both ends. For length 20 that is 161 keys, from tick 0 to
        // tick 20 in steps of 0.125.
        for (int i = 0; i <= length * 8; i++) {
            float tick = i / 8f;
            // A pose interpolated between two grounded keys has not had its legs checked, so
            // ground runs again. It can only raise drop, never lower it.
            builder.key(tick, ground(score.at(tick)), PoseScore.Ease.LINEAR);
        }
        // All Fate moves share these settings: reach 1, moveScale 0 and a zeroed chain.
        return builder.reach(1f).moveScale(0f).chain(0f, 0f, 0f);
    }

    private static Pose aim(Pose p, float yaw, float pitch, float elbow, float flex) {
        // Turns the yaw and pitch angles into a direction and aims the arm along it with the given
        // elbow and flex values.
        return Arc.aim(p, Techniques.d(yaw, pitch), elbow, flex);
    }

    // Lowers the pose far enough that neither leg has to stretch beyond its reach to the foot.
    private static Pose ground(Pose p) {
        // The 1.9 foot offset is rotated by the hip yaw before distances are measured.
        double a = Math.toRadians(p.hipYaw);
        double c = Math.cos(a);
        double s = Math.sin(a);
        // Side -1 uses the rf foot and rlift; side +1 uses the lf foot and llift.
        for (int side : new int[]{ -1, 1 }) {
            double dx = side * p.width - side * 1.9 * c - p.x;
            double dz = (side < 0 ? p.rf : p.lf) + side * 1.9 * s - p.z;
            double lift = side < 0 ? p.rlift : p.llift;
            // drop only grows, to the larger need of the two legs. If dx² + dz² reaches the
            // constant, the sqrt term clamps to 0 and drop becomes at least 12 minus lift.
            p.drop = Math.max(p.drop, (float) (12 - lift - Math.sqrt(Math.max(0, 143.52040000000002 - dx * dx - dz * dz))));
        }
        return p;
    }
}
