/*
 * Builds a ten-move sword chain by keyframing body poses on a per-move Score, then retiming each
 * result and registering it through Moves.register. bootstrap fills the public static fields in
 * chain order. Each move after the first starts from a pose sampled from the move registered just
 * before it, so the order of steps inside bootstrap matters. Score owns a PoseScore and a time
 * cursor: blade, joint, through and jointThrough each append keys from the cursor to a new end
 * time, and hold pads the score to its end. LOAD keeps its full length through build; COIL, TURN
 * and FINISH are retimed by compressed; the other six are squeezed to four ticks by rapid inside
 * cut.
 */
package dev.ascendant.herobrine.core;

import java.util.List;

import dev.ascendant.herobrine.core.PoseScore.Ease;

/** Registers Herobrine's Battou attack chain. */
public final class HerobrineBattouMoves {
    /**
     * All ten are null until bootstrap runs. LOAD is assigned first and doubles as the flag that
     * the set has been built.
     */
    public static Move LOAD, DRAW, REVERSE, RISE, COIL, CROSS, PASS, TURN, RETURN, FINISH;

    private HerobrineBattouMoves() {}

    /**
     * Builds the moves on first use and returns them in performance order. List.of rejects null
     * elements, so every field must already be filled by bootstrap.
     */
    public static List<Move> phrase() {
        bootstrap();
        return List.of(LOAD, DRAW, REVERSE, RISE, COIL, CROSS, PASS, TURN, RETURN, FINISH);
    }

    public static List<String> ids() {
        // Goes through phrase, so asking for the ids also triggers bootstrap.
        return phrase().stream().map(m -> m.id).toList();
    }

