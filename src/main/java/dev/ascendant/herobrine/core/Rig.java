package dev.ascendant.herobrine.core;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The shared humanoid rig.
 *
 * <p>Solves a {@link Pose} into per-part translations and ZYX Euler rotations ({@link Joints}),
 * and derives model-space geometry from them: bone points, hand and foot frames, the held item's
 * frame and strike capsules.
 */
public final class Rig {

    private Rig() {}

    /** Per-build rig constants, in model pixels unless noted. */
    public record Build(
            /** Shoulder pivot offset from the top of the torso (px). */
            float shoulderY,
            /** X of the fist capsule in the right hand (px). Left arm mirrors. */
            float handX,
            /** Hand seating shift added to right hand X (px). Left mirrors. */
            float handShift,
            /** Model scale. */
            float scale
    ) {}

    /** Classic-arm player build. */
    public static final Build PLAYER         = new Build(2, -1, 0, 0.9375f);
    public static final Build PLAYER_SLIM    = new Build(2.5f, -1f + 0.5f, 0.5f, 0.9375f);
    public static final Build HEROBRINE      = new Build(2, -1, 0, 1f);

    /**
     * π / 180, degrees to radians.
     */
    private static final float DEG = 0.017453292f;

    /** A solved rig: part translations (px) and rotations (radians). */
    public static final class Joints {
        /**
         * Slots 0–2 are the translation in px, and slots 3–5 are the X, Y, Z rotations in radians.
         */
        public final float[] body      = new float[6];
        public final float[] head      = new float[6];
        public final float[] rightArm  = new float[6];
        public final float[] leftArm   = new float[6];
        public final float[] rightLeg  = new float[6];
        public final float[] leftLeg   = new float[6];
        /** Elbow rotation relative to the upper arm (x, y, z). */
        public final float[] rightForearm = new float[3], leftForearm = new float[3];
        /** Knee rotation relative to the thigh (x, y, z). */
        public final float[] rightCalf = new float[3], leftCalf = new float[3];
        /** Hand translation and rotation relative to the forearm. */
        public final float[] rightHand = new float[6], leftHand = new float[6];
        /** Foot translation and rotation relative to the calf. */
        public final float[] rightFoot = new float[6], leftFoot = new float[6];
        public float rightWrist, leftWrist, rightBladeRoll, leftBladeRoll;
    }

    /**
     * Solve the whole rig for a pose, with the walk cycle at phase {@code animPos} and stride
     * amplitude {@code animSpeed}.
     */
    public static Joints solve(Pose pose, Build build, float animPos, float animSpeed) {
        return solve(pose, build, animPos, animSpeed, true);
    }

    /** Right arm/hand chain only; the other limbs are left unsolved. */
    public static Joints solveRightArm(Pose pose, Build build) {
        return solve(pose, build, 0f, 0f, false);
    }

