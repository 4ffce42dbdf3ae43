package dev.ascendant.herobrine.core;

import java.util.List;

/** Judo moves: the gripping stance and the carrying throw. */
final class ArtJudo {
  private ArtJudo() {}

  /** Gripping stance: feet side by side, hands at the lapels. */
  static Pose stance() {
    // The two last feet values are equal and opposite (-2.2 and 2.2), unlike the staggered boxing
    // poses.
    return new Pose()
        .body(6, 8, 0).base(0, 2.4f, 0.2f, 3)
        .feet(2.9f, -2.2f, 2.2f).head(-4, 6);
  }

  /**
   * lapelL and lapelR are near mirrors but not exact: the second and eighth values differ by 0.06
   * beyond the sign flips.
   */
  private static Bout.Hold lapelL() { return Bout.Guard.of(0.24f, -0.20f, 0.52f, -0.3f, 0.1f, 0.94f, 0.44f, -0.34f, 0.3f); }
  private static Bout.Hold lapelR() { return Bout.Guard.of(-0.24f, -0.14f, 0.52f, 0.3f, 0.1f, 0.94f, -0.44f, -0.28f, 0.3f); }

  // ─── carrying throw ──────────────────────────────────────────────────────

  /**
   * Carrying throw: seize the lapels, dip under the opponent, lift them
   * overhead in stages, then fold the trunk forward to slam them to the floor.
   */
  static List<Move> carryingThrow() {
    Pose stance = stance();
    // Sink low with the entry clutch in the lapels.
    Pose seize = new Pose()
        .body(2, 12, 0).base(0, 2.8f, -0.6f, 0).feet(2.9f, -3.0f, 2.4f).head(0, 8);
    Pose under = new Pose()
        .body(0, 22, 0).base(0, 4.6f, -0.2f, 0).feet(2.9f, -2.4f, 2.4f).head(0, 14);
    // chestL/R, overheadL/R and floorL/R are exact mirrors; only the first, fourth and seventh
    // values change sign.
    Bout.Hold chestL = Bout.Guard.of(0.16f, -0.52f, 0.40f, -0.10f, 0.3f, 0.95f, 0.36f, -0.4f, 0.1f);
    Bout.Hold chestR = Bout.Guard.of(-0.16f, -0.52f, 0.40f, 0.10f, 0.3f, 0.95f, -0.36f, -0.4f, 0.1f);
    // Rise to a near-neutral stance for the lift; arms go overhead.
    Pose rising = new Pose()
        .body(0, -2, 0).base(0, 1.2f, 0.2f, 0).feet(2.9f, -2.4f, 2.4f).head(0, -2);
    Bout.Hold overheadL = Bout.Guard.of(0.18f, 0.50f, 0.34f, -0.08f, 0.96f, 0.26f, 0.38f, 0.3f, 0.1f);
    Bout.Hold overheadR = Bout.Guard.of(-0.18f, 0.50f, 0.34f, 0.08f, 0.96f, 0.26f, -0.38f, 0.3f, 0.1f);
    Pose reach = new Pose()
        .body(0, -10, 0).base(0, 0.5f, 0.4f, 0).feet(2.9f, -2.4f, 2.4f).head(0, -6);
    // Fold down to the slam: arms swing low to the floor.
    Pose fold = new Pose()
        .body(0, 34, 0).base(0, 3.4f, -1.4f, 0).feet(2.9f, -3.6f, 2.6f).head(0, 22);
    Bout.Hold floorL = Bout.Guard.of(0.18f, -0.82f, 0.74f, -0.06f, -0.50f, 0.86f, 0.36f, -0.6f, 0.3f);
    Bout.Hold floorR = Bout.Guard.of(-0.18f, -0.82f, 0.74f, 0.06f, -0.50f, 0.86f, -0.36f, -0.6f, 0.3f);
    // The Bout starts from the judo stance and lapel holds instead of the boxing guards.
    Bout b = new Bout("art_judo_carry", stance, lapelL(), lapelR())
        .enter(3).hold(1);
    // The chain's result is dropped, so this relies on each call recording onto b itself.
    b.to(seize, lapelL(), lapelR(), 3, PoseScore.Ease.OUT).event("seize", 1, 0.85f).hold(1)
        .to(under, chestL, chestR, 3, PoseScore.Ease.IN_OUT).event("carry", 1, 0.8f).hold(0.5f)
        .event("carry", 1, 0.78f)
        .to(rising, overheadL, overheadR, 3, PoseScore.Ease.OUT)
        .event("carry", 1.7f, 0.7f).hold(0.5f).event("carry", 2.1f, 0.6f).hold(0.5f).event("carry", 2.4f, 0.5f)
        .to(reach, overheadL, overheadR, 1.5f, PoseScore.Ease.OUT).event("carry", 2.55f, 0.45f).hold(1)
        .event("carry", 2.5f, 0.46f)
        .to(fold, floorL, floorR, 2, PoseScore.Ease.IN)
        .event("carry", 1.2f, 0.9f).hold(0.5f)
        .event("slam", 11, 1.0f).hold(6)
        .recover(stance, lapelL(), lapelR(), 8).tell(2);
    return List.of(b.buildStance());
  }

}
