package dev.ascendant.herobrine.core;

import java.util.List;

/**
 * Archer moves: a five-shot bow volley, a single heavy crossbow bolt, and a
 * raised crossbow barrage. Bow poses roll the weapon hand to 90 (knuckles
 * out); crossbow poses keep it flat at 0.
 */
final class ArtArchery {

    private ArtArchery() {}

    // The bow hand's roll (knuckles out).
    private static final float BOW_ROLL = 90F;


    /** Apply the bow's 90-degree hand roll (knuckles out) to a pose rbladeRoll field. */
    private static Pose bow(Pose p) {
        // Sets the roll in place and returns the same instance, so it can wrap a builder chain.
        p.rbladeRoll = BOW_ROLL;
        return p;
    }

    /** Apply the crossbow's flat hand roll. */
    private static Pose crossbow(Pose p) {
        p.rbladeRoll = 0F;
        return p;
    }

    // =====================================================================
    // SHARED STANCES
    // =====================================================================

    /** The archer's readied draw stance — body turned, head toward the mark. */
    private static Pose stance() {
        return bow(new Pose()
                .body(-48, 3, 0)
                .base(.02f, 1f, 0, -24).feet(2.6f, -2.6f, 2.6f).head(48, -2));
    }

    /** The recoil frame — the draw stance a hair deeper with the shot's kick. Used by volley(). */
    private static Pose stanceRecoil() {
        // Differs from stance() only by a slightly deeper turn, base and head. The stance's feet
        // and bow roll are kept, so the shot kicks without the hand rolling.
        return bow(new Pose()
                .body(-50, 3, 0)
                .base(.02f, 1.05f, -.04f, -26).feet(2.6f, -2.6f, 2.6f).head(50, -2));
    }

    /** The relaxed off-guard rest. */
    private static Pose resting() {
        // Sets no hand roll. Every caller wraps it in bow() or crossbow() to fix the roll for its
        // weapon.
        return new Pose()
                .body(-8, 2, 0)
                .base(0, .7f, 0, -4)
                .feet(1.9f, -2.4f, 2.4f)
                .head(6, -1);
    }

    // ---- Bow guard frames ----

    private static final Bout.Guard BOW_LOW = Bout.Guard.of(-.36f, -.46f, .22f, .06f, -.50f, .86f, -.44f, -.30f, .020f);
    private static final Bout.Guard HAND_FREE = Bout.Guard.of(.34f, -.50f, .06f, .06f, -.60f, .80f, .44f, -.34f, -.04f);
    private static final Bout.Guard BOW_OUT = Bout.Guard.of(-.32f, -.08f, .68f, 0f, .02f, 1.0f, -.42f, -.10f, .30f);
    private static final Bout.Guard NOCK = Bout.Guard.of(-.18f, -.06f, .52f, -.44f, .04f, .44f, .30f, -.12f, .08f);
    private static final Bout.Guard ANCHOR = Bout.Guard.of(.03f, .08f, .20f, -.34f, .10f, .42f, .38f, -.02f, -.18f);
    private static final Bout.Guard OPEN = Bout.Guard.of(.26f, .06f, 0f, -.40f, .10f, .30f, .44f, 0f, -.34f);

    // =====================================================================
    // Rapid volley
    // =====================================================================

    /** Rapid volley: five bow draws, each nock → anchor → shoot, fanned across the
     *  front, then a recovery to the relaxed rest. */
    static List<Move> volley() {
        // The bout opens and closes on the same lowered-bow rest and guards, so the move ends
        // where it began.
        Bout b = new Bout("art_archery_volley", bow(resting()), HAND_FREE, BOW_LOW)
                .enter(3f).hold(2f);
        // Ready: the shooter's stance, arrow nocked.
        b.to(stance(), NOCK, BOW_OUT, 3f, PoseScore.Ease.OUT);
        // Five draws in one bout — the first is slower, the rest shorter; shots fan across these yaw offsets.
        float[] fan = {-8f, 8f, 0f, -4f, 4f};
        // The fan array's length sets the shot count, so adding an offset adds a draw. The first
        // draw runs .5 + 2.5 + 1.5 = 4.5 before the .6 shot, and each later one runs 1 + 1.5 + .5
        // = 3.
        for (int i = 0; i < fan.length; i++) {
            // The draw event's value rises .45, .80, 1.0 through nock, anchor and full draw. The
            // shoot event carries this shot's fan offset.
            b.event("draw", .45f, 0f).to(stance(), NOCK, BOW_OUT, i == 0 ? .5f : 1f, PoseScore.Ease.IN_OUT)
                    .event("draw", .80f, 0f).to(stance(), ANCHOR, BOW_OUT, i == 0 ? 2.5f : 1.5f, PoseScore.Ease.OUT)
                    .event("draw", 1.0f, 0f).hold(i == 0 ? 1.5f : .5f)       // full draw, aimed
                    .event("shoot", fan[i], 3.2f).to(stanceRecoil(), OPEN, BOW_OUT, .6f, PoseScore.Ease.OUT);
        }
        // Back to the relaxed rest, bow lowered.
        return List.of(b.hold(2f).recover(bow(resting()), HAND_FREE, BOW_LOW, 7f).tell(3).buildStance());
    }

