/*
 * Builds a fixed set of keyed sword and gesture moves once and stores them in static fields. Each
 * move is composed by the nested Score helper, which keys poses into a PoseScore in one of three
 * ways: blending whole poses, sweeping the blade through BladeIK, or solving a sheath draw sample
 * by sample with coordinate descent. The helper then resamples the result at eight samples per
 * tick into a Move.Builder. Several moves start from a sample of the move before them, so the
 * order of steps in bootstrap matters. iaiSheath caches data from IAI_LOAD, so it needs bootstrap
 * to have run first.
 */
package dev.ascendant.herobrine.core;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Herobrine's hand-keyed anime-style moves: the iai draw and its follow-ups,
 * the water wheel sequence and the field pickup.
 */
public final class HerobrineAnimeMoves {

    private HerobrineAnimeMoves() {
    }

    /**
     * Each of these stays null until bootstrap assigns it.
     */
    public static Move IAI_LOAD;
    public static Move IAI_PASS;
    public static Move IAI_RETURN;
    public static Move IAI_RECOVER;
    public static Move WATER_COIL;
    public static Move WATER_FLOW;
    public static Move WATER_SETTLE;
    public static Move FIELD_PICKUP;

    /** Tick at which the draw of IAI_PASS ends and the blade sweep begins. */
    public static final float IAI_CLEAR_TICK = 1.75F;

