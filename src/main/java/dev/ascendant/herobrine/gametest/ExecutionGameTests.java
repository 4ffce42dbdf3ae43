/*
 * Game tests in the "arena" template check how the boss strips wards and executes creatures, and
 * that neither ever touches a player. Three helpers build the cases: a zombie that refuses every
 * blow, a giant stacked with every kind of ward, and the boss with a fixed random seed. The short
 * tests call Wards and validOpponent directly and assert at once. The flurry tests register an
 * onEachTick callback. It starts or waits for the art, then watches the boss's health and the
 * target each tick until the target dies or a deadline inside the timeout is passed. No state is
 * shared between tests. Each callback keeps its own state in one-element arrays.
 */
package dev.ascendant.herobrine.gametest;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.Wards;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Ending that which refuses every blow, and the art that does it. He takes the
 * warding off and ends it whole. And the tests hold the fork that makes it
 * different: it is done to what nobody can hurt, and never to a player.
 */
@PrefixGameTestTemplate(false)
public final class ExecutionGameTests {

    /**
     * Template namespace for the arena structure. Each annotated test loads its arena from it, and
     * the last test spells the same string out in full.
     */
    private static final String NS = "herobrine_ascendant";

    /**
     * The class only holds static tests and helpers, so it is never made.
     */
    private ExecutionGameTests() {
    }

    /** A creature that takes nothing from anything — the thing he cannot otherwise reach. */
    private static Zombie stone(GameTestHelper helper, Vec3 at) {
        // By default the stone also reports itself invulnerable to every damage source.
        return stone(helper, at, true);
    }

    /**
     * @param claims whether it reports itself as invulnerable to every damage source
     */
    private static Zombie stone(GameTestHelper helper, Vec3 at, boolean claims) {
        // The anonymous subclass refuses every hurt call, so health never drops by that path.
        // isInvulnerableTo returns the flag, which lets a test tell a creature that says it cannot
        // be hurt from one that only quietly refuses blows.
        Zombie stone = new Zombie(helper.getLevel()) {
            @Override
            public boolean hurt(DamageSource source, float amount) {
                return false;
            }

            @Override
            public boolean isInvulnerableTo(DamageSource source) {
                return claims;
            }
        };
        // The zombie is built directly and not through helper.spawn, so its test-relative position
        // must first be turned into world coordinates before moveTo.
        var world = helper.absoluteVec(at);
        stone.moveTo(world.x, world.y, world.z, 0.0F, 0.0F);
        // With no AI it stands where it was put. Persistence keeps it from despawning during the
        // longer tests, which run up to 1400 ticks.
        stone.setNoAi(true);
        stone.setPersistenceRequired();
        // A helmet keeps a zombie from catching fire in daylight, so sunlight cannot end it in
        // place of the art.
        stone.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
        // It is added to the level here and not by the helper, so every test that makes one
        // discards it itself.
        helper.getLevel().addFreshEntity(stone);
        return stone;
    }