    public static void bootstrap() {
        // Returns early once built, so repeated calls never register the moves a second time.
        if (LOAD != null) return;
        // The anime set must exist first, because IAI_LOAD and IAI_PASS are sampled below.
        HerobrineAnimeMoves.bootstrap();

        // ready is LOAD's first key and also FINISH's last target, so the chain begins and ends on
        // the same guard pose.
        Pose ready = HerobrineChoreography.guard();
        // Sampled once at tick 8 of IAI_LOAD and reused later by TURN.
        Pose batto = HerobrineAnimeMoves.IAI_LOAD.sample(8f);
        Score load = new Score("hb_battou_load", 10, ready, false);
        Pose loadGather = ground(Pose.blend(ready, batto, 0.44f)
                .body(-18f, 1f, 1f).head(-2f, 0f)
                .feet(2.2f, -0.6f, 0.9f));
        // The joint calls run 0 to 3 (24 segments at eight per tick) and 3 to 8 (40 segments),
        // then the score holds to 10. As a gesture this move goes through build and keeps all 10
        // ticks.
        load.joint(3f, loadGather, Ease.OUT, true)
                .joint(8f, batto, Ease.IN_OUT, true)
                .hold(10f);
        LOAD = register(load.build().cancel(8));

        // Starts on LOAD's pose at tick 8, then copies IAI_PASS up to 1.75 so that DRAW's own keys
        // continue from there.
        Score draw = new Score("hb_battou_draw", 10, LOAD.sample(8f), true);
        draw.copyUntil(HerobrineAnimeMoves.IAI_PASS, 1.75f);
        Pose contact = aim(
                body(21f, 4f, -2f, -0.09f, 0.42f, -0.26f, 12f, 2.35f, -0.6f, -1.6f)
                        .left(28f, 28f, -17f, -62f)
                        .head(-4f, 0f),
                -7f, -5f, -9f, 94);
        Pose forwardRecoil = aim(
                body(53f, 2f, -3f, -0.13f, 0.34f, -0.07f, 25f, 2.35f, -0.6f, -1.6f)
                        .left(21f, 23f, -23f, -50f)
                        .head(-5f, 0f),
                70f, -5f, -21f, 86);
        // The weapon ray is bent through contact at tick 4 and reaches the recoil at 6.3; blade
        // then carries the body further round until tick 8.
        draw.through(4f, contact, 6.3f, forwardRecoil, true)
                .blade(8f, forwardRecoil.copy().body(59f, 1f, -2f).head(-2f, -1f), Ease.LINEAR, false)
                .hold(10f);
        // In the four-tick result, source contact 4 lands on tick 2 and source cancel 8 lands on
        // tick 3.
        DRAW = register(cut(draw, 4, 8, 10f, 24, false).edgeAligned(0.875f));

        Pose reverseStart = DRAW.sample(8f);
        Pose reverseContact = aim(
                body(-12f, 5f, 3f, 0.10f, 0.40f, -0.24f, -8f, 2.4f, -2.4f, -1.6f)
                        .left(-17f, 14f, -16f, -39f)
                        .head(0f, 1f),
                -8f, -1f, -10f, 94);
        Pose reverseRecoil = aim(
                body(-43f, 5f, 4f, 0.14f, 0.39f, -0.11f, -23f, 2.4f, -2.4f, -1.6f)
                        .left(-20f, 11f, -15f, -42f)
                        .head(3f, 1f),
                -62f, 33f, -34f, 71);
        Score reverse = new Score("hb_battou_reverse", 10, reverseStart, true);
        // The first blade pushes body yaw on to 62 before the cut swings back across to contact at
        // 4, so the reverse cut opens by winding further the other way.
        reverse.blade(1.2f, reverseStart.copy().body(62f, 1f, -2f), Ease.LINEAR, false)
                .blade(4f, reverseContact, Ease.IN, true)
                .blade(6.4f, reverseRecoil, Ease.OUT, false)
                .blade(8f, reverseRecoil.copy().body(-48f, 4f, 3f).head(1f, 0f), Ease.LINEAR, false)
                .hold(10f);
        REVERSE = register(cut(reverse, 4, 8, 9f, 22, false).edgeAligned());

        Pose guardStart = REVERSE.sample(8f);
        Pose guardCoil = aim(
                body(-49f, 4f, 3f, 0.12f, 0.40f, -0.10f, -23f, 2.4f, -2.4f, -1.6f)
                        .left(-19f, 11f, -16f, -40f)
                        .head(0f, 1f),
                -54f, 37f, -28f, 101);
        Pose guardContact = aim(
                body(12f, 2f, -3f, -0.06f, 0.37f, -0.23f, 7f, 2.45f, -2.4f, -2.85f)
                        .left(4f, 13f, -27f, -32f)
                        .head(-1f, -1f),
                -8f, -8f, -9f, 94);
        Pose guardExit = aim(
                body(41f, -3f, -4f, -0.12f, 0.29f, -0.03f, 20f, 2.45f, -2.4f, -2.85f)
                        .left(-8f, 8f, -30f, -37f)
                        .head(-2f, -3f),
                49f, -24f, -28f, 108);
        Score rise = new Score("hb_battou_rise", 11, guardStart, true);
        rise.blade(1.7f, guardCoil, Ease.IN_OUT, false)
                .through(5f, guardContact, 7.2f, guardExit, true)
                .blade(9f, guardExit.copy().body(45f, -3f, -4f).head(1f, -2f), Ease.LINEAR, false)
                .hold(11f);
        // Contact 5 matches the through contact time; rapid maps it to tick 2, and maps cancel 9
        // to tick 3.
        RISE = register(cut(rise, 5, 9, 10f, 25, false).edgeAligned());

        Pose coilContact = aim(
                body(14f, -3f, -5f, -0.02f, 0.30f, 0.02f, 7f, 2.5f, -2.4f, -2.85f)
                        .left(-17f, 0f, -27f, -44f)
                        .head(1f, -4f),
                6f, -46f, -32f, 106);
        Pose coiled = aim(
                body(-29f, -2f, -4f, 0.08f, 0.33f, -0.02f, -16f, 2.5f, -3.5f, -2.85f)
                        .left(-12f, -6f, -22f, -38f)
                        .head(-3f, -2f),
                -53f, -25f, -28f, 104);
        Score coil = new Score("hb_battou_coil", 9, RISE.sample(9f), false);
        coil.blade(3.2f, coilContact, Ease.IN_OUT, false)
                .blade(7f, coiled, Ease.IN_OUT, true)
                .hold(9f);
        // A gesture with no cut settings. compressed(2, 1, 7) plays source ticks 0 to 7 in the
        // first output tick and holds tick 7 for the second.
        COIL = register(coil.compressed(2, 1, 7f).cancel(1));

        Pose crossContact = aim(
                body(8f, 8f, -7f, -0.02f, 0.46f, -0.28f, 5f, 2.5f, -3.5f, -4f)
                        .left(12f, -9f, -27f, -32f)
                        .head(-1f, 1f),
                -7f, 2f, -10f, 96);
        Pose cutExit = aim(
                body(43f, 6f, -5f, -0.14f, 0.41f, -0.11f, 23f, 2.5f, -3.5f, -4f)
                        .left(19f, -4f, -24f, -31f)
                        .head(-2f, 2f),
                60f, 28f, -32f, 98);
        Score cross = new Score("hb_battou_cross", 12, COIL.sample(7f), true);
        // The start key and the first blade both take COIL at 7, the time where compressed leaves
        // it.
        cross.blade(1.8f, COIL.sample(7f).copy().body(-36f, -1f, -5f), Ease.LINEAR, false)
                .through(5f, crossContact, 7.4f, cutExit, true)
                .blade(10f, cutExit.copy().body(48f, 4f, -3f).head(0f, 0f), Ease.LINEAR, false)
                .hold(12f);
        CROSS = register(cut(cross, 5, 10, 11f, 28, false).edgeAligned());

        Pose leftStart = CROSS.sample(10f);
        Pose leftContact = aim(
                body(-17f, 4f, 3f, 0.09f, 0.39f, -0.27f, -10f, 2.5f, -4.9f, -4f)
                        .left(-9f, 12f, -21f, -43f)
                        .head(1f, 0f),
                -8f, -3f, -9f, 94);
        Pose strideLeft = aim(
                body(-59f, 3f, 4f, 0.15f, 0.37f, -0.07f, -29f, 2.5f, -4.9f, -4f)
                        .left(-21f, 10f, -16f, -44f)
                        .head(7f, -1f),
                -73f, 9f, -30f, 78);
        Score pass = new Score("hb_battou_pass", 11, leftStart, true);
        pass.blade(1.1f, leftStart.copy().body(51f, 3f, -3f), Ease.LINEAR, false)
                .blade(4f, leftContact, Ease.IN, true)
                .blade(6.3f, strideLeft, Ease.OUT, false)
                .blade(9f, strideLeft.copy().body(-64f, 1f, 3f).head(12f, -1f), Ease.LINEAR, false)
                .hold(11f);
        PASS = register(cut(pass, 4, 9, 10f, 27, false).edgeAligned());

        Pose stridePose = PASS.sample(9f);
        // The 0.52 weight places the low pose just past halfway from the stride toward batto
        // before the turn rises into turnFinish.
        Pose turnLow = ground(Pose.blend(stridePose, batto, 0.52f)
                .body(-43f, 1f, 2f).feet(2.35f, -4.9f, 1.3f).head(12f, -1f));
        Pose turnFinish = batto.copy()
                .body(-32f, 4f, 1f).base(0.09f, 0.35f, 0.02f, -16f)
                .feet(2.35f, -0.9f, 1.3f).head(-2f, 0f);
        Score turn = new Score("hb_battou_turn", 12, stridePose, false);
        turn.joint(4.5f, turnLow, Ease.IN_OUT, true)
                .joint(10f, ground(turnFinish), Ease.IN_OUT, true)
                .hold(12f);
        // Source ticks 0 to 10 play in the first output tick; the second output tick holds tick
        // 10.
        TURN = register(turn.compressed(2, 1, 10f).cancel(1));

        Pose turnGuard = TURN.sample(10f);
        Pose rearCock = HerobrineAnimeMoves.IAI_PASS.sample(1.75f)
                .body(-30f, 4f, 1f).base(0.06f, 0.35f, -0.04f, -16f)
                .feet(2.35f, -0.9f, 1.3f)
                .left(19f, 25f, -20f, -58f)
                .head(-2f, 0f);
        Pose returnContact = aim(
                body(23f, 7f, -4f, -0.09f, 0.48f, -0.32f, 14f, 2.55f, -0.9f, -2.3f)
                        .left(18f, 14f, -27f, -51f)
                        .head(-1f, 1f),
                -7f, -3f, -10f, 97);
        Pose returnExit = aim(
                body(66f, 3f, -5f, -0.16f, 0.40f, -0.10f, 32f, 2.55f, -0.9f, -2.3f)
                        .left(8f, 16f, -26f, -47f)
                        .head(-6f, 0f),
                79f, 8f, -27f, 80);
        Score returning = new Score("hb_battou_return", 14, turnGuard, true);
        // Unlike DRAW, RISE and CROSS, this move interpolates the body itself through contact with
        // jointThrough, instead of solving the arm onto a weapon ray.
        returning.joint(2.1f, ground(rearCock), Ease.IN, false)
                .jointThrough(5f, returnContact, 8f, returnExit, true)
                .blade(11f, returnExit.copy().body(71f, 1f, -3f).head(-2f, -1f), Ease.LINEAR, false)
                .hold(14f);
        // heavy true gives hitstop 2 inside cut. The chain then adds heavy impact and sets a
        // knockback of 0.42 after cut's 0.025.
        RETURN = register(cut(returning, 5, 11, 16f, 42, true)
                .edgeAligned(0.84f).heavy().impact(Move.Impact.HEAVY).knockback(0.42f));

        Pose returnExtension = RETURN.sample(11f);
        Pose finishHit = aim(
                body(46f, 1f, -1f, -0.10f, 0.28f, -0.01f, 21f, 2.4f, -2.35f, -2.3f)
                        .left(-2f, 11f, -15f, -32f)
                        .head(0f, 0f),
                54f, 37f, -50f, 57);
        // The 0.59 weight leans the settled pose a little past halfway from the hit toward ready.
        Pose finish = ground(Pose.blend(finishHit, ready, 0.59f).feet(2.2f, -2.35f, 0.9f));
        Score ender = new Score("hb_battou_finish", 18, returnExtension, false);
        ender.blade(5f, finishHit, Ease.IN_OUT, true)
                .joint(10f, finish, Ease.IN_OUT, true)
                .joint(16f, ready, Ease.IN_OUT, true)
                .hold(18f);
        // Source time here is 2t, reaching 16 at output tick 8, so the hold from 16 to 18 is never
        // sampled.
        FINISH = register(ender.compressed(8, 8, 16f).cancel(8));
    }