    /**
     * Returns early once IAI_LOAD is set, so repeated calls do not register the moves a second
     * time.
     */
    public static void bootstrap() {
        if (IAI_LOAD != null) {
            return;
        }

        Pose guard = HerobrineChoreography.guard();
        Pose hipGrip = grounded(new Pose()
                .body(-24.0F, 3.0F, 1.0F).base(0.08F, 0.22F, 0.05F, -10.0F)
                .feet(2.20F, -0.60F, 1.25F)
                .right(-42.7833F, -26.4249F, 38.4220F, -69.7315F)
                .rightWrist(-64.6584F, -4.6500F).rightFlex(47.0963F)
                .left(25.0F, 67.0F, 3.5F, -94.5F).leftFlex(5.0F)
                .head(-3.0F, 1.0F));
        // A ten-tick gesture from guard: it reaches the hip grip by tick 3, shifts only the head
        // by tick 8, then holds to tick 10.
        Score load = new Score("hb_anime_iai_load", 10, guard, false);
        load.joint(3.0F, hipGrip, PoseScore.Ease.OUT, true)
            .joint(8.0F, hipGrip.copy().head(-1.0F, 1.0F), PoseScore.Ease.LINEAR, false)
            .hold(10.0F);
        // Tick 8 is also the tick that IAI_PASS samples for its starting pose.
        IAI_LOAD = Moves.register(load.build().cancel(8).build());

        // Starting the pass from the load's tick-8 sample means both moves meet at the same pose.
        Pose drawStart = IAI_LOAD.sample(8.0F);
        // The body arguments are body yaw, pitch, roll, pelvis x, drop, z, hip yaw, foot width,
        // right foot and left foot; the aim arguments are yaw, pitch, elbow and wrist.
        Pose passContact = aim(body(21.0F, 4.0F, -2.0F, -0.09F, 0.42F, -0.26F,
                12.0F, 2.35F, -0.60F, -1.60F)
                .left(52.0F, 52.0F, -22.0F, -77.0F).leftFlex(5.0F),
                -7.0F, -5.0F, -9.0F, 94.0F);
        Pose passed = aim(body(58.0F, 2.0F, -3.0F, -0.13F, 0.34F, -0.07F,
                26.0F, 2.35F, -0.60F, -1.60F)
                .left(46.0F, 45.0F, -24.0F, -70.0F).leftFlex(5.0F),
                74.0F, -3.0F, -16.0F, 90.0F);
        Score pass = new Score("hb_anime_iai_pass", 12, drawStart, true);
        // The draw fills ticks 0 to 1.75 with max(4, round(1.75 × 8)) = 14 solved samples; the
        // blade segments then key contact at tick 4 and the follow-through at 6 and 7.
        pass.draw(IAI_CLEAR_TICK, 0.34F, 0.49F)
            .blade(4.0F, passContact, PoseScore.Ease.IN, true)
            .blade(6.0F, passed, PoseScore.Ease.OUT, false)
            .blade(7.0F, passed.copy().body(62.0F, 1.0F, -2.0F),
                    PoseScore.Ease.LINEAR, false)
            .hold(12.0F);
        // The hit window of ticks 4 to 5 lines up with the passContact key at tick 4.
        IAI_PASS = Moves.register(pass.build()
                .edgeAligned(IAI_CLEAR_TICK)
                .hit(4, 5).damage(11.0F).shieldDamage(28).hitstop(2)
                .knockback(0.08F).defend(3, 5).cancel(7).build());

        // Sampled at tick 7, the same tick passed to cancel for IAI_PASS, so the return starts
        // where the pass can be cancelled.
        Pose passExit = IAI_PASS.sample(7.0F);
        Pose returnLoad = aim(grounded(passExit.copy()
                .body(66.0F, 1.0F, -2.0F).head(8.0F, -2.0F)), 82.0F, -2.0F, -18.0F, 90.0F);
        Pose returnContact = aim(body(-18.0F, 5.0F, 2.0F, 0.13F, 0.47F, -0.30F,
                -12.0F, 2.50F, -2.55F, -1.60F)
                .left(44.0F, 43.0F, -24.0F, -68.0F).leftFlex(5.0F)
                .head(-4.0F, 1.0F), -8.0F, -2.0F, -10.0F, 93.0F);
        Pose returnExit = aim(body(-58.0F, 3.0F, 3.0F, 0.15F, 0.38F, -0.10F,
                -28.0F, 2.50F, -2.55F, -1.60F)
                .left(40.0F, 40.0F, -24.0F, -65.0F).leftFlex(5.0F)
                .head(-5.0F, 1.0F), -78.0F, 18.0F, -31.0F, 74.0F);
        Score returning = new Score("hb_anime_iai_return", 14, passExit, true);
        returning.blade(1.4F, returnLoad, PoseScore.Ease.OUT, false)
            .blade(4.0F, returnContact, PoseScore.Ease.IN_OUT, true)
            .blade(6.5F, returnExit, PoseScore.Ease.OUT, false)
            .blade(9.0F, returnExit.copy().body(-62.0F, 2.0F, 2.0F),
                    PoseScore.Ease.LINEAR, false)
            .hold(14.0F);
        IAI_RETURN = Moves.register(returning.build()
                .edgeAligned().hit(4, 5).damage(14.0F).heavy().impact(Move.Impact.HEAVY)
                .shieldDamage(36).knockback(0.48F).hitstop(3).defend(3, 5)
                .cancel(9).build());

        // Tick 9 matches the cancel tick of IAI_RETURN.
        Pose end = IAI_RETURN.sample(9.0F);
        // The blend goes 55% of the way toward guard, but the feet keep the end pose's width and
        // right foot and take only the left foot from guard; grounded then raises the drop if the
        // blended legs cannot reach.
        Pose recoverMid = grounded(Pose.blend(end, guard, 0.55F)
                .feet(end.width, end.rf, guard.lf));
        Score recovery = new Score("hb_anime_iai_recover", 16, end, false);
        recovery.joint(3.0F, end.copy().head(0.0F, 0.0F), PoseScore.Ease.LINEAR, false)
            .joint(8.0F, recoverMid, PoseScore.Ease.IN_OUT, true)
            .joint(14.0F, guard, PoseScore.Ease.IN_OUT, true)
            .hold(16.0F);
        // Recovery is a gesture that returns to guard by tick 14, which is also its cancel tick.
        IAI_RECOVER = Moves.register(recovery.build().cancel(14).build());

        Pose coilLow = aim(body(18.0F, 2.0F, -3.0F, -0.05F, 0.27F, 0.02F,
                9.0F, 2.40F, -1.50F, 0.90F)
                .left(-20.0F, -24.0F, -26.0F, -34.0F).head(0.0F, -2.0F),
                48.0F, 21.0F, -55.0F, 62.0F);
        Pose coilHigh = aim(body(-23.0F, -3.0F, -5.0F, 0.03F, 0.31F, 0.02F,
                -11.0F, 2.40F, -1.50F, 0.90F)
                .left(2.0F, -25.0F, -30.0F, -32.0F).leftFlex(5.0F)
                .head(-3.0F, -5.0F), -24.0F, -63.0F, -27.0F, 37.0F);
        // The coil sweeps from guard to a low position and then a high one, with the last blade
        // key at tick 8, its cancel tick.
        Score coil = new Score("hb_anime_water_coil", 10, guard, false);
        coil.blade(3.0F, coilLow, PoseScore.Ease.OUT, true)
            .blade(7.0F, coilHigh, PoseScore.Ease.IN_OUT, false)
            .blade(8.0F, coilHigh.copy().body(-26.0F, -3.0F, -5.0F),
                    PoseScore.Ease.LINEAR, false)
            .hold(10.0F);
        WATER_COIL = Moves.register(coil.build().cancel(8).build());

        // The wheel starts at the coil's tick-8 sample.
        Pose wheelStart = WATER_COIL.sample(8.0F);
        Pose outer = aim(body(-37.0F, -1.0F, -8.0F, 0.09F, 0.36F, -0.01F,
                -18.0F, 2.40F, -1.50F, 0.90F)
                .left(-16.0F, -22.0F, -38.0F, -32.0F).head(-5.0F, -2.0F),
                -66.0F, -36.0F, -38.0F, 49.0F);
        Pose flowing = aim(body(4.0F, 8.0F, -8.0F, -0.02F, 0.43F, -0.28F,
                3.0F, 2.55F, -1.50F, -2.10F)
                .left(16.0F, -16.0F, -34.0F, -30.0F).head(0.0F, 2.0F),
                -6.0F, 5.0F, -12.0F, 97.0F);
        Pose bottom = aim(body(35.0F, 5.0F, -6.0F, -0.12F, 0.41F, -0.18F,
                18.0F, 2.55F, -1.50F, -2.10F)
                .left(24.0F, -12.0F, -29.0F, -26.0F).head(1.0F, 1.0F),
                36.0F, 28.0F, -56.0F, 96.0F);
        Pose arcExit = aim(body(50.0F, 0.0F, -4.0F, -0.14F, 0.33F, -0.03F,
                25.0F, 2.55F, -1.50F, -2.10F)
                .left(12.0F, -6.0F, -25.0F, -26.0F).head(3.0F, -2.0F),
                67.0F, -24.0F, -48.0F, 55.0F);
        // The flow sweeps outer, then contact at tick 6, then the bottom and the exit; its hit
        // window of 6 to 7 follows that contact key.
        Score flow = new Score("hb_anime_water_flow", 16, wheelStart, true);
        flow.blade(2.8F, outer, PoseScore.Ease.IN_OUT, false)
            .blade(6.0F, flowing, PoseScore.Ease.IN, true)
            .blade(8.0F, bottom, PoseScore.Ease.OUT, false)
            .blade(10.0F, arcExit, PoseScore.Ease.IN_OUT, false)
            .blade(11.0F, arcExit.copy().body(53.0F, 0.0F, -3.0F),
                    PoseScore.Ease.LINEAR, false)
            .hold(16.0F);
        WATER_FLOW = Moves.register(flow.build()
                .edgeAligned().hit(6, 7).damage(10.0F).shieldDamage(25).hitstop(2)
                .knockback(0.12F).defend(5, 7).cancel(11)
                .forward(4.0F, 0.10F, 5.0F, 0.16F).build());

        // Tick 11 is both the last blade key of WATER_FLOW and its cancel tick.
        Pose flowExit = WATER_FLOW.sample(11.0F);
        Pose reverseContact = aim(body(-12.0F, 6.0F, 7.0F, 0.09F, 0.47F, -0.25F,
                -9.0F, 2.55F, -2.80F, -2.10F)
                .left(-16.0F, 11.0F, -24.0F, -31.0F).head(-2.0F, 1.0F),
                -9.0F, -8.0F, -12.0F, 94.0F);
        Pose reverseExit = aim(body(-47.0F, 2.0F, 5.0F, 0.13F, 0.36F, -0.04F,
                -23.0F, 2.55F, -2.80F, -2.10F)
                .left(-12.0F, 14.0F, -17.0F, -38.0F).head(-3.0F, 1.0F),
                -67.0F, 29.0F, -32.0F, 73.0F);
        // As with recoverMid, only the left foot comes from guard; width and the right foot stay
        // with reverseExit.
        Pose settleMid = grounded(Pose.blend(reverseExit, guard, 0.50F)
                .feet(reverseExit.width, reverseExit.rf, guard.lf));
        // Three blade segments finish by tick 6.2, then two joint blends bring the pose back to
        // guard by tick 12.
        Score settle = new Score("hb_anime_water_settle", 16, flowExit, true);
        settle.blade(2.3F, flowExit.copy().body(57.0F, -1.0F, -3.0F),
                    PoseScore.Ease.LINEAR, false)
            .blade(4.0F, reverseContact, PoseScore.Ease.IN, true)
            .blade(6.2F, reverseExit, PoseScore.Ease.OUT, false)
            .joint(9.0F, settleMid, PoseScore.Ease.IN_OUT, true)
            .joint(12.0F, guard, PoseScore.Ease.IN_OUT, true)
            .hold(16.0F);
        WATER_SETTLE = Moves.register(settle.build()
                .edgeAligned().hit(4, 5).damage(12.0F).heavy().shieldDamage(29)
                .knockback(0.40F).hitstop(3).defend(3, 5).cancel(12).build());

        // Field pickup: crouch down to the grip, then lift.
        Pose grip = grounded(new Pose().body(-8.0F, 28.0F, -2.0F).base(0.08F, 0.60F, -0.60F, -4.0F)
                .feet(2.35F, -2.80F, 1.15F)
                .right(32.975F, 35.022F, -30.0F, -68.0F).rightWrist(-17.05F, 0.0F).rightFlex(51.661F)
                .left(10.0F, -12.0F, -15.0F, -18.0F).head(1.0F, 18.0F));
        Pose lifted = grounded(new Pose().body(-14.0F, 8.0F, 1.0F).base(0.05F, 0.30F, -0.05F, -7.0F)
                .feet(2.35F, -2.80F, 1.15F)
                .right(-43.0F, -8.0F, -12.0F, -62.0F).rightFlex(24.0F)
                .left(6.0F, -8.0F, -12.0F, -18.0F).head(0.0F, 2.0F));
        Score pickup = new Score("hb_anime_field_pickup", 12, guard, false);
        pickup.joint(8.0F, grip, PoseScore.Ease.IN_OUT, true)
            .joint(10.0F, lifted, PoseScore.Ease.IN_OUT, false)
            .hold(12.0F);
        FIELD_PICKUP = Moves.register(pickup.build().cancel(10).build());
    }

