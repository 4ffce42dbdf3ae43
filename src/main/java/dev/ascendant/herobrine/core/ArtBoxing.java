/*
 * Builds two boxing combinations as Bout timelines that open and close on one guard stance.
 * stance() supplies the body pose and lead() and rear() place each hand's fist on it as guards.
 * Each combination chains enter, holds, punches and retracts, in which every punch carries its own
 * fist, body pose, timing and a lambda that tunes the Move. It then recovers to the same stance
 * and guards before build() returns the Move list.
 */
package dev.ascendant.herobrine.core;

import java.util.List;

import org.joml.Vector3f;

/**
 * Hand-authored pose-score boxing combinations built on one shared guard
 * stance.
 */
final class ArtBoxing {

    private ArtBoxing() {}

    /**
     * Builds a new Pose on every call, so each guard and each bout gets its own object rather than
     * sharing one that a later step could change.
     */
    static Pose stance() {
        return new Pose()
                .body(26, 9, 0)
                .base(0, 1.7f, .1f, 18)
                .feet(2.5f, 3.6f, -3.6f)
                .head(-24, 7);
    }

    /**
     * The lead guard is the stance with this fist placed on it; rear() does the same with its own
     * fist.
     */
    static Bout.Guard lead() {
        return Bout.Guard.at(stance(), Bout.Fist.of(.10f, 1.57f, .45f, -.35f, .86f, .36f, .30f, 1.05f, .35f));
    }

    static Bout.Guard rear() {
        return Bout.Guard.at(stance(), Bout.Fist.of(-.07f, 1.50f, .30f, .55f, .80f, .22f, -.30f, 1.06f, .04f));
    }

    /**
     * The closing hook fist shared by both combinations, each time paired with the same Vector3f
     * and the rear guard.
     */
    static Bout.Fist leadHook() {
        return Bout.Fist.of(-.08f, 1.50f, .60f, -.85f, .20f, .48f, .32f, 1.42f, .50f);
    }

    /** Jab, cross, looping hook, recover into guard. */
    static List<Move> oneTwoHook() {
        Pose s = stance();
        Bout.Guard lead = lead();
        Bout.Guard rear = rear();
        Pose jab = new Pose().body(34, 14, 0).base(0, 1.9f, .60f, 22).feet(2.5f, 3.0f, -4.4f).head(-31, 8);
        // Only the cross here, and the uppercut below, add lift(); the other frames leave it
        // unset.
        Pose cross = new Pose().body(-30, 15, 0).base(0, 1.9f, .9f, -14).feet(2.5f, 3.0f, -4.2f).head(27, 6).lift(.9f, 0);
        Pose crossBack = new Pose().body(-12, 12, 0).base(0, 1.9f, .7f, -4).feet(2.5f, 3.0f, -4.2f).head(10, 7);
        Pose hook = new Pose().body(38, 9, 0).base(0, 2.1f, .6f, 26).feet(2.5f, 3.0f, -4.2f).head(-34, 6);
        Pose settled = new Pose().body(24, 8, 0).base(0, 1.6f, .4f, 16).feet(2.5f, 3.2f, -4.0f).head(-22, 6);
        // The punch flag goes with the guard passed beside it: the false calls (jab, hook) pass
        // rear and the true call (cross) passes lead. The Vector3f slot is null for the jab and
        // cross and set only for the hook.
        return new Bout("hb_art_box_123", s, lead, rear)
                .enter(3f).hold(1f)
                .punch(false, Bout.Fist.of(.03f, 1.60f, .86f, -.28f, .38f, .88f, .24f, 1.34f, .55f), null, rear,
                        jab, 2f, 5f, mv -> mv.forward(4f, .05f, 5f, .05f).knockback(.08f))
                .hold(.5f).retract(s, lead, rear, 1.5f)
                .punch(true, Bout.Fist.of(-.02f, 1.55f, .86f, .22f, .32f, .92f, -.24f, 1.30f, .55f), null, lead,
                        cross, 2.5f, 8f, mv -> mv.forward(1f, .04f).knockback(.12f))
                .hold(.5f).retract(crossBack, lead, rear, 2f)
                .punch(false, leadHook(), new Vector3f(.50f, 1.52f, .48f), rear,
                        hook, 3f, 8f, mv -> mv.forward(0, .08f, 1, .06f).knockback(.45f))
                .hold(1f).retract(settled, lead, rear, 2.5f).hold(3f)
                .recover(s, lead, rear, 3f)
                .tell(2)
                .build();
    }

    /**
     * Observable diagonal slip, rising uppercut, then a hook. The body leaves
     * the defended line before the fist arrives.
     */
    static List<Move> slipUppercut() {
        Pose s = stance();
        Bout.Guard lead = lead();
        Bout.Guard rear = rear();
        // The slip is the only frame that rolls the body (third value -14) and sets base's first
        // value off zero.
        Pose slip = new Pose().body(30, 20, -14).base(-.4f, 3.4f, .5f, 22).feet(2.6f, 3.2f, -4.4f).head(-26, 2);
        Pose upper = new Pose().body(-22, 2, 4).base(0, 1.2f, .8f, -12).feet(2.6f, 3.0f, -4.4f).head(20, 10).lift(.7f, 0);
        Pose hookLoad = new Pose().body(-10, 10, 0).base(0, 2.0f, .7f, -4).feet(2.6f, 3.0f, -4.4f).head(8, 7);
        Pose hook = new Pose().body(38, 9, 0).base(0, 2.1f, .6f, 26).feet(2.6f, 3.0f, -4.4f).head(-34, 6);
        // settled is identical to the one in oneTwoHook, and hook differs from that one only in
        // its feet.
        Pose settled = new Pose().body(24, 8, 0).base(0, 1.6f, .4f, 16).feet(2.5f, 3.2f, -4.0f).head(-22, 6);
        return new Bout("hb_art_box_slip", s, lead, rear)
                .enter(3f).hold(2f)
                .evade(slip, lead, Bout.Fist.of(-.16f, 1.10f, .34f, .10f, .96f, .26f, -.26f, .92f, .20f), 3f, PoseScore.Ease.IN_OUT)
                .hold(1f)
                .punch(true, Bout.Fist.of(-.03f, 1.52f, .66f, .30f, .62f, .72f, -.22f, 1.15f, .32f),
                        new Vector3f(-.1f, 1.16f, .52f), lead, upper, 3.5f, 11f,
                        mv -> mv.forward(5f, .07f, 6f, .08f, 7f, .05f).impact(Move.Impact.HEAVY).knockback(.2f))
                .hold(1.5f).retract(hookLoad, lead, rear, 2.5f)
                .punch(false, leadHook(), new Vector3f(.50f, 1.52f, .48f), rear,
                        hook, 3f, 8f, mv -> mv.forward(0, .08f, 1, .06f).knockback(.45f))
                .hold(1f).retract(settled, lead, rear, 2.5f).hold(3f)
                .recover(s, lead, rear, 3f)
                .tell(3)
                .build();
    }

}
