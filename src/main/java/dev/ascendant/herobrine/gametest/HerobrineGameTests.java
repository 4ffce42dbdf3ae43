/*
 * Server-side GameTest suite for the Herobrine combat code, in three kinds of test. Pure geometry
 * checks sample Pose, Rig and BladeEdge data with no world. Synchronous scenarios step
 * CombatEngine.tick by hand between spawned actors. World scenarios register a helper.onEachTick
 * lambda and advance on real server ticks. Shared helpers spawn a boss that faces a TestPlayer
 * standing at a lower z, let the player settle, and finish() logs the player out through
 * CommandDefiance before discarding entities and succeeding. RiftFixture, StormFixture and
 * AnimeFixture each bundle an arena, the original item stacks with comparison copies, and a latch
 * that starts one phrase once both actors have landed.
 */
package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.combat.CombatRegistry;
import dev.ascendant.herobrine.combat.ReturningBlade;
import dev.ascendant.herobrine.core.ArtSounds;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.BladeEdge;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineBattouMoves;
import dev.ascendant.herobrine.core.HerobrineKimetsuMoves;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.HerobrineSwordPhrases;
import dev.ascendant.herobrine.core.Kata;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.PoseLib;
import dev.ascendant.herobrine.core.PoseScore;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.core.Striker;
import dev.ascendant.herobrine.entity.ArsenalBlade;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.AssaultPearl;
import dev.ascendant.herobrine.entity.Challenger;
import dev.ascendant.herobrine.entity.MasterCombatDirector;
import dev.ascendant.herobrine.entity.RiftBlade;
import dev.ascendant.herobrine.entity.SlashWave;
import dev.ascendant.herobrine.entity.SwordProjectileGuard;
import dev.ascendant.herobrine.item.SwordThrow;
import dev.ascendant.herobrine.server.CommandDefiance;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Template names in the annotations below are used exactly as written rather than being prefixed
 * with this class's name, so every test resolves the shared "empty" structure in the mod's
 * namespace.
 */
@PrefixGameTestTemplate(false)
public final class HerobrineGameTests {
    /**
     * Namespace of the shared "empty" template. Many annotations further down spell the same
     * string out literally, so changing this constant alone does not move those tests.
     */
    private static final String NS = "herobrine_ascendant";

    /**
     * The class only holds static tests and helpers; the private constructor keeps it from being
     * instantiated.
     */
    private HerobrineGameTests() {}

    /**
     * Cross-checks three views of one held blade for every build, both hands and three yaws:
     * Rig.bladeFrame, the held-item matrix the renderer draws, and the collision segment from
     * Rig.striker. The pose uses arbitrary non-zero angles on both arms so no axis lines up with
     * another by accident.
     */
    @GameTest(templateNamespace = NS, template = "empty")
    public static void blade_edge_frame_matches_the_actual_held_mesh_on_both_hands(GameTestHelper helper) {
        Pose pose = new Pose()
                .body(31, 12, -9)
                .base(0.12F, 0.30F, -0.20F, 16)
                .right(-82, 24, -18, -61).rightWrist(35, -47).rightFlex(66)
                .left(-55, -31, 21, -48).leftWrist(-28, 39).leftFlex(52);
        // Both grip rolls are non-zero and different, so the frame must really carry each hand's
        // own roll rather than a shared default of zero.
        pose.rbladeRoll = 37;
        pose.lbladeRoll = -53;

        // Three builds times two hands times three yaws gives eighteen frames, each checked
        // against its own mesh and collision segment.
        for (Rig.Build build : new Rig.Build[] { Rig.HEROBRINE, Rig.PLAYER, Rig.PLAYER_SLIM }) {
            for (boolean right : new boolean[] { true, false }) {
                for (float yaw : new float[] { 0, 47, -113 }) {
                    Rig.BladeFrame frame = Rig.bladeFrame(pose, build, right, yaw, 1.0F);
                    // The held-item matrix is built from the solved rig with zeros for Rig.solve's
                    // last two arguments, the same call the later mesh-occupancy checks use, so it
                    // stands for the drawn sword.
                    Matrix4f actualItem = Rig.heldItem(Rig.modelMatrix(yaw, build.scale()),
                            Rig.solve(pose, build, 0.0F, 0.0F), build, right);
                    // In item space the sprite lies in the x/y plane and its blade runs along
                    // (1,1,0), as the root (0.30,0.30) and tip (0.95,0.95) used in the battou test
                    // show. Local +z is therefore the flat face, and (1,-1,0) is the direction
                    // across the blade.
                    Vector3f face = actualItem.transformDirection(new Vector3f(0.0F, 0.0F, 1.0F)).normalize();
                    Vector3f acrossBlade = actualItem.transformDirection(new Vector3f(1.0F, -1.0F, 0.0F)).normalize();
                    Rig.Segment collision = Rig.striker(pose, build, Striker.WEAPON, right, yaw, 1.0F);
                    // Root and tip must agree within 1e-4 blocks, so the edge measurement and the
                    // damaging segment describe one and the same blade.
                    helper.assertTrue(frame.root().distance(collision.root()) < 0.0001F
                            && frame.tip().distance(collision.tip()) < 0.0001F,
                            "Edge measurement must use the same blade as rendered combat geometry");
                    // Absolute dot products accept either sign. A threshold of 0.9999 allows under
                    // about 0.8 degrees between the frame normal and the mesh face, and the same
                    // between the frame edge and the across-blade direction.
                    helper.assertTrue(Math.abs(frame.normal().dot(face)) > 0.9999F
                            && Math.abs(frame.edge().dot(acrossBlade)) > 0.9999F,
                            "A flat sprite normal must not be mistaken for its cutting edge: right=" + right
                                    + " yaw=" + yaw);
                    // The blade direction, edge and normal must be mutually perpendicular to
                    // within a dot product of 1e-4, so later edge scores are measured against a
                    // true orthonormal frame.
                    helper.assertTrue(Math.abs(frame.direction().dot(frame.normal())) < 0.0001F
                            && Math.abs(frame.direction().dot(frame.edge())) < 0.0001F
                            && Math.abs(frame.normal().dot(frame.edge())) < 0.0001F,
                            "Blade axis, cutting edge and broad face must remain orthogonal");
                }
            }
        }
        helper.succeed();
    }

    /**
     * Rolls one hand's grip by a quarter turn on a copy of a base pose and checks four things: the
     * blade centerline stays put, edge and face swap, the other hand is untouched, and the skin
     * fist turns along with the sword.
     */
    @GameTest(templateNamespace = NS, template = "empty")
    public static void blade_roll_preserves_the_grip_centerline_and_independent_other_hand(GameTestHelper helper) {
        // Base pose with both arms bent and both wrists turned. Each case changes only one hand's
        // roll, on a copy, so the other hand's values stay identical between the before and after
        // frames.
        Pose base = new Pose()
                .body(-23, 4, 3)
                .base(0.08F, 0.34F, -0.11F, -12)
                .right(-96, 21, -11, -52).rightWrist(17, -8).rightFlex(73)
                .left(-60, -16, 14, -61).leftWrist(-22, 12).leftFlex(49);

        for (Rig.Build build : new Rig.Build[] { Rig.HEROBRINE, Rig.PLAYER, Rig.PLAYER_SLIM }) {
            for (boolean right : new boolean[] { true, false }) {
                for (float yaw : new float[] { 0, 79 }) {
                    // A fresh copy per case keeps base unchanged across iterations, so every
                    // comparison starts from the same authored pose.
                    Pose turn = base.copy();
                    if (right) turn.rbladeRoll = 90.0F;
                    else turn.lbladeRoll = 90.0F;

                    // Four frames at full reach 1.0: the rolled hand before and after the roll,
                    // and the opposite hand before and after it.
                    Rig.BladeFrame before = Rig.bladeFrame(base, build, right, yaw, 1.0F);
                    Rig.BladeFrame after = Rig.bladeFrame(turn, build, right, yaw, 1.0F);
                    Rig.BladeFrame otherBefore = Rig.bladeFrame(base, build, !right, yaw, 1.0F);
                    Rig.BladeFrame otherAfter = Rig.bladeFrame(turn, build, !right, yaw, 1.0F);

                    // Root and tip of the rolled hand must stay within 1e-4 blocks, because the
                    // roll turns the blade about its own gripped centerline.
                    helper.assertTrue(before.root().distance(after.root()) < 0.0001F
                            && before.tip().distance(after.tip()) < 0.0001F,
                            "Rolling the edge must preserve its exact gripped blade centerline: right=" + right
                                    + " yaw=" + yaw);
                    // After a 90-degree roll the new normal is perpendicular to the old one (dot
                    // under 2e-4) and lies along the old edge (absolute dot above 0.9998), which
                    // is exactly what a quarter turn about the blade axis produces.
                    helper.assertTrue(Math.abs(before.normal().dot(after.normal())) < 0.0002F
                            && Math.abs(before.edge().dot(after.normal())) > 0.9998F,
                            "A quarter-turn at the grip must visibly exchange the edge and broad face");
                    // The opposite hand must keep root, tip and normal, so each hand's roll
                    // channel acts only on its own sword.
                    helper.assertTrue(otherBefore.root().distance(otherAfter.root()) < 0.0001F
                            && otherBefore.tip().distance(otherAfter.tip()) < 0.0001F
                            && otherBefore.normal().dot(otherAfter.normal()) > 0.9999F,
                            "Turning one sword cannot move or rotate the opposite hand's weapon");

                    // Every skeleton bone except index 5 for the right hand, or 8 for the left,
                    // must stay within 1e-4 blocks; the roll may move that single bone and nothing
                    // else.
                    Vector3f[] oldBones = Rig.skeleton(base, build, yaw, 1.0F);
                    Vector3f[] newBones = Rig.skeleton(turn, build, yaw, 1.0F);
                    for (int i = 0; i < oldBones.length; ++i) {
                        if (i == (right ? 5 : 8)) continue;
                        helper.assertTrue(oldBones[i].distance(newBones[i]) < 0.0001F,
                                "Edge control must not rewrite the existing arm, feet or blade path: " + Rig.BONES[i]);
                    }

                    // Hand frames before and after the roll. The test wants the fist itself to
                    // rotate with the sword, not only the item drawn in it.
                    Matrix4f oldHand = Rig.handFrame(base, build, right, yaw);
                    Matrix4f newHand = Rig.handFrame(turn, build, right, yaw);
                    // skinTurn is the largest displacement of a unit basis axis between the two
                    // hand frames. A 90-degree turn about one axis moves the other two axes by the
                    // square root of 2, about 1.41, so the 0.5 threshold rejects a hand that did
                    // not turn.
                    float skinTurn = 0.0F;
                    for (Vector3f axis : new Vector3f[] { new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, 1) }) {
                        skinTurn = Math.max(skinTurn, oldHand.transformDirection(new Vector3f(axis))
                                .distance(newHand.transformDirection(new Vector3f(axis))));
                    }
                    helper.assertTrue(skinTurn > 0.5F,
                            "A quarter-turn grip must visibly turn the skin fist with its sword");
                }
            }
        }

