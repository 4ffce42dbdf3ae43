/*
 * Game tests that check which entities AscendantHerobrine.validOpponent accepts, and whom a
 * spawned boss actually chooses as its target. Each test spawns the boss through boss(), creatures
 * through mob() and, where needed, real server players through player(). The targeting tests first
 * lay a stone floor, then check boss.getTarget() on every tick from onEachTick. Each passes by
 * discarding its entities, dismissing the boss and calling succeed once the expected target
 * appears. It fails when a per-tick assertion breaks or a tick limit below the timeout is passed.
 */
package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * He takes everything living that stands against him, with no player in sight: the cow in his
 * pasture too.
 *
 * What is probed at the same time: that an armour stand is not an animal, that another Herobrine is
 * no prey, that himself is not, that a player calls him away from the creatures, that he does not
 * turn on a player in creative mode but on a creature, and that he does not chase what is out of
 * reach.
 */
@PrefixGameTestTemplate(false)
public final class MobTargetingGameTests {

    /**
     * Template namespace for every test here, which all use its "empty" structure.
     */
    private static final String NS = "herobrine_ascendant";

    private MobTargetingGameTests() {}

    /**
     * Lays a 24 by 24 stone slab at relative y=1, so entities spawned at y=2 stand on it and the
     * boss at y=2.05 starts just above it.
     */
    private static void floor(final GameTestHelper h) {
        for (int x = 0; x < 24; x++) {
            for (int z = 0; z < 24; z++) {
                h.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
    }

    /**
     * Spawns the boss, switches on weapon-master mode and fixes the seed of its random source, so
     * whatever the boss decides from that source repeats from run to run.
     */
    private static AscendantHerobrine boss(final GameTestHelper h, final Vec3 at) {
        final AscendantHerobrine boss = h.spawn(HerobrineAscendant.HEROBRINE.get(), at);
        boss.setWeaponMaster(true);
        boss.getRandom().setSeed(4417L);
        return boss;
    }

    /**
     * With ai false, setNoAi freezes the creature where it spawns, giving the tests fixed
     * distances to the boss. setPersistenceRequired keeps it from despawning during the longer
     * tests.
     */
    private static <T extends Mob> T mob(final GameTestHelper h, final EntityType<T> type,
                                         final Vec3 at, final boolean ai) {
        final T mob = h.spawn(type, at);
        mob.setNoAi(!ai);
        mob.setPersistenceRequired();
        return mob;
    }

    /**
     * A real server player, not merely a creature, added to the test level.
     */
    static TestPlayer player(final GameTestHelper h, final Vec3 at, final GameType mode) {
        final ServerLevel level = h.getLevel();
        final TestPlayer player = new TestPlayer(level);
        player.setGameMode(mode);
        // absoluteVec turns the test-relative position into world coordinates, because setPos
        // works in world space while GameTestHelper.spawn takes relative ones.
        player.setPos(h.absoluteVec(at));
        player.setNoGravity(true);
        player.setOnGround(true);
        // Tick the player before it joins the level.
        for (int i = 0; i < 61; i++) {
            player.tick();
        }
        // Overwrites the count left by the loop, so tickCount reads 100 when the player joins,
        // whatever the 61 ticks did to it.
        player.tickCount = 100;
        // Joined only after its mode and position are set, so the level first sees the player
        // already in place and in its game mode.
        level.addNewPlayer(player);
        return player;
    }

    /**
     * Reports isFakePlayer() and borrows the connection of a FakePlayer.
     */
    static final class TestPlayer extends ServerPlayer {
        /**
         * Each instance gets a fresh random UUID, so the three players in the first test do not
         * share an identity. The connection of a separate FakePlayer is copied in, giving this
         * player a connection object without any network client behind it.
         */
        private TestPlayer(final ServerLevel level) {
            super(level.getServer(), level,
                    new GameProfile(UUID.randomUUID(), "ha-target-test"),
                    ClientInformation.createDefault());
            this.connection = new FakePlayer(level, new GameProfile(UUID.randomUUID(),
                    "ha-target-link")).connection;
        }

        @Override
        public boolean isFakePlayer() {
            return true;
        }
    }

    /**
     * Calls validOpponent directly without running the boss. The six frozen creatures must pass,
     * while the invulnerable cow, armour stand, second Herobrine, boss itself and null must fail.
     * For players, creative and spectator fail and survival passes.
     */
    @GameTest(templateNamespace = NS, template = "empty")
    public static void every_living_mob_is_an_opponent_but_not_a_harmless_one_that_cannot_be_harmed(final GameTestHelper h) {
        final AscendantHerobrine boss = boss(h, new Vec3(12, 2, 12));

        final LivingEntity cow = mob(h, EntityType.COW, new Vec3(4, 2, 4), false);
        final LivingEntity zombie = mob(h, EntityType.ZOMBIE, new Vec3(6, 2, 4), false);
        final LivingEntity villager = mob(h, EntityType.VILLAGER, new Vec3(8, 2, 4), false);
        final LivingEntity golem = mob(h, EntityType.IRON_GOLEM, new Vec3(10, 2, 4), false);
        final LivingEntity fish = mob(h, EntityType.COD, new Vec3(14, 2, 4), false);
        final LivingEntity bat = mob(h, EntityType.BAT, new Vec3(16, 2, 4), false);
        // Invulnerable: living, harmless and unhittable.
        final LivingEntity invulnerable = mob(h, EntityType.COW, new Vec3(18, 2, 4), false);
        // This cow differs from the first one only by invulnerability, so the two assertions
        // isolate that one property.
        invulnerable.setInvulnerable(true);
        final ArmorStand stand = h.spawn(EntityType.ARMOR_STAND, new Vec3(20, 2, 4));
        final AscendantHerobrine other = h.spawn(HerobrineAscendant.HEROBRINE.get(), new Vec3(4, 2, 20));

        // The failure message carries the entity type's description id, which names whichever
        // creature was rejected.
        for (final LivingEntity e : List.of(cow, zombie, villager, golem, fish, bat)) {
            h.assertTrue(AscendantHerobrine.validOpponent(e), e.getType().getDescriptionId()
                    + " should be an opponent");
        }
        // A harmless creature that cannot be harmed is no opponent; a hostile one is
        // (see ExecutionGameTests).
        h.assertFalse(AscendantHerobrine.validOpponent(invulnerable),
                "A harmless creature that cannot be harmed is not an opponent"
                        + " (a hostile one is: see ExecutionGameTests)");
        h.assertFalse(AscendantHerobrine.validOpponent(stand), "An armour stand is not a living creature");
        h.assertFalse(AscendantHerobrine.validOpponent(other), "He does not turn on his own kind");
        h.assertFalse(AscendantHerobrine.validOpponent(boss), "Nor on himself");
        h.assertFalse(AscendantHerobrine.validOpponent(null), "Nothing is no opponent");

        // Players count as opponents only in survival.
        final TestPlayer creative = player(h, new Vec3(2, 2, 2), GameType.CREATIVE);
        final TestPlayer survival = player(h, new Vec3(2, 2, 6), GameType.SURVIVAL);
        final TestPlayer spectator = player(h, new Vec3(2, 2, 8), GameType.SPECTATOR);
        h.assertFalse(AscendantHerobrine.validOpponent(creative), "A creative player is still no opponent");
        h.assertFalse(AscendantHerobrine.validOpponent(spectator), "Nor a spectator");
        h.assertTrue(AscendantHerobrine.validOpponent(survival), "A survival player is");

        // Everything spawned, the boss and the players included, is discarded before succeed, so
        // nothing is left in the test level.
        for (final LivingEntity e : List.of(cow, zombie, villager, golem, fish, bat,
                invulnerable, stand, other, boss, creative, survival, spectator)) {
            e.discard();
        }
        h.succeed();
    }

    /**
     * The six creatures keep their AI, so they can wander while the boss hunts them. Success needs
     * every one dead or removed and the boss to have aimed at one of them at least once.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 1500)
    public static void with_no_player_about_he_cuts_down_every_animal_and_monster_near_him(final GameTestHelper h) {
        floor(h);
        final AscendantHerobrine boss = boss(h, new Vec3(12, 2.05, 12));

        final List<Mob> prey = new ArrayList<>();
        prey.add(mob(h, EntityType.COW, new Vec3(8, 2, 12), true));
        prey.add(mob(h, EntityType.PIG, new Vec3(16, 2, 12), true));
        prey.add(mob(h, EntityType.SHEEP, new Vec3(12, 2, 7), true));
        prey.add(mob(h, EntityType.CHICKEN, new Vec3(12, 2, 17), true));
        prey.add(mob(h, EntityType.ZOMBIE, new Vec3(7, 2, 8), true));
        prey.add(mob(h, EntityType.ZOMBIE, new Vec3(17, 2, 16), true));

        // A one-element array, because the lambda can only capture effectively final locals yet
        // must set the flag across ticks.
        final boolean[] aimedAtOne = {false};
        h.onEachTick(() -> {
            final LivingEntity target = boss.getTarget();
            if (target != null && prey.contains(target)) {
                aimedAtOne[0] = true;
            }
            // Checked each tick, so the test fails as soon as the creatures kill the boss.
            h.assertTrue(boss.isAlive(), "Six creatures do not bring him down");
            // A creature still stands only while it is both alive and not removed.
            final long alive = prey.stream().filter(m -> m.isAlive() && !m.isRemoved()).count();
            if (alive == 0L) {
                h.assertTrue(aimedAtOne[0], "He chose them as his target");
                boss.dismiss();
                h.succeed();
            }
            // The 1400-tick limit sits below the 1500-tick timeout, so a stalled hunt fails with
            // this message instead of a bare timeout. The message lists each survivor's type,
            // position and health, plus the boss status and position.
            h.assertTrue(h.getTick() < 1400L, "He must cut them all down: " + alive + " of "
                    + prey.size() + " still stand ("
                    + prey.stream().filter(m -> m.isAlive() && !m.isRemoved())
                    .map(m -> m.getType().toShortString() + "@" + m.position() + " h" + m.getHealth()).toList()
                    + ") " + boss.masterStatus() + " bossAt=" + boss.position());
        });
    }

    /**
     * The cow is 2 blocks and the zombie 3 blocks from the boss, while the survival player is 8
     * blocks away. From tick 12 up to tick 200, the boss's target must be the player on every
     * tick. The player is invulnerable, so the boss's attacks cannot end the test early.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 400)
    public static void a_player_comes_first_even_with_a_creature_closer(final GameTestHelper h) {
        floor(h);
        final AscendantHerobrine boss = boss(h, new Vec3(12, 2.05, 12));

        final LivingEntity near = mob(h, EntityType.ZOMBIE, new Vec3(9, 2, 12), false);
        final LivingEntity nearer = mob(h, EntityType.COW, new Vec3(14, 2, 12), false);
        final TestPlayer player = player(h, new Vec3(12, 2, 20), GameType.SURVIVAL);
        player.setInvulnerable(true);

        h.onEachTick(() -> {
            // The first 12 ticks are not checked, giving the boss time to choose a target.
            if (h.getTick() < 12) return; // grace period
            // The player is discarded before the failing assertion, so a failure leaves no player
            // behind.
            if (boss.getTarget() != player) {
                player.discard();
            }
            h.assertTrue(boss.getTarget() == player,
                    "He faces the player, not the " + (boss.getTarget() == null
                            ? "nothing" : boss.getTarget().getType().getDescriptionId())
                            + " beside him (t=" + h.getTick() + ")");
            if (h.getTick() >= 200) {
                near.discard();
                nearer.discard();
                player.discard();
                boss.dismiss();
                h.succeed();
            }
        });
    }

    /**
     * The cow is 4 blocks east of the boss and the creative player 4 blocks north, both at the
     * same distance. So only the game mode can decide between them.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 400)
    public static void a_creative_player_does_not_draw_him_off_the_creatures(final GameTestHelper h) {
        floor(h);
        final AscendantHerobrine boss = boss(h, new Vec3(12, 2.05, 12));

        final LivingEntity cow = mob(h, EntityType.COW, new Vec3(16, 2, 12), false);
        // Stands as close to him as the cow does.
        final TestPlayer creative = player(h, new Vec3(12, 2, 8), GameType.CREATIVE);

        h.onEachTick(() -> {
            if (h.getTick() < 12) return; // grace period
            // Removing the player before the assertion, or once the 300-tick limit is reached,
            // means it is gone whether the test then passes or fails.
            if (boss.getTarget() == creative || h.getTick() >= 300) {
                creative.discard();
            }
            h.assertTrue(boss.getTarget() != creative, "He ignores a creative player");
            // A dead cow counts as a pass, since it can only have died by the boss's hand in this
            // setup.
            if (boss.getTarget() == cow || !cow.isAlive()) {
                cow.discard();
                creative.discard();
                boss.dismiss();
                h.succeed();
            }
            h.assertTrue(h.getTick() < 300, "He turns on the cow");
        });
    }

    /**
     * The phantom is 2 blocks across and 9 up from the boss, about 9.2 blocks in a straight line.
     * The cow is 7 blocks away along the ground. The boss must never aim at the phantom and must
     * reach the cow before tick 300.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 400)
    public static void what_he_cannot_reach_is_left_alone(final GameTestHelper h) {
        floor(h);
        final AscendantHerobrine boss = boss(h, new Vec3(12, 2.05, 12));

        // Hangs nine blocks above the ground, out of his reach.
        final LivingEntity phantom = mob(h, EntityType.PHANTOM, new Vec3(14, 11, 12), false);
        // No gravity and no AI keep the phantom hanging at its spawn height for the whole test.
        phantom.setNoGravity(true);
        final LivingEntity cow = mob(h, EntityType.COW, new Vec3(19, 2, 12), false);

        h.onEachTick(() -> {
            if (h.getTick() < 12) return; // grace period
            h.assertTrue(boss.getTarget() != phantom,
                    "He does not chase what hangs nine blocks over his head");
            if (boss.getTarget() == cow || !cow.isAlive()) {
                phantom.discard();
                cow.discard();
                boss.dismiss();
                h.succeed();
            }
            h.assertTrue(h.getTick() < 300, "He turns on the cow on the ground");
        });
    }
}
