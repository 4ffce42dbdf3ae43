/*
 * Builds a two-handed sword kata of four cuts whose first Cut values step through -90, 0, 90 and
 * 180. Each Cut is passed to load, strike and follow together with its own trio of poses, so a cut
 * and its three poses must be changed together. The routine opens and closes on the chudan stance
 * and blade from ArtKenjutsu, calling chudan() again for the recover.
 */
package dev.ascendant.herobrine.core;

import java.util.List;

final class ArtSao {
    private ArtSao() {}

    static List<Move> horizontalSquare() {
        // Top and bottom share their last two values (105, -62), and right and left share theirs
        // (85, -52). Right and left also carry opposite second values (-0.30 and 0.30). Keep these
        // pairs matched when tuning one side.
        Kata.Cut top = Kata.Cut.of(-90f, 0.00f, 1.62f, 1.12f, 105f, -62f);
        Kata.Cut right = Kata.Cut.of(0f, -0.30f, 1.30f, 1.12f, 85f, -52f);
        Kata.Cut bottom = Kata.Cut.of(90f, 0.00f, 0.92f, 1.10f, 105f, -62f);
        Kata.Cut left = Kata.Cut.of(180f, 0.30f, 1.28f, 1.12f, 85f, -52f);

        // All twelve poses use the same feet values (1.7, -2.6, 2.6), so only body, base and head
        // change between cuts.
        Pose loadTop = new Pose().body(-26f, -2f, 0f).base(0.06f, 0.80f, 0.50f, -14f)
                .feet(1.7f, -2.6f, 2.6f).head(18f, -3f);
        Pose cutTop = new Pose().body(20f, 9f, 0f).base(-0.06f, 1.50f, -1.40f, 11f)
                .feet(1.7f, -2.6f, 2.6f).head(-14f, -8f);
        Pose endTop = new Pose().body(28f, 10f, 0f).base(-0.08f, 1.60f, -1.50f, 15f)
                .feet(1.7f, -2.6f, 2.6f).head(-20f, -9f);

        Pose loadRight = new Pose().body(14f, -5f, 0f).base(-0.04f, 0.80f, 0.40f, 8f)
                .feet(1.7f, -2.6f, 2.6f).head(-8f, -3f);
        Pose cutRight = new Pose().body(-6f, 13f, 0f).base(0f, 1.80f, -1.60f, -3f)
                .feet(1.7f, -2.6f, 2.6f).head(4f, -11f);
        Pose endRight = new Pose().body(-6f, 16f, 0f).base(0f, 2.00f, -1.70f, -3f)
                .feet(1.7f, -2.6f, 2.6f).head(4f, -13f);

        Pose loadBottom = new Pose().body(28f, 15f, -2f).base(-0.08f, 2.00f, -0.60f, 14f)
                .feet(1.7f, -2.6f, 2.6f).head(-16f, -10f);
        Pose cutBottom = new Pose().body(-24f, 15f, 2f).base(0.08f, 1.90f, -1.50f, -14f)
                .feet(1.7f, -2.6f, 2.6f).head(14f, -10f);
        Pose endBottom = new Pose().body(-32f, 16f, 2f).base(0.10f, 2.00f, -1.60f, -18f)
                .feet(1.7f, -2.6f, 2.6f).head(18f, -10f);

        Pose loadLeft = new Pose().body(-16f, 18f, 0f).base(0.05f, 2.20f, -1.00f, -8f)
                .feet(1.7f, -2.6f, 2.6f).head(8f, -12f);
        Pose cutLeft = new Pose().body(8f, 2f, 1f).base(-0.02f, 1.00f, -1.00f, 4f)
                .feet(1.7f, -2.6f, 2.6f).head(-4f, -4f);
        Pose endLeft = new Pose().body(10f, -2f, 1f).base(-0.02f, 0.80f, -0.80f, 5f)
                .feet(1.7f, -2.6f, 2.6f).head(-6f, -2f);

        // The first three strikes use LIGHT impact, hitstop 1, knockback 0.10 and 6f. The left cut
        // alone is HEAVY, with hitstop 2, knockback 0.35 and 8f. It is followed by the longest
        // follow (2f) and hold (6f) before the 8f recover.
        return new Kata("art_sao_square", Kata.Grip.TWO_HAND, ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade())
                .enter(3f)
                .load(top, loadTop, 3.5f, PoseScore.Ease.OUT)
                .strike(top, cutTop, 2f, 6f, b -> b.impact(Move.Impact.LIGHT).hitstop(1).knockback(0.10f))
                .follow(top, endTop, 1.5f).hold(0.5f)
                .load(right, loadRight, 2.5f, PoseScore.Ease.IN_OUT)
                .strike(right, cutRight, 2f, 6f, b -> b.impact(Move.Impact.LIGHT).hitstop(1).knockback(0.10f))
                .follow(right, endRight, 1.5f).hold(0.5f)
                .load(bottom, loadBottom, 2.5f, PoseScore.Ease.IN_OUT)
                .strike(bottom, cutBottom, 2f, 6f, b -> b.impact(Move.Impact.LIGHT).hitstop(1).knockback(0.10f))
                .follow(bottom, endBottom, 1.5f).hold(0.5f)
                .load(left, loadLeft, 2.5f, PoseScore.Ease.IN_OUT)
                .strike(left, cutLeft, 2f, 8f, b -> b.impact(Move.Impact.HEAVY).hitstop(2).knockback(0.35f))
                .follow(left, endLeft, 2f).hold(6f)
                .recover(ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade(), 8f)
                .tell(4)
                .build();
    }
}