    /**
     * Both values are filled lazily on the first iaiSheath call and are in body space, so they can
     * be carried along by any later body matrix.
     */
    private static Matrix4f sayaBodySocket;
    private static Vector3f sayaPalmOffset;

    /**
     * Sheath matrix for the given pose: the held-item socket of the loaded pose,
     * carried with the body and shifted so its palm point follows the pose's palm.
     */
    public static Matrix4f iaiSheath(Pose pose) {
        // IAI_LOAD must be registered before the first call.
        if (sayaBodySocket == null) {
            // Cache the socket and palm offset in body space from the loaded pose.
            Pose ready = IAI_LOAD.sample(8.0F);
            Rig.Joints j = Rig.solve(ready, Rig.HEROBRINE, 0F, 0F);
            Matrix4f body = bodyMatrix(j);
            // socket = inverse(body) × heldItem, which is the held-item matrix of the ready pose
            // expressed relative to its body.
            sayaBodySocket = new Matrix4f(body).invert()
                    .mul(Rig.heldItem(new Matrix4f(), j, Rig.HEROBRINE, true));
            // The offset runs from the sheath anchor point (0.3, 0.3, 0.5) to the palm, both in
            // body space.
            sayaPalmOffset = new Vector3f(modelPalm(ready)).mulPosition(new Matrix4f(body).invert())
                    .sub(new Vector3f(0.3F, 0.3F, 0.5F).mulPosition(sayaBodySocket));
        }
        // The sheath rotates with the body of the current pose through the cached socket.
        Matrix4f body = bodyMatrix(Rig.solve(pose, Rig.HEROBRINE, 0F, 0F));
        Matrix4f sheath = new Matrix4f(body).mul(sayaBodySocket);
        // Translate the sheath so the carried palm point lands on the pose's palm.
        Vector3f carriedPalm = new Vector3f(0.3F, 0.3F, 0.5F).mulPosition(sheath)
                .add(new Vector3f(sayaPalmOffset).mulDirection(body));
        // For the ready pose the shift works out to zero: body × socket × p plus R ×
        // (inverse(body) × palm − socket × p) reduces to palm, where R is the body rotation. Other
        // poses move only the translation.
        Vector3f shift = new Vector3f(modelPalm(pose)).sub(carriedPalm);
        // m30, m31 and m32 form JOML's translation column, so this moves the sheath without
        // changing its rotation.
        sheath.m30(sheath.m30() + shift.x).m31(sheath.m31() + shift.y).m32(sheath.m32() + shift.z);
        return sheath;
    }

