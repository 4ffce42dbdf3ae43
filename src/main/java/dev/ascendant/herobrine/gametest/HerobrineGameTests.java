package dev.ascendant.herobrine.gametest;

import dev.ascendant.herobrine.core.BladeEdge;
import dev.ascendant.herobrine.core.HerobrineBattouMoves;
import dev.ascendant.herobrine.core.HerobrineKimetsuMoves;
import dev.ascendant.herobrine.core.HerobrineSwordPhrases;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.PoseScore;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.core.Striker;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Template names are not prefixed with the class name, so "empty" resolves directly in the mod
 * namespace.
 */
@PrefixGameTestTemplate(false)
public final class HerobrineGameTests {
    private static final String NS = "herobrine_ascendant";

    /**
     * Holds only static test methods.
     */
    private HerobrineGameTests() {}

    @GameTest(templateNamespace = NS, template = "empty")
    public static void blade_edge_frame_matches_the_actual_held_mesh_on_both_hands(GameTestHelper helper) {
        Pose pose = new Pose()
                .body(31, 12, -9)
                .base(0.12F, 0.30F, -0.20F, 16)
                .right(-82, 24, -18, -61).rightWrist(35, -47).rightFlex(66)
                .left(-55, -31, 21, -48).leftWrist(-28, 39).leftFlex(52);
        // Distinct non-zero rolls on each hand keep the frame check from passing only at the
        // default grip.
        pose.rbladeRoll = 37;
        pose.lbladeRoll = -53;

        // 3 builds × 2 hands × 3 yaws give 18 frame checks.
        for (Rig.Build build : new Rig.Build[] { Rig.HEROBRINE, Rig.PLAYER, Rig.PLAYER_SLIM }) {
            for (boolean right : new boolean[] { true, false }) {
                for (float yaw : new float[] { 0, 47, -113 }) {
                    Rig.BladeFrame frame = Rig.bladeFrame(pose, build, right, yaw, 1.0F);
                    Matrix4f actualItem = Rig.heldItem(Rig.modelMatrix(yaw, build.scale()),
                            Rig.solve(pose, build, 0.0F, 0.0F), build, right);
                    Vector3f face = actualItem.transformDirection(new Vector3f(0.0F, 0.0F, 1.0F)).normalize();
                    // The item's blade runs along the (1, 1, 0) diagonal, so (1, -1, 0) lies
                    // across it within the sprite plane. (0, 0, 1) is the sprite's flat face.
                    Vector3f acrossBlade = actualItem.transformDirection(new Vector3f(1.0F, -1.0F, 0.0F)).normalize();
                    Rig.Segment collision = Rig.striker(pose, build, Striker.WEAPON, right, yaw, 1.0F);
                    helper.assertTrue(frame.root().distance(collision.root()) < 0.0001F
                            && frame.tip().distance(collision.tip()) < 0.0001F,
                            "Edge measurement must use the same blade as rendered combat geometry");
                    // Abs is used because the test fixes only the axes of the face and edge, not
                    // their sign.
                    helper.assertTrue(Math.abs(frame.normal().dot(face)) > 0.9999F
                            && Math.abs(frame.edge().dot(acrossBlade)) > 0.9999F,
                            "A flat sprite normal must not be mistaken for its cutting edge: right=" + right
                                    + " yaw=" + yaw);
                    helper.assertTrue(Math.abs(frame.direction().dot(frame.normal())) < 0.0001F
                            && Math.abs(frame.direction().dot(frame.edge())) < 0.0001F
                            && Math.abs(frame.normal().dot(frame.edge())) < 0.0001F,
                            "Blade axis, cutting edge and broad face must remain orthogonal");
                }
            }
        }
        helper.succeed();
    }

