package dev.ascendant.herobrine.core;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Spherical-linear sword routing. Instead of blending two aim poses axis by
 * axis, the aim is interpolated as a direction on the unit sphere (slerp), so
 * the tip travels the short geodesic between aims.
 *
 * It emits a dense run of keys into a {@link PoseScore}, which then plays
 * through them.
 */
public final class Arc {

    private Arc() {}

    /** A sword direction: yaw (around +Y, 0 = +Z) and pitch (+X, 0 = level, <0 up). */
    public record Dir(float yaw, float pitch) {

        /**
         * Yaw 0 with pitch 0 gives (0,0,1). Pitch is negated into y, so pitch -90 points straight
         * up at (0,1,0), and yaw 90 with pitch 0 gives (1,0,0).
         */
        Vector3f vector() {
            double y = Math.toRadians(yaw);
            double p = Math.toRadians(pitch);
            return new Vector3f((float) (Math.sin(y) * Math.cos(p)),
                    (float) -Math.sin(p),
                    (float) (Math.cos(y) * Math.cos(p)));
        }

        static Dir of(Vector3f v) {
            // Works on a copy, so the caller's vector is left unnormalized. y is clamped because
            // rounding after normalizing can push it just past 1, and asin would then return NaN.
            // Straight up or down has x = z = 0, so the yaw comes back as 0.
            v = new Vector3f(v).normalize();
            return new Dir((float) Math.toDegrees(Math.atan2(v.x, v.z)),
                    (float) -Math.toDegrees(Math.asin(Math.max(-1F, Math.min(1F, v.y)))));
        }
    }

    public static Dir dir(float yaw, float pitch) {
        return new Dir(yaw, pitch);
    }

    // -- the path the blade travels -------------------------------------------

    /**
     * The aim direction at {@code p}: with a {@code via} the path runs
     * {@code from} to {@code via} to {@code to}, the two legs sharing {@code p}
     * in proportion to their arc lengths; without one ({@code via} null) it is a
     * single arc from {@code from} to {@code to}.
     */
    public static Dir along(Dir from, @Nullable Dir via, Dir to, float p) {
        if (via == null) return slerp(from, to, p);
        float a = angle(from, via);
        float b = angle(via, to);
        // Gives each leg a share of p equal to its share of the total arc. For example, 30° to via
        // and 90° on to the end gives split 0.25, so via is reached at p = 0.25. The 1e-4 floor
        // keeps a path of zero length (all three aims equal) from dividing by zero.
        float split = a / Math.max(1e-4F, a + b);      // by arc length — even sweep speed
        return p <= split
                ? slerp(from, via, p / Math.max(1e-4F, split))
                : slerp(via, to, (p - split) / Math.max(1e-4F, 1F - split));
    }

    private static float angle(Dir a, Dir b) {
        return a.vector().angle(b.vector());   // the arc between aims
    }

    /** Spherical-linear interpolation — the short geodesic between two aims. */
    private static Dir slerp(Dir a, Dir b, float t) {
        Vector3f va = a.vector();
        Vector3f vb = b.vector();
        float omega = va.angle(vb);
        // sin(omega) is near zero here and would blow up the weights, so nearly equal aims return
        // a unchanged.
        if (omega < 1e-4F) return a;
        // Nearly opposite aims have no single short arc, so the path turns through a direction
        // square to a, forward where it can and else up, instead of dividing by sin(omega).
        if (omega > (float) Math.PI - 1e-3F) return Dir.of(turnAside(va, t * omega));
        float s = (float) Math.sin(omega);
        // At t = 0 the weights are 1 and 0, and at t = 1 they are 0 and 1, so the ends land
        // exactly on a and b.
        float wa = (float) Math.sin((1F - t) * omega) / s;
        float wb = (float) Math.sin(t * omega) / s;
        return Dir.of(new Vector3f(va).mul(wa).add(new Vector3f(vb).mul(wb)));
    }

    /**
     * Slerp of unit directions, normalized. Nearly equal ones give a copy of {@code a}, which avoids
     * dividing by a sine near 0; nearly opposite ones, having no short arc, turn as {@link #turnAside}.
     */
    static Vector3f slerp(Vector3f a, Vector3f b, float t) {
        float omega = a.angle(b);
        if (omega < 1e-4f) return new Vector3f(a);
        if (omega > (float) Math.PI - 1e-3f) return turnAside(a, t * omega).normalize();
        float s = (float) Math.sin(omega);
        float wa = (float) Math.sin((1f - t) * omega) / s;
        float wb = (float) Math.sin(t * omega) / s;
        return new Vector3f(a).mul(wa).add(new Vector3f(b).mul(wb)).normalize();
    }