    private static Joints solve(Pose pose, Build build, float animPos, float animSpeed, boolean full) {
        Joints r = new Joints();

        // Walk cycle: the feet swing forward/back in opposite phase and lift alternately.
        float swing = Mth.cos(animPos) * animSpeed * 3.2f;
        float rightForward = pose.rf + swing;
        // cos(a + π) = −cos(a), so the left foot swings opposite the right.
        float leftForward = pose.lf + Mth.cos(animPos + (float) Math.PI) * animSpeed * 3.2f;
        // Each foot lifts only on its half of the cycle: right while sin < 0, left while sin > 0.
        float rh = pose.rlift + Math.max(0f, -Mth.sin(animPos)) * animSpeed * 1.5f;
        float lh = pose.llift + Math.max(0f, Mth.sin(animPos)) * animSpeed * 1.5f;

        // drop the body far enough that both legs, hung from the yawed hips, reach their soles
        Quaternionf hipFrame = new Quaternionf().rotationY(pose.hipYaw * DEG);
        float need = Math.max(walkingDrop(pose, hipFrame, -1.9f, -pose.width + pose.rside, 22f - rh, rightForward),
                walkingDrop(pose, hipFrame, 1.9f, pose.width + pose.lside, 22f - lh, leftForward));
        // The drop only ever grows. The pose is copied first so the caller's pose is not mutated.
        if (need > pose.drop) {
            pose = pose.copy();
            pose.drop = need;
        }

        // The hip yaw is subtracted because hipFrame already carries it, so the total body yaw is
        // pose.by.
        Quaternionf pelvis = new Quaternionf(hipFrame).mul(new Quaternionf().rotationZYX(
                pose.br * DEG, (pose.by - pose.hipYaw) * DEG, pose.bp * DEG));

        // body + head
        anchor(r.body, 0, -12, 0, pelvis, pose);
        if (full) anchor(r.head, 0, -12, 0, pelvis, pose);

        // shoulder anchors on the torso
        anchor(r.rightArm, -5, -12 + build.shoulderY, 0, pelvis, pose);
        if (full) anchor(r.leftArm, 5, -12 + build.shoulderY, 0, pelvis, pose);

        // body + arm orientation, arm rotations composed onto the torso
        orient(r.body, pelvis);
        orient(r.rightArm, new Quaternionf(pelvis).mul(
                new Quaternionf().rotationZYX(pose.rz * DEG, pose.ry * DEG, pose.rx * DEG)));
        if (full) {
            orient(r.leftArm, new Quaternionf(pelvis).mul(
                    new Quaternionf().rotationZYX(pose.lz * DEG, pose.ly * DEG, pose.lx * DEG)));
        }

        // elbow, wrist flex and blade roll; grip() folds pronation into the forearm and seats the hand
        r.rightForearm[0] = pose.re * DEG;
        r.rightForearm[1] = pose.rwy * DEG;
        r.rightForearm[2] = pose.rwz * DEG;
        r.rightWrist      = pose.rwx * DEG;
        r.rightBladeRoll  = pose.rbladeRoll * DEG;
        grip(r.rightForearm, r.rightHand, r.rightWrist, r.rightBladeRoll, true, build.handShift);
        // Head, left arm and both legs stay all zeros in a partial solve.
        if (!full) return r;
        r.leftForearm[0] = pose.le * DEG;
        r.leftForearm[1] = pose.lwy * DEG;
        r.leftForearm[2] = pose.lwz * DEG;
        r.leftWrist      = pose.lwx * DEG;
        r.leftBladeRoll  = pose.lbladeRoll * DEG;
        grip(r.leftForearm, r.leftHand, r.leftWrist, r.leftBladeRoll, false, -build.handShift);
        // legs hang from the hip frame and are planted on their sole points with two-bone IK
        anchor(r.rightLeg, -1.9f, 0, 0, hipFrame, pose);
        anchor(r.leftLeg, 1.9f, 0, 0, hipFrame, pose);

        plantLeg(r.rightLeg, r.rightCalf, r.rightFoot, -pose.width + pose.rside, 24f - rh, rightForward, pose.rtoe);
        plantLeg(r.leftLeg, r.leftCalf, r.leftFoot, pose.width + pose.lside, 24f - lh, leftForward, pose.ltoe);

        return r;
    }

    /** How far the body must drop so that a leg mounted at {@code hipX} reaches the given sole
     *  point; 99.800095 is the squared leg reach. */
    private static float walkingDrop(Pose pose, Quaternionf hipFrame, float hipX, float focusX, float focusY, float focusZ) {
        Vector3f p = new Vector3f(hipX, 0, 0).rotate(hipFrame);
        float dx = focusX - p.x - pose.x, dz = focusZ - p.z - pose.z;
        // Hips sit at y = 12 + drop, so the leg needs drop ≥ focusY − 12 − √(reach² − planar²).
        // With no planar offset and no lift, that is 10 − 9.99 ≈ 0.01 px.
        float threshold = focusY - 12f;
        // √99.800095 ≈ 9.99 px, matching the 9.999 reach clamp in plantLeg.
        float lengthSquared = 99.800095f;
        // A sole point horizontally out of reach gives 0 here, and the drop becomes the full
        // vertical distance.
        float planarSquared = Math.max(0f, lengthSquared - dx * dx - dz * dz);
        return threshold - Mth.sqrt(planarSquared);
    }

