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
 * blade; for a fist it is the FIST striker tip and the segment from the forearm to it.
 *
 * <p>Damped Gauss-Newton steps run on the channels inside the joint limits, with the elbow pole,
 * an optional edge and the drift from the seed as the lighter terms; min-norm steps on point and
 * direction alone then put those exactly where asked, as far as the arm reaches.
 */
final class BladeIK {
    private BladeIK() {}

    static final Rig.Build BUILD = Rig.HEROBRINE;
    private static final Matrix4f MODEL = Rig.modelMatrix(0f, BUILD.scale());
    private static final float DEG = 0.017453292f;

    /** Right-arm limits in degrees, as drawPose bounds them: rx, ry, rz, re, rwy, rwz, rwx. */
    private static final float[] LOW = {-215f, -125f, -75f, -150f, -120f, -65f, -5f};
    private static final float[] HIGH = {70f, 125f, 75f, 0f, 120f, 65f, 130f};
    /** The channels a mirror negates (ly, lz, lwy, lwz), so the left limits flip there. */
    private static final boolean[] MIRRORED = {false, true, true, false, true, true, false};

    /** Weights of the rows: point, direction, elbow pole, edge, drift per radian. The point and
     *  the direction stand far above the rest. */
    private static final float W_POINT = 10f, W_DIR = 5f, W_POLE = 0.3f, W_EDGE = 0.5f, W_DRIFT = 0.03f;

