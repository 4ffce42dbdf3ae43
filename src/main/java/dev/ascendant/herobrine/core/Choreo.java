package dev.ascendant.herobrine.core;

import org.jetbrains.annotations.Nullable;

/**
 * Drawn-first attack authoring: blade cuts, punches, kicks and hit reactions, each built as keyed
 * {@link PoseScore} tracks on a {@link Move} builder. A {@link Frame} is a waypoint on a sweep: body, blade
 * arc-direction `(yaw,pitch)`, swing elbow and wrist flex.
 */
@SuppressWarnings("SameParameterValue")
final class Choreo {
    private Choreo() {
    }

    /**
     * Authoring frame: the BODY as a {@link Pose} plus the sphere direction of the weapon, the swing elbow and
     * the wrist flex.
     *
     * @param body the stance/deform pose.
     * @param dir  the striker's heading as yaw and pitch, built through {@link Arc#dir}.
     */
    record Frame(Pose body, Arc.Dir dir, float elbow, float flex) {
        static Frame of(Pose pose) {
            float[] a = PoseLib.armDirection(pose, true);
            // The arm direction is read from the right arm. Elbow and flex come from the pose's re
            // and rwx.
            return new Frame(pose, Arc.dir(a[0], a[1]), pose.re, pose.rwx);
        }

        Pose right() {
            return Arc.aim(body, dir, elbow, flex);
        }

        Pose left() {
            return Arc.aimLeft(body, dir, elbow);
        }

        /**
         * The elbow and flex change from this waypoint to the next, as an {@link Arc.Limb} for
         * {@link Arc#swing} or {@link Arc#swingLeft}.
         */
        Arc.Limb to(Frame next) {
            return new Arc.Limb(elbow, next.elbow, flex, next.flex);
        }

        Frame drift(float torso, float yaw, float pitch) {
            // The body is copied so the source frame is not changed. The drift values are offsets
            // added to the current torso and heading.
            Pose b = body.copy();
            b.by += torso;
            return new Frame(b, Arc.dir(dir.yaw() + yaw, dir.pitch() + pitch), elbow, flex);
        }
    }

    /** One cut's timing: the tick each {@link Frame} lands on, how long the end frame holds, and the total
     * length of the move. */
    record Beat(float load, float drift, float contact, float finish, float hold, int length) {
    }

    /**
     * A blade cut as one forward path: guard to {@code load}, then {@code drift}, {@code contact}, {@code finish}
     * and {@code end}, carried back to {@code guard} over the remaining length. The hit lands on the contact tick;
     * {@code lift} raises the arm in a sine bump across the contact leg.
     */
    static Move.Builder cut(String id, Pose guard, Frame load, Frame drift, Frame contact, Frame finish,
                            Frame end, Beat b, float lift) {
        return cut(id, guard, load, null, 0.0F, drift, contact, finish, end, b, lift);
    }

    /** {@code wind/windAt} add an optional wind-up waypoint reached at {@code windAt} after the load;
     * {@code null} goes from {@code load} straight to {@code drift}. */
    static Move.Builder cut(String id, Pose guard, Frame load, @Nullable Frame wind, float windAt,
                            Frame drift, Frame contact, Frame finish, Frame end, Beat b, float lift) {
        Move.Builder m = Move.attack(id, b.length()).striker(Striker.WEAPON, true);
        PoseScore s = m.score();
        // The return leg targets a frame derived from the guard, so the cut ends on the guard's
        // own arm direction, elbow and flex.
        Frame rest = Frame.of(guard);
        // One arm track is threaded through every segment in order, so the sweeps must stay in
        // time order. Each segment continues from where the previous one left the arm.
        BladeIK.Track arm = new BladeIK.Track(guard);
        s.key(0f, guard);

        sweep(s, arm, 0f, b.load(), rest, load, PoseScore.Ease.OUT);
        Frame before = load;
        float at = b.load();
        if (wind != null) {
            sweep(s, arm, at, windAt, load, wind, PoseScore.Ease.IN_OUT);
            before = wind;
            at = windAt;
        }
        // After a wind-up the drift eases out of it; straight from load it moves at constant
        // speed.
        sweep(s, arm, at, b.drift(), before, drift, wind != null ? PoseScore.Ease.OUT : PoseScore.Ease.LINEAR);
        BladeIK.sweep(s, arm, b.drift(), b.contact(), drift, contact, PoseScore.Ease.IN, PoseScore.Ease.OUT,
                lift <= 0f ? null : (p, u) -> p.rlift += (float) Math.sin(Math.PI * u) * lift);
        BladeIK.sweep(s, arm, b.contact(), b.finish(), contact, finish, PoseScore.Ease.OUT, PoseScore.Ease.OUT, null);

        sweep(s, arm, b.finish(), b.hold(), finish, end, PoseScore.Ease.LINEAR);
        // The return leg to guard is skipped when the hold runs to the end of the move, with a
        // small tolerance for float error.
        if (b.length() - b.hold() > 0.001f)
            BladeIK.sweep(s, arm, b.hold(), b.length(), end, rest, PoseScore.Ease.IN_OUT, PoseScore.Ease.IN_OUT,
                    null, true);

        // The hit tick is the contact tick rounded up, with 0.01 of slack so a contact just past a
        // whole tick stays on that tick. For example, 6.0 and 6.005 give 6, and 6.3 gives 7. The
        // hit window then spans one tick from there.
        int hit = (int) Math.ceil(b.contact() - 0.01f);
        return m.hit(hit, hit + 1).reach(1.25f).chain(0f, 0f, 0f).moveScale(0.35f);
    }