    private static void anchor(float[] r6, float x, float y, float z, Quaternionf q, Pose pose) {
        Vector3f p = new Vector3f(x, y, z).rotate(q);
        r6[0] = p.x + pose.x;
        // Anchors are measured from the 12 px hip height. A larger drop moves the part down, since
        // Y points down.
        r6[1] = p.y + 12f + pose.drop;
        r6[2] = p.z + pose.z;
    }

    /** World quaternion -> ZYX Euler in vanilla part slots: roll carries Z, yaw Y, pitch X. */
    private static void orient(float[] r6, Quaternionf q) {
        Vector3f e = eulerZYX(q, new Vector3f());
        r6[3] = e.x; r6[4] = e.y; r6[5] = e.z;
    }

    /**
     * Extract ZYX Euler angles from a quaternion as {@code rotZ(z) · rotY(y) · rotX(x)} into
     * slots X=x, Y=y, Z=z.
     */
    public static Vector3f eulerZYX(Quaternionf q, Vector3f out) {
        // Normalises in double, so non-unit quaternions are accepted. An all-zero quaternion
        // yields NaN angles.
        double inv = 1.0 / Math.sqrt((double) q.x * q.x + (double) q.y * q.y + (double) q.z * q.z + (double) q.w * q.w);
        double x = q.x * inv, y = q.y * inv, z = q.z * inv, w = q.w * inv;
        // Clamped so rounding cannot push asin out of its domain.
        double sinY = Math.max(-1.0f, Math.min(1.0f, 2.0f * (w * y - z * x)));
        if (Math.abs(sinY) > 0.9999999999)
            // gimbal lock: the whole remaining rotation is put on X, Z stays zero
            return out.set((float) (2f * Math.atan2(x, w)), (float) Math.copySign(Math.PI * 0.5f, sinY), 0);
        return out.set((float) Math.atan2(2f * (w * x + y * z), 1f - 2f * (x * x + y * y)),
                (float) Math.asin(sinY),
                (float) Math.atan2(2f * (w * z + x * y), 1f - 2f * (y * y + z * z)));
    }

    // Two-bone IK: a 6 px thigh and a 4 px calf reach from the hip toward the sole point, with the
    // knee bending toward the toe direction; the foot then keeps the toe yaw in model space.
    private static void plantLeg(float[] leg, float[] calf, float[] foot,
                                 float px, float py, float pz, float toeYaw) {
        Vector3f pivot = new Vector3f(px - leg[0], py - 2f - leg[1], pz - leg[2]);
        // Keeps the triangle solvable: reach must stay between |6 − 4| and 6 + 4. A sole point
        // beyond the clamp is not reached, and the foot stops short along the same direction.
        float reach = Mth.clamp(pivot.length(), 2.001f, 9.999f);
        // The length is taken before normalize() mutates pivot. A zero offset falls back to
        // straight down, since +Y is down in the model.
        Vector3f direction = pivot.lengthSquared() > 1e-8f ? pivot.normalize()
                : new Vector3f(0f, 1f, 0f);

        // knee pole: the toe's forward vector, made perpendicular to the leg direction
        float yaw = toeYaw * DEG;
        Vector3f forward = new Vector3f(-Mth.sin(yaw), 0, -Mth.cos(yaw));
        forward.fma(-forward.dot(direction), direction);
        // The toe direction is horizontal, so it only degenerates for a horizontal leg. The
        // fallback then uses −Y projected off the leg direction.
        if (forward.lengthSquared() < 1e-6f) {
            forward.set(0, -1f, 0).fma(direction.y, direction);
        }
        forward.normalize();
        Vector3f hinge = new Vector3f(forward).cross(direction).normalize();

        // Law of cosines for a 6 px thigh and 4 px calf: 20 is 6² − 4², and along is the knee's
        // distance along the leg direction. For reach 8, along = (20 + 64) / 16 = 5.25 and bend =
        // √(36 − 27.5625) ≈ 2.905, which leaves exactly 4 px to the foot.
        float along = (20f + reach * reach) / (2f * reach);
        float bend = Mth.sqrt(Math.max(0f, 36f - along * along));
        Vector3f knee = new Vector3f(direction).mul(along).fma(bend, forward);
        Vector3f ball = new Vector3f(direction).mul(reach).sub(knee);

        Quaternionf upper = boneRotation(knee, hinge);
        Quaternionf lower = boneRotation(ball, hinge);

        orient(leg, upper);
        // Calf rotation relative to the thigh: upper⁻¹ · lower.
        Vector3f dp = eulerZYX(new Quaternionf(upper).conjugate().mul(lower), new Vector3f());
        calf[0] = dp.x; calf[1] = dp.y; calf[2] = dp.z;
        // the foot sits 4 px down the calf, rotated back to the toe yaw
        foot[0] = 0; foot[1] = 4; foot[2] = 0;
        // Relative to the calf, so the foot's model-space rotation is the toe yaw alone.
        orient(foot, new Quaternionf(lower).conjugate().mul(new Quaternionf().rotationY(yaw)));
    }

