/*
 * Builds sword moves by chaining Kata builder steps over Pose and Kata.Blade values, returning
 * either a list of Move or a single Move. Each method creates its own cuts, poses and blades, then
 * calls the chain in a fixed order: enter, load and optional coil, strike, follow, holds, recover,
 * then tell or perilous before build, or buildStance when one Move is returned. chudan and
 * chudanBlade provide the guard that most moves start from and recover to, and ArtKenshin reuses
 * them. sovereignDecree writes the shared static decreeContact partway through its chain.
 */
package dev.ascendant.herobrine.core;

import java.util.List;

import org.joml.Vector3f;

/**
 * Kenjutsu — sword moves composed declaratively as {@link Kata} keyframe
 * sequences of poses and blade placements.
 */
final class ArtKenjutsu {
    /** Tick of the decree's strike contact, recorded while composing the move. */
    static int decreeContact;

    /**
     * The class holds only static factories and is never instantiated.
     */
    private ArtKenjutsu() {}

    /* ---- CHUDAN — the guard: blade held in front ------------------------ */

    static Pose chudan() {
        // Builds a new Pose on every call, so each Kata constructor and each recover step gets its
        // own instance. Its feet values (1.7, -2.6, 2.6) are the ones every pose in this class's
        // three list-returning moves also uses.
        return new Pose()
                .body(-3, 3, 0)
                .base(0, 0.7f, 0.10f, -3)
                .feet(1.7f, -2.6f, 2.6f)
                .head(3, -2.0f)
                .left(-35, 8, -8, -45);
    }

    /**
     * Like chudan, this creates new Vector3f objects on each call, so no blade vectors are shared
     * between moves.
     */
    static Kata.Blade chudanBlade() {
        return Kata.blade(new Vector3f(-0.05f, 1.02f, 0.44f),
                new Vector3f(0.06f, 0.42f, 1.0f),
                new Vector3f(-0.30f, 0.98f, 0.20f));
    }

    /**
     * KESA GAESHI: diagonal kesa cut, then an immediate gyaku-kesa cut back
     * that rises high. The body turns with every sweep.
     */
    static List<Move> kesaGaeshi() {
        // The two cuts' first arguments, 45 and -135, differ by 180. Each cut is passed to every
        // load, coil, strike and follow step of its own half of the chain, so changing a cut
        // changes that whole half.
        Kata.Cut kesa = Kata.Cut.of(45f, -0.12f, 1.42f, 1.12f, 118, -72);
        Kata.Cut gyaku = Kata.Cut.of(-135f, 0.10f, 1.08f, 1.12f, 62, -88);
        // All seven poses keep chudan's feet values and set no left-arm values, so through this
        // move only body, base and head change.
        Pose kesaRaise = new Pose()
                .body(20, -5, 0)
                .base(-0.08f, 0.5f, 0.7f, 10)
                .feet(1.7f, -2.6f, 2.6f)
                .head(-12, -4);
        Pose kesaCoil = new Pose()
                .body(25, -6, 0)
                .base(-0.1f, 0.6f, 0.9f, 13)
                .feet(1.7f, -2.6f, 2.6f)
                .head(-15, -4);
        Pose kesaContact = new Pose()
                .body(-16, 13, -2)
                .base(0.1f, 1.7f, -1.8f, -11)
                .feet(1.7f, -2.6f, 2.6f)
                .head(12, -11);
        Pose kesaFollow = new Pose()
                .body(-26, 17, -3)
                .base(0.14f, 2.1f, -2.0f, -15)
                .feet(1.7f, -2.6f, 2.6f)
                .head(16, -13);
        Pose gyakuCatch = new Pose()
                .body(-28, 16, -3)
                .base(0.14f, 2.2f, -1.9f, -16)
                .feet(1.7f, -2.6f, 2.6f)
                .head(16, -12);
        Pose gyakuDrive = new Pose()
                .body(8, 7, 1)
                .base(-0.04f, 1.5f, -1.2f, 6)
                .feet(1.7f, -2.6f, 2.6f)
                .head(-4, -6);
        Pose gyakuHigh = new Pose()
                .body(22, 0, 2)
                .base(-0.1f, 1.0f, -0.6f, 13)
                .feet(1.7f, -2.6f, 2.6f)
                .head(-12, -2);

        // The kesa half has load, coil and strike, while the gyaku half goes straight from load to
        // strike. Its strike value is 8.0 against kesa's 9.0. The two hold steps split the cuts
        // and leave a gap before recover, and the chain ends with tell(6).
        return new Kata("art_kenjutsu_kesa", Kata.Grip.TWO_HAND, chudan(), chudanBlade())
                .enter(3)
                .load(kesa, kesaRaise, 5, PoseScore.Ease.OUT)
                .coil(kesa, kesaCoil, 6, 2)       // turn hips, blade paused before the cut
                .strike(kesa, kesaContact, 2.5f, 9.0f)
                .follow(kesa, kesaFollow, 2.5f)
                .hold(2)                          // pause before the return cut
                .load(gyaku, gyakuCatch, 2.5f, PoseScore.Ease.IN_OUT)
                .strike(gyaku, gyakuDrive, 2.5f, 8.0f)
                .follow(gyaku, gyakuHigh, 2.5f)
                .hold(6)                          // open window after both cuts
                .recover(chudan(), chudanBlade(), 7)
                .tell(6)
                .build();
    }

