/*
 * Builds three scripted kick combinations as lists of Move, each from its own stance and pair of
 * hand guards. Every routine first defines its key poses, then passes them in order to a Bout
 * builder. The steps are: enter, a chamber or wind-up, the strike, a retract, a recover to the
 * opening stance, tell and build. The guard factories rebuild the stance on each call, and
 * withSide sets side offsets on newly built poses.
 */
package dev.ascendant.herobrine.core;

import java.util.List;

final class ArtKicks {
    private ArtKicks() {}

    /**
     * Used by teepLowKnee and by lead and rear. It returns a new Pose on every call, so a pose
     * later changed through withSide never shares an instance with this one.
     */
    static Pose stance() {
        return new Pose().body(16f, 4f, 0f).base(0f, 1.30f, 0.20f, 8f).feet(2.4f, 3.4f, -3.4f).head(-14f, 3f);
    }

    /**
     * Lead and rear differ only in their Fist values. Both are anchored to a newly built stance(),
     * so the guards stay tied to the same numbers as the routine's opening pose.
     */
    static Bout.Guard lead() {
        return Bout.Guard.at(stance(), Bout.Fist.of(0.14f, 1.60f, 0.44f, -0.30f, 0.88f, 0.32f, 0.32f, 1.10f, 0.32f));
    }

    static Bout.Guard rear() {
        return Bout.Guard.at(stance(), Bout.Fist.of(-0.12f, 1.56f, 0.34f, 0.45f, 0.84f, 0.20f, -0.32f, 1.10f, 0.10f));
    }

    /**
     * Writes rside and lside directly on the given pose and returns that same instance, so a
     * builder chain can be wrapped in place. Every caller here passes 0 for leftSide. Wind-up
     * poses get a negative rightSide, and strike and follow-through poses get a positive one.
     */
    private static Pose withSide(Pose p, float rightSide, float leftSide) {
        p.rside = rightSide;
        p.lside = leftSide;
        return p;
    }

    /**
     * Teep, then low kick, then knee. In every kick in this class, a true first argument goes with
     * a pose whose first lift value is set (the low kick). A false one goes with a pose whose
     * second lift value is set (teep and knee).
     */
    static List<Move> teepLowKnee() {
        Pose stance = stance();
        Bout.Guard lead = lead();
        Bout.Guard rear = rear();

        Pose chamberL = new Pose().body(14f, 2f, 0f).base(0f, 1.60f, 0.30f, 7f)
                .feet(2.4f, 3.4f, -2.0f).head(-12f, 3f).lift(0f, 7.0f);
        Pose teep = new Pose().body(8f, -6f, 0f).base(0f, 1.80f, -0.60f, 4f)
                .feet(2.4f, 3.6f, -9.2f).head(-8f, 3f).lift(0f, 10.5f);
        Pose teepBack = new Pose().body(14f, 0f, 0f).base(0f, 1.60f, 0.10f, 7f)
                .feet(2.4f, 3.4f, -3.0f).head(-12f, 3f).lift(0f, 4.0f);

        Pose wind = withSide(new Pose().body(28f, 6f, 0f).base(0f, 1.70f, 0.50f, 17f)
                .feet(2.4f, 4.4f, -3.2f).head(-24f, 4f).lift(1.5f, 0f), -2.5f, 0f);
        Pose low = withSide(new Pose().body(-34f, 3f, 3f).base(0.10f, 1.90f, -1.00f, -30f)
                .feet(2.4f, -8.2f, -3.0f).head(28f, 4f).lift(7.5f, 0f), 4.6f, 0f);
        Pose lowThrough = withSide(new Pose().body(-40f, 3f, 3f).base(0.12f, 1.90f, -1.20f, -34f)
                .feet(2.4f, -8.6f, -2.8f).head(34f, 4f).lift(7.0f, 0f), 5.2f, 0f);

        // reset is the retract target after both the low kick and the knee, so editing it changes
        // two retracts.
        Pose reset = new Pose().body(20f, 5f, 0f).base(0f, 1.50f, 0.30f, 11f)
                .feet(2.4f, 3.6f, -3.4f).head(-18f, 4f);
        Pose kneeLoad = new Pose().body(16f, 6f, 0f).base(0f, 1.70f, 0.50f, 9f)
                .feet(2.4f, 3.6f, -3.6f).head(-14f, 4f).lift(0f, 3.0f);
        Pose knee = new Pose().body(10f, -4f, 0f).base(0f, 1.70f, -0.80f, 5f)
                .feet(2.4f, 3.8f, -7.4f).head(-9f, 4f).lift(0f, 10.5f);

        // Steps run in call order, with a chamber or wind-up pose before each kick and a retract
        // after it. The final recover uses the same stance and guards passed to the constructor,
        // so the sequence ends where it began.
        return new Bout("art_kicks_muaythai", stance, lead, rear)
                .enter(3f).hold(1f)
                .to(chamberL, lead, rear, 2f, PoseScore.Ease.OUT)
                .kick(false, teep, 1.5f, 7f,
                        b -> b.impact(Move.Impact.KICK).forward(4f, 0.05f, 5f, 0.08f, 6f, 0.05f).knockback(0.35f))
                .hold(0.5f).retract(teepBack, lead, rear, 2f)
                .to(wind, lead, rear, 3f, PoseScore.Ease.IN_OUT)
                .kick(true, low, 2f, 10f,
                        b -> b.impact(Move.Impact.HEAVY).forward(2f, 0.08f, 3f, 0.10f, 4f, 0.10f, 5f, 0.08f).knockback(0.45f))
                .to(lowThrough, lead, rear, 1f, PoseScore.Ease.OUT).retract(reset, lead, rear, 3f)
                .to(kneeLoad, lead, rear, 2f, PoseScore.Ease.IN_OUT)
                .kick(false, knee, 1.5f, 9f,
                        b -> b.impact(Move.Impact.HEAVY).forward(1f, 0.07f, 2f, 0.09f, 3f, 0.09f, 4f, 0.07f).knockback(0.40f))
                .hold(2f).retract(reset, lead, rear, 3f)
                .hold(2f).recover(stance, lead, rear, 3f)
                .tell(3)
                .build();
    }

