/*
 * Game tests for the Herobrine boss's retribution: each test sets up the boss and one or more test
 * players in an arena, attacks the boss by some means, and asserts how he answers. Most tests
 * register an onEachTick callback that advances the test player, fires the attack at fixed ticks,
 * tracks the closest distance or lowest health in one-element arrays, and calls finish once the
 * player has lost more than two health. A final `t < limit` assertion fails with diagnostic values
 * before the framework's own timeout. The last test also forces chunks outside the structure and
 * releases them on success or on a thrown assertion.
 */
package dev.ascendant.herobrine.gametest;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.Retribution;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * An attempt on his life is answered by going after the one who made it: an erasure from range costs him nothing and he finds and
 * fights the caster, a creative caster is put in survival, and a player he can already fight is simply fought.
 */
@PrefixGameTestTemplate(false)
public final class RetributionGameTests {

    /**
     * Namespace used as the template namespace for every test, for looking up the half_mask item
     * in the item registry, and as the mod id passed to Retribution.culprit.
     */
    private static final String NS = "herobrine_ascendant";

    private RetributionGameTests() {}

    /**
     * Spawns him at a position relative to the test structure and turns on both weapon-master and
     * sovereign modes, so each test starts from the same state.
     */
    private static AscendantHerobrine boss(GameTestHelper helper, Vec3 at) {
        AscendantHerobrine boss = helper.spawn(HerobrineAscendant.HEROBRINE.get(), at);
        boss.setWeaponMaster(true);
        boss.setSovereign(true);
        // A fixed seed makes any draws from his random source repeat from run to run, keeping
        // outcomes that depend on it reproducible.
        boss.getRandom().setSeed(7121L);
        return boss;
    }

    /** Tries to erase him the way the game kills anything: out-of-world damage, then zero health and death, and finally removal if he still stands. */
    static void erase(AscendantHerobrine victim, ServerPlayer caster) {
        // Out-of-world damage is attributed to the caster as both direct and causing entity, so
        // the attempt carries the caster's identity.
        DamageSource source = victim.damageSources().source(DamageTypes.FELL_OUT_OF_WORLD, caster, caster);
        // At most 16 passes, stopping as soon as he is no longer alive.
        for (int i = 0; i < 16 && victim.isAlive(); i++) {
            // Clearing the invulnerability window before each hit keeps a repeated hurt from being
            // dropped as a hit during that window.
            victim.invulnerableTime = 0;
            victim.hurt(source, 1.0E30f);
            // If the huge hit did not kill him, health is forced to zero and death is triggered
            // directly with the same source.
            if (victim.isAlive()) {
                victim.setHealth(0.0f);
                victim.die(source);
            }
        }
        // Last resort: removal as killed, which the tests then check did not happen through
        // isRemoved or isAlive.
        if (victim.isAlive()) {
            victim.remove(Entity.RemovalReason.KILLED);
        }
    }

    static DamageSource strike(AscendantHerobrine victim) {
        // The source has a fresh damage type with exhaustion 0.1 and no entities attached, so the
        // blow has no attacker on it.
        return new DamageSource(Holder.direct(new DamageType("test_strike", 0.1f)));
    }

    /**
     * The player is discarded and he is dismissed before succeed, so neither is left in the level
     * when the test passes.
     */
    private static void finish(AscendantHerobrine boss, ServerPlayer player, GameTestHelper helper) {
        player.discard();
        boss.dismiss();
        helper.succeed();
    }

    private static void tickPlayer(MobTargetingGameTests.TestPlayer player) {
        // Advances the test player by one tick; each onEachTick callback calls this first so the
        // player's state moves with the test.
        player.doTick();
    }

