/*
 * Checks the joint positions that Rig.skeleton builds from a Pose, and the blade segment from
 * Rig.striker. A rest pose stands upright with index 11 at height zero, and raising the right arm
 * puts the hand level with the shoulder and ahead of the body. The blade's root and tip land on
 * skeleton points 15 and 16, and a yaw of 90 turns the body about the vertical axis.
 */
package dev.ascendant.herobrine.core;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RigTest {
    @Test
    void raisedArmPointsTheHandForwardAtShoulderHeight() {
        Vector3f[] rest = Rig.skeleton(new Pose(), Rig.HEROBRINE, 0f, 1f);
        Vector3f[] raised = Rig.skeleton(new Pose().right(-90f, 0f, 0f, 0f), Rig.HEROBRINE, 0f, 1f);
        // rShoulder 3, rHand 5; feet stand on the ground and the head is on top.
        assertTrue(rest[2].y > rest[1].y && rest[1].y > rest[0].y);
        assertEquals(0f, rest[11].y, 0.01f);
        assertEquals(rest[3].y, raised[5].y, 1e-3f);
        assertTrue(raised[5].z > 0.5f, "hand ahead of the body: " + raised[5]);
    }

    @Test
    void skeletonBladeIsTheRightHandStrikerAndTurnsWithYaw() {
        Pose pose = new Pose().right(-60f, 10f, 0f, 20f);
        Rig.Segment blade = Rig.striker(pose, Rig.HEROBRINE, Striker.WEAPON, true, 0f, 1f);
        Vector3f[] bones = Rig.skeleton(pose, Rig.HEROBRINE, 0f, 1f);
        assertEquals(0f, blade.root().distance(bones[15]), 1e-5f);
        assertEquals(0f, blade.tip().distance(bones[16]), 1e-5f);
        // A 90 degree yaw carries the rest hand's x offset onto z and keeps its distance from the
        // origin, so rest.x must equal turned.z.
        Vector3f turned = Rig.skeleton(new Pose(), Rig.HEROBRINE, 90f, 1f)[5];
        Vector3f rest = Rig.skeleton(new Pose(), Rig.HEROBRINE, 0f, 1f)[5];
        assertEquals(rest.length(), turned.length(), 1e-4f);
        assertEquals(rest.x, turned.z, 1e-4f);
    }
}
