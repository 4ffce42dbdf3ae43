package dev.ascendant.herobrine.core;

import java.util.List;

/** Finale moves: the charged release, peacock, tiger, and night guy. */
final class ArtFinale {
  /** The hit fraction of nightGuy's spin kick. */
  static final float NIGHT_GUY = 0.34F;

  private ArtFinale() {}

  /**
   * Every finale starts and recovers in the boxing stance, not a finale-specific one.
   */
  private static Pose stance() { return ArtBoxing.stance(); }

  /**
   * Charged Release: both fists nock at the chest, charge with lightning, then
   * throw wide outward together, wave gate on the exhale.
   */
  static List<Move> release() {
    Bout.Guard lead = ArtBoxing.lead();
    Bout.Guard rear = ArtBoxing.rear();
    Pose crouch = new Pose()
        .body(0, 18, 0).base(0, 3.3f, 0, 0).feet(2.9f, 1.4f, -1.4f).head(0, -6);
    Pose gathered = new Pose()
        .body(0, 22, 0).base(0, 3.8f, 0, 0).feet(3.0f, 1.2f, -1.2f).head(0, -9);
    Pose arch = new Pose()
        .body(0, -16, 0).base(0, 1.0f, -0.6f, 0).feet(3.4f, 0.8f, -0.8f).head(0, -20);
    Pose settle = new Pose()
        .body(8, 4, 0).base(0, 2.0f, 0, 6).feet(2.9f, 3.0f, -3.0f).head(-8, 4);
    // Hands nock at the chest both at once, wreathed in lightning.
    Bout.Fist crossRight = Bout.Fist.of(0.17f, 1.12f, 0.36f, 0.6f, 0.52f, 0.18f, -0.28f, 0.92f, 0.3f);
    // The nocked fists are not exact mirrors: besides the sign flips, height and depth differ
    // slightly from crossRight.
    Bout.Fist crossLeft = Bout.Fist.of(-0.17f, 1.08f, 0.42f, -0.6f, 0.52f, 0.18f, 0.28f, 0.9f, 0.34f);
    // wideLeft and wideRight are exact mirrors; only the first, fourth and seventh values change
    // sign.
    Bout.Fist wideRight = Bout.Fist.of(-0.72f, 1.30f, -0.06f, -0.92f, -0.22f, 0.30f, -0.34f, 1.22f, -0.34f);
    Bout.Fist wideLeft = Bout.Fist.of(0.72f, 1.30f, -0.06f, 0.92f, -0.22f, 0.30f, 0.34f, 1.22f, -0.34f);
    // buildStance gives a single Move, hence the List.of wrap; the other finales use build(),
    // which returns the list itself.
    return List.of(new Bout("art_finale_release", stance(), lead, rear)
        .enter(3).event("charge", 0, 0)
        .to(crouch, crossLeft, crossRight, 5, PoseScore.Ease.IN_OUT)
        .cue("kny_thunder_charge", 0.9f, 0.7f).event("charge", 0.4f, 0)
        .to(gathered, crossLeft, crossRight, 8, PoseScore.Ease.LINEAR)
        .event("charge", 0.8f, 0).hold(3)
        .to(arch, wideLeft, wideRight, 2, PoseScore.Ease.OUT)
        .event("release", 0, 0).event("shock", 7, 0).cue("gate_release", 1.1f, 1.0f).hold(9)
        .to(settle, lead, rear, 6, PoseScore.Ease.IN_OUT)
        .recover(stance(), lead, rear, 4).buildStance());
  }

