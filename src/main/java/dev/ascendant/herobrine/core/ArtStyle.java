package dev.ascendant.herobrine.core;

import java.util.List;

import org.joml.Vector3f;

/**
 * Style pieces that close out a fight: putting the sword away, the taijutsu
 * barrage and the shield-breaking kick-and-palm.
 */
final class ArtStyle {
    /**
     * Nine blows at indices 0 to 8: even indices are left jabs and odd ones are right crosses.
     * That gives five jabs and four crosses, so the barrage opens and closes on a jab before the
     * heavy punch.
     */
    static final int BARRAGE = 9;
    /** Posture damage of each barrage blow. */
    static final float POSTURE = 14.0F;

    private ArtStyle() {}

    /**
     * Iaijutsu with no draw: lower the blade from chudan and return it to the
     * saya, then settle into a relaxed stand.
     */
    static Move sheathe() {
        // The move starts from the chudan pose and blade, so it follows on from a move that ends
        // in chudan.
        Pose chudan = ArtKenjutsu.chudan();
        Kata.Blade chudanBlade = ArtKenjutsu.chudanBlade();
        Pose lower = new Pose().body(-4, 8, 0).base(0.02F, 1.5F, -0.1F, -3).feet(1.9F, -2.6F, 2.8F).head(4, -5)
                .left(-12, -8, -20, -40);
        Kata.Blade lowered = Kata.blade(
                new Vector3f(0.16F, 0.98F, 0.44F), new Vector3f(0.02F, -1.0F, 0.24F), new Vector3f(-0.28F, 1.02F, 0.14F));
        // Drop the hilt to the hip with the point aimed back into the saya.
        Pose draw = new Pose().body(-6, 12, 0).base(0.02F, 2.6F, -0.4F, -4).feet(2.2F, -3.4F, 3.4F).head(6, -8)
                .left(-12, -8, -20, -40);
        // This blade is reused as the recover blade, so the sword stays in the saya while the body
        // settles.
        Kata.Blade drawn = Kata.blade(
                new Vector3f(0.24F, 0.92F, 0.16F), new Vector3f(0.06F, -0.18F, -1.0F), new Vector3f(-0.16F, 0.98F, -0.02F));
        Pose settle = new Pose().body(-8, 4, 0).base(0, 0.8F, 0, -6).feet(1.9F, -2.4F, 2.6F).head(6, -2)
                .left(-12, -8, -20, -40);
        return new Kata("art_style_sheathe", Kata.Grip.ONE_HAND, chudan, chudanBlade)
                .enter(2.0F)
                // Lower the point, then ease the blade home.
                .to(lower, lowered, 3.0F, PoseScore.Ease.OUT)
                .to(draw, drawn, 4.0F, PoseScore.Ease.IN_OUT)
                .cue("sword_sheathe", 1.0F, 1.0F)
                .hold(2.0F)
                .recover(settle, drawn, 4.0F).buildStance(1, 0);
    }