    /** The solved arm carried from one solve to the next, in time order. */
    static final class Track {
        final float maxWrist;
        float[] arm;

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
    static float[] fist(Pose q, float[] seed, boolean right, Vector3f at, Vector3f forearm, Vector3f elbow) {
        return solve(new Chain(q, right, true), seed, Float.POSITIVE_INFINITY, at, forearm, elbow, null);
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
     * shape, the blade root rides the shoulder on an arc and the blade turns on the sphere with
     * the travel ease; each key is solved with {@link #target}.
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
            Vector3f dir = slerp(a.direction(), b.direction(), p);
            Vector3f root = new Vector3f(ra).lerp(rb, p).add(c.shoulder());
            Pose solved = target(track, body, root, dir, c.elbow(arm(body, true)));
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
     *  every sample is seeded from its own pose. */
    static PoseScore physicalGrip(PoseScore score, int end) {
        return grip(score, end, false);
    }

    /** As {@link #physicalGrip}, each sample seeded with the one before it. */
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
        Vector3f elbow = new Chain(pose, true, false).elbow(arm(pose, true));
        Pose out = pose.copy();
        out.rbladeRoll = 0f;
        track.arm = solve(new Chain(out, true, false), track.arm, track.maxWrist, f.root(), f.direction(), elbow, f.edge());
        setArm(out, true, track.arm);
        out.rbladeRoll = (float) Math.toDegrees(signed(Rig.bladeFrame(out, BUILD, true, 0f, 1f).edge(),
                f.edge(), f.direction()));
        return out;
    }

    // -- the solver ----------------------------------------------------------

    /** Turns as the rig's quaternions give them; matrix sines lose the cosine near a right angle. */
    private static Quaternionf turnX(float a) { return new Quaternionf().rotationX(a); }
    private static Quaternionf turnY(float a) { return new Quaternionf().rotationY(a); }
    private static Quaternionf turnZ(float a) { return new Quaternionf().rotationZ(a); }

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
        final float side, roll;
        final Vector3f handle;
        final Matrix4f base, item = new Matrix4f(), knuckle = new Matrix4f();

        Chain(Pose body, boolean right, boolean fist) {
            this.right = right;
            this.fist = fist;
            own = arm(body, right);
            side = right ? 1 : -1;
            Rig.Joints j = right ? Rig.solveRightArm(body, BUILD) : Rig.solve(body, BUILD, 0f, 0f);
            float[] arm = right ? j.rightArm : j.leftArm;
            base = new Matrix4f(MODEL).translate(arm[0] / 16f, arm[1] / 16f, arm[2] / 16f)
                    .rotate(new Quaternionf().rotationZYX(j.body[5], j.body[4], j.body[3]));
            roll = (right ? body.rbladeRoll : body.lbladeRoll) * DEG;
            float shift = side * BUILD.handShift() / 16f;
            // heldItem over zero joints is T(0, ¼, 0)·T(shift, −grip, 0)·(hand to item)
            Matrix4f hand = new Matrix4f().translate(-shift, Rig.GRIP_Y - 0.25f, 0f)
                    .mul(Rig.heldItem(new Matrix4f(), new Rig.Joints(), BUILD, right));
            handle = hand.transformDirection(new Vector3f(1f, 1f, 0f)).normalize();
            Matrix4f blade = Rig.bladeRoll(new Matrix4f(), roll, right);
            item.set(blade).mul(hand);
            knuckle.set(blade).translate(-shift, Rig.GRIP_Y, 0f);
        }

        Vector3f shoulder() { return base.transformPosition(new Vector3f()); }

        Vector3f elbow(float[] q) {
            return new Matrix4f(base).rotate(turnZ(q[2] * DEG)).rotate(turnY(q[1] * DEG)).rotate(turnX(q[0] * DEG))
                    .transformPosition(new Vector3f(-side / 16f, 0.25f, 0f));
        }

        /**
         * out: [0..2] the point, [3..5] unit direction, [6..8] elbow, [9..11] blade edge; jac,
         * when given, their derivatives per radian of each channel.
         */
        void eval(float[] q, float[] out, @Nullable double[][] jac) {
            EVALS++;
            Matrix4f az = new Matrix4f(base).rotate(turnZ(q[2] * DEG));
            Matrix4f ay = new Matrix4f(az).rotate(turnY(q[1] * DEG));
            Matrix4f arm = new Matrix4f(ay).rotate(turnX(q[0] * DEG));
            Matrix4f e0 = new Matrix4f(arm).translate(0f, 0.25f, 0f);
            Matrix4f ez = new Matrix4f(e0).rotate(turnZ(q[5] * DEG));
            Matrix4f ey = new Matrix4f(ez).rotate(turnY(q[4] * DEG));
            Matrix4f fore = new Matrix4f(ey).rotate(turnX(q[3] * DEG));
            float px = -side / 16f;
            Matrix4f w0 = new Matrix4f(fore).translate(side * BUILD.handShift() / 16f + px, Rig.GRIP_Y - 0.25f, 0f);
            Matrix4f hand = new Matrix4f(w0).rotate(turnX(q[6] * DEG)).translate(-px, -Rig.GRIP_Y, 0f);
            Vector3f elbow = arm.transformPosition(new Vector3f(-side / 16f, 0.25f, 0f));
            // the point solved for, and the segment from → to whose direction is asked
            Vector3f point, from, to, edge = new Vector3f();
            float lean = 0;
            if (fist) {
                // the FIST capsule: forearm end (turned by the pronation the roll brings) to knuckle
                float x = side * BUILD.handX() / 16f;
                float turn = roll * new Vector3f(handle).rotateX(q[6] * DEG).y * 0.7f;
                float pron = clamp(turn, -0.9599311f, 0.9599311f);
                // how fast the flex turns the pronation, while it is not capped
                float f = q[6] * DEG;
                lean = pron != turn ? 0 : -roll * 0.7f * (handle.y * (float) Math.sin(f) + handle.z * (float) Math.cos(f));
                from = new Matrix4f(fore).rotate(turnY(pron)).transformPosition(new Vector3f(x, 0.09375f, 0f));
                point = to = hand.mul(knuckle).transformPosition(new Vector3f(x, 0.15625f, 0f));
            } else {
                Matrix4f it = hand.mul(item);
                point = from = it.transformPosition(new Vector3f(0.3f, 0.3f, 0.5f));
                to = it.transformPosition(new Vector3f(0.95f, 0.95f, 0.5f));
                it.transformDirection(edge.set(-1f, 1f, 0f)).normalize();
            }
            Vector3f dir = new Vector3f(to).sub(from);
            float length = dir.length();
            dir.div(length);
            out[0] = point.x; out[1] = point.y; out[2] = point.z;
            out[3] = dir.x; out[4] = dir.y; out[5] = dir.z;
            out[6] = elbow.x; out[7] = elbow.y; out[8] = elbow.z;
            out[9] = edge.x; out[10] = edge.y; out[11] = edge.z;
            if (jac == null) return;
            // channel k turns about axes[k] of frames[k], through the shoulder, the elbow joint
            // or the wrist pivot
            Matrix4f[] frames = {ay, az, base, ey, ez, e0, w0};
            Vector3f[] axes = {X, Y, Z, X, Y, Z, X};
            Vector3f shoulder = base.transformPosition(new Vector3f());
            Vector3f joint = e0.transformPosition(new Vector3f()), wrist = w0.transformPosition(new Vector3f());
            Vector3f w = new Vector3f(), v = new Vector3f();
            for (int k = 0; k < 7; k++) {
                frames[k].transformDirection(w.set(axes[k])).normalize();
                Vector3f c = k < 3 ? shoulder : k < 6 ? joint : wrist;
                w.cross(v.set(point).sub(c), v);
                jac[0][k] = v.x; jac[1][k] = v.y; jac[2][k] = v.z;
                if (fist) {
                    // d(dir) = (1 − dir dirᵀ)(d point − d tail) / length
                    Vector3f dt = k < 6 ? w.cross(new Vector3f(from).sub(c), new Vector3f())
                            : fore.transformDirection(new Vector3f(Y)).normalize().cross(new Vector3f(from).sub(joint)).mul(lean);
                    v.sub(dt).div(length);
                    v.fma(-v.dot(dir), dir);
                } else w.cross(dir, v);
                jac[3][k] = v.x; jac[4][k] = v.y; jac[5][k] = v.z;
                if (k < 3) w.cross(v.set(elbow).sub(c), v); else v.zero();
                jac[6][k] = v.x; jac[7][k] = v.y; jac[8][k] = v.z;
                w.cross(edge, v);
                jac[9][k] = v.x; jac[10][k] = v.y; jac[11][k] = v.z;
            }
        }
    }

