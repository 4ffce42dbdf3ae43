/*
 * Turns between world directions and torso-local shoulder angles with quaternions, and forwards
 * the named guard stances to Techniques, HerobrineChoreography and HerobrineMoves. The private aim
 * maps a world yaw and pitch into shoulder pitch and yaw, which aimRight and aimLeft write into a
 * pose. armDirection runs the rotation the other way to recover a world direction. firstPerson
 * chains both to re-aim an arm while keeping its twist, and each path builds the torso rotation
 * from hipYaw and the body channels in the same way.
 */
package dev.ascendant.herobrine.core;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Poses that are formulas over a base stance. */
public final class PoseLib {
    private PoseLib() {}

    public static Pose swordGuard() {
        return Techniques.swordGuard();
    }

    public static Pose herobrineSwordGuard() { return HerobrineChoreography.guard(); }

    public static Pose fistGuard() { return Techniques.fistGuard(); }

    public static Pose easyGuard() { return HerobrineMoves.easyGuard(); }

    /** Aim with a pitch-yaw pair; the last argument sets wrist flexion. */
    public static Pose aimRight(Pose base, float yaw, float pitch, float elbow, float flex) {
        // Changes and returns base itself rather than a copy.
        float[] a = aim(base, yaw, pitch);
        // aim answers {pitch, yaw}; roll is zeroed because those angles are solved for an arm
        // without shoulder roll.
        base.rx = a[0]; base.ry = a[1]; base.rz = 0;
        base.re = elbow; base.rwx = flex;
        return base;
    }

    public static Pose aimLeft(Pose base, float yaw, float pitch, float elbow) {
        float[] a = aim(base, yaw, pitch);
        base.lx = a[0]; base.ly = a[1]; base.lz = 0; base.le = elbow;
        return base;
    }

    /** Returns camera {yaw, pitch}, derived from the same arm rotation algebra. */
    public static float[] armDirection(Pose pose, boolean right) {
        float toRad = 0.017453292f;
        // Hip yaw is applied first, then roll, the remaining yaw (by minus hipYaw) and pitch in
        // ZYX order, so by is the total turn and hipYaw the share taken at the hips.
        Quaternionf torso = new Quaternionf()
                .rotationY(pose.hipYaw * toRad)
                .mul(new Quaternionf().rotationZYX(pose.br * toRad,
                        (pose.by - pose.hipYaw) * toRad, pose.bp * toRad));
        Quaternionf arm = right
                ? new Quaternionf().rotationZYX(pose.rz * toRad, pose.ry * toRad, pose.rx * toRad)
                : new Quaternionf().rotationZYX(pose.lz * toRad, pose.ly * toRad, pose.lx * toRad);
        // The arm's rest axis is +Y; rotating it by torso then arm gives its world direction.
        Vector3f direction = new Vector3f(0, 1, 0).rotate(new Quaternionf(torso).mul(arm));
        // Returned as {yaw, pitch}, the reverse of aim's order; y is clamped so rounding just past
        // 1 cannot make asin return NaN.
        float yaw = (float) Math.atan2(-direction.x, -direction.z) / toRad;
        float pitch = (float) Math.asin(Math.max(-1f, Math.min(1f, direction.y))) / toRad;
        return new float[]{yaw, pitch};
    }

    /**
     * Conveys a third-person action into a first-person arm path. The
     * pitch is compressed and biased, and the whole arm
     * is rigidly transported instead of rotating only the shoulder.
     */
    public static Pose firstPerson(Pose thirdPerson, boolean right) {
        float[] direction = armDirection(thirdPerson, right);
        // Pitch is flattened and lowered: below horizontal it is scaled by 0.38, otherwise by 0.5,
        // then 4 is subtracted, so -30 becomes -15.4 and 20 becomes 6.
        float pitch = direction[1] < 0f ? direction[1] * 0.38f - 4f : direction[1] * 0.5f - 4f;
        Pose pose = thirdPerson.copy();
        float[] target = aim(thirdPerson, direction[0], pitch);
        float toRad = 0.017453292f;
        Quaternionf arm = right
                ? new Quaternionf().rotationZYX(thirdPerson.rz * toRad,
                thirdPerson.ry * toRad, thirdPerson.rx * toRad)
                : new Quaternionf().rotationZYX(thirdPerson.lz * toRad,
                thirdPerson.ly * toRad, thirdPerson.lx * toRad);
        // before is the arm's current axis in torso space; after is where the solved angles put
        // it, since YXZ with a zero Z term equals the arms' ZYX order.
        Vector3f before = new Vector3f(0, 1, 0).rotate(arm);
        Vector3f after = new Vector3f(0, 1, 0)
                .rotate(new Quaternionf().rotationYXZ(
                        target[1] * toRad, target[0] * toRad, 0));
        // The shortest turn from before to after is applied on top of the existing arm rotation,
        // so the arm's twist travels with it; elbow and wrist stay as copied.
        Quaternionf transported = new Quaternionf().rotationTo(before, after).mul(arm);
        Vector3f euler = Rig.eulerZYX(transported, new Vector3f()).div(toRad);
        if (right) {
            pose.rx = euler.x; pose.ry = euler.y; pose.rz = euler.z;
        } else {
            pose.lx = euler.x; pose.ly = euler.y; pose.lz = euler.z;
        }
        return pose;
    }

    private static float[] aim(Pose base, float yaw, float pitch) {
        float toRad = 0.017453292f;
        Vector3f direction = new Vector3f(
                (float) (-Math.sin(yaw * toRad) * Math.cos(pitch * toRad)),
                (float) Math.sin(pitch * toRad),
                (float) (-Math.cos(yaw * toRad) * Math.cos(pitch * toRad)));
        Quaternionf torso = new Quaternionf()
                .rotationY(base.hipYaw * toRad)
                .mul(new Quaternionf().rotationZYX(base.br * toRad,
                        (base.by - base.hipYaw) * toRad, base.bp * toRad));
        // The conjugate of the unit torso rotation is its inverse, bringing the world direction
        // into torso space.
        direction.rotate(torso.conjugate(new Quaternionf())).normalize();
        // Shoulder pitch is minus the angle from torso +Y: a horizontal direction gives -90 and
        // straight down gives -180.
        float pitchOut = -(float) Math.acos(Math.max(-1f, Math.min(1f, direction.y))) / toRad;
        // Near either pole the azimuth is undefined, so yaw is set to 0 there.
        float yawOut = Math.abs(Math.sin(pitchOut * toRad)) < 0.0001
                ? 0 : (float) Math.atan2(-direction.x, -direction.z) / toRad;
        // At a true zenith/nadir the ZYX azimuth is a degree of freedom, but zero
        // yields a continuous unwrap when the view crosses the pole.
        if (Math.abs(yawOut) > 90f && direction.y < -0.3f) {
            // The same direction is reached by folding pitch past -180 and turning yaw by 180:
            // pitch -150 with yaw 120 becomes pitch -210 with yaw -60.
            pitchOut = -360f - pitchOut;
            yawOut = yawOut > 0f ? yawOut - 180f : yawOut + 180f;
        }
        return new float[]{pitchOut, yawOut};
    }
}