    /**
     * Taijutsu with the guard down: alternating jabs and crosses, every one
     * unparryable and wearing at shield and posture, then one heavy closing
     * punch.
     */
    static List<Move> barrage() {
        Pose guard = ArtBoxing.stance();
        Bout.Guard lead = ArtBoxing.lead();
        Bout.Guard rear = ArtBoxing.rear();
        Pose jab = new Pose().body(34, 14, 0).base(0, 1.9F, 0.6F, 22).feet(2.5F, 3.0F, -4.4F).head(-31, 8);
        Pose cross = new Pose().body(-30, 15, 0).base(0, 1.9F, 0.9F, -14).feet(2.5F, 3.0F, -4.2F).head(27, 6)
                .lift(0.9F, 0);
        Pose crossBack = new Pose().body(-12, 12, 0).base(0, 1.9F, 0.7F, -4).feet(2.5F, 3.0F, -4.2F).head(10, 7);
        Pose big = new Pose().body(-40, 18, 0).base(0, 2.3F, 1.1F, -20).feet(2.7F, 3.0F, -5.0F).head(34, 6).lift(1.2F, 0);
        Pose settle = new Pose().body(20, 8, 0).base(0, 2.0F, 0.3F, 12).feet(2.6F, 3.4F, -4.0F).head(-18, 6);

        Bout.Fist leftHigh = Bout.Fist.of(0.03F, 1.60F, 0.86F, -0.28F, 0.38F, 0.88F, 0.24F, 1.34F, 0.55F);
        Bout.Fist leftMid = Bout.Fist.of(0.03F, 1.14F, 0.84F, -0.26F, -0.10F, 0.95F, 0.26F, 1.04F, 0.50F);
        Bout.Fist rightHigh = Bout.Fist.of(-0.02F, 1.55F, 0.86F, 0.22F, 0.32F, 0.92F, -0.24F, 1.30F, 0.55F);
        Bout.Fist rightMid = Bout.Fist.of(-0.02F, 1.32F, 0.88F, 0.22F, 0.08F, 0.96F, -0.24F, 1.14F, 0.52F);
        Bout.Fist kill = Bout.Fist.of(-0.04F, 1.50F, 1.0F, 0.14F, 0.22F, 0.97F, -0.26F, 1.26F, 0.60F);

        Bout b = new Bout("art_taijutsu_barrage", guard, lead, rear)
                .enter(2.0F)
                .hold(0.5F);
        // Fist heights rotate every four blows. Jabs use leftHigh at i = 0, 4, 8 and leftMid at 2,
        // 6. Crosses use rightMid at 1, 5 and rightHigh at 3, 7.
        for (int i = 0; i < BARRAGE; i++) {
            if (i % 2 == 0) {
                // Jabs pass false with the rear guard and crosses pass true with the lead guard;
                // keep each flag paired with its fist and guard.
                b.punch(false, (i % 4 == 0) ? leftHigh : leftMid, null, rear, jab, 1.3F, 2.6F,
                        a -> a.impact(Move.Impact.LIGHT).knockback(0.04F).hitstop(-1)
                                .unparryable().shieldDamage(22).posture(POSTURE));
                // A jab returns to the full guard. A cross stops at crossBack instead, so the next
                // jab starts from that half-turned pose.
                b.retract(guard, lead, rear, 0.8F);
            } else {
                b.punch(true, (i % 4 == 1) ? rightMid : rightHigh, null, lead, cross, 1.4F, 2.6F,
                        a -> a.impact(Move.Impact.LIGHT).knockback(0.04F).hitstop(-1)
                                .unparryable().shieldDamage(22).posture(POSTURE));
                b.retract(crossBack, lead, rear, 0.8F);
            }
        }
        // One heavy closing punch after a short pause.
        return b.hold(0.5F)
                .punch(true, kill, null, lead, big, 2.4F, 5.0F,
                        a -> a.impact(Move.Impact.HEAVY).knockback(0.50F).hitstop(3)
                                .unparryable().shieldDamage(48).posture(POSTURE * 2.4F))
                .hold(1.5F)
                .retract(settle, lead, rear, 3.0F)
                .hold(1.0F)
                .recover(guard, lead, rear, 3.0F)
                .tell(2).build();
    }

    /**
     * A shield-breaking push kick followed by a heavy closing palm strike.
     */
    static List<Move> breaker() {
        Pose stance = ArtKicks.stance();
        Bout.Guard lead = ArtKicks.lead();
        Bout.Guard rear = ArtKicks.rear();
        Pose chamberL = new Pose().body(14, 2, 0).base(0, 1.6F, 0.3F, 7).feet(2.4F, 3.4F, -2.0F).head(-12, 3)
                .lift(0, 7.0F);
        Pose teep = new Pose().body(8, -6, 0).base(0, 1.8F, -0.6F, 4).feet(2.4F, 3.6F, -9.2F).head(-8, 3)
                .lift(0, 10.5F);
        Pose teepBack = new Pose().body(14, 0, 0).base(0, 1.6F, 0.1F, 7).feet(2.4F, 3.4F, -3.0F).head(-12, 3)
                .lift(0, 4.0F);
        Pose big = new Pose().body(-40, 18, 0).base(0, 2.3F, 1.1F, -20).feet(2.7F, 3.0F, -5.0F).head(34, 6).lift(1.2F, 0);
        Pose settle = new Pose().body(20, 8, 0).base(0, 2.0F, 0.3F, 12).feet(2.6F, 3.4F, -4.0F).head(-18, 6);

        Bout.Fist palm = Bout.Fist.of(-0.04F, 1.46F, 1.0F, 0.14F, 0.22F, 0.97F, -0.26F, 1.24F, 0.60F);

        // Both the teep and the palm break shields, so the palm still lands cleanly if the kick is
        // blocked.
        return new Bout("art_taijutsu_breaker", stance, lead, rear)
                .enter(3.0F)
                .hold(1.0F)
                // Chamber the knee, then drive the teep through the guard.
                .to(chamberL, lead, rear, 2.0F, PoseScore.Ease.OUT)
                .kick(false, teep, 1.5F, 6.0F,
                        a -> a.impact(Move.Impact.KICK).breaksShield().breakPush(0.45F).unparryable()
                                .knockback(0.45F).hitstop(2).forward(4.0F, 0.05F, 5.0F, 0.08F, 6.0F, 0.05F))
                .hold(0.5F)
                .retract(teepBack, lead, rear, 2.0F)
                .punch(true, palm, null, lead, big, 2.6F, 9.0F,
                        a -> a.impact(Move.Impact.HEAVY).breaksShield().unparryable().knockback(2.1F).hitstop(4)
                                .closing(0.9F).forward(1.0F, 0.06F, 2.0F, 0.08F))
                .hold(2.0F)
                .retract(settle, lead, rear, 4.0F)
                .hold(1.5F)
                .recover(stance, lead, rear, 4.0F)
                .tell(3).build();
    }
}
