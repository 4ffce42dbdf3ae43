package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;
import dev.ascendant.herobrine.combat.CombatRegistry;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineSwordPhrases;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.SwordProjectileGuard;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Template names such as "empty" are used as written, without a class-name prefix.
 */
@PrefixGameTestTemplate(false)
public final class HerobrineGameTests {

    /** A server player that borrows a fake player's connection so it can live in a test level. */
    private static final class TestPlayer extends ServerPlayer {
        private TestPlayer(ServerLevel level) {
            this(level, UUID.randomUUID());
        }

        /**
         * A caller-chosen UUID lets a reload be rebuilt under the same identity.
         */
        private TestPlayer(ServerLevel level, UUID id) {
            super(level.getServer(), level, new GameProfile(id, "ha-core-test"), ClientInformation.createDefault());
            // The player borrows the fake player's connection, so packet sends from ServerPlayer
            // code have somewhere to go without a network client.
            connection = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ha-core-link")).connection;
        }

        public boolean isFakePlayer() {
            return true;
        }
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void rapid_sword_contacts_are_two_to_four_ticks_apart_without_mid_string_hitstop(GameTestHelper helper) {
        helper.assertTrue(HerobrineSwordPhrases.styles().size() == 42,
                "Ten breathing forms, eight flash phrases and twenty-four flow phrases must be independently executable");
        for (String style : HerobrineSwordPhrases.styles()) {
            List<Move> phrase = HerobrineSwordPhrases.phrase(style);
            int clock = 0;
            int previous = -1;
            List<Move> attacks = phrase.stream().filter(m -> m.hitFrom >= 0).toList();
            for (Move move : phrase) {
                if (move.hitFrom >= 0) {
                    // A move's contact lands at its start clock plus hitFrom, and the clock then
                    // advances by cancelFrom, so each move starts at the previous move's cancel
                    // point. For example, if move A has cancelFrom 5 and hitFrom 3, its contact is
                    // at tick 3; if move B has hitFrom 1, its contact is at tick 6, a gap of 3.
                    int contact = clock + move.hitFrom;
                    if (previous >= 0) {
                        // At 20 ticks per second, a gap of 2 to 4 ticks is 0.1 to 0.2 seconds. A
                        // phrase with a single attack is never checked here.
                        helper.assertTrue(contact - previous >= 2 && contact - previous <= 4,
                                "A rapid phrase must author distinct 0.1-0.2 second contacts: "
                                        + style + " gap=" + (contact - previous));
                    }
                    // Only the phrase's final attack may carry hitstop. The comparison is by
                    // identity, so if the final Move instance also appears earlier in the phrase,
                    // that earlier contact is exempt too.
                    if (move != attacks.getLast()) {
                        helper.assertTrue(CombatEngine.hitStop(move) == 0,
                                "Intermediate clean hits cannot secretly add default pauses: " + move.id);
                    }
                    previous = contact;
                }
                clock += move.cancelFrom;
            }
        }
        helper.succeed();
    }