    @GameTest(templateNamespace = NS, template = "empty")
    public static void blade_roll_preserves_the_grip_centerline_and_independent_other_hand(GameTestHelper helper) {
        Pose base = new Pose()
                .body(-23, 4, 3)
                .base(0.08F, 0.34F, -0.11F, -12)
                .right(-96, 21, -11, -52).rightWrist(17, -8).rightFlex(73)
                .left(-60, -16, 14, -61).leftWrist(-22, 12).leftFlex(49);

        for (Rig.Build build : new Rig.Build[] { Rig.HEROBRINE, Rig.PLAYER, Rig.PLAYER_SLIM }) {
            for (boolean right : new boolean[] { true, false }) {
                for (float yaw : new float[] { 0, 79 }) {
                    // A copy keeps base unchanged for the before samples.
                    Pose turn = base.copy();
                    if (right) turn.rbladeRoll = 90.0F;
                    else turn.lbladeRoll = 90.0F;

                    Rig.BladeFrame before = Rig.bladeFrame(base, build, right, yaw, 1.0F);
                    Rig.BladeFrame after = Rig.bladeFrame(turn, build, right, yaw, 1.0F);
                    Rig.BladeFrame otherBefore = Rig.bladeFrame(base, build, !right, yaw, 1.0F);
                    Rig.BladeFrame otherAfter = Rig.bladeFrame(turn, build, !right, yaw, 1.0F);

                    helper.assertTrue(before.root().distance(after.root()) < 0.0001F
                            && before.tip().distance(after.tip()) < 0.0001F,
                            "Rolling the edge must preserve its exact gripped blade centerline: right=" + right
                                    + " yaw=" + yaw);
                    // After a 90-degree roll the new broad face must be perpendicular to the old
                    // one and parallel to the old cutting edge. Abs is used because either sign of
                    // the edge counts.
                    helper.assertTrue(Math.abs(before.normal().dot(after.normal())) < 0.0002F
                            && Math.abs(before.edge().dot(after.normal())) > 0.9998F,
                            "A quarter-turn at the grip must visibly exchange the edge and broad face");
                    helper.assertTrue(otherBefore.root().distance(otherAfter.root()) < 0.0001F
                            && otherBefore.tip().distance(otherAfter.tip()) < 0.0001F
                            && otherBefore.normal().dot(otherAfter.normal()) > 0.9999F,
                            "Turning one sword cannot move or rotate the opposite hand's weapon");

                    Vector3f[] oldBones = Rig.skeleton(base, build, yaw, 1.0F);
                    Vector3f[] newBones = Rig.skeleton(turn, build, yaw, 1.0F);
                    for (int i = 0; i < oldBones.length; ++i) {
                        // Only bone index 5 (right hand) or 8 (left hand) may move on the rolled
                        // side. Every other bone must stay exactly where it was.
                        if (i == (right ? 5 : 8)) continue;
                        helper.assertTrue(oldBones[i].distance(newBones[i]) < 0.0001F,
                                "Edge control must not rewrite the existing arm, feet or blade path: " + Rig.BONES[i]);
                    }

                    Matrix4f oldHand = Rig.handFrame(base, build, right, yaw);
                    Matrix4f newHand = Rig.handFrame(turn, build, right, yaw);
                    float skinTurn = 0.0F;
                    for (Vector3f axis : new Vector3f[] { new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, 1) }) {
                        skinTurn = Math.max(skinTurn, oldHand.transformDirection(new Vector3f(axis))
                                .distance(newHand.transformDirection(new Vector3f(axis))));
                    }
                    // Rotating a unit axis by 90 degrees moves its tip about 1.414. A 0.5 chord is
                    // roughly a 29-degree turn, so the hand frame must clearly turn.
                    helper.assertTrue(skinTurn > 0.5F,
                            "A quarter-turn grip must visibly turn the skin fist with its sword");
                }
            }
        }

