/*
 * Builds a Bout where one hand keeps the boxing lead guard while the other cycles through four
 * constant holds. The sequence runs in this order: a swing back with a sound cue, a cast event, a
 * long wait, repeated reel events, a punch and an unhook event. It then retracts and recovers to
 * the boxing stance.
 */
package dev.ascendant.herobrine.core;

import java.util.List;

final class ArtRod {
    private ArtRod() {}

    /**
     * Static holds shared by every call of castAndReel. Each is built from nine raw values with
     * Guard.of rather than anchored to a pose with Guard.at.
     */
    private static final Bout.Hold ROD_LOW =
            Bout.Guard.of(-0.34f, -0.50f, 0.30f, 0.06f, -0.34f, 0.92f, -0.46f, -0.40f, 0.02f);
    private static final Bout.Hold ROD_BACK =
            Bout.Guard.of(-0.34f, 0.36f, -0.18f, -0.05f, 0.55f, -0.80f, -0.46f, 0.20f, -0.30f);
    private static final Bout.Hold ROD_OUT =
            Bout.Guard.of(-0.30f, 0.14f, 0.68f, 0.0f, 0.30f, 0.95f, -0.44f, -0.02f, 0.20f);
    private static final Bout.Hold ROD_PULL =
            Bout.Guard.of(-0.34f, -0.06f, 0.14f, 0.02f, 0.50f, 0.86f, -0.46f, -0.20f, -0.04f);

    static List<Move> castAndReel() {
        Pose stance = ArtBoxing.stance();
        Bout.Hold lead = ArtBoxing.lead();

        Pose cock = new Pose().body(40f, 6f, 0f).base(0f, 1.70f, 0.50f, 26f)
                .feet(2.5f, 3.6f, -3.6f).head(-34f, 5f);
        Pose cast = new Pose().body(8f, 12f, 0f).base(0f, 1.90f, -0.40f, 6f)
                .feet(2.5f, 3.2f, -4.2f).head(-6f, 6f);
        Pose lean = new Pose().body(22f, 6f, 0f).base(0f, 1.60f, 0.60f, 14f)
                .feet(2.5f, 3.8f, -3.4f).head(-18f, 6f);
        Pose jab = new Pose().body(34f, 14f, 0f).base(0f, 1.90f, 0.60f, 22f)
                .feet(2.5f, 3.0f, -4.4f).head(-31f, 8f);
        Pose settled = new Pose().body(24f, 8f, 0f).base(0f, 1.60f, 0.40f, 16f)
                .feet(2.5f, 3.2f, -4.0f).head(-22f, 6f);

        // The builder is assembled in two statements. The chain below discards its result and
        // b.build() is called on the original reference, so this relies on each step recording
        // into b itself.
        Bout b = new Bout("art_rod_cast", stance, lead, ROD_LOW)
                .enter(3f).hold(1f);

        // Five reel events follow. The first is attached to the move to lean and the others each
        // come after hold(1f). The first four use 0.45 and the last uses 0.60, all with 1.1. The
        // punch keeps ROD_PULL as its passed hold, and unhook is attached right after it.
        b.to(cock, lead, ROD_BACK, 3f, PoseScore.Ease.IN_OUT).cue("sword_swing", 0.8f, 0.7f)
                .to(cast, lead, ROD_OUT, 1.5f, PoseScore.Ease.OUT).event("cast", 0f, 0f)
                .hold(5f)
                .to(lean, lead, ROD_PULL, 2f, PoseScore.Ease.IN_OUT).event("reel", 0.45f, 1.1f)
                .hold(1f).event("reel", 0.45f, 1.1f)
                .hold(1f).event("reel", 0.45f, 1.1f)
                .hold(1f).event("reel", 0.45f, 1.1f)
                .hold(1f).event("reel", 0.60f, 1.1f)
                .punch(false,
                        Bout.Fist.of(0.03f, 1.60f, 0.86f, -0.28f, 0.38f, 0.88f, 0.24f, 1.34f, 0.55f),
                        null, ROD_PULL, jab, 2f, 8f,
                        bl -> bl.forward(1f, 0.04f).knockback(0.20f))
                .event("unhook", 0f, 0f)
                .hold(1f).retract(settled, lead, ROD_LOW, 3f)
                .hold(2f).recover(stance, lead, ROD_LOW, 4f)
                .tell(3);

        return b.build();
    }
}
