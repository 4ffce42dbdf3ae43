/*
 * Builds four pursuit animation moves (a pearl throw, a hook cast, a hook pull and a recovery)
 * once, from hand-set key poses. Each pose is grounded so the hips sink far enough for both feet
 * to stay planted, then every move is baked into dense linear keys and registered. The public move
 * fields stay null until bootstrap runs.
 */
package dev.ascendant.herobrine.core;

public final class HerobrinePursuitMoves {
    /**
     * Matches the tick-7 key where PEARL_CAST reaches pearlRelease.
     */
    public static final int PEARL_RELEASE_TICK = 7;
    /**
     * Matches the tick-6 key where HOOK_CAST reaches castRelease.
     */
    public static final int HOOK_RELEASE_TICK = 6;
    public static Move PEARL_CAST;
    public static Move HOOK_CAST;
    public static Move HOOK_PULL;
    public static Move RECOVER;

    private static boolean initialized;

    private HerobrinePursuitMoves() {}

    public static void bootstrap() {
        // A second call returns here, so each move is built and registered at most once.
        if (initialized) return;
        initialized = true;
        Pose neutral = HerobrineChoreography.guard();

        Pose anticipation = body(-19, 4, 1, -.10f, 1.05f, .12f, -9)
                .right(-38, -18, 16, -91).rightFlex(10).left(-18, 18, -16, -40).head(7, -3);
        Pose projectilePeak = body(-30, -5, 3, -.08f, 1.30f, .13f, -14)
                .right(-128, 16, 24, -70).rightFlex(2).left(-33, 18, -21, -49).head(10, -10);
        Pose pearlRelease = body(24, 11, -4, .13f, 1.55f, -.32f, 13)
                .right(-89, -15, 7, -12).rightFlex(0).left(14, 10, -24, -56).head(-9, -2);
        Pose castRelease = body(18, 8, -3, .11f, 1.45f, -.24f, 11)
                .right(-76, -11, 10, -18).rightFlex(0).left(-28, 12, -22, -54).head(-6, 0);
        Pose readyHook = body(10, 6, -2, .05f, 1.25f, -.11f, 5)
                .right(-61, -5, 8, -34).rightFlex(0).left(-43, 13, -16, -73).head(-4, 0);
        Pose hookSet = body(-16, 1, 2, -.09f, 1.50f, .13f, -10)
                .right(-52, -15, 11, -70).rightFlex(0).left(-53, 21, -20, -91).head(6, 0);
        Pose hookPull = body(-7, 4, 0, -.02f, 1.30f, .02f, -4)
                .right(-57, -8, 8, -53).rightFlex(0).left(-45, 24, -20, -68).head(3, 0);

        // Twelve ticks long and cancellable from tick 10; the body yaw swings from 24 to 29 a tick
        // after release, then settles into hookSet.
        PEARL_CAST = gesture("hb_pursuit_pearl_cast", 12, 10, new PoseScore()
                .key(0, neutral)
                .key(2, ground(anticipation), PoseScore.Ease.OUT)
                .key(4.5f, ground(projectilePeak), PoseScore.Ease.IN_OUT)
                .key(7, ground(pearlRelease), PoseScore.Ease.IN)
                .key(8, ground(pearlRelease.copy().body(29, 10, -4)), PoseScore.Ease.OUT)
                .key(10, ground(hookSet), PoseScore.Ease.IN_OUT)
                .hold(12));

        // Ends in readyHook, the pose HOOK_PULL starts from.
        HOOK_CAST = gesture("hb_pursuit_hook_cast", 12, 10, new PoseScore()
                .key(0, neutral)
                .key(2, ground(anticipation), PoseScore.Ease.OUT)
                .key(4, ground(projectilePeak.copy().right(-112, 19, 19, -63)), PoseScore.Ease.IN_OUT)
                .key(6, ground(castRelease), PoseScore.Ease.IN)
                .key(7, ground(castRelease.copy().body(23, 8, -3)), PoseScore.Ease.OUT)
                .key(10, ground(readyHook), PoseScore.Ease.IN_OUT)
                .hold(12));

        // Pulls in by tick 7, returns to hookSet by tick 11, then holds it to tick 62; cancellable
        // from tick 60.
        HOOK_PULL = gesture("hb_pursuit_hook_pull", 62, 60, new PoseScore()
                .key(0, ground(readyHook))
                .key(4, ground(hookSet), PoseScore.Ease.IN_OUT)
                .key(7, ground(hookPull), PoseScore.Ease.IN_OUT)
                .key(11, ground(hookSet), PoseScore.Ease.IN_OUT)
                .hold(60)
                .hold(62));

        // At tick 3 the pose is 35% of the way from hookSet to neutral, and it reaches neutral by
        // tick 8.
        RECOVER = gesture("hb_pursuit_recover", 10, 8, new PoseScore()
                .key(0, ground(hookSet))
                .key(3, ground(Pose.blend(hookSet, neutral, .35f)), PoseScore.Ease.OUT)
                .key(8, neutral, PoseScore.Ease.IN_OUT)
                .hold(10));
    }

    /**
     * Arguments map as yaw, pitch, roll, then x, drop, z, pelvis; drop acts only as a floor, since
     * ground may raise it.
     */
    private static Pose body(float yaw, float pitch, float roll, float x, float drop, float z, float pelvis) {
        return HerobrineChoreography.guard().body(yaw, pitch, roll).base(x, drop, z, pelvis);
    }

    // Bakes the score into linear keys, eight samples per tick.
    private static Move gesture(String id, int length, int cancel, PoseScore score) {
        // Sealed before sampling; the loop is inclusive, so length 12 gives 97 keys from tick 0 to
        // 12 in eighth-tick steps, each grounded again.
        score.seal();
        Move.Builder out = Move.gesture(id, length).cancel(cancel).moveScale(0).chain(0, 0, 0);
        for (int i = 0; i <= length * 8; i++) {
            float tick = i / 8f;
            out.key(tick, ground(score.at(tick)), PoseScore.Ease.LINEAR);
        }
        return Moves.register(out.build());
    }

    // Lowers the hips until both feet can reach their planted positions.
    private static Pose ground(Pose pose) {
        // Mutates and returns the same pose, and only ever raises drop. Each foot target sits 1.90
        // from centre, rotated by hipYaw, and a leg reaches 11.98. With dx = dz = 0 and no lift,
        // the drop floor is 12 - 11.98 = 0.02.
        double radians = Math.toRadians(pose.hipYaw), c = Math.cos(radians), s = Math.sin(radians);
        for (int side : new int[] {-1, 1}) {
            double dx = side * pose.width - side * 1.90 * c - pose.x;
            double dz = (side < 0 ? pose.rf : pose.lf) + side * 1.90 * s - pose.z;
            double lift = side < 0 ? pose.rlift : pose.llift;
            // A foot out of reach clamps the root to 0, which forces drop to at least 12 minus
            // that side's lift.
            pose.drop = Math.max(pose.drop, (float) (12 - lift - Math.sqrt(Math.max(0, 11.98 * 11.98 - dx * dx - dz * dz))));
        }
        return pose;
    }
}
