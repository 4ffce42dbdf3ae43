/*
 * Builds three sword sequences, each returned as a list of Move. Each method makes Pose and
 * Kata.Blade keyframes and Kata.Cut arcs, then chains them through one Kata builder, and the call
 * order sets the order of the phases. Every chain starts with enter, ends with recover followed by
 * tell or perilous, and finishes with build. The class has no state, and each call creates new
 * Pose and Kata objects.
 */
package dev.ascendant.herobrine.core;

import java.util.List;

final class ArtDemonSlayer {

    private ArtDemonSlayer() {}

    /**
     * One strike on one arc: the same slash Cut goes to load, coil, strike and follow, while the
     * pose moves from crossed to breath to cut to through. All four poses share the feet values
     * (1.8, -2.6, 2.8), so only body, base and head change between them. The strike lambda sets a
     * heavy impact with knockback 0.5 and hitstop 3, and forward gets the pairs (14, 0.38), (15,
     * 0.42) and (16, 0.05).
     */
    static List<Move> waterSurfaceSlash() {
        Kata.Cut slash = Kata.Cut.of(-90f, 0.02f, 1.55f, 1.15f, 150f, -95f);
        Pose crossed = new Pose().body(-36, 4, 0).base(0.08f, 1.3f, 0.5f, -20).feet(1.8f, -2.6f, 2.8f).head(30, -2);
        Pose breath = new Pose().body(-40, 5, 0).base(0.10f, 1.5f, 0.6f, -23).feet(1.8f, -2.6f, 2.8f).head(33, -2);
        Pose cut = new Pose().body(18, 10, 0).base(-0.06f, 1.9f, -1.6f, 12).feet(1.8f, -2.6f, 2.8f).head(-12, -6);
        Pose through = new Pose().body(38, 11, -1).base(-0.10f, 2.0f, -1.8f, 22).feet(1.8f, -2.6f, 2.8f).head(-26, -6);
        return new Kata("art_kny_water_1", Kata.Grip.TWO_HAND, ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade())
                .enter(3).load(slash, crossed, 6, PoseScore.Ease.OUT).coil(slash, breath, 6, 5).cue("kny_water_slash", 1.1f, 1f)
                .strike(slash, cut, 2, 13, b -> b.impact(Move.Impact.HEAVY).knockback(0.5f).hitstop(3)
                        .forward(14, 0.38f, 15, 0.42f, 16, 0.05f))
                .follow(slash, through, 3).hold(7).recover(ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade(), 8).tell(7).build();
    }

    /**
     * Two strikes in a row, each on its own Cut: rising, then overhead. The load before each
     * strike and the follow after it pass that same Cut. After each strike comes a wave_flame
     * event: the first with arguments -45 and 5, the second with 0 and 6.5.
     */
    static List<Move> flameTiger() {
        Kata.Cut rising = Kata.Cut.of(135f, -0.20f, 1.20f, 1.20f, 120f, -80f);
        Kata.Cut overhead = Kata.Cut.of(0f, 0f, 1.60f, 1.20f, 150f, -55f);
        Pose coiled = new Pose().body(36, 8, 0).base(0.06f, 1.6f, 0.6f, 22).feet(2.0f, -1.2f, 3.4f).head(-28, -4);
        Pose deeper = new Pose().body(40, 10, 0).base(0.07f, 1.9f, 0.7f, 25).feet(2.0f, -1.2f, 3.4f).head(-31, -5);
        Pose riseContact = new Pose().body(-14, 6, 0).base(-0.04f, 1.6f, -2.0f, -10).feet(1.9f, -3.4f, 3.2f).head(10, -7);
        Pose riseEnd = new Pose().body(-26, -2, 0).base(-0.06f, 1.2f, -1.8f, -16).feet(1.9f, -3.4f, 3.2f).head(18, -3);
        Pose raise = new Pose().body(-4, -9, 0).base(0f, 0.6f, -0.2f, -3).feet(1.9f, -3.0f, 3.0f).head(2, -5);
        Pose downContact = new Pose().body(-3, 17, 0).base(0f, 2.0f, -2.4f, -3).feet(1.8f, -3.4f, 3.2f).head(0, -14);
        Pose downEnd = new Pose().body(-3, 21, 0).base(0f, 2.3f, -2.6f, -3).feet(1.8f, -3.4f, 3.2f).head(0, -16);
        // Blade placement passed only to the opening to() into the coiled pose. The load, strike
        // and follow steps pass no blade, and only recover passes one again.
        Kata.Blade behind = Kata.blade(
                new org.joml.Vector3f(-0.30f, 0.94f, 0.10f),
                new org.joml.Vector3f(-0.14f, -0.30f, -1.00f),
                new org.joml.Vector3f(-0.46f, 1.00f, -0.08f));
        return new Kata("art_kny_flame_5", Kata.Grip.TWO_HAND, ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade())
                .enter(3).cue("sword_swing_heavy", 0.7f, 0.8f).to(coiled, behind, 5, PoseScore.Ease.IN_OUT).hold(2)
                .load(rising, deeper, 3, PoseScore.Ease.OUT).strike(rising, riseContact, 2.5f, 9,
                        b -> b.heavy().impact(Move.Impact.HEAVY).knockback(0.4f).hitstop(2)
                                .forward(7, 0.12f, 8, 0.14f, 9, 0.06f))
                .event("wave_flame", -45f, 5f).follow(rising, riseEnd, 2.5f).hold(1).load(overhead, raise, 3, PoseScore.Ease.IN_OUT)
                .strike(overhead, downContact, 2.5f, 12, b -> b.heavy().impact(Move.Impact.HEAVY).knockback(0.5f).hitstop(3))
                .event("wave_flame", 0f, 6.5f).follow(overhead, downEnd, 3).hold(10)
                .recover(ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade(), 9).tell(8).build();
    }