    /**
     * A giant with the invulnerable flag, Resistance V and a store of absorption on it.
     */
    private static Mob warded(GameTestHelper helper, Vec3 at) {
        // The giant is asked for with 500.0F, the figure the flurry test starts its lowest-health
        // record from.
        Mob giant = UltimateGameTests.giant(helper, at, 500.0F);
        giant.setInvulnerable(true);
        // Duration -1 makes the effect endless, and amplifier 4 is Resistance V, the level at
        // which resistance cancels all ordinary damage. The three false flags make it non-ambient,
        // with no particles and no icon.
        giant.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE, -1, 4, false, false, false));
        giant.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.ABSORPTION, -1, 4, false, false, false));
        // The absorption pool is set after the effect is added, so it holds a non-zero store when
        // the tests look.
        giant.setAbsorptionAmount(40.0F);
        return giant;
    }

    /** Spawns him with a fixed random seed, not sovereign, as weapon master or not. */
    private static AscendantHerobrine master(GameTestHelper helper, Vec3 at, long seed, boolean weaponMaster) {
        // helper.spawn takes a test-relative position. Each test passes its own seed from 1 to 11,
        // so the boss's random choices repeat from run to run.
        var boss = helper.spawn(HerobrineAscendant.HEROBRINE.get(), at);
        boss.setWeaponMaster(weaponMaster);
        // Not sovereign, and weapon master only where the test asks for it.
        boss.setSovereign(false);
        boss.getRandom().setSeed(seed);
        return boss;
    }

    // -------- Wards: what they are, and what is left of them afterwards --------

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 40)
    public static void a_ward_is_taken_off_whole(GameTestHelper helper) {
        // He spawns slightly above the floor. The flurry tests wait for onGround before they force
        // an art.
        AscendantHerobrine boss = master(helper, new Vec3(48.0, 2.05, 40.0), 1L, false);
        Mob giant = warded(helper, new Vec3(48.0, 2.0, 46.0));

        // All three wards are present before anything is stripped.
        helper.assertTrue(Wards.shielded(giant, boss), "A flag, Resistance V and absorption: it is warded");
        // strip reports whether it removed anything. The second call below returns false, which
        // shows it has no effect on an already bare creature.
        helper.assertTrue(Wards.strip(giant), "Something was taken off");
        helper.assertFalse(giant.isInvulnerable(), "The flag is gone");
        helper.assertFalse(giant.hasEffect(net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE), "Resistance is gone");
        // The effect and the stored amount are checked apart, because either one left behind would
        // still soak damage.
        helper.assertFalse(giant.hasEffect(net.minecraft.world.effect.MobEffects.ABSORPTION)
                || giant.getAbsorptionAmount() > 0.0F, "Absorption is gone");
        helper.assertFalse(Wards.shielded(giant, boss), "It is warded no more");
        helper.assertFalse(Wards.strip(giant), "Nothing is left to take off");

        giant.discard();
        boss.dismiss();
        helper.succeed();
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 40)
    public static void a_blessing_is_dispelled_but_a_plain_creature_is_not_called_warded(GameTestHelper helper) {
        // Amplifier 1 is level II. Resistance II takes only part of the damage away, so this
        // zombie can still be hurt.
        AscendantHerobrine boss = master(helper, new Vec3(48.0, 2.05, 40.0), 2L, false);
        var zombie = helper.spawn(EntityType.ZOMBIE, new Vec3(48.0, 2.0, 46.0));
        zombie.setNoAi(true);
        zombie.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.DAMAGE_BOOST, 600, 1));
        zombie.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE, 600, 1));

        // Strength II and Resistance II do not make a creature unhurtable.
        helper.assertFalse(Wards.shielded(zombie, boss),
                "A little Strength and Resistance II do not make a creature unhurtable");
        // strip works on any creature with effects, warded or not, and clears them all, Strength
        // included.
        helper.assertTrue(Wards.strip(zombie), "Every blessing of it is dispelled all the same");
        helper.assertTrue(zombie.getActiveEffects().isEmpty(), "Nothing of them is left");

        zombie.discard();
        boss.dismiss();
        helper.succeed();
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 40)
    public static void a_withers_spell_of_invulnerability_is_broken_too(GameTestHelper helper) {
        AscendantHerobrine boss = master(helper, new Vec3(48.0, 2.05, 40.0), 3L, false);
        var wither = helper.spawn(
                EntityType.WITHER, new Vec3(48.0, 2.0, 56.0));
        wither.setNoAi(true);
        // makeInvulnerable starts the wither's summoning spell, a positive count of invulnerable
        // ticks.
        wither.makeInvulnerable();

        helper.assertTrue(wither.getInvulnerableTicks() > 0 && Wards.shielded(wither, boss),
                "It is in its spell of invulnerability");
        // The return value is not checked here. Only the tick count, back at zero, is asserted.
        Wards.strip(wither);
        helper.assertTrue(wither.getInvulnerableTicks() == 0, "The spell is broken");

        wither.discard();
        boss.dismiss();
        helper.succeed();
    }

    // -------- Execution: what it is done to, and what it never is --------

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 40)
    public static void what_refuses_every_blow_is_ended_and_no_player_ever_is(GameTestHelper helper) {
        AscendantHerobrine boss = master(helper, new Vec3(48.0, 2.05, 40.0), 4L, false);
        Zombie stone = stone(helper, new Vec3(48.0, 2.0, 46.0));

        // hurt on the stone returns false even for a direct mob attack from him.
        helper.assertFalse(stone.hurt(boss.damageSources().mobAttack(boss), 5.0F), "Nothing hurts it");
        // execute ends it anyway, so execution does not go through hurt's refusal.
        helper.assertTrue(Wards.execute(stone, boss), "It is ended all the same");
        helper.assertTrue(stone.isDeadOrDying(), "And it is dead");

        // The line the feature turns on: whatever refuses the blows, a player is
        // never executed, stripped or made the target of the fists.
        MobTargetingGameTests.TestPlayer player = MobTargetingGameTests.player(helper, new Vec3(52.0, 2.0, 50.0),
                GameType.SURVIVAL);
        // His health is taken before the calls, so the check below can show that none of the three
        // changed it.
        float before = player.getHealth();
        helper.assertFalse(Wards.execute(player, boss), "A player is never executed");
        helper.assertFalse(Wards.strip(player), "Nor stripped of anything");
        helper.assertTrue(player.getHealth() == before && player.isAlive(), "Not a hair of theirs is touched");
        // forceArt reports false rather than starting the art against a player.
        helper.assertFalse(boss.forceArt(player, "execution-hundred-fists"),
                "And the hundred fists are never turned on one");

        player.discard();
        stone.discard();
        boss.dismiss();
        helper.succeed();
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 20)
    public static void the_hundred_fists_are_registered_for_the_master_alone(GameTestHelper helper) {
        // Arts.get looks the art up by id. assertTrue throws on failure, so a null art never
        // reaches the checks below.
        Arts.Art art = Arts.get("execution-hundred-fists");
        helper.assertTrue(art != null && art.has(Arts.Trait.EXECUTION), "Registered, and an execution");
        // With no AOE, FINALE or ULTIMATE trait, the art is reached only through forceArt or the
        // weapon master's own choice.
        helper.assertTrue(!art.has(Arts.Trait.AOE) && !art.has(Arts.Trait.FINALE)
                && !art.has(Arts.Trait.ULTIMATE), "Chosen by no ordinary rule");
        // More than 20 moves is what the test counts as a flurry.
        helper.assertTrue(art.moves().size() > 20, "A flurry, not a blow: " + art.moves().size() + " moves");
        helper.succeed();
    }

    /**
     * The flurry in full: the ward taken off and the giant ended, without the giant
     * being thrown about and without him taking any harm.
     */
    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 500)
    public static void the_hundred_fists_break_the_ward_and_end_the_creature(GameTestHelper helper) {
        AscendantHerobrine boss = master(helper, new Vec3(48.0, 2.05, 40.0), 5L, false);
        var giant = warded(helper, new Vec3(48.0, 2.0, 47.0));

        // The lambda can only capture effectively final locals, so one-element arrays carry state
        // from one tick to the next.
        boolean[] started = {false};
        boolean[] lifted = {false};
        float[] lowest = {500.0F};
        // The giant's starting position, against which every later tick measures how far it has
        // been pushed.
        double[] home = {giant.getX(), giant.getY(), giant.getZ()};
        double[] moved = {0.0};
        helper.onEachTick(() -> {
            if (!started[0]) {
                // Only after tick 6 and once he has landed. forceArt's result is stored, so a
                // refused start is simply tried again on the next tick.
                if (helper.getTick() > 6 && boss.onGround()) {
                    started[0] = boss.forceArt(giant, "execution-hundred-fists");
                }
                return;
            }
            // A 0.01 tolerance allows for float rounding. Any real damage to him fails the test on
            // the tick it happens.
            helper.assertTrue(boss.getHealth() >= boss.getMaxHealth() - 0.01F,
                    "Nothing touched him: " + boss.getHealth());
            if (giant.isAlive()) {
                // The pinned giant must stay where it stands while the flurry lands.
                moved[0] = Math.max(moved[0], giant.position().distanceTo(
                        new Vec3(home[0], home[1], home[2])));
                // For example, a giant knocked 0.5 blocks away and then back still fails here,
                // because the record holds 0.5.
                helper.assertTrue(moved[0] < 0.45, "The pinned giant is not thrown about by the flurry: it"
                        + " has been moved " + moved[0] + " (rise " + (giant.getY() - home[1]) + ")");
                lowest[0] = Math.min(lowest[0], giant.getHealth());
                // The invulnerable flag clearing while the giant still lives is taken as proof
                // that the ward came off before the kill.
                if (!giant.isInvulnerable()) {
                    lifted[0] = true;
                }
                // The deadline of 460 sits inside the 500-tick timeout, so a stall fails with the
                // boss's status in the message.
                helper.assertTrue(helper.getTick() < 460, "The art must end it: "
                        + boss.masterStatus() + " giant " + giant.getHealth() + " art " + boss.getArtId());
                return;
            }
            helper.assertTrue(lifted[0], "Its ward was broken before it died");
            // The giant starts at 500, so a lowest value under 497 means at least 3 health was
            // taken by the blows before death.
            helper.assertTrue(lowest[0] < 497.0F, "The flurry landed on it before the end: lowest "
                    + lowest[0]);
            // Exactly one execution: the art counted this single kill once.
            helper.assertTrue(boss.executions() == 1, "The art counted its kill: " + boss.executions());
            boss.dismiss();
            helper.succeed();
        });
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 500)
    public static void the_hundred_fists_end_a_creature_that_refuses_every_blow(GameTestHelper helper) {
        // The same 2.05 spawn height as the others, written as the floor plus a small lift.
        AscendantHerobrine boss = master(helper, new Vec3(48.0, 2.0 + 0.05, 40.0), 6L, false);
        Zombie stone = stone(helper, new Vec3(48.0, 2.0, 46.0));

        boolean[] started = {false};
        helper.onEachTick(() -> {
            if (!started[0]) {
                if (helper.getTick() > 6 && boss.onGround()) {
                    started[0] = boss.forceArt(stone, "execution-hundred-fists");
                }
                return;
            }
            helper.assertTrue(boss.getHealth() >= boss.getMaxHealth() - 0.01F, "Nothing touched him");
            if (stone.isAlive()) {
                // The deadline of 460 again sits inside the 500-tick timeout.
                helper.assertTrue(helper.getTick() < 460, "The art must end it: " + boss.masterStatus());
                return;
            }
            helper.assertTrue(boss.executions() == 1, "The art counted its kill: " + boss.executions());
            boss.dismiss();
            helper.succeed();
        });
    }

    // -------- The master on his own ground: he answers and he ends --------

    /**
     * While he is ending one, a creature's blow does not reach him: it costs him
     * nothing, and it does not stop the art.
     */
    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 300)
    public static void while_he_works_the_fists_no_creature_reaches_him(GameTestHelper helper) {
        AscendantHerobrine boss = master(helper, new Vec3(48.0, 2.0 + 0.05, 40.0), 7L, false);
        var giant = warded(helper, new Vec3(48.0, 2.0, 47.0));
        var brute = helper.spawn(EntityType.VINDICATOR, new Vec3(44.0, 2.0, 40.0));
        brute.setNoAi(true);

        boolean[] started = {false};
        boolean[] tried = {false};
        helper.onEachTick(() -> {
            if (!started[0]) {
                if (helper.getTick() > 6 && boss.onGround()) {
                    started[0] = boss.forceArt(giant, "execution-hundred-fists");
                }
                return;
            }
            // The blow is tried once, after tick 24 and only while the art is running.
            if (!tried[0] && boss.executing() && helper.getTick() > 24) {
                tried[0] = true;
                float before = boss.getHealth();
                // Clearing the ordinary hurt cooldown means any refusal comes from his own rule
                // during the art, not from recent-hit frames.
                boss.invulnerableTime = 0;
                helper.assertFalse(boss.hurt(brute.damageSources().mobAttack(brute), 40.0F),
                        "A creature's blow does not reach him");
                helper.assertTrue(boss.getHealth() >= before - 0.01F, "It costs him nothing");
                helper.assertTrue(boss.executing(), "And he goes on");
            }
            // Success needs the giant dead and proof that the blow was tried while the art was
            // running.
            if (!giant.isAlive()) {
                helper.assertTrue(tried[0], "The blow was tried while the fists were going");
                brute.discard();
                boss.dismiss();
                helper.succeed();
            }
            // A deadline of 280 inside the 300-tick timeout.
            helper.assertTrue(helper.getTick() < 280, "The art must end it: " + boss.masterStatus());
        });
    }

    /**
     * Given a warded creature, the weapon master ends it with the fists of his own
     * accord, untouched.
     */
    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 800)
    public static void the_master_answers_a_warded_creature_with_the_fists(GameTestHelper helper) {
        // A weapon master and no forceArt: the art must be his own choice against the warded
        // giant.
        AscendantHerobrine boss = master(helper, new Vec3(48.0, 2.0 + 0.05, 40.0), 8L, true);
        var giant = warded(helper, new Vec3(48.0, 2.0, 50.0));

        helper.onEachTick(() -> {
            helper.assertTrue(boss.isAlive() && boss.getHealth() >= boss.getMaxHealth() - 0.01F,
                    "He is not touched: " + boss.getHealth());
            if (giant.isAlive()) {
                // A deadline of 760 inside the 800-tick timeout.
                helper.assertTrue(helper.getTick() < 760, "He must end it: "
                        + boss.masterStatus() + " giant " + giant.getHealth());
                return;
            }
            // At least one execution, since he may begin the art more than once on his own.
            helper.assertTrue(boss.executions() >= 1, "It was the fists that did it: "
                    + boss.masterStatus());
            boss.dismiss();
            helper.succeed();
        });
    }

    /**
     * A creature that refuses every blow without reporting itself invulnerable is
     * still ended by the weapon master with the fists, in time.
     */
    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 1400)
    public static void the_master_ends_a_creature_that_has_refused_his_blows(GameTestHelper helper) {
        AscendantHerobrine boss = master(helper, new Vec3(48.0, 2.0 + 0.05, 40.0), 9L, true);
        // claims is false: the creature refuses blows but does not report invulnerability, so he
        // only finds out by hitting it.
        Zombie stone = stone(helper, new Vec3(48.0, 2.0, 47.0), false);

        helper.onEachTick(() -> {
            helper.assertTrue(boss.isAlive() && boss.getHealth() >= boss.getMaxHealth() - 0.01F,
                    "He is not touched: " + boss.getHealth());
            if (stone.isAlive()) {
                // This case gets the longest budget, 1350 of 1400 ticks, because he must first
                // learn that his blows fail.
                helper.assertTrue(helper.getTick() < 1350, "He must end it: " + boss.masterStatus());
                return;
            }
            helper.assertTrue(boss.executions() >= 1, "It was the fists that did it: "
                    + boss.masterStatus());
            boss.dismiss();
            helper.succeed();
        });
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 600)
    public static void an_ordinary_creature_never_meets_the_fists(GameTestHelper helper) {
        // A plain zombie with a helmet, so nothing but his blows can kill it.
        AscendantHerobrine boss = master(helper, new Vec3(48.0, 2.0 + 0.05, 40.0), 10L, true);
        var zombie = helper.spawn(EntityType.ZOMBIE, new Vec3(48.0, 2.0, 47.0));
        zombie.setNoAi(true);
        zombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));

        // Checked on every tick, not only at the end, so even one use of the art at any point
        // fails the test.
        helper.onEachTick(() -> {
            // Not a single use of the art: a creature that can be hurt is just a fight,
            // and the fists are for what has no other ending.
            helper.assertTrue(boss.executionsBegun() == 0, "He does not reach for the fists: "
                    + boss.masterStatus());
            if (zombie.isAlive()) {
                // A deadline of 560 inside the 600-tick timeout.
                helper.assertTrue(helper.getTick() < 560, "He must cut it down: "
                        + boss.masterStatus());
                return;
            }
            boss.dismiss();
            helper.succeed();
        });
    }

    /** A harmless creature under Resistance V is left alone: no fists, and it lives. */
    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 600)
    public static void a_harmless_creature_under_a_ward_is_never_executed(GameTestHelper helper) {
        // A weapon master again, this time facing a passive cow under Resistance V.
        AscendantHerobrine boss = master(helper, new Vec3(48.0, 2.0 + 0.05, 40.0), 11L, true);
        var cow = helper.spawn(EntityType.COW, new Vec3(48.0, 2.0, 47.0));
        cow.setNoAi(true);
        // The same endless Resistance V given to the giant, with nothing else.
        cow.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, -1, 4, false, false, false));

        helper.onEachTick(() -> {
            helper.assertTrue(boss.executionsBegun() == 0,
                    "He does not reach for the fists against it: " + boss.masterStatus());
            helper.assertTrue(cow.isAlive(), "And it lives: Resistance V stands");
            // The test only passes after tick 520, with the cow alive and the art never begun on
            // any tick before that.
            if (helper.getTick() < 520) {
                return;
            }
            cow.discard();
            boss.dismiss();
            helper.succeed();
        });
    }

    /**
     * A hostile creature that cannot be harmed is still an opponent; a harmless one
     * that cannot be harmed is not.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "arena", timeoutTicks = 40)
    public static void a_hostile_creature_that_cannot_be_harmed_is_an_opponent_a_harmless_one_is_not(
            GameTestHelper helper) {
        // All three are left with their AI and no effects. The one difference set below is the
        // invulnerable flag.
        var zombie = helper.spawn(EntityType.ZOMBIE, new Vec3(48.0, 2.0, 46.0));
        var cow = helper.spawn(EntityType.COW, new Vec3(46.0, 2.0, 46.0));
        var villager = helper.spawn(EntityType.VILLAGER, new Vec3(44.0, 2.0, 46.0));

        zombie.setInvulnerable(true);
        cow.setInvulnerable(true);
        villager.setInvulnerable(true);

        // validOpponent is static, so it is asked without any boss being spawned.
        helper.assertTrue(AscendantHerobrine.validOpponent(zombie),
                "A hostile creature that cannot be harmed is still his: he breaks that");
        helper.assertFalse(AscendantHerobrine.validOpponent(cow), "A cow that cannot be harmed is left alone");
        helper.assertFalse(AscendantHerobrine.validOpponent(villager), "A villager made unkillable is left alone");

        zombie.discard();
        cow.discard();
        villager.discard();
        helper.succeed();
    }
}