        // Storage and mirroring: pack followed by unpack must keep both rolls exactly, and mirror
        // must swap the hands and negate the values, so right 37 and left -53 become right 53 and
        // left -37.
        Pose stored = base.copy();
        stored.rbladeRoll = 37.0F;
        stored.lbladeRoll = -53.0F;
        Pose roundTrip = Pose.unpack(stored.pack());
        Pose mirrored = stored.mirror();
        helper.assertTrue(roundTrip.rbladeRoll == 37.0F && roundTrip.lbladeRoll == -53.0F
                        && mirrored.rbladeRoll == 53.0F && mirrored.lbladeRoll == -37.0F,
                "Both grip rolls must survive pose storage and swap handedness when mirrored");
        helper.succeed();
    }

    /**
     * Checks that BladeEdge.align overlays only the blade-roll channel onto a sealed PoseScore:
     * every other channel and the blade centerline stay as authored, the roll really changes
     * somewhere, and the full pose is unchanged at the listed boundary times.
     */
    @GameTest(templateNamespace = NS, template = "empty")
    public static void edge_overlay_keeps_the_original_body_curve_and_exact_phrase_handoff(GameTestHelper helper) {
        // Three key poses with different left-blade rolls. The score runs a, b, c and back to a
        // over nine ticks, with a different easing into each key.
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
        // turned latches once any sample's right-blade roll differs from the raw score by more
        // than 15 degrees, so a correction that never engages fails the test.
        boolean turned = false;
        // A step of 0.037 ticks gives 244 samples in [0, 9) that do not land on the key times 3.2
        // and 6.0, so easing between keys is exercised as well.
        for (float t = 0; t < 9.0F; t += 0.037F) {
            Pose raw = original.at(t);
            Pose shown = corrected.at(t);
            float[] before = raw.pack();
            float[] after = shown.pack();
            // The loop bound is Pose.CHANNELS, so channels added later are compared too; only
            // channel 28 may differ, and all others must match within 1e-5.
            for (int channel = 0; channel < Pose.CHANNELS; ++channel) {
                if (channel == 28) continue; // the corrected roll channel
                helper.assertTrue(Math.abs(before[channel] - after[channel]) < 1.0e-5F,
                        "Edge acquisition cannot resample or rewrite an authored joint curve: channel="
                                + channel + " t=" + t);
            }
            // The blade segment at yaw 0 and reach 1.0 must keep its root and tip, since a roll
            // about the grip turns the edge without moving the centerline.
            Rig.Segment oldBlade = Rig.striker(raw, Rig.HEROBRINE, Striker.WEAPON, true, 0.0F, 1.0F);
            Rig.Segment newBlade = Rig.striker(shown, Rig.HEROBRINE, Striker.WEAPON, true, 0.0F, 1.0F);
            helper.assertTrue(oldBlade.root().distance(newBlade.root()) < 0.0001F
                    && oldBlade.tip().distance(newBlade.tip()) < 0.0001F,
                    "The edge overlay must preserve the exact original centerline and grip");
            // A difference above 15 degrees counts as a real correction.
            turned |= Math.abs(shown.rbladeRoll - raw.rbladeRoll) > 15.0F;
        }
        helper.assertTrue(turned, "The fixture must really exercise a meaningful edge correction");

        // At the boundary samples the full pose must match the original exactly.
        for (float t : new float[] { 0.0F, 6.0F, 7.0F, 9.0F }) {
            // At these four times every channel, roll included, must match the original within
            // 1e-4.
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

    /**
     * For a fixed list of authored cuts, measures the cut point's motion through the hit window
     * and checks that it travels along the cutting edge rather than the flat of the blade.
     */
    @GameTest(templateNamespace = NS, template = "empty")
    public static void authored_sword_contacts_lead_with_the_cutting_edge_throughout_the_hit_window(GameTestHelper helper) {
        // Authored sword cuts from several phrases, both hands included. Each id must resolve to
        // an edge-aligned weapon move whose hit window starts at tick 1 or later.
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
            // Checking for null inside the condition makes a missing id fail with its name in the
            // message instead of throwing further down.
            helper.assertTrue(move != null && move.striker == Striker.WEAPON
                            && move.hitFrom >= 1 && move.edgeAligned,
                    "Edge fixture must resolve a real authored sword cut: " + id);
            // measured counts only samples with enough sideways motion to judge; stationary
            // samples are skipped and do not count.
            int measured = 0;
            // Samples start one tick before hitFrom, offset by 1/32, and advance by 1/16 up to
            // hitTo. For hitFrom 5 and hitTo 7 they run from 4.03125 to 6.96875, which is 48
            // samples.
            for (float t = move.hitFrom - 1 + 1.0F / 32.0F; t <= move.hitTo; t += 1.0F / 16.0F) {
                Rig.BladeFrame blade = Rig.bladeFrame(move.sample(t), Rig.HEROBRINE, move.rightSide, 0.0F, 1.0F);
                // The cut point's velocity is a central difference over plus and minus 1/128 tick.
                // Only its direction is used afterwards, so the time scale cancels.
                Vector3f before = swordCutPoint(move, t - 1.0F / 128.0F);
                Vector3f after = swordCutPoint(move, t + 1.0F / 128.0F);
                Vector3f travel = after.sub(before);
                // Removing the component along the blade axis leaves only sideways motion, so
                // sliding along the blade's own length neither helps nor hurts the edge score.
                travel.fma(-travel.dot(blade.direction()), blade.direction());
                // A residual whose squared length is below 2.5e-8, about 1.6e-4 blocks, is treated
                // as standing still and skipped rather than normalized into noise.
                if (travel.lengthSquared() < 2.5e-8F) continue;
                travel.normalize();
                ++measured;
                // edge near 1 means the travel leads with the cutting edge; face near 1 means a flat slap.
                float edge = Math.abs(travel.dot(blade.edge()));
                float face = Math.abs(travel.dot(blade.normal()));
                // An edge score above 0.95 keeps the travel within about 18 degrees of the edge; a
                // face score below 0.315 keeps it at least about 72 degrees away from the flat
                // normal.
                helper.assertTrue(edge > 0.95F && face < 0.315F,
                        "The damaging travel must cut with the edge, not slap with the broad face: "
                                + id + "@" + t + " edge=" + edge + " face=" + face);
            }
            // Requiring at least eight measured samples stops a motionless window from passing
            // just because every sample was skipped.
            helper.assertTrue(measured >= 8, "A damaging cut must have meaningful moving samples: " + id);
        }
        helper.succeed();
    }

    /**
     * Returns the point BladeEdge.CUT_POINT of the way from blade root to tip, for the move's pose
     * at a fractional tick, using the Herobrine build at yaw 0 and reach 1.0. Both edge-cut tests
     * difference this point over a short interval.
     */
    private static Vector3f swordCutPoint(Move move, float tick) {
        Rig.BladeFrame frame = Rig.bladeFrame(move.sample(tick), Rig.HEROBRINE, move.rightSide, 0.0F, 1.0F);
        return new Vector3f(frame.root()).lerp(frame.tip(), BladeEdge.CUT_POINT);
    }

    /**
     * Checks the extended battou phrase: ten moves, six main-hand edge cuts within 36 ticks,
     * finite poses, a grounded support foot in every sample, and damage segments that sit exactly
     * on the drawn vanilla sword mesh.
     */
    @GameTest(templateNamespace = NS, template = "empty")
    public static void long_battou_uses_six_visible_sword_cuts_and_grounded_continuous_poses(GameTestHelper helper) {
        // The phrase is walked in order. duration sums cancelFrom because each move hands over to
        // the next at its cancel tick, not at its full length.
        List<Move> phrase = HerobrineBattouMoves.phrase();
        int duration = 0;
        int cuts = 0;
        // Ten moves are expected; the message names the groups they fall into.
        helper.assertTrue(phrase.size() == 10,
                "The extended phrase needs preparation, six cuts, turns and a final recovery");
        for (Move move : phrase) {
            duration += move.cancelFrom;
            // A move with hitFrom of 0 or more is a damaging cut; the others are preparation,
            // turns or recovery and only get the pose checks.
            if (move.hitFrom >= 0) {
                ++cuts;
                helper.assertTrue(move.striker == Striker.WEAPON && move.rightSide && move.edgeAligned
                                && move.reach == 1.0F,
                        "Every battou impact must be the held main-hand blade at its actual visible length: "
                                + move.id);
            }
            // Every move is sampled at quarter ticks over its whole length, not just over its hit
            // window.
            for (float t = 0.0F; t <= move.length; t += 0.25F) {
                Pose p = move.sample(t);
                for (float channel : p.pack()) {
                    helper.assertTrue(Float.isFinite(channel), "Battou pose channels must remain finite");
                }
                Vector3f[] bones = Rig.skeleton(p, Rig.HEROBRINE, 0.0F, 1.0F);
                // Height of the lower of the two sole bones.
                float lowSole = Math.min(bones[11].y, bones[14].y);
                // The lower sole must lie between 1 cm below and 1.2 cm above the floor, so at
                // least one foot supports the body in every sample.
                helper.assertTrue(lowSole >= -0.010F && lowSole <= 0.012F,
                        "The grounded drawing/crossing cuts need a support foot: "
                                + move.id + "@" + t + " sole=" + lowSole);

                // For cutting moves, at three yaws, the damage segment must coincide with two
                // fixed points of the drawn item: (0.30, 0.30, 0.50) as root and (0.95, 0.95,
                // 0.50) as tip in item space.
                if (move.hitFrom >= 0) {
                    for (float yaw : new float[] { 0.0F, 63.0F, -90.0F }) {
                        Matrix4f shown = Rig.heldItem(Rig.modelMatrix(yaw, Rig.HEROBRINE.scale()),
                                Rig.solve(p, Rig.HEROBRINE, 0.0F, 0.0F), Rig.HEROBRINE, true);
                        // Both points are mapped through the same held-item matrix the renderer
                        // uses, so a gap would mean damage is dealt by a prop that is not drawn.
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
        // Six cuts within 36 ticks; at 20 ticks per second that is 1.8 seconds for the whole
        // phrase.
        helper.assertTrue(cuts == 6 && duration == 36,
                "The fast battou must retain all six distinct cuts within its 36-tick phrase: cuts="
                        + cuts + " ticks=" + duration);
        helper.succeed();
    }

    /**
     * Checks the ten Kimetsu styles, and then every sword phrase: unique registered move ids, pose
     * continuity at every handoff, finite channels, damage segments on the drawn sword, edge-led
     * slashes or axis-led thrusts, and six contacts for sixfold.
     */
    @GameTest(templateNamespace = NS, template = "empty")
    public static void ten_kimetsu_phrases_keep_visible_blade_edges_and_continuous_handoffs(GameTestHelper helper) {
        // The exact ten style names that HerobrineKimetsuMoves must expose; comparing as sets
        // ignores their order.
        Set<String> expected = Set.of("hinokami", "clear-sky", "sun-halo", "thunderclap",
                "sixfold", "water-wheel", "flowing-dragon", "dead-calm", "flame-tiger", "rengoku");
        helper.assertTrue(HerobrineKimetsuMoves.styles().size() == 10
                        && new HashSet<>(HerobrineKimetsuMoves.styles()).equals(expected),
                "All ten requested techniques must resolve independently");
        // allIds spans all styles, so a move object shared between two phrases fails as a
        // duplicate.
        Set<String> allIds = new HashSet<>();
        for (String style : HerobrineSwordPhrases.styles()) {
            List<Move> phrase = HerobrineSwordPhrases.phrase(style);
            Move previous = null;
            int contacts = 0;
            for (Move move : phrase) {
                // Set.add returns false on a repeated id, and the registry must hand back this
                // very instance, so each phrase owns distinct registered moves.
                helper.assertTrue(allIds.add(move.id) && Moves.byId(move.id) == move,
                        "Each technique needs its own registered animation actions: " + move.id);
                // The pose at the previous move's cancel tick must match the next move's tick-0
                // pose in every channel within 1e-3, because the phrase switches moves exactly
                // there.
                if (previous != null) {
                    float[] end = previous.sample(previous.cancelFrom).pack();
                    float[] start = move.sample(0.0F).pack();
                    for (int channel = 0; channel < end.length; ++channel) {
                        helper.assertTrue(Math.abs(end[channel] - start[channel]) < 1.0e-3F,
                                "A connected phrase cannot snap at handoff: "
                                        + previous.id + " -> " + move.id + " channel=" + channel);
                    }
                }
                previous = move;
                // Every move is sampled at quarter ticks for finite channels; only moves with a
                // hit window go on to the blade-mesh check.
                for (float t = 0.0F; t <= move.length; t += 0.25F) {
                    Pose pose = move.sample(t);
                    for (float channel : pose.pack()) {
                        helper.assertTrue(Float.isFinite(channel),
                                "All authored pose channels must stay finite: " + move.id + "@" + t);
                    }
                    if (move.hitFrom < 0) continue;
                    Matrix4f shown = Rig.heldItem(Rig.modelMatrix(63.0F, Rig.HEROBRINE.scale()),
                            Rig.solve(pose, Rig.HEROBRINE, 0.0F, 0.0F), Rig.HEROBRINE, true);
                    // Yaw 63 is arbitrary and non-axial, so an alignment error between the damage
                    // segment and the drawn item cannot hide behind a symmetric yaw.
                    Rig.Segment contact = Rig.striker(pose, Rig.HEROBRINE, Striker.WEAPON, true, 63.0F, move.reach);
                    helper.assertTrue(contact.root().distance(shown.transformPosition(new Vector3f(0.30F, 0.30F, 0.50F))) < 1.0e-4F
                                    && contact.tip().distance(shown.transformPosition(new Vector3f(0.95F, 0.95F, 0.50F))) < 1.0e-4F,
                            "Kimetsu contacts must coincide with the held vanilla blade: "
                                    + move.id + "@" + t);
                }
                // Non-hitting moves stop here; they were checked only for handoff and finiteness.
                if (move.hitFrom < 0) continue;
                ++contacts;
                // Damaging moves must be right-hand weapon moves at reach 1.0 that are either
                // edge-aligned or thrusts.
                helper.assertTrue(move.striker == Striker.WEAPON && move.rightSide
                                && (move.edgeAligned || move.thrust) && move.reach == 1.0F,
                        "Every cut or thrust must use the actual main-hand blade: " + move.id);
                if (move.thrust) {
                    // A thrust is checked by how far the visible tip advances along the blade axis,
                    // not by edge-led travel like a slash.
                    Rig.BladeFrame end = Rig.bladeFrame(move.sample(move.hitTo),
                            Rig.HEROBRINE, true, 0.0F, 1.0F);
                    // The start is the tip position one tick before the window and the end is the
                    // tip at hitTo; the advance is projected on the blade direction at hitTo.
                    Rig.Segment before = Rig.striker(move.sample(move.hitFrom - 1), Rig.HEROBRINE,
                            Striker.WEAPON, true, 0.0F, 1.0F);
                    Rig.Segment after = Rig.striker(move.sample(move.hitTo), Rig.HEROBRINE,
                            Striker.WEAPON, true, 0.0F, 1.0F);
                    // The tip must advance more than 0.12 blocks along the blade's own axis, which
                    // is what distinguishes a thrust from a sideways swipe.
                    helper.assertTrue(new Vector3f(after.tip()).sub(before.tip()).dot(end.direction()) > 0.12F,
                            "A thrust must advance the visible tip along its shaft, not swipe with the flat: "
                                    + move.id);
                    continue;
                }
                // Slashes are sampled every 1/64 tick starting 1/128 after hitFrom - 1, twice as
                // densely as the fixed cut list, with the same edge and face thresholds.
                int measured = 0;
                for (float t = move.hitFrom - 1 + 1.0F / 128.0F;
                     t <= move.hitTo; t += 1.0F / 64.0F) {
                    Rig.BladeFrame blade = Rig.bladeFrame(move.sample(t),
                            Rig.HEROBRINE, true, 0.0F, 1.0F);
                    // Central difference of the cut point over plus and minus 1/128 tick, as in
                    // the general cut test.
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
                // Eight moving samples are the minimum for a window to count as measured.
                helper.assertTrue(measured >= 8, "A cutting window needs measurable sword travel: " + move.id);
            }
            helper.assertTrue(contacts > 0, "Each technique needs a real blade contact: " + style);
            // Sixfold is the one style with a fixed contact count: exactly six hitting moves.
            if (style.equals("sixfold")) {
                helper.assertTrue(contacts == 6, "Sixfold must deliver six distinct cuts");
            }
        }
        helper.succeed();
    }

    /**
     * A real server player driven by the test script, reported as a fake player.
     */
    private static final class TestPlayer extends ServerPlayer {

        /**
         * New player with a random UUID. Tests that must keep an identity across save, reload or
         * respawn call the two-argument constructor with the old UUID.
         */
        private TestPlayer(ServerLevel level) {
            this(level, UUID.randomUUID());
        }

        /**
         * ClientInformation.createDefault supplies the client settings a real connection would
         * normally send.
         */
        private TestPlayer(ServerLevel level, UUID uuid) {
            super(level.getServer(), level,
                new GameProfile(uuid, "ha-core-test"), ClientInformation.createDefault());
            // Borrow a fake player's connection so this player can live in the level without a client.
            this.connection = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ha-core-link")).connection;
        }

        /**
         * Reports itself as a fake player, so code that checks isFakePlayer treats it like
         * NeoForge's FakePlayer even though it joins the level as a regular ServerPlayer.
         */
        @Override
        public boolean isFakePlayer() {
            return true;
        }
    }

    /**
     * Walks each sword phrase on a virtual clock built from cancelFrom. Consecutive contact ticks
     * must be 2 to 4 apart, and only the phrase's last attacking move may carry hitstop.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void rapid_sword_contacts_are_two_to_four_ticks_apart_without_mid_string_hitstop(GameTestHelper helper) {
        // Forty-two styles in total; the message gives the split as ten, eight and twenty-four.
        helper.assertTrue(HerobrineSwordPhrases.styles().size() == 42,
                "Ten breathing forms, eight flash phrases and twenty-four flow phrases must be independently executable");
        for (String style : HerobrineSwordPhrases.styles()) {
            List<Move> phrase = HerobrineSwordPhrases.phrase(style);
            // clock is the phrase tick at which the current move starts; previous is the phrase
            // tick of the last contact, or -1 before the first.
            int clock = 0;
            int previous = -1;
            List<Move> attacks = phrase.stream().filter(m -> m.hitFrom >= 0).toList();
            for (Move move : phrase) {
                if (move.hitFrom >= 0) {
                    // contact is the phrase tick of a move's first hit. If the first move has
                    // hitFrom 1 and cancelFrom 3, its contact is at 1; a second move with hitFrom
                    // 1 then contacts at 3 + 1 = 4, a gap of 3, which passes.
                    int contact = clock + move.hitFrom;
                    if (previous >= 0) {
                        helper.assertTrue(contact - previous >= 2 && contact - previous <= 4,
                                "A rapid phrase must author distinct 0.1-0.2 second contacts: "
                                        + style + " gap=" + (contact - previous));
                    }
                    // The identity comparison with the last hitting move exempts only the phrase's
                    // final contact from the zero-hitstop rule.
                    if (move != attacks.getLast()) {
                        helper.assertTrue(CombatEngine.hitStop(move) == 0,
                                "Intermediate clean hits cannot secretly add default pauses: " + move.id);
                    }
                    previous = contact;
                }
                // The clock advances by cancelFrom, not length, because phrase moves hand over at
                // their cancel tick.
                clock += move.cancelFrom;
            }
        }
        helper.succeed();
    }

    /**
     * Checks that an arrow touching the boss's live blade segment is reflected (owner becomes the
     * boss, same entity kept), that an arrow 2.5 blocks higher is left alone, and that the guard
     * does not disturb the running move, its clock, hitstop or held item.
     */
    @GameTest(templateNamespace = "herobrine_ascendant",
            template = "empty", batch = "world_sword_projectile")
    public static void a_blade_contact_turns_an_arrow_without_resetting_the_running_phrase(GameTestHelper helper) {
        arenaFloor(helper);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        // Phase 2 and yaw 0 are fixed so the blade segment is computed in a known frame.
        boss.forcePhase(2);
        boss.setYRot(0); boss.yBodyRot = 0;
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        boss.setItemSlot(EquipmentSlot.MAINHAND, sword);
        Move move = HerobrineSwordPhrases.phrase("flowing-counter").stream()
                .filter(m -> m.hitFrom >= 0).findFirst().orElseThrow();
        // Starting at hitFrom puts the phrase's first attacking move exactly in its hit window, so
        // the segment read next is the damaging one.
        CombatEngine.start(boss, move, move.hitFrom);
        var state = CombatEngine.get(boss);
        var blade = CombatEngine.segmentAt(boss, state, move, state.tick);
        // The touching arrow sits 70% of the way from root to tip; the segment is relative to the
        // boss, so the boss position is added to get world coordinates.
        Vector3f point = new Vector3f(blade.root()).lerp(blade.tip(), 0.7F);
        Vec3 at = boss.position().add(point.x, point.y, point.z);
        Arrow arrow = EntityType.ARROW.create(helper.getLevel());
        Arrow miss = EntityType.ARROW.create(helper.getLevel());
        helper.assertTrue(arrow != null && miss != null, "Vanilla arrows must be available");
        // Both arrows fly at speed 1.2 toward the centre of the boss's bounding box, so only their
        // height differs.
        Vec3 velocity = boss.getBoundingBox().getCenter().subtract(at).normalize().scale(1.2);
        arrow.setPos(at); arrow.setDeltaMovement(velocity);
        miss.setPos(at.add(0, 2.5, 0)); miss.setDeltaMovement(velocity);
        helper.getLevel().addFreshEntity(arrow); helper.getLevel().addFreshEntity(miss);
        // Move tick and hitstop are recorded so the assertion afterwards can prove the guard left
        // both untouched.
        int tick = state.tick, stop = state.hitstop;

        // A single direct call to the guard, outside the world tick, so nothing but the guard can
        // change the arrows or the combat state.
        int count = SwordProjectileGuard.tick(boss, state, move);

        // Exactly one reflection; the arrow keeps its entity and gains the boss as owner rather
        // than being replaced by a new projectile.
        helper.assertTrue(count == 1 && arrow.getOwner() == boss && !arrow.isRemoved(),
                "Only the arrow touching the visible blade is reflected, preserving its entity");
        // The arrow 2.5 blocks above the blade must keep its owner and stay in the world.
        helper.assertTrue(miss.getOwner() != boss && !miss.isRemoved(),
                "An arrow missing the blade cannot be caught by an invisible forcefield");
        helper.assertTrue(state.move == move && state.tick == tick && state.hitstop == stop
                        && boss.getMainHandItem() == sword,
                "Projectile defence must leave the running sword clock and item intact");
        arrow.discard(); miss.discard(); boss.discard();
        helper.succeed();
    }

    /**
     * Checks that the held sword is rigidly attached to the skin hand: the item matrix in
     * hand-frame coordinates must stay the same for any wrist flex, grip roll or yaw, both for
     * synthetic poses and for every authored phrase move.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void articulated_skin_hands_keep_the_vanilla_sword_socket_rigid(GameTestHelper helper) {
        for (Rig.Build build : new Rig.Build[] {
                Rig.HEROBRINE, Rig.PLAYER, Rig.PLAYER_SLIM }) {
            for (boolean right : new boolean[] { true, false }) {
                Pose neutral = new Pose();
                // The neutral pose at yaw 0 gives the reference item-in-hand matrix for this build
                // and hand; every other pose must reproduce it.
                Matrix4f reference = gripRelative(neutral, build, right, 0);
                // Flex runs from -85 to 95 and roll from -160 to 135, with the left hand given the
                // negated values, covering both directions and large turns.
                for (float flex : new float[] { -85, 0, 95 }) {
                    for (float roll : new float[] { -160, 0, 135 }) {
                        Pose pose = new Pose().body(37, 19, -14).base(.23F, .70F, -.34F, 24)
                                .right(-86, 31, -22, -67).rightWrist(29, -18).rightFlex(flex)
                                .left(-49, -36, 19, -74).leftWrist(-21, 38).leftFlex(-flex);
                        pose.rbladeRoll = roll;
                        pose.lbladeRoll = -roll;
                        // Three yaws, including -132, confirm that the body yaw cancels out of the
                        // hand-relative grip.
                        for (float yaw : new float[] { 0, 59, -132 }) {
                            assertMatrixNear(helper, reference, gripRelative(pose, build, right, yaw),
                                    2e-5F, "The sword must turn with the skin fist: right=" + right
                                            + " flex=" + flex + " roll=" + roll);
                        }
                    }
                }
            }
        }
        // Every authored sword-phrase move, sampled each half tick up to its cancel tick at yaw
        // -45, must keep the same grip in both hands, within 2e-5 per matrix element.
        for (String style : HerobrineSwordPhrases.styles()) {
            for (Move move : HerobrineSwordPhrases.phrase(style)) {
                for (boolean right : new boolean[] { true, false }) {
                    Matrix4f reference = gripRelative(new Pose(), Rig.HEROBRINE, right, 0);
                    for (float tick = 0; tick <= move.cancelFrom; tick += .5F) {
                        assertMatrixNear(helper, reference,
                                gripRelative(move.sample(tick), Rig.HEROBRINE, right, -45),
                                2e-5F, "An authored wrist cannot rotate only the held item: "
                                        + move.id + '@' + tick + " right=" + right);
                    }
                }
            }
        }
        helper.succeed();
    }

    /**
     * Item matrix expressed in hand-frame coordinates, the inverse hand frame times the held-item
     * matrix. If the sword is rigidly attached to the fist this product is the same for every pose
     * and yaw.
     */
    private static Matrix4f gripRelative(Pose pose, Rig.Build build, boolean right, float yaw) {
        Matrix4f item = Rig.heldItem(Rig.modelMatrix(yaw, build.scale()),
                Rig.solve(pose, build, 0, 0), build, right);
        // invert() changes the matrix handFrame returned, so it must stay a freshly built matrix
        // for this to be harmless.
        return Rig.handFrame(pose, build, right, yaw).invert().mul(item);
    }

    /**
     * Element-wise comparison of the sixteen values JOML writes in column-major order. Each value
     * must be finite and within tolerance, and the failing index and its error go into the
     * message.
     */
    private static void assertMatrixNear(GameTestHelper helper, Matrix4f expected,
            Matrix4f actual, float tolerance, String context) {
        // The comparison uses absolute error, so the tolerance applies equally to rotation terms
        // and translation terms.
        float[] a = expected.get(new float[16]), b = actual.get(new float[16]);
        for (int n = 0; n < a.length; n++) {
            helper.assertTrue(Float.isFinite(b[n]) && Math.abs(a[n] - b[n]) <= tolerance,
                    context + " matrix[" + n + "] error=" + Math.abs(a[n] - b[n]));
        }
    }

    /**
     * Audits both soles of every sword-phrase move at eighth-tick steps and yaw 37: each sole must
     * be level at its authored height, flat to the floor, at least one foot grounded, and never
     * both feet sliding together.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void kimetsu_articulated_soles_are_level_and_keep_one_support_foot(
            GameTestHelper helper) {
        // samples counts every eighth-tick sample over all phrases; liftedSamples counts those
        // whose higher foot is more than 0.02 blocks up, proving the audit saw stepping poses.
        int samples = 0, liftedSamples = 0;
        for (String style : HerobrineSwordPhrases.styles()) {
            for (Move move : HerobrineSwordPhrases.phrase(style)) {
                Vector3f[] previous = null;
                // previous is reset for each move, so the sliding check compares samples within
                // one move only and never across a handoff.
                for (float tick = 0; tick <= move.cancelFrom; tick += .125F) {
                    Pose pose = move.sample(tick);
                    Vector3f[] centers = new Vector3f[2];
                    float[] heights = new float[2];
                    for (int side = 0; side < 2; side++) {
                        boolean right = side == 0;
                        // Foot frame for one side at yaw 37, a non-axial heading, so a sole tilt
                        // cannot hide along a world axis.
                        Matrix4f frame = Rig.footFrame(pose, Rig.HEROBRINE, right, 37);
                        float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
                        // Four sole corners at plus and minus 0.125 in x and z, at local y 0.125;
                        // for a level sole all four share one world height.
                        for (float x : new float[] { -.125F, .125F }) {
                            for (float z : new float[] { -.125F, .125F }) {
                                Vector3f corner = frame.transformPosition(new Vector3f(x, .125F, z));
                                helper.assertTrue(Float.isFinite(corner.x)
                                                && Float.isFinite(corner.y) && Float.isFinite(corner.z),
                                        "A foot cannot produce non-finite skin vertices: "
                                                + move.id + '@' + tick);
                                min = Math.min(min, corner.y);
                                max = Math.max(max, corner.y);
                            }
                        }
                        // Expected sole height is 0.001 plus the authored lift divided by 16: a
                        // lift of 0 gives 0.001 and a lift of 4 gives 0.251.
                        float expected = .001F + (right ? pose.rlift : pose.llift) / 16;
                        helper.assertTrue(max - min < 2e-5F && Math.abs(min - expected) < .0002F,
                                "All sole corners must agree with the authored ground/lift: " + move.id
                                        + '@' + tick + " right=" + right + " min=" + min
                                        + " max=" + max + " expected=" + expected);
                        // The foot frame's local -y must map to world up within about 0.26 degrees
                        // (y above 0.99999), so the foot stays flat however the shin bends.
                        helper.assertTrue(frame.transformDirection(new Vector3f(0, -1, 0))
                                        .normalize().y > .99999F,
                                "The foot must counter-rotate the bent shin: " + move.id + '@' + tick);
                        // The sole centre, at local (0, 0.125, 0), is stored for the sliding
                        // comparison with the next sample.
                        centers[side] = frame.transformPosition(new Vector3f(0, .125F, 0));
                        heights[side] = min;
                    }
                    // The lower sole must be below 0.0012 blocks, which means standing on the
                    // floor.
                    helper.assertTrue(Math.min(heights[0], heights[1]) < .0012F,
                            "Grounded Kimetsu acting needs at least one actual sole on the floor: "
                                    + move.id + '@' + tick);
                    // Between consecutive samples at least one sole centre must move less than
                    // 0.00015 blocks horizontally; both moving at once would mean the whole stance
                    // slid.
                    if (previous != null) {
                        float rightTravel = horizontalDistance(previous[0], centers[0]);
                        float leftTravel = horizontalDistance(previous[1], centers[1]);
                        helper.assertTrue(Math.min(rightTravel, leftTravel) < .00015F,
                                "A frozen-root pose cannot slide both support soles together: "
                                        + move.id + '@' + tick + " rightTravel=" + rightTravel
                                        + " leftTravel=" + leftTravel);
                    }
                    // Samples count as lifted when the higher foot is above 0.02 blocks.
                    if (Math.max(heights[0], heights[1]) > .02F) liftedSamples++;
                    previous = centers;
                    samples++;
                }
            }
        }
        // More than 2500 samples and 200 lifted ones ensure the loops really covered the full
        // phrase set, including stepping.
        helper.assertTrue(samples > 2500 && liftedSamples > 200,
                "The audit must cover every phrase, including actual lifted stepping poses");
        helper.succeed();
    }

    /**
     * Distance in the x/z plane only, so raising a foot does not count as sliding.
     */
    private static float horizontalDistance(Vector3f a, Vector3f b) {
        return (float) Math.hypot(a.x - b.x, a.z - b.z);
    }

    /**
     * Checks the four foot channels (side offsets and toe headings): they are part of the
     * 34-channel pack, survive a double mirror, follow the pelvis phase in compose and channels,
     * and default to neutral for thirty-channel arrays.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void articulated_sole_channels_survive_pose_composition_and_mirroring(
            GameTestHelper helper) {
        // Non-default, unequal foot values on both sides, so any mirror that swaps without
        // restoring the values would show.
        Pose a = new Pose(); a.rside = -.75F; a.lside = 1.25F; a.rtoe = -27; a.ltoe = 19;
        Pose b = a.copy().mirror().mirror();
        // Thirty-four packed channels are expected now that foot offsets and headings are
        // serialized.
        helper.assertTrue(a.pack().length == 34,
                "Independent sole offsets and toe headings must be present in serialized poses");
        for (int n = 0; n < Pose.CHANNELS; n++) {
            helper.assertTrue(Math.abs(a.pack()[n] - b.pack()[n]) < 1e-5F,
                    "Mirroring twice must preserve every pose channel, including foot heading: " + n);
        }
        // compose takes its first pose's foot channels here, and channels with weights 1, 0, 0, 0
        // takes them from its second pose; both results must carry a's feet but neutral's blade
        // roll and rx.
        Pose neutral = new Pose();
        Pose composed = Pose.compose(a, neutral, neutral, neutral);
        Pose phased = Pose.channels(neutral, a, 1, 0, 0, 0);
        for (Pose p : new Pose[] { composed, phased }) {
            helper.assertTrue(p.rside == a.rside && p.lside == a.lside
                            && p.rtoe == a.rtoe && p.ltoe == a.ltoe,
                    "Foot placement belongs to the pelvis phase of the kinetic chain");
            helper.assertTrue(p.rbladeRoll == neutral.rbladeRoll && p.rx == neutral.rx,
                    "Leading feet must not prematurely copy the distal weapon pose");
        }
        // Only the first thirty channels are unpacked. Because a's foot values are non-zero, zeros
        // afterwards show that a thirty-channel array yields neutral feet.
        Pose legacy = Pose.unpack(Arrays.copyOf(a.pack(), 30));
        helper.assertTrue(legacy.rside == 0 && legacy.lside == 0
                        && legacy.rtoe == 0 && legacy.ltoe == 0,
                "Existing thirty-channel poses must retain neutral foot offsets and headings");
        helper.succeed();
    }

    /**
     * Checks that Rig.eulerZYX returns finite angles that rebuild the same rotation, even at both
     * pitch poles, and that Rig.solve exposes an upper-arm rotation whose angles rebuild the
     * composed arm orientation.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void rig_euler_roundtrip_preserves_mixed_arm_and_pole_orientations(GameTestHelper helper) {
        float d = Mth.DEG_TO_RAD;
        // Three test rotations: one composed arm-like rotation, and two with pitch at plus and
        // minus 90 degrees, where Z-Y-X Euler angles are not unique.
        Quaternionf[] source = { new Quaternionf().rotationY(26 * d)
                .mul(new Quaternionf().rotationZYX(-3 * d, 32 * d, 2 * d))
                .mul(new Quaternionf().rotationZYX(0, 18.9F * d, -98.2F * d)),
                new Quaternionf().rotationZYX(37 * d, 90 * d, -73 * d),
                new Quaternionf().rotationZYX(-19 * d, -90 * d, 41 * d) };
        for (int sample = 0; sample < source.length; sample++) {
            Vector3f angles = Rig.eulerZYX(source[sample], new Vector3f());
            helper.assertTrue(Float.isFinite(angles.x) && Float.isFinite(angles.y)
                            && Float.isFinite(angles.z),
                    "Mixed rotations and both pitch poles must produce finite model-part angles");
            // Rebuilt with JOML's rotationZYX(z, y, x). Comparing rotated basis axes rather than
            // the angles themselves accepts any equivalent decomposition at the poles.
            Quaternionf rebuilt = new Quaternionf().rotationZYX(angles.z, angles.y, angles.x);
            for (Vector3f axis : new Vector3f[] { new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, 1) }) {
                // Each basis axis rotated by source and by rebuilt must agree within 3e-4.
                Vector3f expected = new Vector3f(axis).rotate(source[sample]);
                Vector3f actual = new Vector3f(axis).rotate(rebuilt);
                helper.assertTrue(expected.distance(actual) < .0003F,
                        "Euler decomposition must preserve every rotated basis axis: sample=" + sample
                                + " axis=" + axis + " error=" + expected.distance(actual));
            }
        }
        // This pose is authored so that its right upper arm reproduces source[0]. Elements 3, 4
        // and 5 of rightArm are read as the x, y and z angles and rebuilt the same way as above.
        float[] arm = Rig.solve(new Pose().body(58, 2, -3).base(0, .16F, 0, 26)
                .right(-98.2F, 18.9F, 0, -29), Rig.HEROBRINE, 0, 0).rightArm;
        Quaternionf modelPart = new Quaternionf().rotationZYX(arm[5], arm[4], arm[3]);
        for (Vector3f axis : new Vector3f[] { new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, 1) }) {
            helper.assertTrue(new Vector3f(axis).rotate(source[0]).distance(new Vector3f(axis).rotate(modelPart)) < .0003F,
                    "Rig.solve must preserve the composed upper-arm orientation used by actual model parts");
        }
        helper.succeed();
    }

    /**
     * A dead player with a buffered input, a sword lock and a live riposte must lose all of it on
     * the next engine tick.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void dead_player_cannot_release_buffered_attack(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        Combatant c = CombatEngine.get(player);
        // Pending input and a riposte entitlement are seeded directly on the combat state, so the
        // tick after death has something to clear.
        c.buffered = true; c.bufferedStep = 0; c.swordLock = 1;
        c.riposteUntil = helper.getLevel().getGameTime() + 20; c.riposteTarget = 123;

        // One engine tick after health reaches zero must clear the move, the buffer and the
        // riposte.
        player.setHealth(0);
        CombatEngine.tick(player);

        // Long.MIN_VALUE and -1 are the sentinels used for "no riposte"; bufferedStep -1 means no
        // queued step.
        helper.assertTrue(c.move == null && !c.buffered && c.bufferedStep == -1,
                "Death must clear pending inputs before the sword lock releases");
        helper.assertTrue(c.riposteUntil == Long.MIN_VALUE && c.riposteTarget == -1,
                "Death must revoke the outstanding riposte");
        finish(helper, null, player);
    }

    /**
     * A riposte aimed at a target behind a stone wall must deal no damage when the swing's hit
     * window comes.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void guaranteed_riposte_cannot_hit_through_wall(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // The zombie stands 2.7 blocks in front of the player at z 8.
        Zombie target = zombie(helper, new Vec3(12, 2, 10.7));
        float health = target.getHealth();
        // A five-by-five stone wall at z 9, spanning x 10 to 14 and y 1 to 5, separates the player
        // from the target.
        for (int x = 10; x <= 14; x++) {
            for (int y = 1; y <= 5; y++) helper.setBlock(new BlockPos(x, y, 9), Blocks.STONE);
        }
        Combatant c = CombatEngine.get(player);
        // The entitlement names the target's id, so a riposte that ignored the wall would reach
        // it.
        c.riposteUntil = helper.getLevel().getGameTime() + 20; c.riposteTarget = target.getId();
        // Starting one tick before the last hit tick means the next engine tick falls inside the
        // hit window.
        CombatEngine.start(player, Moves.SWORD_1, Moves.SWORD_1.hitTo - 1);

        CombatEngine.tick(player);

        helper.assertTrue(target.getHealth() == health, "Guaranteed riposte must respect the wall");
        finish(helper, null, player, target);
    }

    /**
     * A follow-up buffered before the weapon is reserved must not start once the reservation
     * exists.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void buffered_attack_rechecks_weapon_reservation(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // The first swing starts SWORD_1 and the second, arriving mid-swing, is buffered.
        CombatEngine.playerSwing(player);
        CombatEngine.playerSwing(player);
        helper.assertTrue(CombatEngine.get(player).buffered,
                "A follow-up is queued before the weapon is taken");

        // The reservation is made after the click was queued, so only a recheck at release time
        // can block it.
        CombatRegistry.reserveWeapon(player, 60);
        // Running one tick past SWORD_1's length reaches the point at which the buffered follow-up
        // would otherwise begin.
        run(Moves.SWORD_1.length + 1, player);

        helper.assertTrue(CombatEngine.get(player).move == null,
                "A queued follow-up cannot bypass a newly reserved weapon");
        CombatRegistry.releaseWeapon(player);
        finish(helper, null, player);
    }

    /**
     * A dimension-change event must reset every lifecycle field and the weapon reservation, and
     * nothing may resume afterwards.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void dimension_event_cancels_combat_and_weapon_reservation(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        seedLifecycle(player);

        // The event is posted straight to the NeoForge bus, so the mod's own listener does the
        // reset.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(
                player, Level.OVERWORLD, Level.NETHER));

        assertFreshLifecycle(helper, player, "dimension change event");
        // An extra engine tick after the event shows no buffered input comes back to life.
        CombatEngine.tick(player);
        helper.assertTrue(CombatEngine.get(player).move == null,
                "No old input may resume in the new dimension");
        finish(helper, null, player);
    }

    /**
     * Logout clears the combat state; a player reloaded from saved NBT under the same UUID and
     * logged in again also starts fresh and can open a new chain.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void logout_and_same_uuid_reload_leave_no_combat_state(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        // The UUID is kept so the reloaded player has the same identity as the one that logged
        // out.
        UUID id = player.getUUID();
        seedLifecycle(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertFreshLifecycle(helper, player, "logout event");

        // Reload the player from its saved NBT under the same UUID.
        CompoundTag saved = player.saveWithoutId(new CompoundTag());
        // The old entity is discarded before the new one joins, so only one player with this UUID
        // is in the level.
        player.discard();
        TestPlayer reloaded = new TestPlayer(helper.getLevel(), id);
        reloaded.load(saved);
        // The reloaded player is added to the level before the login event, as a real login would
        // order it.
        helper.getLevel().addNewPlayer(reloaded);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(reloaded));
        assertFreshLifecycle(helper, reloaded, "same UUID NBT reload and login event");

        // A sword swing after reload must start SWORD_1, the opening of a fresh chain.
        reloaded.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        CombatEngine.playerSwing(reloaded);
        helper.assertTrue(CombatEngine.get(reloaded).move == Moves.SWORD_1,
                "Reconnected player opens a fresh chain");
        finish(helper, null, reloaded);
    }

    /**
     * Result of duel(): both actors, the player's health before the exchange, and whether the
     * boss's move was ever DEFLECTED during it.
     */
    private record Duel(AscendantHerobrine boss, TestPlayer player, float playerHealth, boolean bossDeflected) {}

    /**
     * A player cloned on death and respawned must start with fresh combat state and no
     * weapon reservation left over under its UUID, so its weapon is usable at once.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void death_clone_releases_uuid_weapon_reservation(GameTestHelper helper) {
        TestPlayer old = player(helper, new Vec3(12, 2, 8), 0);
        // The old player carries non-default values in every lifecycle field, plus a reservation.
        seedLifecycle(old);
        UUID uuid = old.getUUID();

        // The old player dies; the respawned player shares its UUID and copies from it through
        // restoreFrom(old, false), the vanilla copy used after death.
        old.setHealth(0.0F);
        TestPlayer respawned = new TestPlayer(helper.getLevel(), uuid);
        respawned.restoreFrom(old, false);
        // Posting the respawn event is what has to clear the state copied over from the old
        // player.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned, false));
        assertFreshLifecycle(helper, respawned, "death clone and respawn event");

        // The old entity is discarded before the respawned one joins the level.
        old.discard();
        respawned.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // Put the respawned player into the level and swing right away.
        respawned.setPos(helper.absoluteVec(new Vec3(12, 2, 8)));
        // Gravity off and on-ground set, matching the player() helper, so the swing is accepted
        // where it stands.
        respawned.setNoGravity(true);
        respawned.setOnGround(true);
        helper.getLevel().addNewPlayer(respawned);
        CombatEngine.playerSwing(respawned);
        helper.assertTrue(CombatEngine.get(respawned).move == Moves.SWORD_1,
            "Respawned player's weapon is usable immediately");
        finish(helper, null, respawned);
    }

    /**
     * Combat state is session state: a player saved mid-fight and loaded again must come
     * back with fresh combat state.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void active_combat_attachment_is_not_saved_to_player_nbt(GameTestHelper helper) {
        // A player saved mid-fight and loaded again, with no login event, must have fresh combat
        // state.
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        seedLifecycle(player);
        // The save is taken while every lifecycle field is seeded.
        CompoundTag saved = player.saveWithoutId(new CompoundTag());
        // The reservation lives in CombatRegistry under the UUID rather than in NBT, so it is
        // released here; the later check then reflects only what the load restored.
        CombatRegistry.releaseWeapon(player);

        UUID uuid = player.getUUID();
        // Discarding before creating the replacement keeps a single entity for the UUID.
        player.discard();
        TestPlayer reloaded = new TestPlayer(helper.getLevel(), uuid);
        reloaded.load(saved);
        helper.getLevel().addNewPlayer(reloaded);
        assertFreshLifecycle(helper, reloaded, "NBT load before any login reset");
        finish(helper, null, reloaded);
    }

    /**
     * Puts every field assertFreshLifecycle checks into a non-default state: an active swing, a
     * buffered step, sword lock, step cooldown, combo expiry, posture 80, shield stability 20, a
     * live riposte naming entity 123, and a weapon reservation.
     */
    private static void seedLifecycle(TestPlayer player) {
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        CombatEngine.playerSwing(player);
        var c = CombatEngine.get(player);
        c.buffered = true;
        c.bufferedStep = 1;
        c.swordLock = 1;
        c.stepCooldown = 20;
        c.comboExpire = 8;
        c.posture = 80;
        c.shieldStability = 20;
        c.riposteUntil = player.level().getGameTime() + 20L;
        c.riposteTarget = 123;
        // The reservation is made last, after the swing, so the swing itself cannot be refused by
        // it.
        CombatRegistry.reserveWeapon(player, 60);
    }

    /**
     * Asserts the state after a lifecycle boundary: no move and no buffer (bufferedStep -1), zero
     * locks and cooldowns, no lastAttack, posture 0, shield stability 100, riposteUntil
     * Long.MIN_VALUE, riposteTarget -1 and no UUID reservation. boundary names the case in failure
     * messages.
     */
    private static void assertFreshLifecycle(GameTestHelper helper, TestPlayer player, String boundary) {
        var c = CombatEngine.get(player);
        helper.assertTrue(c.move == null && !c.buffered && c.bufferedStep == -1
                && c.swordLock == 0 && c.stepCooldown == 0 && c.comboExpire == 0 && c.lastAttack == null,
            boundary + " must clear action, pending inputs and cooldowns");
        helper.assertTrue(c.posture == 0 && c.shieldStability == 100
                && c.riposteUntil == Long.MIN_VALUE && c.riposteTarget == -1,
            boundary + " must restore transient defenses and revoke riposte");
        // The reservation is looked up by UUID, so this also catches entries left behind by an
        // earlier entity with the same id.
        helper.assertTrue(!CombatRegistry.hasReservation(player.getUUID()),
            boundary + " must release UUID weapon reservation");
    }

    /**
     * Hitstop on one zombie must hold only that zombie's action clock while server time and an
     * unrelated zombie keep advancing.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void hitstop_pauses_one_action_not_world_or_other_combatants(GameTestHelper helper) {
        Zombie frozen = zombie(helper, new Vec3(12, 2, 8));
        Zombie moving = zombie(helper, new Vec3(16, 2, 8));
        // Both zombies start the same stagger at tick 0, so any difference afterwards comes from
        // hitstop alone.
        CombatEngine.start(frozen, Moves.MOB_STAGGER, 0);
        CombatEngine.start(moving, Moves.MOB_STAGGER, 0);
        // Six ticks of hitstop on the frozen zombie only.
        CombatEngine.get(frozen).hitstop = 6;
        long start = helper.getLevel().getGameTime();
        // Checked two real server ticks later, while the six-tick hitstop is still running.
        helper.runAfterDelay(2, () -> {
            helper.assertTrue(helper.getLevel().getGameTime() >= start + 2,
                "Server time must keep advancing during hitstop");
            helper.assertTrue(CombatEngine.get(frozen).tick == 0,
                "Only the frozen actor holds its action clock");
            helper.assertTrue(CombatEngine.get(moving).tick >= 2,
                "An unrelated actor must keep progressing");
            finish(helper, null, null, frozen, moving);
        });
    }

    /**
     * Every neutral guard on every build must stand nearly straight-legged, with both soles
     * on the floor.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void neutral_guards_stand_upright_with_both_soles_on_the_ground(GameTestHelper helper) {
        // Neutral guards for three builds; each leg must be nearly straight and each heel on the
        // floor.
        Pose[] guards = {PoseLib.easyGuard(), PoseLib.swordGuard(), PoseLib.herobrineSwordGuard()};
        Rig.Build[] builds = {Rig.HEROBRINE, Rig.PLAYER, Rig.PLAYER_SLIM};
        for (int g = 0; g < guards.length; g++) {
            for (int b = 0; b < builds.length; b++) {
                // Skeleton at yaw 0 with a last argument of 1.25. Bones 9 to 11 and 12 to 14 are
                // read as hip, knee and heel of each leg.
                Vector3f[] j = Rig.skeleton(guards[g], builds[b], 0, 1.25F);
                for (int leg = 0; leg < 2; leg++) {
                    Vector3f hip = j[9 + leg * 3];
                    Vector3f knee = j[10 + leg * 3];
                    Vector3f heel = j[11 + leg * 3];
                    Vector3f upper = new Vector3f(knee).sub(hip);
                    Vector3f shin = new Vector3f(heel).sub(knee);
                    // Knee bend is the angle between thigh and shin directions, 0 when the leg is
                    // straight; the clamp keeps acos defined against rounding. A dot product of
                    // 0.906 is the 25-degree limit.
                    double bend = Math.toDegrees(Math.acos(
                        Mth.clamp(upper.normalize().dot(shin.normalize()), -1.0F, 1.0F)));
                    String where = "neutral guard=" + g + " build=" + b + " leg=" + leg;
                    helper.assertTrue(Double.isFinite(bend) && bend <= 25.0,
                        where + " crouches instead of standing: " + bend + " degrees");
                    // Heels must lie within 0.01 blocks of the floor in either direction.
                    helper.assertTrue(Float.isFinite(heel.y) && Math.abs(heel.y) <= 0.01F,
                        where + " must plant its sole within 0.01 blocks of the floor: y=" + heel.y);
                }
            }
        }
        helper.succeed();
    }

    /**
     * Every attack's striker must reach in front of the body within plausible limits
     * around its hit window.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void every_attack_strikes_through_the_front(GameTestHelper helper) {
        // Failures are collected for all moves and asserted once at the end, so one run lists
        // every offending move.
        List<String> invalidReach = new ArrayList<>();
        for (Move m : Moves.all()) {
            if (m.kind != Move.Kind.ATTACK || m.stance()) {
                continue;
            }
            // Moves with the "hb_" prefix are measured on the Herobrine build, all others on the
            // player build.
            var build = m.id.startsWith("hb_") ? Rig.HEROBRINE : Rig.PLAYER;
            // bestForward starts at -9, so a move whose tip never qualifies reports -9 and fails
            // the minimum-reach check.
            float bestForward = -9;
            float bestSide = 9;
            // Quarter-tick samples from one tick before the hit window through its end.
            for (float t = m.hitFrom - 1; t <= m.hitTo; t += 0.25F) {
                var s = Rig.striker(m.sample(t), build, m.striker, m.rightSide, 0, m.reach);
                for (var p : new Vector3f[]{s.root(), s.tip()}) {
                    helper.assertTrue(Float.isFinite(p.x) && Float.isFinite(p.y) && Float.isFinite(p.z),
                        m.id + " produced a non-finite striker");
                }
                // A tip below the floor or above head height does not count as a forward reach.
                var tip = s.tip();
                if (tip.y > (m.low ? -0.1F : 0.25F) && tip.y < 2.2F && tip.z > bestForward) {
                    bestForward = tip.z;
                    bestSide = Math.abs(tip.x);
                }
            }
            // Weapon strikes must reach at least 0.9 blocks forward and at most 3.2; limb strikes
            // 0.45 to 1.8.
            float needed = m.striker == Striker.WEAPON ? 0.9F : 0.45F;
            if (bestForward < needed) {
                invalidReach.add(m.id + " never reaches in front: " + bestForward);
            }
            if (bestForward > (m.striker == Striker.WEAPON ? 3.2F : 1.8F)) {
                invalidReach.add(m.id + " reaches implausibly far: " + bestForward);
            }
        }
        // A single assertion over the collected list reports all failing moves at once.
        helper.assertTrue(invalidReach.isEmpty(),
            "Every attack must keep its original front/reach limits: " + invalidReach);
        helper.succeed();
    }

    /**
     * Registry lookups must round-trip, stances without an art must have defend and perfect
     * windows, and attack windows must be ordered inside the move.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void move_ids_are_unique_and_windows_are_ordered(GameTestHelper helper) {
        // Checks the move registry and window ordering for every move.
        for (var m : Moves.all()) {
            // Both lookups, by network id and by string id, must return the very same instance.
            helper.assertTrue(Moves.byNet(m.netId()) == m && Moves.byId(m.id) == m,
                "Registry lookup mismatch for " + m.id);
            if (m.stance()) {
                // Stances that carry no art must have both a defend window and a perfect window,
                // or they would turn nothing.
                if (Arts.of(m) == null) {
                    helper.assertTrue(m.defendFrom >= 0 && m.perfectFrom >= 0,
                        m.id + " is a stance that turns nothing");
                }
                continue;
            }
            if (m.kind == Move.Kind.ATTACK) {
                // For attacks: hitFrom at least 1, hitFrom no later than hitTo, and hitTo before
                // length.
                helper.assertTrue(m.hitFrom >= 1 && m.hitFrom <= m.hitTo && m.hitTo < m.length,
                    m.id + " hit window out of range");
                // cancelFrom must come after hitTo, so no blow can be cancelled before its hit
                // window has finished.
                helper.assertTrue(m.cancelFrom > m.hitTo, m.id + " may cancel before its blow ends");
                if (m.perfectFrom >= 0) {
                    // The perfect window must lie inside the defend window.
                    helper.assertTrue(m.perfectFrom >= m.defendFrom && m.perfectTo <= m.defendTo,
                        m.id + " perfect outside defend");
                }
            }
        }
        helper.succeed();
    }

    /**
     * A left-hand weapon attack must use the off-hand weapon for its contact reach: with a
     * trident in the off hand it must connect at more distances than with a sword there.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void left_draw_uses_the_offhand_weapon_for_actual_contact_reach(GameTestHelper helper) {
        // Both left-hand authored weapon attacks are checked the same way.
        for (String moveId : new String[]{"hb_rift_draw", "hb_three_cross_left"}) {
            var draw = Moves.byId(moveId);
            helper.assertTrue(draw != null && draw.striker == Striker.WEAPON && !draw.rightSide,
                moveId + " must be an authored left-hand weapon attack");
            // contacts[0] counts hits with the trident in the offhand and the sword in the main
            // hand; contacts[1] counts the swapped arrangement.
            int[] contacts = new int[2];
            for (int longHand = 0; longHand < 2; longHand++) {
                for (int sample = 0; sample <= 16; sample++) {
                    // Seventeen distances from 0.90 to 3.30 blocks in steps of 0.15; a fresh
                    // player and boss are spawned for each distance.
                    double distance = 0.90D + sample * 0.15D;
                    var player = player(helper, new Vec3(12, 2, 10), 0);
                    var boss = boss(helper, new Vec3(12, 2, 10 + distance));
                    boss.forcePhase(2);
                    // The hands are swapped between the two passes, so only which hand holds the
                    // trident changes.
                    boss.setItemSlot(EquipmentSlot.MAINHAND,
                        new ItemStack(longHand == 0 ? Items.IRON_SWORD : Items.TRIDENT));
                    boss.setItemSlot(EquipmentSlot.OFFHAND,
                        new ItemStack(longHand == 0 ? Items.TRIDENT : Items.IRON_SWORD));
                    float health = player.getHealth();
                    CombatEngine.start(boss, draw, 0);
                    // The boss is ticked until the first damage or the end of the move, whichever
                    // comes first.
                    for (int tick = 0; tick < draw.length && player.getHealth() == health; tick++) {
                        CombatEngine.tick(boss);
                    }
                    // A distance counts once if any tick of the move hurt the player.
                    if (player.getHealth() < health) {
                        contacts[longHand]++;
                    }
                    // The player is logged out and discarded, and the boss dismissed, before the
                    // next distance spawns new actors.
                    CommandDefiance.logout(player.getUUID());
                    player.discard();
                    boss.dismiss();
                }
            }
            // The off-hand sword must connect at some distance, and the off-hand trident
            // must connect at more distances than the main-hand trident.
            helper.assertTrue(contacts[1] > 0 && contacts[0] > contacts[1],
                moveId + ": the ordinary left sword must hit, and a left trident must extend actual contact"
                    + " farther than a right trident: left=" + contacts[0] + " right=" + contacts[1]);
        }
        helper.succeed();
    }

    /**
     * Every move's pose and skeleton must stay finite at every quarter tick of the whole
     * move, not only inside its hit window.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void whole_move_geometry_remains_finite_outside_the_contact_window(GameTestHelper helper) {
        // Every move's pose channels and every skeleton bone must be finite at every quarter tick
        // over its whole length.
        for (Move move : Moves.all()) {
            // Same build choice as the reach test: the "hb_" prefix selects the Herobrine build.
            var build = move.id.startsWith("hb_") ? Rig.HEROBRINE : Rig.PLAYER;
            for (float tick = 0; tick <= move.length; tick += 0.25F) {
                Pose pose = move.sample(tick);
                for (float channel : pose.pack()) {
                    helper.assertTrue(Float.isFinite(channel), move.id + " has a non-finite pose at " + tick);
                }
                // The move's own reach is passed to the skeleton, so extended-reach moves are
                // checked at their real geometry.
                var bones = Rig.skeleton(pose, build, 0, move.reach);
                for (int bone = 0; bone < bones.length; bone++) {
                    var at = bones[bone];
                    helper.assertTrue(Float.isFinite(at.x) && Float.isFinite(at.y) && Float.isFinite(at.z),
                        move.id + " has a non-finite " + Rig.BONES[bone] + " at " + tick);
                }
            }
        }
        helper.succeed();
    }

    /** In front, inside reach: cut. Behind: untouched. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void player_swing_cuts_what_is_in_front_only(GameTestHelper helper) {
        // The front zombie at 9.7 and the one behind at 6.3 are each 1.7 blocks from the player at
        // 8, so only their direction differs.
        var player = player(helper, new Vec3(12, 2, 8), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        var front = zombie(helper, new Vec3(12, 2, 9.7));
        var behind = zombie(helper, new Vec3(12, 2, 6.3));
        float frontHp = front.getHealth();
        float backHp = behind.getHealth();

        CombatEngine.playerSwing(player);
        // Twenty engine ticks cover the whole first swing.
        run(20, player);

        helper.assertTrue(front.getHealth() < frontHp, "The swing must cut the zombie in front");
        helper.assertTrue(behind.getHealth() == backHp, "The swing must not reach behind");
        finish(helper, null, player, front, behind);
    }

    /** A click during the first cut is buffered and chains the next cut at the cancel window. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void buffered_clicks_chain_the_sword_combo(GameTestHelper helper) {
        var player = player(helper, new Vec3(12, 2, 8), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        var c = CombatEngine.get(player);

        CombatEngine.playerSwing(player);
        // The first click starts SWORD_1 immediately.
        helper.assertTrue(c.move == Moves.SWORD_1, "First click opens the chain");
        // Three ticks in, a second click must be buffered rather than dropped.
        run(3, player);
        CombatEngine.playerSwing(player);
        helper.assertTrue(c.move == Moves.SWORD_1 && c.buffered, "An early click is buffered, not dropped");

        // Three ticks have already passed, so this brings SWORD_1 to exactly its cancelFrom tick,
        // where the buffered click must start SWORD_2.
        run(Moves.SWORD_1.cancelFrom - 3, player);
        helper.assertTrue(c.move == Moves.SWORD_2, "The buffered click continues at the cancel window");
        finish(helper, null, player);
    }

    /** A swing three ticks before contact deflects his cut. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void well_timed_swing_deflects_herobrine(GameTestHelper helper) {
        // contactTick measures, in a separate exchange, the boss tick at which CUT_1 first hurts a
        // player at this distance; the swing is thrown three ticks earlier.
        var duel = duel(helper, HerobrineMoves.CUT_1, contactTick(helper, HerobrineMoves.CUT_1) - 3);
        helper.assertTrue(duel.bossDeflected, "His blade must be thrown aside");
        // A perfect deflection must leave the boss with posture above zero.
        helper.assertTrue(duel.boss.getPosture() > 0, "A perfect deflection must break his posture");
        helper.assertTrue(duel.player.getHealth() == duel.playerHealth, "A deflected cut deals no damage");
        // The same swing continues into the boss and must take health off him.
        helper.assertTrue(duel.boss.getHealth() < duel.boss.getMaxHealth(), "The same swing carries on into him");
        finish(helper, duel.boss, duel.player);
    }

    /** A swing one tick before contact still meets the blade — a clash, not a parry. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void slightly_late_swing_only_clashes(GameTestHelper helper) {
        // One tick before contact is off the perfect beat, so both sides must record CLASH.
        var duel = duel(helper, HerobrineMoves.CUT_1, contactTick(helper, HerobrineMoves.CUT_1) - 1);
        var pc = CombatEngine.get(duel.player);
        var bc = CombatEngine.get(duel.boss);
        // Both the player's and the boss's outcome are checked, so a one-sided result fails.
        helper.assertTrue(pc.lastOutcome == Combatant.Outcome.CLASH
                && bc.lastOutcome == Combatant.Outcome.CLASH,
            "Blades meeting off the perfect beat must clash: " + pc.lastOutcome + "/" + bc.lastOutcome);
        helper.assertTrue(duel.player.getHealth() == duel.playerHealth, "A clash deals no damage");
        finish(helper, duel.boss, duel.player);
    }

    /** No answer at all: the cut lands. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void no_swing_takes_the_cut_and_flinches(GameTestHelper helper) {
        // A swing tick of -1 never matches the loop counter, so the player never swings.
        var duel = duel(helper, HerobrineMoves.CUT_1, -1);
        helper.assertTrue(duel.player.getHealth() < duel.playerHealth, "An unanswered cut must land");
        helper.assertTrue(CombatEngine.get(duel.player).lastOutcome == Combatant.Outcome.HIT,
            "The player must register the hit");
        finish(helper, duel.boss, duel.player);
    }

    /** Off the beat, a light counter against the heavy cut has its guard crushed. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void committed_heavy_cut_crushes_an_ordinary_counter(GameTestHelper helper) {
        // The heavy CUT_3 answered one tick before contact must crush the player's guard.
        var duel = duel(helper, HerobrineMoves.CUT_3, contactTick(helper, HerobrineMoves.CUT_3) - 1);
        helper.assertTrue(CombatEngine.get(duel.player).lastOutcome == Combatant.Outcome.GUARD_CRUSHED,
            "A light counter off the beat is driven through: "
                + CombatEngine.get(duel.player).lastOutcome);
        finish(helper, duel.boss, duel.player);
    }

    /** Stepping just before the hit window lets the cut pass through. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void step_through_the_cut_is_a_dodge(GameTestHelper helper) {
        // The player stands 2 blocks from the boss, in range of CUT_1.
        var player = player(helper, new Vec3(12, 2, 10), 0);
        var boss = boss(helper, new Vec3(12, 2, 12));
        float hp = player.getHealth();

        CombatEngine.start(boss, HerobrineMoves.CUT_1, 0);
        for (int i = 0; i < HerobrineMoves.CUT_1.length; i++) {
            // The step is requested two ticks before the hit window; direction 1 starts STEP_B, as
            // the roll test shows.
            if (i == HerobrineMoves.CUT_1.hitFrom - 2) {
                CombatEngine.playerStep(player, 1);
            }
            CombatEngine.tick(boss);
            CombatEngine.tick(player);
        }
        // No damage and a DODGED outcome together show the step's invulnerable frames covered the
        // window.
        helper.assertTrue(player.getHealth() == hp, "Invulnerable step frames must avoid the blade");
        helper.assertTrue(CombatEngine.get(player).lastOutcome == Combatant.Outcome.DODGED,
            "The step must register as a dodge");
        finish(helper, boss, player);
    }

    /** A raised shield blocks the tap at the cost of stability; the kick breaks it. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void shield_holds_the_taps_but_the_kick_breaks_it(GameTestHelper helper) {
        // Player and boss are 1.2 blocks apart, inside reach of both the tap and the kick.
        var player = player(helper, new Vec3(12, 2, 10.8), 0);
        var boss = boss(helper, new Vec3(12, 2, 12));
        raiseShield(player);
        float hp = player.getHealth();

        // Only the boss is ticked; the player's shield is a static raised state.
        CombatEngine.start(boss, HerobrineMoves.TAP, 0);
        run(HerobrineMoves.TAP.length, boss);
        var pc = CombatEngine.get(player);
        helper.assertTrue(pc.lastOutcome == Combatant.Outcome.BLOCKED,
            "The raised shield takes the tap: " + pc.lastOutcome);
        // A block costs shield stability below 100 but no health.
        helper.assertTrue(player.getHealth() == hp && pc.shieldStability < 100,
            "Blocked: no damage, stability spent");

        // The shield is raised again so the kick meets a freshly raised guard.
        raiseShield(player);
        CombatEngine.start(boss, HerobrineMoves.KICK, 0);
        run(HerobrineMoves.KICK.length, boss);
        helper.assertTrue(pc.lastOutcome == Combatant.Outcome.SHIELD_BROKEN,
            "The kick breaks the guard: " + pc.lastOutcome);
        // A broken shield puts the shield item on cooldown.
        helper.assertTrue(player.getCooldowns().isOnCooldown(Items.SHIELD),
            "The shield is disabled for a moment");
        finish(helper, boss, player);
    }

    /** Against a raised shield he must keep pressing until the shield is broken. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 260)
    public static void herobrine_reads_a_raised_shield_and_kicks_it_aside(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 9.6), 0);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        // Phase 1 repertoire; the fixed random seed on the next line keeps his choices
        // reproducible.
        boss.forcePhase(1);
        // A fixed seed keeps his choices reproducible.
        boss.getRandom().setSeed(7L);
        boss.setTarget(player);
        // The loop ends as soon as a SHIELD_BROKEN outcome appears, or after 200 ticks.
        boolean broken = false;
        StringBuilder seen = new StringBuilder();
        Move last = null;
        // Both actors are ticked by hand: boss.tick runs his AI, CombatEngine.tick the player's
        // combat state.
        for (int i = 0; i < 200 && !broken; i++) {
            // Re-raise the shield whenever it lapses and is off cooldown.
            if (!player.isBlocking() && !player.getCooldowns().isOnCooldown(Items.SHIELD)) raiseShield(player);
            boss.tick(); CombatEngine.tick(player);
            // The player is pinned back each tick so knockback cannot carry it out of range.
            player.setPos(helper.absoluteVec(new Vec3(12, 2, 9.6)));
            // Checked every tick because a later outcome would overwrite it.
            broken = CombatEngine.get(player).lastOutcome == Combatant.Outcome.SHIELD_BROKEN;
            Move now = CombatEngine.get(boss).move;
            // seen records each new boss move with the tick and the player's last outcome, for the
            // failure message.
            if (now != last && now != null) seen.append(i).append(':').append(now.id)
                    .append('/').append(CombatEngine.get(player).lastOutcome).append(' ');
            last = now;
        }
        helper.assertTrue(broken, "Against a turtling shield he must hammer it and kick it aside: " + seen
                + " blocking=" + player.isBlocking() + " dist=" + boss.distanceTo(player));
        finish(helper, boss, player);
    }

    /** The swing answers an enemy who closes while it is out: full parry, and the stagger is the opening. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void swing_turns_aside_a_zombie_and_stuns_it(GameTestHelper helper) {
        // A zombie hitting into a swing that is two ticks old must be turned aside and staggered.
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // The zombie stands 1.2 blocks in front of the player.
        Zombie zombie = zombie(helper, new Vec3(12, 2, 9.2));
        float hp = player.getHealth();
        CombatEngine.playerSwing(player);
        // Two ticks into the swing the blade is out when the zombie's blow arrives.
        run(2, player);
        // doHurtTarget is the vanilla melee path, so the mod's reaction to an ordinary mob hit is
        // what gets tested.
        zombie.doHurtTarget(player);
        helper.assertTrue(player.getHealth() == hp, "A zombie blow into the swinging blade is turned aside");
        helper.assertTrue(CombatEngine.get(zombie).move == Moves.MOB_STAGGER, "The zombie is staggered");
        // A staggered blow lands on nobody either.
        run(20, player); player.invulnerableTime = 0; zombie.doHurtTarget(player);
        helper.assertTrue(player.getHealth() == hp, "A staggered zombie cannot land its blow");
        finish(helper, null, player, zombie);
    }

    /**
     * A default spawn starts with the complete combat state, full health and the sword. Crossing the old awakening
     * health line neither clips damage, interrupts the combat, nor grants awakening immunity.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void default_spawn_has_full_combat_and_crossing_old_threshold_never_interrupts_it(GameTestHelper helper) {
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        // A default spawn must already be phase 2 with 360 of 360 health.
        helper.assertTrue(boss.getPhase() == 2 && boss.getHealth() == 360.0F && boss.getMaxHealth() == 360.0F,
                "An ordinary spawn must begin with the complete combat repertoire and all 360 HP");
        helper.assertTrue(boss.getMainHandItem().is(Items.DIAMOND_SWORD) && !boss.isAwakening(),
                "The vanilla sword is already equipped; no awakening or phase command is required");

        // 55% of 360 is 198; health is set to 199 so the 20-damage hit crosses that line and lands
        // at 179.
        float oldTrigger = boss.getMaxHealth() * 0.55F;
        boss.setHealth(oldTrigger + 1.0F);
        helper.assertTrue(boss.hurt(boss.damageSources().generic(), 20.0F), "Threshold-crossing hit must apply");
        helper.assertTrue(boss.getHealth() < oldTrigger && boss.getPhase() == 2 && !boss.isAwakening(),
                "The old 55% threshold must neither clip damage nor interrupt the default combat");
        // Resetting invulnerableTime lets the second hit register at once, proving no immunity
        // window was granted.
        boss.invulnerableTime = 0;
        helper.assertTrue(boss.hurt(boss.damageSources().generic(), 20.0F), "Crossing the old threshold grants no awakening immunity");
        finish(helper, boss, null);
    }

    /**
     * World save migration must not flip-flop: an old unawakened save is upgraded once to the complete combat state,
     * persists that state, keeps its health, and preserves every custom equipment stack exactly.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void legacy_saves_upgrade_combat_without_healing_or_overwriting_custom_equipment(GameTestHelper helper) {
        AscendantHerobrine source = boss(helper, new Vec3(12, 2, 12));
        // A named stack of three blaze rods in the offhand; its count and components must survive
        // every reload.
        ItemStack customOff = new ItemStack(Items.BLAZE_ROD, 3);
        customOff.set(DataComponents.CUSTOM_NAME, Component.literal("Persistent offhand"));
        source.setItemSlot(EquipmentSlot.OFFHAND, customOff);
        source.setHealth(137.0F);

        // Six saves: the phase tag missing or set to 1, each crossed with three main hands, where
        // 0 is a plain diamond pickaxe, 1 a named damaged netherite sword and 2 a named damaged
        // pickaxe.
        for (boolean omitPhase : new boolean[]{true, false}) {
            for (int sword = 0; sword < 3; sword++) {
                ItemStack customMain = new ItemStack(sword == 1 ? Items.NETHERITE_SWORD : Items.DIAMOND_PICKAXE);
                if (sword != 0) {
                    customMain.setDamageValue(17);
                    customMain.set(DataComponents.CUSTOM_NAME, Component.literal("Persistent custom main " + sword));
                }
                source.setItemSlot(EquipmentSlot.MAINHAND, customMain);
                CompoundTag saved = source.saveWithoutId(new CompoundTag());
                // Removing "Awakening" simulates a save with no phase tag; 1 simulates an old
                // unawakened save.
                if (omitPhase) saved.remove("Awakening");
                else saved.putInt("Awakening", 1);

                AscendantHerobrine restored = new AscendantHerobrine(HerobrineAscendant.HEROBRINE.get(), helper.getLevel());
                restored.load(saved);
                helper.assertTrue(restored.getPhase() == 2 && restored.getHealth() == 137.0F && !restored.isAwakening(),
                        "Legacy phase " + (omitPhase ? "missing" : "one") + " must gain full combat without healing or an awakening");
                // Only the plain pickaxe, case 0, is replaced by a diamond sword; customized
                // stacks must come back exactly.
                helper.assertTrue(sword == 0 ? restored.getMainHandItem().is(Items.DIAMOND_SWORD)
                        : sameStack(restored.getMainHandItem(), customMain),
                        "Replace only the old unmodified default pickaxe; preserve custom items, names and durability");
                helper.assertTrue(sameStack(restored.getOffhandItem(), customOff),
                        "Migration must preserve the original offhand and its count");

                CompoundTag rewritten = restored.saveWithoutId(new CompoundTag());
                // The next save must write Awakening 2 and the unchanged health of 137.
                helper.assertTrue(rewritten.getInt("Awakening") == 2 && rewritten.getFloat("Health") == 137.0F,
                        "The upgraded combat state and unchanged health must survive the next save");
            }
        }
        finish(helper, source, null);
    }

    /**
     * Fresh-spawn coverage through the real world/server tick loop. The player performs no action and is given
     * heavy resistance; the default selector must still choose one of his own fast sword phrases.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 800, batch = "world_default_combat")
    public static void fresh_default_ai_chooses_fast_sword_without_phase_or_attack_commands(GameTestHelper helper) {
        arenaFloor(helper);
        // A physical player falls onto the arena floor under real gravity.
        TestPlayer player = physicalPlayer(helper, new Vec3(12, 2, 10), 0);
        equipObserverArmor(player);
        // Resistance at amplifier 3, level IV, for 900 ticks keeps the observer alive.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 900, 3));
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2.05, 12.5));
        // The boss also falls onto the floor rather than floating.
        boss.setNoGravity(false);
        boss.setOnGround(false);
        // A fixed seed makes the AI's choices reproducible across runs.
        boss.getRandom().setSeed(20261004L);
        boss.setTarget(player);
        long started = helper.getLevel().getGameTime();

        // Runs each real server tick. ServerPlayer.doTick performs the full player update that a
        // connected client would normally trigger.
        helper.onEachTick(() -> {
            player.doTick();
            helper.assertTrue(boss.getHealth() == 360.0F && boss.getPhase() == 2 && !boss.isAwakening(),
                    "His full-health default AI must not depend on damage or a phase transition");
            // Success as soon as an assault is active with a style from the sword-phrase set.
            if (boss.isAnimeAssaultActive() && HerobrineSwordPhrases.contains(boss.getAnimeStyle())) {
                helper.assertTrue(boss.brain().getPatternStarts() > 0,
                        "The normal repertoire must select a complete program and reach its fast phrase without a command");
                helper.assertTrue(helper.getLevel().getGameTime() > started + 5L && player.isAlive(),
                        "Selection must occur during real server ticks against a living survival player");
                finish(helper, boss, player);
            } else {
                // The test gives up at tick 760, before its 800-tick timeout, so the failure
                // message carries the director's last choice.
                helper.assertTrue(helper.getTick() < 760L, "The ordinary opening must select a fast sword phrase: "
                        + boss.brain().director().lastAction() + '/' + boss.brain().director().lastReason()
                        + " distance=" + boss.distanceTo(player));
            }
        });
    }

    /** Invalid damage is rejected and one oversized hit is capped. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void invalid_or_oversized_damage_is_bounded(GameTestHelper helper) {
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        float before = boss.getHealth();
        // NaN, both infinities, a negative value and zero must all be rejected.
        for (float invalid : new float[]{Float.NaN, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, -1f, 0f}) {
            helper.assertFalse(boss.hurt(boss.damageSources().generic(), invalid), "Invalid damage must be rejected");
        }
        // Float.MAX_VALUE is finite and must still register.
        helper.assertTrue(boss.hurt(boss.damageSources().generic(), Float.MAX_VALUE), "Finite high damage still registers");
        // One hit may remove at most 12% of max health: 43.2 of 360, plus 1e-3 tolerance.
        helper.assertTrue(before - boss.getHealth() <= boss.getMaxHealth() * 0.12F + 1.0E-3F && boss.getPhase() == 2,
                "One oversized hit respects the cap while the complete combat state remains active");
        finish(helper, boss, null);
    }

    /** Breaking his posture staggers him and opens him up while it stands shattered. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void posture_break_staggers_and_opens_him_up(GameTestHelper helper) {
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        // Posture 100 is full and must stagger him.
        boss.addPosture(100.0F);
        helper.assertTrue(boss.isStaggered(), "Full posture must stagger him");
        float hp = boss.getHealth();
        boss.hurt(boss.damageSources().magic(), 10.0F);
        // 10 magic damage must cost at least 14.9 health, about one and a half times the dealt
        // amount.
        helper.assertTrue(hp - boss.getHealth() >= 14.9F, "A broken stance takes amplified damage");
        finish(helper, boss, null);
    }

    /** The roll is the sword's lock: held back on landing, with a breather before the next one. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void a_roll_holds_the_sword_and_needs_a_breather(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        Combatant c = CombatEngine.get(player);
        // Direction 1 starts STEP_B.
        CombatEngine.playerStep(player, 1);
        helper.assertTrue(c.move == Moves.STEP_B, "The roll starts");
        CombatEngine.playerSwing(player);
        // A click during the roll is dropped, not buffered.
        helper.assertTrue(c.move == Moves.STEP_B && !c.buffered, "A click mid-roll is dropped, not queued");
        run(Moves.STEP_B.length, player);
        // The roll ends with a six-tick sword lock.
        helper.assertTrue(c.move == null && c.swordLock == 6, "The roll ends with the sword held back");
        CombatEngine.playerSwing(player);
        helper.assertTrue(c.move == null && !c.buffered, "The sword cannot move right after the roll");
        // Three ticks into the lock a click is held; three more ticks free the sword and the held
        // click starts SWORD_1.
        run(3, player);
        CombatEngine.playerSwing(player);
        helper.assertTrue(c.move == null && c.buffered, "A click late in the lock is held");
        run(3, player);
        helper.assertTrue(c.move == Moves.SWORD_1, "The held click swings the moment the sword is free");
        // After stopping the swing, another roll is refused because the step cooldown is still
        // running.
        CombatEngine.stop(player);
        CombatEngine.playerStep(player, 2);
        helper.assertTrue(c.move == null, "Another roll waits for the cooldown");
        // After STEP_COOLDOWN ticks the roll is available again; direction 2 starts STEP_L.
        run(CombatEngine.STEP_COOLDOWN, player);
        CombatEngine.playerStep(player, 2);
        helper.assertTrue(c.move == Moves.STEP_L, "After the breather the roll is back");
        finish(helper, null, player);
    }

    /** Perfect timing is not automatic: a swing resolved while still in another has met the blade only. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void a_swing_straight_out_of_another_only_clashes(GameTestHelper helper) {
        // Contact tick of CUT_1, measured at this distance in a separate exchange.
        int contact = contactTick(helper, HerobrineMoves.CUT_1);
        TestPlayer player = player(helper, new Vec3(12, 2, 10), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        Combatant pc = CombatEngine.get(player);
        CombatEngine.start(boss, HerobrineMoves.CUT_1, 0);
        for (int i = 0; i < HerobrineMoves.CUT_1.length + 2; i++) {
            // Three ticks before contact is the timing that deflects when the player is calm.
            if (i == contact - 3) {
                pc.lastAttackEnd = helper.getLevel().getGameTime(); // still recovering from another swing
                CombatEngine.playerSwing(player);
                // A lastAttackEnd of now marks the player as still recovering, so the swing is not
                // composed.
                helper.assertTrue(!pc.composed, "A swing thrown straight after another is not composed");
            }
            CombatEngine.tick(boss); CombatEngine.tick(player);
        }
        helper.assertTrue(pc.lastOutcome == Combatant.Outcome.CLASH,
                "Perfect timing without composure only meets the blade: " + pc.lastOutcome);
        finish(helper, boss, player);
    }

    /** Mashing keeps the swing but shrinks the window: the same timing that deflects when calm only clashes. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void mashing_shrinks_the_perfect_window(GameTestHelper helper) {
        int contact = contactTick(helper, HerobrineMoves.CUT_1);
        TestPlayer player = player(helper, new Vec3(12, 2, 10), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        Combatant pc = CombatEngine.get(player);
        // spam 2 together with a swing start at the current tick marks the player as mashing.
        pc.spam = 2;
        // The same three-tick timing as the calm deflection test, so only mashing differs.
        pc.lastSwingStart = helper.getLevel().getGameTime(); // mashing
        CombatEngine.start(boss, HerobrineMoves.CUT_1, 0);
        for (int i = 0; i < HerobrineMoves.CUT_1.length + 2; i++) {
            if (i == contact - 3) CombatEngine.playerSwing(player);
            CombatEngine.tick(boss); CombatEngine.tick(player);
        }
        helper.assertTrue(pc.lastOutcome == Combatant.Outcome.CLASH,
                "The timing that deflects when calm only clashes when mashing: " + pc.lastOutcome);
        finish(helper, boss, player);
    }

    /** A swing that meets nothing beside him costs time and balance. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void a_whiff_beside_him_costs_time_and_balance(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // Boss and player are 3.8 blocks apart, beyond SWORD_1's reach.
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 11.8)); // a good step away
        Combatant pc = CombatEngine.get(player);
        CombatEngine.playerSwing(player);
        // One tick past the hit window, when a whiff has been decided.
        run(Moves.SWORD_1.hitTo + 1, player);
        // The hit list must be empty, confirming the swing touched nothing.
        helper.assertTrue(pc.hitIds.isEmpty(), "The swing must meet nothing at this distance");
        // A whiff adds a cancel delay and at least 6 posture.
        helper.assertTrue(pc.cancelDelay > 0 && pc.lastOutcome == Combatant.Outcome.WHIFF, "A whiff delays the next action");
        helper.assertTrue(pc.posture >= 6.0F, "A whiff costs posture: " + pc.posture);
        finish(helper, boss, player);
    }

    /**
     * The thrust is read mid-advance: the defender must first land on the arena floor, then he starts the real
     * thrust, and the forward step must meet it while it is moving.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 80, batch = "world_mikiri")
    public static void mikiri_steps_into_the_thrust(GameTestHelper helper) {
        arenaFloor(helper);
        TestPlayer player = player(helper, new Vec3(12, 2, 10), 0);
        // Spawned 0.05 blocks up with gravity on, so the player must fall and land on the floor.
        player.setPos(helper.absoluteVec(new Vec3(12, 2.05, 10)));
        player.setNoGravity(false);
        player.setOnGround(false);
        float hp = player.getHealth();
        // One-element arrays hold state that the tick lambda changes, because captured local
        // variables must be effectively final.
        AscendantHerobrine[] attacker = new AscendantHerobrine[1];
        Vec3[] launchPosition = new Vec3[1];
        long[] started = new long[] {-1};
        final boolean[] stepped = {false};
        // Phase one waits for the player to land and then starts the thrust; phase two steps into
        // it and waits for the MIKIRI outcome.
        helper.onEachTick(() -> {
            if (attacker[0] == null) {
                player.doTick();
                // Landing must happen within 15 ticks.
                if (!player.onGround()) {
                    helper.assertTrue(helper.getTick() < 15, "The player must physically settle onto the arena floor: y="
                            + player.getY() + " velocity=" + player.getDeltaMovement() + " gravity=" + !player.isNoGravity());
                    return;
                }
                // The boss is spawned only after the player has landed, 2.5 blocks away.
                AscendantHerobrine arriving = boss(helper, new Vec3(12, 2, 12.5));
                arriving.setNoGravity(false);
                arriving.forcePhase(2);
                attacker[0] = arriving;
                launchPosition[0] = arriving.position();
                started[0] = helper.getLevel().getGameTime();
                // beginMove starts THRUST through the boss's own entry point against this player.
                helper.assertTrue(arriving.beginMove(HerobrineMoves.THRUST, player),
                        "The boss starts the real thrust only after the defender has landed");
                return;
            }
            AscendantHerobrine boss = attacker[0];
            Combatant bc = CombatEngine.get(boss), pc = CombatEngine.get(player);
            // The forward step is requested once, two ticks before the thrust's hit window;
            // direction 0 starts STEP_F.
            if (!stepped[0] && bc.move == HerobrineMoves.THRUST && bc.tick >= bc.move.hitFrom - 2) {
                CombatEngine.playerStep(player, 0);
                stepped[0] = true;
                helper.assertTrue(pc.move == Moves.STEP_F,
                        "The grounded counter-step must actually start: ground=" + player.onGround()
                        + " water=" + player.isInWater() + " flying=" + player.getAbilities().flying
                        + " riding=" + player.isPassenger() + " cooldown=" + pc.stepCooldown
                        + " action=" + (pc.move == null ? "idle" : pc.move.id + "@" + pc.tick)
                        + " boss=" + bc.tick);
            }
            player.doTick();
            if (pc.lastOutcome == Combatant.Outcome.MIKIRI) {
                helper.assertTrue(player.getHealth() == hp, "Stepping into the thrust takes no damage");
                // The boss must have moved more than 0.22 blocks, the square root of 0.05, from
                // where the thrust started.
                helper.assertTrue(boss.position().distanceToSqr(launchPosition[0]) > 0.05,
                        "The thrust must actually close the distance before it is read");
                helper.assertTrue(helper.getLevel().getGameTime() > started[0] + 5,
                        "The exchange must use real world ticks");
                helper.assertTrue(boss.getPosture() >= 30.0F, "Mikiri costs him heavy posture: " + boss.getPosture());
                helper.assertTrue(pc.riposteUntil > helper.getLevel().getGameTime(), "Mikiri opens a riposte");
                finish(helper, boss, player);
            } else if (helper.getTick() >= 50) {
                helper.assertTrue(false, "The moving thrust was not read: stepped=" + stepped[0] + " outcome=" + pc.lastOutcome
                        + " distance=" + boss.distanceTo(player) + " moved=" + boss.position().distanceTo(launchPosition[0]));
            }
        });
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty",
            timeoutTicks = 180,
            batch = "world_unanswered_rebound"
    )
    public static void deflected_blows_mid_string_rebound_and_the_last_opens_him(GameTestHelper helper) {
        arenaFloor(helper);
        TestPlayer player = physicalPlayer(helper, new Vec3(12, 2, 10), 0f);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // box holds the boss once spawned; answered remembers the last attack swung at, so each
        // attack gets exactly one answer.
        AscendantHerobrine[] box = {null};
        // Flags latch over the run: bounced once a BOUNCE move is seen, resumed once CUT_2 appears
        // after a bounce, riposted once DEFLECTED appears.
        float[] bossHealth = {0}; Move[] answered = {null}; Move[] previousBossMove = {null}; boolean[] bounced = {false}, resumed = {false}, riposted = {false};
        StringBuilder trace = new StringBuilder();
        helper.onEachTick(() -> {
            if (box[0] == null) {
                player.doTick();
                if (!player.onGround()) {
                    helper.assertTrue(helper.getTick() < 15, "The defender must physically land before the string");
                    return;
                }
                AscendantHerobrine b = boss(helper, new Vec3(12, 2, 12));
                b.setNoGravity(false);
                b.forcePhase(2);
                box[0] = b;
                bossHealth[0] = b.getHealth();
                helper.assertTrue(b.beginString(player, HerobrineMoves.CUT_1, HerobrineMoves.CUT_2), "The string begins");
                return;
            }
            AscendantHerobrine b = box[0];
            Combatant bc = CombatEngine.get(b), pc = CombatEngine.get(player);
            // The player turns toward the boss every tick, because the boss moves during the
            // string.
            face(player, yawToward(player, b));
            Move m = bc.move;
            // Answer each new non-stance attack once, two ticks before its hit window.
            if (m != null && m.kind == Move.Kind.ATTACK && !m.stance() && m != answered[0] && bc.tick >= m.hitFrom - 2) {
                answered[0] = m;
                CombatEngine.playerSwing(player);
            }
            // resumed requires bounced first, so CUT_2 only counts if it follows the rebound.
            bounced[0] |= bc.move == Moves.BOUNCE;
            resumed[0] |= bounced[0] && bc.move == HerobrineMoves.CUT_2;
            riposted[0] |= bc.move == Moves.DEFLECTED;
            // The trace records every change of the boss's move, with the player's move and
            // outcome, for the failure message.
            if (bc.move != previousBossMove[0]) {
                trace.append(helper.getTick()).append(':')
                        .append(bc.move == null ? "-" : bc.move.id + "@" + bc.tick)
                        .append('/')
                        .append(pc.move == null ? "-" : pc.move.id + "@" + pc.tick).append('/').append(pc.lastOutcome)
                        .append(' ');
            }
            previousBossMove[0] = bc.move;
            player.doTick();
            // Look for the deflection again after the player's tick, since it may
            // begin and end within that tick.
            riposted[0] |= bc.move == Moves.DEFLECTED;
            // Success once a DEFLECTED was seen and the boss's outcome became RIPOSTE.
            if (riposted[0] && bc.lastOutcome == Combatant.Outcome.RIPOSTE) {
                helper.assertTrue(bounced[0] && resumed[0],
                        "The original string must resume after an unanswered rebound: " + trace);
                helper.assertTrue(b.getCounterParryCount() == 0,
                        "Waiting out the counter invitation must not count as a counter-parry");
                // Two deflections in one string must push posture above 30.
                helper.assertTrue(b.getPosture() > 30, "Two deflections in one string build posture: " + b.getPosture());
                helper.assertTrue(b.getHealth() < bossHealth[0], "The last deflection carries on into a real riposte");
                finish(helper, b, player);
            } else if (helper.getTick() >= 160) {
                helper.assertTrue(false, "The original string did not resume and open on its last deflection: "
                        + trace + " posture=" + b.getPosture() + " outcome=" + bc.lastOutcome);
            }
        });
    }

    // --- striking into his guard: the blow is turned, then his answer can be parried ---

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty",
            timeoutTicks = 150,
            batch = "world_answer"
    )
    public static void striking_into_his_guard_is_turned_and_answered_fairly(GameTestHelper helper) {
        arenaFloor(helper);
        TestPlayer player = physicalPlayer(helper, new Vec3(12, 2, 10), 0f);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // Player health at the start; the final answer must leave it unchanged.
        float hp0 = player.getHealth();
        AscendantHerobrine[] box = {null};
        boolean[] swung = {false}, denied = {false}, answered = {false}; long[] t0 = {-1};
        helper.onEachTick(() -> {
            if (box[0] == null) {
                player.doTick();
                if (!player.onGround()) {
                    helper.assertTrue(helper.getTick() < 15, "The defender must settle on the physical arena floor");
                    return;
                }
                AscendantHerobrine b = boss(helper, new Vec3(12, 2, 12));
                b.forcePhase(1);
                b.setNoGravity(false);
                box[0] = b; t0[0] = helper.getLevel().getGameTime();
                // He raises his guard
                helper.assertTrue(b.beginMove(HerobrineMoves.GUARD, player), "He raises his guard");
                return;
            }
            AscendantHerobrine b = box[0];
            Combatant bc = CombatEngine.get(b), pc = CombatEngine.get(player);
            face(player, yawToward(player, b));
            // The strike goes into the guard on its first tick or later.
            if (!swung[0] && bc.move == HerobrineMoves.GUARD && bc.tick >= 1) {
                swung[0] = true;
                CombatEngine.playerSwing(player);
            }
            // He catches it on his raised blade and answers in kind
            if (pc.move == Moves.REBUFFED || pc.lastOutcome == Combatant.Outcome.DEFLECTED) denied[0] = true;
            // After the denial, answer his counter two ticks before its hit window.
            if (denied[0] && !answered[0]
                    && bc.move != null && bc.move.kind == Move.Kind.ATTACK && !bc.move.stance()
                    && bc.tick >= bc.move.hitFrom - 2) {
                // Answer just before his blade reaches contact.
                CombatEngine.playerSwing(player);
                answered[0] = true;
                helper.assertTrue(pc.move != null && pc.move.kind == Move.Kind.ATTACK,
                        "The recovered player must be able to start a fresh answer: action="
                                + (pc.move == null ? "idle" : pc.move.id + "@" + pc.tick));
            }
            player.doTick();
            // Success once the answer was thrown and the player's outcome is PARRIED.
            if (answered[0] && pc.lastOutcome == Combatant.Outcome.PARRIED) {
                helper.assertTrue(denied[0], "The exchange must begin with his actual deflection");
                helper.assertTrue(player.getHealth() == hp0, "The fresh answer must actually parry his blade without damage");
                helper.assertTrue(helper.getLevel().getGameTime() > t0[0] + 10,
                        "The exchange must advance the real world clock");
                finish(helper, b, player);
            } else if (helper.getTick() >= 130) {
                helper.assertTrue(false, "His answer was never parried on contact: rebuffed=" + denied[0]
                        + " answered=" + answered[0] + " player=" + pc.lastOutcome + " hp=" + player.getHealth()
                        + " boss=" + (bc.move == null ? "idle" : bc.move.id + "@" + bc.tick)
                        + " distance=" + b.distanceTo(player));
            }
        });
    }

    // --- stance break: the first blow on a broken stance is a deathblow ---

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void the_first_blow_on_a_broken_stance_is_a_deathblow(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 10), 0f);
        AscendantHerobrine b = boss(helper, new Vec3(12, 2, 12));
        b.addPosture(100);
        helper.assertTrue(b.isStaggered(), "Full posture must stagger him");
        float hp0 = b.getHealth();
        // The first player blow on a broken stance must take at least 15% of max health, 54 of
        // 360.
        b.hurt(b.damageSources().playerAttack(player), 2f);
        float first = hp0 - b.getHealth();
        // The 0.001 slack allows for float rounding in the percentage.
        helper.assertTrue(first >= b.getMaxHealth() * 0.15f - 0.001f, "The deathblow is a heavy, certain wound: " + first);
        // The very next blow is an ordinary one.
        float hp1 = b.getHealth();
        // Resetting invulnerability makes the second blow register at once; it must be an ordinary
        // hit.
        b.invulnerableTime = 0;
        b.hurt(b.damageSources().playerAttack(player), 2f);
        helper.assertTrue(hp1 - b.getHealth() < b.getMaxHealth() * 0.15f - 0.001f, "Only the first blow is a deathblow");
        finish(helper, b, player);
    }

    // --- riposte must be earned and consumed ---

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void riposte_rewards_only_its_target_and_is_spent_once(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0f);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // The bystander at 9.7 stands between the player at 8 and the target at 11.2.
        Zombie bystander = zombie(helper, new Vec3(12, 2, 9.7));
        Zombie target = zombie(helper, new Vec3(12, 2, 11.2));
        Combatant pc = CombatEngine.get(player);
        Combatant bystanderState = CombatEngine.get(bystander);
        Combatant targetState = CombatEngine.get(target);
        float bystanderHealth = bystander.getHealth();
        float targetHealth = target.getHealth();
        // The entitlement names the target and runs for the engine's riposte window.
        pc.riposteUntil = helper.getLevel().getGameTime() + CombatEngine.RIPOSTE_WINDOW;
        pc.riposteTarget = target.getId();

        CombatEngine.playerSwing(player);
        // SWORD_1's length plus eight ticks lets the whole swing and its contacts finish.
        run(Moves.SWORD_1.length + 8, player);

        // The bystander takes an ordinary HIT, never the riposte.
        helper.assertTrue(bystander.getHealth() < bystanderHealth
                        && bystanderState.lastOutcome == Combatant.Outcome.HIT,
                "A different body in the swing gets an ordinary hit, never the earned target's riposte");
        helper.assertTrue(target.getHealth() < targetHealth
                        && targetState.lastOutcome == Combatant.Outcome.RIPOSTE,
                "The opening is still delivered to the opponent whose blade was turned");
        // A landed riposte clears the current flag and the queued entitlement together.
        helper.assertTrue(!pc.riposte && pc.riposteUntil == Long.MIN_VALUE
                        && pc.riposteTarget == -1,
                "A landed riposte consumes both the current privilege and the queued entitlement");

        float after = target.getHealth();
        // A fresh swing started at hitTo - 1 enters its window on the next tick; the old target
        // must not be hit again.
        CombatEngine.start(player, Moves.SWORD_1, Moves.SWORD_1.hitTo - 1);
        CombatEngine.tick(player);
        helper.assertTrue(target.getHealth() == after, "A later swing must not seek the old target again");
        finish(helper, null, player, bystander, target);
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void riposte_does_not_seek_a_dead_or_removed_target(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0f);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // Two cases: the target killed, then the target removed.
        for (boolean removed : new boolean[] {false, true}) {
            Zombie target = zombie(helper, new Vec3(12, 2, 11.2));
            Combatant pc = CombatEngine.get(player);
            pc.riposteUntil = helper.getLevel().getGameTime() + CombatEngine.RIPOSTE_WINDOW;
            pc.riposteTarget = target.getId();
            CombatEngine.start(player, Moves.SWORD_1, Moves.SWORD_1.hitTo - 1);
            // The target dies or is removed after the swing starts but before the tick that would
            // deliver the riposte.
            if (removed) target.discard(); else target.setHealth(0);
            float before = target.getHealth();
            CombatEngine.tick(player);
            // The target's id must not enter the hit list either, so no contact was recorded.
            helper.assertTrue(target.getHealth() == before && !pc.hitIds.contains(target.getId()),
                    "No fallback contact may be created after the target is " + (removed ? "removed" : "dead"));
            CombatEngine.stop(player);
            target.discard();
        }
        finish(helper, null, player);
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void opposite_cuts_throw_clashing_blades_in_opposite_directions(GameTestHelper helper) {
        // reactions holds the player's reactionSide for each of the two cuts.
        float[] reactions = new float[2];
        Move[] blows = {HerobrineMoves.CUT_1, HerobrineMoves.CUT_2};
        for (int k = 0; k < blows.length; k++) {
            Move attack = blows[k];
            // Answering one tick before contact gives a clash rather than a parry.
            int answerTick = contactTick(helper, attack) - 1;
            TestPlayer player = player(helper, new Vec3(12, 2, 10), 0f);
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
            Combatant pc = CombatEngine.get(player), bc = CombatEngine.get(boss);
            float hp0 = player.getHealth();

            // Swing one tick before his contact and step both combatants until the blades clash.
            CombatEngine.start(boss, attack, 0);
            for (int tick = 0; tick < attack.length && pc.lastOutcome != Combatant.Outcome.CLASH; tick++) {
                if (tick == answerTick) CombatEngine.playerSwing(player);
                CombatEngine.tick(boss);
                CombatEngine.tick(player);
            }
            // Both sides must record CLASH for the direction to be meaningful.
            helper.assertTrue(pc.lastOutcome == Combatant.Outcome.CLASH
                            && bc.lastOutcome == Combatant.Outcome.CLASH,
                    "The directional fixture must resolve a real blade clash for " + attack.id);
            // The sign of reactionSide gives the side the receiver is pushed toward.
            reactions[k] = pc.reactionSide;
            // Both sides' values must be finite and within plus or minus 1.
            helper.assertTrue(Float.isFinite(pc.reactionSide) && Float.isFinite(bc.reactionSide)
                            && Math.abs(pc.reactionSide) <= 1.0F && Math.abs(bc.reactionSide) <= 1.0F,
                    "The authoritative reaction direction must be finite and bounded");
            helper.assertTrue(player.getHealth() == hp0,
                    "Directional presentation must not add clash damage");
            CommandDefiance.logout(player.getUUID());
            player.discard();
            boss.dismiss();
        }
        // The product is negative only when the two signs differ.
        helper.assertTrue(reactions[0] * reactions[1] < 0,
                "Descending and returning cuts must move the receiver in opposite directions: "
                        + reactions[0] + "/" + reactions[1]);
        helper.succeed();
    }

    // --- parrying the final dance's finishing cut earns a riposte ---

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty",
            timeoutTicks = 100,
            batch = "world_counter"
    )
    public static void final_dance_parry_pays_out_on_real_world_ticks(GameTestHelper helper) {
        arenaFloor(helper);
        TestPlayer player = player(helper, new Vec3(12, 2, 10), 0f);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        AscendantHerobrine b = boss(helper, new Vec3(12, 2, 12));
        b.forcePhase(2);
        b.setTarget(player);
        // The string holds just the finishing cut, so the parried blow is the last one.
        b.beginString(player, HerobrineMoves.DANCE_FINISH);
        float bossHp0 = b.getHealth(), playerHp0 = player.getHealth();
        long t0 = helper.getLevel().getGameTime();
        boolean[] swung = {false}, parried = {false};
        helper.onEachTick(() -> {
            Combatant bc = CombatEngine.get(b), pc = CombatEngine.get(player);
            // Swing once, two ticks before the finishing cut's hit window.
            if (!swung[0] && bc.move == HerobrineMoves.DANCE_FINISH && bc.tick >= bc.move.hitFrom - 2) {
                swung[0] = true;
                CombatEngine.playerSwing(player);
            }
            player.doTick();
            // Either a PARRIED outcome or the boss entering DEFLECTED counts as having turned the
            // blade.
            parried[0] |= pc.lastOutcome == Combatant.Outcome.PARRIED || bc.move == Moves.DEFLECTED;
            // Success when his outcome is RIPOSTE and his health has dropped.
            if (bc.lastOutcome == Combatant.Outcome.RIPOSTE && b.getHealth() < bossHp0) {
                helper.assertTrue(parried[0], "The reward must be earned by actually turning the finishing blade");
                helper.assertTrue(helper.getLevel().getGameTime() > t0 + 10,
                        "This exchange must advance real world time");
                helper.assertTrue(player.getHealth() == playerHp0,
                        "A perfectly turned finishing blow deals no damage");
                helper.assertTrue(!pc.riposte && pc.riposteUntil == Long.MIN_VALUE
                                && pc.riposteTarget == -1,
                        "The actual landed reward is consumed once");
                finish(helper, b, player);
            } else if (helper.getTick() >= 70) {
                helper.assertTrue(false, "No real-time riposte: swung=" + swung[0] + " parried=" + parried[0]
                        + " player=" + pc.lastOutcome + "@" + pc.tick + " boss=" + (bc.move == null ? "idle" : bc.move.id + "@" + bc.tick)
                        + " outcome=" + bc.lastOutcome);
            }
        });
    }

    // --- the Sword Dance: four cuts in order, then a full recovery opening ---

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void sword_dance_announces_then_leaves_a_complete_finishing_opening(GameTestHelper helper) {
        arenaFloor(helper);
        TestPlayer player = player(helper, new Vec3(12, 2, 10), 0f);
        // Full armor keeps the observer alive through the whole dance.
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.NETHERITE_LEGGINGS));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.NETHERITE_BOOTS));
        player.doTick();
        // Full netherite gives armor 20; checked after a player tick so the attribute is up to
        // date.
        helper.assertTrue(player.getArmorValue() == 20,
                "The survival observer's armor must actually be applied");
        AscendantHerobrine b = boss(helper, new Vec3(12, 2, 12));
        b.forcePhase(2);
        Move[] dance = {HerobrineMoves.DANCE_OPEN, HerobrineMoves.DANCE_RISE,
                HerobrineMoves.DANCE_CROSS, HerobrineMoves.DANCE_FINISH};
        b.beginString(player, dance);
        Combatant bc = CombatEngine.get(b);
        // cut counts dance attacks in order; stayed counts opener ticks checked for damage; beats
        // counts recovery ticks after the finishing cut's window, -1 meaning not begun.
        int cut = 0; int stayed = 0; int beats = -1;
        float openingHealth = player.getHealth();
        Move prevAttack = null;
        // Runs up to 240 ticks or until twenty recovery beats have passed.
        for (int i = 0; i < 240 && beats < 20; i++) {
            b.tick();
            CombatEngine.tick(player);
            // The player is pinned in place each tick so knockback cannot end the dance early.
            player.setPos(helper.absoluteVec(new Vec3(12, 2, 10)));
            helper.assertTrue(player.isAlive(),
                    "An armored observer must survive to inspect the entire dance: cuts="
                            + cut + " action=" + (bc.move == null ? "idle" : bc.move.id + "@" + bc.tick));
            // A change to a new attacking move must be the next cut of the dance.
            if (bc.move != prevAttack && bc.move != null && bc.move.kind == Move.Kind.ATTACK) {
                helper.assertTrue(cut < dance.length && bc.move == dance[cut],
                        "The four authored cuts must play in order before another attack starts");
                cut++;
            }
            prevAttack = bc.move;
            // No damage during the opener's first ticks.
            if (cut == 1 && stayed++ < 11)
                helper.assertTrue(player.getHealth() == openingHealth,
                        "The opener must give twelve ticks before contact");
            // Count recovery once the finishing cut is past its last contact tick.
            if (bc.move == HerobrineMoves.DANCE_FINISH && bc.tick > bc.move.hitTo && beats < 0) beats = 0;
            if (beats >= 0) {
                helper.assertTrue(bc.move == null || bc.move == HerobrineMoves.DANCE_FINISH,
                        "After the last contact he must leave the twenty-tick opening intact");
                beats++;
            }
        }
        // All four cuts and at least twenty recovery ticks with the boss idle or still in the
        // finishing cut.
        helper.assertTrue(cut == 4 && beats >= 20,
                "The complete dance and its recovery must finish: cuts=" + cut + " recovery=" + beats);
        finish(helper, b, player);
    }

    /** Progress log for the long-running fights. */
    private static final Logger TIMELINE = LogUtils.getLogger();

    /** Linked moves keep the whole body pose and the blade continuous across each link. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void sword_dance_links_preserve_the_whole_body_pose(GameTestHelper helper) {
        // Phrases whose consecutive moves must share their boundary pose. Moves looked up by id
        // must be registered, or sampling them would throw.
        Move[][] phrases = {
                {HerobrineMoves.HOOK, HerobrineMoves.PICK_RETURN},
                {HerobrineMoves.CUT_1, HerobrineMoves.CUT_2, HerobrineMoves.CUT_3},
                {HerobrineMoves.CUT_2, HerobrineMoves.PEARL_RECOVER},
                {HerobrineMoves.DANCE_OPEN, HerobrineMoves.DANCE_RISE, HerobrineMoves.DANCE_CROSS, HerobrineMoves.DANCE_FINISH},
                {Moves.byId("hb_rift_heavy_1"), Moves.byId("hb_rift_heavy_2"), Moves.byId("hb_rift_throw"),
                        Moves.byId("hb_rift_draw"), Moves.byId("hb_rift_mark"), Moves.byId("hb_rift_catch"),
                        Moves.byId("hb_rift_iai"), Moves.byId("hb_rift_recover")},
                {Moves.byId("hb_blade_release"), Moves.byId("hb_blade_command"), Moves.byId("hb_blade_reap")},
                {Moves.byId("hb_anime_iai_load"), Moves.byId("hb_anime_iai_pass"),
                        Moves.byId("hb_anime_iai_return"), Moves.byId("hb_anime_iai_recover")},
                {Moves.byId("hb_anime_water_coil"), Moves.byId("hb_anime_water_flow"),
                        Moves.byId("hb_anime_water_settle")},
                {Moves.byId("hb_three_windmill"), Moves.byId("hb_three_cross_right"),
                        Moves.byId("hb_three_cross_left"), Moves.byId("hb_three_finish")},
                HerobrineBattouMoves.phrase().toArray(Move[]::new)
        };
        for (Move[] phrase : phrases)
            for (int i = 1; i < phrase.length; i++) {
                // The previous move is sampled at its cancel tick, where the next one takes over.
                float[] from = phrase[i - 1].sample(phrase[i - 1].cancelFrom).pack();
                float[] to = phrase[i].sample(0).pack();
                for (int channel = 0; channel < from.length; channel++)
                    helper.assertTrue(Float.isFinite(to[channel]) && Math.abs(from[channel] - to[channel]) < 0.01f,
                            "The torso, feet and blade must not snap back at " + phrase[i].id
                                    + " channel " + channel + ": " + from[channel] + " -> " + to[channel]);
            }
        helper.succeed();
    }

    /** The receive enters its own counter without resetting the blade or the support foot. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void receiving_sword_enters_its_counter_without_a_blade_or_support_foot_reset(GameTestHelper helper) {
        Move guard = HerobrineMoves.S_GUARD;
        Move counter = HerobrineMoves.S_COUNTER;
        for (float yaw : new float[]{0f, 45f, 90f}) {
            // The guard sampled at tick 13 is the interruption point; the counter's first pose
            // must produce the same skeleton within 0.001 at three yaws.
            Vector3f[] receiving = Rig.skeleton(guard.sample(13f), Rig.HEROBRINE, yaw, 1f);
            Vector3f[] returned = Rig.skeleton(counter.sample(0f), Rig.HEROBRINE, yaw, 1f);
            for (int bone = 0; bone < receiving.length; bone++)
                helper.assertTrue(receiving[bone].distance(returned[bone]) < 0.001f,
                        "Interrupting the received blade must preserve " + Rig.BONES[bone] + " at yaw " + yaw);
        }
        // Both moves are sampled at eighth ticks; the lower sole must stay between -0.01 and
        // 0.011.
        for (Move move : new Move[]{guard, counter})
            for (float tick = 0f; tick <= move.length; tick += 0.125f) {
                Vector3f[] skeleton = Rig.skeleton(move.sample(tick), Rig.HEROBRINE, 0f, 1f);
                // Bones 11 and 14 are the two soles checked for ground contact.
                float lowestFoot = Math.min(skeleton[11].y, skeleton[14].y);
                helper.assertTrue(lowestFoot >= -0.01f && lowestFoot <= 0.011f,
                        "The non-leaping receive/return needs a real grounded support foot throughout " + move.id
                                + " at " + tick + ": " + skeleton[11].y + ", "
                                + skeleton[14].y);
            }
        helper.succeed();
    }

    /** The server refuses a step to a player who is airborne, flying or riding, and ignores invalid directions. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void server_rejects_steps_while_airborne_flying_or_riding(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        Combatant playerCombat = CombatEngine.get(player);

        // Off the ground, a step must be refused and no cooldown started.
        player.setOnGround(false);
        CombatEngine.playerStep(player, 0);
        helper.assertTrue(playerCombat.move == null && playerCombat.stepCooldown == 0,
                "An airborne packet cannot grant step invulnerability");

        player.setOnGround(true);
        player.getAbilities().flying = true;
        CombatEngine.playerStep(player, 1);
        helper.assertTrue(playerCombat.move == null && playerCombat.stepCooldown == 0,
                "Flying cannot be combined with a step");
        player.getAbilities().flying = false;

        // startRiding with force true mounts the player on a zombie.
        Zombie mount = zombie(helper, new Vec3(12, 2, 8));
        helper.assertTrue(player.startRiding(mount, true), "The fixture must really be mounted");
        CombatEngine.playerStep(player, 2);
        helper.assertTrue(playerCombat.move == null && playerCombat.stepCooldown == 0,
                "Riding cannot be combined with a step");
        player.stopRiding();

        player.setOnGround(true);
        // Directions -1 and 4 lie outside the accepted range 0 to 3 and must change nothing.
        CombatEngine.playerStep(player, -1);
        CombatEngine.playerStep(player, 4);
        helper.assertTrue(playerCombat.move == null && playerCombat.stepCooldown == 0,
                "Invalid directions cannot mutate the combat clock");
        // Direction 3 starts STEP_R, and it must start at once.
        CombatEngine.playerStep(player, 3);
        helper.assertTrue(playerCombat.move == Moves.STEP_R,
                "A legitimate grounded request still starts immediately");
        finish(helper, null, player, mount);
    }

    /** Stagger ends after real world ticks, even while pressure keeps landing on the broken posture. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 100, batch = "world_stagger")
    public static void repeated_posture_pressure_cannot_restart_a_broken_stance_forever(GameTestHelper helper) {
        arenaFloor(helper);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        boss.forcePhase(2);
        boss.addPosture(100f);
        helper.assertTrue(boss.isStaggered(), "The initial pressure must actually break his stance");
        long started = helper.getLevel().getGameTime();

        helper.onEachTick(() -> {
            // Full posture is added on every tick, so a stagger that restarted on pressure would
            // never end.
            boss.addPosture(100f);
            // After 60 real ticks he must be out of stagger despite the constant pressure.
            if (helper.getTick() >= 60L) {
                helper.assertTrue(helper.getLevel().getGameTime() >= started + 60L,
                        "The recovery is measured in real world ticks");
                helper.assertFalse(boss.isStaggered(), "Repeated pressure must not renew the same stagger indefinitely");
                finish(helper, boss, null);
            }
        });
    }

    /** A crowd of thirty is cut down by the weapon master: the fight runs until its time is up or the crowd is gone. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 2600, batch = "world_crowd_30")
    public static void crowd_of_thirty_is_cut_down_by_the_weapon_master(GameTestHelper helper) {
        crowdFight(helper, 30, 2400, 0.80f, 5, 8);
    }

    /** Ninety stand against him and do not finish him, while he still cuts a share of them down. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 2600, batch = "world_crowd_90")
    public static void crowd_of_ninety_cannot_bring_him_down(GameTestHelper helper) {
        crowdFight(helper, 90, 2400, 0.25f, 5, 10);
    }

    /**
     * Spawns count challengers in rings around a weapon-master boss on a 24-by-24 floor, logs
     * every 200 ticks, and ends at the tick limit or when the crowd is gone, requiring the boss
     * alive throughout and at least minDeadFraction of the crowd killed.
     */
    private static void crowdFight(GameTestHelper helper, int count, int ticks,
                                    float minDeadFraction, int wave1Ring, int outerRing) {
        // Stone at y 1 over x 0 to 23 and z 0 to 23.
        for (int x = 0; x < 24; x++)
            for (int z = 0; z < 24; z++)
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2.05, 12));
        boss.setWeaponMaster(true);
        boss.setNoGravity(false);
        boss.setOnGround(false);
        // The seed depends on count, so the 30 and 90 runs differ but each is reproducible.
        boss.getRandom().setSeed(77123L + count);
        List<Challenger> crowd = new ArrayList<>();
        // Rings start at wave1Ring and grow by 1.4 until count challengers are placed or the ring
        // exceeds outerRing + 6.
        for (double ring = wave1Ring; crowd.size() < count && ring <= outerRing + 6; ring += 1.4)
            for (int i = 0, around = Math.max(6, (int) (Math.PI * 2 * ring / 1.3)); i < around && crowd.size() < count; i++) {
                // A ring holds max(6, floor(2π·ring/1.3)) challengers: ring 5 gives 24, placed at
                // radius 4.6 after the 0.92 scale. The ring*0.37 angle offset staggers consecutive
                // rings.
                double angle = Math.PI * 2 * i / around + ring * 0.37;
                Challenger c = HerobrineAscendant.CHALLENGER.get().create(helper.getLevel());
                Vec3 at = helper.absoluteVec(new Vec3(12 + Math.cos(angle) * ring * 0.92, 2, 12 + Math.sin(angle) * ring * 0.92));
                c.moveTo(at.x, at.y, at.z, 0, 0);
                c.equip(helper.getLevel().getRandom());
                c.setTarget(boss);
                helper.getLevel().addFreshEntity(c);
                crowd.add(c);
            }
        // lowest tracks his lowest health for the closing log line.
        float[] lowest = {boss.getHealth()};
        helper.onEachTick(() -> {
            long alive = crowd.stream().filter(c -> c.isAlive() && !c.isRemoved()).count();
            lowest[0] = Math.min(lowest[0], boss.getHealth());
            // Progress log every 200 ticks.
            if (helper.getTick() % 200 == 0)
                TIMELINE.info(String.format("[crowd %d] t=%d alive=%d boss=%.1f %s",
                        count, helper.getTick(), alive, boss.getHealth(), boss.masterStatus()));
            helper.assertTrue(boss.isAlive(), "He is not brought down by " + count
                    + " challengers (t=" + helper.getTick() + ", alive " + alive + ")");
            // The fight ends at the tick limit or once every challenger is dead or removed.
            if (helper.getTick() >= ticks || alive == 0) {
                long killed = crowd.size() - alive;
                TIMELINE.info(String.format("[crowd %d] END t=%d killed=%d/%d boss=%.1f lowest=%.1f %s",
                        count, helper.getTick(), killed, crowd.size(), boss.getHealth(), lowest[0], boss.masterStatus()));
                // 30 at 0.80 needs 24 kills; 90 at 0.25 needs 22.5, so at least 23.
                helper.assertTrue(killed >= crowd.size() * minDeadFraction,
                        "He must be cutting the crowd down: " + killed + "/" + crowd.size());
                crowd.forEach(Entity::discard);
                boss.dismiss();
                helper.succeed();
            }
        });
    }

    /** Outside a fight the sovereign refuses every way of erasing him, and the ward flares to show it. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void sovereign_refuses_every_way_of_erasing_him_outside_a_fight(GameTestHelper helper) {
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        boss.setSovereign(true);
        float full = boss.getHealth();
        int wardBefore = boss.getWardTick();

        // names is index-aligned with attempts and labels each failure message.
        String[] names = {"kill()", "setHealth(0)", "infinite damage", "half-life damage",
                "generic kill damage", "die()", "discard()", "remove(KILLED)", "max-health modifier",
                "max-health base"};
        Runnable[] attempts = {
                boss::kill,
                () -> boss.setHealth(0),
                () -> boss.hurt(boss.damageSources().magic(), Float.POSITIVE_INFINITY),
                () -> boss.hurt(boss.damageSources().magic(), full * 0.6f),
                () -> boss.hurt(boss.damageSources().genericKill(), 5f),
                () -> boss.die(boss.damageSources().genericKill()),
                boss::discard,
                () -> boss.remove(Entity.RemovalReason.KILLED),
                () -> boss.getAttribute(Attributes.MAX_HEALTH).addPermanentModifier(
                        new AttributeModifier(HerobrineAscendant.id("test_cut"), -350,
                                AttributeModifier.Operation.ADD_VALUE)),
                () -> boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1)
        };
        // Each attempt is followed by twelve boss ticks; health and max health must still equal
        // the starting value within 0.01.
        for (int i = 0; i < attempts.length; i++) {
            attempts[i].run();
            for (int t = 0; t < 12; t++) boss.tick();
            helper.assertTrue(boss.isAlive() && !boss.isRemoved(), "He survives " + names[i]);
            helper.assertTrue(Math.abs(boss.getHealth() - full) < 0.01f
                            && Math.abs(boss.getMaxHealth() - full) < 0.01f,
                    "His health and maximum are untouched by " + names[i] + ": "
                            + boss.getHealth() + "/" + boss.getMaxHealth());
        }
        // The ward tick must differ from its starting value after the refusals.
        helper.assertTrue(boss.getWardTick() != wardBefore, "The ward flares to show the refusal");

        // dismiss is the one removal path that must still work.
        boss.dismiss();
        helper.assertTrue(boss.isRemoved(), "An administrator's dismissal still removes him");
        helper.succeed();
    }

    /** The sovereign cannot be erased, but player blows through his damage path still bring him down. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void sovereign_still_falls_to_a_fight(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 10), 0);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        boss.setSovereign(true);
        // Up to 400 blows of 40, resetting invulnerability before each, until he dies.
        for (int i = 0; i < 400 && boss.isAlive(); i++) {
            boss.invulnerableTime = 0;
            boss.hurt(boss.damageSources().playerAttack(player), 40.0f);
        }
        helper.assertTrue(boss.isDeadOrDying(),
                "Blows that pass through his own damage path can still bring him down: "
                        + boss.getHealth());
        finish(helper, null, player);
    }

    /** Within reach he parries an instant-kill blow, rebuffs the attacker and puts the weapon on cooldown. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void sovereign_parries_an_instant_kill_swung_within_reach(GameTestHelper helper) {
        // The player stands 1.4 blocks from the boss, within reach.
        TestPlayer player = player(helper, new Vec3(12, 2, 10.6), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        boss.setSovereign(true);
        float full = boss.getHealth();
        // Float.MAX_VALUE stands in for an instant kill.
        boss.hurt(boss.damageSources().playerAttack(player), Float.MAX_VALUE);
        helper.assertTrue(boss.getHealth() == full, "The instant kill does nothing");
        helper.assertTrue(CombatEngine.get(boss).move == Arts.SOVEREIGN_PARRY,
                "He answers with the parry");
        helper.assertTrue(CombatEngine.get(player).move == Moves.REBUFFED,
                "The attacker's blow is thrown aside");
        helper.assertTrue(player.getCooldowns().isOnCooldown(Items.NETHERITE_SWORD),
                "The weapon that tried it is spent for a while");
        finish(helper, boss, player);
    }

    /** A crowd's blows are shared out: with six attackers each blow lands far lighter than a lone fighter's. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void a_crowd_shares_out_its_damage(GameTestHelper helper) {
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        TestPlayer[] crowd = new TestPlayer[6];
        // Six players in a row, 0.8 blocks apart along x.
        for (int i = 0; i < crowd.length; i++) crowd[i] = player(helper, new Vec3(10 + i * 0.8, 2, 10), 0);
        float before = boss.getHealth();
        boss.invulnerableTime = 0;
        // The first blow lands while only one attacker has hit him.
        boss.hurt(boss.damageSources().playerAttack(crowd[0]), 20f);
        float first = before - boss.getHealth();
        for (int i = 1; i < crowd.length; i++) {
            boss.invulnerableTime = 0;
            boss.hurt(boss.damageSources().playerAttack(crowd[i]), 20f);
        }
        before = boss.getHealth();
        boss.invulnerableTime = 0;
        // After all six have hit, the first attacker's next blow must take under 40% of its first
        // amount.
        boss.hurt(boss.damageSources().playerAttack(crowd[0]), 20f);
        float shared = before - boss.getHealth();
        helper.assertTrue(first > 0f && shared < first * 0.4f,
                "Six attackers each land well under half a lone fighter's blow: "
                        + first + " -> " + shared);
        // Every player is logged out and discarded before the boss is dismissed.
        for (TestPlayer p : crowd) {
            CommandDefiance.logout(p.getUUID());
            p.discard();
        }
        boss.dismiss();
        helper.succeed();
    }

    /**
     * Every art strikes or looses, its moves hand over only at their end and share their boundary
     * pose, and every cue names a registered sound at a tick inside its move.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void arts_hand_over_seamlessly_and_cue_only_registered_sounds(GameTestHelper helper) {
        // For every art: it strikes or looses; consecutive moves hand over only at their end and
        // meet in pose; every sound cue is registered and timed inside its move.
        for (String id : Arts.ids()) {
            Arts.Art art = Arts.get(id);
            List<Move> moves = art.moves();
            // An art may carry no hitFrom and strike through one of these events instead.
            Set<String> looses = Set.of("shoot", "throw_trident", "slam", "beam", "gate_fire",
                    "rocket", "sky_open", "release");
            // Arts with both the STYLE and STATIONARY traits are gestures and are exempt from the
            // strike requirement.
            boolean gesture = art.has(Arts.Trait.STYLE) && art.has(Arts.Trait.STATIONARY);
            helper.assertTrue(gesture || moves.stream().anyMatch(m -> m.hitFrom >= 0
                            || Kata.events(m).stream().anyMatch(e -> looses.contains(e.kind())
                                    || e.kind().startsWith("wave"))),
                    "Every art strikes or looses: " + id);
            for (int i = 1; i < moves.size(); i++) {
                Move a = moves.get(i - 1);
                Move b = moves.get(i);
                // Inside an art a move plays out fully before it hands over.
                helper.assertTrue(a.cancelFrom == a.length,
                        "Inside an art a blow hands over only at its end: " + a.id);
                // And they must meet: anything else snaps between blows.
                float[] end = a.sample(a.length).pack();
                float[] start = b.sample(0f).pack();
                for (int channel = 0; channel < end.length; channel++)
                    helper.assertTrue(Math.abs(end[channel] - start[channel]) < 1e-3f,
                            "Consecutive moves of an art share their boundary pose: "
                                    + a.id + " -> " + b.id + " channel " + channel);
            }
            // Cue sounds must resolve through ArtSounds, and cue ticks must lie between 0 and the
            // move's length.
            for (Move m : moves) for (Kata.Cue cue : Kata.cues(m)) {
                helper.assertTrue(ArtSounds.byKey(cue.sound()) != null,
                        "Art cues must name registered sounds: " + m.id + " " + cue.sound());
                helper.assertTrue(cue.tick() >= 0 && cue.tick() <= m.length,
                        "A cue falls inside its move: " + m.id + " " + cue.tick());
            }
        }
        helper.succeed();
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200, batch = "world_art_kesa")
    public static void art_kesa_gaeshi_lands_every_cut(GameTestHelper helper) {
        artLands(helper, "kenjutsu-kesa");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200, batch = "world_art_shomen")
    public static void art_shomen_lands(GameTestHelper helper) {
        artLands(helper, "kenjutsu-shomen");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200, batch = "world_art_nukitsuke")
    public static void art_nukitsuke_lands_the_draw_and_the_cut(GameTestHelper helper) {
        artLands(helper, "kenjutsu-nukitsuke");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200, batch = "world_art_water")
    public static void art_water_surface_slash_lands_from_its_lunge(GameTestHelper helper) {
        artLands(helper, "kny-water-1");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200, batch = "world_art_thunder")
    public static void art_thunderclap_cuts_as_it_passes(GameTestHelper helper) {
        artLands(helper, "kny-thunder-1");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 220, batch = "world_art_kaiten")
    public static void art_kaiten_turns_through_a_full_circle_and_cuts(GameTestHelper helper) {
        artLands(helper, "kenjutsu-kaiten");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 240, batch = "world_art_water6")
    public static void art_water_whirlpool_cuts_on_both_turns(GameTestHelper helper) {
        artLands(helper, "kny-water-6");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 240, batch = "world_art_dominion")
    public static void art_dominion_strikes_everything_around_him(GameTestHelper helper) {
        artLands(helper, "sovereign-dominion");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 240, batch = "world_art_hema")
    public static void art_longsword_wrath_cross_and_thrust_all_land(GameTestHelper helper) {
        artLands(helper, "hema-longsword");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 240, batch = "world_art_bonguk")
    public static void art_bonguk_one_hand_cuts_and_stab_land(GameTestHelper helper) {
        artLands(helper, "korean-bonguk");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200, batch = "world_art_jian")
    public static void art_jian_flick_thrust_and_tap_land(GameTestHelper helper) {
        artLands(helper, "jian-flow");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 240, batch = "world_art_ender")
    public static void art_ender_step_blinks_round_the_opponent_and_cuts_each_time(GameTestHelper helper) {
        artLands(helper, "ender-step");
    }

    /** The pearl art must start from five blocks out and still land all three cuts. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200, batch = "world_art_ender_far")
    public static void art_ender_step_starts_from_five_blocks_away(GameTestHelper helper) {
        arenaFloor(helper);
        TestPlayer player = physicalPlayer(helper, new Vec3(12.0, 2.0, 8.0), 0);
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 400, 3));
        AscendantHerobrine boss = boss(helper, new Vec3(12.0, 2.05, 13.5));
        boss.setWeaponMaster(false);
        boss.setNoGravity(false);
        boss.setOnGround(false);
        // The boss stands 5.5 blocks from the player, so the art has to close that distance
        // itself.
        Arts.Art art = Arts.get("ender-step");
        Set<Move> landed = new HashSet<>();
        boolean[] started = {false};
        helper.onEachTick(() -> {
            player.doTick();
            if (!started[0]) {
                // The art is forced once the boss is on the ground after tick 6; it must start by
                // tick 40.
                if (helper.getTick() > 6 && boss.onGround()) started[0] = boss.forceArt(player, "ender-step");
                helper.assertTrue(started[0] || helper.getTick() < 40,
                        "He must start the pearl art from five blocks: distance " + boss.distanceTo(player) + " ground "
                        + boss.onGround() + " sight " + boss.hasLineOfSight(player));
                return;
            }
            // peek avoids creating combat state for the boss if none exists.
            Combatant c = CombatEngine.peek(boss);
            if (c != null && c.move != null && Arts.of(c.move) == art && c.hitIds.contains(player.getId()))
                landed.add(c.move);
            // When the art ends, exactly three of its moves must have the player in their hit
            // list.
            if (!boss.isArtActive()) {
                helper.assertTrue(landed.size() == 3, "All three cuts of the ender step land: " + landed.size());
                finish(helper, boss, player);
            }
        });
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 260, batch = "world_art_volley")
    public static void art_archery_volley_looses_five_arrows_and_they_find_him(GameTestHelper helper) {
        artLands(helper, "archery-volley");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 240, batch = "world_art_hammer")
    public static void art_crossbow_hammer_bolt_goes_through(GameTestHelper helper) {
        artLands(helper, "archery-hammer");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 260, batch = "world_art_tempest")
    public static void art_trident_tempest_thrusts_turns_and_throws(GameTestHelper helper) {
        artLands(helper, "trident-tempest");
    }

    /** A challenger with no AI, placed at a position relative to the test structure. */
    private static Challenger stillChallenger(GameTestHelper helper, Vec3 at) {
        Challenger challenger = HerobrineAscendant.CHALLENGER.get().create(helper.getLevel());
        Vec3 absolute = helper.absoluteVec(at);
        challenger.moveTo(absolute.x, absolute.y, absolute.z, 0.0F, 0.0F);
        // No AI, so each challenger stands where it was placed.
        challenger.setNoAi(true);
        helper.getLevel().addFreshEntity(challenger);
        return challenger;
    }

    /** A crescent loosed down a lane must hurt what stands in it, and nothing beside it. */
    private static void waveCutsTheRow(GameTestHelper helper, String id, int waves) {
        arenaFloor(helper);
        // The boss stands at z 20; the row stands at x 12 from z 14 down to 5, and the two
        // bystanders 5.5 blocks to either side at z 11.
        AscendantHerobrine boss = boss(helper, new Vec3(12.0, 2.05, 20.0));
        boss.setWeaponMaster(false);
        boss.setNoGravity(false);
        boss.setOnGround(false);
        // Four targets in the wave's lane, two standing beside it.
        List<Challenger> row = new ArrayList<>();
        List<Challenger> aside = new ArrayList<>();
        for (double z : new double[]{14.0, 11.0, 8.0, 5.0}) row.add(stillChallenger(helper, new Vec3(12.0, 2.0, z)));
        for (double x : new double[]{17.5, 6.5}) aside.add(stillChallenger(helper, new Vec3(x, 2.0, 11.0)));

        boolean[] started = {false};
        Set<Integer> seen = new HashSet<>();
        int[] after = {0};
        helper.onEachTick(() -> {
            if (!started[0]) {
                // The art is aimed at the nearest row member once the boss has landed after tick
                // 6.
                if (helper.getTick() > 6 && boss.onGround()) started[0] = boss.forceArt(row.getFirst(), id);
                helper.assertTrue(started[0] || helper.getTick() < 60, "He must start " + id);
                return;
            }
            // Every SlashWave within 40 blocks is recorded by id, so the count reflects distinct
            // crescents.
            for (SlashWave wave : helper.getLevel().getEntitiesOfClass(SlashWave.class,
                    boss.getBoundingBox().inflate(40))) seen.add(wave.getId());
            // Thirty ticks after the art ends give the last crescent time to finish travelling.
            if (!boss.isArtActive() && ++after[0] > 30) {
                helper.assertTrue(seen.size() == waves, id + " looses " + waves + " crescents: " + seen.size());
                // Each row member must be dead or down by more than 0.5 health.
                for (Challenger c : row) helper.assertTrue(!c.isAlive() || c.getHealth() < c.getMaxHealth() - 0.5F,
                        "The row is cut at z=" + c.getZ() + ": health " + c.getHealth());
                // Bystanders must be within 0.01 of full health.
                for (Challenger c : aside) helper.assertTrue(c.getHealth() >= c.getMaxHealth() - 0.01F,
                        "Beside the lane is untouched at x=" + c.getX() + ": health " + c.getHealth());
                row.forEach(Entity::discard);
                aside.forEach(Entity::discard);
                boss.dismiss();
                helper.succeed();
            }
        });
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 260, batch = "world_art_getsuga")
    public static void art_getsuga_wave_cuts_the_whole_row_and_only_the_row(GameTestHelper helper) {
        waveCutsTheRow(helper, "bleach-getsuga", 1);
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 260, batch = "world_art_crosswaves")
    public static void art_crossing_waves_cut_the_row_twice(GameTestHelper helper) {
        waveCutsTheRow(helper, "wind-cross-waves", 2);
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 280, batch = "world_art_flametiger")
    public static void art_flame_tiger_cuts_the_row_with_two_crescents_of_fire(GameTestHelper helper) {
        waveCutsTheRow(helper, "kny-flame-5", 2);
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 240, batch = "world_art_square")
    public static void art_horizontal_square_draws_four_cuts_that_all_land(GameTestHelper helper) {
        artLands(helper, "sao-horizontal-square");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 280, batch = "world_art_rod")
    public static void art_fishing_rod_hooks_him_draws_him_in_and_the_fist_meets_him(GameTestHelper helper) {
        artLands(helper, "rod-cast-reel");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 260, batch = "world_art_judo")
    public static void art_judo_carrying_throw_lifts_him_and_brings_him_down(GameTestHelper helper) {
        artLands(helper, "judo-carrying-throw");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 280, batch = "world_art_dragon")
    public static void art_dragon_flash_zigzags_four_cuts_and_a_thrust_that_all_land(GameTestHelper helper) {
        artLands(helper, "kenshin-dragon-flash");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 260, batch = "world_art_whirlwind")
    public static void art_taekwondo_whirlwind_kick_sweeps_a_full_turn_and_hits(GameTestHelper helper) {
        artLands(helper, "taekwondo-whirlwind-kick");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 260, batch = "world_art_karate")
    public static void art_karate_front_kick_reverse_punch_and_roundhouse_all_land(GameTestHelper helper) {
        artLands(helper, "karate-mae-gyaku-mawashi");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 240, batch = "world_art_muaythai")
    public static void art_muay_thai_teep_low_kick_and_knee_all_land(GameTestHelper helper) {
        artLands(helper, "muaythai-teep-low-knee");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200, batch = "world_art_box123")
    public static void art_one_two_hook_stays_in_range_for_all_three(GameTestHelper helper) {
        artLands(helper, "boxing-one-two-hook");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200, batch = "world_art_boxslip")
    public static void art_slip_uppercut_hook_lands_both(GameTestHelper helper) {
        artLands(helper, "boxing-slip-uppercut");
    }

    /**
     * Forces one art at its own range and requires every hitting move of it to list the player in
     * its hit list, with real damage taken. Hit windows are logged with the gap between blade and
     * player box.
     */
    private static void artLands(GameTestHelper helper, String id) {
        arenaFloor(helper);
        Arts.Art art = Arts.get(id);
        TestPlayer player = physicalPlayer(helper, new Vec3(12.0, 2.0, 10.0), 0);
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 400, 3));
        // Creative while the boss settles; survival again once the art is forced.
        player.setGameMode(GameType.CREATIVE);
        // The gap is the art's range plus 0.05, or 1.5 when it has none: a range of 2.5 puts the
        // boss 2.55 blocks away.
        double gap = art.range() > 0 ? art.range() + 0.05 : 1.5;
        AscendantHerobrine boss = boss(helper, new Vec3(12.0, 2.05, 10.0 + gap));
        boss.setWeaponMaster(false);
        boss.setNoGravity(false);
        boss.setOnGround(false);
        float startHealth = player.getHealth();
        // blows counts the art's moves that have a hit window; landed must reach this number.
        long blows = art.moves().stream().filter(m -> m.hitFrom >= 0).count();
        Set<Move> landed = new HashSet<>();
        boolean[] started = {false};
        helper.onEachTick(() -> {
            player.doTick();
            if (!started[0]) {
                // Once the boss has landed after tick 6, both actors are put back at the spacing
                // and the art is forced.
                if (helper.getTick() > 6 && boss.onGround()) {
                    // Put both back at the art's own range before forcing it.
                    Vec3 spot = helper.absoluteVec(new Vec3(12.0, 2.0, 10.0 + gap));
                    Vec3 stand = helper.absoluteVec(new Vec3(12.0, 2.0, 10.0));
                    boss.teleportTo(spot.x, spot.y, spot.z);
                    boss.setDeltaMovement(Vec3.ZERO);
                    player.teleportTo(stand.x, stand.y, stand.z);
                    player.setGameMode(GameType.SURVIVAL);
                    // The player turns to survival just before the art, so the blows can damage
                    // it.
                    started[0] = boss.forceArt(player, id);
                }
                helper.assertTrue(started[0] || helper.getTick() < 60, "The art must start: " + id);
                return;
            }
            Combatant c = CombatEngine.peek(boss);
            // A move counts as landed once its hit list contains the player.
            if (c != null && c.move != null && Arts.of(c.move) == art && c.hitIds.contains(player.getId()))
                landed.add(c.move);
            // Around each hit window, log how far the blade segment is from the player's box.
            if (c != null && c.move != null && c.move.hitFrom >= 0
                    && c.tick >= c.move.hitFrom - 3 && c.tick <= c.move.hitTo) {
                Rig.Segment seg = CombatEngine.segmentAt(boss, c, c.move, c.tick);
                Vec3 root = boss.position().add(seg.root().x, seg.root().y, seg.root().z);
                Vec3 tip = boss.position().add(seg.tip().x, seg.tip().y, seg.tip().z);
                AABB box = player.getBoundingBox();
                double reach = Double.MAX_VALUE;
                // Thirteen points run from root to tip. Each axis gap is the distance outside the
                // box, 0 when inside, and the segment radius is subtracted: a point 0.3 past maxX
                // with radius 0.1 gives 0.2, and a negative value means overlap.
                for (int k = 0; k <= 12; k++) {
                    Vec3 p = root.lerp(tip, k / 12.0);
                    double dx = Math.max(Math.max(box.minX - p.x, 0), p.x - box.maxX);
                    double dy = Math.max(Math.max(box.minY - p.y, 0), p.y - box.maxY);
                    double dz = Math.max(Math.max(box.minZ - p.z, 0), p.z - box.maxZ);
                    reach = Math.min(reach, Math.sqrt(dx * dx + dy * dy + dz * dz) - seg.radius());
                }
                TIMELINE.info(String.format("[art %s] %s t%d stop%d d=%.2f gap=%.2f tipY=%.2f struck=%s", id, c.move.id, c.tick, c.hitstop,
                        boss.distanceTo(player), reach, tip.y - boss.getY(), c.hitIds.contains(player.getId())));
            }
            if (!boss.isArtActive()) {
                // Log what he holds and what lies around him when the art ends.
                TIMELINE.info("[art end] " + id + " main=" + boss.getMainHandItem() + " off=" + boss.getOffhandItem() + " yaw=" + boss.getYRot() + " body=" + boss.yBodyRot
                        + " near=" + boss.level().getEntitiesOfClass(Entity.class, boss.getBoundingBox().inflate(6),
                                e -> e != boss && e != player).stream()
                        .map(e -> e.getType().toShortString() + "@" + String.format("%.1f,%.1f,%.1f",
                                e.getX() - boss.getX(), e.getY() - boss.getY(), e.getZ() - boss.getZ())).toList());
                // The number of landed moves must equal blows, and health must have dropped by
                // more than 0.01.
                helper.assertTrue(landed.size() == blows, "Every blow of " + id + " must land at its own range: "
                        + landed.size() + "/" + blows + " " + landed.stream().map(m -> m.id).toList());
                helper.assertTrue(player.getHealth() < startHealth - 0.01F,
                        "The blows of " + id + " must actually hurt: " + startHealth + " -> " + player.getHealth());
                finish(helper, boss, player);
            }
        });
    }

    /** A stone floor under the arena. */
    private static void arenaFloor(GameTestHelper helper) {
        // Stone at structure-relative y 1 over x 8 to 16 and z 5 to 16, so actors spawned at y 2
        // stand on it at the positions the tests use.
        for (int x = 8; x <= 16; x++) {
            for (int z = 5; z <= 16; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 180, batch = "world_counter_parry")
    public static void a_middle_parry_can_be_countered_once_then_the_final_answer_belongs_to_the_player(GameTestHelper helper) {
        arenaFloor(helper);
        TestPlayer player = physicalPlayer(helper, new Vec3(12.0, 2.0, 10.0), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        AscendantHerobrine[] opponent = {null};
        // Stage 0 waits for CUT_1 to be parried and bounce; 1 throws a separate attack; 2 waits
        // for his single counter-parry to deflect it; 3 waits to parry CUT_3 and earn the riposte.
        int[] stage = {0}; boolean[] firstSwing = {false}, finalSwing = {false}, finalParry = {false};
        float health = player.getHealth(); float[] bossHealth = {0};
        helper.onEachTick(() -> {
            if (opponent[0] == null) {
                // The player has to land before the boss is spawned and the string begins.
                player.doTick();
                if (!player.onGround()) { helper.assertTrue(helper.getTick() < 15, "The counter-parry defender must physically land"); return; }
                AscendantHerobrine boss = boss(helper, new Vec3(12.0, 2.0, 12.0));
                boss.setNoGravity(false); boss.forcePhase(2); bossHealth[0] = boss.getHealth(); opponent[0] = boss;
                helper.assertTrue(boss.beginString(player, HerobrineMoves.CUT_1, HerobrineMoves.CUT_2),
                        "The initial attack must be a genuine unfinished string");
                return;
            }
            AscendantHerobrine boss = opponent[0]; Combatant bc = CombatEngine.get(boss), pc = CombatEngine.get(player);
            face(player, yawToward(player, boss));
            if (!firstSwing[0] && bc.move == HerobrineMoves.CUT_1 && bc.tick >= bc.move.hitFrom - 2) {
                CombatEngine.playerSwing(player); firstSwing[0] = true;
            }
            if (stage[0] == 0 && bc.move == Moves.BOUNCE && pc.lastOutcome == Combatant.Outcome.PARRIED) stage[0] = 1;
            // The follow-up is thrown once the boss is idle and the player is idle or can cancel.
            if (stage[0] == 1 && bc.move == null && (pc.move == null || CombatEngine.cancellable(pc))) {
                CombatEngine.playerSwing(player);
                helper.assertTrue(pc.attacking(), "The follow-up must be a separate player attack, not a reset hit list");
                stage[0] = 2;
            }
            if (stage[0] == 2 && boss.getCounterParryCount() == 1 && pc.lastOutcome == Combatant.Outcome.DEFLECTED) stage[0] = 3;
            if (stage[0] == 3 && !finalSwing[0] && bc.move == HerobrineMoves.CUT_3
                    && bc.tick >= bc.move.hitFrom - 2) { CombatEngine.playerSwing(player); helper.assertTrue(pc.attacking(), "The one final answer must leave time for a fresh defensive swing"); finalSwing[0] = true; }
            if (finalSwing[0] && (pc.lastOutcome == Combatant.Outcome.PARRIED || bc.move == Moves.DEFLECTED)) finalParry[0] = true;
            player.doTick();
            if (finalSwing[0] && pc.lastOutcome == Combatant.Outcome.PARRIED) finalParry[0] = true;
            // Checked every tick: he may counter-parry at most once in the exchange.
            helper.assertTrue(boss.getCounterParryCount() <= 1, "One exchange cannot grow into an endless counter-parry loop");
            if (finalParry[0] && bc.lastOutcome == Combatant.Outcome.RIPOSTE) {
                helper.assertTrue(stage[0] == 3 && boss.getCounterParryCount() == 1, "A real middle counter-parry must precede the player's final reward");
                helper.assertTrue(player.getHealth() == health && boss.getHealth() < bossHealth[0], "The final parry prevents damage and the actual riposte wounds him: player=" + health + "->" + player.getHealth() + " boss=" + bossHealth[0] + "->" + boss.getHealth());
                helper.assertTrue(!pc.riposte && pc.riposteUntil == Long.MIN_VALUE, "The earned final reward must be consumed after contact");
                finish(helper, boss, player);
            } else if (helper.getTick() >= 160) helper.assertTrue(false, "No finite counter-parry exchange: stage=" + stage[0] + " counters=" + boss.getCounterParryCount() + " finalSwing=" + finalSwing[0] + " finalParry=" + finalParry[0] + " player=" + pc.lastOutcome + " boss=" + (bc.move == null ? "idle" : bc.move.id + "@" + bc.tick) + " distance=" + boss.distanceTo(player));
        });
    }

    /**
     * Boundaries reached after the held blade has entered his hand. They run
     * one after another inside a single test.
     */
    private enum CatchBoundary { TARGET_DEATH, BOSS_DEATH, PHASE_CHANGE, DISMISS }

    /**
     * Target-death, boss-death, phase-change and dismiss exits:
     * player throw → boss catch arrives in his hand → reservation release.
     * A vanilla sword with wear and a custom name is the input; the
     * travelling blade must show the same representation, and the exit
     * must leave that same object in the player's hand.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200, batch = "world_catch_lifecycle")
    public static void vanilla_sword_throw_is_reserved_and_released_at_every_encounter_boundary(GameTestHelper helper) {
        arenaFloor(helper);
        // Per-trial state; boundary indexes CatchBoundary, and the other fields are reset before
        // the next trial begins.
        class Trial {
            int boundary;
            long started;
            TestPlayer player;
            AscendantHerobrine boss;
            ReturningBlade blade;
            ItemStack original; ItemStack expected; boolean thrown; boolean ended; long heldAt = -1; long endedAt;
        }
        Trial trial = new Trial();
        helper.onEachTick(() -> {
            // A null player marks the start of a trial: the start tick is recorded and a new
            // player spawned.
            if (trial.player == null) {
                trial.started = helper.getTick();
                trial.player = physicalPlayer(helper, new Vec3(12.0, 2.0, 9.0), 0.0F);
                ItemStack invalid = new ItemStack(Items.BLAZE_ROD, 3);
                trial.player.setItemSlot(EquipmentSlot.MAINHAND, invalid);
                // A blaze-rod stack must be rejected by the throw, left in the hand with count 3
                // and not reserved.
                helper.assertFalse(SwordThrow.throwFrom(trial.player), "The vanilla throw input must reject a non-sword");
                helper.assertTrue(trial.player.getMainHandItem() == invalid && invalid.getCount() == 3
                        && !CombatRegistry.hasReservation(trial.player.getUUID()),
                    "A rejected non-sword throw must not consume or reserve its item");
                // Use the ordinary carried-weapon throw input, not the
                // reservation primitive directly.
                trial.original = new ItemStack(trial.boundary % 2 == 0 ? Items.DIAMOND_SWORD : Items.IRON_SWORD);
                // Damage 9 and a custom name make the stack distinct; even trials use a diamond
                // sword and odd ones an iron sword.
                trial.original.setDamageValue(9);
                trial.original.set(DataComponents.CUSTOM_NAME, Component.literal("Vanilla throw original " + trial.boundary));
                // The copy is the comparison baseline; original is the reference that must end up
                // back in the hand.
                trial.expected = trial.original.copy();
                trial.player.setItemSlot(EquipmentSlot.MAINHAND, trial.original);
            }
            if (trial.player.isAlive()) trial.player.doTick();
            // The throw happens on the first tick the player is on ground; the boss is spawned 5.5
            // blocks away in his guard stance.
            if (!trial.thrown && trial.player.onGround()) {
                trial.boss = boss(helper, new Vec3(12.0, 2.0, 14.5));
                trial.boss.forcePhase(1);
                trial.boss.setNoGravity(false);
                // His guard is the receiving stance for the catch.
                helper.assertTrue(trial.boss.beginMove(HerobrineMoves.GUARD, trial.player),
                    "The catcher starts a receiving stance");
                helper.assertTrue(SwordThrow.throwFrom(trial.player),
                    "The normal throw input must accept the equipped vanilla sword");
                // A second throw must fail while the first is out, so no duplicate projectile is
                // made.
                helper.assertFalse(SwordThrow.throwFrom(trial.player),
                    "A reserved vanilla sword cannot spawn a duplicate projectile");
                trial.thrown = true;
                helper.assertTrue(CombatRegistry.hasReservation(trial.player.getUUID()),
                    "The thrown inventory weapon is reserved");
                // Exactly one ReturningBlade owned by this player must exist within 12 blocks.
                List<ReturningBlade> blades = helper.getLevel().getEntitiesOfClass(ReturningBlade.class,
                    trial.player.getBoundingBox().inflate(12.0), b -> trial.player.getUUID().equals(b.getOwnerUUID()));
                helper.assertTrue(blades.size() == 1, "One throw must create one projectile");
                trial.blade = blades.getFirst();
                helper.assertTrue(sameStack(trial.blade.getItem(), trial.expected),
                    "The moving sword must show the same vanilla item, damage and custom name as its reserved inventory original");
            }

            long now = helper.getLevel().getGameTime();
            // heldAt records the first tick the blade is in his hand; the catch count must be 1.
            if (trial.blade != null && trial.blade.isHeld() && trial.heldAt < 0) {
                trial.heldAt = now;
                helper.assertTrue(trial.boss.getCaughtBlade() == trial.blade && trial.boss.getCatchCount() == 1,
                    "The travelling blade must really reach and enter his hand");
                helper.assertTrue(CombatRegistry.hasReservation(trial.player.getUUID()),
                    "Catching must retain the outstanding reservation");
            }
            // The boundary is applied one tick after the catch.
            if (!trial.ended && trial.heldAt >= 0 && now > trial.heldAt) {
                trial.ended = true; trial.endedAt = now;
                switch (CatchBoundary.values()[trial.boundary]) {
                    case TARGET_DEATH -> trial.player.setHealth(0.0F);
                    case BOSS_DEATH -> trial.boss.kill();
                    case PHASE_CHANGE -> trial.boss.forcePhase(2);
                    case DISMISS -> trial.boss.dismiss();
                }
            }
            // Two ticks after the boundary, the blade must be gone, the reservation released, and
            // the very same stack back in the hand.
            if (trial.ended && now >= trial.endedAt + 2) {
                String boundary = CatchBoundary.values()[trial.boundary].name();
                helper.assertTrue(trial.blade.isRemoved(), boundary + " must remove the held visual projectile");
                helper.assertFalse(CombatRegistry.hasReservation(trial.player.getUUID()), boundary + " must release the weapon reservation");
                helper.assertTrue(trial.player.getMainHandItem() == trial.original
                        && sameStack(trial.original, trial.expected),
                    boundary + " must neither remove nor duplicate the original inventory stack");
                trial.boss.dismiss();
                CommandDefiance.logout(trial.player.getUUID());
                trial.player.discard();
                // Succeeds after the last CatchBoundary; otherwise the fields are cleared so the
                // next tick starts a new trial.
                if (++trial.boundary == CatchBoundary.values().length) {
                    helper.succeed();
                    return;
                }
                // Clearing player makes the next tick take the setup branch, which also resets
                // started.
                trial.player = null; trial.boss = null; trial.blade = null; trial.thrown = false; trial.ended = false; trial.heldAt = -1;
            } else {
                // Each boundary must reach its catch within a fixed tick budget
                // measured from the start of its own trial.
                helper.assertTrue(helper.getTick() - trial.started < 35,
                    "No real catch before boundary " + CatchBoundary.values()[trial.boundary]
                        + ": thrown=" + trial.thrown + " heldAt=" + trial.heldAt + " removed="
                        + (trial.blade != null && trial.blade.isRemoved()));
            }
        });
    }

    /**
     * Throw, catch and throw-back, then a return swing with a separate weapon
     * reflects the blade into him. The original weapon must end up once in
     * the inventory and the reservation must be released.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 120, batch = "world_catch_reflect")
    public static void reflected_caught_blade_hits_him_instead_of_being_caught_again(GameTestHelper helper) {
        arenaFloor(helper);
        TestPlayer player = physicalPlayer(helper, new Vec3(12.0, 2.0, 9.0), 0.0F);
        ItemStack original = new ItemStack(Items.IRON_SWORD);
        player.setItemSlot(EquipmentSlot.MAINHAND, original);
        AscendantHerobrine[] catcher = {null};
        ReturningBlade[] projectile = {null};
        // Flags latch over the flight: caught, weapon changed, swung and reflected.
        boolean[] caught = {false}; boolean[] changedWeapon = {false}; boolean[] swung = {false}; boolean[] reflected = {false};
        float health = player.getHealth(); float[] bossHealth = {0.0F};
        helper.onEachTick(() -> {
            if (catcher[0] == null) {
                player.doTick();
                if (!player.onGround()) {
                    helper.assertTrue(helper.getTick() < 15,
                        "The thrower must physically land");
                    return;
                }
                AscendantHerobrine boss = boss(helper, new Vec3(12.0, 2.0, 14.5));
                boss.forcePhase(1);
                boss.setNoGravity(false);
                catcher[0] = boss;
                bossHealth[0] = boss.getHealth();
                boss.beginMove(HerobrineMoves.GUARD, player);
                helper.assertTrue(ReturningBlade.throwPlayerWeapon(player, original),
                    "The initial player throw must start");
                List<ReturningBlade> blades = helper.getLevel().getEntitiesOfClass(ReturningBlade.class,
                    player.getBoundingBox().inflate(12.0), b -> player.getUUID().equals(b.getOwnerUUID()));
                helper.assertTrue(blades.size() == 1, "The initial throw creates exactly one blade");
                projectile[0] = blades.getFirst();
                return;
            }

            AscendantHerobrine boss = catcher[0]; ReturningBlade blade = projectile[0];
            // Keep the player facing the catcher.
            face(player, yawToward(player, boss));
            // caught latches, because the blade is held only for a while.
            caught[0] |= blade.isHeld();
            // Once the blade is held, move the original into slot 1 and hold
            // a different sword in the main hand.
            if (blade.isHeld() && !changedWeapon[0]) {
                player.getInventory().setItem(1, original);
                player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SWORD));
                changedWeapon[0] = true;
            }
            // Swing the separate weapon once the thrown-back blade comes within reach.
            if (caught[0] && !blade.isHeld() && !blade.isRemoved() && !swung[0] && blade.distanceTo(player) < 2.8F) {
                CombatEngine.playerSwing(player);
                swung[0] = true;
                helper.assertTrue(CombatEngine.get(player).attacking(),
                    "The separate weapon must start an actual return swing");
            }
            player.doTick();
            // reflected latches once the blade reports having been parried.
            reflected[0] |= blade.wasParried();
            if (reflected[0]) {
                helper.assertFalse(blade.isHeld(), "A reflected blade cannot return to a catching loop");
                helper.assertTrue(boss.getCatchCount() == 1, "He may catch this blade only before its reflection");
            }
            // Removal of the blade ends the flight; all steps must have happened, with exactly one
            // release and damage to him.
            if (blade.isRemoved()) {
                helper.assertTrue(caught[0] && swung[0] && reflected[0],
                    "The projectile must complete throw, catch, throw-back and actual swing reflection");
                helper.assertTrue(boss.getCatchReleaseCount() == 1 && boss.getHealth() < bossHealth[0],
                    "The reflected flight must hit its thrower after exactly one release");
                helper.assertTrue(player.getHealth() == health,
                    "The timed projectile reflection must prevent its damage");
                helper.assertFalse(CombatRegistry.hasReservation(player.getUUID()),
                    "Returned projectile releases the original weapon");
                helper.assertTrue(player.getInventory().getItem(1) == original && original.getCount() == 1,
                    "The original weapon survives exactly once in the inventory");
                finish(helper, boss, player);
            } else if (helper.getTick() >= 100) {
                helper.assertTrue(false, "The real returning flight did not finish: caught=" + caught[0]
                    + " released=" + boss.getCatchReleaseCount() + " swung=" + swung[0]
                    + " reflected=" + reflected[0] + " bladeDistance=" + blade.distanceTo(player));
            }
        });
    }

    /**
     * One pearl phrase releases a single fan of three pearls; each must rise,
     * fall and be consumed by exactly one warp before the final recovery.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 340, batch = "world_pearl_phrase")
    public static void pearl_phrase_releases_three_real_flights_and_consumes_each_arrival_once(GameTestHelper helper) {
        pearlArena(helper);
        TestPlayer player = physicalPlayer(helper, new Vec3(12.0, 2.0, 10.0), 0.0F);
        equipObserverArmor(player);
        AscendantHerobrine boss = boss(helper, new Vec3(12.0, 2.05, 14.5));
        boss.setNoGravity(false);
        boss.setOnGround(false);
        boss.forcePhase(2);
        ItemStack originalOffhand = new ItemStack(Items.TORCH);
        boss.setItemSlot(EquipmentSlot.OFFHAND, originalOffhand);
        // Pearls are kept by UUID in first-seen order; flight states are tracked per UUID to log
        // only changes.
        Map<UUID, AssaultPearl> observed = new LinkedHashMap<>();
        Map<UUID, String> previousFlightState = new LinkedHashMap<>();
        Set<UUID> rose = new HashSet<>(); Set<UUID> fell = new HashSet<>(); Set<UUID> consumed = new HashSet<>();
        long[] started = {-1L}; long[] recoveryAt = {-1L}; int[] previousWarps = {0};
        helper.onEachTick(() -> {
            player.doTick();
            if (started[0] < 0) {
                if (player.onGround() && boss.onGround()) {
                    helper.assertTrue(player.getArmorValue() == 20,
                        "The stationary observer wears actual survival armor");
                    helper.assertTrue(boss.forcePearlAssault(player),
                        "The open arena must admit a three-arrival assault");
                    started[0] = helper.getLevel().getGameTime();
                    return;
                }
                helper.assertTrue(helper.getTick() < 15, "Both actors must physically land before the assault");
                return;
            }

            long now = helper.getLevel().getGameTime();
            helper.assertTrue(player.isAlive(),
                "The armored observer must survive the complete phrase: health=" + player.getHealth()
                    + " warps=" + boss.getPearlWarpCount());
            observePearls(helper, boss, observed);
            for (AssaultPearl pearl : observed.values()) {
                helper.assertTrue(pearl.getAssaultId() != null, "Every real pearl belongs to one assault");
                // The state label checks consumed before removed before landed, so a consumed
                // pearl, which is also landed and removed, is labelled consumed.
                String state = pearl.isConsumed() ? "consumed"
                    : pearl.isRemoved() ? "removed" : pearl.isLanded() ? "landed" : "flying";
                // Log each pearl only when its flight state changes.
                if (!state.equals(previousFlightState.put(pearl.getUUID(), state))) {
                    TIMELINE.info("[pearl world] t={} id={} state={} pos={} velocity={} anchor={} warps={}",
                        now - started[0], pearl.getId(), state, pearl.position(), pearl.getDeltaMovement(),
                        pearl.anchor(), boss.getPearlWarpCount());
                }
                // Vertical speed above 0.001 counts as rising and below -0.001 as falling; each
                // pearl must do both.
                if (pearl.getDeltaMovement().y > 0.001) rose.add(pearl.getUUID());
                if (pearl.getDeltaMovement().y < -0.001) fell.add(pearl.getUUID());
                if (pearl.isConsumed()) {
                    consumed.add(pearl.getUUID());
                    helper.assertTrue(pearl.isLanded() && pearl.isRemoved(),
                        "An arrival consumes a landed pearl permanently");
                }
            }
            // Checked every tick: at most one cast, three launches and three distinct pearls.
            helper.assertTrue(boss.getPearlCastCount() <= 1 && boss.getPearlLaunchCount() <= 3 && observed.size() <= 3,
                "One phrase must never replay its release or create a second fan");
            if (boss.getPearlCastCount() == 1) {
                helper.assertTrue(boss.getOffhandItem() == originalOffhand && originalOffhand.getCount() == 1,
                    "Releasing the visible pearl must restore the original offhand stack without duplication");
            }
            // Every warp must be matched by a distinct consumed pearl.
            helper.assertTrue(boss.getPearlWarpCount() == consumed.size(),
                "Every warp needs a different consumed projectile: warps=" + boss.getPearlWarpCount()
                    + " uniqueConsumed=" + consumed.size());
            helper.assertTrue(boss.getPearlWarpCount() >= previousWarps[0],
                "Arrival counts cannot reset inside one phrase");
            previousWarps[0] = boss.getPearlWarpCount();
            // recoveryAt is the first tick the boss is seen in PEARL_RECOVER.
            if (CombatEngine.get(boss).move == HerobrineMoves.PEARL_RECOVER && recoveryAt[0] < 0) {
                recoveryAt[0] = now;
            }
            // When the assault ends, all counts must be final and every pearl removed.
            if (!boss.isPearlAssaultActive()) {
                helper.assertTrue(boss.getPearlCastCount() == 1 && boss.getPearlLaunchCount() == 3
                        && observed.size() == 3,
                    "A complete phrase releases exactly one fan of three distinct entities");
                helper.assertTrue(rose.size() == 3 && fell.size() == 3,
                    "All three pearls must actually rise and fall before use: rose=" + rose.size() + " fell="
                        + fell.size() + " warps=" + boss.getPearlWarpCount() + " consumed=" + consumed.size()
                        + " flights=" + previousFlightState);
                helper.assertTrue(consumed.size() == 3 && boss.getPearlWarpCount() == 3,
                    "The unobstructed arena must complete all three independent arrivals");
                helper.assertTrue(recoveryAt[0] >= 0 && now - recoveryAt[0] >= 20,
                    "The final twenty-tick recovery must run before the phrase releases control");
                helper.assertTrue(observed.values().stream().allMatch(Entity::isRemoved),
                    "No spent pearl may remain alive");
                finish(helper, boss, player);
            } else if (now - started[0] >= 310) {
                helper.assertTrue(false, "The finite pearl phrase did not finish: launched=" + observed.size()
                    + " consumed=" + consumed.size() + " boss=" + CombatEngine.get(boss).move);
            }
        });
    }

    /**
     * Saving while the temporary pearl is visible in his offhand must store
     * the original offhand item, and the source cast must carry on unchanged.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 60, batch = "world_pearl_save")
    public static void saving_during_pearl_cast_preserves_the_original_offhand_on_reload(GameTestHelper helper) {
        pearlArena(helper);
        TestPlayer player = physicalPlayer(helper, new Vec3(12.0, 2.0, 10.0), 0.0F);
        AscendantHerobrine boss = boss(helper, new Vec3(12.0, 2.05, 14.5));
        boss.setNoGravity(false);
        boss.setOnGround(false);
        boss.forcePhase(2);
        ItemStack originalOffhand = new ItemStack(Items.SHIELD);
        originalOffhand.setDamageValue(7);
        originalOffhand.set(DataComponents.CUSTOM_NAME, Component.literal("Original offhand before the pearl cast"));
        ItemStack expected = originalOffhand.copy();
        boss.setItemSlot(EquipmentSlot.OFFHAND, originalOffhand);
        boolean[] started = {false}; boolean[] savedDuringCast = {false};
        helper.onEachTick(() -> {
            player.doTick();
            if (!started[0]) {
                if (player.onGround() && boss.onGround()) {
                    helper.assertTrue(boss.forcePearlAssault(player),
                        "The cast must begin through the real assault entry point");
                    started[0] = true;
                    return;
                }
                helper.assertTrue(helper.getTick() < 15,
                    "Both actors must naturally land before saving during the cast");
                return;
            }

            Combatant c = CombatEngine.get(boss);
            // The save is taken on tick 3 or later of the cast, while the temporary pearl is in
            // the offhand.
            if (!savedDuringCast[0] && c.move == HerobrineMoves.PEARL_CAST && c.tick >= 3) {
                helper.assertTrue(boss.getPearlCastCount() == 0 && boss.getOffhandItem().is(Items.ENDER_PEARL),
                    "Save while the temporary pearl is actually visible, before the release event");
                ItemStack visiblePearl = boss.getOffhandItem();
                CompoundTag saved = boss.saveWithoutId(new CompoundTag());
                AscendantHerobrine reloaded = new AscendantHerobrine(HerobrineAscendant.HEROBRINE.get(), helper.getLevel());
                reloaded.load(saved);
                helper.assertTrue(ItemStack.isSameItemSameComponents(reloaded.getOffhandItem(), expected)
                        && reloaded.getOffhandItem().getCount() == expected.getCount(),
                    "Reload must preserve the original offhand item, damage, custom name and count, not the temporary pearl");
                helper.assertTrue(!reloaded.isPearlAssaultActive() && reloaded.getPearlLaunchCount() == 0,
                    "Loading equipment must not restart the transient assault");
                helper.assertTrue(boss.getOffhandItem() == visiblePearl && visiblePearl.is(Items.ENDER_PEARL),
                    "Serializing must leave the source boss's ongoing cast and visible item untouched");
                savedDuringCast[0] = true;
            }
            // Once the cast releases, the save must already have happened and the original offhand
            // must be back.
            if (boss.getPearlCastCount() == 1) {
                helper.assertTrue(savedDuringCast[0], "The roundtrip must have happened before the real release");
                helper.assertTrue(boss.getPearlLaunchCount() == 3 && boss.getOffhandItem() == originalOffhand
                        && ItemStack.isSameItemSameComponents(originalOffhand, expected)
                        && originalOffhand.getCount() == expected.getCount(),
                    "The source cast must continue normally and restore the same unchanged original stack");
                finish(helper, boss, player);
            }
        });
    }

    /**
     * Obstacles that appear after the pearls are released must be rechecked
     * when each pearl arrives.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 150, batch = "world_pearl_obstruction")
    public static void pearl_arrival_rechecks_obstacles_created_after_release(GameTestHelper helper) {
        pearlAbort(helper, false);
    }

    /**
     * A phase change cancels pearls still in flight so that none of them
     * teleports him afterwards.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 100, batch = "world_pearl_phase")
    public static void phase_change_cancels_flying_pearls_without_a_late_teleport(GameTestHelper helper) {
        pearlAbort(helper, true);
    }

    /**
     * Starts a pearl assault and, once all three pearls are airborne, either forces phase 1 or
     * builds a stone column at each pearl's anchor. No warp may follow, the offhand must come
     * back, and the pearls must be removed.
     */
    private static void pearlAbort(GameTestHelper helper, boolean phaseChange) {
        pearlArena(helper);
        TestPlayer player = physicalPlayer(helper, new Vec3(12, 2, 10), 0);
        equipObserverArmor(player);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2.05, 14.5));
        boss.setNoGravity(false);
        boss.setOnGround(false);
        boss.forcePhase(2);
        ItemStack originalOffhand = new ItemStack(Items.TORCH);
        boss.setItemSlot(EquipmentSlot.OFFHAND, originalOffhand);

        Map<UUID, AssaultPearl> observed = new LinkedHashMap<>();
        // started, invalidated and finished hold game times, with -1 meaning not yet.
        long[] started = {-1}, invalidated = {-1}, finished = {-1};
        helper.onEachTick(() -> {
            player.doTick();
            long now = helper.getLevel().getGameTime();
            if (started[0] < 0) {
                if (player.onGround() && boss.onGround()) {
                    helper.assertTrue(boss.forcePearlAssault(player), "The initial arrival plan must really be valid");
                    started[0] = now;
                }
                else helper.assertTrue(helper.getTick() < 15, "Both actors must land before the cancellation scenario");
                return;
            }
            observePearls(helper, boss, observed);
            // Invalidation happens on the first tick three pearls are seen, after the single cast
            // and before any warp.
            if (invalidated[0] < 0 && observed.size() == 3) {
                helper.assertTrue(boss.getPearlCastCount() == 1 && boss.getPearlWarpCount() == 0,
                        "Invalidate actual airborne pearls after the one release, before the first arrival");
                helper.assertTrue(observed.values().stream().noneMatch(AssaultPearl::isLanded),
                        "The invalidation must happen during flight");
                invalidated[0] = now;
                if (phaseChange) boss.forcePhase(1);
                else for (AssaultPearl pearl : observed.values()) {
                    // A three-block stone column at each pearl's anchor blocks its arrival.
                    BlockPos at = BlockPos.containing(pearl.anchor());
                    for (int y = 0; y < 3; y++) helper.getLevel().setBlockAndUpdate(at.above(y), Blocks.STONE.defaultBlockState());
                }
            }
            if (invalidated[0] >= 0) {
                helper.assertTrue(boss.getOffhandItem() == originalOffhand && originalOffhand.getCount() == 1,
                        "Cancelling the assault must restore the exact original offhand item");
                helper.assertTrue(boss.getPearlWarpCount() == 0 && observed.values().stream().noneMatch(AssaultPearl::isConsumed),
                        "An invalid arrival cannot consume a pearl or move the boss");
                // The boss must not be inside any block after cancellation.
                helper.assertTrue(helper.getLevel().noCollision(boss),
                        "Cancellation must not put the boss inside the new obstruction");
                if (!boss.isPearlAssaultActive() && finished[0] < 0) finished[0] = now;
                // Eight ticks after the assault ends, every pearl must be removed.
                if (finished[0] >= 0 && now - finished[0] >= 8) {
                    helper.assertTrue(observed.values().stream().allMatch(Entity::isRemoved),
                            "Cancelled flying pearls must be removed and stay unable to teleport later");
                    finish(helper, boss, player);
                    return;
                }
            }
            // The phase-change case must finish within 65 ticks of the start, the obstruction case
            // within 125.
            helper.assertTrue(now - started[0] < (phaseChange ? 65 : 125),
                    "Cancellation must finish: phase=" + phaseChange + " launched=" + observed.size()
                    + " invalidated=" + invalidated[0] + " active=" + boss.isPearlAssaultActive());
        });
    }

    /**
     * Adds every pearl the boss owns within 16 blocks, keyed by UUID and keeping the first
     * instance. Removed pearls drop out of the level query but stay in the map, which lets callers
     * check isRemoved and count consumption afterwards.
     */
    private static void observePearls(GameTestHelper helper, AscendantHerobrine boss, Map<UUID, AssaultPearl> observed) {
        for (AssaultPearl pearl : helper.getLevel().getEntitiesOfClass(AssaultPearl.class,
                boss.getBoundingBox().inflate(16), candidate -> candidate.getOwner() == boss))
            observed.putIfAbsent(pearl.getUUID(), pearl);
    }

    /**
     * Clears y 2 to 16 over the arena footprint to air so nothing blocks pearl arcs, then lays the
     * stone floor.
     */
    private static void pearlArena(GameTestHelper helper) {
        for (int x = 8; x <= 16; x++) {
            for (int z = 5; z <= 16; z++) for (int y = 2; y <= 16; y++) helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
        }
        arenaFloor(helper);
    }

    /**
     * Four netherite pieces, which callers check as armor value 20.
     */
    private static void equipObserverArmor(TestPlayer player) {
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.NETHERITE_LEGGINGS));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.NETHERITE_BOOTS));
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 320, batch = "world_rift_phrase")
    public static void rift_phrase_uses_real_flights_both_hands_and_returns_to_its_release_origin(GameTestHelper helper) {
        RiftFixture f = new RiftFixture(helper);
        // The rift phrase in its authored order; each move must appear once, in this sequence.
        String[] phrase = {"hb_rift_heavy_1", "hb_rift_heavy_2", "hb_rift_throw", "hb_rift_draw",
                "hb_rift_mark", "hb_rift_catch", "hb_rift_iai", "hb_rift_recover"};
        // lastMove is the index of the last phrase move seen; -1 before the first.
        int[] lastMove = {-1};
        long[] recoveryAt = {-1};
        float[] drawHealth = {0};
        Vec3[] releaseOrigin = {null};
        boolean[] leftHit = {false}, sawSimultaneousFlight = {false}, sawOriginalCatch = {false};
        Map<UUID, Projectile> flights = new LinkedHashMap<>();
        Set<UUID> rose = new HashSet<>(), fell = new HashSet<>();
        helper.onEachTick(() -> {
            f.player.doTick();
            if (!f.startWhenGrounded(helper)) return;
            AscendantHerobrine boss = f.boss;
            Combatant c = CombatEngine.get(boss);
            long now = helper.getLevel().getGameTime();
            observeRiftFlights(helper, boss, flights);
            for (Projectile flight : flights.values()) {
                if (flight.getDeltaMovement().y > 0.001) rose.add(flight.getUUID());
                if (flight.getDeltaMovement().y < -0.001) fell.add(flight.getUUID());
            }
            String move = c.move == null ? "idle" : c.move.id;
            // A move seen for the first time must be the next index after the last one.
            for (int i = 0; i < phrase.length; i++) if (phrase[i].equals(move) && i != lastMove[0]) {
                helper.assertTrue(i == lastMove[0] + 1, "The authored rift steps must occur once in order: "
                        + lastMove[0] + " -> " + move + " stage=" + boss.getRiftStage());
                lastMove[0] = i;
                if (i == 3) drawHealth[0] = f.player.getHealth();
                // recoveryAt is the tick the recover move started: seen at game time 500 on its
                // tick 3, it started at 497.
                if (i == 7) recoveryAt[0] = now - c.tick;
                TIMELINE.info("[rift world] t={} move={} stage={} throw={} catch={} warps={} health={} boss={} player={}",
                        now - f.startedAt, move, boss.getRiftStage(), boss.getRiftThrowCount(), boss.getRiftCatchCount(),
                        boss.getRiftWarpCount(), f.player.getHealth(), boss.position(), f.player.position());
            }
            if (move.equals("hb_rift_draw")) {
                // From one tick before the left draw's window, the offhand must hold the spare
                // diamond sword and the main hand must be empty.
                if (c.tick >= c.move.hitFrom - 1) {
                    helper.assertTrue(!c.move.rightSide && boss.getOffhandItem().is(Items.DIAMOND_SWORD)
                            && boss.getMainHandItem().isEmpty(), "The left draw must actually use the spare offhand sword while the original is airborne");
                }
                leftHit[0] |= f.player.getHealth() < drawHealth[0] && c.hitIds.contains(f.player.getId());
            }
            // The boss's projectiles are split into pearls and, by elimination, blades.
            long pearlCount = flights.values().stream().filter(p -> p instanceof AssaultPearl).count();
            long bladeCount = flights.size() - pearlCount;
            // On the first tick the throw count is 1 there must be exactly one pearl and one
            // blade.
            if (!sawSimultaneousFlight[0] && boss.getRiftThrowCount() == 1) {
                helper.assertTrue(pearlCount == 1 && bladeCount == 1, "The first release must create one real sword and one real pearl in the same world tick");
                for (Projectile blade : flights.values()) if (!(blade instanceof AssaultPearl)) {
                    helper.assertTrue(blade instanceof RiftBlade && blade instanceof ItemSupplier supplier
                            && sameStack(supplier.getItem(), f.expectedMain),
                            "The airborne blade must carry the original sword's item and components");
                }
                releaseOrigin[0] = boss.getRiftOrigin();
                helper.assertTrue(releaseOrigin[0] != null && releaseOrigin[0].distanceToSqr(boss.position()) < 0.01,
                        "The return origin must be the boss's actual first-release position");
                sawSimultaneousFlight[0] = true;
            }
            // Bounds checked every tick, so a replayed release or catch fails at once.
            helper.assertTrue(bladeCount <= 1 && pearlCount <= 2 && boss.getRiftThrowCount() <= 1
                    && boss.getRiftReturnThrowCount() <= 1 && boss.getRiftCatchCount() <= 1,
                    "The finite phrase must never replay a release or sword catch");
            // Warps must equal consumed pearls on every tick.
            long consumed = flights.values().stream().filter(p -> p instanceof AssaultPearl pearl && pearl.isConsumed()).count();
            helper.assertTrue(boss.getRiftWarpCount() == consumed,
                    "Every rift warp must consume a different physical landed pearl: warps=" + boss.getRiftWarpCount()
                    + " consumed=" + consumed);
            // On the catch, the main hand must hold the original stack and the blade entity must
            // be removed and marked received.
            if (boss.getRiftCatchCount() == 1 && !sawOriginalCatch[0]) {
                helper.assertTrue(boss.getMainHandItem() == f.main && flights.values().stream()
                        .filter(p -> p instanceof RiftBlade).allMatch(p -> p.isRemoved() && ((RiftBlade) p).isReceived()),
                        "The right hand must receive the original stack only after removing its airborne sword");
                sawOriginalCatch[0] = true;
            }
            helper.assertTrue(f.player.isAlive(), "The naturally moving armored observer must survive the phrase: "
                    + move + " warps=" + boss.getRiftWarpCount());
            // When the phrase ends, all stages, hits, warps and equipment are checked once.
            if (!boss.isRiftSwordActive()) {
                helper.assertTrue(lastMove[0] == 7 && leftHit[0] && sawSimultaneousFlight[0] && sawOriginalCatch[0],
                        "The complete phrase needs both pressure cuts, a real left hit, the catch and both finish steps: last="
                        + lastMove[0] + " leftHit=" + leftHit[0] + " stage=" + boss.getRiftStage());
                helper.assertTrue(pearlCount == 2 && bladeCount == 1 && boss.getRiftWarpCount() == 2
                        && boss.getRiftReturnThrowCount() == 1, "The two distinct pearls must deliver exactly the outward and return warps");
                for (Projectile flight : flights.values()) if (flight instanceof AssaultPearl pearl) {
                    helper.assertTrue(rose.contains(pearl.getUUID()) && fell.contains(pearl.getUUID()) && pearl.isConsumed(),
                            "Both pearls must physically rise, fall and be consumed once");
                }
                // One pearl's anchor must lie within 0.01 blocks of the saved release origin.
                helper.assertTrue(flights.values().stream().filter(p -> p instanceof AssaultPearl).map(p -> ((AssaultPearl) p).anchor())
                        .anyMatch(p -> p.distanceToSqr(releaseOrigin[0]) < 0.0001),
                        "The return pearl must target the position saved at the first release");
                // The recover move must have run at least twenty real ticks.
                helper.assertTrue(recoveryAt[0] >= 0 && now - recoveryAt[0] >= 20,
                        "The final recovery must last twenty real world ticks");
                f.assertOriginalEquipment(helper);
                helper.assertTrue(flights.values().stream().allMatch(Entity::isRemoved), "The completed phrase must leave no live projectile");
                finish(helper, boss, f.player);
            }
        });
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 300, batch = "world_rift_obstruction")
    public static void rift_return_rechecks_the_saved_origin_after_the_pearl_is_thrown(GameTestHelper helper) {
        RiftFixture f = new RiftFixture(helper);
        Map<UUID, Projectile> flights = new LinkedHashMap<>();
        long[] obstructedAt = {-1}, endedAt = {-1};
        helper.onEachTick(() -> {
            f.player.doTick();
            if (!f.startWhenGrounded(helper)) return;
            observeRiftFlights(helper, f.boss, flights);
            long now = helper.getLevel().getGameTime();
            // The origin is blocked once the return pearl has been thrown and after the first
            // warp.
            if (obstructedAt[0] < 0 && f.boss.getRiftReturnThrowCount() == 1) {
                helper.assertTrue(f.boss.getRiftWarpCount() == 1, "Block the saved origin only after the real outward warp");
                AssaultPearl returning = flights.values().stream()
                        .filter(p -> p instanceof AssaultPearl pearl
                                && pearl.anchor().distanceToSqr(f.boss.getRiftOrigin()) < 0.0001)
                        .map(p -> (AssaultPearl) p).findFirst().orElse(null);
                helper.assertTrue(returning != null && !returning.isLanded() && !returning.isConsumed(),
                        "The obstruction must be introduced after the return pearl physically exists, during its flight");
                BlockPos origin = BlockPos.containing(f.boss.getRiftOrigin());
                // A three-block stone column at the saved origin.
                for (int y = 0; y < 3; y++) helper.getLevel().setBlockAndUpdate(origin.above(y), Blocks.STONE.defaultBlockState());
                obstructedAt[0] = now;
            }
            if (obstructedAt[0] >= 0) {
                helper.assertTrue(f.boss.getRiftWarpCount() == 1, "A newly obstructed original position must never grant the return warp");
                helper.assertTrue(helper.getLevel().noCollision(f.boss), "Cancelling the return must not embed the boss in the new blocks");
                // Eight ticks after the phrase ends, all three projectiles must be removed and
                // only one pearl consumed.
                if (!f.boss.isRiftSwordActive() && endedAt[0] < 0) endedAt[0] = now;
                if (endedAt[0] >= 0 && now - endedAt[0] >= 8) {
                    f.assertOriginalEquipment(helper);
                    helper.assertTrue(flights.size() == 3 && flights.values().stream().allMatch(Entity::isRemoved),
                            "The cancelled return must clear its real sword and both pearls permanently");
                    helper.assertTrue(flights.values().stream().filter(p -> p instanceof AssaultPearl pearl && pearl.isConsumed()).count() == 1,
                            "The unsafe return pearl must remain unconsumed");
                    finish(helper, f.boss, f.player);
                }
            } else if (!f.boss.isRiftSwordActive()) helper.assertTrue(false, "The phrase ended before the real return pearl was thrown: stage="
                    + f.boss.getRiftStage() + " warps=" + f.boss.getRiftWarpCount());
        });
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 500, batch = "world_rift_equipment")
    public static void rift_temporary_equipment_survives_save_and_all_encounter_boundaries(GameTestHelper helper) {
        RiftFixture[] current = {new RiftFixture(helper)};
        // The four boundaries run in order, each with a fresh fixture.
        String[] boundaries = {"target death", "boss death", "phase change", "dismiss"};
        int[] boundary = {0};
        long[] interruptedAt = {-1};
        Map<UUID, Projectile> flights = new LinkedHashMap<>();
        helper.onEachTick(() -> {
            RiftFixture f = current[0];
            f.player.doTick();
            if (!f.startWhenGrounded(helper)) return;
            observeRiftFlights(helper, f.boss, flights);
            Combatant c = CombatEngine.get(f.boss);
            long now = helper.getLevel().getGameTime();
            // The interruption comes on tick 4 of the left draw, when the sword and first pearl
            // are in flight.
            if (interruptedAt[0] < 0 && c.move != null && c.move.id.equals("hb_rift_draw") && c.tick >= 4) {
                helper.assertTrue(f.boss.getRiftThrowCount() == 1 && f.boss.getRiftCatchCount() == 0
                        && f.boss.getRiftWarpCount() == 0 && flights.size() == 2,
                        "Interrupt while the original sword and first pearl are really airborne");
                ItemStack visibleMain = f.boss.getMainHandItem(), visibleOffhand = f.boss.getOffhandItem();
                helper.assertTrue(visibleMain.isEmpty() && visibleOffhand.is(Items.DIAMOND_SWORD),
                        "The save must occur after the spare sword replaces the original offhand");
                CompoundTag saved = f.boss.saveWithoutId(new CompoundTag());
                AscendantHerobrine reloaded = new AscendantHerobrine(HerobrineAscendant.HEROBRINE.get(), helper.getLevel());
                reloaded.load(saved);
                helper.assertTrue(sameStack(reloaded.getMainHandItem(), f.expectedMain)
                        && sameStack(reloaded.getOffhandItem(), f.expectedOffhand) && !reloaded.isRiftSwordActive(),
                        "Native NBT load must restore both original items and components, without persisting the transient phrase");
                helper.assertTrue(f.boss.getMainHandItem() == visibleMain && f.boss.getOffhandItem() == visibleOffhand,
                        "Saving must not mutate the ongoing hand arrangement");
                interruptedAt[0] = now;
                // Each trial applies its own boundary after the save round trip.
                switch (boundary[0]) {
                    case 0 -> f.player.setHealth(0);
                    case 1 -> f.boss.kill();
                    case 2 -> f.boss.forcePhase(1);
                    case 3 -> f.boss.dismiss();
                    default -> throw new IllegalStateException("Unknown boundary");
                }
            }
            // Three ticks later the phrase must be over, with no warp and every flight removed.
            if (interruptedAt[0] >= 0 && now - interruptedAt[0] >= 3) {
                helper.assertTrue(!f.boss.isRiftSwordActive() && f.boss.getRiftWarpCount() == 0,
                        boundaries[boundary[0]] + " must abort the transient phrase before any late warp");
                helper.assertTrue(flights.values().stream().allMatch(Entity::isRemoved),
                        boundaries[boundary[0]] + " must remove both original flights");
                // Phase change equips a pickaxe in the main hand, so only the offhand and the
                // untouched sword stack are checked.
                if (boundary[0] == 2) {
                    helper.assertTrue(f.boss.getMainHandItem().is(Items.DIAMOND_PICKAXE)
                            && f.boss.getOffhandItem() == f.offhand && sameStack(f.offhand, f.expectedOffhand),
                            "Phase change must deliberately equip the phase-one pickaxe after restoring the original offhand");
                    helper.assertTrue(sameStack(f.main, f.expectedMain), "The old original sword must not be consumed or rewritten");
                }
                else f.assertOriginalEquipment(helper);
                // After eight ticks the actors are removed and the next boundary begins with a
                // fresh fixture.
                if (now - interruptedAt[0] >= 8) {
                    CommandDefiance.logout(f.player.getUUID());
                    f.player.discard();
                    f.boss.dismiss();
                    if (++boundary[0] == boundaries.length) { helper.succeed(); return; }
                    current[0] = new RiftFixture(helper);
                    interruptedAt[0] = -1;
                    flights.clear();
                }
            } else if (interruptedAt[0] < 0 && !f.boss.isRiftSwordActive()) helper.assertTrue(false,
                    "The equipment scenario never reached the actual left draw: " + f.boss.getRiftStage());
        });
    }

    // ---- Rift final iai ---------------------------------------------------

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 320,
            batch = "world_rift_parry")
    public static void rift_final_iai_parry_preserves_the_earned_reaction_and_spends_one_riposte(GameTestHelper helper) {
        RiftFixture f = new RiftFixture(helper);
        f.player.getFoodData().setFoodLevel(19);
        f.player.getFoodData().setSaturation(0F);
        Map<UUID, Projectile> flights = new LinkedHashMap<>();
        boolean[] swung = {false}, parried = {false};
        float[] finalHealth = {-1F};
        String[] lastFinalState = {""};
        float bossHealth = f.boss.getHealth();

        helper.onEachTick(() -> {
            Combatant bc = CombatEngine.get(f.boss), pc = CombatEngine.get(f.player);
            boolean iai = bc.move != null && bc.move.id.equals("hb_rift_iai");
            // The player faces the boss every tick, since he warps during the phrase.
            f.player.setYRot(yawToward(f.player, f.boss));
            f.player.setYHeadRot(f.player.getYRot());
            if (iai && finalHealth[0] < 0F) finalHealth[0] = f.player.getHealth();
            // One swing, two ticks before the final iai's hit window.
            if (iai && !swung[0] && bc.tick >= bc.move.hitFrom - 2) {
                CombatEngine.playerSwing(f.player);
                swung[0] = true;
            }
            // Parry detection runs before and after the player's tick, because the outcome can
            // appear in either.
            parried[0] |= swung[0]
                    && (pc.lastOutcome == Combatant.Outcome.PARRIED || bc.move == Moves.DEFLECTED);
            f.player.doTick();
            if (!f.startWhenGrounded(helper)) return;
            observeRiftFlights(helper, f.boss, flights);
            parried[0] |= swung[0]
                    && (pc.lastOutcome == Combatant.Outcome.PARRIED || bc.move == Moves.DEFLECTED);
            if (finalHealth[0] >= 0F) {
                String state = "stage=" + f.boss.getRiftStage() + " hp=" + f.player.getHealth()
                        + " baseline=" + finalHealth[0] + " swung=" + swung[0]
                        + " parried=" + parried[0] + " player=" + pc.lastOutcome + "@" + pc.tick
                        + " boss=" + (bc.move == null ? "idle" : bc.move.id + "@" + bc.tick)
                        + " outcome=" + bc.lastOutcome;
                // Logged only when the state line changes.
                if (!state.equals(lastFinalState[0])) {
                    TIMELINE.info("[rift parry] t={} {}", helper.getLevel().getGameTime() - f.startedAt, state);
                    lastFinalState[0] = state;
                }
            }
            // Once parried, the player must take no further damage from the final iai.
            if (parried[0]) {
                helper.assertTrue(f.player.getHealth() == finalHealth[0],
                        "A perfectly turned final iai must not damage the player after the earned parry: baseline="
                                + finalHealth[0] + " current=" + f.player.getHealth()
                                + " state=" + lastFinalState[0]);
            }

            // Success when his outcome is RIPOSTE and his health has dropped.
            if (bc.lastOutcome == Combatant.Outcome.RIPOSTE && f.boss.getHealth() < bossHealth) {
                helper.assertTrue(parried[0] && swung[0] && f.boss.getRiftWarpCount() == 2,
                        "The reward must follow the final real contact after both rift warps");
                helper.assertTrue(!f.boss.isRiftSwordActive()
                                && !pc.riposte && pc.riposteUntil == Long.MIN_VALUE && pc.riposteTarget == -1,
                        "The controller must preserve and deliver the earned reward once, then leave no entitlement");
                f.assertOriginalEquipment(helper);
                helper.assertTrue(flights.size() == 3
                                && flights.values().stream().allMatch(Entity::isRemoved),
                        "The parried finale must clear the sword and pearls without restarting the phrase");
                finish(helper, f.boss, f.player);
                return;
            }
            // Gives up 280 ticks after the start.
            if (helper.getLevel().getGameTime() - f.startedAt > 280L) {
                helper.assertTrue(false, "No final rift riposte: stage=" + f.boss.getRiftStage()
                        + " swung=" + swung[0] + " parried=" + parried[0]
                        + " player=" + pc.lastOutcome + "@" + pc.tick
                        + " boss=" + (bc.move == null ? "idle" : bc.move.id + "@" + bc.tick)
                        + " warps=" + f.boss.getRiftWarpCount());
            }
        });
    }

    /**
     * An armored player holding an iron sword, and a phase-2 boss two blocks away holding a named,
     * damaged foreign sword and three named blaze rods. The copies taken before equipping are the
     * baseline; main and offhand are the references that must come back.
     */
    private static final class RiftFixture {
        final TestPlayer player;
        final AscendantHerobrine boss;
        final ItemStack main;
        final ItemStack offhand;
        final ItemStack expectedMain;
        final ItemStack expectedOffhand;
        final long createdAt;
        /**
         * -1 until startWhenGrounded forces the phrase.
         */
        long startedAt = -1L;

        RiftFixture(GameTestHelper helper) {
            this.createdAt = helper.getTick();
            pearlArena(helper);
            this.player = physicalPlayer(helper, new Vec3(12.0, 2.0, 10.0), 0F);
            equipObserverArmor(player);
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            this.boss = boss(helper, new Vec3(12.0, 2.05, 12.0));
            boss.setNoGravity(false);
            boss.setOnGround(false);
            boss.forcePhase(2);
            this.main = new ItemStack(TestItems.FOREIGN_SWORD.get());
            main.setDamageValue(9);
            main.set(DataComponents.CUSTOM_NAME, Component.literal("Rift original sword"));
            this.offhand = new ItemStack(Items.BLAZE_ROD, 3);
            offhand.set(DataComponents.CUSTOM_NAME, Component.literal("Rift original offhand"));
            this.expectedMain = main.copy();
            this.expectedOffhand = offhand.copy();
            boss.setItemSlot(EquipmentSlot.MAINHAND, main);
            boss.setItemSlot(EquipmentSlot.OFFHAND, offhand);
        }

        /**
         * Returns true once the phrase has started. Until both actors have landed it returns
         * false, and it fails the test if landing takes 15 ticks from fixture creation.
         */
        boolean startWhenGrounded(GameTestHelper helper) {
            if (startedAt >= 0L) return true;
            // Start the rift phrase only once both actors have landed.
            if (player.onGround() && boss.onGround()) {
                helper.assertTrue(boss.forceRiftSword(player, "cross"),
                        "The clear grounded arena must admit the rift phrase");
                startedAt = helper.getLevel().getGameTime();
                return true;
            }
            // The budget is measured from createdAt, so a fixture made mid-test gets its own 15
            // ticks.
            helper.assertTrue(helper.getTick() - createdAt < 15L,
                    "Rift actors must physically land before starting");
            return false;
        }

        /**
         * Both the references and their components must match the originals.
         */
        void assertOriginalEquipment(GameTestHelper helper) {
            helper.assertTrue(boss.getMainHandItem() == main
                            && boss.getOffhandItem() == offhand
                            && sameStack(main, expectedMain)
                            && sameStack(offhand, expectedOffhand),
                    "Temporary rift equipment must restore both original stack references and components");
        }
    }

    /**
     * isSameItemSameComponents ignores count, so the count is compared separately.
     */
    private static boolean sameStack(ItemStack actual, ItemStack expected) {
        return actual.getCount() == expected.getCount()
                && ItemStack.isSameItemSameComponents(actual, expected);
    }

    /**
     * Every projectile the boss owns within 24 blocks, kept by UUID so removed flights remain in
     * the map.
     */
    private static void observeRiftFlights(GameTestHelper helper, AscendantHerobrine boss,
            Map<UUID, Projectile> observed) {
        for (Projectile flight : helper.getLevel().getEntitiesOfClass(Projectile.class,
                boss.getBoundingBox().inflate(24.0), candidate -> candidate.getOwner() == boss)) {
            observed.putIfAbsent(flight.getUUID(), flight);
        }
    }

    // ---- Blade Storm ------------------------------------------------------

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 1000,
            batch = "world_blade_storm")
    public static void storm_formations_reuse_twelve_physical_swords_and_recall_hits_independently(GameTestHelper helper) {
        // Three formations run one after another with a fresh fixture each; their first planted
        // layouts must differ.
        String[] formations = {"ring", "fan", "converge"};
        int[] formation = {0}, remoteHits = {0};
        StormFixture[] current = {new StormFixture(helper)};
        Map<UUID, ArsenalBlade> observed = new LinkedHashMap<>();
        Map<UUID, Set<String>> histories = new LinkedHashMap<>();
        Map<UUID, String> previous = new LinkedHashMap<>();
        Map<UUID, Integer> plantedVisits = new LinkedHashMap<>();
        Map<UUID, Integer> recallVisits = new LinkedHashMap<>();
        Map<UUID, Vec3> firstPins = new LinkedHashMap<>();
        List<List<Vec3>> layouts = new ArrayList<>();
        Set<UUID> damageBlades = new HashSet<>();
        // lastHealth detects damage between ticks.
        float[] lastHealth = {current[0].player.getHealth()};
        boolean[] reheld = {false};
        String[] lastStage = {""};

        helper.onEachTick(() -> {
            StormFixture f = current[0];
            f.player.doTick();
            if (!f.startWhenGrounded(helper, formations[formation[0]])) return;

            // Records the blade pool and each blade's state history.
            observeStormBlades(helper, f, observed, histories);
            String stage = f.boss.getBladeStormStage();
            // Logged only when the stage changes.
            if (!stage.equals(lastStage[0])) {
                TIMELINE.info("[storm world] formation={} t={} stage={} entities={} hp={} remoteHits={}",
                        formations[formation[0]], helper.getLevel().getGameTime() - f.startedAt, stage,
                        observed.size(), f.player.getHealth(), remoteHits[0]);
                lastStage[0] = stage;
            }
            // Per-blade state changes drive the planted and recall counts.
            for (ArsenalBlade blade : observed.values()) {
                if (blade.isRemoved()) continue;
                String state = blade.getBladeState().name();
                String old = previous.put(blade.getUUID(), state);
                if (!state.equals(old)) {
                    if (state.equals("PLANTED")) {
                        plantedVisits.merge(blade.getUUID(), 1, Integer::sum);
                        firstPins.putIfAbsent(blade.getUUID(), blade.position());
                        // The floor surface is at structure-relative y 2; a planted blade must sit
                        // within 0.30 of it.
                        double floor = helper.absoluteVec(new Vec3(0, 2, 0)).y;
                        helper.assertTrue(Math.abs(blade.getY() - floor) < 0.30,
                                "A sword planted in the open arena must meet its real stone floor: index="
                                        + blade.getBladeIndex() + " y=" + blade.getY() + " floor=" + floor);
                        // The block 0.25 below the blade must have collision geometry.
                        BlockPos ground = BlockPos.containing(blade.position().add(0, -0.25, 0));
                        helper.assertTrue(!helper.getLevel().getBlockState(ground).getCollisionShape(helper.getLevel(), ground).isEmpty(),
                                "A planted sword must have physical collision geometry directly beneath its point");
                    }
                    if (state.equals("RECALL")) recallVisits.merge(blade.getUUID(), 1, Integer::sum);
                }
                // The held sword returns through recall and must be itemized
                // back into the right hand as the original stack.
                if (blade.getBladeIndex() == 0 && state.equals("HELD")
                        && recallVisits.getOrDefault(blade.getUUID(), 0) > 0) {
                    helper.assertTrue(f.boss.getMainHandItem() == f.main,
                            "The same recalled original sword must be itemized into the right hand");
                    reheld[0] = true;
                }
            }

            // A health drop caused by an ArsenalBlade is checked against the pool.
            float health = f.player.getHealth();
            if (health < lastHealth[0] - 1.0E-5F) {
                DamageSource source = f.player.getLastDamageSource();
                if (source != null && source.getDirectEntity() instanceof ArsenalBlade blade) {
                    helper.assertTrue(observed.get(blade.getUUID()) == blade && blade.getOwner() == f.boss,
                            "The damaging entity must be one of the original twelve swords");
                    Combatant bc = CombatEngine.get(f.boss);
                    // A remote hit is a RECALL-state blade hitting while the boss is not in an
                    // attack move.
                    if (blade.getBladeState().name().equals("RECALL")
                            && (bc.move == null || bc.move.kind != Move.Kind.ATTACK)) {
                        remoteHits[0]++;
                        damageBlades.add(blade.getUUID());
                    }
                }
            }
            lastHealth[0] = health;
            helper.assertTrue(f.player.isAlive(), "The armored resistance observer must survive to inspect the finite pattern");

            if (!f.boss.isBladeStormActive()) {
                // At completion: twelve blades, each first pinned, launched, planted and recalled
                // at least twice.
                helper.assertTrue(observed.size() == 12 && firstPins.size() == 12,
                        "Every formation must physically launch and ground all twelve original swords");
                for (ArsenalBlade blade : observed.values()) {
                    Set<String> history = histories.get(blade.getUUID());
                    helper.assertTrue(history.contains("LAUNCH")
                                    && plantedVisits.getOrDefault(blade.getUUID(), 0) >= 2
                                    && recallVisits.getOrDefault(blade.getUUID(), 0) >= 2,
                            "Both scatter/ground/recall cycles must reuse the same sword: index="
                                    + blade.getBladeIndex() + " history=" + history
                                    + " plants=" + plantedVisits.get(blade.getUUID())
                                    + " recalls=" + recallVisits.get(blade.getUUID()));
                    // Blades other than index 0 must also have been in ORBIT.
                    if (blade.getBladeIndex() != 0) {
                        helper.assertTrue(history.contains("ORBIT"),
                                "The eleven unheld swords must orbit as their original entities");
                    }
                }
                helper.assertTrue(remoteHits[0] >= 2 && damageBlades.size() >= 2 && reheld[0],
                        "Real recall must hit repeatedly with distinct swords while the body is not attacking, then restore the original hand: hits="
                                + remoteHits[0] + " swords=" + damageBlades.size()
                                + " heldAgain=" + reheld[0]);
                helper.assertTrue(observed.values().stream().allMatch(Entity::isRemoved),
                        "Finite completion must remove the whole transient pool");
                f.assertOriginalEquipment(helper);

                // First pin positions ordered by blade index.
                List<Vec3> layout = observed.values().stream()
                        .sorted(Comparator.comparingInt(ArsenalBlade::getBladeIndex))
                        .map(sword -> firstPins.get(sword.getUUID())).toList();
                for (List<Vec3> earlier : layouts) {
                    double difference = 0.0;
                    // Sum of squared distances over the twelve pins; above 1.0 means a different
                    // layout from each earlier formation.
                    for (int i = 0; i < 12; i++) difference += layout.get(i).distanceToSqr(earlier.get(i));
                    helper.assertTrue(difference > 1.0,
                            "Ring, fan and convergence must produce different physical ground layouts");
                }
                layouts.add(layout);
                // Cleanup before the next formation or success.
                f.clean();

                if (++formation[0] == formations.length) {
                    helper.succeed();
                    return;
                }
                // Fresh fixture and cleared maps for the next formation.
                current[0] = new StormFixture(helper);
                observed.clear(); histories.clear(); previous.clear();
                plantedVisits.clear(); recallVisits.clear(); firstPins.clear();
                remoteHits[0] = 0; damageBlades.clear(); reheld[0] = false;
                lastStage[0] = "";
                lastHealth[0] = current[0].player.getHealth();
            }
        });
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 320,
            batch = "world_storm_wall")
    public static void a_recalled_independent_sword_stops_at_a_new_world_obstruction(GameTestHelper helper) {
        StormFixture f = new StormFixture(helper);
        Map<UUID, ArsenalBlade> observed = new LinkedHashMap<>();
        Map<UUID, Set<String>> histories = new LinkedHashMap<>();
        ArsenalBlade[] watched = {null};
        // alongX chooses the wall orientation; recalled latches the RECALL state.
        boolean[] alongX = {false}, recalled = {false};
        int[] wallCoordinate = {0}, oldWallHits = {0};
        double[] originalSide = {0.0};
        long[] collisionAt = {-1L};

        helper.onEachTick(() -> {
            f.player.doTick();
            if (!f.startWhenGrounded(helper, "ring")) return;
            observeStormBlades(helper, f, observed, histories);
            // Once all twelve swords are planted, wall off the unheld sword
            // farthest from the player, halfway along its recall path.
            if (watched[0] == null && observed.size() == 12
                    && observed.values().stream().allMatch(b -> b.getBladeState() == ArsenalBlade.State.PLANTED)) {
                ArsenalBlade blade = observed.values().stream()
                        .filter(b -> b.getBladeIndex() != 0)
                        .max(Comparator.comparingDouble(b -> b.distanceToSqr(f.player)))
                        .orElseThrow();
                // The chosen blade must be more than 3.5 blocks from the player, so the wall
                // crosses a real path.
                helper.assertTrue(blade.distanceTo(f.player) > 3.5,
                        "Place the wall across a substantial actual recall path");
                Vec3 delta = blade.position().subtract(f.player.position());
                // The wall is placed across the dominant axis of the player-to-blade vector;
                // alongX true means a plane of constant x.
                alongX[0] = Math.abs(delta.x) > Math.abs(delta.z);
                BlockPos center = BlockPos.containing(blade.position().lerp(f.player.position(), 0.5));
                wallCoordinate[0] = alongX[0] ? center.getX() : center.getZ();
                // Sign of the blade's side relative to the wall block's centre plane, the
                // coordinate + 0.5; multiplying by it makes the original side positive.
                originalSide[0] = Math.signum((alongX[0] ? blade.getX() : blade.getZ())
                        - (wallCoordinate[0] + 0.5));
                int floor = (int) helper.absoluteVec(new Vec3(0, 2, 0)).y;
                // The wall is nine blocks wide and seven high, from the floor.
                for (int lateral = -4; lateral <= 4; lateral++) {
                    for (int y = floor; y <= floor + 6; y++) {
                        BlockPos at = alongX[0]
                                ? new BlockPos(wallCoordinate[0], y, center.getZ() + lateral)
                                : new BlockPos(center.getX() + lateral, y, wallCoordinate[0]);
                        helper.getLevel().setBlockAndUpdate(at, Blocks.STONE.defaultBlockState());
                    }
                }
                watched[0] = blade;
                // Only wall hits after this point count.
                oldWallHits[0] = blade.getWallHitCount();
            }

            ArsenalBlade blade = watched[0];
            if (blade != null) {
                // recalled latches once the blade enters RECALL.
                recalled[0] |= blade.getBladeState() == ArsenalBlade.State.RECALL;
                // side is the signed distance to the wall's centre plane, positive on the original
                // side. It may not fall below -0.501, since the block spans 0.5 on each side of
                // that plane.
                double side = ((alongX[0] ? blade.getX() : blade.getZ()) - (wallCoordinate[0] + 0.5))
                        * originalSide[0];
                helper.assertTrue(side >= -0.501,
                        "The same recalled sword must never move through the new solid wall");
                if (recalled[0] && blade.getWallHitCount() > oldWallHits[0]) {
                    helper.assertTrue(blade.getBladeState() == ArsenalBlade.State.PLANTED && !blade.isRemoved(),
                            "A blocked recall must stop the same live sword on actual collision geometry");
                    // The stopped blade must lie within 0.501 of the centre plane, so at the wall
                    // surface.
                    helper.assertTrue(Math.abs((alongX[0] ? blade.getX() : blade.getZ()) - (wallCoordinate[0] + 0.5)) <= 0.501,
                            "The stopped sword's tip must meet the wall surface rather than an invented destination");
                    if (collisionAt[0] < 0L) collisionAt[0] = helper.getLevel().getGameTime();
                    // The blade must stay planted six ticks after the collision.
                    if (helper.getLevel().getGameTime() - collisionAt[0] >= 6L) {
                        finish(helper, f.boss, f.player);
                        return;
                    }
                }
            }
            // Fails if the storm ends before the blocked recall is seen.
            if (!f.boss.isBladeStormActive()) {
                helper.assertTrue(false, "The obstructed recall must be observed before the pattern ends"
                        + ": selected=" + (blade != null) + " recalled=" + recalled[0]
                        + " collision=" + collisionAt[0]);
            }
        });
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 700, batch = "world_storm_lifecycle")
    public static void storm_save_and_encounter_boundaries_leave_no_weapon_pool_or_equipment_leak(GameTestHelper h) {
        // Five boundaries, run one after another with fresh fixtures.
        String[] names = { "target death", "invalid creative target", "boss death", "phase change", "dismiss" };
        StormFixture[] current = { new StormFixture(h) };
        int[] index = { 0 };
        long[] aborted = { -1L };
        Map<UUID, ArsenalBlade> observed = new LinkedHashMap<>();
        Map<UUID, Set<String>> histories = new LinkedHashMap<>();
        h.onEachTick(() -> {
            StormFixture fx = current[0];
            fx.player.doTick();
            if (!fx.startWhenGrounded(h, "ring")) return;
            observeStormBlades(h, fx, observed, histories);
            long tick = h.getLevel().getGameTime();
            // Save and abort happen once all twelve blades are planted.
            if (aborted[0] < 0L && observed.size() == 12 && observed.values().stream()
                    .allMatch(blade -> blade.getBladeState() == ArsenalBlade.State.PLANTED)) {
                h.assertTrue(fx.boss.getMainHandItem().isEmpty(), "The original hand item must really be absent while all twelve swords are planted");
                ItemStack liveMain = fx.boss.getMainHandItem();
                ItemStack liveOffhand = fx.boss.getOffhandItem();
                // The save round trip must restore the original equipment and leave the storm
                // inactive.
                CompoundTag saved = fx.boss.saveWithoutId(new CompoundTag());
                AscendantHerobrine loaded = new AscendantHerobrine(HerobrineAscendant.HEROBRINE.get(), h.getLevel());
                loaded.load(saved);
                h.assertTrue(sameStack(loaded.getMainHandItem(), fx.expectedMain)
                        && sameStack(loaded.getOffhandItem(), fx.expectedOffhand) && !loaded.isBladeStormActive(),
                        "A native NBT roundtrip must preserve original equipment and leave the transient arsenal inactive");
                h.assertTrue(fx.boss.getMainHandItem() == liveMain && fx.boss.getOffhandItem() == liveOffhand
                        && observed.values().stream().noneMatch(Entity::isRemoved),
                        "Saving must not mutate the live pool or restore a duplicate hand weapon into the active pattern");
                // Each blade is saved, loaded into a new entity and ticked once; the copy must
                // remove itself.
                for (ArsenalBlade blade : observed.values()) {
                    ArsenalBlade restored = new ArsenalBlade(HerobrineAscendant.ARSENAL_BLADE.get(), h.getLevel());
                    restored.load(blade.saveWithoutId(new CompoundTag()));
                    restored.tick();
                    h.assertTrue(restored.isRemoved(), "Saved transient swords must not survive a reload without their live pattern");
                }
                aborted[0] = tick;
                // Each index applies one boundary.
                switch (index[0]) {
                    case 0 -> fx.player.setHealth(0.0f);
                    case 1 -> fx.player.setGameMode(GameType.CREATIVE);
                    case 2 -> fx.boss.kill();
                    case 3 -> fx.boss.forcePhase(1);
                    case 4 -> fx.boss.dismiss();
                    default -> throw new IllegalStateException("Unknown storm boundary");
                }
            }
            // Three ticks later the storm must be stopped and every blade removed.
            if (aborted[0] >= 0L && tick - aborted[0] >= 3L) {
                h.assertTrue(!fx.boss.isBladeStormActive() && observed.values().stream().allMatch(Entity::isRemoved),
                        names[index[0]] + " must remove every original sword and stop the pattern");
                // Phase change equips a pickaxe, so its check differs.
                if (index[0] == 3) {
                    h.assertTrue(fx.boss.getMainHandItem().is(Items.DIAMOND_PICKAXE) && fx.boss.getOffhandItem() == fx.offhand
                            && sameStack(fx.offhand, fx.expectedOffhand),
                            "The explicit phase change equips its pickaxe after restoring the original offhand");
                    h.assertTrue(sameStack(fx.main, fx.expectedMain),
                            "Cancelling the arsenal must not consume or rewrite its old original sword");
                } else {
                    fx.assertOriginalEquipment(h);
                }
                if (tick - aborted[0] >= 8L) {
                    fx.clean();
                    if (++index[0] == names.length) { h.succeed(); return; }
                    current[0] = new StormFixture(h);
                    observed.clear();
                    histories.clear();
                    aborted[0] = -1L;
                }
            } else if (aborted[0] < 0L && !fx.boss.isBladeStormActive()) {
                h.assertTrue(false, "The lifecycle fixture must reach twelve physically planted swords before aborting");
            }
        });
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 320, batch = "world_storm_body_parry")
    public static void parrying_the_wielder_does_not_cancel_his_independent_swords(GameTestHelper h) {
        // The boss stands two blocks away so his body attacks can reach the player.
        StormFixture fx = new StormFixture(h, 2.0);
        fx.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        Map<UUID, ArsenalBlade> observed = new LinkedHashMap<>();
        Map<UUID, Set<String>> histories = new LinkedHashMap<>();
        Move[] lastMove = { null };
        int[] lastBossTick = { -1 };
        int[] recallsAtParry = { -1 };
        boolean[] swung = { false };
        long[] parryTick = { -1L };
        float[] lastHealth = { fx.player.getHealth() };
        h.onEachTick(() -> {
            Combatant boss = CombatEngine.get(fx.boss);
            Combatant player = CombatEngine.get(fx.player);
            fx.player.setYRot(yawToward(fx.player, fx.boss));
            fx.player.setYHeadRot(fx.player.getYRot());
            // swung resets when the boss move changes or its tick goes backwards, which is a
            // restart of the same move.
            if (boss.move != lastMove[0] || boss.tick < lastBossTick[0]) swung[0] = false;
            // Swing once per parryable attack, between two ticks before hitFrom and hitFrom.
            if (parryTick[0] < 0L && boss.move != null && boss.move.kind == Move.Kind.ATTACK
                    && !boss.move.stance() && boss.move.parryable
                    && boss.tick >= boss.move.hitFrom - 2 && boss.tick < boss.move.hitFrom
                    && !swung[0]) {
                CombatEngine.playerSwing(fx.player);
                swung[0] = true;
            }
            lastMove[0] = boss.move;
            lastBossTick[0] = boss.tick;
            // Parry detection before the player tick.
            if (parryTick[0] < 0L && player.lastOutcome == Combatant.Outcome.PARRIED
                    && player.lastOutcomeOther == fx.boss.getId()) {
                parryTick[0] = h.getLevel().getGameTime();
                recallsAtParry[0] = fx.boss.getBladeStormRecallCount();
            }
            fx.player.doTick();
            if (!fx.startWhenGrounded(h, "ring")) return;
            observeStormBlades(h, fx, observed, histories);
            // Parry detection after the player tick, since the outcome can arrive in either.
            if (parryTick[0] < 0L && player.lastOutcome == Combatant.Outcome.PARRIED
                    && player.lastOutcomeOther == fx.boss.getId()) {
                parryTick[0] = h.getLevel().getGameTime();
                recallsAtParry[0] = fx.boss.getBladeStormRecallCount();
            }
            // After the parry, the storm must still run all twelve blades.
            if (parryTick[0] >= 0L) {
                h.assertTrue(fx.boss.isBladeStormActive() && observed.size() == 12
                                && observed.values().stream().noneMatch(Entity::isRemoved),
                        "A real body parry must preserve every independently moving sword");
                DamageSource source = fx.player.getLastDamageSource();
                // Success when a blade from the pool damages the player after a recall that began
                // after the parry.
                if (fx.player.getHealth() < lastHealth[0] && source != null
                        && source.getDirectEntity() instanceof ArsenalBlade blade
                        && fx.boss.getBladeStormRecallCount() > recallsAtParry[0]) {
                    h.assertTrue(observed.get(blade.getUUID()) == blade,
                            "Subsequent real damage must come from the same pool that survived the body parry");
                    finish(h, fx.boss, fx.player);
                    return;
                }
            }
            lastHealth[0] = fx.player.getHealth();
            // Fails if the storm ends first.
            if (!fx.boss.isBladeStormActive()) {
                h.assertTrue(false, "The scenario must earn an actual body parry and observe later sword damage before completion: parried="
                        + parryTick[0] + " recalls=" + fx.boss.getBladeStormRecallCount() + " player=" + player.lastOutcome);
            }
        });
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 220, batch = "world_gate_volley")
    public static void gate_volley_keeps_the_original_sword_and_releases_three_real_delayed_rows(GameTestHelper h) {
        StormFixture fx = new StormFixture(h);
        Map<UUID, ArsenalBlade> observed = new LinkedHashMap<>();
        Map<UUID, Vec3> waitingPositions = new LinkedHashMap<>();
        Map<UUID, Long> launchTicks = new LinkedHashMap<>();
        Map<Long, Integer> launchesPerTick = new LinkedHashMap<>();
        Set<UUID> planted = new HashSet<>();
        boolean[] readyPool = { false };
        boolean[] bladeDamage = { false };
        float[] lastHealth = { fx.player.getHealth() };
        h.onEachTick(() -> {
            fx.player.doTick();
            if (!fx.startWhenGrounded(h, "gate")) return;
            observeStablePool(h, fx.boss, observed);
            long tick = h.getLevel().getGameTime();
            // On the first tick: twelve blades, eleven of them gates.
            if (!readyPool[0]) {
                h.assertTrue(observed.size() == 12 && observed.values().stream().filter(ArsenalBlade::isGate).count() == 11L,
                        "The gate preparation must contain eleven actual waiting swords and the held original");
                Map<Integer, Integer> rows = new TreeMap<>();
                for (ArsenalBlade blade : observed.values()) {
                    if (blade.isGate()) {
                        waitingPositions.put(blade.getUUID(), blade.position());
                        // Heights above the boss are rounded to millimetres and grouped: a blade
                        // 1.2504 above maps to key 1250.
                        rows.merge((int) Math.round((blade.getY() - fx.boss.getY()) * 1000.0), 1, Integer::sum);
                    }
                }
                // TreeMap orders rows from low to high, so the counts read 4, 4, 3 upward.
                h.assertTrue(rows.size() == 3 && new ArrayList<>(rows.values()).equals(List.of(4, 4, 3)),
                        "The eleven physical blades must occupy three distinct rows of four, four and three: " + rows);
                readyPool[0] = true;
            }
            if (fx.boss.isBladeStormActive()) {
                // While the storm runs, exactly one blade is held and it is the original main-hand
                // stack.
                long held = observed.values().stream().filter(blade -> blade.getBladeState() == ArsenalBlade.State.HELD).count();
                h.assertTrue(held == 1L && fx.boss.getMainHandItem() == fx.main,
                        "Every volley must preserve exactly one held original sword");
                for (ArsenalBlade blade : observed.values()) {
                    if (blade.getBladeIndex() == 0) {
                        h.assertTrue(blade.getBladeState() == ArsenalBlade.State.HELD && blade.getLaunchCount() == 0,
                                "The original sword must stay in the hand throughout the gate attack");
                        continue;
                    }
                    // A waiting gate blade must not move.
                    if (blade.isGate()) {
                        h.assertTrue(blade.position().distanceToSqr(waitingPositions.get(blade.getUUID())) < 1.0e-6,
                                "A waiting sword must retain its actual launch position while aiming");
                    }
                    // The first launch of each blade is recorded with its game tick.
                    if (blade.getLaunchCount() > 0 && !launchTicks.containsKey(blade.getUUID())) {
                        h.assertTrue(blade.getLaunchCount() == 1, "Each waiting object may be fired only once");
                        launchTicks.put(blade.getUUID(), tick);
                        launchesPerTick.merge(tick, 1, Integer::sum);
                    }
                    // Planted blades must have hit a wall.
                    if (blade.getBladeState() == ArsenalBlade.State.PLANTED) {
                        h.assertTrue(blade.getWallHitCount() > 0, "A fired blade must reach PLANTED through a real block collision");
                        planted.add(blade.getUUID());
                    }
                }
            }
            // Any health drop must come from a launched blade other than index 0.
            if (fx.player.getHealth() < lastHealth[0]) {
                DamageSource source = fx.player.getLastDamageSource();
                h.assertTrue(source != null && source.getDirectEntity() instanceof ArsenalBlade blade
                                && observed.get(blade.getUUID()) == blade && blade.getBladeIndex() != 0,
                        "Gate damage must be delivered by an actual fired object, not the held weapon or a body attack");
                bladeDamage[0] = true;
            }
            lastHealth[0] = fx.player.getHealth();
            h.assertTrue(fx.player.isAlive(), "The initially armored gate observer must survive without HP restoration");
            if (!fx.boss.isBladeStormActive()) {
                // Eleven launches over three ticks, four, four and three, in chronological order.
                h.assertTrue(launchTicks.size() == 11 && new ArrayList<>(launchesPerTick.values()).equals(List.of(4, 4, 3)),
                        "Three separate real release ticks must fire four, four and three of the original eleven swords: " + launchesPerTick);
                List<Long> launchTimes = new ArrayList<>(launchesPerTick.keySet());
                // The first row fires at least twelve ticks after the start and each next row
                // exactly three ticks later.
                h.assertTrue(launchTimes.get(0) - fx.startedAt >= 12
                                && launchTimes.get(1) - launchTimes.get(0) == 3
                                && launchTimes.get(2) - launchTimes.get(1) == 3,
                        "The prepared gates must wait, then release each distinct row exactly three world ticks apart");
                // Damage dealt, all eleven planted, and eleven launches.
                h.assertTrue(bladeDamage[0] && planted.size() == 11 && fx.boss.getBladeStormLaunchCount() == 11,
                        "Fired swords must deal actual damage and physically settle before cleanup: planted=" + planted.size());
                h.assertTrue(fx.boss.getBladeStormRecallCount() == 0 && observed.values().stream().allMatch(Entity::isRemoved),
                        "Gate completion must remove the original twelve objects without inventing a recall cycle");
                fx.assertOriginalEquipment(h);
                finish(h, fx.boss, fx.player);
            }
        });
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 600, batch = "world_field_pickup")
    public static void field_reaches_a_real_planted_sword_then_recalls_the_other_objects_and_restores_equipment(GameTestHelper h) {
        // Trial 0 runs to completion; trial 1 forces phase 1 right after the pickup.
        int[] trial = { 0 };
        StormFixture[] current = { new StormFixture(h) };
        Map<UUID, ArsenalBlade> observed = new LinkedHashMap<>();
        Map<UUID, Vec3> pins = new LinkedHashMap<>();
        UUID[] picked = { null };
        Vec3[] previousBoss = { null };
        String[] previousStage = { "" };
        long[] aborted = { -1L };
        boolean[] recallDamage = { false };
        boolean[] approached = { false };
        float[] lastHealth = { current[0].player.getHealth() };
        h.onEachTick(() -> {
            StormFixture fx = current[0];
            fx.player.doTick();
            if (!fx.startWhenGrounded(h, "field")) return;
            observeStablePool(h, fx.boss, observed);
            Combatant combat = CombatEngine.get(fx.boss);
            String stage = fx.boss.getBladeStormStage();
            long tick = h.getLevel().getGameTime();
            // approached latches once the FIELD_APPROACH stage is seen.
            if (stage.equals("FIELD_APPROACH")) approached[0] = true;
            // Consecutive boss positions during the approach and pickup may differ by at most 0.5
            // blocks horizontally.
            if (previousStage[0].equals("FIELD_APPROACH") && (stage.equals("FIELD_APPROACH") || stage.equals("FIELD_PICKUP"))) {
                h.assertTrue(fx.boss.position().subtract(previousBoss[0]).horizontalDistance() <= 0.50,
                        "Reaching the planted sword must use bounded physical steps, not a teleport");
            }
            previousBoss[0] = fx.boss.position();
            previousStage[0] = stage;
            for (ArsenalBlade blade : observed.values()) {
                // First position of each planted blade.
                if (blade.getBladeState() == ArsenalBlade.State.PLANTED) {
                    h.assertTrue(blade.getPlantCount() > 0 && blade.getWallHitCount() > 0,
                            "The field sword must actually strike terrain before it can be picked up");
                    pins.putIfAbsent(blade.getUUID(), blade.position());
                }
                // A planted blade that becomes HELD must do so during hb_anime_field_pickup on
                // tick 8 or later.
                if (picked[0] == null && pins.containsKey(blade.getUUID()) && blade.getBladeState() == ArsenalBlade.State.HELD) {
                    h.assertTrue(approached[0] && combat.move != null
                                    && combat.move.id.equals("hb_anime_field_pickup") && combat.tick >= 8,
                            "The same planted entity must reach HELD during the authored ground pickup");
                    // The sword tip at sample 8 must lie within 0.30 of the pin.
                    Vector3f local = Rig.striker(combat.move.sample(8.0f), Rig.HEROBRINE, Striker.WEAPON,
                            true, combat.facing, 1.0f).tip();
                    Vec3 tip = fx.boss.position().add(local.x, local.y, local.z);
                    h.assertTrue(tip.distanceTo(pins.get(blade.getUUID())) <= 0.30,
                            "The actual pickup pose must reach the previously planted sword before it changes ownership");
                    h.assertTrue(sameStack(fx.boss.getMainHandItem(), blade.getItem()) && fx.boss.getBladeStormCatchCount() == 1,
                            "The hand must display the picked object's real item/components exactly once");
                    picked[0] = blade.getUUID();
                    // A save round trip must restore the original equipment while the live hand
                    // keeps its item.
                    ItemStack visible = fx.boss.getMainHandItem();
                    CompoundTag saved = fx.boss.saveWithoutId(new CompoundTag());
                    AscendantHerobrine reloaded = new AscendantHerobrine(HerobrineAscendant.HEROBRINE.get(), h.getLevel());
                    reloaded.load(saved);
                    h.assertTrue(sameStack(reloaded.getMainHandItem(), fx.expectedMain)
                                    && sameStack(reloaded.getOffhandItem(), fx.expectedOffhand)
                                    && !reloaded.isBladeStormActive() && fx.boss.getMainHandItem() == visible,
                            "Saving after a physical pickup must preserve original persistent gear without changing the ongoing held item");
                    // In trial 1 the phase change is applied immediately.
                    if (trial[0] == 1) {
                        aborted[0] = tick;
                        fx.boss.forcePhase(1);
                    }
                    break;
                }
            }
            if (fx.boss.isBladeStormActive() && picked[0] != null) {
                h.assertTrue(observed.values().stream().filter(blade -> blade.getBladeState() == ArsenalBlade.State.HELD).count() == 1L
                                && observed.get(picked[0]).getBladeState() == ArsenalBlade.State.HELD,
                        "Only the picked object becomes the held weapon while the other eleven remain independent");
            }
            // Damage from a recalled blade other than the picked one marks recall damage.
            if (fx.player.getHealth() < lastHealth[0]) {
                DamageSource source = fx.player.getLastDamageSource();
                if (picked[0] != null && source != null && source.getDirectEntity() instanceof ArsenalBlade blade
                        && observed.get(blade.getUUID()) == blade && !blade.getUUID().equals(picked[0])
                        && blade.getRecallCount() > 0) {
                    recallDamage[0] = true;
                }
            }
            lastHealth[0] = fx.player.getHealth();
            h.assertTrue(fx.player.isAlive(), "The initially armored field observer must survive without HP restoration");
            // Trial 0 checks at completion; trial 1 checks three ticks after the abort.
            if (!fx.boss.isBladeStormActive() && (trial[0] == 0 || tick - aborted[0] >= 3L)) {
                h.assertTrue(picked[0] != null && observed.size() == 12
                                && observed.values().stream().allMatch(Entity::isRemoved),
                        "Both normal completion and interruption must clear the same pool after an actual pickup");
                if (trial[0] == 0) {
                    // Twelve pins and launches, eleven recalls, and recall damage.
                    h.assertTrue(pins.size() == 12 && fx.boss.getBladeStormLaunchCount() == 12
                                    && fx.boss.getBladeStormRecallCount() == 11 && recallDamage[0],
                            "The twelve planted objects must yield one held sword and eleven damaging recalls: pins="
                                    + pins.size() + " launches=" + fx.boss.getBladeStormLaunchCount()
                                    + " recalls=" + fx.boss.getBladeStormRecallCount());
                    fx.assertOriginalEquipment(h);
                } else {
                    h.assertTrue(fx.boss.getMainHandItem().is(Items.DIAMOND_PICKAXE) && fx.boss.getOffhandItem() == fx.offhand
                                    && sameStack(fx.main, fx.expectedMain) && sameStack(fx.offhand, fx.expectedOffhand),
                            "A phase change after pickup must preserve both original stacks before equipping the phase-one pickaxe");
                }
                fx.clean();
                if (++trial[0] == 2) { h.succeed(); return; }
                current[0] = new StormFixture(h);
                observed.clear();
                pins.clear();
                picked[0] = null;
                previousBoss[0] = null;
                previousStage[0] = "";
                aborted[0] = -1L;
                approached[0] = false;
                recallDamage[0] = false;
                lastHealth[0] = current[0].player.getHealth();
            }
        });
    }

    /**
     * Records the boss's blades within 48 blocks by UUID, failing if there are more than twelve or
     * if a UUID changes object.
     */
    private static void observeStablePool(GameTestHelper h, AscendantHerobrine boss, Map<UUID, ArsenalBlade> observed) {
        List<ArsenalBlade> visible = h.getLevel().getEntitiesOfClass(ArsenalBlade.class, boss.getBoundingBox().inflate(48.0),
                blade -> blade.getOwner() == boss);
        // Checked on each tick's query.
        h.assertTrue(visible.size() <= 12, "An independent sword phrase must never create a thirteenth object");
        for (ArsenalBlade blade : visible) {
            ArsenalBlade previous = observed.putIfAbsent(blade.getUUID(), blade);
            h.assertTrue(previous == null || previous == blade, "A sword must keep its entity identity through every state");
        }
        h.assertTrue(observed.size() <= 12, "State changes must not replace removed swords with new UUIDs");
    }

    /** Drives all authored anime phrases in one GameTest. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 5000,
            batch = "world_anime_phrases")
    public static void authored_anime_phrases_land_every_cut_and_restore_the_original_hands(GameTestHelper helper) {
        // Four named styles followed by the sword phrases; the fixture changes per style.
        String[] styles = allAnimeStyles();
        int[] style = {0}, lastIndex = {-1};
        AnimeFixture[] current = {new AnimeFixture(helper)};
        Set<String> damagedBy = new HashSet<>();
        long[] previousContactAt = {-1L};
        FootObservation[] previousFeet = {null};
        int[] worldFootSamples = {0};
        // Collects interpolation errors over all sword phrases.
        WorldFeetAudit interpolation = new WorldFeetAudit();
        List<String> contactFailures = new ArrayList<>();
        List<String> contactFailureIds = new ArrayList<>();
        float[] previousHealth = {current[0].player.getHealth()};
        helper.onEachTick(() -> {
            AnimeFixture f = current[0];
            f.player.doTick();
            if (!f.startWhenGrounded(helper, styles[style[0]])) return;
            String[] phrase = animePhrase(styles[style[0]]);
            Combatant c = CombatEngine.get(f.boss);
            // Only sword phrases with footwork state are audited.
            if (HerobrineSwordPhrases.contains(styles[style[0]]) && c.move != null && c.footwork != null) {
                previousFeet[0] = observeWorldFeet(helper, f.boss, c, previousFeet[0], interpolation);
                worldFootSamples[0]++;
            }
            String move = c.move == null ? "idle" : c.move.id;
            // During battou and sword phrases the original diamond sword must be in the main hand
            // and the offhand empty.
            if ((styles[style[0]].equals("battou") || HerobrineSwordPhrases.contains(styles[style[0]]))
                    && f.boss.brain().isAnimeAssaultActive()) {
                helper.assertTrue(f.boss.getMainHandItem() == f.main && f.main.is(Items.DIAMOND_SWORD)
                                && f.boss.getOffhandItem().isEmpty(),
                        "The entire extended phrase must keep its original vanilla sword visible with an empty supporting hand");
            }
            // During battou's pass after the hit window, and its turn, the boss must stay at least
            // 0.70 blocks away horizontally.
            if (styles[style[0]].equals("battou") && c.move != null
                    && ((c.move == HerobrineBattouMoves.PASS && c.tick > c.move.hitTo)
                            || c.move == HerobrineBattouMoves.TURN)) {
                double horizontalClearance = f.boss.position().subtract(f.player.position()).horizontalDistance();
                helper.assertTrue(horizontalClearance >= 0.70D,
                        "The passing cut and turn must stay outside the player's body rather than drive the camera inside the boss: "
                                + move + "@" + c.tick + " horizontal clearance=" + horizontalClearance);
            }
            // Each phrase move must appear once, in order.
            for (int i = 0; i < phrase.length; i++) if (phrase[i].equals(move) && i != lastIndex[0]) {
                helper.assertTrue(i == lastIndex[0] + 1, styles[style[0]] + " must execute each authored action once in order: " + lastIndex[0] + " -> " + move);
                lastIndex[0] = i;
                TIMELINE.info("[anime {}] t={} move={} hp={} distance={}", styles[style[0]],
                        helper.getLevel().getGameTime() - f.startedAt, move,
                        f.player.getHealth(), f.boss.distanceTo(f.player));
            }
            // Any health drop must come from a boss contact in an attack move that lists the
            // player.
            if (f.player.getHealth() < previousHealth[0]) {
                DamageSource source = f.player.getLastDamageSource();
                helper.assertTrue(source != null && source.getDirectEntity() == f.boss
                                && source.getEntity() == f.boss && c.move != null
                                && c.move.kind == Move.Kind.ATTACK
                                && c.hitIds.contains(f.player.getId()),
                        "Phrase damage must come from an actual ordinary weapon contact: " + move);
                damagedBy.add(move);
                if (HerobrineSwordPhrases.contains(styles[style[0]])) {
                    long at = helper.getLevel().getGameTime();
                    // Contact gaps are checked in real server ticks: 2 to 4.
                    if (previousContactAt[0] >= 0L) {
                        long gap = at - previousContactAt[0];
                        if (gap < 2L || gap > 4L) {
                            contactFailures.add("Clean rapid contacts must remain 2-4 actual server ticks apart: " + move + " gap=" + gap);
                            contactFailureIds.add(move + ":gap=" + gap);
                        }
                    }
                    previousContactAt[0] = at;
                }
                // The left crossing hit must use the offhand iron sword.
                if (move.equals("hb_three_cross_left")) helper.assertTrue(c.move.striker
                        == Striker.WEAPON && !c.move.rightSide
                        && f.boss.getOffhandItem().is(Items.IRON_SWORD) && f.boss.getMainHandItem() == f.main,
                        "The crossing left hit must use a real offhand sword while preserving the original main sword");
                if (move.startsWith("hb_battou_") || HerobrineSwordPhrases.contains(styles[style[0]])) {
                    helper.assertTrue(c.move.striker == Striker.WEAPON
                                    && c.move.rightSide && f.boss.getOffhandItem().isEmpty()
                                    && f.boss.getMainHandItem() == f.main && f.main.is(Items.DIAMOND_SWORD),
                            "Battou and Kimetsu cuts must use the visible original vanilla main-hand sword and no offhand prop");
                }
                TIMELINE.info("[anime {}] contact={} hp={}->{}", styles[style[0]], move, previousHealth[0], f.player.getHealth());
            }
            previousHealth[0] = f.player.getHealth();
            helper.assertTrue(f.player.isAlive(), "The initially armored observer must survive without health restoration");
            long age = helper.getLevel().getGameTime() - f.startedAt;
            // Lifetime: sum of cancelFrom plus 96, or 150 for the other styles.
            int lifetime = HerobrineSwordPhrases.contains(styles[style[0]])
                    ? HerobrineSwordPhrases.phrase(styles[style[0]]).stream()
                            .mapToInt(m -> m.cancelFrom).sum() + 96
                    : styles[style[0]].equals("battou")
                    ? HerobrineBattouMoves.phrase().stream().mapToInt(m -> m.cancelFrom).sum() + 96 : 150;
            helper.assertTrue(age <= lifetime, styles[style[0]]
                    + " must finish within its finite lifetime: " + move);
            // When the assault ends: the feet audit, final index and transitions, and every
            // hitting move landed.
            if (!f.boss.brain().isAnimeAssaultActive()) {
                if (HerobrineSwordPhrases.contains(styles[style[0]])) {
                    // Foot samples must be at least the phrase duration minus 2.
                    helper.assertTrue(worldFootSamples[0] >= HerobrineSwordPhrases.phrase(
                                        styles[style[0]]).stream().mapToInt(m -> m.cancelFrom).sum() - 2,
                            "Every Kimetsu phrase must exercise tick-owned world foot contacts: " + styles[style[0]]);
                    helper.assertTrue(c.footwork == null,
                            "Completed phrases must release their world foot anchors");
                    interpolation.finishPhrase(styles[style[0]]);
                }
                helper.assertTrue(lastIndex[0] == phrase.length - 1
                        && f.boss.brain().getAnimeTransitions() == phrase.length - 1,
                        styles[style[0]] + " must reach its final recovery before leaving the controller");
                // Missing contacts are collected rather than failed at once.
                for (String id : phrase) if (Moves.byId(id).hitFrom >= 0
                        && !damagedBy.contains(id)) {
                    contactFailures.add(styles[style[0]]
                            + " must land every distinct authored blade contact, including its final return: missing=" + id + " observed=" + damagedBy);
                    contactFailureIds.add(id + ":missing");
                }
                f.assertOriginalEquipment(helper);
                f.cleanup();
                // After the last style, failures are logged and asserted together.
                if (++style[0] == styles.length) {
                    for (String failure : contactFailures) TIMELINE.error("[anime contact failure] {}", failure);
                    String failureSummary = String.join(", ", contactFailureIds);
                    // The summary is truncated to 780 characters.
                    if (failureSummary.length() > 780) failureSummary = failureSummary.substring(0, 780) + "...";
                    helper.assertTrue(contactFailures.isEmpty(), "Sword contacts failed (" + contactFailures.size() + "): " + failureSummary);
                    interpolation.assertAll(helper);
                    helper.succeed();
                    return;
                }
                current[0] = new AnimeFixture(helper);
                // Sword phrases start the boss at z 12.5.
                if (HerobrineSwordPhrases.contains(styles[style[0]]))
                    current[0].boss.setPos(helper.absoluteVec(new Vec3(12.0D, 2.05D, 12.5D)));
                lastIndex[0] = -1;
                damagedBy.clear();
                previousHealth[0] = current[0].player.getHealth();
                previousContactAt[0] = -1L;
                previousFeet[0] = null;
                worldFootSamples[0] = 0;
            }
        });
    }

    /** Foot state seen on one tick, used to check that supporting feet stay planted. */
    private record FootObservation(CombatFootwork.State state,
            long stamp, int support, int releases, Vec3 right, Vec3 left) {}

    /** Tracks the worst interpolated support-sole error per phrase and overall. */
    private static final class WorldFeetAudit {
        /**
         * The 0.0012-block threshold for sole interpolation, also used for the sole contact check.
         */
        private static final double LIMIT = 0.0012D;
        private double worst;
        private double phraseWorst;
        private String worstContext = "none";
        private String phraseContext = "none";
        private int samples;
        private int phraseSamples;
        private int failingSamples;

        /**
         * A non-finite error is counted as infinity, so it always exceeds the limit.
         */
        void observe(double measured, String context) {
            double error = Double.isFinite(measured) ? measured : Double.POSITIVE_INFINITY;
            samples++;
            phraseSamples++;
            if (error > LIMIT) failingSamples++;
            if (error > worst) { worst = error; worstContext = context; }
            if (error > phraseWorst) { phraseWorst = error; phraseContext = context; }
        }

        /**
         * Logs the phrase's worst error and resets the per-phrase counters.
         */
        void finishPhrase(String style) {
            if (phraseWorst > LIMIT) {
                TIMELINE.warn("[anime feet {}] samples={} maxError={} limit={} worst={}",
                        style, phraseSamples, phraseWorst, LIMIT, phraseContext);
            } else {
                TIMELINE.info("[anime feet {}] samples={} maxError={} limit={} worst={}",
                        style, phraseSamples, phraseWorst, LIMIT, phraseContext);
            }
            phraseWorst = 0.0D;
            phraseSamples = 0;
            phraseContext = "none";
        }

        /**
         * Fails if no samples were taken or any error exceeded the limit.
         */
        void assertAll(GameTestHelper helper) {
            helper.assertTrue(samples > 0 && worst <= LIMIT,
                    "Every interpolated visible support sole must reach its snapshot contact: maxError="
                            + worst + " limit=" + LIMIT + " failingSamples=" + failingSamples
                            + "/" + samples + " worst=" + worstContext);
        }
    }

    /** Value copy of the foot state, compared to detect mutation by queries and render samples. */
    private record FootSnapshot(Vec3 right, Vec3 left, Vec3 previousRight, Vec3 previousLeft,
            Vec3 origin, Vec3 previousOrigin, float rightToe, float leftToe, float previousRightToe,
            float previousLeftToe, float facing, float previousFacing, float clock,
            float previousClock, float receivedAt, float supportAt, int support,
            int previousSupport, int releases, int moveNet, int previousMoveNet, long stamp) {
        /**
         * Copies every foot field so equality shows that nothing changed.
         */
        static FootSnapshot capture(CombatFootwork.State feet) {
            return new FootSnapshot(feet.right, feet.left, feet.previousRight, feet.previousLeft,
                    feet.origin, feet.previousOrigin, feet.rightToe, feet.leftToe,
                    feet.previousRightToe, feet.previousLeftToe, feet.facing, feet.previousFacing,
                    feet.clock, feet.previousClock, feet.receivedAt, feet.supportAt, feet.support,
                    feet.previousSupport, feet.releases, feet.moveNet, feet.previousMoveNet, feet.stamp);
        }
    }

    /** Checks world foot contacts, contact placement and render interpolation for the current tick. */
    private static FootObservation observeWorldFeet(GameTestHelper helper, AscendantHerobrine boss,
            Combatant combat, FootObservation before, WorldFeetAudit interpolation) {
        CombatFootwork.State feet = combat.footwork;
        String where = combat.move.id + "@" + combat.tick;
        // At least one foot must support.
        helper.assertTrue(feet.support != 0,
                "Grounded world footwork cannot release both feet: " + where);
        // When the same state advanced, a foot supporting on both ticks must not move.
        if (before != null && before.state == feet && feet.stamp > before.stamp) {
            // Bit 1 is the right foot and bit 2 the left.
            if ((before.support & feet.support & 1) != 0)
                helper.assertTrue(before.right.distanceTo(feet.right) < 1.0E-6D,
                        "A continuously supporting right foot must stay at its world contact: "
                                + where + " delta=" + before.right.distanceTo(feet.right)
                                + " support=" + before.support + "->" + feet.support
                                + " releases=" + before.releases + "->" + feet.releases);
            if ((before.support & feet.support & 2) != 0)
                helper.assertTrue(before.left.distanceTo(feet.left) < 1.0E-6D,
                        "A continuously supporting left foot must stay at its world contact: "
                                + where + " delta=" + before.left.distanceTo(feet.left)
                                + " support=" + before.support + "->" + feet.support
                                + " releases=" + before.releases + "->" + feet.releases);
        }
        // A snapshot before the queries detects any mutation.
        FootSnapshot stateBefore = FootSnapshot.capture(feet);
        Move moveBefore = combat.move;
        int tickBefore = combat.tick, hitstopBefore = combat.hitstop;
        float facingBefore = combat.facing;
        // Authored and placed poses.
        Pose authored = combat.move.sample(combat.tick);
        Pose placed = CombatEngine.poseAt(
                boss, combat.move, combat.tick);
        float[] expected = authored.pack();
        float[] actual = placed.pack();
        // Channels 20 to 23 and 30 upward may differ; all others must be equal.
        for (int channel = 0; channel < Pose.CHANNELS; channel++) {
            if (channel == 20 || channel == 21 || channel == 22 || channel == 23
                    || channel >= 30) continue;
            helper.assertTrue(expected[channel] == actual[channel],
                    "Contact placement must not rewrite pelvis, torso or weapon acting: "
                            + where + " channel=" + channel);
        }
        // Upper-body bones must not move.
        Vector3f[] originalRig = Rig.skeleton(authored, Rig.HEROBRINE, combat.facing, 1.0F);
        Vector3f[] placedRig = Rig.skeleton(placed, Rig.HEROBRINE, combat.facing, 1.0F);
        for (int bone : new int[] {0, 1, 2, 3, 4, 6, 7})
            helper.assertTrue(originalRig[bone].distance(placedRig[bone]) < 1.0E-4F,
                    "Foot reach protection cannot silently displace the actual upper-body rig: "
                            + where + " bone=" + Rig.BONES[bone]);
        // The blade frame of both hands must be kept.
        for (boolean right : new boolean[] {true, false}) {
            Rig.BladeFrame beforeBlade = Rig.bladeFrame(authored, Rig.HEROBRINE, right, combat.facing, 1.0F);
            Rig.BladeFrame placedBlade = Rig.bladeFrame(placed, Rig.HEROBRINE, right, combat.facing, 1.0F);
            helper.assertTrue(beforeBlade.root().distance(placedBlade.root()) < 1.0E-4F
                            && beforeBlade.tip().distance(placedBlade.tip()) < 1.0E-4F
                            && beforeBlade.edge().dot(placedBlade.edge()) > 0.99999F,
                    "World foot locking must preserve the visible and damaging sword curve: "
                            + where + " right=" + right);
        }
        // Three poses at eighth-tick offsets must be finite.
        for (int n = 0; n < 3; n++) {
            Pose sampled = CombatEngine.poseAt(
                    boss, combat.move, combat.tick + 0.125F * n);
            for (float value : sampled.pack())
                helper.assertTrue(Float.isFinite(value),
                        "World foot pose must remain finite: " + where);
        }
        // The interpolation error at 33 alphas from 0 to 1.
        for (int sample = 0; sample <= 32; sample++) {
            float alpha = sample / 32F;
            double error = CombatFootwork
                    .snapshotSupportError(feet, combat.move, alpha);
            interpolation.observe(error, where + " alpha=" + alpha + " error=" + error
                    + " clock=" + feet.previousClock + "->" + feet.clock
                    + " support=" + feet.previousSupport + "->" + feet.support
                    + " move=" + feet.previousMoveNet + "->" + feet.moveNet);
        }
        // The queries must not mutate the state or the combat fields.
        helper.assertTrue(combat.footwork == feet && FootSnapshot.capture(feet).equals(stateBefore)
                        && combat.move == moveBefore && combat.tick == tickBefore
                        && combat.hitstop == hitstopBefore && combat.facing == facingBefore,
                "Server hit queries and render samples must not advance or release a planted foot: " + where);
        // A supporting sole must lie within the limit of its saved contact.
        for (boolean right : new boolean[] {true, false}) {
            if ((feet.support & (right ? 1 : 2)) != 0) {
                Vector3f sole = Rig.footFrame(placed, Rig.HEROBRINE, right, combat.facing)
                        .transformPosition(new Vector3f(0F, 0.125F, 0F));
                Vec3 world = boss.position().add(sole.x, sole.y, sole.z);
                Vec3 held = right ? feet.right : feet.left;
                helper.assertTrue(world.distanceTo(held) < WorldFeetAudit.LIMIT,
                        "The visible support sole must reach its saved world contact, not silently slide through an IK clamp: "
                                + where + " right=" + right + " error=" + world.distanceTo(held));
            }
        }
        // Returns the observation for the next tick.
        return new FootObservation(feet, feet.stamp, feet.support, feet.releases, feet.right, feet.left);
    }

    /** Interrupts every anime style at each encounter boundary and checks that the original hands survive. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 2400,
            batch = "world_anime_equipment")
    public static void anime_temporary_hands_survive_save_and_restore_on_encounter_interruptions(GameTestHelper helper) {
        // Three boundaries crossed with every style.
        String[] styles = allAnimeStyles();
        // Boundary names.
        String[] boundaries = {"phase change", "boss death", "target death"};
        int[] trial = {0};
        long[] interruptedAt = {-1L};
        AnimeFixture[] current = {new AnimeFixture(helper)};
        helper.onEachTick(() -> {
            AnimeFixture f = current[0];
            if (f.player.isAlive()) f.player.doTick();
            int index = trial[0];
            // The trial index divided by 3 gives the style and the remainder the boundary: trial 7
            // is style 2, three, and boundary 1, boss death.
            String style = styles[index / boundaries.length];
            int boundary = index % boundaries.length;
            if (!f.startWhenGrounded(helper, style)) return;
            long now = helper.getLevel().getGameTime();
            Combatant c = CombatEngine.get(f.boss);
            // Interruption on tick 3 of the phrase's first move.
            if (interruptedAt[0] < 0L && c.move != null
                    && c.move.id.equals(animePhrase(style)[0]) && c.tick >= 3) {
                ItemStack visibleMain = f.boss.getMainHandItem();
                ItemStack visibleOff = f.boss.getOffhandItem();
                // Battou and sword phrases show a diamond sword instead of the foreign original.
                boolean vanillaSubstitution = style.equals("battou")
                        || HerobrineSwordPhrases.contains(style);
                // The visible hands are checked by style.
                helper.assertTrue((vanillaSubstitution
                                ? visibleMain != f.main && visibleMain.is(Items.DIAMOND_SWORD)
                                        && f.main.is(TestItems.FOREIGN_SWORD.get())
                                : visibleMain == f.main)
                                && (style.equals("three")
                                        ? visibleOff.is(Items.IRON_SWORD) : visibleOff.isEmpty()),
                        "Save and interruption must observe the real hand arrangement, including battou replacing a legacy sword with vanilla");
                // The originals must not change.
                helper.assertTrue(sameStack(f.main, f.expectedMain)
                                && sameStack(f.off, f.expectedOff),
                        "Temporarily showing a vanilla sword must not mutate either original item or its custom components");

                // Round-trip the boss through NBT mid-phrase: the reload must hold only the
                // original equipment, while the live boss keeps its phrase untouched.
                CompoundTag saved = f.boss.saveWithoutId(new CompoundTag());
                AscendantHerobrine reloaded = new AscendantHerobrine(
                        HerobrineAscendant.HEROBRINE.get(), helper.getLevel());
                reloaded.load(saved);
                helper.assertTrue(sameStack(reloaded.getMainHandItem(), f.expectedMain)
                                && sameStack(reloaded.getOffhandItem(), f.expectedOff)
                                && !reloaded.brain().isAnimeAssaultActive(),
                        "NBT round-trip must preserve original equipment without persisting the temporary phrase: " + style);
                helper.assertTrue(f.boss.getMainHandItem() == visibleMain
                                && f.boss.getOffhandItem() == visibleOff
                                && f.boss.brain().isAnimeAssaultActive(),
                        "Saving must not mutate or end the ongoing phrase");
                // The boundary is applied.
                interruptedAt[0] = now;
                switch (boundary) {
                    case 0 -> f.boss.forcePhase(1);
                    case 1 -> f.boss.kill();
                    case 2 -> f.player.setHealth(0.0F);
                    default -> throw new IllegalStateException("Unknown anime boundary");
                }
            }
            // Three ticks later the assault must be over.
            if (interruptedAt[0] >= 0L && now - interruptedAt[0] >= 3L) {
                helper.assertTrue(!f.boss.brain().isAnimeAssaultActive(),
                        style + " must stop after " + boundaries[boundary]);
                // No phrase move may still run.
                helper.assertTrue(c.move == null
                                || !Arrays.asList(animePhrase(style)).contains(c.move.id),
                        "An interrupted phrase must not leave a temporary attack running");
                if (HerobrineSwordPhrases.contains(style)) {
                    helper.assertTrue(c.footwork == null,
                            "Encounter interruption must clear the old world foot anchors: " + style);
                }
                // Phase change equips a pickaxe.
                if (boundary == 0) {
                    helper.assertTrue(f.boss.getMainHandItem().is(Items.DIAMOND_PICKAXE)
                                    && f.boss.getOffhandItem() == f.off
                                    && sameStack(f.off, f.expectedOff)
                                    && sameStack(f.main, f.expectedMain),
                            "Phase one may equip its pickaxe after restoring the original offhand; neither original stack may be consumed");
                } else {
                    f.assertOriginalEquipment(helper);
                }
                f.cleanup();
                if (++trial[0] == styles.length * boundaries.length) { helper.succeed(); return; }
                // The next fixture uses a foreign sword for substitution styles.
                String nextStyle = styles[trial[0] / boundaries.length];
                current[0] = new AnimeFixture(helper, nextStyle.equals("battou")
                        || HerobrineSwordPhrases.contains(nextStyle));
                interruptedAt[0] = -1L;
            } else if (interruptedAt[0] < 0L) {
                // Before the interruption the assault must be active.
                helper.assertTrue(f.boss.brain().isAnimeAssaultActive(),
                        "The interruption fixture must reach its real preparation before ending: " + style);
            }
        });
    }

    /**
     * Every sword phrase is started with a stone wall between boss and player.
     * The boss must stop at the wall's far face, never end up inside a block,
     * and the phrase must still finish and restore the original equipment.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 4_000, batch = "world_kimetsu_barriers")
    public static void kimetsu_dash_and_orbit_phrases_cannot_cross_a_solid_barrier(GameTestHelper helper) {
        List<String> styles = HerobrineSwordPhrases.styles();
        int[] trial = {0};
        boolean[] wallPlaced = {false};
        AnimeFixture[] current = {barrierFixture(helper)};
        // The far face of the wall at z 12.
        double wallFarFace = helper.absoluteVec(new Vec3(0.0, 0.0, 12.0)).z;

        helper.onEachTick(() -> {
            AnimeFixture f = current[0];
            f.player.doTick();
            String style = styles.get(trial[0]);
            if (!f.startWhenGrounded(helper, style)) return;
            // The wall is placed after the phrase starts.
            if (!wallPlaced[0]) { kimetsuBarrier(helper, true); wallPlaced[0] = true; }

            // The boss's near side must stay at or beyond the far face.
            helper.assertTrue(f.boss.getZ() - f.boss.getBbWidth() * 0.5 >= wallFarFace - 0.002,
                    "Root motion must stop at the solid wall instead of warping through it: "
                            + style + " z=" + f.boss.getZ() + " wall=" + wallFarFace);
            // The boss must not be inside a block.
            helper.assertTrue(helper.getLevel().noCollision(f.boss,
                            f.boss.getBoundingBox().deflate(0.002)),
                    "A dash cannot leave the boss embedded in a block: " + style);
            long age = helper.getLevel().getGameTime() - f.startedAt;
            // Lifetime sum plus 96.
            int lifetime = HerobrineSwordPhrases.phrase(style).stream()
                    .mapToInt(m -> m.cancelFrom).sum() + 96;
            helper.assertTrue(age <= lifetime, "An obstructed phrase must still end: " + style);

            if (!f.boss.brain().isAnimeAssaultActive()) {
                f.assertOriginalEquipment(helper);
                f.cleanup();
                // The wall is removed for the next style.
                kimetsuBarrier(helper, false);
                if (++trial[0] == styles.size()) {
                    helper.succeed();
                    return;
                }
                current[0] = barrierFixture(helper);
                wallPlaced[0] = false;
            }
        });
    }

    /**
     * Fixture with the boss at z 12.5, beyond the wall.
     */
    private static AnimeFixture barrierFixture(GameTestHelper helper) {
        AnimeFixture fixture = new AnimeFixture(helper);
        fixture.boss.setPos(helper.absoluteVec(new Vec3(12.0, 2.05, 12.5)));
        return fixture;
    }

    /**
     * Stone or air at z 11, x 6 to 18, y 2 to 6.
     */
    private static void kimetsuBarrier(GameTestHelper helper, boolean present) {
        for (int x = 6; x <= 18; x++)
            for (int y = 2; y <= 6; y++)
                helper.setBlock(new BlockPos(x, y, 11), present ? Blocks.STONE : Blocks.AIR);
    }

    /**
     * Phrase move ids by style.
     */
    private static String[] animePhrase(String style) {
        if (HerobrineSwordPhrases.contains(style)) {
            return HerobrineSwordPhrases.phrase(style).stream().map(m -> m.id).toArray(String[]::new);
        }
        return switch (style) {
            case "iai" -> new String[]{"hb_anime_iai_load", "hb_anime_iai_pass",
                    "hb_anime_iai_return", "hb_anime_iai_recover"};
            case "water" -> new String[]{"hb_anime_water_coil", "hb_anime_water_flow",
                    "hb_anime_water_settle"};
            case "three" -> new String[]{"hb_three_windmill", "hb_three_cross_right",
                    "hb_three_cross_left", "hb_three_finish"};
            // Battou ids from its move class.
            case "battou" -> HerobrineBattouMoves.ids().toArray(String[]::new);
            default -> throw new IllegalArgumentException(style);
        };
    }

    /**
     * Four styles plus the sword phrases.
     */
    private static String[] allAnimeStyles() {
        return Stream.concat(Stream.of("iai", "water", "three", "battou"),
                HerobrineSwordPhrases.styles().stream()).toArray(String[]::new);
    }

    /** Common original-equipment fixture for every anime phrase. */
    private static final class AnimeFixture {
        /**
         * The player and the boss.
         */
        final TestPlayer player;
        final AscendantHerobrine boss;
        final ItemStack main;
        final ItemStack off;
        final ItemStack expectedMain;
        final ItemStack expectedOff;
        final long createdAt;
        long startedAt = -1L;

        /**
         * Diamond sword original.
         */
        AnimeFixture(GameTestHelper helper) { this(helper, false); }

        /** {@code legacyMain} equips the foreign test sword instead of a
         *  diamond sword in the boss's original main hand. */
        AnimeFixture(GameTestHelper helper, boolean legacyMain) {
            // Floor and tick.
            arenaFloor(helper);
            createdAt = helper.getTick();
            player = physicalPlayer(helper, new Vec3(12.0, 2.0, 10.0), 0.0F);
            equipObserverArmor(player);
            player.getFoodData().setFoodLevel(19);
            player.getFoodData().setSaturation(0.0F);

            // Boss two blocks away in phase 2.
            boss = boss(helper, new Vec3(12.0, 2.05, 12.0));
            boss.setNoGravity(false);
            boss.setOnGround(false);
            boss.forcePhase(2);
            // Foreign or diamond sword.
            main = new ItemStack(legacyMain
                    ? TestItems.FOREIGN_SWORD.get() : Items.DIAMOND_SWORD);
            main.setDamageValue(13);
            main.set(DataComponents.CUSTOM_NAME,
                    Component.literal(legacyMain
                            ? "Anime legacy original main sword"
                            : "Anime original main sword"));
            off = new ItemStack(Items.BLAZE_ROD, 3);
            off.set(DataComponents.CUSTOM_NAME, Component.literal("Anime original offhand"));
            expectedMain = main.copy();
            expectedOff = off.copy();
            boss.setItemSlot(EquipmentSlot.MAINHAND, main);
            boss.setItemSlot(EquipmentSlot.OFFHAND, off);
        }

        /**
         * Starts when grounded.
         */
        boolean startWhenGrounded(GameTestHelper helper, String style) {
            if (startedAt >= 0L) return true;
            if (player.onGround() && boss.onGround()) {
                // Battou resistance.
                if (style.equals("battou"))
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 220, 0));
                // Keep the observer alive through the whole sword phrase.
                if (HerobrineSwordPhrases.contains(style))
                    player.addEffect(new MobEffectInstance(
                            MobEffects.DAMAGE_RESISTANCE, 600, 1));
                // Forces the assault.
                helper.assertTrue(boss.brain().forceAnimeAssault(player, style),
                        "The clear grounded arena must admit " + style);
                helper.assertTrue(boss.brain().getAnimeStyle().equals(style),
                        "The requested phrase must really start");
                startedAt = helper.getLevel().getGameTime();
                return true;
            }
            helper.assertTrue(helper.getTick() - createdAt < 15L,
                    "Anime actors must physically land before the phrase");
            return false;
        }

        /**
         * Original references plus the sheathed reserve.
         */
        void assertOriginalEquipment(GameTestHelper helper) {
            helper.assertTrue(boss.getMainHandItem() == main && boss.getOffhandItem() == off
                            && sameStack(main, expectedMain) && sameStack(off, expectedOff)
                            && boss.isRiftReserveSheathed(),
                    "Finishing or interrupting a phrase must restore original hand references and hide the temporary drawn sword");
        }

        /**
         * Logout and remove.
         */
        void cleanup() {
            CommandDefiance.logout(player.getUUID());
            player.discard();
            boss.dismiss();
        }
    }

    /** The director must read a sustained raised shield, count two distinct
     * forward steps as repeated dodges, and record only committed choices. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 120, batch = "world_director_observation")
    public static void director_reads_sustained_real_guard_and_distinct_native_dodges(GameTestHelper helper) {
        arenaFloor(helper);
        TestPlayer player = physicalPlayer(helper, new Vec3(12.0, 2.0, 10.0), 0.0F);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        // Shield raised.
        player.startUsingItem(InteractionHand.OFF_HAND);
        // Reader not spawned.
        AscendantHerobrine reader = new AscendantHerobrine(
                HerobrineAscendant.HEROBRINE.get(), helper.getLevel());
        reader.setPos(helper.absoluteVec(new Vec3(12.0, 2.0, 11.0)));
        reader.forcePhase(2);
        // Director.
        MasterCombatDirector director = reader.brain().director();
        int[] stage = {0};
        int[] steps = {0};
        long[] secondDodgeAt = {-1L};
        helper.onEachTick(() -> {
            player.doTick();
            Combatant pc = CombatEngine.get(player);
            // Two steps.
            if (stage[0] == 1 && steps[0] < 2 && player.onGround()
                    && pc.move == null && pc.stepCooldown == 0) {
                face(player, yawToward(player, reader));
                // A direct server call stands in for the player's step input.
                CombatEngine.playerStep(player, 0);
                helper.assertTrue(pc.stepping(),
                        "The observation fixture must start a real grounded forward step");
                steps[0]++;
            }
            // Observe.
            director.observe(reader, player, pc);
            // After ten shield ticks: KICK.
            if (stage[0] == 0 && director.shieldTicks() >= 10) {
                helper.assertTrue(player.isBlocking(),
                        "Sustained guard must come from a currently raised vanilla shield");
                // Context.
                MasterCombatDirector.Decision decision = director.choose(
                        directorContext(reader, player, false, true));
                helper.assertTrue(decision.action() == MasterCombatDirector.Action.KICK
                                && decision.reason().equals("sustained_guard"),
                        "The reader must change its attack for an actually sustained shield: " + decision);
                // Commit.
                director.commit(decision, false);
                player.stopUsingItem();
                stage[0] = 1;
            }
            // Two dodges: SWEEP.
            if (stage[0] == 1 && steps[0] == 2 && director.repeatedDodges() >= 2) {
                helper.assertTrue(reader.distanceTo(player) <= 1.1F,
                        "The server-step observation fixture must remain inside actual foot range");
                // Context.
                MasterCombatDirector.Decision decision = director.choose(
                        directorContext(reader, player, false, true));
                helper.assertTrue(decision.action() == MasterCombatDirector.Action.SWEEP
                                && decision.reason().startsWith("repeated_dodge_"),
                        "Two distinct forward inputs must provoke a low answer inside actual foot range: "
                                + decision + " distance=" + reader.distanceTo(player));
                director.commit(decision, true);
                secondDodgeAt[0] = helper.getLevel().getGameTime();
                stage[0] = 2;
            }
            // Four ticks later counts are stable.
            if (stage[0] == 2 && helper.getLevel().getGameTime() - secondDodgeAt[0] >= 4L) {
                helper.assertTrue(director.repeatedDodges() == 2,
                        "Watching successive frames of one step must not manufacture additional dodges");
                // Two decisions and one branch.
                helper.assertTrue(director.decisions() == 2 && director.branches() == 1,
                        "Only the two actually committed choices may enter short-term history");
                finish(helper, null, player);
            }
        });
    }

    /** Startup evidence is accepted from a real player swing and memory provides
     * a different contextual answer to the same local context. Every candidate
     * is still filtered by current equipment and the active anime exclusion. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void director_varies_startup_answers_and_respects_current_weapon_and_active_pool(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12.0, 2.0, 10.0), 0.0F);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        AscendantHerobrine reader = new AscendantHerobrine(
                HerobrineAscendant.HEROBRINE.get(), helper.getLevel());
        reader.setPos(helper.absoluteVec(new Vec3(12.0, 2.0, 12.0)));
        reader.forcePhase(2);
        MasterCombatDirector director = reader.brain().director();

        // Real swing in startup.
        CombatEngine.playerSwing(player);
        helper.assertTrue(CombatEngine.get(player).inStartup(),
                "Observe a real accepted player attack rather than setting a startup flag");
        director.observe(reader, player, CombatEngine.get(player));
        MasterCombatDirector.Decision first = director.choose(
                directorContext(reader, player, false, true));
        // COUNTER.
        helper.assertTrue(first.action() == MasterCombatDirector.Action.COUNTER
                        && first.reason().equals("read_attack_startup"),
                "A fresh close startup must provoke its contextual answer: " + first);
        // Commit false.
        director.commit(first, false);

        // Next varies.
        MasterCombatDirector.Decision next = director.choose(
                directorContext(reader, player, false, true));
        helper.assertTrue(next.action() == MasterCombatDirector.Action.SLIP
                        && next.action() != first.action(),
                "Recent memory must vary a repeated startup answer instead of blindly replaying the counter: " + next);
        director.commit(next, true);

        // Weapon actions.
        Set<MasterCombatDirector.Action> weaponOnly = Set.of(
                MasterCombatDirector.Action.CUT,
                MasterCombatDirector.Action.RETURN_CUT,
                MasterCombatDirector.Action.HEAVY,
                MasterCombatDirector.Action.DANCE,
                MasterCombatDirector.Action.RISE,
                MasterCombatDirector.Action.CROSS,
                MasterCombatDirector.Action.FINISH,
                MasterCombatDirector.Action.THRUST,
                MasterCombatDirector.Action.RIFT,
                MasterCombatDirector.Action.PEARL,
                MasterCombatDirector.Action.RING,
                MasterCombatDirector.Action.FAN,
                MasterCombatDirector.Action.CONVERGE,
                MasterCombatDirector.Action.IAI,
                MasterCombatDirector.Action.WATER,
                MasterCombatDirector.Action.THREE,
                MasterCombatDirector.Action.GATE,
                MasterCombatDirector.Action.FIELD,
                MasterCombatDirector.Action.BATTOU);
        // Empty hand.
        reader.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        for (double distance : new double[]{1.6, 3.6, 7.0}) {
            // Empty context.
            MasterCombatDirector.Context empty = new MasterCombatDirector.Context(
                    distance, 0.0, true, false, true, false, true, true,
                    true, false, 0, true);
            MasterCombatDirector.Decision decision = director.choose(empty);
            helper.assertTrue(!weaponOnly.contains(decision.action()),
                    "An empty current hand cannot select an unavailable weapon action: " + decision);
        }

        // Active pool.
        for (double distance : new double[]{1.6, 3.6, 7.0}) {
            // Active context.
            MasterCombatDirector.Context active = new MasterCombatDirector.Context(
                    distance, 0.0, true, true, true, true, true, true,
                    true, true, 1, true);
            MasterCombatDirector.Action action = director.choose(active).action();
            helper.assertTrue(action != MasterCombatDirector.Action.RIFT
                            && action != MasterCombatDirector.Action.PEARL
                            && action != MasterCombatDirector.Action.RING
                            && action != MasterCombatDirector.Action.FAN
                            && action != MasterCombatDirector.Action.CONVERGE
                            && action != MasterCombatDirector.Action.IAI
                            && action != MasterCombatDirector.Action.WATER
                            && action != MasterCombatDirector.Action.THREE
                            && action != MasterCombatDirector.Action.GATE
                            && action != MasterCombatDirector.Action.FIELD
                            && action != MasterCombatDirector.Action.BATTOU,
                    "Body decisions must preserve the current arsenal rather than nest another weapon controller: "
                            + action);
        }
        finish(helper, null, player);
    }

    /**
     * Context from the actors.
     */
    private static MasterCombatDirector.Context directorContext(
            AscendantHerobrine reader, ServerPlayer target, boolean arsenalActive,
            boolean stepReady) {
        return new MasterCombatDirector.Context(reader.distanceTo(target),
                target.getY() - reader.getY(), reader.hasLineOfSight(target),
                !reader.getMainHandItem().isEmpty(), reader.getPhase() == 2,
                arsenalActive, false, false, false, false, 0, stepReady);
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void director_skips_cooling_sword_styles_without_stalling_or_committing_a_false_choice(GameTestHelper helper) {
        // New director.
        MasterCombatDirector director = new MasterCombatDirector();
        MasterCombatDirector.Context context = new MasterCombatDirector.Context(
                2.5, 0.0, true, true, true, false, true, false, false, false, 0, false);
        // QUICKDRAW.
        MasterCombatDirector.Action first = director.choose(context).action();
        helper.assertTrue(first == MasterCombatDirector.Action.QUICKDRAW,
                "The available close-range opener is the quick draw");
        // Filter.
        MasterCombatDirector.Action alternate = director.choose(
                context, action -> action != first).action();
        helper.assertTrue(alternate == MasterCombatDirector.Action.ZIGZAG,
                "A cooling preferred style must yield to another eligible fast phrase");
        // CUT.
        helper.assertTrue(director.choose(
                context, action -> action.animeStyle() == null).action()
                == MasterCombatDirector.Action.CUT,
                "Ordinary sword pressure stays available when all authored phrases are cooling");
        // ADVANCE.
        helper.assertTrue(director.choose(context, action -> false).action()
                == MasterCombatDirector.Action.ADVANCE,
                "Even an empty eligible attack set must retain a movement fallback");
        // No decisions.
        helper.assertTrue(director.decisions() == 0
                        && director.choose(context).action() == first,
                "Rejected or previewed candidates must not enter committed action history");
        helper.succeed();
    }

    /**
     * Storm fixture.
     */
    private static final class StormFixture {
        final TestPlayer player;
        final AscendantHerobrine boss;
        final ItemStack main;
        final ItemStack offhand;
        final ItemStack expectedMain;
        final ItemStack expectedOffhand;
        final long createdAt;
        long startedAt = -1L;

        /**
         * Default 8 blocks.
         */
        StormFixture(GameTestHelper helper) { this(helper, 8.0); }

        StormFixture(GameTestHelper helper, double distance) {
            createdAt = helper.getTick();
            // Floor and air.
            for (int x = 3; x <= 21; x++)
                for (int z = 2; z <= 21; z++) {
                    helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                    for (int y = 2; y <= 16; y++) helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            player = physicalPlayer(helper, new Vec3(12.0, 2.0, 10.0), 0.0F);
            equipObserverArmor(player);
            // Resistance.
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1_200, 3));
            player.getFoodData().setFoodLevel(19);
            player.getFoodData().setSaturation(0.0F);
            // Boss distance.
            boss = boss(helper, new Vec3(12.0, 2.05, 10.0 + distance));
            boss.setNoGravity(false);
            boss.setOnGround(false);
            boss.forcePhase(2);
            // Foreign sword.
            main = new ItemStack(TestItems.FOREIGN_SWORD.get());
            main.setDamageValue(11);
            main.set(DataComponents.CUSTOM_NAME, Component.literal("Storm original sword"));
            offhand = new ItemStack(Items.BLAZE_ROD, 3);
            offhand.set(DataComponents.CUSTOM_NAME, Component.literal("Storm original offhand"));
            expectedMain = main.copy();
            expectedOffhand = offhand.copy();
            boss.setItemSlot(EquipmentSlot.MAINHAND, main);
            boss.setItemSlot(EquipmentSlot.OFFHAND, offhand);
        }

        /**
         * Starts the formation.
         */
        boolean startWhenGrounded(GameTestHelper helper, String formation) {
            if (startedAt >= 0L) return true;
            if (player.onGround() && boss.onGround()) {
                helper.assertTrue(boss.forceBladeStorm(player, formation),
                        "The open grounded arena must admit formation " + formation);
                startedAt = helper.getLevel().getGameTime();
                return true;
            }
            helper.assertTrue(helper.getTick() - createdAt < 15L,
                    "Storm actors must physically land before the command");
            return false;
        }

        /**
         * Original references.
         */
        void assertOriginalEquipment(GameTestHelper helper) {
            helper.assertTrue(boss.getMainHandItem() == main && boss.getOffhandItem() == offhand
                            && sameStack(main, expectedMain)
                            && sameStack(offhand, expectedOffhand),
                    "The storm must restore the exact original hands and preserve their item components");
        }

        /**
         * Logout and remove.
         */
        void clean() {
            CommandDefiance.logout(player.getUUID());
            player.discard();
            boss.dismiss();
        }
    }

    /**
     * Checks the live storm swords of the fixture's boss: at most twelve, stable UUIDs,
     * unique indices, and at most one sword held in the main hand.
     */
    private static void observeStormBlades(GameTestHelper helper, StormFixture f, Map<UUID, ArsenalBlade> observed,
            Map<UUID, Set<String>> histories) {
        // Blades within 32 blocks.
        List<ArsenalBlade> live = helper.getLevel().getEntitiesOfClass(ArsenalBlade.class,
                f.boss.getBoundingBox().inflate(32.0), candidate -> candidate.getOwner() == f.boss);
        helper.assertTrue(live.size() <= 12 && observed.size() <= 12,
                "A storm must never create a thirteenth physical sword");
        // Indices.
        Set<Integer> indices = new HashSet<>();
        int held = 0;
        for (ArsenalBlade blade : live) {
            ArsenalBlade prior = observed.putIfAbsent(blade.getUUID(), blade);
            helper.assertTrue(prior == null || prior == blade,
                    "A blade UUID must refer to the same entity object across state changes");
            // Valid index.
            helper.assertTrue(blade.getBladeIndex() >= 0 && blade.getBladeIndex() < 12 && blade.getPatternId() != null,
                    "Every real sword must belong to a valid index of the live pattern");
            helper.assertTrue(indices.add(blade.getBladeIndex()), "Two live swords must not share an arsenal index");
            String state = blade.getBladeState().name();
            histories.computeIfAbsent(blade.getUUID(), ignored -> new HashSet<>()).add(state);
            // Held check.
            if (state.equals("HELD")) {
                held++;
                helper.assertTrue(blade.getBladeIndex() == 0 && f.boss.getMainHandItem() == f.main
                        && sameStack(blade.getItem(), f.expectedMain),
                        "Only the original sword may be held, with its original item in the boss's hand");
            }
        }
        // At most one held.
        helper.assertTrue(held <= 1, "The arsenal must never claim two held swords in one main hand");
        // Empty hand.
        if (!live.isEmpty() && held == 0) {
            helper.assertTrue(f.boss.getMainHandItem().isEmpty(),
                    "An independently flying arsenal must not duplicate its original sword in the hand");
        }
        helper.assertTrue(observed.size() <= 12,
                "State transitions must reuse the original twelve UUIDs without respawning swords");
    }

    // ==================================================================
    // Timelines: a scripted bot duels the boss for a fixed number of
    // ticks and the run is logged and counted.
    // ==================================================================

    private enum Bot { PASSIVE, DEFLECT, MASH }

    /**
     * Timeline.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", batch = "timeline_1")
    public static void timeline_brawler_vs_passive(GameTestHelper helper) {
        // Passive bot.
        Duelled d = timeline(helper, 1, Bot.PASSIVE, 600);
        helper.assertTrue(d.strings >= 5, "He must keep attacking in strings: " + d.strings);
        helper.assertTrue(d.turns >= 3, "Strings must leave the player turns: " + d.turns);
        helper.succeed();
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", batch = "timeline_2")
    public static void timeline_brawler_vs_deflector(GameTestHelper helper) {
        // Deflect bot.
        Duelled d = timeline(helper, 1, Bot.DEFLECT, 600);
        helper.assertTrue(d.deflects >= 4, "A good deflector turns his blows: " + d.deflects);
        helper.succeed();
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", batch = "timeline_3")
    public static void timeline_swordsman_vs_deflector(GameTestHelper helper) {
        // Phase 2 deflect.
        Duelled d = timeline(helper, 2, Bot.DEFLECT, 600);
        helper.assertTrue(d.deflects >= 4, "A good deflector turns his blows: " + d.deflects);
        helper.assertTrue(d.breaks >= 1, "Deflecting his strings must break his posture: " + d.breaks);
        helper.succeed();
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", batch = "timeline_4")
    public static void timeline_swordsman_vs_masher(GameTestHelper helper) {
        // Masher.
        Duelled d = timeline(helper, 2, Bot.MASH, 600);
        helper.assertTrue(d.rebuffs >= 3, "Mashing into him must get turned aside: " + d.rebuffs);
        helper.assertTrue(d.deflects <= 1, "Flailing must not deflect his blows: " + d.deflects);
        helper.assertTrue(d.hitsTaken >= 10, "Flailing must get cut: " + d.hitsTaken);
        helper.succeed();
    }

    /**
     * Counts.
     */
    private record Duelled(int strings, int turns, int deflects, int rebuffs,
                           int breaks, int hitsTaken, int hitsLanded) {}

    /** Runs a scripted duel against the boss and counts what happened. */
    private static Duelled timeline(GameTestHelper helper, int phase, Bot bot, int ticks) {
        arenaFloor(helper);
        // Spot.
        Vec3 spot = new Vec3(12, 2, 10);
        TestPlayer p = player(helper, spot, 0);
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12.2));
        boss.setNoGravity(false);
        boss.forcePhase(phase);
        boss.setTarget(p);
        // Seed.
        boss.getRandom().setSeed(1000L * phase + bot.ordinal());

        // Level data.
        ServerLevelData data = (ServerLevelData) helper.getLevel().getLevelData();
        Combatant bc = CombatEngine.get(boss), pc = CombatEngine.get(p);
        String tag = "[timeline p" + phase + " " + bot + "] ";
        Move lastBoss = null;
        Move observedMove = null;
        int observedTick = -1;
        int occurrence = 0;
        String answered = "";
        // Outcome ticks.
        long seenP = pc.lastOutcomeTick, seenB = bc.lastOutcomeTick;
        boolean staggered = false;
        int idle = 0;
        // Counters.
        int strings = 0, turns = 0, deflects = 0, rebuffs = 0, breaks = 0;
        int taken = 0, landed = 0;
        StringBuilder line = new StringBuilder();
        // Ticks.
        for (int i = 0; i < ticks; i++) {
            // Advance game time.
            data.setGameTime(helper.getLevel().getGameTime() + 1);
            face(p, yawToward(p, boss));
            // DEFLECT: answer once per threat, counting each new start of a
            // move as a new occurrence.
            Move m = bc.move;
            // Occurrence.
            if (m != observedMove || bc.tick < observedTick) occurrence++;
            observedMove = m;
            observedTick = bc.tick;
            // Threat.
            Move threat = bot == Bot.DEFLECT ? timelineThreat(boss, bc) : null;
            String threatKey = threat == null ? "" : occurrence + ":" + threat.id;
            // Answer once.
            if (threat != null && !threatKey.equals(answered)) {
                answered = threatKey;
                // Thrust forward, other backward, else swing.
                if (threat.thrust) CombatEngine.playerStep(p, 0);
                else if (!threat.parryable) CombatEngine.playerStep(p, 1);
                else CombatEngine.playerSwing(p);
            }
            // MASH: swing blind every 3 ticks.
            if (bot == Bot.MASH && i % 3 == 0) CombatEngine.playerSwing(p);
            // Ticks.
            boss.tick();
            CombatEngine.tick(p);
            // Pin the player in place so knockback does not decide anything.
            p.setPos(helper.absoluteVec(spot));
            p.setHealth(p.getMaxHealth());  // keep the player alive for the whole run

            // Move change.
            if (bc.move != lastBoss) {
                boolean attack = bc.move != null && bc.move.kind == Move.Kind.ATTACK && !bc.move.stance();
                // Turn.
                if (lastBoss == null && idle >= 10) { turns++; line.append(" (turn ").append(idle).append("t)"); }
                if (bc.move != null) line.append(String.format(" | %3d %s(d=%.2f,ground=%s)", i, bc.move.id, boss.distanceTo(p), boss.onGround()));
                // String.
                if (attack && idle >= 6) strings++;
                // Break.
                if (bc.move == Moves.STAGGER && !staggered) { breaks++; line.append(" *BROKEN*"); }
                staggered = bc.move == Moves.STAGGER;
                lastBoss = bc.move; idle = 0;
            }
            // Idle.
            if (bc.move == null) idle++;
            else if (bc.move.kind == Move.Kind.ATTACK && !bc.move.stance()) idle = 0;
            // Idle log.
            if (idle == 30 || idle == 60) line.append(String.format(" [idle %dt d=%.2f dy=%.2f ground=%s decision=%s/%s]",
                    idle, boss.distanceTo(p), boss.getY() - p.getY(), boss.onGround(),
                    boss.brain().director().lastAction(), boss.brain().director().lastReason()));
            // Player outcomes.
            if (pc.lastOutcomeTick != seenP) {
                seenP = pc.lastOutcomeTick; line.append(" P:").append(pc.lastOutcome);
                switch (pc.lastOutcome) {
                    case PARRIED -> deflects++;
                    case HIT, GUARD_CRUSHED -> taken++;
                    case DEFLECTED -> rebuffs++;
                    default -> {}
                }
            }
            if (bc.lastOutcomeTick != seenB) {
                seenB = bc.lastOutcomeTick;
                // Landed.
                if (bc.lastOutcome == Combatant.Outcome.HIT || bc.lastOutcome == Combatant.Outcome.RIPOSTE
                        || bc.lastOutcome == Combatant.Outcome.ARMORED) landed++;
                line.append(" H:").append(bc.lastOutcome).append(String.format("(post %.0f)", boss.getPosture()));
            }
            // Flush.
            if (line.length() > 150) { TIMELINE.info(tag + line); line.setLength(0); }
        }
        if (!line.isEmpty()) TIMELINE.info(tag + line);
        // Summary.
        TIMELINE.info(tag + String.format(
                "strings=%d turns=%d deflects=%d rebuffs=%d breaks=%d taken=%d landed=%d hp=%.0f/%.0f",
                strings, turns, deflects, rebuffs, breaks, taken, landed, boss.getHealth(), boss.getMaxHealth()));
        CommandDefiance.logout(p.getUUID());
        p.discard();
        boss.dismiss();
        return new Duelled(strings, turns, deflects, rebuffs, breaks, taken, landed);
    }

    /** The move the bot must answer now: an attack two ticks before its hit
     * window, or the next attack of the active sword phrase when it is two
     * ticks from going live. */
    private static Move timelineThreat(AscendantHerobrine boss, Combatant bc) {
        // Threat.
        Move m = bc.move;
        // Hitstop.
        if (m == null || bc.hitstop > 0) return null;
        // Hit minus 2.
        if (m.kind == Move.Kind.ATTACK && !m.stance() && bc.tick == m.hitFrom - 2) return m;
        // Phrase lookahead.
        if (boss.isAnimeAssaultActive() && HerobrineSwordPhrases.contains(boss.getAnimeStyle())) {
            List<Move> phrase = HerobrineSwordPhrases.phrase(boss.getAnimeStyle());
            int i = phrase.indexOf(m);
            if (i >= 0 && i + 1 < phrase.size()) {
                Move next = phrase.get(i + 1);
                // Next attack.
                if (next.kind == Move.Kind.ATTACK && !next.stance()
                        && m.cancelFrom - bc.tick + next.hitFrom == 2) return next;
            }
        }
        return null;
    }

    // ==================================================================
    // TIMELINE_0 — reach table (measurement only, always succeeds).
    // One line per Herobrine attack: its hit window, then the tick it first
    // touches a player at each distance — "--" means it never did. Then the
    // sampled sword-tip paths of a few moves. Lines are tagged [reach].
    // ==================================================================

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", batch = "timeline_0")
    public static void reach_table(GameTestHelper helper) {
        // Distances.
        double[] steps = {0.9, 1.2, 1.5, 1.8, 2.1, 2.4, 2.7};
        for (Move m : Moves.all()) {
            // Herobrine attacks.
            if (m.kind != Move.Kind.ATTACK || m.stance() || !m.id.startsWith("hb_")) continue;
            StringBuilder row = new StringBuilder(String.format("[reach] %-16s hit %2d-%2d |",
                    m.id, m.hitFrom, m.hitTo));
            for (double gap : steps) {
                // Fresh actors.
                TestPlayer p = player(helper, new Vec3(12, 2, 10), 0);
                AscendantHerobrine b = boss(helper, new Vec3(12, 2, 10 + gap));
                float hp = p.getHealth();
                CombatEngine.start(b, m, 0);
                int hit = -1;
                // Ticks.
                for (int i = 0; i < m.length && hit < 0; i++) {
                    CombatEngine.tick(b);
                    // Pin.
                    b.setPos(helper.absoluteVec(new Vec3(12, 2, 10 + gap)));
                    // Hit.
                    if (p.getHealth() < hp || CombatEngine.get(p).lastOutcome != Combatant.Outcome.NONE) hit = CombatEngine.get(b).tick;
                }
                row.append(String.format(" %.1f:%s", gap, hit < 0 ? "--" : String.valueOf(hit)));
                CommandDefiance.logout(p.getUUID());
                p.discard();
                b.dismiss();
            }
            TIMELINE.info(row.toString());
        }
        // Sampled sword-tip paths around the hit window.
        for (Move m : new Move[]{HerobrineMoves.CUT_2, Moves.SWORD_2, HerobrineMoves.CUT_1}) {
            // Build.
            Rig.Build build = m.id.startsWith("hb_") ? Rig.HEROBRINE : Rig.PLAYER;
            StringBuilder row = new StringBuilder("[reach] path " + m.id + ":");
            // Tip path.
            for (float t = m.hitFrom - 2; t <= m.hitTo + 3; t += 0.5f) {
                Rig.Segment s = Rig.striker(m.sample(t), build, m.striker, m.rightSide, 0f, m.reach);
                row.append(String.format(" t%.1f tip(%.2f,%.2f,%.2f)", t, s.tip().x, s.tip().y, s.tip().z));
            }
            TIMELINE.info(row.toString());
        }
        helper.succeed();
    }

    /**
     * Duel.
     */
    private static Duel duel(GameTestHelper helper, Move move, int playerSwingTick) {
        TestPlayer p = player(helper, new Vec3(12, 2, 10), 0);
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        float hp = p.getHealth();
        CombatEngine.start(boss, move, 0);
        boolean bossDeflected = false;
        // Length plus 2.
        for (int i = 0; i < move.length + 2; i++) {
            if (i == playerSwingTick) CombatEngine.playerSwing(p);
            CombatEngine.tick(boss);
            CombatEngine.tick(p);
            // Deflected.
            bossDeflected |= CombatEngine.get(boss).move == Moves.DEFLECTED;
        }
        return new Duel(boss, p, hp, bossDeflected);
    }

    /** First window tick at which `move` reaches the duel distance. */
    private static int contactTick(GameTestHelper helper, Move move) {
        // Contact tick.
        TestPlayer p = player(helper, new Vec3(12, 2, 10), 0);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        float hp = p.getHealth();
        CombatEngine.start(boss, move, 0);
        int hit = -1;
        // Ticks.
        for (int i = 0; i < move.length && hit < 0; i++) {
            CombatEngine.tick(boss);
            if (p.getHealth() < hp) hit = CombatEngine.get(boss).tick;
        }
        p.discard();
        boss.dismiss();
        // Fails if no hit.
        helper.assertTrue(hit > 0, move.id + " never reached the duel distance");
        return hit;
    }

    private static void calm(GameTestHelper helper, ServerPlayer player) {
        CombatEngine.get(player).lastSwingStart = helper.getLevel().getGameTime() - 100;
    }

    /**
     * Combatants.
     */
    private static void run(int ticks, LivingEntity... combatants) {
        for (int i = 0; i < ticks; i++)
            for (LivingEntity entity : combatants) CombatEngine.tick(entity);
    }

    // ==================================================================
    // World helpers
    // ==================================================================

    private static AscendantHerobrine boss(GameTestHelper helper, Vec3 at) {
        // Boss.
        AscendantHerobrine boss = helper.spawn(HerobrineAscendant.HEROBRINE.get(), at);
        boss.setNoGravity(true);
        boss.setOnGround(true);
        // Face 180.
        face(boss, 180);
        return boss;
    }

    private static Zombie zombie(GameTestHelper helper, Vec3 at) {
        Zombie zombie = helper.spawn(EntityType.ZOMBIE, at);
        zombie.setNoAi(true);
        zombie.setNoGravity(true);
        // Zombie.
        face(zombie, zombie.getZ() > helper.absoluteVec(new Vec3(12, 2, 8)).z ? 180 : 0);
        return zombie;
    }

    /**
     * Face.
     */
    private static void face(LivingEntity entity, float yaw) {
        entity.setYRot(yaw);
        entity.setYHeadRot(yaw);
        entity.yBodyRot = yaw;
        // Peek.
        Combatant state = CombatEngine.peek(entity);
        if (state != null) state.facing = yaw;
    }

    /**
     * Player.
     */
    private static TestPlayer player(GameTestHelper helper, Vec3 at, float yaw) {
        ServerLevel level = helper.getLevel();
        TestPlayer player = new TestPlayer(level);
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(helper.absoluteVec(at));
        player.setNoGravity(true);
        player.setOnGround(true);
        // Tick the fresh player a while so its state settles before the test uses it.
        for (int i = 0; i < 61; i++) player.tick();
        player.tickCount = 100;
        face(player, yaw);
        player.setXRot(0);
        // Adds.
        level.addNewPlayer(player);
        return player;
    }

    /**
     * Physical player.
     */
    private static TestPlayer physicalPlayer(GameTestHelper helper, Vec3 at, float yaw) {
        TestPlayer player = player(helper, at.add(0, 0.05, 0), yaw);
        player.setNoGravity(false);
        player.setOnGround(false);
        return player;
    }

    /**
     * Shield.
     */
    private static void raiseShield(TestPlayer player) {
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        player.startUsingItem(InteractionHand.OFF_HAND);
        // Duration.
        int left = player.getUseItem().getUseDuration(player);
        // Reflection.
        ObfuscationReflectionHelper.setPrivateValue(LivingEntity.class, player, left - 6, "useItemRemaining");
    }

    /**
     * Finish.
     */
    private static void finish(GameTestHelper helper, AscendantHerobrine boss, ServerPlayer player, LivingEntity... others) {
        if (player != null) {
            CommandDefiance.logout(player.getUUID());
            player.discard();
        }
        // Others.
        for (LivingEntity other : others) other.discard();
        if (boss != null) boss.dismiss();
        helper.succeed();
    }

    /**
     * Yaw.
     */
    private static float yawToward(LivingEntity from, LivingEntity to) {
        return (float)(Mth.atan2(to.getZ() - from.getZ(), to.getX() - from.getX()) * Mth.RAD_TO_DEG) - 90f;
    }
}