    /**
     * These karate factories follow the same pattern as the Muay Thai ones but are private, and
     * only maeGyakuMawashi and the two guard factories use them.
     */
    private static Pose karateStance() {
        return new Pose().body(24f, 5f, 0f).base(0f, 1.50f, 0.20f, 12f).feet(2.5f, 3.6f, -3.6f).head(-20f, 4f);
    }

    private static Bout.Guard karateLead() {
        return Bout.Guard.at(karateStance(), Bout.Fist.of(0.12f, 1.42f, 0.50f, -0.28f, 0.70f, 0.52f, 0.30f, 1.05f, 0.40f));
    }

    private static Bout.Guard karateRear() {
        return Bout.Guard.at(karateStance(), Bout.Fist.of(-0.08f, 1.30f, 0.30f, 0.45f, 0.60f, 0.30f, -0.30f, 1.00f, 0.06f));
    }

    /**
     * Front snap kick, then reverse punch, then round kick. The punch carries its own Fist and has
     * its own retract pose, reverseBack, before the wind-up for the round kick.
     */
    static List<Move> maeGyakuMawashi() {
        Pose stance = karateStance();
        Bout.Guard lead = karateLead();
        Bout.Guard rear = karateRear();

        Pose chamber = new Pose().body(22f, 4f, 0f).base(0f, 1.70f, 0.30f, 11f)
                .feet(2.5f, 3.6f, -2.0f).head(-18f, 4f).lift(0f, 7.5f);
        Pose snap = new Pose().body(16f, 1f, 0f).base(0f, 1.80f, -1.10f, 8f)
                .feet(2.5f, 3.8f, -9.2f).head(-14f, 4f).lift(0f, 10.8f);
        Pose back = new Pose().body(22f, 4f, 0f).base(0f, 1.60f, 0.20f, 11f)
                .feet(2.5f, 3.6f, -3.2f).head(-18f, 4f).lift(0f, 4.0f);

        Pose reverse = new Pose().body(-28f, 12f, 0f).base(0f, 1.90f, 0.50f, -14f)
                .feet(2.5f, 3.2f, -4.2f).head(24f, 5f).lift(0.9f, 0f);
        Pose reverseBack = new Pose().body(-6f, 8f, 0f).base(0f, 1.70f, 0.30f, -3f)
                .feet(2.5f, 3.4f, -3.8f).head(4f, 5f);

        Pose wind = withSide(new Pose().body(30f, 7f, 0f).base(0f, 1.80f, 0.50f, 18f)
                .feet(2.5f, 4.4f, -3.4f).head(-26f, 4f).lift(2.0f, 0f), -2.5f, 0f);
        Pose round = withSide(new Pose().body(-36f, 3f, 3f).base(0.10f, 1.90f, -1.00f, -32f)
                .feet(2.5f, -8.0f, -3.0f).head(30f, 4f).lift(10.5f, 0f), 4.4f, 0f);
        Pose through = withSide(new Pose().body(-42f, 3f, 3f).base(0.12f, 1.90f, -1.20f, -36f)
                .feet(2.5f, -8.4f, -2.8f).head(36f, 4f).lift(10.0f, 0f), 5.0f, 0f);
        // Same numbers as karateStance except the third base value, 0.30 against 0.20. The retract
        // therefore lands close to the final recover pose but not on it.
        Pose reset = new Pose().body(24f, 5f, 0f).base(0f, 1.50f, 0.30f, 12f)
                .feet(2.5f, 3.6f, -3.6f).head(-20f, 4f);

        return new Bout("art_kicks_karate", stance, lead, rear)
                .enter(3f).hold(1f)
                .to(chamber, lead, rear, 2f, PoseScore.Ease.OUT)
                .kick(false, snap, 1.5f, 7f,
                        b -> b.impact(Move.Impact.KICK).forward(4f, 0.07f, 5f, 0.10f, 6f, 0.08f, 7f, 0.05f).knockback(0.35f))
                .hold(0.5f).retract(back, lead, rear, 1.5f)
                .punch(true,
                        Bout.Fist.of(-0.02f, 1.52f, 0.92f, 0.20f, 0.30f, 0.94f, -0.24f, 1.28f, 0.55f),
                        null, lead, reverse, 2.5f, 9f,
                        b -> b.forward(1f, 0.05f, 2f, 0.06f).knockback(0.20f))
                .hold(0.5f).retract(reverseBack, lead, rear, 2f)
                .to(wind, lead, rear, 3f, PoseScore.Ease.IN_OUT)
                .kick(true, round, 2f, 10f,
                        b -> b.impact(Move.Impact.HEAVY).forward(2f, 0.08f, 3f, 0.10f, 4f, 0.10f, 5f, 0.08f).knockback(0.45f))
                .to(through, lead, rear, 1f, PoseScore.Ease.OUT).retract(reset, lead, rear, 3f)
                .hold(3f).recover(stance, lead, rear, 3f)
                .tell(3)
                .build();
    }