    /** An attempt on his life from far outside his reach sends him after whoever made it, and fights them. */
    @GameTest(templateNamespace = NS, template = "arena", batch = "retribution_a", timeoutTicks = 700)
    public static void an_erasure_cast_from_far_away_is_survived_and_he_goes_to_the_caster_and_fights_them(GameTestHelper helper) {
        // The two stand about 99 blocks apart (70 blocks on each of x and z), far outside his
        // reach.
        AscendantHerobrine boss = boss(helper, new Vec3(14.0, 2.05, 14.0));
        MobTargetingGameTests.TestPlayer caster = PressureGameTests.fighter(helper, new Vec3(84.0, 2.0, 84.0));
        // One-element arrays let the tick lambda update running minimums, since captured locals
        // must be effectively final.
        double[] closest = {Double.MAX_VALUE};
        float[] lowest = {Float.MAX_VALUE};
        helper.onEachTick(() -> {
            tickPlayer(caster);
            long t = helper.getTick();
            // Erasure is attempted on every tick from 10 through 409, which is 400 ticks or 20
            // seconds of attempts.
            if (t >= 10L && t < 410L) {
                erase(boss, caster);
            }
            helper.assertTrue(boss.isAlive() && !boss.isRemoved(), "It does not erase him");
            lowest[0] = Math.min(lowest[0], boss.getHealth());
            closest[0] = Math.min(closest[0], boss.distanceTo(caster));
            // Two ticks after the first attempt he must already have counted exactly one
            // retribution.
            if (t == 12L) {
                helper.assertTrue(boss.retributions() == 1,
                        "An attempt on his life from out of reach sends him after whoever made it: " + boss.retributions());
            }
            // The test ends once the caster has lost more than 2 health after tick 20; by then his
            // lowest health must be within 1 of his maximum, he must have come within 4.5 blocks,
            // and 400 ticks of attempts must still count as one retribution.
            if (t > 20L && caster.getHealth() < caster.getMaxHealth() - 2.0f) {
                helper.assertTrue(lowest[0] > boss.getMaxHealth() - 1.0f, "He lost nothing to it: " + lowest[0]);
                helper.assertTrue(closest[0] < 4.5, "He reached the caster across the arena: " + closest[0]);
                helper.assertTrue(boss.retributions() == 1,
                        "Twenty seconds of attempts are one answer: " + boss.retributions());
                helper.assertTrue(boss.getTarget() == caster, "The caster is his opponent");
                finish(boss, caster, helper);
            }
            // Fails at tick 650, before the 700-tick timeout, so the failure reports the closest
            // distance and the caster's health.
            helper.assertTrue(t < 650L, "He reaches the caster and fights: closest " + closest[0] + ", caster " + caster.getHealth());
        });
    }

    /** A creative caster far away is put in survival by the cut, made where they stand, and then fought. */
    @GameTest(templateNamespace = NS, template = "arena", batch = "retribution_b", timeoutTicks = 700)
    public static void a_creative_caster_is_put_in_survival_by_the_cut_and_fought(GameTestHelper helper) {
        AscendantHerobrine boss = boss(helper, new Vec3(14.0, 2.05, 14.0));
        MobTargetingGameTests.TestPlayer caster = PressureGameTests.fighter(helper, new Vec3(84.0, 2.0, 84.0));
        // The caster starts in creative mode; the test then watches for the switch to survival.
        caster.setGameMode(GameType.CREATIVE);
        helper.onEachTick(() -> {
            tickPlayer(caster);
            long t = helper.getTick();
            if (t == 10L) {
                // Erasure is attempted only once, at tick 10.
                erase(boss, caster);
            }
            helper.assertTrue(boss.isAlive(), "He is alive");
            // Once the caster is in survival he must be within 6 blocks of them and have answered
            // exactly once; these checks run on every tick after that, and the test succeeds when
            // the caster has also lost more than 2 health.
            if (t > 20L && caster.gameMode.getGameModeForPlayer() == GameType.SURVIVAL) {
                helper.assertTrue(boss.distanceTo(caster) < 6.0f,
                        "The cut was made where the caster stands: " + boss.distanceTo(caster));
                helper.assertTrue(boss.retributions() == 1, "One answer: " + boss.retributions());
                if (caster.getHealth() < caster.getMaxHealth() - 2.0f) {
                    finish(boss, caster, helper);
                }
            }
            helper.assertTrue(t < 650L, "The caster in creative is put in survival and fought: "
                    + caster.gameMode.getGameModeForPlayer() + " hp " + caster.getHealth());
        });
    }

