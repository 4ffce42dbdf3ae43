/*
 * Builds two wave sword arts as move lists by driving a Kata builder. Each method first declares
 * its cuts, poses and blade placements as locals, then passes them through a fixed sequence of
 * builder calls: enter, load, coil, strike, event, follow, hold, recover, tell, and finally build.
 * Both chains start in and return to the chudan stance and blade that ArtKenjutsu supplies.
 * Arts.bootstrap registers both lists as RANGED and LINE arts.
 */
package dev.ascendant.herobrine.core;

import java.util.List;

import org.joml.Vector3f;

/** Wave arts: each strike releases a travelling wave. */
final class ArtWave {

    /**
     * Private constructor, because the class only holds static factories.
     */
    private ArtWave() {}

    /* ─── Getsuga ──────────────────────────────── */

    /** Bleach's Getsuga: a held two-handed downward cut that releases a wave. */
    static List<Move> getsuga() {
        // One cut object is reused by the load, coil, strike and follow steps, so the whole held
        // downward cut is built on the same cut definition.
        Kata.Cut down = Kata.Cut.of(18f, 0, 1.55f, 1.25f, 150f, -50f);
        Pose wind = new Pose().body(34, 5, 0).base(0.05f, 1, 0.45f, 20).feet(2, -1.2f, 3.4f).head(-26, -3);
        // The blade placement is passed to the to step together with the wind pose, and it holds
        // only for that step.
        Kata.Blade behind = Kata.blade(new Vector3f(-0.30f, 0.96f, 0.12f), new Vector3f(-0.14f, -0.22f, -1),
                new Vector3f(-0.46f, 1.02f, -0.06f));
        // Raise, then hold before the cut.
        Pose raise = new Pose().body(-6, -10, 0).base(0, 0.4f, 1, -5).feet(1.9f, -2.4f, 2.6f).head(0, -5);
        // The hold pose differs from raise by small amounts: body −8/−12 against −6/−10, and a
        // higher base. The coil step (8, 8) moves on from the raised pose into it.
        Pose hold = new Pose().body(-8, -12, 0).base(0, 0.45f, 1.15f, -6).feet(1.9f, -2.4f, 2.6f).head(0, -6);
        // The contact and low poses share their feet. Low deepens the body pitch from 16 to 20 and
        // the head from −13 to −15, and the follow step uses it after the strike.
        Pose contact = new Pose().body(-3, 16, 0).base(0, 1.9f, -2.2f, -3).feet(1.8f, -3.2f, 3).head(0, -13);
        Pose low = new Pose().body(-3, 20, 0).base(0, 2.2f, -2.5f, -3).feet(1.8f, -3.2f, 3).head(0, -15);
        // Only the strike step carries hit data here: heavy, HEAVY impact, knockback 0.5 and
        // hitstop 3. The wave_void event is chained directly after the strike.
        return new Kata("art_wave_getsuga", Kata.Grip.TWO_HAND,
                ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade())
                .enter(3)
                .cue("sword_swing_heavy", 0.7f, 0.8f)
                .to(wind, behind, 5, PoseScore.Ease.IN_OUT)
                .hold(3)
                .cue("kny_thunder_charge", 0.8f, 0.55f)
                .load(down, raise, 7, PoseScore.Ease.OUT).coil(down, hold, 8, 8)
                .strike(down, contact, 2.5f, 8, b -> b.heavy().impact(Move.Impact.HEAVY).knockback(0.5f).hitstop(3))
                .event("wave_void", 18, 5.4f)
                .follow(down, low, 3).hold(11)
                .recover(ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade(), 9)
                .tell(9).build();
    }
    /* ─── Crossing waves ─
     *  Two diagonal cuts, each releasing a wind wave; the second crosses
     *  the first. */
    static List<Move> crossingWaves() {
        // The first arguments, 45 and −45, mirror the two cuts. The same signed values are passed
        // to the two wave_wind events below.
        Kata.Cut right = Kata.Cut.of(45f, -0.10f, 1.45f, 1.2f, 118f, -62f);
        Kata.Cut left = Kata.Cut.of(-45f, 0.10f, 1.45f, 1.2f, 108f, -62f);   // crosses over it
        Pose raiseR = new Pose().body(24, -4, 0).base(-0.06f, 0.6f, 0.6f, 13).feet(1.8f, -2.6f, 2.6f).head(-13, -3);
        Pose coilR = new Pose().body(28, -5, 0).base(-0.08f, 0.65f, 0.75f, 15).feet(1.8f, -2.6f, 2.6f).head(-15, -3);
        Pose cutR = new Pose().body(-16, 12, -2).base(0.1f, 1.6f, -1.6f, -11).feet(1.8f, -3, 2.8f).head(12, -10);
        Pose lowR = new Pose().body(-22, 15, -2).base(0.12f, 1.9f, -1.8f, -14).feet(1.8f, -3, 2.8f).head(15, -12);

        // The left side has no coil pose, so the second cut goes from load straight to strike with
        // no coil step.
        Pose raiseL = new Pose().body(-26, -3, 0).base(0.1f, 0.8f, 0.1f, -13).feet(1.8f, -2.8f, 2.8f).head(14, -3);
        Pose cutL = new Pose().body(18, 12, 2).base(-0.1f, 1.6f, -1.7f, 12).feet(1.8f, -3.2f, 3).head(-12, -10);
        Pose lowL = new Pose().body(24, 15, 2).base(-0.12f, 1.9f, -1.9f, 14).feet(1.8f, -3.2f, 3).head(-15, -12);

        // Only the first cut has a coil step (6.0, 2). A 1.5 hold separates the two cuts, while
        // the second cut holds for 7 before recovering to chudan.
        return new Kata("art_wave_cross", Kata.Grip.TWO_HAND, ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade())
                .enter(3)
                .load(right, raiseR, 4.5f, PoseScore.Ease.OUT).coil(right, coilR, 6.0f, 2)
                .strike(right, cutR, 2.5f, 6, b -> b.impact(Move.Impact.LIGHT).knockback(0.3f))
                .event("wave_wind", 45f, 4.2f).follow(right, lowR, 2.5f).hold(1.5f)
                .load(left, raiseL, 3.5f, PoseScore.Ease.IN_OUT)
                .strike(left, cutL, 2.5f, 6, b -> b.impact(Move.Impact.LIGHT).knockback(0.3f))
                .event("wave_wind", -45f, 4.2f).follow(left, lowL, 2.5f).hold(7)
                .recover(ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade(), 8)
                .tell(4).build();
    }

}