    /**
     * The fields store whatever Moves.register returns for the built move.
     */
    private static Move register(Move.Builder b) { return Moves.register(b.build()); }

    private static Move.Builder cut(Score score, int contact, int cancel, float damage,
                                    int shield, boolean heavy) {
        // Settings shared by every cut. contact and cancel are source-score ticks, while the 2
        // passed to hit and the 3 passed to cancel match the ticks where rapid places them.
        // hitstop is 2 when heavy and -1 otherwise.
        return score.rapid(contact, cancel)
                .hit(2, 2).cancel(3).damage(damage).shieldDamage(shield)
                .knockback(0.025f).hitstop(heavy ? 2 : -1).defend(1, 2);
    }

    private static Pose body(float yaw, float h, float r, float x, float twist,
                             float z, float arch, float sy, float rf, float lf) {
        // Routes the ten numbers into a fresh, grounded pose: yaw, h and r go to body; x, twist, z
        // and arch go to base; sy, rf and lf go to feet.
        return ground(new Pose().body(yaw, h, r).base(x, twist, z, arch).feet(sy, rf, lf));
    }

    private static Pose aim(Pose p, float yaw, float slope, float elbow, float fist) {
        // Builds a direction from yaw and slope and passes it, with elbow and fist unchanged, to
        // Arc.aim.
        return Arc.aim(p, Arc.dir(yaw, slope), elbow, fist);
    }