    private static Matrix4f bodyMatrix(Rig.Joints j) {
        // Entries 0 to 2 are positions divided by 16; entries 3 to 5 are passed to rotateZYX,
        // which takes radians, in z, y, x order.
        float[] b = j.body;
        return new Matrix4f().translate(b[0] / 16F, b[1] / 16F, b[2] / 16F)
                .rotateZYX(b[5], b[4], b[3]);
    }

    private static Vector3f modelPalm(Pose pose) {
        // Skeleton point 8 serves as the palm throughout this class; inverting the model matrix
        // brings it into model space.
        return Rig.modelMatrix(0F, 1F).invert().transformPosition(
                Rig.skeleton(pose, Rig.HEROBRINE, 0F, 1F)[8]);
    }

    /**
     * Solves one draw sample by coordinate descent with shrinking steps: first
     * the sword arm channels so the blade root and tip reach their targets, then
     * channels 9 to 12 so the palm reaches its target. Each stage lightly
     * penalises drift from its starting values.
     */
    private static Pose drawPose(Pose previous, Vector3f root, Vector3f tip, Vector3f palm) {
        // home is the starting channel set; the small drift penalty in each error function
        // measures distance from it.
        float[] values = previous.pack(), home = values.clone();
        // low[k] and high[k] bound the channel at arm[k]; channel 26 is searched along with the
        // arm channels.
        int[] arm = {3, 4, 5, 6, 7, 8, 26};
        float[] low = {-215F, -125F, -75F, -150F, -120F, -65F, -5F};
        float[] high = {70F, 125F, 75F, 0F, 120F, 65F, 130F};
        // Each step size runs up to 40 passes over the channels and moves on as soon as a full
        // pass improves nothing.
        for (float step : new float[] {12F, 6F, 3F, 1F, 0.4F, 0.15F, 0.05F}) {
            for (int pass = 0; pass < 40; pass++) {
                boolean moved = false;
                for (int k = 0; k < arm.length; k++) {
                    int channel = arm[k];
                    float base = values[channel], best = base;
                    // The error is recomputed here because earlier channels in this pass may
                    // already have changed values.
                    double error = drawError(values, home, root, tip);
                    for (int direction : new int[] {-1, 1}) {
                        values[channel] = base + direction * step;
                        // A trial outside the bounds is skipped; the channel is still reset to
                        // best below.
                        if (values[channel] < low[k] || values[channel] > high[k]) {
                            continue;
                        }
                        double trial = drawError(values, home, root, tip);
                        if (trial < error) {
                            error = trial;
                            best = values[channel];
                            moved = true;
                        }
                    }
                    // The channel is left at its best value, which is base when neither direction
                    // lowered the error.
                    values[channel] = best;
                }
                if (!moved) {
                    break;
                }
            }
        }
        // Resetting home makes the palm stage penalise drift from the solved arm, not from the
        // previous sample.
        home = values.clone();
        for (float step : new float[] {15F, 8F, 4F, 2F, 1F, 0.5F, 0.25F}) {
            for (int pass = 0; pass < 30; pass++) {
                boolean moved = false;
                // The palm stage changes only channels 9 to 12, so the blade placement from the
                // first stage is kept.
                for (int channel : new int[] {9, 10, 11, 12}) {
                    float base = values[channel], best = base;
                    double error = palmError(values, home, palm);
                    for (int direction : new int[] {-1, 1}) {
                        values[channel] = base + direction * step;
                        // Channel 12 is bounded to -130..0 and channels 9 to 11 to -150..90.
                        if (values[channel] < (channel == 12 ? -130F : -150F)
                                || values[channel] > (channel == 12 ? 0F : 90F)) {
                            continue;
                        }
                        double trial = palmError(values, home, palm);
                        if (trial < error) {
                            error = trial;
                            best = values[channel];
                            moved = true;
                        }
                    }
                    values[channel] = best;
                }
                if (!moved) {
                    break;
                }
            }
        }
        return Pose.unpack(values);
    }