  /**
   * Peacock: alternating light jabs and crosses swinging side to side, finished
   * by a heavy punch.
   */
  static List<Move> peacock() {
    Pose stance = stance();
    Bout.Guard lead = ArtBoxing.lead();
    Bout.Guard rear = ArtBoxing.rear();
    Pose jab = new Pose()
        .body(34, 14, 0).base(0, 1.9f, 0.6f, 22).feet(2.5f, 3.0f, -4.4f).head(-31, 8);
    Pose cross = new Pose()
        .body(-30, 15, 0).base(0, 1.9f, 0.9f, -14).feet(2.5f, 3.0f, -4.2f).head(27, 6).lift(0.9f, 0);
    Pose crossBack = new Pose()
        .body(-12, 12, 0).base(0, 1.9f, 0.7f, -4).feet(2.5f, 3.0f, -4.2f).head(10, 7);
    Pose big = new Pose()
        .body(-40, 18, 0).base(0, 2.3f, 1.1f, -20).feet(2.7f, 3.0f, -5.0f).head(34, 6).lift(1.2f, 0);
    Bout.Fist jabFist = Bout.Fist.of(0.03f, 1.60f, 0.86f, -0.28f, 0.38f, 0.88f, 0.24f, 1.34f, 0.55f);
    Bout.Fist crossFist = Bout.Fist.of(-0.02f, 1.55f, 0.86f, 0.22f, 0.32f, 0.92f, -0.24f, 1.30f, 0.55f);
    Bout.Fist bigFist = Bout.Fist.of(-0.04f, 1.50f, 1.00f, 0.14f, 0.22f, 0.97f, -0.26f, 1.26f, 0.60f);
    Bout b = new Bout("art_finale_peacock", stance, lead, rear).enter(2).hold(0.5f);
    // Six passes give jab, cross, jab, cross, jab, cross, so the heavy finisher always follows a
    // cross and shares its true flag and lead off hand.
    for (int i = 0; i < 6; i++) {
      // Even passes throw with false and keep rear as the other hand; odd passes use true and keep
      // lead, which produces the side-to-side swing.
      if (i % 2 == 0) {
        // No hitstop and only 0.03 knockback on the light hits keep the six-hit chain flowing;
        // only the finisher gets hitstop 2 and 0.9 knockback.
        b.punch(false, jabFist, null, rear, jab, 1.2f, 5,
            x -> x.impact(Move.Impact.LIGHT).forward(1.0f, 0.06f, 2, 0.06f).knockback(0.03f).hitstop(0));
        // Jabs retract to the stance but crosses retract to crossBack, so each cross ends
        // off-centre.
        b.retract(stance, lead, rear, 0.8f);
      } else {
        b.punch(true, crossFist, null, lead, cross, 1.3f, 6,
            x -> x.impact(Move.Impact.LIGHT).forward(1.0f, 0.06f, 2, 0.06f).knockback(0.03f).hitstop(0));
        b.retract(crossBack, lead, rear, 0.8f);
      }
    }
    b.punch(true, bigFist, null, lead, big, 2.0f, 12,
        x -> x.impact(Move.Impact.HEAVY).forward(1.0f, 0.10f, 2, 0.08f).knockback(0.9f).hitstop(2));
    return b.hold(2).retract(crossBack, lead, rear, 2)
        .hold(1).recover(stance, lead, rear, 3).tell(1).build();
  }

  /**
   * Tiger: wind up deep with the hands chambered, then drive a single heavy
   * straight that throws a wave gate outward.
   */
  static List<Move> tiger() {
    Pose stance = stance();
    Bout.Guard lead = ArtBoxing.lead();
    Bout.Guard rear = ArtBoxing.rear();
    // Chamber deep behind the ribs before the drive.
    Pose wind = new Pose()
        .body(42, 16, 0).base(0, 3.4f, -0.4f, 30).feet(2.9f, 4.8f, -4.6f).head(-36, 6);
    Pose drive = new Pose()
        .body(-38, 18, 0).base(0, 2.7f, 1.2f, -22).feet(2.9f, 3.2f, -5.4f).head(32, 6).lift(1.2f, 0);
    Pose through = new Pose()
        .body(-42, 18, 0).base(0, 2.6f, 1.3f, -24).feet(2.9f, 3.0f, -5.6f).head(36, 6).lift(1.4f, 0);
    Pose settle = new Pose()
        .body(20, 8, 0).base(0, 2.0f, 0.3f, 12).feet(2.6f, 3.4f, -4.0f).head(-18, 6);
    Bout.Fist chamber = Bout.Fist.of(-0.20f, 1.02f, 0.06f, 0.05f, 0.12f, 0.99f, -0.30f, 0.92f, -0.18f);
    Bout.Fist fore = Bout.Fist.of(0.14f, 1.40f, 0.52f, -0.10f, 0.30f, 0.95f, 0.28f, 1.12f, 0.38f);
    Bout.Fist straight = Bout.Fist.of(-0.04f, 1.46f, 1.04f, 0.12f, 0.18f, 0.98f, -0.26f, 1.22f, 0.62f);
    // The wind keeps fore out in front while the rear fist chambers, and the straight keeps fore
    // as its other hand.
    return new Bout("art_finale_tiger", stance, lead, rear)
        .enter(3).hold(1)
        .to(wind, fore, chamber, 5, PoseScore.Ease.IN_OUT).event("charge", 0.5f, 0)
        .hold(3)
        .punch(true, straight, null, fore, drive, 2.5f, 14,
            x -> x.impact(Move.Impact.HEAVY).forward(1.0f, 0.10f, 2, 0.12f, 3, 0.06f).knockback(1.1f).hitstop(2))
        // The strike throws a wave gate outward, followed by a shock.
        .event("wave_gate", 0, 7.5f).event("shock", 4, 0)
        .hold(2).retract(through, lead, rear, 1.5f).hold(4)
        .retract(settle, lead, rear, 3)
        .recover(stance, lead, rear, 4).tell(6).build();
  }