    /* ---- SHOMEN — straight overhead heavy cut --------------------------- */

    static List<Move> shomen() {
        // This Cut matches the one in sovereignDecree argument for argument, so editing one leaves
        // the two moves out of step.
        Kata.Cut men = Kata.Cut.of(0, 0, 1.62f, 1.12f, 142, -48);
        // shomenRaise and shomenHold differ only slightly: body -6 to -7 and base 0.5/0.7 to
        // 0.55/0.85.
        Pose shomenRaise = new Pose()
                .body(0, -6, 0)
                .base(0.0f, 0.5f, 0.7f, 0)
                .feet(1.7f, -2.6f, 2.6f)
                .head(0, -2);
        Pose shomenHold = new Pose()
                .body(0, -7, 0)
                .base(0.0f, 0.55f, 0.85f, 0)
                .feet(1.7f, -2.6f, 2.6f)
                .head(0, -2);
        Pose shomenContact = new Pose()
                .body(-2, 12, 0)
                .base(0.0f, 1.5f, -1.6f, -2)
                .feet(1.7f, -2.6f, 2.6f)
                .head(0, -10);
        Pose shomenFollow = new Pose()
                .body(-2, 15, 0)
                .base(0.0f, 1.8f, -1.8f, -2)
                .feet(1.7f, -2.6f, 2.6f)
                .head(0, -12);

        // Unlike kesaGaeshi, the strike passes a builder lambda that sets heavy, a HEAVY impact,
        // knockback 0.6, shieldDamage 40 and hitstop 4. The chain ends with perilous(11) instead
        // of tell.
        return new Kata("art_kenjutsu_shomen", Kata.Grip.TWO_HAND, chudan(), chudanBlade())
                .enter(3)
                .load(men, shomenRaise, 7, PoseScore.Ease.OUT)
                .coil(men, shomenHold, 8, 5)
                .strike(men, shomenContact, 2.5f, 14.0f,
                        b -> b.heavy().impact(Move.Impact.HEAVY).knockback(0.6f).shieldDamage(40).hitstop(4))
                .follow(men, shomenFollow, 2.5f)
                .hold(8)
                .recover(chudan(), chudanBlade(), 8)
                .perilous(11)
                .build();
    }

    /* ---- NUKITSUKE — draw and cut in one motion ------------------------- */

