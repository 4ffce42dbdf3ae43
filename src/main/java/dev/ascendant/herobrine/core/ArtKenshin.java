/*
 * Builds the dragon flash: four cuts, each made of load, strike and follow steps, then a to step
 * and a stab lunge, recovering to ArtKenjutsu's chudan guard. Each Cut is shared by its own load,
 * strike and follow. All poses and blades are created fresh inside the method, and none of this
 * code keeps any state.
 */
package dev.ascendant.herobrine.core;

import java.util.List;

import org.joml.Vector3f;

/**
 * Kenshin — a flurry of four cuts from changing angles (the body turns with
 * each arc), finished by a lunging thrust.
 */
final class ArtKenshin {
    /**
     * The class holds only a static factory and is never instantiated.
     */
    private ArtKenshin() {}

    static List<Move> dragonFlash() {
        // The four first arguments are 0, 135, -45 and -135. riseRight and riseLeft differ only in
        // the signs of their first two values.
        Kata.Cut down = Kata.Cut.of(0, 0, 1.55f, 1.15f, 120, -45);
        Kata.Cut riseRight = Kata.Cut.of(135f, -0.20f, 1.15f, 1.15f, 100, -55);
        Kata.Cut downLeft = Kata.Cut.of(-45f, 0.15f, 1.45f, 1.15f, 105, -50);
        Kata.Cut riseLeft = Kata.Cut.of(-135f, 0.20f, 1.15f, 1.15f, 100, -55);

        // downRaise keeps chudan's feet (-2.6, 2.6), every later pose widens them to (-2.8, 2.8),
        // and lungeStance widens them further to (-3.4, 3.2).
        Pose downRaise = new Pose()
                .body(0, -7, 0)
                .base(0.0f, 0.5f, 0.7f, 0)
                .feet(1.7f, -2.6f, 2.6f)
                .head(0, -2);
        Pose downCutRight = new Pose()
                .body(-2, 12, 0)
                .base(0.0f, 1.5f, -1.6f, -2)
                .feet(1.7f, -2.8f, 2.8f)
                .head(0, -9);
        Pose downFollow = new Pose()
                .body(-2, 15, 0)
                .base(0.0f, 1.8f, -1.8f, -2)
                .feet(1.7f, -2.8f, 2.8f)
                .head(0, -11);
        // Each load pose stays close to the previous follow pose: riseRightLoad's base 1.9/-1.4
        // follows downFollow's 1.8/-1.8.
        Pose riseRightLoad = new Pose()
                .body(10, 14, 0)
                .base(-0.04f, 1.9f, -1.4f, 6)
                .feet(1.7f, -2.8f, 2.8f)
                .head(-8, -9);
        Pose riseRightCut = new Pose()
                .body(-14, 4, 0)
                .base(0.06f, 1.2f, -1.2f, -9)
                .feet(1.7f, -2.8f, 2.8f)
                .head(8, -4);
        Pose riseRightFollow = new Pose()
                .body(-22, -2, 0)
                .base(0.08f, 0.9f, -0.8f, -14)
                .feet(1.7f, -2.8f, 2.8f)
                .head(14, -2);
        Pose downLeftLoad = new Pose()
                .body(-20, -4, 0)
                .base(0.08f, 0.8f, -0.4f, -10)
                .feet(1.7f, -2.8f, 2.8f)
                .head(12, -3);
        Pose downLeftCut = new Pose()
                .body(16, 13, 2)
                .base(-0.10f, 1.7f, -1.8f, 11)
                .feet(1.7f, -2.8f, 2.8f)
                .head(-12, -10);
        Pose downLeftFollow = new Pose()
                .body(22, 16, 2)
                .base(-0.12f, 2.0f, -1.9f, 14)
                .feet(1.7f, -2.8f, 2.8f)
                .head(-16, -12);
        Pose riseLeftLoad = new Pose()
                .body(26, 15, 0)
                .base(-0.08f, 1.9f, -1.2f, 14)
                .feet(1.7f, -2.8f, 2.8f)
                .head(-18, -9);
        Pose riseLeftCut = new Pose()
                .body(-4, 3, 0)
                .base(0.02f, 1.2f, -1.2f, -2)
                .feet(1.7f, -2.8f, 2.8f)
                .head(4, -4);
        Pose riseLeftFollow = new Pose()
                .body(-10, -2, 0)
                .base(0.04f, 0.9f, -0.8f, -6)
                .feet(1.7f, -2.8f, 2.8f)
                .head(8, -2);

        // lungeStance is used by both the to step and the stab, so across the lunge only the blade
        // changes, from readyAngle to reverseAngle.
        Pose lungeStance = new Pose()
                .body(-4, 9, 0)
                .base(0.0f, 1.7f, -2.4f, -3)
                .feet(1.7f, -3.4f, 3.2f)
                .head(2, -7);

        // The two blades differ mainly in the third component of the first vector (0.30 to 0.86)
        // and of the third vector (0.04 to 0.52).
        Kata.Blade readyAngle = Kata.blade(new Vector3f(-0.12f, 1.20f, 0.30f),
                new Vector3f(0.06f, 0.10f, 1.0f),
                new Vector3f(-0.34f, 1.06f, 0.04f));
        Kata.Blade reverseAngle = Kata.blade(new Vector3f(-0.06f, 1.22f, 0.86f),
                new Vector3f(0.05f, 0.06f, 1.0f),
                new Vector3f(-0.30f, 1.10f, 0.52f));

        // The four strikes share identical settings: duration 1.5, value 5 and a lambda giving a
        // LIGHT impact, hitstop 1 and knockback 0.1. Only the first load takes 4.0, and the later
        // loads take 1.5. The stab switches to thrust with a HEAVY impact, reach 1.5, hitstop 2,
        // knockback 0.5 and three forward value pairs. The chain ends with tell(4) before build.
        return new Kata("art_kenshin_dragon", Kata.Grip.TWO_HAND, ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade())
                .enter(3)
                .load(down, downRaise, 4.0f, PoseScore.Ease.OUT)
                .strike(down, downCutRight, 1.5f, 5f,
                        b -> b.impact(Move.Impact.LIGHT).hitstop(1).knockback(0.1f))
                .follow(down, downFollow, 1.0f)
                .load(riseRight, riseRightLoad, 1.5f, PoseScore.Ease.IN_OUT)
                .strike(riseRight, riseRightCut, 1.5f, 5f,
                        b -> b.impact(Move.Impact.LIGHT).hitstop(1).knockback(0.1f))
                .follow(riseRight, riseRightFollow, 1.0f)
                .load(downLeft, downLeftLoad, 1.5f, PoseScore.Ease.IN_OUT)
                .strike(downLeft, downLeftCut, 1.5f, 5f,
                        b -> b.impact(Move.Impact.LIGHT).hitstop(1).knockback(0.1f))
                .follow(downLeft, downLeftFollow, 1.0f)
                .load(riseLeft, riseLeftLoad, 1.5f, PoseScore.Ease.IN_OUT)
                .strike(riseLeft, riseLeftCut, 1.5f, 5f,
                        b -> b.impact(Move.Impact.LIGHT).hitstop(1).knockback(0.1f))
                .follow(riseLeft, riseLeftFollow, 1.0f)
                // Closing lunge: chamber the blade, then drive the thrust forward.
                .to(lungeStance, readyAngle, 2.0f, PoseScore.Ease.IN_OUT)
                .stab(lungeStance, reverseAngle, 2.0f, 10.0f,
                        b -> b.thrust()
                                .impact(Move.Impact.HEAVY)
                                .reach(1.5f)
                                .hitstop(2)
                                .knockback(0.5f)
                                .forward(1.0f, 0.1f,
                                        2.0f, 0.1f,
                                        3.0f, 0.06f))
                .hold(7)
                .recover(ArtKenjutsu.chudan(), ArtKenjutsu.chudanBlade(), 8)
                .tell(4)
                .build();
    }
}