    static long EVALS, SOLVES, GRIPS, BAD, MID, BADG, BADL, BADP; static long[] HIST = new long[10]; static boolean DEBUG; // PROBE

    /**
     * Solves the chain's channels from {@code seed} inside the limits (see the class comment).
     * Should that not reach, the chain's own arm is tried as a start too, and the closer answer
     * wins.
     */
    private static float[] solve(Chain c, float[] seed, float maxWrist, Vector3f at, Vector3f dir,
                                 Vector3f pole, @Nullable Vector3f edge) {
        SOLVES++; if (edge != null) GRIPS++; long e0 = EVALS; // PROBE
        int n = 7;
        float[] lo = new float[n], hi = new float[n];
        for (int k = 0; k < n; k++) {
            boolean flip = !c.right && MIRRORED[k];
            lo[k] = Math.min(flip ? -HIGH[k] : LOW[k], Math.min(seed[k], c.own[k]));
            hi[k] = Math.max(flip ? -LOW[k] : HIGH[k], Math.max(seed[k], c.own[k]));
            if (k >= 4) { lo[k] = Math.max(lo[k], -maxWrist); hi[k] = Math.min(hi[k], maxWrist); }
        }
        float[] goal = {at.x, at.y, at.z, dir.x, dir.y, dir.z, pole.x, pole.y, pole.z, 0, 0, 0};
        float[] weight = {W_POINT, W_POINT, W_POINT, W_DIR, W_DIR, W_DIR, W_POLE, W_POLE, W_POLE, 0, 0, 0};
        if (edge != null) {
            goal[9] = edge.x; goal[10] = edge.y; goal[11] = edge.z;
            weight[9] = weight[10] = weight[11] = W_EDGE;
        }
        float[] q = attempt(c, seed, seed, goal, weight, lo, hi);
        double miss = miss(c, q, goal);
        if (miss > 1e-6) {
            float[] other = attempt(c, c.own, seed, goal, weight, lo, hi);
            if (miss(c, other, goal) < miss * 0.5) q = other;
        }
        { float[] fk = new float[12]; c.eval(q, fk, null); double pe = Math.sqrt(sq(fk[0]-at.x)+sq(fk[1]-at.y)+sq(fk[2]-at.z)); double de = Math.sqrt(sq(fk[3]-dir.x)+sq(fk[4]-dir.y)+sq(fk[5]-dir.z)); if (pe > 0.01 || de > 0.02) { BAD++; if (edge != null) BADG++; boolean lim = false; for (int k = 0; k < n; k++) lim |= q[k] <= lo[k] + 1e-3 || q[k] >= hi[k] - 1e-3; if (lim) BADL++; if (edge != null && BADP++ < 1) { new Throwable().printStackTrace(System.out); } if (edge != null && BADP < 3) System.out.println("bad grip=" + (edge != null) + " fist=" + c.fist + " right=" + c.right + " pe " + pe + " de " + de + " q " + java.util.Arrays.toString(q) + " seed " + java.util.Arrays.toString(seed) + " own " + java.util.Arrays.toString(c.own) + " lim " + lim + " maxW " + maxWrist); } if (pe > 0.001 || de > 0.002) MID++; long ev = EVALS - e0; HIST[(int) Math.min(9, ev / 3)]++; if (DEBUG) System.out.println("pe " + pe + " de " + de + " evals " + ev + " q " + java.util.Arrays.toString(q)); } // PROBE
        return q;
    }