    private static Pose ground(Pose p) {
        // Mutates p in place and returns it. drop only grows, because each foot keeps the larger
        // of the current drop and its own need.
        double yaw = Math.toRadians(p.hipYaw), c = Math.cos(yaw), s = Math.sin(yaw);
        for (int side : new int[] {-1, 1}) {
            // x is the foot's sideways offset: width to that side, minus the 1.9 term scaled by
            // the cosine of hip yaw, minus p.x. z mirrors this with the foot value, the sine and
            // p.z.
            double x = side * p.width - side * 1.9 * c - p.x;
            double z = (side < 0 ? p.rf : p.lf) + side * 1.9 * s - p.z;
            double lift = side < 0 ? p.rlift : p.llift;
            // The need is 12 minus lift minus sqrt(11.98² − x² − z²). With x 3, z 4 and lift 0
            // that is 12 − sqrt(118.52) ≈ 1.11; with x = z = 0 it is only 0.02. Beyond 11.98 the
            // root clamps to 0, giving 12 − lift.
            p.drop = Math.max(p.drop,
                    (float) (12.0 - lift - Math.sqrt(Math.max(0, 11.98 * 11.98 - x * x - z * z))));
        }
        return p;
    }

    /**
     * at is the time the next segment starts from, and score holds every key. arm is the
     * BladeIK.Track handed to sweepEdge and target. b is used only by build; rapid and compressed
     * make a new builder from id.
     */
    private static final class Score {
        final Move.Builder b;
        final PoseScore score = new PoseScore();
        final String id;
        final boolean attack;
        final int n;
        BladeIK.Track arm;
        float at;