    @GameTest(templateNamespace = "herobrine_ascendant",
            template = "empty", batch = "world_sword_projectile")
    public static void a_blade_contact_turns_an_arrow_without_resetting_the_running_phrase(GameTestHelper helper) {
        arenaFloor(helper);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        boss.forcePhase(2);
        boss.setYRot(0); boss.yBodyRot = 0;
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        boss.setItemSlot(EquipmentSlot.MAINHAND, sword);
        Move move = HerobrineSwordPhrases.phrase("flowing-counter").stream()
                .filter(m -> m.hitFrom >= 0).findFirst().orElseThrow();
        // The move starts at hitFrom, so the blade is already in its contact window when the guard
        // runs.
        CombatEngine.start(boss, move, move.hitFrom);
        var state = CombatEngine.get(boss);
        var blade = CombatEngine.segmentAt(boss, state, move, state.tick);
        Vector3f point = new Vector3f(blade.root()).lerp(blade.tip(), 0.7F);
        // Blade segment points are relative to the boss position.
        Vec3 at = boss.position().add(point.x, point.y, point.z);
        Arrow arrow = EntityType.ARROW.create(helper.getLevel());
        Arrow miss = EntityType.ARROW.create(helper.getLevel());
        helper.assertTrue(arrow != null && miss != null, "Vanilla arrows must be available");
        Vec3 velocity = boss.getBoundingBox().getCenter().subtract(at).normalize().scale(1.2);
        arrow.setPos(at); arrow.setDeltaMovement(velocity);
        // The second arrow differs only by a 2.5-block rise, so missing the blade is the only
        // reason it is not caught.
        miss.setPos(at.add(0, 2.5, 0)); miss.setDeltaMovement(velocity);
        helper.getLevel().addFreshEntity(arrow); helper.getLevel().addFreshEntity(miss);
        // These values are snapshots, used to prove that the guard leaves the phrase clock and
        // hitstop unchanged.
        int tick = state.tick, stop = state.hitstop;

        int count = SwordProjectileGuard.tick(boss, state, move);

        // The reflected arrow must be the same entity, with its owner changed to the boss, and not
        // be replaced.
        helper.assertTrue(count == 1 && arrow.getOwner() == boss && !arrow.isRemoved(),
                "Only the arrow touching the visible blade is reflected, preserving its entity");
        helper.assertTrue(miss.getOwner() != boss && !miss.isRemoved(),
                "An arrow missing the blade cannot be caught by an invisible forcefield");
        helper.assertTrue(state.move == move && state.tick == tick && state.hitstop == stop
                        && boss.getMainHandItem() == sword,
                "Projectile defence must leave the running sword clock and item intact");
        arrow.discard(); miss.discard(); boss.discard();
        helper.succeed();
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void articulated_skin_hands_keep_the_vanilla_sword_socket_rigid(GameTestHelper helper) {
        for (Rig.Build build : new Rig.Build[] {
                Rig.HEROBRINE, Rig.PLAYER, Rig.PLAYER_SLIM }) {
            for (boolean right : new boolean[] { true, false }) {
                Pose neutral = new Pose();
                // The reference is the neutral pose at yaw 0. Every flexed, rolled and turned pose
                // below must reproduce it within 2e-5 per matrix element.
                Matrix4f reference = gripRelative(neutral, build, right, 0);
                for (float flex : new float[] { -85, 0, 95 }) {
                    for (float roll : new float[] { -160, 0, 135 }) {
                        Pose pose = new Pose().body(37, 19, -14).base(.23F, .70F, -.34F, 24)
                                .right(-86, 31, -22, -67).rightWrist(29, -18).rightFlex(flex)
                                .left(-49, -36, 19, -74).leftWrist(-21, 38).leftFlex(-flex);
                        // Blade roll is mirrored like flex. The reference stays unchanged, so roll
                        // must turn the hand frame together with the item, never the item alone.
                        pose.rbladeRoll = roll;
                        pose.lbladeRoll = -roll;
                        for (float yaw : new float[] { 0, 59, -132 }) {
                            assertMatrixNear(helper, reference, gripRelative(pose, build, right, yaw),
                                    2e-5F, "The sword must turn with the skin fist: right=" + right
                                            + " flex=" + flex + " roll=" + roll);
                        }
                    }
                }
            }
        }
        for (String style : HerobrineSwordPhrases.styles()) {
            for (Move move : HerobrineSwordPhrases.phrase(style)) {
                for (boolean right : new boolean[] { true, false }) {
                    Matrix4f reference = gripRelative(new Pose(), Rig.HEROBRINE, right, 0);
                    // Sampling is inclusive of cancelFrom, in half-tick steps.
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

    private static Matrix4f gripRelative(Pose pose, Rig.Build build, boolean right, float yaw) {
        Matrix4f item = Rig.heldItem(Rig.modelMatrix(yaw, build.scale()),
                Rig.solve(pose, build, 0, 0), build, right);
        // This expresses the held item in the hand's own frame (inverse hand times item). A
        // constant result across poses means the sword is rigidly fixed to the fist.
        return Rig.handFrame(pose, build, right, yaw).invert().mul(item);
    }

    private static void assertMatrixNear(GameTestHelper helper, Matrix4f expected,
            Matrix4f actual, float tolerance, String context) {
        // JOML writes matrices in column-major order, so the index in the failure message is
        // column-major.
        float[] a = expected.get(new float[16]), b = actual.get(new float[16]);
        for (int n = 0; n < a.length; n++) {
            helper.assertTrue(Float.isFinite(b[n]) && Math.abs(a[n] - b[n]) <= tolerance,
                    context + " matrix[" + n + "] error=" + Math.abs(a[n] - b[n]));
        }
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void kimetsu_articulated_soles_are_level_and_keep_one_support_foot(
            GameTestHelper helper) {
        int samples = 0, liftedSamples = 0;
        for (String style : HerobrineSwordPhrases.styles()) {
            for (Move move : HerobrineSwordPhrases.phrase(style)) {
                Vector3f[] previous = null;
                for (float tick = 0; tick <= move.cancelFrom; tick += .125F) {
                    Pose pose = move.sample(tick);
                    Vector3f[] centers = new Vector3f[2];
                    float[] heights = new float[2];
                    for (int side = 0; side < 2; side++) {
                        boolean right = side == 0;
                        Matrix4f frame = Rig.footFrame(pose, Rig.HEROBRINE, right, 37);
                        float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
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
                        // Lift is divided by 16, so it is in sixteenths of a block. For example,
                        // rlift 4 gives an expected sole height of .001 + .25 = .251.
                        float expected = .001F + (right ? pose.rlift : pose.llift) / 16;
                        // The sole is level when its four corners differ by less than 2e-5, and
                        // its height must match within 2e-4.
                        helper.assertTrue(max - min < 2e-5F && Math.abs(min - expected) < .0002F,
                                "All sole corners must agree with the authored ground/lift: " + move.id
                                        + '@' + tick + " right=" + right + " min=" + min
                                        + " max=" + max + " expected=" + expected);
                        // Local down must stay within about 0.26 degrees of world down (acos
                        // .99999), whatever the shin bend.
                        helper.assertTrue(frame.transformDirection(new Vector3f(0, -1, 0))
                                        .normalize().y > .99999F,
                                "The foot must counter-rotate the bent shin: " + move.id + '@' + tick);
                        centers[side] = frame.transformPosition(new Vector3f(0, .125F, 0));
                        heights[side] = min;
                    }
                    // .0012 is the grounded height .001 plus the .0002 tolerance, so at least one
                    // sole must be on the floor.
                    helper.assertTrue(Math.min(heights[0], heights[1]) < .0012F,
                            "Grounded Kimetsu acting needs at least one actual sole on the floor: "
                                    + move.id + '@' + tick);
                    if (previous != null) {
                        float rightTravel = horizontalDistance(previous[0], centers[0]);
                        float leftTravel = horizontalDistance(previous[1], centers[1]);
                        // Between consecutive eighth-tick samples, at least one foot must move
                        // less than .00015 horizontally. Both feet sliding at once fails.
                        helper.assertTrue(Math.min(rightTravel, leftTravel) < .00015F,
                                "A frozen-root pose cannot slide both support soles together: "
                                        + move.id + '@' + tick + " rightTravel=" + rightTravel
                                        + " leftTravel=" + leftTravel);
                    }
                    if (Math.max(heights[0], heights[1]) > .02F) liftedSamples++;
                    previous = centers;
                    samples++;
                }
            }
        }
        // These minimums make the test fail if phrases go missing or if no stepping poses remain
        // with a sole raised above .02.
        helper.assertTrue(samples > 2500 && liftedSamples > 200,
                "The audit must cover every phrase, including actual lifted stepping poses");
        helper.succeed();
    }

    private static float horizontalDistance(Vector3f a, Vector3f b) {
        return (float) Math.hypot(a.x - b.x, a.z - b.z);
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void articulated_sole_channels_survive_pose_composition_and_mirroring(
            GameTestHelper helper) {
        Pose a = new Pose(); a.rside = -.75F; a.lside = 1.25F; a.rtoe = -27; a.ltoe = 19;
        Pose b = a.copy().mirror().mirror();
        // This is thirty legacy channels plus the four foot channels set above. Unpacking a
        // thirty-value array must leave the four foot channels at zero.
        helper.assertTrue(a.pack().length == 34,
                "Independent sole offsets and toe headings must be present in serialized poses");
        for (int n = 0; n < 34; n++) {
            helper.assertTrue(Math.abs(a.pack()[n] - b.pack()[n]) < 1e-5F,
                    "Mirroring twice must preserve every pose channel, including foot heading: " + n);
        }
        Pose neutral = new Pose();
        // In both blends, pose a is supplied only through the pelvis slot. The foot channels must
        // follow it, while the arm and blade channels stay neutral.
        Pose composed = Pose.compose(a, neutral, neutral, neutral);
        Pose phased = Pose.channels(neutral, a, 1, 0, 0, 0);
        for (Pose p : new Pose[] { composed, phased }) {
            helper.assertTrue(p.rside == a.rside && p.lside == a.lside
                            && p.rtoe == a.rtoe && p.ltoe == a.ltoe,
                    "Foot placement belongs to the pelvis phase of the kinetic chain");
            helper.assertTrue(p.rbladeRoll == neutral.rbladeRoll && p.rx == neutral.rx,
                    "Leading feet must not prematurely copy the distal weapon pose");
        }
        // Truncating the packed pose to 30 values reproduces the older layout without foot
        // channels.
        Pose legacy = Pose.unpack(Arrays.copyOf(a.pack(), 30));
        helper.assertTrue(legacy.rside == 0 && legacy.lside == 0
                        && legacy.rtoe == 0 && legacy.ltoe == 0,
                "Existing thirty-channel poses must retain neutral foot offsets and headings");
        helper.succeed();
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void rig_euler_roundtrip_preserves_mixed_arm_and_pole_orientations(GameTestHelper helper) {
        // Degrees are converted to radians (pi / 180) as a float.
        float d = 0.017453292F;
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
            // rotationZYX takes its angles as z, y, x, so the vector returned by eulerZYX is read
            // in reverse.
            Quaternionf rebuilt = new Quaternionf().rotationZYX(angles.z, angles.y, angles.x);
            // Basis axes are compared rather than quaternion components. q and -q are the same
            // rotation, and at the pitch poles the Euler angles are not unique.
            for (Vector3f axis : new Vector3f[] { new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, 1) }) {
                Vector3f expected = new Vector3f(axis).rotate(source[sample]);
                Vector3f actual = new Vector3f(axis).rotate(rebuilt);
                helper.assertTrue(expected.distance(actual) < .0003F,
                        "Euler decomposition must preserve every rotated basis axis: sample=" + sample
                                + " axis=" + axis + " error=" + expected.distance(actual));
            }
        }
        float[] arm = Rig.solve(new Pose().body(58, 2, -3).base(0, .16F, 0, 26)
                .right(-98.2F, 18.9F, 0, -29), Rig.HEROBRINE, 0, 0).rightArm;
        // arm[3], arm[4] and arm[5] hold the x, y and z part angles and are fed back in z, y, x
        // order.
        Quaternionf modelPart = new Quaternionf().rotationZYX(arm[5], arm[4], arm[3]);
        for (Vector3f axis : new Vector3f[] { new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, 1) }) {
            helper.assertTrue(new Vector3f(axis).rotate(source[0]).distance(new Vector3f(axis).rotate(modelPart)) < .0003F,
                    "Rig.solve must preserve the composed upper-arm orientation used by actual model parts");
        }
        helper.succeed();
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void dead_player_cannot_release_buffered_attack(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        Combatant c = CombatEngine.get(player);
        c.buffered = true; c.bufferedStep = 0; c.swordLock = 1;
        c.riposteUntil = helper.getLevel().getGameTime() + 20; c.riposteTarget = 123;

        // Health is set to zero just before the tick in which swordLock 1 would release a buffered
        // step.
        player.setHealth(0);
        CombatEngine.tick(player);

        helper.assertTrue(c.move == null && !c.buffered && c.bufferedStep == -1,
                "Death must clear pending inputs before the sword lock releases");
        // Long.MIN_VALUE and -1 are the cleared values for the riposte window and the riposte
        // target.
        helper.assertTrue(c.riposteUntil == Long.MIN_VALUE && c.riposteTarget == -1,
                "Death must revoke the outstanding riposte");
        finish(helper, null, player);
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void guaranteed_riposte_cannot_hit_through_wall(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        Zombie target = zombie(helper, new Vec3(12, 2, 10.7));
        float health = target.getHealth();
        // The stone wall at z 9 stands between the player at z 8 and the zombie at z 10.7.
        for (int x = 10; x <= 14; x++) {
            for (int y = 1; y <= 5; y++) helper.setBlock(new BlockPos(x, y, 9), Blocks.STONE);
        }
        Combatant c = CombatEngine.get(player);
        c.riposteUntil = helper.getLevel().getGameTime() + 20; c.riposteTarget = target.getId();
        // Starting one tick before hitTo puts the single tick inside the hit window while the
        // riposte is active.
        CombatEngine.start(player, Moves.SWORD_1, Moves.SWORD_1.hitTo - 1);

        CombatEngine.tick(player);

        helper.assertTrue(target.getHealth() == health, "Guaranteed riposte must respect the wall");
        finish(helper, null, player, target);
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void buffered_attack_rechecks_weapon_reservation(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        CombatEngine.playerSwing(player);
        // The first swing starts SWORD_1, and the second only buffers a follow-up.
        CombatEngine.playerSwing(player);
        helper.assertTrue(CombatEngine.get(player).buffered,
                "A follow-up is queued before the weapon is taken");

        CombatRegistry.reserveWeapon(player, 60);
        // Running past SWORD_1's length gives the buffered follow-up its chance to fire.
        run(Moves.SWORD_1.length + 1, player);

        helper.assertTrue(CombatEngine.get(player).move == null,
                "A queued follow-up cannot bypass a newly reserved weapon");
        // Releasing the weapon keeps the reservation from outlasting this test.
        CombatRegistry.releaseWeapon(player);
        finish(helper, null, player);
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void dimension_event_cancels_combat_and_weapon_reservation(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        seedLifecycle(player);

        // The event is posted directly, without any real teleport, so only the listeners are
        // exercised.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(
                player, Level.OVERWORLD, Level.NETHER));

        assertFreshLifecycle(helper, player, "dimension change event");
        // This tick after the reset checks that nothing buffered restarts.
        CombatEngine.tick(player);
        helper.assertTrue(CombatEngine.get(player).move == null,
                "No old input may resume in the new dimension");
        finish(helper, null, player);
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void logout_and_same_uuid_reload_leave_no_combat_state(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        UUID id = player.getUUID();
        seedLifecycle(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertFreshLifecycle(helper, player, "logout event");

        // Reload the player from its saved NBT under the same UUID.
        CompoundTag saved = player.saveWithoutId(new CompoundTag());
        // The old entity is discarded first, so two players with the same UUID never share the
        // level.
        player.discard();
        TestPlayer reloaded = new TestPlayer(helper.getLevel(), id);
        reloaded.load(saved);
        helper.getLevel().addNewPlayer(reloaded);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(reloaded));
        assertFreshLifecycle(helper, reloaded, "same UUID NBT reload and login event");

        reloaded.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        CombatEngine.playerSwing(reloaded);
        // A fresh chain always opens at SWORD_1.
        helper.assertTrue(CombatEngine.get(reloaded).move == Moves.SWORD_1,
                "Reconnected player opens a fresh chain");
        finish(helper, null, reloaded);
    }

}
