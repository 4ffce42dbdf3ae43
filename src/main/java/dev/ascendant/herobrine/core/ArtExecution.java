/*
 * Builds a punch finisher as a list of Move on a Bout builder, using ArtBoxing's stance and its
 * lead and rear guards. A loop adds FLURRY light punches, then one heavy punch. Mark, toll and
 * execute events follow, with holds between them, before the recover to the stance.
 */
package dev.ascendant.herobrine.core;

import java.util.List;

final class ArtExecution {

    /**
     * Number of loop passes, and so of light punches. With 26, even indexes give 13 jabs and odd
     * indexes give 13 crosses.
     */
    static final int FLURRY = 26;

    private ArtExecution() {}

    static List<Move> hundredFists() {
        Pose stance = ArtBoxing.stance();
        Bout.Guard lead = ArtBoxing.lead();
        Bout.Guard rear = ArtBoxing.rear();
        Pose jab = new Pose().body(34, 14, 0).base(0f, 1.9f, 0.6f, 22).feet(2.5f, 3f, -4.4f).head(-31, 8);
        Pose cross = new Pose().body(-30, 15, 0).base(0f, 1.9f, 0.9f, -14).feet(2.5f, 3f, -4.2f).head(27, 6)
                .lift(0.9f, 0f);
        Pose crossBack = new Pose().body(-12, 12, 0).base(0f, 1.9f, 0.7f, -4).feet(2.5f, 3f, -4.2f).head(10, 7);
        Pose big = new Pose().body(-40, 18, 0).base(0f, 2.3f, 1.1f, -20).feet(2.7f, 3f, -5f).head(34, 6).lift(1.2f, 0f);
        Pose calm = new Pose().body(20, 8, 0).base(0f, 2.0f, 0.3f, 12).feet(2.6f, 3.4f, -4.0f).head(-18, 6);
        Bout.Fist jabHigh = Bout.Fist.of(0.03f, 1.60f, 0.86f, -0.28f, 0.38f, 0.88f, 0.24f, 1.34f, 0.55f);
        Bout.Fist jabLow = Bout.Fist.of(0.03f, 1.14f, 0.84f, -0.26f, -0.10f, 0.95f, 0.26f, 1.04f, 0.50f);
        Bout.Fist crossHigh = Bout.Fist.of(-0.02f, 1.55f, 0.86f, 0.22f, 0.32f, 0.92f, -0.24f, 1.30f, 0.55f);
        Bout.Fist crossMid = Bout.Fist.of(-0.02f, 1.32f, 0.88f, 0.22f, 0.08f, 0.96f, -0.24f, 1.14f, 0.52f);
        Bout.Fist bigFist = Bout.Fist.of(-0.04f, 1.50f, 1.00f, 0.14f, 0.22f, 0.97f, -0.26f, 1.26f, 0.60f);
        Bout b = new Bout("art_execution_fists", stance, lead, rear).event("blink", 0f, 0f).enter(3).event("pin", 160f, 0f).hold(0.5f);
        for (int i = 0; i < FLURRY; i++) {
            // i % 4 picks the fist, so i = 0, 1, 2, 3, 4 gives jabHigh, crossMid, jabLow,
            // crossHigh, jabHigh. Each flurry event carries the index i, and crosses retract to
            // crossBack instead of stance.
            if (i % 2 == 0) {
                b.punch(false, i % 4 == 0 ? jabHigh : jabLow, null, rear, jab, 1.2f, 0.4f,
                        x -> x.impact(Move.Impact.LIGHT).knockback(0f).hitstop(-1));
                b.event("flurry", i, 0f);
                b.retract(stance, lead, rear, 0.8f);
            } else {
                b.punch(true, i % 4 == 1 ? crossMid : crossHigh, null, lead, cross, 1.3f, 0.4f,
                        x -> x.impact(Move.Impact.LIGHT).knockback(0f).hitstop(-1));
                b.event("flurry", i, 0f);
                b.retract(crossBack, lead, rear, 0.8f);
            }
            // Runs once, after the retract of the punch at index 6 and before the punch at index
            // 7.
            if (i == 6) {
                b.event("break", 0f, 0f);
            }
        }
        // The finisher uses hitstop 4 where every flurry punch uses -1. The toll events carry 0, 1
        // and 2, with holds of 9, 9 and 7 after them.
        return b.hold(1)
                .punch(true, bigFist, null, lead, big, 2.4f, 2f, x -> x.impact(Move.Impact.HEAVY).knockback(0f).hitstop(4))
                .event("mark", 0f, 0f).hold(2).retract(calm, lead, rear, 4).event("toll", 0f, 0f).hold(9).event("toll", 1f, 0f).hold(9)
                .event("toll", 2f, 0f).hold(7).event("execute", 0f, 0f).hold(10).recover(stance, lead, rear, 4).tell(1).build();
    }
}