        /**
         * Keys the start pose at 0 and seeds arm from it. attack chooses a weapon-striker attack
         * builder over a gesture, and n keeps the tick count for build.
         */
        Score(String id, int ticks, Pose start, boolean attack) {
            this.id = id; this.attack = attack; this.n = ticks;
            this.b = attack ? Move.attack(id, ticks).striker(Striker.WEAPON, true)
                    : Move.gesture(id, ticks);
            score.key(0f, start, Ease.LINEAR);
            arm = new BladeIK.Track(start);
        }

        Score copyUntil(Move source, float until) {
            // Copies a sample every eighth of a tick from 1/8 up to until, so until 1.75 adds 14
            // keys. The cursor and arm then restart from the pose at until.
            for (int i = 1; i <= Math.round(until * 8f); i++)
                score.key(i / 8f, source.sample(i / 8f), Ease.LINEAR);
            at = until;
            arm = new BladeIK.Track(score.at(at));
            return this;
        }

        Score blade(float end, Pose target, Ease easing, boolean stepping) {
            // IN is swapped to OUT for the second easing argument; all other easings pass through
            // unchanged. The callback lifts stepping feet against this segment's start and target,
            // then grounds the pose.
            Pose start = score.at(at);
            BladeIK.sweepEdge(score, arm, at, end, start, target, easing,
                    easing == Ease.IN ? Ease.OUT : easing,
                    (p, u) -> shapeStep(p, start, target, u, stepping), false);
            at = end;
            return this;
        }