    /** An erasure from within his reach is parried, the caster's held item goes on cooldown, and the caster is still cut and fought. */
    @GameTest(templateNamespace = NS, template = "arena", batch = "retribution_j", timeoutTicks = 700)
    public static void an_erasure_from_within_his_reach_is_turned_aside_by_his_hand_and_its_maker_is_still_cut_and_fought(GameTestHelper helper) {
        AscendantHerobrine boss = boss(helper, new Vec3(14.0, 2.05, 14.0));
        // The caster stands 2.4 blocks away along x, within his reach.
        MobTargetingGameTests.TestPlayer caster = PressureGameTests.fighter(helper, new Vec3(16.4, 2.0, 14.0));
        caster.setGameMode(GameType.CREATIVE);
        float[] lowest = {Float.MAX_VALUE};
        helper.onEachTick(() -> {
            tickPlayer(caster);
            long t = helper.getTick();
            if (t == 10L) {
                erase(boss, caster);
                // Checked in the same tick as the erasure: his current move must be the sovereign
                // parry, and the caster's main-hand item must be on cooldown unless the hand is
                // empty.
                helper.assertTrue(CombatEngine.get(boss).move == Arts.SOVEREIGN_PARRY,
                        "His hand turns the blow aside: " + CombatEngine.get(boss).move);
                helper.assertTrue(caster.getCooldowns().isOnCooldown(caster.getMainHandItem().getItem())
                        || caster.getMainHandItem().isEmpty(), "and what they held is spent for a while");
            }
            helper.assertTrue(boss.isAlive() && !boss.isRemoved(), "He is alive");
            lowest[0] = Math.min(lowest[0], boss.getHealth());
            // After the switch to survival, one retribution is required; success also needs the
            // caster hurt by more than 2 and his lowest health within 1 of maximum.
            if (t > 20L && caster.gameMode.getGameModeForPlayer() == GameType.SURVIVAL) {
                helper.assertTrue(boss.retributions() == 1, "One answer: " + boss.retributions());
                if (caster.getHealth() < caster.getMaxHealth() - 2.0f) {
                    helper.assertTrue(lowest[0] > boss.getMaxHealth() - 1.0f, "He lost nothing: " + lowest[0]);
                    finish(boss, caster, helper);
                }
            }
            helper.assertTrue(t < 650L, "The parry does not cost the cut, and then he fights: "
                    + caster.gameMode.getGameModeForPlayer() + " hp " + caster.getHealth());
        });
    }

    /** A creative caster of a foreign beam is only made mortal once the beam has stopped, though he goes to them at once. */
    @GameTest(templateNamespace = NS, template = "arena", batch = "retribution_i", timeoutTicks = 900)
    public static void a_creative_caster_of_another_mods_beam_is_not_made_mortal_until_the_beam_is_over(GameTestHelper helper) {
        AscendantHerobrine boss = boss(helper, new Vec3(14.0, 2.05, 14.0));
        MobTargetingGameTests.TestPlayer caster = PressureGameTests.fighter(helper, new Vec3(84.0, 2.0, 84.0));
        caster.setGameMode(GameType.CREATIVE);
        // The beam source has a custom type with the caster as both direct and causing entity,
        // unlike strike, which has no attacker.
        DamageSource beam = new DamageSource(Holder.direct(new DamageType("test_beam", 0.1f)), caster, caster);
        long[] flippedAt = {-1L};
        double[] closest = {Double.MAX_VALUE};
        helper.onEachTick(() -> {
            tickPlayer(caster);
            long t = helper.getTick();
            // The beam hits on ticks 10 through 299 (290 ticks), with the invulnerability window
            // cleared each time so no hit is skipped.
            if (t >= 10L && t < 300L) {
                boss.invulnerableTime = 0;
                boss.hurt(beam, 1.0E30f);
            }
            helper.assertTrue(boss.isAlive(), "He is alive");
            closest[0] = Math.min(closest[0], boss.distanceTo(caster));
            // flippedAt keeps the first tick at which the caster was seen in survival and stays -1
            // until then.
            boolean mortal = caster.gameMode.getGameModeForPlayer() == GameType.SURVIVAL;
            if (mortal && flippedAt[0] < 0L) {
                flippedAt[0] = t;
            }
            // At tick 120, while the beam is still firing, the caster must still be in creative,
            // yet he must already have come within 4 blocks and still be within 20.
            if (t == 120L) {
                helper.assertFalse(mortal, "Still immortal while the beam may be going on");
                helper.assertTrue(closest[0] < 4.0, "but he came to them at once: " + closest[0]);
                helper.assertTrue(boss.distanceTo(caster) < 20.0f, "and is still there: " + boss.distanceTo(caster));
            }
            if (flippedAt[0] > 0L && caster.getHealth() < caster.getMaxHealth() - 2.0f) {
                // The switch to survival must fall strictly between ticks 150 and 400; the beam's
                // last hit is at tick 299.
                helper.assertTrue(flippedAt[0] > 150L && flippedAt[0] < 400L,
                        "The cut came when the sky was quiet: " + flippedAt[0]);
                finish(boss, caster, helper);
            }
            helper.assertTrue(t < 850L, "The cut is made, and then he fights: cut at " + flippedAt[0] + ", caster " + caster.getHealth());
        });
    }