    /** One authored waypoint→waypoint segment; skipped when the beats coincide. */
    private static void sweep(PoseScore s, BladeIK.Track arm, float t0, float t1, Frame from, Frame to,
                               PoseScore.Ease e) {
        // Segments whose beats coincide or run backwards add no keys, so a zero-length load or
        // hold costs nothing.
        if (t1 - t0 < 0.001f) return;
        BladeIK.sweep(s, arm, t0, t1, from, to, e, e, null);
    }

    /**
     * Hand-strike: guard to the {@code load} key, an {@link Arc#swing arc swing} of the chosen hand to
     * {@code contact}, held, then retracted back to the guard. The hit lands on {@code contactAt}.
     */
    static Move.Builder punch(String id, boolean rightHand, Pose guard, Frame load, Frame contact,
                              float loadAt, float contactAt, float holdTo, float retractTo, int length) {
        Move.Builder m = Move.attack(id, length).striker(Striker.FIST, rightHand);
        PoseScore s = m.score();
        s.key(0f, guard);
        s.key(loadAt, rightHand ? load.right() : load.left(), PoseScore.Ease.OUT);
        if (rightHand) {
            Arc.swing(s, loadAt, contactAt, load.body(), contact.body(),
                    load.dir(), null, contact.dir(), load.to(contact), PoseScore.Ease.IN, PoseScore.Ease.OUT);
        } else {
            Arc.swingLeft(s, loadAt, contactAt, load.body(), contact.body(),
                    load.dir(), null, contact.dir(), load.to(contact), PoseScore.Ease.IN, PoseScore.Ease.OUT);
        }
        Pose held = rightHand ? contact.right() : contact.left();
        s.key(holdTo, held, PoseScore.Ease.LINEAR);
        // The retract key stops on a blend of the held pose and the guard. The guard itself is
        // only reached at the last key.
        s.key(retractTo, Pose.blend(held, guard, 0.85f), PoseScore.Ease.OUT);
        s.key(length, guard, PoseScore.Ease.IN_OUT);
        int hit = (int) Math.ceil(contactAt - 0.01f);
        return m.hit(hit, hit + 1).chain(0.4f, 0.2f, 0f).moveScale(0.6f);
    }

    /**
     * Hard foot kick: chamber knee up, snap extension, brief hold, re-chamber, plant and return. The kick
     * breaks shields and cannot be parried.
     */
    static Move.Builder kick(String id, Pose guard, Pose chamber, Pose extended,
                             float chamberAt, float contactAt, float holdTo, float rechamberTo,
                             float plantTo, int length) {
        Move.Builder m = Move.attack(id, length).striker(Striker.FOOT, true);
        m.score().key(0f, guard).key(chamberAt, chamber, PoseScore.Ease.OUT)
                .key(contactAt, extended, PoseScore.Ease.IN).key(holdTo, extended, PoseScore.Ease.LINEAR)
                .key(rechamberTo, chamber, PoseScore.Ease.OUT)
                .key(plantTo, Pose.blend(chamber, guard, 0.9f), PoseScore.Ease.IN_OUT)
                .key(length, guard, PoseScore.Ease.IN_OUT);
        int hit = (int) Math.ceil(contactAt - 0.01f);
        return m.hit(hit, hit + 1).impact(Move.Impact.KICK).breaksShield().unparryable().moveScale(0.2f)
                .chain(0.4f, 0.2f, 0f);
    }

    /** Reaction: a held {@code shape} that overshoots to {@code over} before settling back to the guard. */
    static Move reaction(String id, Pose guard, Pose shape, float overshoot, float holdTo, int length) {
        Pose over = Pose.beyond(guard, shape, overshoot);
        // The overshoot peaks by tick 2, or at holdTo when the hold ends sooner. It then eases
        // halfway back to the shape before returning to guard.
        return Move.reaction(id, length).key(0f, shape, PoseScore.Ease.LINEAR)
                .key(Math.min(2f, holdTo), over, PoseScore.Ease.OUT)
                .key(holdTo, Pose.blend(over, shape, 0.5f), PoseScore.Ease.LINEAR)
                .key(length, guard, PoseScore.Ease.IN_OUT).moveScale(0f).build();
    }

    /** Fresh empty pose. */
    static Pose p() {
        return new Pose();
    }
}