        Score joint(float end, Pose target, Ease easing, boolean stepping) {
            Pose start = score.at(at);
            // Eight keys per tick, with a floor of four, so a 0.25-tick span still gets 4 keys.
            // Only the blend weight is eased; the u given to shapeStep stays linear, so foot lift
            // peaks at the time midpoint.
            int segments = Math.max(4, Math.round((end - at) * 8f));
            for (int i = 1; i <= segments; i++) {
                float t = (float) i / segments;
                Pose p = Pose.blend(start, target, PoseScore.ease(easing, t));
                shapeStep(p, start, target, t, stepping);
                score.key(at + (end - at) * t, p, Ease.LINEAR);
            }
            at = end;
            // Re-seeds arm from the final key, so a following blade starts tracking from where the
            // joint ended.
            arm = new BladeIK.Track(score.at(at));
            return this;
        }

        /**
         * Interpolates the packed body pose through a contact key with two
         * Hermite legs that share one tangent at the contact.
         */
        Score jointThrough(float contactAt, Pose contact, float end, Pose target, boolean stepping) {
            Pose start = score.at(at);
            float[] s = start.pack();
            float[] m = contact.pack();
            float[] e = target.pack();
            // 32 samples per tick, four times the joint density; RETURN's span from 2.1 to 8 gives
            // round(188.8) = 189 samples.
            int samples = Math.max(4, Math.round((end - at) * 32f));
            for (int i = 1; i <= samples; i++) {
                float abs = at + (end - at) * i / samples;
                // A sample exactly at contactAt falls in the first leg with u = 1, which yields
                // the contact pose m exactly.
                boolean firstLeg = abs <= contactAt;
                float span = firstLeg ? contactAt - at : end - contactAt;
                float u = firstLeg ? (abs - at) / span : (abs - contactAt) / span;
                float u2 = u * u, u3 = u2 * u, lead = contactAt - at, arrive = end - contactAt;
                float[] v = new float[s.length];
                for (int k = 0; k < v.length; k++) {
                    // The shared slope is the average over the whole span. The first leg drops the
                    // start tangent term and the second leg drops the end tangent term, so motion
                    // eases out of start and settles into target.
                    float sharedTangent = (e[k] - s[k]) / (end - at);
                    if (firstLeg) {
                        v[k] = (2f * u3 - 3f * u2 + 1f) * s[k]
                                + (-2f * u3 + 3f * u2) * m[k]
                                + (u3 - u2) * lead * sharedTangent;
                    } else {
                        v[k] = (2f * u3 - 3f * u2 + 1f) * m[k]
                                + (-2f * u3 + 3f * u2) * e[k]
                                + (u3 - 2f * u2 + u) * arrive * sharedTangent;
                    }
                }
                Pose p = Pose.unpack(v);
                // Only the first leg adds step lift; after contact the pose is just grounded.
                if (firstLeg) {
                    shapeStep(p, start, contact, u, stepping);
                } else {
                    HerobrineBattouMoves.ground(p);
                }
                score.key(abs, p, Ease.LINEAR);
            }
            at = end;
            arm = new BladeIK.Track(score.at(at));
            return this;
        }