    /** Rotation whose local Y points along {@code y} and whose local X is {@code xHint}, which
     *  must be a unit vector perpendicular to {@code y}. */
    private static Quaternionf boneRotation(Vector3f y, Vector3f xHint) {
        Vector3f bone = new Vector3f(y).normalize();
        Vector3f plane = new Vector3f(xHint).cross(bone).normalize();
        // Columns are X, Y, Z. setFromNormalized needs them orthonormal, which holds only if xHint
        // is unit and perpendicular to y.
        return new Quaternionf().setFromNormalized(new Matrix3f(xHint, bone, plane));
    }

    /** Seats the hand on the forearm: part of the blade roll becomes forearm pronation, then the
     *  hand frame is built from wrist flex and blade roll about the grip. */
    private static void grip(float[] forearm, float[] hand, float flex, float roll, boolean right, float shift) {
        Vector3f handle = itemFromHand(right).transformDirection(new Vector3f(1f, 1f, 0f)).normalize()
                .rotateX(flex);
        // Only part of the roll becomes pronation, weighted by how far the flexed handle points
        // along Y, and capped at ±55°.
        float pronation = Mth.clamp(roll * handle.y * 0.7f, -0.9599311f, 0.9599311f);
        // rotateY post-multiplies, so this twists about the forearm's own long axis.
        Quaternionf fore = new Quaternionf().rotationZYX(forearm[2], forearm[1], forearm[0]).rotateY(pronation);
        Vector3f angle = eulerZYX(fore, new Vector3f());
        forearm[0] = angle.x; forearm[1] = angle.y; forearm[2] = angle.z;
        // Undoes the pronation added to the forearm, so the hand's own frame carries only flex and
        // roll.
        Matrix4f ms = new Matrix4f().rotateY(-pronation).translate(shift / 16f, -0.25f, 0f);
        wrist(ms, flex, right);
        bladeRoll(ms, roll, right);
        // Mirrors the translate in heldItem, which adds the shift back and subtracts GRIP_Y. The
        // two must stay in step or the item leaves the hand.
        ms.translate(-shift / 16f, GRIP_Y, 0f);
        // Matrix translation is in blocks; ×16 turns it back into px.
        hand[0] = ms.m30() * 16f;
        hand[1] = ms.m31() * 16f;
        hand[2] = ms.m32() * 16f;
        orient(hand, ms.getNormalizedRotation(new Quaternionf()));
    }

    /** Entity-to-model transform for a body yaw and model scale. */
    public static Matrix4f modelMatrix(float bodyYaw, float scale) {
        // Flips X and Y to the model's Y-down convention. A model point at y = 24 px maps to 1.5 −
        // 1.501 = −0.001 blocks, which lands 0.001·scale above the entity origin.
        return new Matrix4f().rotateY((180f - bodyYaw) * DEG).scale(-scale, -scale, scale)
                .translate(0f, -1.501f, 0f);
    }