    private static double drawError(float[] values, float[] home, Vector3f root, Vector3f tip) {
        Rig.Segment blade = Rig.striker(Pose.unpack(values), Rig.HEROBRINE, Striker.WEAPON, true, 0F, 1F);
        // Tip error weighs 4 against 3 for the root. The drift term is tiny: a 10-unit drift on
        // one channel adds only 1e-5, so it mostly breaks ties.
        double error = 3D * blade.root().distanceSquared(root) + 4D * blade.tip().distanceSquared(tip);
        for (int channel : new int[] {3, 4, 5, 6, 7, 8, 26}) {
            double drift = values[channel] - home[channel];
            error += drift * drift * 1e-7D;
        }
        return error;
    }

    private static double palmError(float[] values, float[] home, Vector3f palm) {
        // The palm drift weight of 1e-6 is ten times the weight used in drawError.
        double error = Rig.skeleton(Pose.unpack(values), Rig.HEROBRINE, 0F, 1F)[8].distanceSquared(palm);
        for (int channel = 9; channel <= 12; channel++) {
            double drift = values[channel] - home[channel];
            error += drift * drift * 1e-6D;
        }
        return error;
    }

    /**
     * Builds a grounded pose with only the body, pelvis and foot channels set.
     */
    private static Pose body(float bodyYaw, float bodyPitch, float roll,
                             float x, float drop, float z,
                             float hipYaw, float width, float rf, float lf) {
        return grounded(new Pose().body(bodyYaw, bodyPitch, roll)
                .base(x, drop, z, hipYaw).feet(width, rf, lf));
    }