    private static Pose tkdStance() {
        return new Pose().body(20f, 4f, 0f).base(0f, 1.30f, 0.10f, 10f).feet(2.1f, 3.0f, -3.0f).head(-16f, 3f);
    }

    private static Bout.Guard tkdLead() {
        return Bout.Guard.at(tkdStance(), Bout.Fist.of(0.14f, 1.54f, 0.40f, -0.28f, 0.80f, 0.38f, 0.32f, 1.08f, 0.34f));
    }

    private static Bout.Guard tkdRear() {
        return Bout.Guard.at(tkdStance(), Bout.Fist.of(-0.10f, 1.46f, 0.30f, 0.45f, 0.72f, 0.26f, -0.32f, 1.04f, 0.08f));
    }

    /**
     * A single spinning kick: a wind-up to wound, a hold, then spinKick. Among the strikes here,
     * only spinKick takes a -360f argument, and only its callback uses burst instead of forward
     * entries.
     */
    static List<Move> whirlwind() {
        Pose stance = tkdStance();
        Bout.Guard lead = tkdLead();
        Bout.Guard rear = tkdRear();

        Pose wound = withSide(new Pose().body(40f, 6f, 0f).base(0.04f, 1.80f, 0.40f, 28f)
                .feet(2.1f, 2.6f, -2.0f).head(-34f, 4f).lift(1.4f, 0f), -2.0f, 0f);
        Pose swing = withSide(new Pose().body(-6f, -4f, 0f).base(0f, 1.70f, -0.60f, -6f)
                .feet(2.1f, -8.6f, -2.4f).head(4f, 3f).lift(10.4f, 0f), 3.2f, 0f);
        Pose through = withSide(new Pose().body(-10f, -4f, 0f).base(0f, 1.70f, -0.60f, -8f)
                .feet(2.1f, -8.2f, -2.4f).head(8f, 3f).lift(10.0f, 0f), 3.0f, 0f);
        Pose planted = new Pose().body(18f, 6f, 0f).base(0f, 1.50f, 0.30f, 9f)
                .feet(2.1f, 3.2f, -3.0f).head(-14f, 4f);

        // The wind-up, recover and tell values here are 4f, 4f and tell(4), where the other two
        // routines use 3 for each.
        return new Bout("art_kicks_tkd_whirl", stance, lead, rear)
                .enter(3f).hold(1f)
                .to(wound, lead, rear, 4f, PoseScore.Ease.IN_OUT).hold(1f)
                .spinKick(true, swing, 6f, -360f, 8f,
                        b -> b.impact(Move.Impact.HEAVY).burst(1.2f).knockback(0.6f))
                .to(through, lead, rear, 1f, PoseScore.Ease.OUT).retract(planted, lead, rear, 3f)
                .hold(3f).recover(stance, lead, rear, 4f)
                .tell(4)
                .build();
    }
}