    private static Matrix4f part(Matrix4f parent, float[] r6) {
        // Pixels to blocks. Rotation slots are read as z, y, x for rotationZYX.
        return new Matrix4f(parent).translate(r6[0] / 16f, r6[1] / 16f, r6[2] / 16f)
                .rotate(new Quaternionf().rotationZYX(r6[5], r6[4], r6[3]));
    }

    private static Matrix4f joint(Matrix4f limb, float offset, float[] r3) {
        return new Matrix4f(limb).translate(0f, offset / 16f, 0f)
                .rotate(new Quaternionf().rotationZYX(r3[2], r3[1], r3[0]));
    }

    /** Copy of an arm part moved sideways by the build's hand shift. */
    private static float[] shift(float[] arm, Build build, boolean right) {
        if (build.handShift == 0f) return arm;
        float[] copy = arm.clone();
        copy[0] += right ? build.handShift : -build.handShift;
        return copy;
    }

    /** Flexes the wrist: rotates about X around the grip point. */
    public static void wrist(Matrix4f ms, float pitch, boolean right) {
        // A zero pitch leaves ms untouched.
        if (pitch == 0) return;
        // Pivots 1 px outward, with the sign mirrored per side.
        float px = (right ? -1f : 1f) / 16f;
        ms.translate(px, GRIP_Y, GRIP_Z).rotateX(pitch).translate(-px, -GRIP_Y, -GRIP_Z);
    }

    /** Rolls the held item about its own handle axis through the grip point. */
    public static Matrix4f bladeRoll(Matrix4f hand, float roll, boolean right) {
        if (roll == 0) return hand;
        Matrix4f grip = itemFromHand(right);
        // The same item-space point as the blade root in striker and bladeFrame.
        Vector3f pivot = grip.transformPosition(new Vector3f(0.3f, 0.3f, 0.5f));
        Vector3f grain = grip.transformDirection(new Vector3f(1f, 1f, 0f)).normalize();
        return hand.translate(pivot).rotate(roll, grain).translate(-pivot.x, -pivot.y, -pivot.z);
    }

    /** Names of the points returned by {@link #skeleton}, in order. */
    public static final String[] BONES = {
            "pelvis","neck","headTop","rShoulder","rElbow","rHand","lShoulder","lElbow","lHand",
            "rHip","rKnee","rFoot","lHip","lKnee","lFoot","bladeRoot","bladeTip"};

    /** Held-item grip offset in the hand, in blocks. */
    public static final float GRIP_Y = 0.53125f, GRIP_Z = 0f;
    public static final float ITEM_GRIP_DROP = 0.0625f;