    /**
     * One-handed draw that starts from stand and sheathed instead of the chudan pair. It recovers
     * to that same pair, so the sequence ends in the pose it began in. Every pose here also sets
     * left(...), and the chain closes with perilous(14) where the other two methods use tell.
     */
    static List<Move> thunderclapFlash() {
        Kata.Cut draw = Kata.Cut.of(-90f, -0.55f, 1.25f, 0.55f, 160f, -70f);
        Pose stand = new Pose().body(-8, 4, 0).base(0f, 0.8f, 0f, -6).feet(1.9f, -2.4f, 2.6f).head(6, -2)
                .left(-12, -8, -20, -40);
        Kata.Blade sheathed = Kata.blade(
                new org.joml.Vector3f(0.24f, 0.92f, 0.16f),
                new org.joml.Vector3f(0.06f, -0.18f, -1.00f),
                new org.joml.Vector3f(-0.16f, 0.98f, -0.02f));
        Pose crouch = new Pose().body(-18, 34, 0).base(0.05f, 5.2f, -0.4f, -10).feet(2.4f, -4.4f, 4.0f).head(14, -26)
                .left(-6, -10, -22, -36);
        Pose charged = new Pose().body(-20, 37, 0).base(0.05f, 5.6f, -0.6f, -11).feet(2.4f, -4.4f, 4.0f).head(15, -28)
                .left(-4, -10, -22, -34);
        // The charging blade is passed to both the crouch step and the charged step, so the blade
        // placement stays the same while the body goes from crouch to charged.
        Kata.Blade charging = Kata.blade(
                new org.joml.Vector3f(0.22f, 0.62f, 0.30f),
                new org.joml.Vector3f(0.08f, -0.30f, -1.00f),
                new org.joml.Vector3f(-0.18f, 0.72f, 0.08f));
        Pose drawing = new Pose().body(-6, 34, 0).base(0.02f, 5.0f, -1.0f, -4).feet(2.4f, -4.4f, 4.0f).head(6, -26)
                .left(-12, -10, -24, -34);
        // Blade for the single one-long to() step with Ease.IN just before the strike. The
        // strike's forward list has four pairs, indexed 18 to 21.
        Kata.Blade clearing = Kata.blade(
                new org.joml.Vector3f(0.02f, 0.76f, 0.62f),
                new org.joml.Vector3f(0.55f, -0.10f, -0.83f),
                new org.joml.Vector3f(-0.22f, 0.80f, 0.30f));
        Pose dashing = new Pose().body(24, 30, 0).base(-0.05f, 4.4f, -1.8f, 14).feet(2.4f, -4.4f, 4.0f).head(-18, -22)
                .left(10, -12, -30, -24);
        Pose past = new Pose().body(40, 22, 0).base(-0.08f, 3.8f, -1.6f, 22).feet(2.4f, -4.6f, 3.8f).head(-28, -14)
                .left(18, -14, -32, -20);
        Pose sheathe = new Pose().body(-6, 12, 0).base(0.02f, 2.6f, -0.4f, -4).feet(2.2f, -3.4f, 3.4f).head(6, -8)
                .left(-12, -8, -20, -40);
        return new Kata("art_kny_thunder_1", Kata.Grip.ONE_HAND, stand, sheathed).enter(3)
                // Crouch and coil for the drawn stroke.
                .to(crouch, charging, 5, PoseScore.Ease.OUT).cue("kny_thunder_charge", 0.9f, 1f)
                .to(charged, charging, 9, PoseScore.Ease.LINEAR).cue("kny_thunder_strike", 1.3f, 1f)
                .cue("sword_draw", 0.9f, 1.15f)
                .to(drawing, clearing, 1, PoseScore.Ease.IN)
                .strike(draw, dashing, 2, 15, b -> b.impact(Move.Impact.HEAVY).knockback(0.35f).hitstop(2)
                        .forward(18, 1.55f, 19, 1.85f, 20, 1.15f, 21, 0.35f))
                .follow(draw, past, 3).hold(5).to(sheathe, sheathed, 4, PoseScore.Ease.IN_OUT).cue("sword_sheathe", 1f, 1f).hold(3)
                .recover(stand, sheathed, 6).perilous(14).build();
    }
}