    static List<Move> nukitsuke() {
        // The draw cut's first argument is -90. The finisher uses 0, the same as shomen's men,
        // with slightly different remaining values.
        Kata.Cut draw = Kata.Cut.of(-90f, 0.02f, 1.52f, 1.10f, 150, -62);
        // Two-hand downward finisher after the draw.
        Kata.Cut down = Kata.Cut.of(0, 0, 1.55f, 1.12f, 135, -55);

        // sunHidden and hipAngle are passed to the constructor in place of chudan, so this move
        // starts from its own stance. Every pose in the draw half sets left-arm values, which
        // change at each step.
        Pose sunHidden = new Pose()
                .body(-28, 4, 0)
                .base(0.05f, 0.9f, 0.2f, -16)
                .feet(1.7f, -2.6f, 2.6f)
                .head(26, -3)
                .left(-12, -6, -18, -30);
        Kata.Blade hipAngle = Kata.blade(new Vector3f(0.20f, 0.95f, 0.20f),
                new Vector3f(0.10f, -0.10f, -1.0f),
                new Vector3f(-0.20f, 1.0f, -0.05f));
        Pose drawStart = new Pose()
                .body(-8, 6, 0)
                .base(0.02f, 1.0f, -0.3f, -6)
                .feet(1.7f, -2.6f, 2.6f)
                .head(8, -4)
                .left(-30, -4, -14, -40);
        Kata.Blade clearedAngle = Kata.blade(new Vector3f(0.02f, 1.08f, 0.60f),
                new Vector3f(0.50f, -0.08f, -0.86f),
                new Vector3f(-0.22f, 1.05f, 0.25f));
        Pose drawEnd = new Pose()
                .body(28, 6, 0)
                .base(-0.05f, 1.1f, -0.9f, 18)
                .feet(1.7f, -2.6f, 2.6f)
                .head(-26, -5)
                .left(20, -10, -30, -20);
        Pose drawFollow = new Pose()
                .body(34, 6, 0)
                .base(-0.06f, 1.1f, -1.0f, 21)
                .feet(1.7f, -2.6f, 2.6f)
                .head(-30, -5)
                .left(25, -12, -32, -18);
        // Finisher from the drawn two-hand grip: raise, then cut down.
        Pose chudanRaise = new Pose()
                .body(4, -5, 0)
                .base(0.0f, 0.7f, 0.3f, 2)
                .feet(1.7f, -2.6f, 2.6f)
                .head(-3, -2);
        Pose chudanContact = new Pose()
                .body(-2, 11, 0)
                .base(0.0f, 1.5f, -1.5f, -2)
                .feet(1.7f, -2.6f, 2.6f)
                .head(0, -9);
        Pose chudanFollow = new Pose()
                .body(-2, 14, 0)
                .base(0.0f, 1.7f, -1.7f, -2)
                .feet(1.7f, -2.6f, 2.6f)
                .head(0, -11);

        // Built with ONE_HAND, then grip(TWO_HAND) is placed after the draw's follow and hold and
        // before the finisher's load. cue("sword_draw") sits between the sheathed hold and the to
        // step that moves the blade from hipAngle to clearedAngle. The finisher's strike lambda
        // sets only a HEAVY impact.
        return new Kata("art_kenjutsu_nukitsuke", Kata.Grip.ONE_HAND, sunHidden, hipAngle)
                .enter(3)
                .hold(3)                          // wait with the blade sheathed
                .cue("sword_draw")
                .to(drawStart, clearedAngle, 2.0f, PoseScore.Ease.IN) // blade rises from hip and clears sheath
                .strike(draw, drawEnd, 2.0f, 9.0f)
                .follow(draw, drawFollow, 2.0f)
                .hold(2)
                .grip(Kata.Grip.TWO_HAND)
                .load(down, chudanRaise, 4.0f, PoseScore.Ease.OUT)
                .hold(1)
                .strike(down, chudanContact, 2.5f, 11.0f, b -> b.impact(Move.Impact.HEAVY))
                .follow(down, chudanFollow, 2.5f)
                .hold(7)
                .recover(chudan(), chudanBlade(), 8)
                .tell(4)
                .build();
    }