    /** Model-space points of the rig bones, named by {@link #BONES}. */
    public static Vector3f[] skeleton(Pose p, Build b, float aimYaw, float depth) {
        Joints j = solve(p, b, 0f, 0f);
        Matrix4f m = modelMatrix(aimYaw, b.scale);
        Vector3f[] v = new Vector3f[BONES.length];
        // Dividing by 32 averages the two hips and converts px to blocks.
        v[0] = m.transformPosition(new Vector3f((j.rightLeg[0] + j.leftLeg[0]) / 32f,
                (j.rightLeg[1] + j.leftLeg[1]) / 32f, (j.rightLeg[2] + j.leftLeg[2]) / 32f));
        v[1] = m.transformPosition(new Vector3f(j.body[0] / 16f, j.body[1] / 16f, j.body[2] / 16f));
        Matrix4f bodyFrame = part(m, j.body);
        // 8 px up the torso, since negative Y is up.
        v[2] = bodyFrame.transformPosition(new Vector3f(0f, -0.5f, 0f));
        for (int side = 0; side < 2; ++side) {
            boolean right = side == 0;
            Matrix4f arm = part(m, right ? j.rightArm : j.leftArm);
            float sideX = (right ? -1 : 1) / 16f;
            v[3 + side * 3] = arm.transformPosition(new Vector3f(0f, 0f, 0f));
            // The elbow is 4 px down the upper arm, the same offset joint() uses.
            v[4 + side * 3] = arm.transformPosition(new Vector3f(sideX, 0.25f, 0f));
            Matrix4f forearm = joint(arm, 4f, right ? j.rightForearm : j.leftForearm);
            v[5 + side * 3] = part(forearm, right ? j.rightHand : j.leftHand)
                    .transformPosition(new Vector3f(sideX, 0.09375f, 0f));
            Matrix4f leg = part(m, right ? j.rightLeg : j.leftLeg);
            v[9 + side * 3] = leg.transformPosition(new Vector3f(0f, 0f, 0f));
            // The knee is 6 px down the thigh, matching the IK thigh length.
            v[10 + side * 3] = leg.transformPosition(new Vector3f(0f, 0.375f, 0f));
            v[11 + side * 3] = part(joint(leg, 6f, right ? j.rightCalf : j.leftCalf),
                            right ? j.rightFoot : j.leftFoot)
                    .transformPosition(new Vector3f(0f, 0.125f, 0f));
        }
        // The skeleton's blade is always the right hand's.
        Segment blade = striker(p, b, Striker.WEAPON, true, aimYaw, depth);
        v[15] = blade.root;
        v[16] = blade.tip;
        return v;
    }

    /** A strike capsule: centerline from root to tip plus its radius, in model space. */
    public record Segment(Vector3f root, Vector3f tip, float radius) {}

    /**
     * The capsule of whatever makes contact: the held item's blade, the fist (forearm end to
     * hand), or the shin down to the foot.
     */
    public static Segment striker(Pose p, Build b, Striker weapon, boolean rightArm,
                                  float aimYaw, float range) {
        Joints j = solve(p, b, 0, 0);
        Matrix4f m = modelMatrix(aimYaw, b.scale);
        switch (weapon) {
            case WEAPON -> {
                Matrix4f it = heldItem(m, j, b, rightArm);
                Vector3f root = it.transformPosition(new Vector3f(0.3f, 0.3f, 0.5f));
                Vector3f tip = it.transformPosition(new Vector3f(0.95f, 0.95f, 0.5f));
                // scale the blade length by the reach factor
                tip = new Vector3f(tip).sub(root).mul(range).add(root);
                return new Segment(root, tip, 0.1f);
            }
            case FOOT -> {
                // For FOOT the rightArm flag selects the leg.
                float[] leg = rightArm ? j.rightLeg : j.leftLeg;
                float[] calf = rightArm ? j.rightCalf : j.leftCalf;
                Matrix4f shin = joint(part(m, leg), 6, calf);
                Matrix4f foot = part(shin, rightArm ? j.rightFoot : j.leftFoot);
                return new Segment(shin.transformPosition(new Vector3f(0, 0.0625f, 0)),
                        foot.transformPosition(new Vector3f(0, 0.15625f, -0.0625f)), 0.19f);
            }
            // Covers FIST.
            default -> {
                float[] arm = rightArm ? j.rightArm : j.leftArm;
                float[] fa = rightArm ? j.rightForearm : j.leftForearm;
                Matrix4f forearm = joint(part(m, arm), 4, fa);
                float x = rightArm ? b.handX : -b.handX;
                Matrix4f hand = part(forearm, rightArm ? j.rightHand : j.leftHand);
                return new Segment(forearm.transformPosition(new Vector3f(x / 16f, 0.09375f, 0)),
                        hand.transformPosition(new Vector3f(x / 16f, 0.15625f, 0)), 0.17f);
            }
        }
    }

    /** The held blade in model space: root, tip, unit direction, edge and flat normal. */
    public record BladeFrame(Vector3f root, Vector3f tip, Vector3f direction,
                             Vector3f edge, Vector3f normal) {}