    private static Pose aim(Pose body, float yaw, float pitch, float elbow, float wrist) {
        return Arc.aim(body, Techniques.d(yaw, pitch), elbow, wrist);
    }

    /** Raises the pelvis drop so both feet stay within leg reach of the ground. */
    private static Pose grounded(Pose pose) {
        // Side -1 uses the right foot fields and side +1 the left. Each side measures the
        // horizontal offset from a hip point 1.90 out from the pelvis, rotated by hip yaw, to the
        // foot. The remaining vertical reach comes from a leg length of 11.98 (11.98² = 143.5204).
        // For hipGrip's right side: x ≈ -0.409 and z ≈ -0.320, so reach ≈ 11.969 and the needed
        // drop ≈ 0.031, which stays below the 0.22 already set.
        double hip = Math.toRadians(pose.hipYaw);
        double cos = Math.cos(hip), sin = Math.sin(hip);
        for (int side : new int[] {-1, 1}) {
            double x = side * pose.width - side * 1.90D * cos - pose.x;
            double z = (side < 0 ? pose.rf : pose.lf) + side * 1.90D * sin - pose.z;
            double footLift = side < 0 ? pose.rlift : pose.llift;
            // When the foot lies beyond leg length, reach clamps to 0 and the drop must be at
            // least 12 minus the foot lift.
            double reach = Math.sqrt(Math.max(0D, 143.5204D - x * x - z * z));
            // The drop can only rise here, never fall.
            pose.drop = Math.max(pose.drop, (float) (12D - footLift - reach));
        }
        return pose;
    }

    /** Composes a move from keyed segments and records it at eight samples per tick. */
    private static final class Score {
        /**
         * Attack scores get a builder with the weapon striker; gesture scores do not.
         */
        final Move.Builder builder;
        final PoseScore score = new PoseScore();
        /**
         * Replaced after every joint or draw segment so the next blade sweep starts from the pose
         * actually keyed.
         */
        BladeIK.Track arm;
        final int length;
        /**
         * The end tick of what has been keyed so far; each segment starts from score.at(at).
         */
        float at;

        /**
         * The start pose is keyed at tick 0, and the arm track starts from that pose.
         */
        Score(String id, int length, Pose start, boolean strike) {
            this.length = length;
            this.builder = strike ? Move.attack(id, length).striker(Striker.WEAPON, true)
                    : Move.gesture(id, length);
            score.key(0F, start, PoseScore.Ease.LINEAR);
            arm = new BladeIK.Track(start);
        }