    /** A creative caster high in the air is given slow falling when put in survival, while he waits on the ground. */
    @GameTest(templateNamespace = NS, template = "arena", batch = "retribution_c", timeoutTicks = 400)
    public static void a_creative_caster_held_up_in_the_sky_comes_down_slowly_to_where_he_waits(GameTestHelper helper) {
        AscendantHerobrine boss = boss(helper, new Vec3(14.0, 2.05, 14.0));
        // The caster is made directly in creative mode, 14 blocks up in the structure's
        // coordinates, and marked as off the ground.
        MobTargetingGameTests.TestPlayer caster = MobTargetingGameTests.player(helper, new Vec3(84.0, 14.0, 84.0),
                GameType.CREATIVE);
        caster.setOnGround(false);
        helper.onEachTick(() -> {
            long t = helper.getTick();
            if (t == 10L) {
                erase(boss, caster);
            }
            helper.assertTrue(boss.isAlive(), "He is alive");
            // When the caster is switched to survival they must have slow falling, and his height
            // must be below relative y 3.5, close to the floor he was spawned on at 2.05.
            if (t > 20L && caster.gameMode.getGameModeForPlayer() == GameType.SURVIVAL) {
                helper.assertTrue(caster.hasEffect(MobEffects.SLOW_FALLING),
                        "A caster put in survival high above him is not dropped to their death: they come down slowly");
                helper.assertTrue(boss.getY() < helper.absoluteVec(new Vec3(0.0, 3.5, 0.0)).y,
                        "He waits on the ground below: " + boss.getY());
                finish(boss, caster, helper);
            }
            helper.assertTrue(t < 350L, "The cut is made: " + caster.gameMode.getGameModeForPlayer());
        });
    }

