/*
 * Builds one sequence of three strikes, linked by blink events, as a list of Move from a single
 * Kata builder. It opens one-handed from its own guard pose and hanging blade, then switches to
 * two hands with grip() before the raise. It recovers into ArtKenjutsu's chudan pose and blade, so
 * it ends in a different stance from the one it starts in.
 */
package dev.ascendant.herobrine.core;

import java.util.List;

final class ArtEnder {

    private ArtEnder() {}

    /**
     * Each strike has its own Cut (behind, across, down), and the load, strike and follow around
     * it all use that Cut. A blink event comes before each load, with first arguments 180, -100
     * and 40 in that order. The first two strikes use the form of strike without a lambda. Only
     * the last one sets a heavy impact with knockback 0.5 and hitstop 3, and a hold of 7 follows
     * it.
     */
    static List<Move> enderStep() {
        Kata.Cut behind = Kata.Cut.of(45f, -0.12f, 1.42f, 1.12f, 118f, -72f);
        Kata.Cut across = Kata.Cut.of(90f, 0f, 1.28f, 1.10f, 115f, -70f);
        Kata.Cut down = Kata.Cut.of(0f, 0f, 1.62f, 1.12f, 140f, -48f);
        // Only the two opening one-handed poses, guard and flick, set left(...); the poses after
        // the grip change leave it out.
        Pose guard = new Pose().body(-6, 3, 0).base(0f, 0.8f, 0.1f, -4).feet(1.8f, -2.4f, 2.4f).head(5, -2)
                .left(-70, 12, -6, -105);
        Kata.Blade hanging = Kata.blade(
                new org.joml.Vector3f(-0.30f, 0.95f, 0.34f),
                new org.joml.Vector3f(-0.10f, -0.30f, 1.00f),
                new org.joml.Vector3f(-0.38f, 1.05f, 0.08f));
        Pose flick = new Pose().body(-10, 2, 0).base(0.02f, 0.9f, -0.1f, -6).feet(1.8f, -2.4f, 2.4f).head(8, -4)
                .left(-120, 24, -8, -50);
        Pose raise = new Pose().body(20, -5, 0).base(-0.08f, 0.5f, 0.7f, 10).feet(1.7f, -2.6f, 2.6f).head(-12, -4);
        Pose contact = new Pose().body(-16, 13, -2).base(0.10f, 1.7f, -1.8f, -11).feet(1.7f, -2.6f, 2.6f).head(12, -11);
        Pose low = new Pose().body(-26, 17, -3).base(0.14f, 2.1f, -2.0f, -15).feet(1.7f, -2.6f, 2.6f).head(16, -13);
        Pose loaded = new Pose().body(38, 6, 0).base(0.10f, 1.4f, 0.2f, 24).feet(1.8f, -2f, 2f).head(-32, 3);
        Pose crossed = new Pose().body(-18, 8, 0).base(-0.02f, 1.5f, -1.2f, -12).feet(1.8f, -2.4f, 2.4f).head(14, -5);
        Pose past = new Pose().body(-30, 9, 0).base(-0.04f, 1.7f, -1.5f, -20).feet(1.8f, -2.4f, 2.4f).head(24, -6);
        Pose lifted = new Pose().body(0, -6, 0).base(0f, 0.5f, 0.7f, 0).feet(1.7f, -2.6f, 2.6f).head(0, -2);
        Pose planted = new Pose().body(-2, 12, 0).base(0f, 1.5f, -1.6f, -2).feet(1.7f, -2.6f, 2.6f).head(0, -10);
        Pose settled = new Pose().body(-2, 15, 0).base(0f, 1.8f, -1.8f, -2).feet(1.7f, -2.6f, 2.6f).head(0, -12);
        return new Kata("art_ender_step", Kata.Grip.ONE_HAND, guard, hanging).enter(3).hold(3)
                .to(flick, hanging, 1.5f, PoseScore.Ease.IN).event("pearl_away", 0f, 0f).cue("sword_draw", 0.7f, 1.5f)
                .grip(Kata.Grip.TWO_HAND).to(raise, Kata.blade(
                        new org.joml.Vector3f(-0.05f, 1.02f, 0.44f),
                        new org.joml.Vector3f(0.06f, 0.42f, 1.00f),
                        new org.joml.Vector3f(-0.30f, 0.98f, 0.20f)),
                        1.5f, PoseScore.Ease.OUT).event("blink", 180f, 1.3f)
                .load(behind, raise, 2, PoseScore.Ease.OUT).strike(behind, contact, 2, 9).follow(behind, low, 1.5f)
                .event("blink", -100f, 1.3f).load(across, loaded, 2, PoseScore.Ease.OUT).strike(across, crossed, 2, 8)
                .follow(across, past, 1.5f).event("blink", 40f, 1.4f).load(down, lifted, 2.5f, PoseScore.Ease.OUT)
                .strike(down, planted, 2, 12, b -> b.heavy().impact(Move.Impact.HEAVY).knockback(0.5f).hitstop(3))
                .follow(down, settled, 2).hold(7).recover(ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade(), 8).tell(4).build();
    }
}