        Pose stored = base.copy();
        stored.rbladeRoll = 37.0F;
        stored.lbladeRoll = -53.0F;
        Pose roundTrip = Pose.unpack(stored.pack());
        Pose mirrored = stored.mirror();
        // Mirroring swaps the hands and negates the roll: right 37 and left -53 become right 53
        // and left -37.
        helper.assertTrue(roundTrip.rbladeRoll == 37.0F && roundTrip.lbladeRoll == -53.0F
                        && mirrored.rbladeRoll == 53.0F && mirrored.lbladeRoll == -37.0F,
                "Both grip rolls must survive pose storage and swap handedness when mirrored");
        helper.succeed();
    }

    @GameTest(templateNamespace = NS, template = "empty")
    public static void edge_overlay_keeps_the_original_body_curve_and_exact_phrase_handoff(GameTestHelper helper) {
        Pose a = new Pose().body(-24, 3, 1).right(-110, -23, 8, -61).rightFlex(45);
        Pose b = new Pose().body(11, 6, -2).right(-66, 18, -12, -17).rightFlex(86).feet(2.25F, -2, 0.8F);
        Pose c = new Pose().body(49, 1, -3).right(-32, 51, 4, -34).rightFlex(56).feet(2.25F, -2, -0.2F);
        a.lbladeRoll = 17.0F;
        b.lbladeRoll = -21.0F;
        c.lbladeRoll = 33.0F;
        PoseScore original = new PoseScore()
                .key(0.0F, a)
                .key(3.2F, b, PoseScore.Ease.IN)
                .key(6.0F, c, PoseScore.Ease.OUT)
                .key(9.0F, a, PoseScore.Ease.IN_OUT)
                .seal();

        // The overlay may change only the roll channel; every other joint curve must stay as authored.
        PoseScore corrected = BladeEdge.align(original, 6, 2.2F, 4.0F, true);
        boolean turned = false;
        // About 244 samples from 0 to just below 9, at a step that does not match the key spacing.
        for (float t = 0; t < 9.0F; t += 0.037F) {
            Pose raw = original.at(t);
            Pose shown = corrected.at(t);
            float[] before = raw.pack();
            float[] after = shown.pack();
            // This checks the first 34 packed channels. Only channel 28, the right roll, may
            // differ from the authored curve.
            for (int channel = 0; channel < 34; ++channel) {
                if (channel == 28) continue; // the corrected roll channel
                helper.assertTrue(Math.abs(before[channel] - after[channel]) < 1.0e-5F,
                        "Edge acquisition cannot resample or rewrite an authored joint curve: channel="
                                + channel + " t=" + t);
            }
            Rig.Segment oldBlade = Rig.striker(raw, Rig.HEROBRINE, Striker.WEAPON, true, 0.0F, 1.0F);
            Rig.Segment newBlade = Rig.striker(shown, Rig.HEROBRINE, Striker.WEAPON, true, 0.0F, 1.0F);
            helper.assertTrue(oldBlade.root().distance(newBlade.root()) < 0.0001F
                    && oldBlade.tip().distance(newBlade.tip()) < 0.0001F,
                    "The edge overlay must preserve the exact original centerline and grip");
            // The fixture counts only if the overlay shifts the right roll by more than 15 degrees
            // at some sample.
            turned |= Math.abs(shown.rbladeRoll - raw.rbladeRoll) > 15.0F;
        }
        helper.assertTrue(turned, "The fixture must really exercise a meaningful edge correction");

        // At the boundary samples the full pose must match the original exactly.
        for (float t : new float[] { 0.0F, 6.0F, 7.0F, 9.0F }) {
            float[] raw = original.at(t).pack();
            float[] shown = corrected.at(t).pack();
            for (int i = 0; i < raw.length; ++i) {
                helper.assertTrue(Math.abs(raw[i] - shown[i]) < 1.0e-4F,
                        "Entry, cancellation and later recovery must preserve the exact full pose: t="
                                + t + " channel=" + i);
            }
        }
        helper.succeed();
    }

    @GameTest(templateNamespace = NS, template = "empty")
    public static void authored_sword_contacts_lead_with_the_cutting_edge_throughout_the_hit_window(GameTestHelper helper) {
        String[] cuts = {
                "hb_cut_1", "hb_cut_2", "hb_cut_3",
                "hb_dance_open", "hb_dance_rise", "hb_dance_cross", "hb_dance_finish",
                "hb_s_counter", "hb_anime_iai_pass", "hb_anime_iai_return",
                "hb_anime_water_flow", "hb_anime_water_settle", "hb_rift_heavy_1",
                "hb_rift_heavy_2", "hb_rift_draw", "hb_rift_catch", "hb_rift_iai",
                "hb_fate_aegis_press", "hb_battou_draw", "hb_cut_q",
                "hb_three_cross_right", "hb_three_cross_left", "hb_battou_reverse",
                "hb_battou_rise", "hb_battou_cross", "hb_battou_pass", "hb_battou_return"
        };
        for (String id : cuts) {
            Move move = Moves.byId(id);
            // Every listed id must resolve to an edge-aligned weapon move.
            helper.assertTrue(move != null && move.striker == Striker.WEAPON
                            && move.hitFrom >= 1 && move.edgeAligned,
                    "Edge fixture must resolve a real authored sword cut: " + id);
            int measured = 0;
            // Sampling starts one tick before the hit window, offset by 1/32, and steps every 1/16
            // tick through hitTo. hitFrom must be at least 1 so this start is never negative.
            for (float t = move.hitFrom - 1 + 1.0F / 32.0F; t <= move.hitTo; t += 1.0F / 16.0F) {
                Rig.BladeFrame blade = Rig.bladeFrame(move.sample(t), Rig.HEROBRINE, move.rightSide, 0.0F, 1.0F);
                Vector3f before = swordCutPoint(move, t - 1.0F / 128.0F);
                Vector3f after = swordCutPoint(move, t + 1.0F / 128.0F);
                Vector3f travel = after.sub(before);
                // This removes the part of the motion that slides along the blade axis. Only the
                // sweep across the blade is then judged against its edge and face.
                travel.fma(-travel.dot(blade.direction()), blade.direction());
                // This skips nearly still samples. A squared length of 2.5e-8 is about 1.6e-4
                // blocks of travel across 1/64 tick, too short to give a stable direction.
                if (travel.lengthSquared() < 2.5e-8F) continue;
                travel.normalize();
                ++measured;
                // edge near 1 means the travel leads with the cutting edge; face near 1 means a flat slap.
                float edge = Math.abs(travel.dot(blade.edge()));
                float face = Math.abs(travel.dot(blade.normal()));
                // After normalizing, travel lies in the plane of edge and normal, so edge² + face²
                // ≈ 1. With edge at 0.95, face is about sqrt(1 - 0.9025) ≈ 0.312, so the 0.315
                // face bound matches the edge bound.
                helper.assertTrue(edge > 0.95F && face < 0.315F,
                        "The damaging travel must cut with the edge, not slap with the broad face: "
                                + id + "@" + t + " edge=" + edge + " face=" + face);
            }
            helper.assertTrue(measured >= 8, "A damaging cut must have meaningful moving samples: " + id);
        }
        helper.succeed();
    }

    private static Vector3f swordCutPoint(Move move, float tick) {
        Rig.BladeFrame frame = Rig.bladeFrame(move.sample(tick), Rig.HEROBRINE, move.rightSide, 0.0F, 1.0F);
        // The sample point sits 72% of the way from root to tip. Its motion stands for the blade's
        // cutting travel.
        return new Vector3f(frame.root()).lerp(frame.tip(), 0.72F);
    }

    @GameTest(templateNamespace = NS, template = "empty")
    public static void long_battou_uses_six_visible_sword_cuts_and_grounded_continuous_poses(GameTestHelper helper) {
        List<Move> phrase = HerobrineBattouMoves.phrase();
        int duration = 0;
        int cuts = 0;
        // The phrase needs 10 moves for preparation, six cuts, turns and recovery.
        helper.assertTrue(phrase.size() == 10,
                "The extended phrase needs preparation, six cuts, turns and a final recovery");
        for (Move move : phrase) {
            // Moves hand off at cancelFrom, so the phrase length is the sum of cancelFrom values.
            // The expected total is 36 ticks.
            duration += move.cancelFrom;
            // A negative hitFrom marks a move with no damaging window.
            if (move.hitFrom >= 0) {
                ++cuts;
                helper.assertTrue(move.striker == Striker.WEAPON && move.rightSide && move.edgeAligned
                                && move.reach == 1.0F,
                        "Every battou impact must be the held main-hand blade at its actual visible length: "
                                + move.id);
            }
            for (float t = 0.0F; t <= move.length; t += 0.25F) {
                Pose p = move.sample(t);
                for (float channel : p.pack()) {
                    helper.assertTrue(Float.isFinite(channel), "Battou pose channels must remain finite");
                }
                Vector3f[] bones = Rig.skeleton(p, Rig.HEROBRINE, 0.0F, 1.0F);
                // Height of the lower of the two sole bones.
                float lowSole = Math.min(bones[11].y, bones[14].y);
                helper.assertTrue(lowSole >= -0.010F && lowSole <= 0.012F,
                        "The grounded drawing/crossing cuts need a support foot: "
                                + move.id + "@" + t + " sole=" + lowSole);

                if (move.hitFrom >= 0) {
                    for (float yaw : new float[] { 0.0F, 63.0F, -90.0F }) {
                        Matrix4f shown = Rig.heldItem(Rig.modelMatrix(yaw, Rig.HEROBRINE.scale()),
                                Rig.solve(p, Rig.HEROBRINE, 0.0F, 0.0F), Rig.HEROBRINE, true);
                        // The visible blade is the item-space diagonal from (0.30, 0.30) to (0.95,
                        // 0.95) at mid-depth 0.5. The striker segment at reach 1.0 must match both
                        // ends within 1e-4.
                        Vector3f visibleRoot = shown.transformPosition(new Vector3f(0.30F, 0.30F, 0.50F));
                        Vector3f visibleTip = shown.transformPosition(new Vector3f(0.95F, 0.95F, 0.50F));
                        Rig.Segment contact = Rig.striker(p, Rig.HEROBRINE, Striker.WEAPON,
                                true, yaw, move.reach);
                        helper.assertTrue(contact.root().distance(visibleRoot) < 1.0e-4F
                                        && contact.tip().distance(visibleTip) < 1.0e-4F,
                                "The damaging segment must occupy the vanilla sword mesh, with no absent prop: "
                                        + move.id + "@" + t);
                    }
                }
            }
        }
        helper.assertTrue(cuts == 6 && duration == 36,
                "The fast battou must retain all six distinct cuts within its 36-tick phrase: cuts="
                        + cuts + " ticks=" + duration);
        helper.succeed();
    }

    @GameTest(templateNamespace = NS, template = "empty")
    public static void ten_kimetsu_phrases_keep_visible_blade_edges_and_continuous_handoffs(GameTestHelper helper) {
        Set<String> expected = Set.of("hinokami", "clear-sky", "sun-halo", "thunderclap",
                "sixfold", "water-wheel", "flowing-dragon", "dead-calm", "flame-tiger", "rengoku");
        // With the size at 10 and the set equal to the 10 expected names, no style can be missing
        // or repeated.
        helper.assertTrue(HerobrineKimetsuMoves.styles().size() == 10
                        && new HashSet<>(HerobrineKimetsuMoves.styles()).equals(expected),
                "All ten requested techniques must resolve independently");
        Set<String> allIds = new HashSet<>();
        for (String style : HerobrineSwordPhrases.styles()) {
            List<Move> phrase = HerobrineSwordPhrases.phrase(style);
            Move previous = null;
            int contacts = 0;
            for (Move move : phrase) {
                // add fails on an id already seen in any style. byId must also return this same
                // instance, not an equal copy.
                helper.assertTrue(allIds.add(move.id) && Moves.byId(move.id) == move,
                        "Each technique needs its own registered animation actions: " + move.id);
                if (previous != null) {
                    // The previous move is sampled at its cancel point, where the chain hands off,
                    // not at its full length. Every channel must agree within 1e-3.
                    float[] end = previous.sample(previous.cancelFrom).pack();
                    float[] start = move.sample(0.0F).pack();
                    for (int channel = 0; channel < end.length; ++channel) {
                        helper.assertTrue(Math.abs(end[channel] - start[channel]) < 1.0e-3F,
                                "A connected phrase cannot snap at handoff: "
                                        + previous.id + " -> " + move.id + " channel=" + channel);
                    }
                }
                previous = move;
                for (float t = 0.0F; t <= move.length; t += 0.25F) {
                    Pose pose = move.sample(t);
                    for (float channel : pose.pack()) {
                        helper.assertTrue(Float.isFinite(channel),
                                "All authored pose channels must stay finite: " + move.id + "@" + t);
                    }
                    // Poses of moves without a hit window are checked only for finiteness.
                    if (move.hitFrom < 0) continue;
                    Matrix4f shown = Rig.heldItem(Rig.modelMatrix(63.0F, Rig.HEROBRINE.scale()),
                            Rig.solve(pose, Rig.HEROBRINE, 0.0F, 0.0F), Rig.HEROBRINE, true);
                    Rig.Segment contact = Rig.striker(pose, Rig.HEROBRINE, Striker.WEAPON, true, 63.0F, move.reach);
                    helper.assertTrue(contact.root().distance(shown.transformPosition(new Vector3f(0.30F, 0.30F, 0.50F))) < 1.0e-4F
                                    && contact.tip().distance(shown.transformPosition(new Vector3f(0.95F, 0.95F, 0.50F))) < 1.0e-4F,
                            "Kimetsu contacts must coincide with the held vanilla blade: "
                                    + move.id + "@" + t);
                }
                if (move.hitFrom < 0) continue;
                ++contacts;
                helper.assertTrue(move.striker == Striker.WEAPON && move.rightSide
                                && (move.edgeAligned || move.thrust) && move.reach == 1.0F,
                        "Every cut or thrust must use the actual main-hand blade: " + move.id);
                if (move.thrust) {
                    // A thrust is checked by how far the visible tip advances along the blade axis,
                    // not by edge-led travel like a slash.
                    Rig.BladeFrame end = Rig.bladeFrame(move.sample(move.hitTo),
                            Rig.HEROBRINE, true, 0.0F, 1.0F);
                    Rig.Segment before = Rig.striker(move.sample(move.hitFrom - 1), Rig.HEROBRINE,
                            Striker.WEAPON, true, 0.0F, 1.0F);
                    Rig.Segment after = Rig.striker(move.sample(move.hitTo), Rig.HEROBRINE,
                            Striker.WEAPON, true, 0.0F, 1.0F);
                    // The tip must advance more than 0.12 along the blade direction between one
                    // tick before the hit window and its end.
                    helper.assertTrue(new Vector3f(after.tip()).sub(before.tip()).dot(end.direction()) > 0.12F,
                            "A thrust must advance the visible tip along its shaft, not swipe with the flat: "
                                    + move.id);
                    continue;
                }
                int measured = 0;
                // This cut check samples twice as densely as the authored-cut test above: every
                // 1/64 tick, offset by 1/128.
                for (float t = move.hitFrom - 1 + 1.0F / 128.0F;
                     t <= move.hitTo; t += 1.0F / 64.0F) {
                    Rig.BladeFrame blade = Rig.bladeFrame(move.sample(t),
                            Rig.HEROBRINE, true, 0.0F, 1.0F);
                    Vector3f travel = swordCutPoint(move, t + 1.0F / 128.0F)
                            .sub(swordCutPoint(move, t - 1.0F / 128.0F));
                    travel.fma(-travel.dot(blade.direction()), blade.direction());
                    if (travel.lengthSquared() < 2.5e-8F) continue;
                    travel.normalize();
                    ++measured;
                    float edge = Math.abs(travel.dot(blade.edge()));
                    float face = Math.abs(travel.dot(blade.normal()));
                    helper.assertTrue(edge > 0.95F && face < 0.315F,
                            "A damaging sword must lead with the edge: "
                                    + move.id + "@" + t + " edge=" + edge + " face=" + face);
                }
                // At least 8 moving samples are needed so one lucky sample cannot pass the edge
                // check.
                helper.assertTrue(measured >= 8, "A cutting window needs measurable sword travel: " + move.id);
            }
            helper.assertTrue(contacts > 0, "Each technique needs a real blade contact: " + style);
            if (style.equals("sixfold")) {
                // Sixfold is the only style with an exact contact count.
                helper.assertTrue(contacts == 6, "Sixfold must deliver six distinct cuts");
            }
        }
        helper.succeed();
    }
}
