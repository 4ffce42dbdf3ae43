package dev.ascendant.herobrine.core;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Re-solves a blade's roll inside a window so its edge faces the motion of the cut point.
 *  For each sampled tick inside the window the cut point's velocity is taken by finite
 *  difference, the body's spin is added when given, the component along the blade is
 *  removed, and the roll is turned so the edge points along what remains.
 *
 *  Before the window the roll eases in from the authored value, after it the roll eases
 *  back out to the authored value. */
public final class BladeEdge {

    private static final int SAMPLES_PER_TICK = 64;

    /** Cut point along the blade, as a fraction from root to tip. */
    public static final float CUT_POINT = 0.72f;

    private BladeEdge() {}

    /** Dresses one blade's roll over the window [from, to]. */
    public static PoseScore align(PoseScore score, int end, float from, float to, boolean right) {
        return align(score, end, from, to, right, 0f);
    }

    /** The ease into the window starts at {@code prepareFrom}, but no earlier than one tick
     *  before {@code from}. */
    public static PoseScore align(PoseScore score, int end, float from, float to, boolean right,
                                  float prepareFrom) {
        return align(score, end, from, to, right, prepareFrom, new float[0]);
    }

    /** {@code spin} holds the body's turn per tick in degrees; it is added to the cut
     *  point's motion. */
    public static PoseScore align(PoseScore score, int end, float from, float to, boolean right,
                                  float prepareFrom, float[] spin) {
        score.seal();
        if (from < 0 || to < from || end <= 0) return score;
        float duration = Math.min(end, score.end());
        // One fit sample per 1/64 tick, at least one. A 10-tick score gives n = 640 and 641
        // entries in fit.
        int n = Math.max(1, (int) Math.ceil(duration * SAMPLES_PER_TICK));
        float[] fit = new float[n + 1];
        // The window ends become sample indices clamped to [0, n], with finish never before start.
        // A window from 2 in a 10-tick score gives start = 128.
        int start = Math.min(n, Math.max(0, Math.round(from / duration * n)));
        int finish = Math.min(n, Math.max(start, Math.round(to / duration * n)));
        // Seeded from the authored roll at the window's start, so the first solved roll folds to
        // within 90 degrees of it.
        float carry = value(score.at(from), right);
        float prepFrom = Math.max(prepareFrom, Math.max(0f, from - 1f));
        for (int i = start; i <= finish; i++) {
            float t = duration * i / n;
            Pose sampled = score.at(t);
            Rig.BladeFrame frame = Rig.bladeFrame(sampled, Rig.HEROBRINE, right, 0f, 1f);
            // A central difference over two sample steps. Where it is clamped at the score's ends
            // it becomes one-sided.
            float t0 = Math.max(0f, t - 1f / SAMPLES_PER_TICK);
            float t1 = Math.min(score.end(), t + 1f / SAMPLES_PER_TICK);
            Vector3f velocity = new Vector3f(point(score.at(t1), right)).sub(point(score.at(t0), right));
            if (spin.length > 0) {
                // A sample at t in (k - 1, k] reads spin[k], with k clamped to the array.
                int k = Math.max(0, Math.min(spin.length - 1, (int) Math.ceil(t)));
                // Scaled by the same time step as the finite difference, so both terms share
                // units.
                float turn = (float) Math.toRadians(spin[k]) * (t1 - t0);
                Vector3f cut = point(score.at(t), right);
                velocity.add(-turn * cut.z, 0f, turn * cut.x);
            }
            // Drops the motion along the blade, since only the part across it can steer the edge.
            velocity.fma(-velocity.dot(frame.direction()), frame.direction());
            // Shift by half turns so the roll stays within 90 degrees of the previous sample.
            float roll = carry;
            // A near-still sample keeps the previous roll rather than taking the angle of a
            // vanishing vector.
            if (velocity.lengthSquared() > 1.0e-8f) {
                velocity.normalize();
                // The signed angle from the current edge to the motion, about the blade axis. It
                // is added to the authored roll.
                float sin = frame.direction().dot(new Vector3f(frame.edge()).cross(velocity));
                float cos = frame.edge().dot(velocity);
                roll = value(sampled, right) + (float) Math.toDegrees(Math.atan2(sin, cos));
                while (roll - carry > 90f) roll -= 180f;
                while (roll - carry < -90f) roll += 180f;
                carry = roll;
            }
            fit[i] = roll;
        }
        for (int i = 0; i < start; i++) {
            float t = duration * i / n;
            // The weight is 0 up to prepFrom and 1 at from. The 0.001 floor keeps the divide
            // finite when the two meet.
            float w = smooth((t - prepFrom) / Math.max(0.001f, from - prepFrom));
            fit[i] = Mth.lerp(w, value(score.at(t), right), fit[start]);
        }
        for (int i = finish + 1; i <= n; i++) {
            float t = duration * i / n;
            float w = smooth((t - to) / Math.max(0.001f, duration - to));
            fit[i] = Mth.lerp(w, fit[finish], value(score.at(t), right));
        }
        // The ends keep the authored roll so the overlay adds no seam there.
        fit[0] = value(score.at(0f), right);
        // When the window runs to the end, the last sample keeps the aligned roll.
        if (duration > to) fit[n] = value(score.at(duration), right);
        return PoseScore.overlay(score, (t, pose) -> {
            if (t < 0 || t > duration) return pose;
            float k = Mth.clamp(t / duration * n, 0f, n);
            // Capped at n - 1 so i + 1 stays valid at t = duration.
            int i = Math.min(n - 1, (int) k);
            float roll = Mth.lerp(k - i, fit[i], fit[i + 1]);
            if (right) pose.rbladeRoll = roll; else pose.lbladeRoll = roll;
            return pose;
        });
    }

    /** The blade's cut point: {@link #CUT_POINT} of the way from root to tip. */
    private static Vector3f point(Pose pose, boolean right) {
        Rig.BladeFrame frame = Rig.bladeFrame(pose, Rig.HEROBRINE, right, 0f, 1f);
        return new Vector3f(frame.root()).lerp(frame.tip(), CUT_POINT);
    }

    private static float value(Pose pose, boolean right) {
        return right ? pose.rbladeRoll : pose.lbladeRoll;
    }

    /** Clamped smoothstep. */
    private static float smooth(float u) {
        u = Mth.clamp(u, 0f, 1f);
        return u * u * (3f - 2f * u);
    }
}