    /**
     * SOVEREIGN PARRY: turn into the blow with the blade raised across, hold,
     * then return to the stand. Built as a stance move.
     */
    static Move sovereignParry() {
        // stand and sideLow are both the constructor's start and the recover target, so the parry
        // ends on the values it began with. The feet (1.9, -2.2, 2.4) differ from chudan's.
        Pose stand = new Pose()
                .body(-4, 2, 0)
                .base(0.0f, 0.6f, 0.0f, -3)
                .feet(1.9f, -2.2f, 2.4f)
                .head(4, -1)
                .left(-8, -6, -14, -12);
        Kata.Blade sideLow = Kata.blade(new Vector3f(-0.30f, 0.95f, 0.30f),
                new Vector3f(-0.15f, -0.35f, 1.0f),
                new Vector3f(-0.38f, 1.05f, 0.05f));
        Pose turn = new Pose()
                .body(16, 3, 0)
                .base(0.0f, 0.8f, 0.1f, 8)
                .feet(1.9f, -2.2f, 2.4f)
                .head(-14, -2)
                .left(-6, -6, -14, -12);
        Kata.Blade sideHigh = Kata.blade(new Vector3f(-0.12f, 1.30f, 0.50f),
                new Vector3f(-0.18f, 0.97f, 0.15f),
                new Vector3f(-0.38f, 1.08f, 0.22f));

        // There is no strike step, only to, hold and recover. buildStance(1, 5) returns one Move
        // instead of a list.
        return new Kata("art_sovereign_parry", Kata.Grip.ONE_HAND, stand, sideLow)
                .enter(1)
                .to(turn, sideHigh, 1.5f, PoseScore.Ease.OUT)
                .hold(3)
                .recover(stand, sideLow, 4)
                .buildStance(1, 5);
    }

    /**
     * Sovereign's Decree reuses shomen's cut with a longer windup and a long
     * open hold. The strike's contact tick is recorded in {@link #decreeContact}
     * while the move is composed.
     */
    static Move sovereignDecree() {
        // The cut and all four poses repeat shomen's values exactly. The differences are all in
        // the chain: enter 2, load 9, coil(9, 10), hold 12 and recover 9.
        Kata.Cut men = Kata.Cut.of(0, 0, 1.62f, 1.12f, 142, -48);
        Pose shomenRaise = new Pose()
                .body(0, -6, 0)
                .base(0.0f, 0.5f, 0.7f, 0)
                .feet(1.7f, -2.6f, 2.6f)
                .head(0, -2);
        Pose shomenHold = new Pose()
                .body(0, -7, 0)
                .base(0.0f, 0.55f, 0.85f, 0)
                .feet(1.7f, -2.6f, 2.6f)
                .head(0, -2);
        Pose shomenContact = new Pose()
                .body(-2, 12, 0)
                .base(0.0f, 1.5f, -1.6f, -2)
                .feet(1.7f, -2.6f, 2.6f)
                .head(0, -10);
        Pose shomenFollow = new Pose()
                .body(-2, 15, 0)
                .base(0.0f, 1.8f, -1.8f, -2)
                .feet(1.7f, -2.6f, 2.6f)
                .head(0, -12);

        // The chain stops after strike and is stored in kata, so its length can be read at that
        // point before the remaining steps are added.
        Kata kata = new Kata("art_sovereign_decree", Kata.Grip.TWO_HAND, chudan(), chudanBlade())
                .enter(2)
                .load(men, shomenRaise, 9, PoseScore.Ease.OUT) // shomen raise
                .coil(men, shomenHold, 9, 10)       // shomen coil
                .strike(men, shomenContact, 2.5f, 14.0f);
        // kata.length() is read right after the strike step, reduced by 0.2 and rounded up to an
        // int. For example, 27.5 gives ceil(27.3) = 28 and 27.0 gives ceil(26.8) = 27. The field
        // keeps its default 0 until this method runs, and each call overwrites it.
        decreeContact = (int) Math.ceil(kata.length() - 0.2f);

        // The remaining steps continue on the same kata object whose length was just read.
        // buildStance(0, -1) returns a single Move.
        return kata
                .follow(men, shomenFollow, 2.5f)   // shomen follow-through
                .hold(12)
                .recover(chudan(), chudanBlade(), 9)
                .buildStance(0, -1);
    }
}
