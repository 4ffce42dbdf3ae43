/*
 * Game tests that issue real commands aimed at the boss through the server's command dispatcher.
 * Each test lays a stone floor, spawns a seeded boss and a test player 12 blocks away, then types
 * a command as that player. The boss's response is checked through CommandDefiance and the boss's
 * decree state. Decree tests watch each tick until the decree ends and then check the player's
 * distance, facing and game mode. Every test calls cleanUp before it succeeds.
 */
package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.server.CommandDefiance;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** The answer to a kill command, tested by running real commands through the dispatcher. */
@PrefixGameTestTemplate(false)
public final class CommandDecreeGameTests {

    private static final String NS = "herobrine_ascendant";
    /**
     * This selector matches only the nearest entity of the mod's herobrine type, so each command
     * reaches exactly one boss.
     */
    private static final String AT_HIM =
            "@e[type=" + NS + ":herobrine,sort=nearest,limit=1]";

    private CommandDecreeGameTests() {}

    private static void floor(GameTestHelper helper) {
        // The floor is a 24 by 24 stone layer at relative y 1, so mobs spawned at y 2 stand on top
        // of it.
        for (int x = 0; x < 24; x++) for (int z = 0; z < 24; z++)
            helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
    }

    private static AscendantHerobrine boss(GameTestHelper helper, Vec3 at) {
        AscendantHerobrine boss = helper.spawn(HerobrineAscendant.HEROBRINE.get(), at);
        // The fixed seed makes the boss's random choices repeat from one run to the next.
        boss.getRandom().setSeed(9931L);
        return boss;
    }

    private static TestPlayer player(GameTestHelper helper, Vec3 at, GameType mode) {
        ServerLevel level = helper.getLevel();
        TestPlayer player = new TestPlayer(level);
        player.setGameMode(mode);
        player.setPos(helper.absoluteVec(at));
        player.setNoGravity(true);
        player.setOnGround(true);
        // Tick the player through its first moments before the test starts.
        for (int i = 0; i < 61; i++) player.tick();
        // Setting tickCount after the warm-up ticks makes the player look as though it has already
        // been in the world for 100 ticks.
        player.tickCount = 100;
        // With a yaw of 0 the player faces +Z. The boss is spawned at z 18 and the player at z 6,
        // so the player starts out looking straight at the boss.
        player.setYRot(0.0F); // facing +Z, toward the boss
        player.setXRot(0.0F);
        // The player joins the level only after its mode, position and rotation are set.
        level.addNewPlayer(player);
        return player;
    }

    /** A real server player whose connection is borrowed from a fake player. */
    private static final class TestPlayer extends ServerPlayer {
        private TestPlayer(ServerLevel level) {
            super(level.getServer(), level,
                    new com.mojang.authlib.GameProfile(UUID.randomUUID(), "ha-decree-test"),
                    net.minecraft.server.level.ClientInformation.createDefault());
            // The network connection is taken from a FakePlayer, so packets the server sends to
            // this player have a handler without any real client.
            this.connection = new FakePlayer(level,
                    new com.mojang.authlib.GameProfile(UUID.randomUUID(), "ha-decree-link")).connection;
        }

        @Override
        public boolean isFakePlayer() { return true; }
    }

    /** Runs a command as the player through the server's dispatcher at permission level 2,
     *  so the selector and the target are exercised for real. */
    private static void type(ServerPlayer player, String command) {
        // The command source is the player's own, with permission level 2. That lets the kill,
        // damage and tp commands run, and relative coordinates resolve from the player.
        player.getServer().getCommands().performPrefixedCommand(
                player.createCommandSourceStack().withPermission(2), command);
    }

    private static void cleanUp(AscendantHerobrine boss, TestPlayer player) {
        // The player's CommandDefiance record is cleared by UUID before the player is discarded
        // and the boss is dismissed.
        CommandDefiance.logout(player.getUUID());
        player.discard();
        boss.dismiss();
    }

