package dev.ascendant.herobrine.core;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Inverse kinematics for the arms over the {@link Rig}: the seven arm channels of a side
 * (shoulder pitch, yaw and roll, forearm fold, pronation, cant and wrist flex) are solved so that
 * a point of the arm reaches a target and its segment points along a direction, with the elbow
 * drawn toward a pole. For the blade the point is the WEAPON striker root and the segment the
 * blade; for a fist it is the FIST striker tip and the segment from the forearm end to it.
 *
 * <p>Damped Gauss-Newton steps run on the channels inside the joint limits, point and direction
 * weighted far above the lighter terms (elbow pole, an optional edge, staying near the seed and
 * near the body's own arm); min-norm steps on point and direction alone then put those exactly
 * where asked, as far as the arm reaches.
 */
final class BladeIK {
    private BladeIK() {}

    static final Rig.Build BUILD = Rig.HEROBRINE;
    private static final Matrix4f MODEL = Rig.modelMatrix(0f, BUILD.scale());
    private static final float DEG = 0.017453292f;

    /** Right-arm limits in degrees, as drawPose bounds them (the flex may also bend back):
     *  rx, ry, rz, re, rwy, rwz, rwx. */
    private static final float[] LOW = {-215f, -125f, -75f, -150f, -120f, -65f, -60f};
    private static final float[] HIGH = {70f, 125f, 75f, 0f, 120f, 65f, 130f};
    /** The channels a mirror negates (ly, lz, lwy, lwz), so the left limits flip there. */
    private static final boolean[] MIRRORED = {false, true, true, false, true, true, false};

    /** Weights of the rows: point, direction, elbow pole, edge; per radian, the drift from the
     *  seed and from the body's own arm, which holds pronation and cant (TWIST) firmer. */
    private static final float W_POINT = 10f, W_DIR = 5f, W_POLE = 0.3f, W_EDGE = 0.2f, W_DRIFT = 0.03f,
            W_OWN = 0.05f, W_TWIST = 0.3f;
    /** The continuous grip: degrees a channel's correction may change from one sample to the next
     *  (doubled while the blade frame would miss by more than {@code GRIP_MISS}). */
    private static final float GRIP_RATE = 2f, GRIP_MISS = 0.005f;

    /** The solved arm carried from one solve to the next, in time order. */
    static final class Track {
        final float maxWrist;
        float[] arm;
        /** The continuous grip's correction at the sample before: the arm it held less the body's own. */
        @Nullable float[] offset;

        Track(Pose seed) { this(seed, Float.POSITIVE_INFINITY); }

        /** {@code maxWrist} bounds pronation, cant and flex, so shoulder and elbow take the rest. */
        Track(Pose seed, float maxWrist) {
            this.maxWrist = maxWrist;
            this.arm = arm(seed, true);
        }
    }

    // -- channels ------------------------------------------------------------

    /** The seven arm channels of a side: pitch, yaw, roll, forearm, pronation, cant, flex. */
    static float[] arm(Pose p, boolean right) {
        return right ? new float[]{p.rx, p.ry, p.rz, p.re, p.rwy, p.rwz, p.rwx}
                : new float[]{p.lx, p.ly, p.lz, p.le, p.lwy, p.lwz, p.lwx};
    }

    static void setArm(Pose p, boolean right, float[] a) {
        if (right) { p.rx = a[0]; p.ry = a[1]; p.rz = a[2]; p.re = a[3]; p.rwy = a[4]; p.rwz = a[5]; p.rwx = a[6]; }
        else { p.lx = a[0]; p.ly = a[1]; p.lz = a[2]; p.le = a[3]; p.lwy = a[4]; p.lwz = a[5]; p.lwx = a[6]; }
    }

    static float[] leftArm(Pose p) { return arm(p, false); }

    static void setLeft(Pose p, float[] a) { setArm(p, false, a); }

    // -- solves --------------------------------------------------------------

    /** A copy of {@code body} whose right arm holds the blade root at {@code root} and the blade
     *  along {@code dir}, the elbow drawn toward {@code elbow}; the track keeps the arm as seed. */
    static Pose target(Track track, Pose body, Vector3f root, Vector3f dir, Vector3f elbow) {
        Pose out = body.copy();
        track.arm = solve(new Chain(out, true, false), track.arm, track.maxWrist, root, dir, elbow, null);
        setArm(out, true, track.arm);
        return out;
    }

    /** One arm's channels with its fist (the FIST striker tip) at {@code at} and the forearm
     *  along {@code forearm}, solved from {@code seed}; the result is the next seed. */
    static float[] fist(Pose body, float[] seed, boolean right, Vector3f at, Vector3f forearm, Vector3f elbow) {
        return solve(new Chain(body, right, true), seed, Float.POSITIVE_INFINITY, at, forearm, elbow, null);
    }

    /** The left arm on the hilt: its grip at {@code leftGuard}, holding along the blade. */
    static float[] leftGrip(Pose solved, float[] seed, Vector3f leftGuard, Vector3f bladeDir, Vector3f leftElbow) {
        return solve(new Chain(solved, false, false), seed, Float.POSITIVE_INFINITY,
                leftGuard, bladeDir, leftElbow, null);
    }

    // -- sweeps --------------------------------------------------------------

    static void sweep(PoseScore score, Track track, float t0, float t1, Choreo.Frame from, Choreo.Frame to,
                      PoseScore.Ease travel, PoseScore.Ease body, @Nullable Arc.Shape shape) {
        sweep(score, track, t0, t1, from, to, travel, body, shape, false);
    }

    /** {@code settle} lands the last key on the authored {@code to} arm. */
    static void sweep(PoseScore score, Track track, float t0, float t1, Choreo.Frame from, Choreo.Frame to,
                      PoseScore.Ease travel, PoseScore.Ease body, @Nullable Arc.Shape shape, boolean settle) {
        run(score, track, t0, t1, from.right(), to.right(), travel, body, shape, settle, false);
    }

    /** Carries the blade ray of {@code from} to that of {@code to}; the roll follows the body. */
    static void sweep(PoseScore score, Track track, float t0, float t1, Pose from, Pose to,
                      PoseScore.Ease travel, PoseScore.Ease body, @Nullable Arc.Shape shape, boolean settle) {
        run(score, track, t0, t1, from, to, travel, body, shape, settle, false);
    }

    /** As the pose sweep, also carrying the blade's edge from {@code from} to {@code to}. */
    static void sweepEdge(PoseScore score, Track track, float t0, float t1, Pose from, Pose to,
                          PoseScore.Ease travel, PoseScore.Ease body, @Nullable Arc.Shape shape, boolean settle) {
        run(score, track, t0, t1, from, to, travel, body, shape, settle, true);
    }

    /**
     * Keys (t0, t1] at eight a tick, at least four, LINEAR: the body blends with its ease and the
     * shape; the blade root moves, with the shoulder, from where it sits off the shoulder in
     * {@code from} to where it sits in {@code to}, and the blade turns on the sphere, both by the
     * travel ease; each key is solved with {@link #target}, the elbow drawn to the body's own.
     */
    private static void run(PoseScore score, Track track, float t0, float t1, Pose from, Pose to,
                            PoseScore.Ease travel, PoseScore.Ease bodyEase, @Nullable Arc.Shape shape,
                            boolean settle, boolean edge) {
        Rig.BladeFrame a = Rig.bladeFrame(from, BUILD, true, 0f, 1f), b = Rig.bladeFrame(to, BUILD, true, 0f, 1f);
        Vector3f ra = new Vector3f(a.root()).sub(new Chain(from, true, false).shoulder());
        Vector3f rb = new Vector3f(b.root()).sub(new Chain(to, true, false).shoulder());
        float roll = from.rbladeRoll;
        int steps = Math.max(4, Math.round((t1 - t0) * 8));
        for (int i = 1; i <= steps; i++) {
            float u = (float) i / steps, p = PoseScore.ease(travel, u);
            Pose body = Pose.blend(from, to, PoseScore.ease(bodyEase, u));
            if (shape != null) shape.apply(body, u);
            Chain c = new Chain(body, true, false);
            Vector3f dir = Arc.slerp(a.direction(), b.direction(), p);
            Vector3f root = new Vector3f(ra).lerp(rb, p).add(c.shoulder());
            Pose solved = target(track, body, root, dir, c.elbow(c.own));
            if (edge) {
                // The edge turns with the blade from either end; the two meet by the travel ease.
                Vector3f ea = carry(a.edge(), a.direction(), dir), eb = carry(b.edge(), b.direction(), dir);
                Vector3f want = new Vector3f(ea).rotateAxis(p * signed(ea, eb, dir), dir.x, dir.y, dir.z);
                Vector3f now = Rig.bladeFrame(solved, BUILD, true, 0f, 1f).edge();
                solved.rbladeRoll = roll + wrap(solved.rbladeRoll + (float) Math.toDegrees(signed(now, want, dir)) - roll);
                roll = solved.rbladeRoll;
            }
            if (settle) {
                float k = u * u * (3 - 2 * u);
                float[] held = arm(solved, true), authored = arm(body, true);
                for (int j = 0; j < held.length; j++) held[j] += (authored[j] - held[j]) * k;
                setArm(solved, true, held);
                track.arm = held;
            }
            score.key(t0 + (t1 - t0) * u, solved, PoseScore.Ease.LINEAR);
        }
    }

    // -- grip correction -----------------------------------------------------

    /** Re-solves the right arm over [0, end] so the hand, not the roll, turns the aligned blade;
     *  every sample on its own. */
    static PoseScore physicalGrip(PoseScore score, int end) {
        return grip(score, end, false);
    }

    /** As {@link #physicalGrip}, each sample kept near the one before it: its correction of the
     *  arm carries over and changes by {@code GRIP_RATE} a sample at most. */
    static PoseScore physicalGripContinuous(PoseScore score, int end) {
        return grip(score, end, true);
    }

    /** Keys every sixteenth of a tick, LINEAR; past {@code end} the source passes through. */
    private static PoseScore grip(PoseScore score, int end, boolean continuous) {
        score.seal();
        PoseScore out = new PoseScore();
        Track track = null;
        for (int i = 0; i <= end * 16; i++) {
            Pose pose = score.at(i / 16f);
            if (!continuous || track == null) track = new Track(pose);
            out.key(i / 16f, hold(track, pose), PoseScore.Ease.LINEAR);
        }
        float last = score.end();
        for (int i = end * 16 + 1; i / 16f < last; i++) out.key(i / 16f, score.at(i / 16f), PoseScore.Ease.LINEAR);
        if (last > end) out.key(last, score.at(last), PoseScore.Ease.LINEAR);
        return out;
    }

    /** The same blade frame, with the roll taken into the arm as far as it goes. */
    private static Pose hold(Track track, Pose pose) {
        Rig.BladeFrame f = Rig.bladeFrame(pose, BUILD, true, 0f, 1f);
        Pose out = pose.copy();
        out.rbladeRoll = 0f;
        // from the arm as it is, kept near the arm of the sample before; in a continuous grip, from the
        // arm as it is with the correction before, which changes by GRIP_RATE at most, so the arm
        // never snaps between branches from one sample to the next
        Chain c = new Chain(out, true, false);
        float[] start = c.own, before = track.arm;
        float rate = Float.POSITIVE_INFINITY;
        if (track.offset != null) {
            start = new float[7];
            for (int k = 0; k < 7; k++) start[k] = c.own[k] + track.offset[k];
            rate = GRIP_RATE;
        }
        while (true) {
            track.arm = solve(c, start, before, track.maxWrist, f.root(), f.direction(), c.elbow(c.own), f.edge(), rate);
            setArm(out, true, track.arm);
            Rig.BladeFrame held = Rig.bladeFrame(out, BUILD, true, 0f, 1f);
            if (rate == Float.POSITIVE_INFINITY || held.root().distance(f.root()) <= GRIP_MISS
                    && held.direction().distance(f.direction()) <= GRIP_MISS) break;
            rate = rate < 180f ? rate * 2 : Float.POSITIVE_INFINITY;
        }
        track.offset = new float[7];
        for (int k = 0; k < 7; k++) track.offset[k] = track.arm[k] - c.own[k];
        // what the arm did not take stays in the roll, on the same turn as the roll it replaces
        float rest = (float) Math.toDegrees(signed(Rig.bladeFrame(out, BUILD, true, 0f, 1f).edge(), f.edge(), f.direction()));
        out.rbladeRoll = pose.rbladeRoll + wrap(rest - pose.rbladeRoll);
        return out;
    }

    // -- the solver ----------------------------------------------------------

    private static final Vector3f X = new Vector3f(1, 0, 0), Y = new Vector3f(0, 1, 0), Z = new Vector3f(0, 0, 1);

    /**
     * One arm over a fixed body, built as the rig builds it: the shoulder anchor and pelvis, the
     * shoulder's Rz·Ry·Rx, the elbow offset, the Rz·Ry·Rx of cant, pronation and forearm fold,
     * the hand offset, the wrist flex about its pivot, the blade roll and the hand-to-item
     * transform (the pronation the rig folds into the forearm, the hand takes back). Every
     * channel turns about a known axis through a known pivot, which gives its derivatives.
     */
    private static final class Chain {
        final boolean right, fist;
        /** The body's own channels of this arm. */
        final float[] own;
        final float side, roll, scale;
        final Vector3f origin, handle;
        final Quaternionf turn;
        /** The blade root, tip and edge in the hand's frame; or the knuckle in the hand's frame and
         *  the forearm end in the forearm's. */
        final Vector3f root, tip, edge = new Vector3f(), tail;

        Chain(Pose body, boolean right, boolean fist) {
            this.right = right;
            this.fist = fist;
            own = arm(body, right);
            side = right ? 1 : -1;
            Rig.Joints j = right ? Rig.solveRightArm(body, BUILD) : Rig.solve(body, BUILD, 0f, 0f);
            float[] arm = right ? j.rightArm : j.leftArm;
            Matrix4f base = new Matrix4f(MODEL).translate(arm[0] / 16f, arm[1] / 16f, arm[2] / 16f)
                    .rotate(new Quaternionf().rotationZYX(j.body[5], j.body[4], j.body[3]));
            origin = base.transformPosition(new Vector3f());
            turn = base.getNormalizedRotation(new Quaternionf());
            scale = base.transformDirection(new Vector3f(1f, 0f, 0f)).length();
            roll = (right ? body.rbladeRoll : body.lbladeRoll) * DEG;
            float shift = side * BUILD.handShift() / 16f;
            // heldItem over zero joints is T(0, ¼, 0)·T(shift, −grip, 0)·(hand to item)
            Matrix4f hand = new Matrix4f().translate(-shift, Rig.GRIP_Y - 0.25f, 0f)
                    .mul(Rig.heldItem(new Matrix4f(), new Rig.Joints(), BUILD, right));
            handle = hand.transformDirection(new Vector3f(1f, 1f, 0f)).normalize();
            Matrix4f blade = Rig.bladeRoll(new Matrix4f(), roll, right);
            float x = side * BUILD.handX() / 16f;
            if (fist) {
                root = new Matrix4f(blade).translate(-shift, Rig.GRIP_Y, 0f).transformPosition(new Vector3f(x, 0.15625f, 0f));
                tip = null;
                tail = new Vector3f(x, 0.09375f, 0f);
            } else {
                Matrix4f item = blade.mul(hand);
                root = item.transformPosition(new Vector3f(0.3f, 0.3f, 0.5f));
                tip = item.transformPosition(new Vector3f(0.95f, 0.95f, 0.5f));
                item.transformDirection(edge.set(-1f, 1f, 0f)).normalize();
                tail = null;
            }
        }

        Vector3f shoulder() { return new Vector3f(origin); }

        Vector3f elbow(float[] q) {
            Quaternionf arm = new Quaternionf(turn).mul(new Quaternionf().rotationZYX(q[2] * DEG, q[1] * DEG, q[0] * DEG));
            return arm.transform(new Vector3f(-side / 16f, 0.25f, 0f)).mul(scale).add(origin);
        }

        /**
         * out: [0..2] the point, [3..5] unit direction, [6..8] elbow, [9..11] blade edge; jac,
         * when given, their derivatives per radian of each channel.
         */
        void eval(float[] q, float[] out, @Nullable double[][] jac) {
            Quaternionf z = new Quaternionf(turn).rotateZ(q[2] * DEG), zy = new Quaternionf(z).rotateY(q[1] * DEG);
            Quaternionf arm = new Quaternionf(zy).rotateX(q[0] * DEG);
            Quaternionf cant = new Quaternionf(arm).rotateZ(q[5] * DEG), twist = new Quaternionf(cant).rotateY(q[4] * DEG);
            Quaternionf fore = new Quaternionf(twist).rotateX(q[3] * DEG);
            Quaternionf hand = new Quaternionf(fore).rotateX(q[6] * DEG);
            float px = -side / 16f;
            Vector3f elbow = arm.transform(new Vector3f(-side / 16f, 0.25f, 0f)).mul(scale).add(origin);
            Vector3f joint = arm.transform(new Vector3f(0f, 0.25f, 0f)).mul(scale).add(origin);
            Vector3f wrist = fore.transform(new Vector3f(side * BUILD.handShift() / 16f + px, Rig.GRIP_Y - 0.25f, 0f))
                    .mul(scale).add(joint);
            Vector3f palm = hand.transform(new Vector3f(-px, -Rig.GRIP_Y, 0f)).mul(scale).add(wrist);
            // the point solved for, and the segment from → to whose direction is asked
            Vector3f point = hand.transform(new Vector3f(root)).mul(scale).add(palm), from, to, blade = new Vector3f();
            float lean = 0;
            if (fist) {
                // the FIST capsule runs from the forearm end, turned by the pronation the roll
                // brings, to the knuckle
                float f = q[6] * DEG, raw = roll * new Vector3f(handle).rotateX(f).y * 0.7f;
                float pron = clamp(raw, -0.9599311f, 0.9599311f);
                // how fast the flex turns the pronation while it is not capped
                lean = pron != raw ? 0 : -roll * 0.7f * (handle.y * (float) Math.sin(f) + handle.z * (float) Math.cos(f));
                from = new Quaternionf(fore).rotateY(pron).transform(new Vector3f(tail)).mul(scale).add(joint);
                to = point;
            } else {
                from = point;
                to = hand.transform(new Vector3f(tip)).mul(scale).add(palm);
                hand.transform(blade.set(edge));
            }
            Vector3f dir = new Vector3f(to).sub(from);
            float length = dir.length();
            dir.div(length);
            out[0] = point.x; out[1] = point.y; out[2] = point.z;
            out[3] = dir.x; out[4] = dir.y; out[5] = dir.z;
            out[6] = elbow.x; out[7] = elbow.y; out[8] = elbow.z;
            out[9] = blade.x; out[10] = blade.y; out[11] = blade.z;
            if (jac == null) return;
            // channel k turns about this axis through the shoulder, the elbow joint or the wrist
            Vector3f[] axes = {zy.transform(new Vector3f(X)), z.transform(new Vector3f(Y)), turn.transform(new Vector3f(Z)),
                    twist.transform(new Vector3f(X)), cant.transform(new Vector3f(Y)), arm.transform(new Vector3f(Z)),
                    fore.transform(new Vector3f(X))};
            Vector3f v = new Vector3f();
            for (int k = 0; k < 7; k++) {
                Vector3f w = axes[k], c = k < 3 ? origin : k < 6 ? joint : wrist;
                w.cross(v.set(point).sub(c), v);
                jac[0][k] = v.x; jac[1][k] = v.y; jac[2][k] = v.z;
                if (fist) {
                    // d dir = (1 − dir dirᵀ)(d to − d from) / length
                    Vector3f dt = k < 6 ? w.cross(new Vector3f(from).sub(c), new Vector3f())
                            : fore.transform(new Vector3f(Y)).cross(new Vector3f(from).sub(joint)).mul(lean);
                    v.sub(dt).div(length);
                    v.fma(-v.dot(dir), dir);
                } else w.cross(dir, v);
                jac[3][k] = v.x; jac[4][k] = v.y; jac[5][k] = v.z;
                if (k < 3) w.cross(v.set(elbow).sub(c), v); else v.zero();
                jac[6][k] = v.x; jac[7][k] = v.y; jac[8][k] = v.z;
                w.cross(blade, v);
                jac[9][k] = v.x; jac[10][k] = v.y; jac[11][k] = v.z;
            }
        }
    }


    /**
     * Solves the chain's channels from {@code seed} inside the limits (see the class comment),
     * the limits widened to take in the seed and the body's own arm but for {@code maxWrist}.
     * Should that fall short, the body's own arm is tried as a start too, and as an answer.
     */
    private static float[] solve(Chain c, float[] seed, float maxWrist, Vector3f at, Vector3f dir,
                                 Vector3f pole, @Nullable Vector3f edge) {
        return solve(c, seed, seed, maxWrist, at, dir, pole, edge, Float.POSITIVE_INFINITY);
    }

    /** As above, starting from {@code start} while keeping near {@code seed}, every channel within
     *  {@code box} degrees of its start. */
    private static float[] solve(Chain c, float[] start, float[] seed, float maxWrist, Vector3f at, Vector3f dir,
                                 Vector3f pole, @Nullable Vector3f edge, float box) {
        int n = 7;
        float[] lo = new float[n], hi = new float[n];
        for (int k = 0; k < n; k++) {
            boolean flip = !c.right && MIRRORED[k];
            lo[k] = Math.min(flip ? -HIGH[k] : LOW[k], Math.min(start[k], c.own[k]));
            hi[k] = Math.max(flip ? -LOW[k] : HIGH[k], Math.max(start[k], c.own[k]));
            if (k >= 4) { lo[k] = Math.max(lo[k], -maxWrist); hi[k] = Math.min(hi[k], maxWrist); }
            lo[k] = Math.max(lo[k], start[k] - box);
            hi[k] = Math.min(hi[k], start[k] + box);
        }
        float[] goal = {at.x, at.y, at.z, dir.x, dir.y, dir.z, pole.x, pole.y, pole.z, 0, 0, 0};
        float[] weight = {W_POINT, W_POINT, W_POINT, W_DIR, W_DIR, W_DIR, W_POLE, W_POLE, W_POLE, 0, 0, 0};
        if (edge != null) {
            goal[9] = edge.x; goal[10] = edge.y; goal[11] = edge.z;
            weight[9] = weight[10] = weight[11] = W_EDGE;
        }
        Solver s = new Solver(c, seed, goal, weight, lo, hi);
        float[] q = s.attempt(start, 20);
        double miss = s.miss();
        if (miss > 1e-5 && start != c.own) {
            float[] other = s.attempt(c.own, 10);
            if (s.miss() < miss) { q = other; miss = s.miss(); }
            float[] own = s.clamped(c.own);
            s.rows(own);
            if (s.miss() < miss * 0.5) q = own;
        }
        return q;
    }

    /** The goal, limits and work arrays of one solve. */
    private static final class Solver {
        final Chain chain;
        final float[] seed, goal, weight, lo, hi, fk = new float[12];
        final int n = 7, m = 12 + 7 + 7;
        double[] r = new double[m], rt = new double[m];
        double[][] jac = new double[m][n], jt = new double[m][n];
        Solver(Chain chain, float[] seed, float[] goal, float[] weight, float[] lo, float[] hi) {
            this.chain = chain; this.seed = seed; this.goal = goal; this.weight = weight; this.lo = lo; this.hi = hi;
        }

        float[] clamped(float[] start) {
            float[] q = new float[n];
            for (int k = 0; k < n; k++) q[k] = clamp(start[k], lo[k], hi[k]);
            return q;
        }

        /** Fills r and jac at q with the weighted rows (point, direction, pole, edge, drift from
         *  the seed and from the own arm); returns their squared norm. */
        double rows(float[] q) {
            chain.eval(q, fk, jac);
            double cost = 0;
            for (int i = 0; i < 12; i++) {
                r[i] = weight[i] * (fk[i] - goal[i]);
                for (int k = 0; k < n; k++) jac[i][k] *= weight[i];
                cost += r[i] * r[i];
            }
            for (int k = 0; k < n; k++) {
                r[12 + k] = W_DRIFT * (q[k] - seed[k]) * DEG;
                float own = k == 4 || k == 5 ? W_TWIST : W_OWN;
                r[19 + k] = own * (q[k] - chain.own[k]) * DEG;
                jac[12 + k][k] = W_DRIFT;
                jac[19 + k][k] = own;
                cost += r[12 + k] * r[12 + k] + r[19 + k] * r[19 + k];
            }
            return cost;
        }

        /** The unweighted squared error of point and direction in the filled rows. */
        double miss() {
            double s = 0;
            for (int i = 0; i < 6; i++) s += r[i] * r[i] / (weight[i] * weight[i]);
            return s;
        }

        private void swap() {
            double[] sr = r; r = rt; rt = sr;
            double[][] sj = jac; jac = jt; jt = sj;
        }

        /** From {@code start}: through intermediate goals when the goal is far, then damped
         *  Gauss-Newton, then min-norm steps on point and direction alone. Leaves the rows at
         *  the answer. */
        float[] attempt(float[] start, int iterations) {
            float[] q = clamped(start);
            double cost = rows(q);
            Vector3f from = new Vector3f(fk[0], fk[1], fk[2]), aim = new Vector3f(fk[3], fk[4], fk[5]);
            Vector3f bend = new Vector3f(fk[6], fk[7], fk[8]), at = new Vector3f(goal[0], goal[1], goal[2]);
            Vector3f dir = new Vector3f(goal[3], goal[4], goal[5]), pole = new Vector3f(goal[6], goal[7], goal[8]);
            int legs = Math.min(8, (int) Math.ceil(Math.max(from.distance(at) / 0.1f, aim.angle(dir) / 0.3f)));
            if (legs > 1) {
                float[] end = goal.clone();
                for (int leg = 1; leg < legs; leg++) {
                    float u = (float) leg / legs;
                    Vector3f p = new Vector3f(from).lerp(at, u), d = Arc.slerp(aim, dir, u), e = new Vector3f(bend).lerp(pole, u);
                    goal[0] = p.x; goal[1] = p.y; goal[2] = p.z; goal[3] = d.x; goal[4] = d.y; goal[5] = d.z;
                    goal[6] = e.x; goal[7] = e.y; goal[8] = e.z;
                    descend(q, 4, rows(q));
                }
                System.arraycopy(end, 0, goal, 0, end.length);
                cost = rows(q);
            }
            descend(q, iterations, cost);
            polish(q);
            return q;
        }

        /** Damped Gauss-Newton from the rows filled at q; channels pressed against a limit stay
         *  there. Leaves the rows at q. */
        void descend(float[] q, int iterations, double cost) {
            float[] trial = new float[n];
            double mu = 1e-3;
            double[][] a = new double[n][n], damped = new double[n][n];
            double[] g = new double[n], rhs = new double[n];
            boolean[] held = new boolean[n];
            for (int iter = 0; iter < iterations; iter++) {
                for (int k = 0; k < n; k++) {
                    double s = 0;
                    for (int i = 0; i < m; i++) s += jac[i][k] * r[i];
                    g[k] = s;
                    held[k] = q[k] <= lo[k] && s > 0 || q[k] >= hi[k] && s < 0;
                }
                for (int k = 0; k < n; k++) for (int l = 0; l <= k; l++) {
                    double s = 0;
                    if (!held[k] && !held[l]) for (int i = 0; i < 12; i++) s += jac[i][k] * jac[i][l];
                    if (k == l && !held[k]) s += W_DRIFT * W_DRIFT + jac[19 + k][k] * jac[19 + k][k];
                    a[k][l] = a[l][k] = s;
                }
                boolean accepted = false;
                double size = 0, next = cost;
                for (int tries = 0; tries < 4 && !accepted; tries++) {
                    for (int k = 0; k < n; k++) {
                        System.arraycopy(a[k], 0, damped[k], 0, n);
                        damped[k][k] += held[k] ? 1 : mu * a[k][k] + 1e-9;
                        rhs[k] = held[k] ? 0 : -g[k];
                    }
                    double[] d = linear(damped, rhs);
                    size = 0;
                    for (int k = 0; k < n; k++) {
                        trial[k] = clamp(q[k] + (float) Math.toDegrees(clamp((float) d[k], -0.5f, 0.5f)), lo[k], hi[k]);
                        size = Math.max(size, Math.abs(trial[k] - q[k]));
                    }
                    if (size < 1e-4) break;
                    swap();
                    next = rows(trial);
                    if (next < cost) {
                        accepted = true;
                        System.arraycopy(trial, 0, q, 0, n);
                        mu = Math.max(1e-6, mu * 0.3);
                    } else {
                        swap();
                        mu *= 10;
                    }
                }
                if (!accepted) break;
                double gain = cost - next;
                cost = next;
                if (gain < 1e-12 + cost * 1e-6 || size < 1e-2) break;
            }
        }

        /** Δ = Jᵀ(JJᵀ + λ)⁻¹(−r) on rows 0–5 over the channels free to move that way, while it
         *  pays. Leaves the rows at q. */
        void polish(float[] q) {
            float[] trial = new float[n];
            double err = miss();
            for (int iter = 0; iter < 4 && err > 1e-12; iter++) {
                boolean[] held = new boolean[n];
                double[] d = null;
                for (int pass = 0; pass < n; pass++) {
                    d = minNorm(jac, r, held);
                    boolean again = false;
                    for (int k = 0; k < n; k++) {
                        if (!held[k] && (q[k] <= lo[k] && d[k] < 0 || q[k] >= hi[k] && d[k] > 0)) { held[k] = true; again = true; }
                    }
                    if (!again) break;
                }
                for (int k = 0; k < n; k++) trial[k] = clamp(q[k] + (float) Math.toDegrees(clamp((float) d[k], -0.3f, 0.3f)), lo[k], hi[k]);
                swap();
                rows(trial);
                double next = miss();
                if (next >= err) { swap(); break; }
                System.arraycopy(trial, 0, q, 0, n);
                err = next;
            }
        }
    }

    /** Jᵀ(JJᵀ + λ)⁻¹(−r) on rows 0–5, held channels kept still. */
    private static double[] minNorm(double[][] jac, double[] r, boolean[] held) {
        int n = held.length;
        double[][] jj = new double[6][6];
        for (int i = 0; i < 6; i++) for (int l = 0; l < 6; l++) {
            double s = 0;
            for (int k = 0; k < n; k++) if (!held[k]) s += jac[i][k] * jac[l][k];
            jj[i][l] = s + (i == l ? 1e-6 : 0);
        }
        double[] y = new double[6];
        for (int i = 0; i < 6; i++) y[i] = -r[i];
        y = linear(jj, y);
        double[] d = new double[n];
        for (int k = 0; k < n; k++) if (!held[k]) for (int i = 0; i < 6; i++) d[k] += jac[i][k] * y[i];
        return d;
    }

    /** Solves the symmetric positive definite a·x = b by Cholesky; overwrites a and b. */
    private static double[] linear(double[][] a, double[] b) {
        int n = b.length;
        for (int j = 0; j < n; j++) {
            double d = a[j][j];
            for (int k = 0; k < j; k++) d -= a[j][k] * a[j][k];
            d = Math.sqrt(Math.max(d, 1e-18));
            a[j][j] = d;
            for (int i = j + 1; i < n; i++) {
                double s = a[i][j];
                for (int k = 0; k < j; k++) s -= a[i][k] * a[j][k];
                a[i][j] = s / d;
            }
        }
        for (int i = 0; i < n; i++) {
            double s = b[i];
            for (int k = 0; k < i; k++) s -= a[i][k] * b[k];
            b[i] = s / a[i][i];
        }
        for (int i = n - 1; i >= 0; i--) {
            double s = b[i];
            for (int k = i + 1; k < n; k++) s -= a[k][i] * b[k];
            b[i] = s / a[i][i];
        }
        return b;
    }

    // -- vectors -------------------------------------------------------------

    private static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }

    private static float wrap(float degrees) {
        degrees %= 360f;
        return degrees > 180f ? degrees - 360f : degrees < -180f ? degrees + 360f : degrees;
    }

    /** {@code v} turned by the least rotation taking {@code from} onto {@code to}. */
    private static Vector3f carry(Vector3f v, Vector3f from, Vector3f to) {
        return new Vector3f(v).rotate(new Quaternionf().rotationTo(from, to));
    }

    /** Signed angle in radians from {@code a} to {@code b} about the unit {@code axis}. */
    private static float signed(Vector3f a, Vector3f b, Vector3f axis) {
        return (float) Math.atan2(axis.dot(new Vector3f(a).cross(b)), a.dot(b) - a.dot(axis) * b.dot(axis));
    }
}