        /**
         * Interpolates the sword ray (root and direction) through the contact
         * pose with Hermite legs sharing one tangent at contact, then solves
         * the arm onto that ray over the interpolated body.
         */
        Score through(float contactAt, Pose contact, float end, Pose target, boolean stepping) {
            Pose start = score.at(at);
            // This three-key score supplies only the body seed at each time; the weapon ray is
            // interpolated separately below.
            PoseScore through = new PoseScore()
                    .key(at, start).key(contactAt, contact).key(end, target).seal();
            Rig.Segment ss = Rig.striker(start, Rig.HEROBRINE, Striker.WEAPON,
                    true, 0f, 1f);
            Rig.Segment sm = Rig.striker(contact, Rig.HEROBRINE, Striker.WEAPON,
                    true, 0f, 1f);
            Rig.Segment se = Rig.striker(target, Rig.HEROBRINE, Striker.WEAPON,
                    true, 0f, 1f);
            org.joml.Vector3f ds = new org.joml.Vector3f(ss.tip()).sub(ss.root()).normalize();
            org.joml.Vector3f dm = new org.joml.Vector3f(sm.tip()).sub(sm.root()).normalize();
            org.joml.Vector3f de = new org.joml.Vector3f(se.tip()).sub(se.root()).normalize();
            // Both tangents are average velocities over the whole span, from start segment to end
            // segment.
            org.joml.Vector3f rootTangent = new org.joml.Vector3f(se.root()).sub(ss.root()).div(end - at);
            org.joml.Vector3f dirTangent = new org.joml.Vector3f(de).sub(ds).div(end - at);
            // Keep the direction tangent perpendicular to the contact direction.
            dirTangent.fma(-dirTangent.dot(dm), dm);
            // 16 segments per tick, with a floor of four; DRAW's span from 1.75 to 6.3 gives
            // round(72.8) = 73.
            int segments = Math.max(4, Math.round((end - at) * 16f));
            for (int i = 1; i <= segments; i++) {
                float abs = at + (end - at) * i / segments;
                boolean firstLeg = abs <= contactAt;
                float span = firstLeg ? contactAt - at : end - contactAt;
                float u = firstLeg ? (abs - at) / span : (abs - contactAt) / span;
                org.joml.Vector3f root, dir;
                if (firstLeg) {
                    // As in jointThrough, tangents are zero at start and end and shared at
                    // contact.
                    root = hermiteVec(ss.root(), sm.root(), new org.joml.Vector3f(), rootTangent, span, u);
                    dir = hermiteVec(ds, dm, new org.joml.Vector3f(), dirTangent, span, u);
                } else {
                    root = hermiteVec(sm.root(), se.root(), rootTangent, new org.joml.Vector3f(), span, u);
                    dir = hermiteVec(dm, de, dirTangent, new org.joml.Vector3f(), span, u);
                }
                Pose seed = through.at(abs);
                if (firstLeg) shapeStep(seed, start, contact, u, stepping);
                else HerobrineBattouMoves.ground(seed);
                // Entry 4 of the seed's skeleton is passed as the elbow hint. dir is renormalized
                // because a Hermite blend of unit vectors is generally not unit length.
                org.joml.Vector3f elbow = Rig.skeleton(seed, Rig.HEROBRINE, 0f, 1f)[4];
                Pose solved = BladeIK.target(arm, seed, root, dir.normalize(), elbow);
                score.key(abs, solved, Ease.LINEAR);
            }
            // arm is not re-seeded here; it stays as it was passed to BladeIK.target.
            at = end;
            return this;
        }

        /**
         * Cubic Hermite on vectors. lead scales per-tick tangents to slopes per unit of u. The
         * result is a new vector, and the inputs are only read.
         */
        private static org.joml.Vector3f hermiteVec(org.joml.Vector3f v0, org.joml.Vector3f v1,
                                                   org.joml.Vector3f t0, org.joml.Vector3f t1, float lead, float u) {
            float u2 = u * u, u3 = u2 * u;
            return new org.joml.Vector3f(v0).mul(2f * u3 - 3f * u2 + 1f)
                    .fma((u3 - 2f * u2 + u) * lead, t0)
                    .fma(-2f * u3 + 3f * u2, v1)
                    .fma((u3 - u2) * lead, t1);
        }

        /**
         * Extends the score to end through PoseScore.hold and moves the cursor there.
         */
        Score hold(float end) { score.hold(end); at = end; return this; }

        Move.Builder build() {
            // Keys every eighth tick through n inclusive, so a 10-tick score gives 81 keys.
            for (int i = 0; i <= n * 8; i++) b.key(i / 8f, score.at(i / 8f), Ease.LINEAR);
            return b.reach(1f).moveScale(0f).chain(0f, 0f, 0f);
        }

