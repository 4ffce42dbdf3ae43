/*
 * Builds the three blade gestures from the guard pose by copying it and chaining per-part setters,
 * keys each into a PoseScore, and has gesture seal, resample and register it. The registered moves
 * are stored in HerobrineMoves. Release ends on the command pose, command starts and ends there,
 * and reap starts there and returns to idle, so the three follow on from each other without a
 * jump.
 */
package dev.ascendant.herobrine.core;

final class HerobrineArsenalMoves {
    private HerobrineArsenalMoves() {}

    static void bootstrap() {
        Pose idle = HerobrineChoreography.guard();
        Pose gather = idle.copy().body(8.0f, -1.0f, -1.0f).base(-0.04f, 0.17f, 0.02f, 2.0f).right(-48.0f, 18.0f, 14.0f, -66.0f).rightFlex(12.0f).left(-42.0f, -16.0f, -13.0f, -61.0f).leftFlex(10.0f).head(2.0f, -2.0f);
        Pose release = idle.copy().body(12.0f, -2.0f, -1.0f).base(-0.04f, 0.17f, 0.03f, 4.0f).right(-54.0f, 29.0f, 44.0f, -16.0f).rightFlex(0.0f).left(-48.0f, -31.0f, -42.0f, -20.0f).leftFlex(0.0f).head(0.0f, -3.0f);
        Pose command = idle.copy().body(-12.0f, 0.0f, 0.0f).base(0.02f, 0.16f, 0.0f, -5.0f).right(-62.0f, 16.0f, 18.0f, -74.0f).rightFlex(0.0f).left(-4.0f, 5.0f, -5.0f, -13.0f).leftFlex(0.0f).head(-3.0f, -1.0f);
        // The last authored key lands at tick 12, which equals the cancel tick; the hold keeps the
        // command pose through tick 14, the full length.
        HerobrineMoves.BLADE_RELEASE = Moves.register(gesture("hb_blade_release", 14, 12, new PoseScore()
            .key(0f, idle, PoseScore.Ease.LINEAR)
            .key(2.2f, gather, PoseScore.Ease.OUT)
            .key(4.0f, release, PoseScore.Ease.IN)
            .key(5.5f, release.copy().body(15.0f, -1.0f, -1.0f), PoseScore.Ease.OUT)
            .key(12f, command, PoseScore.Ease.IN_OUT)
            .hold(14f)));
        Pose signalLoad = command.copy().body(-8.0f, -1.0f, 0.0f).right(-74.0f, 22.0f, 21.0f, -83.0f).head(1.0f, -2.0f);
        Pose signal = command.copy().body(-18.0f, 1.0f, 1.0f).right(-71.0f, 5.0f, 21.0f, -32.0f).head(-5.0f, 0.0f);
        Pose signalExit = command.copy().body(-20.0f, 1.0f, 0.0f).right(-55.0f, -2.0f, 15.0f, -39.0f).head(-5.0f, 0.0f);
        // The two holds extend the resting command pose from tick 16 to the cancel tick 20 and
        // then to the length 22.
        HerobrineMoves.BLADE_COMMAND = Moves.register(gesture("hb_blade_command", 22, 20, new PoseScore()
            .key(0f, command, PoseScore.Ease.LINEAR).key(3f, signalLoad, PoseScore.Ease.OUT).key(5f, signal, PoseScore.Ease.IN)
            .key(7.5f, signalExit, PoseScore.Ease.OUT).key(16f, command, PoseScore.Ease.IN_OUT)
            .hold(20f).hold(22f)));
        Pose receive = Arc.aim(command.copy().body(18.0f, -2.0f, -1.0f).base(-0.07f, 0.2f, 0.04f, 7.0f).left(-18.0f, 12.0f, -9.0f, -30.0f).head(7.0f, -5.0f), Techniques.d(30.0f, -42.0f), -35.0f, 48.0f);
        Pose coil = receive.copy().body(25.0f, -2.0f, -1.0f).head(3.0f, -3.0f);
        Pose down = Arc.aim(idle.copy().body(-22.0f, 5.0f, 1.0f).base(0.09f, 0.3f, -0.1f, -10.0f).left(13.0f, 10.0f, -14.0f, -26.0f).head(-3.0f, 1.0f), Techniques.d(-11.0f, 12.0f), -14.0f, 92.0f);
        Pose finish = Arc.aim(idle.copy().body(-39.0f, 3.0f, 1.0f).base(0.1f, 0.27f, -0.04f, -17.0f).left(19.0f, 11.0f, -16.0f, -24.0f).head(-2.0f, 1.0f), Techniques.d(-53.0f, 37.0f), -29.0f, 68.0f);
        // The finish pose is held slightly deeper at tick 12 before easing back to idle at 18,
        // then held until the length of 20.
        HerobrineMoves.BLADE_REAP = Moves.register(gesture("hb_blade_reap", 20, 18, new PoseScore()
            .key(0f, command, PoseScore.Ease.LINEAR)
            .key(3.0f, receive, PoseScore.Ease.OUT)
            .key(5.8f, coil, PoseScore.Ease.LINEAR)
            .key(8.0f, down, PoseScore.Ease.IN)
            .key(10.5f, finish, PoseScore.Ease.OUT)
            .key(12.0f,
                finish.copy().body(-41.0f, 2.0f, 1.0f), PoseScore.Ease.LINEAR)
            .key(18f, idle, PoseScore.Ease.IN_OUT).hold(20f)));
    }

    /**
     * Seals the score before sampling it, then rebuilds the move with every key LINEAR, since the
     * sampling density already carries the authored easing. A length of 14 gives 113 keys, from
     * tick 0 to 14.
     */
    private static Move gesture(String id, int length, int cancel, PoseScore authored) {
        authored.seal();
        Move.Builder move = Move.gesture(id, length).cancel(cancel).moveScale(0.0f).chain(0f, 0f, 0f);
        // Sample the authored score at eight keys per tick, lowering the body so both feet stay within leg reach.
        for (int i = 0; i <= length * 8; i++) {
            float tick = i / 8.0f;
            Pose p = authored.at(tick);
            // hipYaw is in degrees and rotates the 1.9 offset applied to each foot.
            double yaw = Math.toRadians(p.hipYaw);
            double cos = Math.cos(yaw);
            double sin = Math.sin(yaw);
            for (int side : new int[] {-1, 1}) {
                double dx = side * p.width - side * 1.9 * cos - p.x;
                // Side -1 reads p.rf and side 1 reads p.lf.
                double dz = (side < 0 ? p.rf : p.lf) + side * 1.9 * sin - p.z;
                // The max with zero keeps sqrt off negatives when a foot lies beyond the radius,
                // giving reach 0 and a drop of 12; at dx = dz = 0, reach is 11.98.
                double reach = Math.sqrt(Math.max(0.0, 143.52040000000002 - dx * dx - dz * dz));
                // Drop is only raised, so the side with the shorter reach and any larger authored
                // drop decide it.
                p.drop = Math.max(p.drop, (float) (12.0 - reach));
            }
            move.key(tick, p, PoseScore.Ease.LINEAR);
        }
        return move.build();
    }
}