    public static BladeFrame bladeFrame(Pose p, Build b, boolean rightArm, float aimYaw, float range) {
        // The left blade needs a full solve, because solveRightArm leaves the left chain zeroed.
        return bladeFrame(rightArm ? solveRightArm(p, b) : solve(p, b, 0f, 0f),
                b, rightArm, aimYaw, range);
    }

    /** Blade frame from already-solved joints. */
    public static BladeFrame bladeFrame(Joints joints, Build b, boolean rightArm,
                                        float aimYaw, float range) {
        Matrix4f m = modelMatrix(aimYaw, b.scale);
        Matrix4f it = heldItem(m, joints, b, rightArm);
        Vector3f root = it.transformPosition(new Vector3f(0.3f, 0.3f, 0.5f));
        Vector3f tip = it.transformPosition(new Vector3f(0.95f, 0.95f, 0.5f));
        tip.sub(root).mul(range).add(root);
        // Edge (−1, 1, 0) is perpendicular to the handle diagonal (1, 1, 0), and normal is the
        // item's flat face. A range of 0 makes root equal tip and direction NaN.
        return new BladeFrame(root, tip, new Vector3f(tip).sub(root).normalize(),
                it.transformDirection(new Vector3f(-1f, 1f, 0f)).normalize(),
                it.transformDirection(new Vector3f(0f, 0f, 1f)).normalize());
    }

    /** The hand frame (arm, forearm and hand locals) in model space. */
    public static Matrix4f handFrame(Pose p, Build b, boolean rightArm, float aimYaw) {
        Joints j = solve(p, b, 0f, 0f);
        Matrix4f model = modelMatrix(aimYaw, b.scale);
        Matrix4f arm = part(model, rightArm ? j.rightArm : j.leftArm);
        return part(joint(arm, 4, rightArm ? j.rightForearm : j.leftForearm),
                rightArm ? j.rightHand : j.leftHand);
    }

    /** The foot frame (thigh, calf and foot locals) in model space. */
    public static Matrix4f footFrame(Pose p, Build b, boolean rightLeg, float aimYaw) {
        Joints j = solve(p, b, 0f, 0f);
        Matrix4f model = modelMatrix(aimYaw, b.scale);
        Matrix4f leg = part(model, rightLeg ? j.rightLeg : j.leftLeg);
        return part(joint(leg, 6, rightLeg ? j.rightCalf : j.leftCalf),
                rightLeg ? j.rightFoot : j.leftFoot);
    }

    /** The held item's frame in model space: the hand frame moved to the grip, then the
     *  hand-to-item transform. */
    public static Matrix4f heldItem(Matrix4f m, Joints j, Build b, boolean rightArm) {
        float[] arm = rightArm ? j.rightArm : j.leftArm;
        float[] fa = rightArm ? j.rightForearm : j.leftForearm;
        Matrix4f it = part(joint(part(m, arm), 4, fa), rightArm ? j.rightHand : j.leftHand);
        it.translate((rightArm ? b.handShift : -b.handShift) / 16f, -GRIP_Y, 0);
        return it.mul(itemFromHand(rightArm));
    }

    // hand-to-item transforms, built once per side
    private static final Matrix4f ITEM_RIGHT = buildItemFromHand(true);
    private static final Matrix4f ITEM_LEFT = buildItemFromHand(false);

    private static Matrix4f itemFromHand(boolean right) { return right ? ITEM_RIGHT : ITEM_LEFT; }

    private static Matrix4f buildItemFromHand(boolean right) {
        Matrix4f m = new Matrix4f().translate(0, 0.0625f, 0);
        m.rotateX(-1.5707964f).rotateY(3.1415927f).translate((right ? 1 : -1) / 16f, 0.125f, -0.625f);
        m.translate(0, 0.25f, 0.03125f);
        m.rotate(new Quaternionf().rotationXYZ(0f, -1.5707964f, 0.9599311f));
        m.scale(0.85f);
        // Centres the unit item cube. Item points such as the blade root (0.3, 0.3, 0.5) are in
        // 0–1 item space.
        return m.translate(-0.5f, -0.5f, -0.5f);
    }
}