        /**
         * An IN ease is paired with OUT for the second easing argument; every other ease is passed
         * twice. Each generated pose goes through shapeStep.
         */
        Score blade(float until, Pose target, PoseScore.Ease ease, boolean airborne) {
            Pose from = score.at(at);
            BladeIK.sweepEdge(score, arm, at, until, from, target, ease,
                    ease == PoseScore.Ease.IN ? PoseScore.Ease.OUT : ease,
                    (pose, u) -> shapeStep(pose, from, target, u, airborne), false);
            at = until;
            return this;
        }

        /**
         * Draws the blade back along the scabbard axis while the palm moves the
         * other way, solving every sample with drawPose.
         */
        Score draw(float until, float bladeTravel, float palmTravel) {
            // frame holds the last solved sample so drawPose starts its descent from it.
            Pose from = score.at(at);
            Pose frame = from;
            Vector3f[] start = Rig.skeleton(from, Rig.HEROBRINE, 0F, 1F);
            // Points 15 and 16 are the blade root and tip, so this axis runs from root to tip.
            Vector3f scabbard = new Vector3f(start[16]).sub(start[15]).normalize();
            int samples = Math.max(4, Math.round((until - at) * 8F));
            for (int i = 1; i <= samples; i++) {
                // The easing is quadratic: at u = 0.5 only a quarter of the travel has happened,
                // for example 0.085 of the pass's 0.34.
                float u = (float) i / samples, eased = u * u;
                // The blade root and tip slide back along the scabbard axis by bladeTravel while the
                // palm moves forward by palmTravel. For the pass these are 0.34 and 0.49.
                Vector3f root = new Vector3f(start[15]).fma(-bladeTravel * eased, scabbard);
                Vector3f tip = new Vector3f(start[16]).fma(-bladeTravel * eased, scabbard);
                Vector3f palm = new Vector3f(start[8]).fma(palmTravel * eased, scabbard);
                Pose sample = drawPose(frame, root, tip, palm);
                score.key(at + (until - at) * u, sample, PoseScore.Ease.LINEAR);
                frame = sample;
            }
            // The arm track restarts from the last solved draw sample so the following blade
            // segment joins it without a jump.
            arm = new BladeIK.Track(score.at(until));
            at = until;
            return this;
        }

        // Lifts each foot along a sine arc in proportion to its travel when
        // stepping, then re-grounds the pose.
        private static void shapeStep(Pose pose, Pose from, Pose target, float u,
                                      boolean airborne) {
            // The sine lift is zero at both ends of the segment and peaks at u = 0.5. The
            // amplitude is 0.35 times the foot's travel, capped at 0.72. For the return's right
            // foot, -0.60 to -2.55 gives 1.95 × 0.35 = 0.6825.
            if (airborne) {
                float lift = (float) Math.sin(Math.PI * u);
                pose.rlift += Math.min(0.72F, Math.abs(target.rf - from.rf) * 0.35F) * lift;
                pose.llift += Math.min(0.72F, Math.abs(target.lf - from.lf) * 0.35F) * lift;
            }
            // Called for every sample, airborne or not, so blended or lifted poses still reach the
            // ground.
            HerobrineAnimeMoves.grounded(pose);
        }

        Score joint(float until, Pose target, PoseScore.Ease ease, boolean airborne) {
            Pose from = score.at(at);
            // At eight samples per tick, with at least four per segment: for example, 3 to 8 gives
            // 40 samples.
            int samples = Math.max(4, Math.round((until - at) * 8F));
            for (int i = 1; i <= samples; i++) {
                float u = (float) i / samples;
                // Easing is applied to the blend weight here; the keys themselves are linear
                // because they are dense.
                Pose sample = Pose.blend(from, target, PoseScore.ease(ease, u));
                shapeStep(sample, from, target, u, airborne);
                score.key(at + (until - at) * u, sample, PoseScore.Ease.LINEAR);
            }
            arm = new BladeIK.Track(score.at(until));
            at = until;
            return this;
        }

        Score hold(float until) {
            // The PoseScore is held to the given tick, and later segments continue from there.
            score.hold(until);
            at = until;
            return this;
        }

        Move.Builder build() {
            // length × 8 + 1 keys cover both ends; a 12-tick move records 97 samples.
            for (int i = 0; i <= length * 8; i++) {
                float tick = i / 8F;
                builder.key(tick, score.at(tick), PoseScore.Ease.LINEAR);
            }
            return builder.reach(1F).moveScale(0F).chain(0F, 0F, 0F);
        }
    }
}
