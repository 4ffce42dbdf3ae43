/*
 * Checks the arm solvers against targets they can reach. Each wanted segment is taken from another
 * pose of the same body, so an exact solution exists. The solved pose is then measured back
 * through Rig.striker.
 */
package dev.ascendant.herobrine.core;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BladeIKTest {
    @Test
    void targetHoldsTheBladeRootWhereAskedAndAlongTheAskedDirection() {
        Pose guard = Techniques.swordGuard();
        // a blade ray the arm can hold, taken from another aim of the same body
        Rig.Segment want = Rig.striker(Arc.aim(guard, Arc.dir(-35f, 15f), -60f, 30f), Rig.HEROBRINE, Striker.WEAPON, true, 0f, 1f);
        Vector3f dir = new Vector3f(want.tip()).sub(want.root()).normalize();
        Pose solved = BladeIK.target(new BladeIK.Track(guard), guard, want.root(), dir, Rig.skeleton(guard, Rig.HEROBRINE, 0f, 1f)[4]);
        Rig.Segment got = Rig.striker(solved, Rig.HEROBRINE, Striker.WEAPON, true, 0f, 1f);
        // The root must match to within 1e-3, and the blade direction to within 0.005 radians.
        assertEquals(0f, got.root().distance(want.root()), 1e-3f);
        assertTrue(new Vector3f(got.tip()).sub(got.root()).angle(dir) < 0.005f, "blade direction");
        // The root must have moved more than 0.1 from the guard's root, so leaving the pose
        // unchanged cannot pass.
        assertTrue(got.root().distance(Rig.striker(guard, Rig.HEROBRINE, Striker.WEAPON, true, 0f, 1f).root()) > 0.1f);
        // Solving the blade leaves the left arm's packed values exactly as they were.
        assertArrayEquals(BladeIK.leftArm(guard), BladeIK.leftArm(solved));
    }

    @Test
    void fistSolveReachesItsTarget() {
        Pose stance = ArtBoxing.stance();
        Rig.Segment want = Rig.striker(stance.copy().right(-85f, 15f, 5f, -70f), Rig.HEROBRINE, Striker.FIST, true, 0f, 1f);
        Vector3f forearm = new Vector3f(want.tip()).sub(want.root()).normalize();
        Pose q = stance.copy();
        BladeIK.setArm(q, true, BladeIK.fist(q, BladeIK.arm(stance, true), true, want.tip(), forearm,
                new Vector3f(want.root()).add(0f, -0.2f, -0.1f)));
        Rig.Segment got = Rig.striker(q, Rig.HEROBRINE, Striker.FIST, true, 0f, 1f);
        assertEquals(0f, got.tip().distance(want.tip()), 1e-3f);
        assertTrue(new Vector3f(got.tip()).sub(got.root()).angle(forearm) < 0.01f, "forearm direction");
    }
}
