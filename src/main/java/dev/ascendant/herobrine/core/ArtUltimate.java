/*
 * Builds three charge-up ultimates as chains of fluent Kata steps. Each begins from a stance pose
 * and blade, enters, and gathers power through loading, coiling or posing steps, with named events
 * marking the charge. It then releases in a strike or in fire events and recovers before being
 * built. Excalibur and Babylon wrap a single buildStance result in a list, while Amakakeru returns
 * build's list directly. No state is shared between calls: every call makes fresh Poses and
 * Blades.
 */
package dev.ascendant.herobrine.core;

import java.util.List;

import org.joml.Vector3f;

/**
 * Charge-up ultimates: hold while the power gathers, then release it in one
 * strike or volley.
 */
final class ArtUltimate {
    private ArtUltimate() {}

    /**
     * Sent as the third value of the beam event that fires with the excalibur cut.
     */
    static final float EXCALIBUR = 0.30F;
    static final float BABYLON = 0.26F;
    /**
     * Passed to the fraction setting of the amakakeru dash strike.
     */
    static final float AMAKAKERU = 0.32F;

    /** Overhead charge in rising steps, then one cut that releases the beam. */
    static List<Move> excalibur() {
        // One cut shape is handed to load, coil, strike and follow, so the charge, the release and
        // the follow-through all use the same arc.
        Kata.Cut beam = Kata.Cut.of(0, 0, 1.62F, 1.12F, 152, -50);
        Pose rise = new Pose().body(0, -7, 0).base(0, 0.5F, 0.8F, 0).feet(1.9F, -2.6F, 2.6F).head(0, -2);
        Pose peak = new Pose().body(0, -10, 0).base(0, 0.4F, 1.0F, 0).feet(2.0F, -2.7F, 2.7F).head(0, 0);
        Pose frostPeak = new Pose().body(0, -13, 0).base(0, 0.3F, 1.15F, 0).feet(2.1F, -2.8F, 2.8F).head(0, 3);
        // Impact: blade brought down in front of the body.
        Pose drive = new Pose().body(-2, 14, 0).base(0, 1.7F, -1.8F, -2).feet(2.1F, -2.8F, 2.8F).head(0, -11);
        Pose swing = new Pose().body(-2, 17, 0).base(0, 2.1F, -2.0F, -2).feet(2.1F, -2.8F, 2.8F).head(0, -13);

        // The charge events carry a level that rises 0.0, 0.3, 0.6, 0.9, 1.0, each emitted just
        // before the step it precedes. The last two coils reuse frostPeak and differ only in their
        // first number, so the final stages change timing rather than posture.
        return List.of(new Kata("art_ultimate_excalibur", Kata.Grip.TWO_HAND,
                        ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade())
                .enter(3.0F)
                .event("charge", 0.0F, 0.0F).load(beam, rise, 8.0F, PoseScore.Ease.IN_OUT)
                .event("charge", 0.3F, 0.0F).coil(beam, peak, 5.0F, 7.0F)
                .event("charge", 0.6F, 0.0F).coil(beam, frostPeak, 9.0F, 7.0F)
                .event("charge", 0.9F, 0.0F).coil(beam, frostPeak, 12.0F, 7.0F)
                .event("charge", 1.0F, 0.0F).hold(6.0F)
                // The beam is spawned as the cut lands.
                .strike(beam, drive, 2.5F, 14.0F).event("beam", 46.0F, EXCALIBUR)
                .follow(beam, swing, 3.0F).hold(18.0F)
                .recover(ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade(), 10.0F)
                .buildStance(0, -1));
    }

