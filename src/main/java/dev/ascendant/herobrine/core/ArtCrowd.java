package dev.ascendant.herobrine.core;

import java.util.List;

/**
 * Wide two-hand sword moves built on the kenjutsu chudan guard: a full spin,
 * a double whirl, and a perilous planted overhead slam.
 */
final class ArtCrowd {

    private ArtCrowd() {}

    // =====================================================================
    // Kaiten Giri (Spinning Chop)
    // =====================================================================

    /** "Kaiten Giri" (Spinning Chop): load, coil, then one full reverse spin with
     *  knockback, recovering to chudan. */
    static List<Move> kaiten() {
        // One cut drives load, coil and spin, so the blade stays on a single route through the
        // move.
        Kata.Cut turn = Kata.Cut.of(90f, 0f, 1.30f, 1.05f, 112f, -42f);
        // LOAD: body turned, blade drawn back.
        Pose loaded  = new Pose().body(40, 6, 0).base(.10f, 1.5f, .2f, 26).feet(1.9f, -1.4f, 1.4f).head(-34, 3);
        // COIL: the crouched wind before the spin.
        Pose coiled  = new Pose().body(46, 8, 0).base(.12f, 1.8f, .3f, 30).feet(1.9f, -1.2f, 1.2f).head(-38, 3);
        // SPIN end pose.
        Pose turning = new Pose().body(-14, 9, 0).base(-.04f, 1.5f, .0f, -14).feet(1.7f, -.8f, .8f).head(10, -2);
        // The spin angle is -360, one reverse turn and the only sweep that carries knockback.
        return new Kata("art_kenjutsu_kaiten", Kata.Grip.TWO_HAND,
                ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade())
                .enter(3f).load(turn, loaded, 4f, PoseScore.Ease.OUT)
                .coil(turn, coiled, 10f, 2f)
                .spin(turn, turning, 8f, -360f, 8f,
                        mv -> mv.knockback(0.6f))                       // one full sweep
                .hold(2.5f)
                .recover(ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade(), 7f)
                .tell(4)
                .build();
    }

    // =====================================================================
    // Sui Tatsumaki (Water Whirlpool)
    // =====================================================================

    /** "Sui Tatsumaki" (Water Whirlpool): a crossed stance and breath, then two
     *  heavy full spins — a low one with a slight pull, a high one with a strong
     *  knockback — each announced by a water-slash cue. */
    static List<Move> waterWhirlpool() {
        // low drives the stance, the breath and the first spin. high is used only for the second
        // spin.
        Kata.Cut low = Kata.Cut.of(-90f, 0f, 1.12f, 1.05f, 128f, -55f);
        Kata.Cut high = Kata.Cut.of(-60f, 0f, 1.50f, 1.05f, 124f, -50f);
        // STANCE: the blade crossed across the body, then the breath.
        Pose crossed  = new Pose().body(-36, 4, 0).base(.08f, 1.3f, .5f, -20).feet(1.8f, -1.6f, 1.8f).head(30, -2);
        Pose breath   = new Pose().body(-42, 5, 0).base(.10f, 1.6f, .6f, -24).feet(1.8f, -1.4f, 1.6f).head(35, -2);
        // SPIN 1 end pose.
        Pose first    = new Pose().body(16, 10, 0).base(-.04f, 1.7f, .0f, 14).feet(1.6f, -.8f, .8f).head(-14, -3);
        // SPIN 2 end pose.
        Pose second   = new Pose().body(12, 4, 0).base(-.02f, 1.2f, .0f, 10).feet(1.6f, -.8f, .8f).head(-10, -1);
        // Both spins are +360, the opposite turn to kaiten. Each cue sits just before its spin,
        // with the second cue's last value raised from 1.00 to 1.12.
        return new Kata("art_kny_water_6", Kata.Grip.TWO_HAND,
                ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade())
                .enter(3f).load(low, crossed, 6f, PoseScore.Ease.OUT)
                .coil(low, breath, 6f, 4f)
                .cue("kny_water_slash", 1.10f, 1.00f)
                .spin(low, first, 6f, 360f, 9f,
                        mv -> mv.impact(Move.Impact.HEAVY)
                                .knockback(-0.3f))                      // negative knockback pulls the target in
                .cue("kny_water_slash", 1.00f, 1.12f)
                .spin(high, second, 6f, 360f, 10f,
                        mv -> mv.impact(Move.Impact.HEAVY)
                                .knockback(1.3f))
                .hold(5f)
                .recover(ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade(), 8f)
                .tell(6)
                .build();
    }

    // =====================================================================
    // Ken Shihan no Ou (Sword Monarch's Dominion) — PERILOUS
    // =====================================================================

    /** "Ken Shihan no Ou" (Sword Monarch's Dominion): a raised, braced build-up
     *  under a ward cue, then a planted vertical cleave with heavy impact,
     *  hitstop and a burst; a long hold before recovering. Marked perilous. */
    static List<Move> dominion() {
        // The yaw is 0, so every phase of the cleave stays on the vertical line in front.
        Kata.Cut slam = Kata.Cut.of(0f, 0f, 0.28f, 1.00f, 160f, -50f);
        // RAISED: the blade lifted overhead.
        Pose raised   = new Pose().body(22, -9, 0).base(0, .5f, .1f, 8).feet(2.0f, -2.2f, 2.6f).head(-10, -6);
        // BRACED: the peak of the build-up.
        Pose braced   = new Pose().body(26, -12, 0).base(0, .3f, .1f, 10).feet(2.2f, -2.4f, 2.8f).head(-12, -8);
        // IMPACT: the cleave lands with a deep, wide planted step.
        Pose planted  = new Pose().body(-12, 22, 0).base(0, 2.4f, -1.4f, -8).feet(2.6f, -4.0f, 3.4f).head(6, -14);
        // SETTLE: held low after the strike.
        Pose settled  = new Pose().body(-14, 24, 0).base(0, 2.6f, -1.5f, -9).feet(2.6f, -4.0f, 3.4f).head(7, -15);
        // Ends with perilous(11) in place of tell(), and its hitstop and burst are set only on the
        // strike.
        return new Kata("art_sovereign_dominion", Kata.Grip.TWO_HAND,
                ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade())
                .enter(3f).load(slam, raised, 8f, PoseScore.Ease.OUT)
                .coil(slam, braced, 10f, 5f)
                .cue("sovereign_ward", 1.10f, 0.8f)                    // the ward ignites
                .strike(slam, planted, 2.5f, 14f,
                        mv -> mv.impact(Move.Impact.HEAVY)
                                .knockback(2.2f)
                                .hitstop(3).burst(5f))
                .follow(slam, settled, 2f)
                .hold(9f)
                .recover(ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade(), 9f)
                .perilous(11)
                .build();
    }
}