    // =====================================================================
    // Hammer Bolt
    // =====================================================================

    /** Hammer Bolt: a braced windup and one heavy crossbow shot with a visible kick. */
    static List<Move> hammerBolt() {
        // Braced two-hand grip on the crossbow.
        Bout.Guard grip = Bout.Guard.of(-.14f, 0f, .22f, .20f, .04f, .90f, -.34f, -.16f, .020f);
        // grip and fore, like carried and supported below, exist only inside this move.
        Bout.Guard fore = Bout.Guard.of(.06f, -.10f, .52f, .04f, .06f, .96f, .32f, -.20f, .10f);
        // Low carry guards for entry and recovery.
        Bout.Guard carried = Bout.Guard.of(-.30f, -.44f, .20f, .12f, -.46f, .88f, -.42f, -.28f, .020f);
        // Same values as the carry guards in skyCall(). Change both together so the two crossbow
        // moves rest alike.
        Bout.Guard supported = Bout.Guard.of(.20f, -.46f, .28f, -.04f, -.40f, .90f, .38f, -.30f, .06f);
        // WINDUP — square, braced stance.
        Pose square = crossbow(new Pose()
                .body(-14, 4, 0).base(.02f, 1.0f, 0, -8)
                .feet(2.4f, -3.0f, 3.0f).head(14, -2));
        // KICK — the body rocks with the shot's recoil.
        Pose kicked = crossbow(new Pose()
                .body(-10, 5, 0).base(.02f, 1.2f, -.08f, -6)
                .feet(2.4f, -3.0f, 3.0f).head(10, -3));
        Bout b = new Bout("art_archery_hammer", crossbow(resting()), supported, carried)
                .enter(3f).hold(2f);
        // Reaching square takes 4 and the braced hold adds 5, so the windup lasts 9 before the
        // single shot event.
        b.to(square, fore, grip, 4f, PoseScore.Ease.OUT).hold(5f)     // windup, braced
                .event("shoot", 0f, 4.6f).to(kicked, fore, grip, .6f, PoseScore.Ease.OUT).hold(3f);
        // One shot only — the hands return to the carry.
        return List.of(b.recover(crossbow(resting()), supported, carried, 8f).tell(5).buildStance());
    }

    // =====================================================================
    // Skycall Barrage
    // =====================================================================

    /** Skycall Barrage: the crossbow raised skyward, a rocket loaded and charged, then
     *  the sky opened with a gate cue and a long hold before recovering. */
    static List<Move> skyCall() {
        // Same as the carry guards in hammerBolt(). Keep them matched.
        Bout.Guard carried = Bout.Guard.of(-.30f, -.44f, .20f, .12f, -.46f, .88f, -.42f, -.28f, .020f);
        Bout.Guard supported = Bout.Guard.of(.20f, -.46f, .28f, -.04f, -.40f, .90f, .38f, -.30f, .06f);
        // Raised frame — body leaned back, head up toward the sky.
        Pose raise = crossbow(new Pose()
                .body(-18, -10, 0).base(.02f, 1.0f, -.30f, -10)
                .feet(2.8f, -2.6f, 2.6f).head(-4, -24));
        // Held frame — leaned further back while charging.
        Pose held = crossbow(new Pose()
                .body(-22, -14, 0).base(.02f, .8f, -.40f, -12)
                .feet(3.0f, -2.8f, 2.8f).head(-6, -30));
        // Both hands high on the raised crossbow.
        Bout.Fist rightHigh = Bout.Fist.of(-.20f, 2.30f, .10f, -.04f, .98f, .14f, -.36f, 1.78f, -.10f);
        // The raised frames pass Fist values straight to to(), in place of the Guard frames used
        // for the carry.
        Bout.Fist leftHigh = Bout.Fist.of(.66f, 1.48f, .06f, .90f, .20f, .38f, .34f, 1.20f, -.16f);
        Bout b = new Bout("art_archery_skycall", crossbow(resting()), supported, carried)
                .enter(3f).hold(1f);
        // The charge event goes to .6 on loading and to 1 after the linear 4-unit lean, so it
        // builds evenly. The gate cue fires with the sky_open event before the 14-unit hold.
        b.to(raise, leftHigh, rightHigh, 5f, PoseScore.Ease.OUT)
                .event("rocket_load", 0f, 0f).event("charge", .6f, 0f)
                .to(held, leftHigh, rightHigh, 4f, PoseScore.Ease.LINEAR).event("charge", 1f, 0f)
                .event("sky_open", 0f, 0f).cue("gate_open", 1.2f, 0.8f)
                .to(raise, leftHigh, rightHigh, 1.5f, PoseScore.Ease.OUT).hold(14f);
        return List.of(b.recover(crossbow(resting()), supported, carried, 8f).tell(3).buildStance());
    }
}