    /** Squared error of point and direction at {@code q}. */
    private static double miss(Chain c, float[] q, float[] goal) {
        float[] fk = new float[12];
        c.eval(q, fk, null);
        double s = 0;
        for (int k = 0; k < 6; k++) s += (k < 3 ? 1 : 0.25) * (fk[k] - goal[k]) * (fk[k] - goal[k]);
        return s;
    }

    /** One solve from {@code start}: through intermediate goals when the goal is far, then
     *  descent, then min-norm steps on point and direction alone. */
    private static float[] attempt(Chain c, float[] start, float[] seed, float[] goal, float[] weight,
                                   float[] lo, float[] hi) {
        int n = 7, m = 12 + n;
        float[] q = new float[n], fk = new float[12];
        for (int k = 0; k < n; k++) q[k] = clamp(start[k], lo[k], hi[k]);
        c.eval(q, fk, null);
        Vector3f from = new Vector3f(fk[0], fk[1], fk[2]), aim = new Vector3f(fk[3], fk[4], fk[5]);
        Vector3f bend = new Vector3f(fk[6], fk[7], fk[8]), at = new Vector3f(goal[0], goal[1], goal[2]);
        Vector3f dir = new Vector3f(goal[3], goal[4], goal[5]), pole = new Vector3f(goal[6], goal[7], goal[8]);
        int legs = Math.min(8, (int) Math.ceil(Math.max(from.distance(at) / 0.1f, aim.angle(dir) / 0.3f)));
        for (int leg = 1; leg < legs; leg++) {
            float u = (float) leg / legs;
            Vector3f p = new Vector3f(from).lerp(at, u), d = slerp(aim, dir, u), e = new Vector3f(bend).lerp(pole, u);
            float[] via = {p.x, p.y, p.z, d.x, d.y, d.z, e.x, e.y, e.z, goal[9], goal[10], goal[11]};
            descend(c, q, seed, via, weight, lo, hi, 4);
        }
        descend(c, q, seed, goal, weight, lo, hi, 40);
        // Δ = Jᵀ(JJᵀ + λ)⁻¹(−r) on rows 0–5
        double[] r = new double[m];
        double[][] jac = new double[m][n];
        for (int iter = 0; iter < 4; iter++) {
            rows(c, q, seed, goal, weight, fk, r, jac);
            double err = 0;
            for (int k = 0; k < 6; k++) err = Math.max(err, Math.abs(r[k]));
            if (err < 1e-4) break;
            double[][] jj = new double[6][6];
            for (int i = 0; i < 6; i++) for (int l = 0; l < 6; l++) {
                double s = 0;
                for (int k = 0; k < n; k++) s += jac[i][k] * jac[l][k];
                jj[i][l] = s + (i == l ? 1e-6 : 0);
            }
            double[] y = new double[6];
            for (int i = 0; i < 6; i++) y[i] = -r[i];
            y = linear(jj, y);
            for (int k = 0; k < n; k++) {
                double d = 0;
                for (int i = 0; i < 6; i++) d += jac[i][k] * y[i];
                q[k] = clamp(q[k] + (float) Math.toDegrees(clamp((float) d, -0.3f, 0.3f)), lo[k], hi[k]);
            }
        }
        return q;
    }
    static double sq(double v) { return v * v; } // PROBE