  /**
   * Night Guy: a low crouch with wave gates flaring, a dash forward, then a
   * full spinning kick that hits HEAVY and flares another wave gate.
   */
  static List<Move> nightGuy() {
    Pose stance = stance();
    // Kick guards, so the settle hands back home.
    Bout.Guard lead = ArtKicks.lead();
    // Every to, retract and recover below passes these kick guards, including the final recover to
    // the boxing stance.
    Bout.Guard rear = ArtKicks.rear();
    // Squat with the torso dropping forward.
    Pose low = new Pose()
        .body(-6, 30, 0).base(0, 4.0f, 0.8f, 0).feet(2.6f, 4.6f, -4.6f).head(-2, -22);
    // The gather before the run: coil low, knees cocked, a runner about to explode.
    Pose dash = new Pose()
        .body(-4, 34, 0).base(0, 3.6f, 1.6f, 0).feet(2.4f, 4.2f, -5.6f).head(-2, -26);
    // The kick: kick leg raised high, trailing leg hung rear.
    Pose swing = new Pose()
        .body(-6, -4, 0).base(0, 1.7f, -0.6f, -6).feet(2.1f, -8.6f, -2.4f).head(4, 3).lift(10.4f, 0);
    // rside has no builder call, so it is set on the instance after construction; through eases it
    // from 3.2 to 3.0.
    swing.rside = 3.2f;
    // The follow-through after the spin.
    Pose through = new Pose()
        .body(-10, -4, 0).base(0, 1.7f, -0.6f, -8).feet(2.1f, -8.2f, -2.4f).head(8, 3).lift(10.0f, 0);
    through.rside = 3.0f;
    Pose planted = new Pose()
        .body(18, 6, 0).base(0, 1.5f, 0.3f, 9).feet(2.1f, 3.2f, -3.0f).head(-14, 4);
    // The forward values come in pairs keyed 1 to 6; the second of each peaks at 0.75 on keys 2
    // and 3, then falls to 0.20, so the push surges mid-spin and fades.
    return new Bout("art_finale_night_guy", stance, lead, rear)
        .enter(3).hold(1)
        // Squat forward; a wave gate flares and a shock crackles over the charge cue.
        .to(low, lead, rear, 4, PoseScore.Ease.OUT).event("gate_flare", 1, 0)
        .event("shock", 3.5f, 0).cue("kny_thunder_charge", 1, 1.15f).hold(2)
        // A dash-step that lays the silhouette low before the kick.
        .to(dash, lead, rear, 1.5f, PoseScore.Ease.IN)
        // A full turn spin kick; the HEAVY hit lands partway through the spin.
        .spinKick(true, swing, 6, -360.0f, 16,
            x -> x.impact(Move.Impact.HEAVY).fraction(NIGHT_GUY).burst(1.6f).knockback(1.4f)
                  .forward(1.0f, 0.55f, 2, 0.75f, 3, 0.75f, 4, 0.65f, 5, 0.45f, 6, 0.20f))
        // A shock and a second wave gate flare as the kick comes through.
        .event("shock", 5.5f, 0).event("gate_flare", 2, 0)
        .to(through, lead, rear, 1.0f, PoseScore.Ease.OUT)
        .retract(planted, lead, rear, 3).hold(4)
        .recover(stance, lead, rear, 4).tell(3).build();
  }

}