    /** Crouch and charge with the blade sheathed, then a dashing draw cut and a slow resheathe. */
    static List<Move> amakakeru() {
        Kata.Cut dash = Kata.Cut.of(135, -0.1F, 1.25F, 0.95F, 150, -62);
        Pose stand = new Pose().body(-8, 4, 0).base(0, 0.8F, 0, -6)
                .feet(1.9F, -2.4F, 2.6F).head(6, -2).left(-12, -8, -20, -40);
        Kata.Blade sheathed = Kata.blade(new Vector3f(0.24F, 0.92F, 0.16F),
                new Vector3f(0.06F, -0.18F, -1.0F), new Vector3f(-0.16F, 0.98F, -0.02F));
        Pose fold = new Pose().body(-16, 30, 0).base(0.04F, 4.8F, -0.4F, -9)
                .feet(2.4F, -4.2F, 3.9F).head(12, -24).left(-6, -10, -22, -36);
        Pose lead = new Pose().body(-22, 40, 0).base(0.05F, 5.8F, -0.7F, -12)
                .feet(2.5F, -4.5F, 4.2F).head(17, -30).left(-4, -10, -22, -34);
        // Hand on the hilt, blade still in the saya.
        Kata.Blade gripped = Kata.blade(new Vector3f(0.22F, 0.6F, 0.3F),
                new Vector3f(0.08F, -0.3F, -1.0F), new Vector3f(-0.18F, 0.7F, 0.08F));
        Pose leadHigh = new Pose().body(-8, 36, 0).base(0.02F, 5.2F, -1.0F, -4)
                .feet(2.5F, -4.5F, 4.2F).head(8, -28).left(-12, -10, -24, -34);
        Kata.Blade regripped = Kata.blade(new Vector3f(0.02F, 0.74F, 0.62F),
                new Vector3f(0.55F, -0.10F, -0.83F), new Vector3f(-0.22F, 0.80F, 0.30F));
        Pose tip = new Pose().body(30, 26, 0).base(-0.06F, 4.2F, -1.8F, 16)
                .feet(2.5F, -4.5F, 4.2F).head(-22, -22).left(10, -12, -30, -24);
        Pose through = new Pose().body(44, 18, 0).base(-0.09F, 3.6F, -1.6F, 24)
                .feet(2.5F, -4.6F, 3.9F).head(-30, -12).left(18, -14, -32, -20);
        Pose caught = new Pose().body(-6, 12, 0).base(0.02F, 2.6F, -0.4F, -4)
                .feet(2.2F, -3.4F, 3.4F).head(6, -8).left(-12, -8, -20, -40);
        // The stand pose, sheathed blade and caught pose repeat the settle, drawn and draw shapes
        // in ArtStyle.sheathe, so this resheathe finishes in the same posture as that move.
        return new Kata("art_ultimate_amakakeru", Kata.Grip.ONE_HAND, stand, sheathed)
                .enter(3.0F)
                .to(fold, gripped, 5.0F, PoseScore.Ease.OUT)
                .cue("kny_thunder_charge", 1.1F, 0.8F)
                .to(lead, gripped, 8.0F, PoseScore.Ease.LINEAR)
                .event("shock", 3.5F, 0.0F)
                .hold(2.0F)
                .cue("sword_draw", 1.0F, 1.1F)
                // The draw is the dash.
                .to(leadHigh, regripped, 1.0F, PoseScore.Ease.IN)
                .strike(dash, tip, 2.0F, 14.0F,
                        a -> a.impact(Move.Impact.HEAVY).fraction(AMAKAKERU).knockback(0.7F).hitstop(4)
                                .forward(17.0F, 1.5F, 18.0F, 2.1F, 19.0F, 2.3F,
                                        20.0F, 1.5F, 21.0F, 0.45F)).event("shock", 4.5F, 0.0F)
                .follow(dash, through, 3.0F).hold(10.0F)
                .to(caught, sheathed, 5.0F, PoseScore.Ease.IN_OUT)
                .cue("sword_sheathe", 1.2F, 0.9F).hold(3.0F)
                .recover(stand, sheathed, 6.0F).build();
    }

    /** Open the gate, raise the arm, fire five volleys and a final one, then lower. */
    static List<Move> babylon() {
        Pose stand = new Pose().body(0, -3, 0).base(0, 0.6F, 0, -3).feet(1.9F, -2.2F, 2.4F).head(0, 1)
                .left(-10, -6, -14, -12);
        Kata.Blade thrust = Kata.blade(new Vector3f(-0.30F, 0.95F, 0.30F),
                new Vector3f(-0.15F, -0.35F, 1.0F), new Vector3f(-0.38F, 1.05F, 0.05F));
        Pose rise = new Pose().body(0, -6, 0).base(0, 0.5F, 0.1F, 0).feet(2.1F, -2.4F, 2.6F).head(0, 5)
                        .left(-120, 0, -25, -14);
        Pose loaded = new Pose().body(0, -8, 0).base(0, 0.45F, 0.1F, 0).feet(2.2F, -2.5F, 2.7F).head(0, 8)
                        .left(-168, 0, -12, -6);
        // Kept in a variable because the loop below appends steps to it. The loop discards each
        // call's return value, so these builder calls must change this Kata in place.
        Kata gate = new Kata("art_ultimate_babylon", Kata.Grip.ONE_HAND, stand, thrust).enter(3.0F)
                        .event("gate_open", 0.0F, 0.0F)
                .to(rise, thrust, 6.0F, PoseScore.Ease.OUT).to(loaded, thrust, 6.0F, PoseScore.Ease.IN_OUT)
                .hold(6.0F);
        // Five volleys, growing in size, the last followed by a longer pause.
        for (int row = 0; row < 5; row++) {
            // The second event value grows by two per row: row 0 gives 6, row 4 gives 14. Only row
            // 4 holds 8 rather than 5, leaving the longer pause before the final volley.
            gate.event("gate_fire", 6 + row * 2, 0.004193548F).hold(row == 4 ? 8.0F : 5.0F);
        }
        // The final volley uses a second value of 1 and a larger third value than any row, then
        // holds 10 before the arm lowers.
        gate.event("gate_fire", 1.0F, 0.043333333F).hold(10.0F);
        // Eases the arm back to the stand pose, holds, then recovers into that same pose and blade
        // before building the single stance move.
        return List.of(gate.to(stand, thrust, 8.0F, PoseScore.Ease.IN_OUT).hold(4.0F)
                .recover(stand, thrust, 6.0F).buildStance(0, -1));
    }
}