    /** Damped Gauss-Newton steps toward {@code goal}; channels pressed against a limit stay. */
    private static void descend(Chain c, float[] q, float[] seed, float[] goal, float[] weight,
                                float[] lo, float[] hi, int iterations) {
        int n = q.length, m = 12 + n;
        float[] fk = new float[12], trial = new float[n];
        double[] r = new double[m], rt = new double[m];
        double[][] jac = new double[m][n], jt = new double[m][n];
        double cost = rows(c, q, seed, goal, weight, fk, r, jac);
        double mu = 1e-3;
        for (int iter = 0; iter < iterations; iter++) {
            // g = Jᵀr and A = JᵀJ over the channels not pressed against a limit
            double[] g = new double[n];
            boolean[] held = new boolean[n];
            for (int k = 0; k < n; k++) {
                for (int i = 0; i < m; i++) g[k] += jac[i][k] * r[i];
                held[k] = q[k] <= lo[k] && g[k] > 0 || q[k] >= hi[k] && g[k] < 0;
            }
            double[][] a = new double[n][n];
            for (int k = 0; k < n; k++) for (int l = 0; l <= k; l++) {
                double s = 0;
                if (!held[k] && !held[l]) for (int i = 0; i < m; i++) s += jac[i][k] * jac[i][l];
                a[k][l] = a[l][k] = s;
            }
            boolean accepted = false;
            double size = 0, next = cost;
            for (int tries = 0; tries < 8 && !accepted; tries++) {
                double[][] damped = new double[n][];
                double[] rhs = new double[n];
                for (int k = 0; k < n; k++) {
                    damped[k] = a[k].clone();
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
                next = rows(c, trial, seed, goal, weight, fk, rt, jt);
                if (next < cost) {
                    accepted = true;
                    System.arraycopy(trial, 0, q, 0, n);
                    double[] sr = r; r = rt; rt = sr;
                    double[][] sj = jac; jac = jt; jt = sj;
                    mu = Math.max(1e-6, mu * 0.3);
                } else mu *= 5;
            }
            if (DEBUG) System.out.println("iter " + iter + " cost " + cost + " -> " + next + " size " + size + " mu " + mu);
            if (!accepted) break;
            double gain = cost - next;
            cost = next;
            if (gain < 1e-12 + cost * 1e-6 || size < 1e-3) break;
        }
    }

    /** Fills the weighted rows (point, direction, pole, edge, drift) and their Jacobian; returns
     *  the squared norm. */
    private static double rows(Chain c, float[] q, float[] seed, float[] goal, float[] weight, float[] fk,
                               double[] r, double[][] jac) {
        c.eval(q, fk, jac);
        double cost = 0;
        for (int i = 0; i < 12; i++) {
            r[i] = weight[i] * (fk[i] - goal[i]);
            for (int k = 0; k < q.length; k++) jac[i][k] *= weight[i];
            cost += r[i] * r[i];
        }
        for (int k = 0; k < q.length; k++) {
            r[12 + k] = W_DRIFT * (q[k] - seed[k]) * DEG;
            for (int l = 0; l < q.length; l++) jac[12 + k][l] = k == l ? W_DRIFT : 0;
            cost += r[12 + k] * r[12 + k];
        }
        return cost;
    }

    /** Gaussian elimination with partial pivoting; overwrites its arguments. */
    private static double[] linear(double[][] a, double[] b) {
        int n = b.length;
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int i = col + 1; i < n; i++) if (Math.abs(a[i][col]) > Math.abs(a[pivot][col])) pivot = i;
            double[] row = a[col]; a[col] = a[pivot]; a[pivot] = row;
            double t = b[col]; b[col] = b[pivot]; b[pivot] = t;
            if (Math.abs(a[col][col]) < 1e-15) continue;
            for (int i = col + 1; i < n; i++) {
                double f = a[i][col] / a[col][col];
                for (int j = col; j < n; j++) a[i][j] -= f * a[col][j];
                b[i] -= f * b[col];
            }
        }
        double[] x = new double[n];
        for (int i = n - 1; i >= 0; i--) {
            double s = b[i];
            for (int j = i + 1; j < n; j++) s -= a[i][j] * x[j];
            x[i] = Math.abs(a[i][i]) < 1e-15 ? 0 : s / a[i][i];
        }
        return x;
    }

    // -- vectors -------------------------------------------------------------

    private static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }

    private static float wrap(float degrees) {
        degrees %= 360f;
        return degrees > 180f ? degrees - 360f : degrees < -180f ? degrees + 360f : degrees;
    }

    /** Slerp of unit directions; nearly equal ones give a copy of {@code a}. */
    private static Vector3f slerp(Vector3f a, Vector3f b, float p) {
        float omega = a.angle(b);
        if (omega < 1e-4f) return new Vector3f(a);
        float s = (float) Math.sin(omega);
        return new Vector3f(a).mul((float) Math.sin((1 - p) * omega) / s)
                .add(new Vector3f(b).mul((float) Math.sin(p * omega) / s)).normalize();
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