    /** A kill command is refused: he steps up in front of the player, and the cut puts a
     *  creative player into survival without harming them. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 420)
    public static void a_kill_command_is_refused_and_he_cuts_a_creative_player_down_to_survival(GameTestHelper helper) {
        floor(helper);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 18));
        TestPlayer player = player(helper, new Vec3(12, 2, 6), GameType.CREATIVE);
        // Health is recorded before the command so that the later check can show the cut did no
        // damage.
        float health = player.getHealth();

        type(player, "kill " + AT_HIM);

        helper.assertTrue(boss.isAlive(), "The command did not kill him");
        helper.assertTrue(CommandDefiance.didReact(player), "His defiance answered the command");
        helper.assertTrue(boss.decreeActive(), "A decree follows a kill command");
        helper.assertTrue(player.isCreative(), "The game mode is not changed until the cut");

        // Arrays hold these values because the per-tick lambda can only capture effectively final
        // locals.
        double[] closest = {Double.MAX_VALUE};
        boolean[] inFront = {false};
        helper.onEachTick(() -> {
            helper.assertTrue(boss.isAlive(), "He is alive");
            // Only horizontal distance is measured. Height differences are ignored.
            double distance = Math.hypot(boss.getX() - player.getX(), boss.getZ() - player.getZ());
            if (boss.decreeActive() && distance < closest[0]) {
                closest[0] = distance;
                // At his closest, check that he stands in the direction the player is facing.
                Vec3 look = Vec3.directionFromRotation(0.0F, player.getYRot());
                // The offset to the boss is flattened to the horizontal before normalising. A dot
                // product above 0.7 means the boss lies within about 45 degrees of the player's
                // gaze.
                Vec3 to = boss.position().subtract(player.position()).multiply(1, 0, 1).normalize();
                inFront[0] = look.dot(to) > 0.7;
            }
            // The final checks run once, on the first tick after tick 60 when no decree is active.
            if (!boss.decreeActive() && helper.getTick() > 60) {
                // 3.3 blocks is the greatest nearest approach counted as stepping up to the
                // player.
                helper.assertTrue(closest[0] < 3.3, "He stepped up to the player: " + closest[0]);
                helper.assertTrue(inFront[0], "He stood where the player was facing");
                // Once the decree is over, the player is in survival and unharmed.
                helper.assertTrue(player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL,
                        "The cut put the player in survival: " + player.gameMode.getGameModeForPlayer());
                helper.assertTrue(player.getHealth() == health, "The cut touches nothing: " + player.getHealth());
                helper.assertTrue(boss.getTarget() == player, "A survival player is his opponent now");
                cleanUp(boss, player);
                helper.succeed();
            }
            // Failing at tick 400, before the 420-tick timeout, gives a readable message instead
            // of a bare timeout.
            helper.assertTrue(helper.getTick() < 400, "The decree is carried out");
        });
    }

    /** A survival player gets the same decree and stays in survival. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 420)
    public static void a_survival_player_is_cut_at_too_and_stays_as_they_were(GameTestHelper helper) {
        floor(helper);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 18));
        TestPlayer player = player(helper, new Vec3(12, 2, 6), GameType.SURVIVAL);
        // The survival player is made invulnerable. This test checks only distance and game mode,
        // not health.
        player.setInvulnerable(true);
        type(player, "kill " + AT_HIM);
        helper.assertTrue(CommandDefiance.didReact(player) && boss.decreeActive(),
                "A survival player gets the same answer");

        double[] closest = {Double.MAX_VALUE};
        helper.onEachTick(() -> {
            double distance = Math.hypot(boss.getX() - player.getX(), boss.getZ() - player.getZ());
            if (boss.decreeActive()) closest[0] = Math.min(closest[0], distance);
            if (!boss.decreeActive() && helper.getTick() > 60) {
                helper.assertTrue(closest[0] < 3.3, "He stepped up to the player: " + closest[0]);
                helper.assertTrue(player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL,
                        "Nothing to change");
                cleanUp(boss, player);
                helper.succeed();
            }
            helper.assertTrue(helper.getTick() < 400, "The decree is carried out");
        });
    }

    /** A creative player in the air is still cut, while he stays on the floor. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 420)
    public static void a_creative_player_in_the_air_is_cut_from_the_ground_and_falls(GameTestHelper helper) {
        floor(helper);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 18));
        // This player floats 5 blocks above the boss's spawn height. Gravity is off from the
        // player helper.
        TestPlayer player = player(helper, new Vec3(12, 7, 6), GameType.CREATIVE);

        type(player, "kill " + AT_HIM);
        helper.assertTrue(boss.decreeActive(), "A decree follows");
        helper.onEachTick(() -> {
            // He must never leave the floor on his way to the player.
            helper.assertTrue(boss.getY() < helper.absoluteVec(new Vec3(0, 3.5, 0)).y,
                    "He stands on the floor, not in the air: " + boss.getY());
            if (!boss.decreeActive() && helper.getTick() > 60) {
                helper.assertTrue(
                        player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL,
                        "The cut reaches a player above him");
                cleanUp(boss, player);
                helper.succeed();
            }
            helper.assertTrue(helper.getTick() < 400, "The decree is carried out");
        });
    }

    /** Damage and teleport commands aimed at him are answered, but without a decree. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 300)
    public static void other_commands_against_him_get_the_defiance_but_no_decree(GameTestHelper helper) {
        floor(helper);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 18));
        TestPlayer player = player(helper, new Vec3(12, 2, 6), GameType.CREATIVE);

        // The damage command deals 5 to the boss. The assertions right after it run in the same
        // tick as the command.
        type(player, "damage " + AT_HIM + " 5");
        helper.assertTrue(CommandDefiance.didReact(player), "A damage command is answered");
        helper.assertFalse(boss.decreeActive(), "but not with a decree");

        // The teleport is sent 100 ticks later. Its ~ ~ ~ coordinates resolve to the player's own
        // position.
        helper.runAfterDelay(100, () -> {
            type(player, "tp " + AT_HIM + " ~ ~ ~");
            helper.assertTrue(CommandDefiance.didReact(player), "A teleport command is answered");
            helper.assertFalse(boss.decreeActive(), "and not with a decree either");
            helper.assertTrue(player.isCreative(), "No game mode is changed");
            cleanUp(boss, player);
            helper.succeed();
        });
    }

    /** A command that spares him runs as typed and gets no answer. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200)
    public static void a_kill_command_that_does_not_reach_him_is_left_alone(GameTestHelper helper) {
        floor(helper);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 18));
        TestPlayer player = player(helper, new Vec3(12, 2, 6), GameType.CREATIVE);
        // The cow is the only entity this test's command is meant to hit.
        Cow cow = helper.spawn(EntityType.COW, new Vec3(8, 2, 8));

        // The selector matches cows only, so the boss is never among the targets.
        type(player, "kill @e[type=minecraft:cow]");
        helper.assertFalse(CommandDefiance.didReact(player), "No reaction to a command that spares him");
        helper.assertFalse(boss.decreeActive(), "and no decree");
        helper.assertFalse(cow.isAlive(), "The command ran as it was typed");

        cleanUp(boss, player);
        helper.succeed();
    }

    /** The chosen variant is always one of the three window strikes, and each comes up often. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void a_kill_command_destroys_its_window_in_all_three_ways(GameTestHelper helper) {
        // The counts array has slots 0 to 7. Any variant outside that range would throw and fail
        // the test.
        int[] seen = new int[8];
        // A fixed seed makes the 900 draws the same on every run.
        RandomSource random = RandomSource.create(5L);
        for (int i = 0; i < 900; i++) seen[CommandDefiance.variant(random)]++;
        // Each of the three variants must come up more than 200 times out of 900, which is more
        // than about 22 percent.
        helper.assertTrue(seen[1] > 200
                       && seen[6] > 200
                       && seen[7] > 200,
                "Cut (1), crushed (6) and gripped (7) windows all come up: " + seen[1] + "/" + seen[6] + "/" + seen[7]);
        // The three counts must add up to exactly 900, which shows that no other variant was ever
        // drawn.
        helper.assertTrue(seen[1] + seen[6]
                + seen[7] == 900, "and nothing else does");
        helper.succeed();
    }
}