        Move.Builder rapid(float contact, float cancel) {
            // Always four ticks, whatever n is; b is not touched here.
            Move.Builder out = Move.attack(id, 4).striker(Striker.WEAPON, true);
            score.seal();
            // 129 keys at 1/32 tick cover t from 0 to 4. t 1 gives contact/2, t 2.5 is halfway to
            // cancel (6 for DRAW's 4 and 8), and from t 3 onward the source stays at cancel, so
            // the last tick holds.
            for (int i = 0; i <= 128; i++) {
                float t = i / 32f;
                // Reach contact over the first two ticks, then play out to cancel over one more.
                float source = t <= 2f ? contact * t / 2f : contact + (cancel - contact) * Math.min(1f, t - 2f);
                out.key(t, roundedContact(source, contact), Ease.LINEAR);
            }
            return out.reach(1f).moveScale(0f).chain(0f, 0f, 0f);
        }

        private Pose roundedContact(float t, float contact) {
            float r = 0.4f;
            // Within 0.4 of contact, the raw sample is replaced by a cubic over [contact − 0.4,
            // contact] or [contact, contact + 0.4]. The cubic matches the pose and the
            // central-difference slope at both ends. For contact 4 and t 3.8, a is 3.6, b is 4 and
            // u is 0.5.
            if (Math.abs(t - contact) >= r) return score.at(t);
            float a = t <= contact ? contact - r : contact;
            float b = t <= contact ? contact : contact + r;
            float u = (t - a) / r, u2 = u * u, u3 = u2 * u;
            float[] p0 = score.at(a).pack(), p1 = score.at(b).pack();
            // The slope at contact is measured across both sides, so both windows pass contact
            // with one velocity instead of a corner. At t = contact, u is 1 and the score's own
            // contact pose comes back.
            float[] d0 = derivative(a), d1 = derivative(b);
            for (int i = 0; i < p0.length; i++) {
                p0[i] = (2f * u3 - 3f * u2 + 1f) * p0[i] + (u3 - 2f * u2 + u) * r * d0[i]
                        + (-2f * u3 + 3f * u2) * p1[i] + (u3 - u2) * r * d1[i];
            }
            return HerobrineBattouMoves.ground(Pose.unpack(p0));
        }

        private float[] derivative(float t) {
            // Central difference over ±0.01 tick; the array returned is the reused pack taken at t
            // − 0.01.
            float[] a = score.at(t - 0.01f).pack();
            float[] b = score.at(t + 0.01f).pack();
            for (int i = 0; i < a.length; i++) a[i] = (b[i] - a[i]) / 0.02f;
            return a;
        }

        Move.Builder compressed(int ticks, int full, float exit) {
            Move.Builder out = attack ? Move.attack(id, ticks).striker(Striker.WEAPON, true)
                    : Move.gesture(id, ticks);
            score.seal();
            // 32 keys per tick. Source time climbs linearly to exit by output tick full and then
            // stays there: for COIL's (2, 1, 7), t 0.5 maps to 3.5 and t 1 onward maps to 7.
            for (int i = 0; i <= ticks * 32; i++) {
                float t = i / 32f;
                out.key(t, score.at(Math.min(1f, t / full) * exit), Ease.LINEAR);
            }
            return out.reach(1f).moveScale(0f).chain(0f, 0f, 0f);
        }

        private static void shapeStep(Pose p, Pose start, Pose target, float u, boolean stepping) {
            // Each foot's lift is 0.35 times how far that foot's value moves from start to target,
            // capped at 0.72 and shaped by sin(πu), which is zero at both ends. A move of 2 gives
            // 0.7 at u 0.5; a move of 3 caps at 0.72. The lift adds to any existing lift before
            // ground recomputes drop.
            if (stepping) {
                float arcH = (float) Math.sin(Math.PI * u);
                p.rlift += Math.min(0.72f, Math.abs(target.rf - start.rf) * 0.35f) * arcH;
                p.llift += Math.min(0.72f, Math.abs(target.lf - start.lf) * 0.35f) * arcH;
            }
            ground(p);
        }
    }
}