    /** A big blow with no attacker is put to the player who last used this mod's item: he bears a capped share and goes after that player. */
    @GameTest(templateNamespace = NS, template = "arena", batch = "retribution_d", timeoutTicks = 700)
    public static void a_strike_with_no_name_on_it_is_put_to_the_player_who_used_that_mods_item_and_borne_and_answered(GameTestHelper helper) {
        AscendantHerobrine boss = boss(helper, new Vec3(14.0, 2.05, 14.0));
        MobTargetingGameTests.TestPlayer shooter = PressureGameTests.fighter(helper, new Vec3(84.0, 2.0, 84.0));
        // The bystander stands 64 blocks from the shooter along z and has used no item, so any
        // damage to them would mean he picked the wrong player.
        MobTargetingGameTests.TestPlayer bystander = PressureGameTests.fighter(helper, new Vec3(84.0, 2.0, 20.0));
        // Records the shooter as having used the mod's half_mask item; this record is what makes
        // the shooter the one blamed for the unattributed strike below.
        Retribution.note(shooter,
                new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(NS, "half_mask"))));
        float[] lowest = {Float.MAX_VALUE};
        helper.onEachTick(() -> {
            tickPlayer(shooter);
            tickPlayer(bystander);
            long t = helper.getTick();
            if (t == 10L) {
                // A strike of 80 with no attacker must be accepted by hurt, which returns true,
                // rather than ignored.
                boolean hurt = boss.hurt(strike(boss), 80.0f);
                helper.assertTrue(hurt, "A strike of 80 is a blow, not an erasure: it is borne");
            }
            lowest[0] = Math.min(lowest[0], boss.getHealth());
            if (t == 12L) {
                helper.assertTrue(boss.retributions() == 1,
                        "A big blow with no hand on it goes to the player who used another mod's item: " + boss.retributions());
                // After the strike, health must sit between 20 and 50 below maximum, so he bore
                // more than 20 and less than 50 of the 80.
                helper.assertTrue(boss.getHealth() < boss.getMaxHealth() - 20.0f
                        && boss.getHealth() > boss.getMaxHealth() - 50.0f,
                        "He bore a capped share of it: " + boss.getHealth());
            }
            // Success needs the shooter hurt by more than 2, him within 8 blocks of them and
            // targeting them, and the bystander down by less than 0.5.
            if (t > 20L && shooter.getHealth() < shooter.getMaxHealth() - 2.0f) {
                helper.assertTrue(boss.distanceTo(shooter) < 8.0f,
                        "He is on the one who used the item: " + boss.distanceTo(shooter));
                helper.assertTrue(bystander.getHealth() > bystander.getMaxHealth() - 0.5f,
                        "and not on the other: " + bystander.getHealth());
                helper.assertTrue(boss.getTarget() == shooter, "The shooter is his opponent");
                bystander.discard();
                // The shooter's record is cleared before the test ends.
                Retribution.forget(shooter.getUUID());
                finish(boss, shooter, helper);
            }
            helper.assertTrue(t < 650L, "He goes to the shooter and fights: shooter " + shooter.getHealth() + ", bystander "
                    + bystander.getHealth());
        });
    }

    /** Small blows with no attacker, falls and lava are not attempts on his life and are put to no one. */
    @GameTest(templateNamespace = NS, template = "arena", batch = "retribution_e", timeoutTicks = 300)
    public static void small_blows_with_no_name_on_them_and_the_world_s_own_are_nobody_s(GameTestHelper helper) {
        AscendantHerobrine boss = boss(helper, new Vec3(14.0, 2.05, 14.0));
        MobTargetingGameTests.TestPlayer player = PressureGameTests.fighter(helper, new Vec3(84.0, 2.0, 84.0));
        Retribution.note(player,
                new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(NS, "half_mask"))));
        // The whole test runs in a single callback 5 ticks in, with every check made right after
        // each hit.
        helper.runAfterDelay(5L, () -> {
            // A 6-point blow with no attacker, below the size that counts as an attempt in the
            // previous test.
            boss.hurt(strike(boss), 6.0f);
            helper.assertTrue(boss.retributions() == 0,
                    "A small blow is not an attempt on his life: " + boss.retributions());
            // The invulnerability window is cleared before each 90-point hit, so the fall and lava
            // damage are actually applied and not swallowed after the previous hit.
            boss.invulnerableTime = 0;
            boss.hurt(boss.damageSources().fall(), 90.0f);
            helper.assertTrue(boss.retributions() == 0, "A fall is nobody's, however far: " + boss.retributions());
            boss.invulnerableTime = 0;
            boss.hurt(boss.damageSources().lava(), 90.0f);
            helper.assertTrue(boss.retributions() == 0, "Neither is lava: " + boss.retributions());
            // Even with a player on record for the mod's item, asking for a culprit for the
            // minecraft namespace returns nobody.
            helper.assertTrue(Retribution.culprit((ServerLevel) boss.level(), "minecraft") == null,
                    "The world's own kinds of damage are put to no one");
            Retribution.forget(player.getUUID());
            finish(boss, player, helper);
        });
    }

    /** A player already within his reach is fought where they stand and not counted as a retribution. */
    @GameTest(templateNamespace = NS, template = "arena", batch = "retribution_f", timeoutTicks = 500)
    public static void one_who_stands_near_is_simply_fought_and_not_gone_to(GameTestHelper helper) {
        AscendantHerobrine boss = boss(helper, new Vec3(40.0, 2.05, 40.0));
        MobTargetingGameTests.TestPlayer player = PressureGameTests.fighter(helper, new Vec3(40.0, 2.0, 49.0));
        helper.onEachTick(() -> {
            tickPlayer(player);
            long t = helper.getTick();
            if (t == 10L) {
                erase(boss, player);
            }
            helper.assertTrue(boss.isAlive(), "He is alive");
            if (t > 20L && player.getHealth() < player.getMaxHealth() - 2.0f) {
                helper.assertTrue(boss.retributions() == 0,
                        "A player he can fight, nine blocks off, is not sought out: " + boss.retributions());
                finish(boss, player, helper);
            }
            helper.assertTrue(t < 450L, "He fights the one beside him: " + player.getHealth());
        });
    }

    /** The ledger names the latest user of a mod's item, skips vanilla items and forgotten players, and falls back to whoever used a command. */
    @GameTest(templateNamespace = NS, template = "arena", batch = "retribution_g", timeoutTicks = 100)
    public static void the_ledger_names_the_most_recent_user_of_a_mods_item_and_forgets_the_old(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MobTargetingGameTests.TestPlayer first = PressureGameTests.fighter(helper, new Vec3(20.0, 2.0, 20.0));
        MobTargetingGameTests.TestPlayer second = PressureGameTests.fighter(helper, new Vec3(30.0, 2.0, 20.0));
        ItemStack mask = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(NS, "half_mask")));
        // Runs through the ledger in order: empty, vanilla item, mod item, other namespaces, then
        // later use, forgetting and command fallback.
        helper.assertTrue(Retribution.culprit(level, NS) == null, "With nothing used, nobody is named");
        Retribution.note(first, new ItemStack(Items.DIAMOND_SWORD));
        helper.assertTrue(Retribution.culprit(level, NS) == null, "Vanilla items are not remembered");
        Retribution.note(first, mask);
        helper.assertTrue(Retribution.culprit(level, NS) == first, "The one who used the mod's item is named");
        helper.assertTrue(Retribution.culprit(level, "some_other_mod") == null, "Not for another mod's kind of blow");
        helper.assertTrue(Retribution.culprit(level, "")
                        == first,
                "A blow of no known kind goes to whoever used any mod's item");
        helper.assertTrue(Retribution.culprit(level, "minecraft") == null, "The world's own is nobody's");
        // The 4-tick delay puts the second player's use at a later game tick than the first's, so
        // "latest" is decided by time and not by call order within one tick.
        helper.runAfterDelay(4L, () -> {
            Retribution.note(second, mask);
            helper.assertTrue(Retribution.culprit(level, NS) == second, "The latest user is named");
            Retribution.forget(second.getUUID());
            // Forgetting the latest user makes the earlier one, still on record, the culprit
            // again.
            helper.assertTrue(Retribution.culprit(level, NS) == first, "A player who has gone is not named");
            // With no item use on record, whoever typed a command is named instead.
            Retribution.forget(first.getUUID());
            Retribution.noteCommand(second);
            helper.assertTrue(Retribution.culprit(level, NS) == second,
                    "With no item to go by, whoever typed a command is");
            Retribution.forget(second.getUUID());
            // Both players' records are cleared before they are discarded, so nothing carries over
            // to other tests that share the ledger.
            first.discard();
            second.discard();
            helper.succeed();
        });
    }

    /**
     * When the ground under him is removed down to the bottom of the world, he does not hang in the void: he is found
     * standing on ground near the player, who is held at the edge of the pit.
     */
    @GameTest(templateNamespace = NS, template = "arena", batch = "retribution_h", timeoutTicks = 500)
    public static void when_the_ground_under_him_is_taken_away_he_does_not_hang_in_the_void(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The pit centre is 260 blocks east of a point inside the arena, outside the test
        // structure, so removing ground there leaves the structure intact.
        BlockPos arena = helper.absolutePos(new BlockPos(48, 0, 48));
        BlockPos pit = arena.offset(260, 0, 0);
        // The ground reaches three blocks above the bottom of the world; he and the player stand
        // on top of it.
        int groundTop = level.getMinBuildHeight() + 3;
        // Keep the pit's chunks loaded for the length of the test.
        forcePit(level, pit, true);
        // Spawned by absolute position because the pit lies outside the structure.
        AscendantHerobrine boss = spawnAt(level, new Vec3(pit.getX() + 0.5, groundTop + 1.05, pit.getZ() + 0.5));
        // The player stands 40 blocks east of the pit centre, well outside the 15-block radius
        // that is cleared, and fighter takes relative coordinates, hence the conversion.
        Vec3 playerAt = new Vec3(pit.getX() + 40.5, groundTop + 1.05, pit.getZ() + 0.5);
        MobTargetingGameTests.TestPlayer player = PressureGameTests.fighter(helper, helper.relativeVec(playerAt));
        boolean[] cut = {false};
        double[] lowest = {Double.MAX_VALUE};
        double[] nearest = {Double.MAX_VALUE};
        Runnable check = () -> {
            tickPlayer(player);
            // Resetting the position every tick keeps the player from moving into the pit or away
            // from its edge.
            player.setPos(playerAt); // held in place at the edge of the pit
            long t = helper.getTick();
            if (t == 20L) {
                for (int x = -15; x <= 15; x++) {
                    for (int z = -15; z <= 15; z++) {
                        // At tick 20, every column within radius 15 (x² + z² ≤ 225) is set to air
                        // from the bottom of the world up to groundTop; flag 2 sends the change to
                        // clients without neighbour updates.
                        if (x * x + z * z <= 225) {
                            for (int y = level.getMinBuildHeight(); y <= groundTop; y++) {
                                level.setBlock(new BlockPos(pit.getX() + x, y, pit.getZ() + z), Blocks.AIR.defaultBlockState(), 2);
                            }
                        }
                    }
                }
                cut[0] = true;
            }
            if (cut[0]) {
                // The lowest height and nearest distance are tracked only after the cut and appear
                // only in the failure message.
                lowest[0] = Math.min(lowest[0], boss.getY());
                nearest[0] = Math.min(nearest[0], boss.distanceTo(player));
            }
            helper.assertTrue(boss.isAlive(), "He is alive");
            // Success needs a tick after 40 where he is on the ground within 12 blocks of the
            // player and higher than three blocks below the bottom of the world; the chunks are
            // released before finishing.
            if (t > 40L && cut[0] && boss.distanceTo(player) < 12.0f && boss.onGround()) {
                helper.assertTrue(boss.getY() > level.getMinBuildHeight() - 3,
                        "He is on ground, not in the void: " + boss.getY());
                forcePit(level, pit, false);
                finish(boss, player, helper);
            }
            helper.assertTrue(t < 450L, "He leaves the void for ground: lowest " + lowest[0] + ", nearest "
                    + nearest[0] + ", now " + boss.position());
        };
        helper.onEachTick(() -> {
            try {
                check.run();
            } catch (RuntimeException e) {
                // The forced chunks are released on failure as well, so they do not stay loaded.
                forcePit(level, pit, false);
                // The exception is rethrown so the framework still records the failure.
                throw e;
            }
        });
    }

    /** Forces or releases the chunks around the pit. */
    private static void forcePit(ServerLevel level, BlockPos pit, boolean forced) {
        // Covers 9 by 7 chunks around the pit's chunk, reaching 5 chunks east so the player's
        // chunk is included: 40.5 blocks east of the pit is at most 3 chunks over.
        for (int dx = -3; dx <= 5; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                level.setChunkForced((pit.getX() >> 4) + dx, (pit.getZ() >> 4) + dz, forced);
            }
        }
    }

    /** Spawns him at an absolute position in the level, outside the test's structure. */
    private static AscendantHerobrine spawnAt(ServerLevel level, Vec3 at) {
        // Unlike boss(), this takes absolute coordinates, does not seed his random source, and
        // adds him with addFreshEntity after positioning, with yaw and pitch at zero.
        AscendantHerobrine boss = HerobrineAscendant.HEROBRINE.get().create(level);
        boss.moveTo(at.x, at.y, at.z, 0.0f, 0.0f);
        boss.setWeaponMaster(true);
        boss.setSovereign(true);
        level.addFreshEntity(boss);
        return boss;
    }
}
