/*
 * Checks Pose blending, extrapolation and mirroring on small hand-built poses.
 */
package dev.ascendant.herobrine.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PoseTest {
    @Test
    void blendIsClampedAndBeyondExtrapolates() {
        Pose from = new Pose().right(10f, 0f, 0f, 20f);
        Pose to = new Pose().right(30f, 0f, 0f, 60f);
        // Halfway from rx 10 to 30 gives 20; at t = 2, blend clamps to the target pose.
        assertEquals(20f, Pose.blend(from, to, 0.5f).rx, 1e-5f);
        assertArrayEquals(to.pack(), Pose.blend(from, to, 2f).pack(), 1e-5f);
        // beyond at 0.5 gives 40, that is 30 + 0.5 × (30 − 10).
        assertEquals(40f, Pose.beyond(from, to, 0.5f).rx, 1e-5f);
    }

    @Test
    void mirrorSwapsSidesAndTwiceRestores() {
        Pose pose = new Pose().body(15f, 5f, -3f).right(-40f, 12f, 8f, 30f).left(10f, -5f, 2f, 5f)
                .rightWrist(20f, -7f).base(0.2f, 0.3f, 0.1f, 9f);
        Pose mirrored = pose.mirror();
        // Mirroring moves right-arm values to the left arm and negates ry, by and x; mirroring
        // twice restores every packed value.
        assertEquals(pose.rx, mirrored.lx);
        assertEquals(-pose.ry, mirrored.ly);
        assertEquals(-pose.by, mirrored.by);
        assertEquals(-pose.x, mirrored.x);
        assertArrayEquals(pose.pack(), mirrored.mirror().pack(), 1e-6f);
    }
}