    /** Unit {@code a} turned by {@code angle} toward the direction square to it, forward where it can and else up. */
    private static Vector3f turnAside(Vector3f a, float angle) {
        Vector3f perp = new Vector3f(0F, 0F, 1F).fma(-a.z, a);
        if (perp.lengthSquared() < 1e-6F) perp.set(0F, 1F, 0F).fma(-a.y, a);
        return new Vector3f(a).mul((float) Math.cos(angle)).add(perp.normalize().mul((float) Math.sin(angle)));
    }

    // -- body turn + sword draw along one spherical path ----------------------

    /**
     * The weapon limb over a sweep: {@code elbow} is the arm tuck, {@code flex}
     * the wrist roll. Both run linearly along the blade's progress.
     */
    public record Limb(float elbowFrom, float elbowTo,
                       float flexFrom, float flexTo) {}

    /** A body-driven motion folded into each sweep frame. */
    public interface Shape {
        void apply(Pose body, float u);
    }

    /**
     * Sweep the weapon through {@code from → via → to}, interpolating the aim on
     * the sphere from {@code t0} to {@code t1}. The body blend follows
     * {@code bodyEase} and the blade follows {@code travel}, both driven by one
     * shared progress {@code u}.
     */
    public static void swing(PoseScore score, float t0, float t1,
                             Pose bodyFrom, Pose bodyTo,
                             Dir from, @Nullable Dir via, Dir to,
                             Limb limb,
                             PoseScore.Ease travel, PoseScore.Ease bodyEase) {
        sweep(score, t0, t1, bodyFrom, bodyTo, from, via, to, limb, travel, bodyEase, true, null);
    }

    /** As {@link #swing} but folding a body-driven {@code shape} into each frame. */
    public static void swing(PoseScore score, float t0, float t1,
                             Pose bodyFrom, Pose bodyTo,
                             Dir from, @Nullable Dir via, Dir to,
                             Limb limb,
                             PoseScore.Ease travel, PoseScore.Ease bodyEase, @Nullable Shape shape) {
        sweep(score, t0, t1, bodyFrom, bodyTo, from, via, to, limb, travel, bodyEase, true, shape);
    }

    /**
     * The same sweep aimed with the left arm. The left aim takes no wrist flex,
     * so the limb's flex values are unused here.
     */
    public static void swingLeft(PoseScore score, float t0, float t1,
                                 Pose bodyFrom, Pose bodyTo,
                                 Dir from, @Nullable Dir via, Dir to,
                                 Limb limb,
                                 PoseScore.Ease travel, PoseScore.Ease bodyEase) {
        sweep(score, t0, t1, bodyFrom, bodyTo, from, via, to, limb, travel, bodyEase, false, null);
    }

    private static void sweep(PoseScore score, float t0, float t1,
                              Pose bodyFrom, Pose bodyTo,
                              Dir from, @Nullable Dir via, Dir to,
                              Limb limb,
                              PoseScore.Ease travel, PoseScore.Ease bodyEase, boolean right,
                              @Nullable Shape shape) {
        // Eight keys per time unit, never fewer than four. A span of 2 gives 16 keys, and a span
        // of 0.3 rounds to 2 and is raised to 4.
        int steps = Math.max(4, Math.round((t1 - t0) * 8));
        // Starts at i = 1, so no key is written at t0. The sweep leaves from whatever key the
        // score already holds there.
        for (int i = 1; i <= steps; i++) {
            float u = (float) i / steps;                 // one shared parameter — one speed
            float p = PoseScore.ease(travel, u);         // blade along its own curve
            Pose body = Pose.blend(bodyFrom, bodyTo, PoseScore.ease(bodyEase, u));   // body turns
            // The shape changes the body before the arm is aimed, so the aim builds on the shaped
            // body.
            if (shape != null) shape.apply(body, u);
            Dir d = along(from, via, to, p);
            // Elbow and flex follow the blade's eased progress p, not u, so the arm keeps pace
            // with the tip.
            float elbow = limb.elbowFrom()
                    + (limb.elbowTo() - limb.elbowFrom()) * p;
            float flex = limb.flexFrom()
                    + (limb.flexTo() - limb.flexFrom()) * p;
            Pose pose = right
                    ? PoseLib.aimRight(body, d.yaw(), d.pitch(), elbow, flex)
                    : PoseLib.aimLeft(body, d.yaw(), d.pitch(), elbow);
            // The dense samples already carry both curves, so each gap between keys is linear.
            score.key(t0 + (t1 - t0) * u, pose, PoseScore.Ease.LINEAR);
        }
    }

    /** A single right-arm pose aimed along one direction. */
    public static Pose aim(Pose body, Dir d, float elbow, float flex) {
        // Aims body.copy(), whereas sweep passes its blended body to aimRight directly.
        return PoseLib.aimRight(body.copy(), d.yaw(), d.pitch(), elbow, flex);
    }

    /** A single left-arm pose aimed along one direction. */
    public static Pose aimLeft(Pose body, Dir d, float elbow) {
        return PoseLib.aimLeft(body.copy(), d.yaw(), d.pitch(), elbow);
    }
}
