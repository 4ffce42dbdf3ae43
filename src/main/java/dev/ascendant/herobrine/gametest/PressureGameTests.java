/*
 * Runs scripted player bots, and a few single-art and single-rule checks, against the Herobrine
 * boss as game tests, and asserts on what each fight tallies. fight spawns a seeded weapon-master
 * boss and a netherite fighter, then hands both to run. Each tick, run lets botTick act for the
 * chosen Bot, ticks the player, and updates a Run tally. When the player drops to half health, run
 * resets the player and reports the fall to the boss. At the time limit or the boss's death,
 * finish copies the boss's own counters into the Run, logs everything and passes the Run to the
 * test's check. hands forces one art against a player who has a shield raised or none, and the
 * remaining tests probe poise and flinch grace, recovery after the last opponent falls, and the
 * last stand's style and hand.
 */
package dev.ascendant.herobrine.gametest;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.gametest.MobTargetingGameTests.TestPlayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.util.ObfuscationReflectionHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** How Herobrine holds up against players who mash, turn his blows aside, hide behind a shield, or play well. */
@net.neoforged.neoforge.gametest.PrefixGameTestTemplate(false)
@SuppressWarnings("unused")
public final class PressureGameTests {

    /**
     * Only static test methods and helpers live here, so the constructor is private and nothing
     * creates an instance.
     */
    private PressureGameTests() {
    }

    private static final String NS = "herobrine_ascendant";
    /**
     * One logger for all fight summaries, per-tick detail lines and the hand-art progress lines.
     */
    private static final Logger LOG = LoggerFactory.getLogger("pressure");

    /** Fight detail logging: ticks from DETAIL_FROM up to (not including) DETAIL_TO log both fighters' state; -1/-1 turns it off. */
    private static final int DETAIL_FROM = -1, DETAIL_TO = -1;
    private static final boolean HANDS_DETAIL = false;

    /** The kinds of player the game has to be honest about. */
    enum Bot {
        /** Swings every third tick. No guards, no evasion, no turning aside -- just the button. */
        MASH,
        /** Watches for his parryable blows and turns them aside. */
        DEFLECT,
        /** Holds the shield up and never goes in. */
        TURTLE,
        /**
         * Does everything a player can do: turns blows aside, ripostes, steps away from what cannot
         * be turned aside, and goes in while he is open.
         */
        SKILLED
    }

    /** The tally of one fight. */
    static final class Run {
        /**
         * Length in ticks of each life, in order. An entry is added at each fall, and one more for
         * the unfinished life when the time limit is reached.
         */
        final List<Integer> lifeTicks = new ArrayList<>();
        /**
         * Boss health lost in each life, measured as the deepest drop below his highest health in
         * that life. Entries are added at the same moments as lifeTicks, so index i of both lists
         * describes the same life.
         */
        final List<Float> lost = new ArrayList<>();
        /**
         * Boss health when the fight ended; finish passes 0 when he died before the time limit.
         */
        float bossLeft;
        int melee;      // ticks with the player inside his reach
        int reacting;   // ...of which he sat in a flinch
        int idle;       // ...of which he had nothing going
        int blows;      // his full blows begun
        int clicks;     // times the player swung
        int deflected;  // his blows turned aside
        int crushed;    // times the player's guard was crushed
        int rebuffed;   // times the player was rebuffed
        int styleSwitches; // style changes
        int styleDraws;    // ...and times a sword was put in his hand again
        /**
         * Copied from the boss in finish, like styleSwitches and styleDraws, rather than counted
         * tick by tick.
         */
        int shieldsBroken;
        /** What he was doing when each side took damage: [count, damage]. */
        final java.util.Map<String, float[]> dealt = new java.util.TreeMap<>();
        /**
         * Unlike dealt, keyed by the boss's move id with any trailing "_<digits>" removed, or
         * "idle" when he had no move.
         */
        final java.util.Map<String, float[]> taken = new java.util.TreeMap<>();

        /**
         * Largest per-life loss of boss health, or 0 when no life was recorded. The tests use it
         * both as a ceiling (mashing) and as a floor (skilled play).
         */
        float worstLife() {
            return lost.stream().max(Float::compare).orElse(0f);
        }

        float firstLife() {
            return lost.isEmpty() ? 0f : lost.getFirst();
        }

        int firstLifeTicks() {
            return lifeTicks.isEmpty() ? Integer.MAX_VALUE : lifeTicks.getFirst();
        }

        /**
         * Each key holds a two-cell array: [0] counts the hits and [1] sums their damage. For
         * example, hits of 3.0 and then 4.5 under "art" leave [2, 7.5].
         */
        void add(java.util.Map<String, float[]> map, String key, float amount) {
            float[] cell = map.computeIfAbsent(key, k -> new float[2]);
            cell[0]++;
            cell[1] += amount;
        }

        /**
         * Renders each entry as "key <rounded total>x<count>; ", so [2, 7.5] under "art" becomes
         * "art 8x2; ". The maps are TreeMaps, so keys appear in sorted order.
         */
        String describe(java.util.Map<String, float[]> map) {
            StringBuilder b = new StringBuilder();
            map.forEach((k, v) -> b.append(k).append(' ')
                    .append(Math.round(v[1])).append('x').append((int) v[0]).append("; "));
            return b.toString();
        }
    }

    /** A player in netherite with a sword, a shield and 40 health. */
    static TestPlayer fighter(GameTestHelper helper, Vec3 at) {
        // Health is raised to 40 so that run's fall line at 20 gives every life exactly 20 health
        // to lose.
        TestPlayer player = MobTargetingGameTests.player(helper, at, GameType.SURVIVAL);
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40.0);
        player.setHealth(40.0f);
        // Six food is below the vanilla level needed for natural regeneration, so health lost in a
        // fight is not quietly restored between falls.
        player.getFoodData().setFoodLevel(6);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.NETHERITE_LEGGINGS));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.NETHERITE_BOOTS));
        // Four player ticks run before the fight starts. Health is then set to 40 again, so
        // whatever those ticks changed, the fighter begins at full health.
        for (int i = 0; i < 4; i++) {
            player.doTick();
        }
        // Gravity is switched on only after the settling ticks, so the fighter can drop onto the
        // arena floor.
        player.setNoGravity(false);
        player.setHealth(40.0f);
        return player;
    }

    private static float yawToward(double fromX, double fromZ, double toX, double toZ) {
        // atan2(dz, dx) measures the angle from +X, while Minecraft yaw 0 faces +Z, hence the
        // 90-degree shift. A target straight along +Z gives atan2(1, 0) = 90 degrees, and 90 − 90
        // = 0.
        return (float) (Mth.atan2(toZ - fromZ, toX - fromX) * Mth.RAD_TO_DEG) - 90.0F;
    }

    /** Holds the shield up, as if raised six ticks ago -- unless it is on cooldown. */
    private static void raiseShield(TestPlayer player) {
        // While the shield cooldown runs (for instance after it was broken), any use in progress
        // is dropped and the bot stays unguarded until the cooldown ends.
        if (player.getCooldowns().isOnCooldown(Items.SHIELD)) {
            if (player.isUsingItem()) {
                player.stopUsingItem();
            }
            return;
        }
        if (!player.isUsingItem()) {
            // A fresh shield is put in the off hand before use starts, so a shield lost or swapped
            // out during the fight is replaced.
            player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
            player.startUsingItem(InteractionHand.OFF_HAND);
        }
        // Vanilla counts a raised shield as blocking only after a few ticks of use. Setting
        // useItemRemaining to duration − 6 makes the shield read as six ticks in. Because this
        // rewrite happens on every call, the count stays at six and never grows.
        int duration = player.getUseItem().getUseDuration(player);
        ObfuscationReflectionHelper.setPrivateValue(net.minecraft.world.entity.LivingEntity.class, player,
                duration - 6, "useItemRemaining");
    }

    /** What the boss is doing, from the outside. */
    private static String doing(Combatant bc) {
        // A boss with no combat state, or with no current move, reads as "idle".
        if (bc == null || bc.move == null) {
            return "idle";
        }
        Move m = bc.move;
        // REACTION is tested before the id prefixes, so a flinch always reads "reacting" whatever
        // its id. Anything that matches none of the checks falls to "art".
        if (m.kind == Move.Kind.REACTION) {
            return "reacting";
        }
        if (m.id.startsWith("hb_s_guard") || m.id.startsWith("hb_s_counter")
                || m.id.startsWith("hb_guard") || m.id.startsWith("hb_counter")) {
            return "guarding";
        }
        if (m.id.startsWith("step")) {
            return "stepping";
        }
        return "art";
    }

    /**
     * Returns true only when the bot pressed attack this tick, which run counts as a click.
     * answeredTick is a one-cell array kept across calls and holds the last tick on which the bot
     * answered a blow. Comparing it with tick keeps the bot to one answer per tick.
     */
    static boolean botTick(Bot bot, TestPlayer player, AscendantHerobrine boss, int tick, int[] answeredTick) {
        // Every bot first turns to face the boss with its pitch levelled, so any swing or step is
        // aimed at him.
        float yaw = yawToward(player.getX(), player.getZ(), boss.getX(), boss.getZ());
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        player.setXRot(0.0F);

        // Close in to the bot's fighting range.
        double gap = Math.hypot(boss.getX() - player.getX(), boss.getZ() - player.getZ());
        // TURTLE closes in only past 3.4 blocks and stops at 3.2; the other bots close past 2.3
        // and stop at 2.2. Each step is capped at 0.2 blocks per tick. From a gap of 2.5, the step
        // is min(0.2, 0.3) = 0.2, which leaves 2.3, and 2.3 is not above 2.3, so the bot stops
        // there.
        if (gap > (bot == Bot.TURTLE ? 3.4 : 2.3)) {
            Vec3 step = new Vec3(boss.getX() - player.getX(), 0.0, boss.getZ() - player.getZ()).normalize()
                    .scale(Math.min(0.2, gap - (bot == Bot.TURTLE ? 3.2 : 2.2)));
            player.setPos(player.position().add(step));
        }

        switch (bot) {
            case MASH -> {
                // Every few ticks: the button is pressed whether or not anything is in range.
                if (tick % 3 == 0) {
                    CombatEngine.playerSwing(player);
                    return true;
                }
            }
            case DEFLECT -> {
                // Answers a parryable blow two ticks before it lands, once per tick.
                Combatant bc = CombatEngine.peek(boss);
                Combatant pc = CombatEngine.peek(player);
                // All of these must hold: the boss is out of hitstop, in a parryable non-stance
                // attack, exactly two ticks before hitFrom, and the player is not already in a
                // move. The swing is then timed to meet the blow.
                if (bc != null && bc.move != null && bc.hitstop == 0
                        && bc.move.kind == Move.Kind.ATTACK && !bc.move.stance() && bc.move.parryable
                        && bc.tick == bc.move.hitFrom - 2 && answeredTick[0] != tick
                        && pc != null && pc.move == null) {
                    answeredTick[0] = tick;
                    CombatEngine.playerSwing(player);
                    return true;
                }
            }
            // TURTLE never swings; it keeps the shield raised every tick, so botTick returns false
            // for it.
            case TURTLE -> raiseShield(player);
            case SKILLED -> {
                Combatant bc = CombatEngine.peek(boss);
                Combatant pc = CombatEngine.peek(player);
                long now = player.level().getGameTime();
                // Without combat state on both sides the bot does nothing this tick.
                if (bc == null || pc == null) {
                    break;
                }
                // Checked first: an open riposte window aimed at this boss is taken as soon as the
                // player is free.
                if (pc.riposteUntil >= now && pc.riposteTarget == boss.getId()
                        && pc.move == null && answeredTick[0] != tick) {
                    answeredTick[0] = tick;
                    CombatEngine.playerSwing(player);
                    return true;
                }
                // Next, an incoming non-stance blow two ticks before hitFrom. A parryable blow is
                // swung at. One that cannot be parried is stepped away from. A parryable blow that
                // arrives while the player is busy is let through. answeredTick is set in all
                // three cases, so the same tick is never answered twice, and a step returns false
                // because it is not a click.
                if (bc.move != null && bc.hitstop == 0
                        && bc.move.kind == Move.Kind.ATTACK && !bc.move.stance()
                        && bc.tick == bc.move.hitFrom - 2 && answeredTick[0] != tick) {
                    answeredTick[0] = tick;
                    if (bc.move.parryable && pc.move == null) {
                        CombatEngine.playerSwing(player);
                        return true;
                    }
                    if (!bc.move.parryable) {
                        CombatEngine.playerStep(player, 1);
                    }
                    return false;
                }
                // Last, the bot punishes openings: the boss is open while staggered or during any
                // reaction except BOUNCE. It swings on even ticks only, so at most every other
                // tick.
                boolean open = boss.isStaggered()
                        || (bc.move != null && bc.move.kind == Move.Kind.REACTION && bc.move != Moves.BOUNCE);
                if (open && pc.move == null && tick % 2 == 0) {
                    CombatEngine.playerSwing(player);
                    return true;
                }
            }
        }
        return false;
    }

    static void run(GameTestHelper helper, Bot bot, AscendantHerobrine boss, TestPlayer player,
                    int ticks, java.util.function.Consumer<Run> done,
                    java.util.function.Consumer<TestPlayer> onFall) {
        // Every mutable value the tick closure needs is held in a one-element array or in the Run,
        // because the lambda can capture only effectively final locals.
        Run run = new Run();
        java.util.ArrayDeque<String> handsHistory = new java.util.ArrayDeque<>();
        int[] lifeStart = {0};
        int[] answered = {-1};
        // peak is the boss's highest health in the current life, and drawdown is the deepest fall
        // below it. From 500, a drop to 400 gives drawdown 100. A heal to 450 followed by a drop
        // to 380 raises drawdown to 120, since peak is still 500.
        float[] peak = {boss.getHealth()};
        float[] drawdown = {0.0F};
        float[] lastBoss = {boss.getHealth()};
        float[] lastPlayer = {player.getHealth()};
        helper.onEachTick(() -> {
            int t = (int) helper.getTick();
            // A dead boss ends the fight at once; he is recorded as having 0 health left, and the
            // current life is not added to lifeTicks or lost.
            if (!boss.isAlive()) {
                finish(bot, boss, player, run, 0f, done);
                return;
            }
            if (botTick(bot, player, boss, t, answered)) {
                run.clicks++;
            }
            // The player is ticked right after the bot acts, so a swing or step is processed in
            // the same game tick it was chosen.
            player.doTick();

            Combatant bc = CombatEngine.peek(boss);
            Combatant pc = CombatEngine.peek(player);
            String doing = doing(bc);
            // This is the 3D distance between the two, whereas botTick closes in on the horizontal
            // distance only.
            double gap = boss.distanceTo(player);
            // Only ticks with the player within reach count towards flinching and standing idle.
            if (gap < 4.2) {
                run.melee++;
                if (doing.equals("reacting")) {
                    run.reacting++;
                } else if (doing.equals("idle")) {
                    run.idle++;
                }
            }
            // A blow is counted once, on tick 1 of a non-stance attack, so a long attack is not
            // counted on every tick it lasts.
            if (bc != null && bc.move != null && bc.tick == 1
                    && bc.move.kind == Move.Kind.ATTACK && !bc.move.stance()) {
                run.blows++;
            }
            // Crushed guards and rebuffs are likewise counted on their move's first tick.
            if (pc != null && pc.move == Moves.GUARD_CRUSH && pc.tick == 1) {
                run.crushed++;
            }
            if (pc != null && pc.move == Moves.REBUFFED && pc.tick == 1) {
                run.rebuffed++;
            }
            // A deflection counts only when the outcome is stamped with the current game time, so
            // an older DEFLECTED outcome is not counted again.
            if (bc != null && bc.lastOutcome == Combatant.Outcome.DEFLECTED
                    && bc.lastOutcomeTick == helper.getLevel().getGameTime()) {
                run.deflected++;
            }
            // What he was doing when either side was hit.
            if (boss.getHealth() < lastBoss[0] - 0.01f) {
                run.add(run.dealt, doing, lastBoss[0] - boss.getHealth());
            }
            if (player.getHealth() < lastPlayer[0] - 0.01f) {
                run.add(run.taken, bc != null && bc.move != null
                        ? bc.move.id.replaceAll("_[0-9]+$", "") : "idle", lastPlayer[0] - player.getHealth());
            }
            // The last-seen health values advance every tick, so each drop is attributed exactly
            // once.
            lastBoss[0] = boss.getHealth();
            lastPlayer[0] = player.getHealth();
            peak[0] = Math.max(peak[0], boss.getHealth());
            drawdown[0] = Math.max(drawdown[0], peak[0] - boss.getHealth());
            // Outside arts, his last stand and a stagger, his hand must match his style: empty for FISTS.
            handsHistory.addLast(t + ":" + boss.fightStyle() + "/" +
                    (boss.getMainHandItem().isEmpty() ? "empty" : "sword") + "/" +
                    (boss.isArtActive() ? boss.getArtId() : "-") + "/" +
                    (bc != null && bc.move != null ? bc.move.id + "@" + bc.tick : "idle") +
                    (boss.isStaggered() ? "/staggered" : "") +
                    (boss.lastStand() ? "/stand" : ""));
            // Only the latest 14 entries are kept; they exist solely to explain a failed hand
            // assertion.
            while (handsHistory.size() > 14) {
                handsHistory.removeFirst();
            }
            // The hand must match the style only outside arts, his last stand and a stagger,
            // because in those states the hand may differ from the style on purpose.
            if (!boss.isArtActive() && !boss.lastStand() && !boss.isStaggered()) {
                boolean fists = boss.fightStyle().equals("FISTS");
                helper.assertTrue(fists == boss.getMainHandItem().isEmpty(),
                        "Hands in the style " + boss.fightStyle() + ": " + boss.getMainHandItem()
                                + " history " + handsHistory
                                + " [" + boss.styleTrace() + "]");
            }
            if (t >= DETAIL_FROM && t < DETAIL_TO) {
                LOG.info("[detail {}] t={} boss {} hp {} poise {} post {} | bot {} hp {} out {} | gap {}",
                        bot, t,
                        bc != null && bc.move != null ? bc.move.id + "@" + bc.tick
                                + "/h" + bc.hitstop : "idle", Math.round(boss.getHealth()),
                        Math.round(boss.poise()), Math.round(boss.getPosture()),
                        pc != null && pc.move != null ? pc.move.id + "@" + pc.tick
                                + "/h" + pc.hitstop : "idle", Math.round(player.getHealth()),
                        pc == null ? "-" : pc.lastOutcome + "@" + pc.lastOutcomeTick,
                        Math.round(gap * 10) / 10.0);
            }
            // Every 200 ticks a summary is logged. The regex cuts the boss status from " owners"
            // up to " arts=" to keep the line short.
            if (t % 200 == 0) {
                LOG.info("[pressure {}] t={} boss {}/{} {} (art {}) | player {} {} {} gap {} | {}",
                        bot, t, Math.round(boss.getHealth()), Math.round(boss.getMaxHealth()),
                        bc != null && bc.move != null ? bc.move.id + "@" + bc.tick : "idle",
                        boss.getArtId(), Math.round(player.getHealth()),
                        pc != null && pc.move != null ? pc.move.id + "@" + pc.tick : "idle",
                        pc == null ? "-" : pc.lastOutcome, Math.round(gap * 10) / 10.0,
                        boss.masterStatus().replaceAll(" owners.*? arts=", " arts="));
            }
            // Half health (20 of 40) counts as a fall. The life is recorded, the player is
            // restored to 40 and its combat state is reset, and then onFall runs; fight passes
            // boss::opponentFell as onFall. A life from tick 0 to tick 180 records 180.
            if (player.getHealth() <= 20.01f) {
                run.lifeTicks.add(t - lifeStart[0]);
                run.lost.add(drawdown[0]);
                lifeStart[0] = t;
                player.setHealth(40.0f);
                lastPlayer[0] = 40.0f;
                CombatEngine.resetPlayer(player);
                onFall.accept(player);
                // The fighter stands back up: each life measures only its own loss.
                peak[0] = boss.getHealth();
                drawdown[0] = 0.0f;
                lastBoss[0] = boss.getHealth();
            }
            // At the time limit, the unfinished life is appended, so after a timed-out fight
            // lifeTicks holds one more entry than there were falls. Two entries therefore mean at
            // least one fall.
            if (t >= ticks) {
                run.lost.add(drawdown[0]);
                run.lifeTicks.add(t - lifeStart[0]);
                finish(bot, boss, player, run, boss.getHealth(), done);
            }
        });
    }

    /**
     * Copies the boss's style and shield counters into the Run and logs the totals. It then
     * discards the player and hands the Run to done, which in fight asserts and succeeds. The boss
     * is dismissed last.
     */
    private static void finish(Bot bot, AscendantHerobrine boss, TestPlayer player, Run run,
                               float bossLeft, java.util.function.Consumer<Run> done) {
        run.bossLeft = bossLeft;
        run.styleSwitches = boss.styleSwitches();
        run.styleDraws = boss.styleDraws();
        run.shieldsBroken = boss.shieldsBroken();
        LOG.info("[pressure {}] lives {} (ticks {}), boss lost per life {}, boss left {}/{}; "
                        + "in melee {} ticks: reacting {} idle {}; blows begun {}, clicks {}, "
                        + "his blows turned aside {}, player rebuffed {}, guard crushed {}; "
                        + "boss lost by {} || player lost by {}",
                bot, run.lifeTicks.size(), run.lifeTicks, run.lost, Math.round(bossLeft),
                Math.round(boss.getMaxHealth()),
                run.melee, run.reacting, run.idle, run.blows, run.clicks, run.deflected,
                run.rebuffed, run.crushed, run.describe(run.dealt), run.describe(run.taken));
        LOG.info("[pressure {}] boss: {}", bot,
                boss.masterStatus().replaceAll(" owners.*? arts=", " arts="));
        LOG.info("[pressure {}] style: {}", bot, boss.styleTrace());
        player.discard();
        done.accept(run);
        boss.dismiss();
    }

    /** A seeded fight between a weapon master and one bot. */
    private static void fight(GameTestHelper helper, Bot bot, long seed, int ticks,
                              java.util.function.Consumer<Run> check) {
        // Every fight places the boss at the same arena spot, so only the seed and the bot differ
        // from one fight to another.
        AscendantHerobrine boss = helper.spawn(HerobrineAscendant.HEROBRINE.get(),
                new Vec3(48.0, 2.05, 40.0));
        boss.setWeaponMaster(true);
        // Seeding the boss's random makes a given seed replay the same choices, so a failing seed
        // can be rerun.
        boss.getRandom().setSeed(seed);
        // TURTLE starts 2 blocks off the boss and the others 3, each a little beyond its own
        // closing distance.
        TestPlayer player = fighter(helper, new Vec3(48.0, 2.0, bot == Bot.TURTLE ? 42.0 : 43.0));
        // The test succeeds only after check returns, so any failing assertion inside it fails the
        // test first.
        run(helper, bot, boss, player, ticks, result -> {
            check.accept(result);
            helper.succeed();
        }, boss::opponentFell);
    }

    private static void mashed(GameTestHelper helper, Run r) {
        // melee is floored at 1 so that the percentages below never divide by zero. They use
        // integer division: 300 reacting of 1300 melee ticks gives 30000 / 1300 = 23, which passes
        // the check of under 25.
        int melee = Math.max(1, r.melee);
        // Eight entries in 2400 ticks means at least seven falls, about one every 300 ticks or
        // less.
        helper.assertTrue(r.lifeTicks.size() >= 8,
                "A player who only mashes is cut down again and again (a life lasts seconds): " + r.lifeTicks);
        helper.assertTrue(r.worstLife() <= 90.0f,
                "In no life does mashing take a quarter of his health: " + r.lost);
        helper.assertTrue(r.reacting * 100 / melee < 25,
                "He is not held in a flinch by a flurry: reacting " + r.reacting + " of " + melee + " ticks");
        helper.assertTrue(r.idle * 100 / melee < 20,
                "He does not stand idle in front of it: idle " + r.idle + " of " + melee + " ticks");
        // At least 100 blows begun over 2400 ticks, roughly one every 24 ticks.
        helper.assertTrue(r.blows >= 100, "He keeps attacking: " + r.blows + " blows begun");
    }

    /** Mashing the button is not a strategy the game supports. */
    @GameTest(templateNamespace = NS, template = "arena", batch = "pressure_a", timeoutTicks = 2700)
    public static void a_player_who_only_mashes_the_attack_button_is_cut_down_and_hardly_scratches_him(GameTestHelper helper) {
        // 2400 ticks is two minutes at 20 ticks a second; the timeout of 2700 leaves room for
        // finish to run.
        fight(helper, Bot.MASH, 901L, 2400, r -> mashed(helper, r));
    }

    /** The same with another seed: no dice roll lets mashing win. */
    @GameTest(templateNamespace = NS, template = "arena", batch = "pressure_b", timeoutTicks = 2700)
    public static void mashing_cannot_win_whatever_the_dice_say(GameTestHelper helper) {
        // Same bot, length and checks as the seed 901 test; only the seed differs.
        fight(helper, Bot.MASH, 902L, 2400, r -> mashed(helper, r));
    }

    /**
     * A player who turns his blows aside is answered with the hands, which cannot be turned
     * aside, and then with the sword drawn again.
     */
    @GameTest(templateNamespace = NS, template = "arena", batch = "pressure_c", timeoutTicks = 2700)
    public static void a_player_who_turns_his_sword_aside_is_met_with_hands_and_then_with_a_draw(GameTestHelper helper) {
        // The deflector needs at least 6 turned-aside blows, at least one fall, and boss losses of
        // no more than 180 in any life.
        fight(helper, Bot.DEFLECT, 903L, 2400, r -> {
            helper.assertTrue(r.deflected >= 6,
                    "The deflector does turn his blows aside: " + r.deflected);
            helper.assertTrue(r.worstLife() <= 180.0f,
                    "Even a perfect deflector does not take half his health in a life: " + r.lost);
            helper.assertTrue(r.lifeTicks.size() >= 2,
                    "...and is not left alone: it falls at least once in two minutes: " + r.lifeTicks);
            // Both counts are read from the boss in finish, not tallied by run.
            helper.assertTrue(r.styleSwitches >= 3 && r.styleDraws >= 3,
                    "Turned aside once or twice, he puts the sword up and goes in with his hands, "
                            + "and draws again: " + r.styleSwitches + " switches, " + r.styleDraws + " draws");
            // taken keys are stripped move ids, so matching by prefix catches every numbered blow
            // of the three hand arts.
            helper.assertTrue(r.taken.keySet().stream().anyMatch(k ->
                            k.startsWith("art_taijutsu") || k.startsWith("art_judo") || k.startsWith("art_kicks")),
                    "The hands reach it (it cannot turn them aside): " + r.describe(r.taken));
        });
    }

    /** A player who only hides is cut down too. */
    @GameTest(templateNamespace = NS, template = "arena", batch = "pressure_d", timeoutTicks = 2700)
    public static void a_player_behind_a_shield_has_it_broken_by_his_hands_and_is_cut_down_by_the_draw(GameTestHelper helper) {
        // With seed 904, the turtle must see at least two style switches and draws, at least two
        // broken shields, and at least four falls.
        fight(helper, Bot.TURTLE, 904L, 2400, r -> {
            helper.assertTrue(r.styleSwitches >= 2 && r.styleDraws >= 2,
                    "A shield held up against his blows is answered with the hands, and then the "
                            + "sword: " + r.styleSwitches + " switches, " + r.styleDraws + " draws");
            helper.assertTrue(r.shieldsBroken >= 2,
                    "The hands break the shield: " + r.shieldsBroken);
            helper.assertTrue(r.lifeTicks.size() >= 5,
                    "One who only hides is cut down, again and again: " + r.lifeTicks);
            // Over 2000 of the 2400 ticks in melee reach, so the turtle's 3.2-block stand-off
            // still counts as close.
            helper.assertTrue(r.melee > 2000, "It stays in reach of him: " + r.melee);
        });
    }

    /**
     * A player who turns his blows aside, ripostes, steps away from what cannot be turned aside
     * and goes in while he is open takes a third of his health in a life, and still falls at
     * least once.
     */
    @GameTest(templateNamespace = NS, template = "arena", batch = "pressure_k", timeoutTicks = 7300)
    public static void a_player_who_does_everything_right_takes_a_third_of_his_health_in_a_life(GameTestHelper helper) {
        // 7200 ticks is six minutes; the timeout of 7300 leaves room to finish.
        fight(helper, Bot.SKILLED, 906L, 7200, r -> {
            // Here worstLife, the largest per-life loss, is a floor: at least one life must cost
            // him 120 or more.
            helper.assertTrue(r.worstLife() >= 120.0f,
                    "Perfect play is rewarded: in its best life it takes a third of his health or more: " + r.lost);
            helper.assertTrue(r.deflected >= 20,
                    "...by turning his blows aside, which is a thing that can be done: " + r.deflected);
            helper.assertTrue(r.lifeTicks.size() >= 2,
                    "...and he is not beaten without a fight: even this player falls at least once in six "
                            + "minutes: " + r.lifeTicks);
        });
    }

    // === THE HANDS ===

    private static void hands(GameTestHelper helper, String art, boolean shield, int ticks,
                              java.util.function.BiConsumer<TestPlayer, AscendantHerobrine> watch,
                              java.util.function.Consumer<TestPlayer> check) {
        // The boss is neither a weapon master nor sovereign, and the player stands 1.6 blocks
        // away, within reach of the forced art.
        AscendantHerobrine boss = (AscendantHerobrine) helper
                .spawn(HerobrineAscendant.HEROBRINE.get(), new Vec3(48.0, 2.05, 40.0));
        boss.setWeaponMaster(false);
        boss.setSovereign(false);
        TestPlayer player = fighter(helper, new Vec3(48.0, 2.0, 41.6));
        boolean[] started = {false};
        // Each tick the player faces the boss, raises the shield if asked and is ticked. Then the
        // art starts once, watch runs, progress is logged, and the test ends after the set number
        // of ticks.
        helper.onEachTick(() -> {
            long t = helper.getTick();
            float yaw = yawToward(player.getX(), player.getZ(), boss.getX(), boss.getZ());
            player.setYRot(yaw);
            player.setYHeadRot(yaw);
            if (shield) {
                raiseShield(player);
            }
            player.doTick();
            // The art is forced once, 12 ticks in. started keeps forceArt from being called again,
            // and a refusal to begin fails the test.
            if (!started[0] && t >= 12) {
                started[0] = true;
                helper.assertTrue(boss.forceArt(player, art),
                        art + " must begin: " + boss.masterStatus());
            }
            watch.accept(player, boss);
            // Logs every 8 ticks counted from the art's start, until the end tick.
            if (started[0] && (t - 12) % 8 == 0 && t < 12 + ticks) {
                Combatant bc = CombatEngine.peek(boss);
                Combatant pc = CombatEngine.peek(player);
                LOG.info("[hands {}] t={} boss {} art={} | player hp {} {} out {} shield {} gap {}",
                        art, t - 12,
                        bc != null && bc.move != null ? bc.move.id + "@" + bc.tick : "idle",
                        boss.isArtActive(),
                        Math.round(player.getHealth()),
                        pc != null && pc.move != null ? pc.move.id + "@" + pc.tick : "idle",
                        pc == null ? "-" : pc.lastOutcome,
                        pc == null ? "-" : Math.round(pc.shieldStability),
                        Math.round(boss.distanceTo(player) * 10) / 10.0);
            }
            // check receives the player before it is discarded; the boss is dismissed before
            // success is reported.
            if (t >= 12 + ticks) {
                check.accept(player);
                player.discard();
                boss.dismiss();
                helper.succeed();
            }
        });
    }

    /** Nine blows that cannot be turned aside, and the shield has to face every one. */
    @GameTest(templateNamespace = NS, template = "arena", batch = "pressure_h", timeoutTicks = 300)
    public static void the_flurry_breaks_a_raised_shield_that_nothing_else_would_have_broken(GameTestHelper helper) {
        // broken latches the first SHIELD_BROKEN outcome. shieldHeld records the lowest shield
        // stability seen, starting from 100.
        boolean[] broken = {false};
        float[] shieldHeld = {100.0f};
        // The barrage runs with the shield raised for 80 ticks after it begins.
        hands(helper, "taijutsu-barrage", true, 80,
                (player, boss) -> {
                    Combatant pc = CombatEngine.peek(player);
                    if (pc != null && pc.lastOutcome == Combatant.Outcome.SHIELD_BROKEN) {
                        broken[0] = true;
                    }
                    if (pc != null) {
                        shieldHeld[0] = Math.min(shieldHeld[0], pc.shieldStability);
                    }
                },
                player -> {
                    helper.assertTrue(broken[0], "Nine blows that cannot be turned aside wear a raised "
                            + "shield through: the stability went down to " + shieldHeld[0]);
                    // Vanilla puts a shield on cooldown when it is disabled, so the cooldown
                    // confirms the break reached the item itself.
                    helper.assertTrue(player.getCooldowns().isOnCooldown(Items.SHIELD),
                            "A broken shield cannot be raised again for a while");
                });
    }

    /** The flurry crushes an open player's guard; the player is hurt, not ended. */
    @GameTest(templateNamespace = NS, template = "arena", batch = "pressure_i", timeoutTicks = 300)
    public static void the_flurry_leaves_an_open_player_reeling_with_its_guard_crushed(GameTestHelper helper) {
        boolean[] crushed = {false};
        boolean[] over = {false};
        // health[0] is the player's health on the first watch call, before the art starts;
        // health[1] is its health once the art ends. -1 marks a value not yet taken.
        float[] health = {-1, -1};
        hands(helper, "taijutsu-barrage", false, 80,
                (player, boss) -> {
                    if (health[0] < 0) {
                        health[0] = player.getHealth();
                    }
                    Combatant pc = CombatEngine.peek(player);
                    if (pc != null && pc.move == Moves.GUARD_CRUSH) {
                        crushed[0] = true;
                    }
                    // The art is also inactive before it is forced at tick 12, so boss.tickCount >
                    // 20 keeps the end sample from being taken before the barrage has begun.
                    if (!over[0] && !boss.isArtActive() && health[0] > 0 && boss.tickCount > 20) {
                        over[0] = true;
                        health[1] = player.getHealth();
                    }
                },
                player -> {
                    helper.assertTrue(crushed[0], "Nine light blows and a big one fill a "
                            + "player's posture: its guard is crushed");
                    // The loss must be strictly between 0 and 20: from 40, an end health of 25
                    // passes, while 20 or 40 fails.
                    helper.assertTrue(over[0] && health[1] < health[0] && health[1] > health[0] - 20,
                            "...and it is hurt, not ended by it: " + health[0] + " -> " + health[1]);
                });
    }

    /** The kick breaks a shield; the palm throws the player far off. */
    @GameTest(templateNamespace = NS, template = "arena", batch = "pressure_j", timeoutTicks = 300)
    public static void the_kick_and_the_palm_break_a_shield_and_throw_a_player_far_off(GameTestHelper helper) {
        // Tracks the greatest boss-to-player distance seen in any tick, as evidence of the palm's
        // throw.
        double[] farthest = {0.0};
        boolean[] broken = {false};
        // A 90-tick window with the shield raised, ten more than the barrage tests allow.
        hands(helper, "taijutsu-breaker", true, 90,
                (player, boss) -> {
                    farthest[0] = Math.max(farthest[0], boss.distanceTo(player));
                    Combatant pc = CombatEngine.peek(player);
                    if (pc != null && pc.lastOutcome == Combatant.Outcome.SHIELD_BROKEN) {
                        broken[0] = true;
                    }
                },
                player -> {
                    helper.assertTrue(broken[0], "The kick breaks the shield at once");
                    helper.assertTrue(farthest[0] >= 5.0,
                            "...and the palm throws the player far off: " + farthest[0]
                                    + " blocks at the farthest");
                });
    }

    /**
     * A few light blows draw no flinch from a weapon master; the blow that does is followed by
     * a stretch in which none can, and his poise is not left empty. A duelist without poise
     * flinches at the first blow and has no such stretch.
     */
    @GameTest(templateNamespace = NS, template = "empty", batch = "pressure_e")
    public static void a_few_light_blows_do_not_make_him_flinch_and_the_blow_that_does_is_followed_by_a_stretch_in_which_none_can(GameTestHelper helper) {
        AscendantHerobrine boss = (AscendantHerobrine) helper
                .spawn(HerobrineAscendant.HEROBRINE.get(), new Vec3(12.0, 2.0, 12.0));
        boss.setWeaponMaster(true);
        // Combat state is fetched with get here, while the fight code uses peek.
        Combatant self = CombatEngine.get(boss);
        helper.assertTrue(boss.poise() > 40, "He starts with his poise whole: " + boss.poise());
        int held;
        // The loop stops at the first call that returns true or after 20 calls. held counts the
        // false calls: if the fifth call interrupts, held ends at 4.
        for (held = 0; held < 20 && !boss.canBeInterrupted(Moves.SWORD_1, self); held++) {
            // each check takes one light blow
        }
        // Four to six light blows must be absorbed; 20 would mean he never flinched at all.
        helper.assertTrue(held >= 4 && held <= 6, "Four or five light blows are taken without "
                + "a flinch, and then one is not: " + held);
        // The flinch is followed by a stretch in which no blow can reach him.
        helper.assertTrue(boss.flinchGrace() >= 30,
                "A flinch is followed by a stretch in which no blow can make him: "
                        + boss.flinchGrace());
        // This is checked after the flinch, so the break must not drain his poise to zero.
        helper.assertTrue(boss.poise() > 0, "His poise is not left empty by the break: " + boss.poise());

        // A second boss, spawned two blocks away, runs without weapon master for comparison.
        AscendantHerobrine legacy = (AscendantHerobrine) helper
                .spawn(HerobrineAscendant.HEROBRINE.get(), new Vec3(12.0, 2.0, 14.0));
        legacy.setWeaponMaster(false);
        // Only one canBeInterrupted call is made, so true here means the very first light blow
        // interrupts.
        helper.assertTrue(legacy.canBeInterrupted(Moves.SWORD_1, CombatEngine.get(legacy)),
                "The earlier duelist has no poise: the first blow interrupts him");
        helper.assertTrue(legacy.flinchGrace() == 0, "...and no grace");

        boss.dismiss();
        legacy.dismiss();
        helper.succeed();
    }

    /**
     * While another player still stands against him he will not stop and breathe, however badly
     * he is hurt. Drop the last one and he draws breath, and is whole again in a few seconds.
     */
    @GameTest(templateNamespace = NS, template = "empty", batch = "pressure_f", timeoutTicks = 400)
    public static void when_the_last_player_who_stood_against_him_has_fallen_he_is_whole_again_in_a_few_seconds(GameTestHelper helper) {
        AscendantHerobrine boss = (AscendantHerobrine) helper
                .spawn(HerobrineAscendant.HEROBRINE.get(), new Vec3(12.0, 2.0, 12.0));
        boss.setWeaponMaster(true);
        boss.setSovereign(false);
        TestPlayer fallen = MobTargetingGameTests.player(helper, new Vec3(12.0, 2.0, 16.0), GameType.SURVIVAL);
        TestPlayer other = MobTargetingGameTests.player(helper, new Vec3(18.0, 2.0, 12.0), GameType.SURVIVAL);

        // At tick 5 his health drops to 40% of maximum, so recovery has a deficit to make up.
        helper.runAfterDelay(5, () -> boss.setHealth(boss.getMaxHealth() * 0.4f));
        // At tick 10 a fall is reported while the second player is still present, so he must not
        // begin recovering. That player is then removed.
        helper.runAfterDelay(10, () -> {
            boss.opponentFell(fallen);
            helper.assertFalse(boss.recovering(), "Another player still stands against him: he "
                    + "does not draw breath");
            other.discard();
        });
        // The same fall, reported again once no other player is present, must start the recovery.
        helper.runAfterDelay(14, () -> {
            boss.opponentFell(fallen);
            helper.assertTrue(boss.recovering(), "The last player has fallen: he draws breath");
        });
        // 116 ticks after the recovery starts (about six seconds), he must be within 1 of full
        // health with the recovery over.
        helper.runAfterDelay(130, () -> {
            helper.assertTrue(boss.getHealth() >= boss.getMaxHealth() - 1.0f,
                    "...and is whole again within a few seconds: " + boss.getHealth());
            helper.assertFalse(boss.recovering(), "...and the breath is over");
            fallen.discard();
            boss.dismiss();
            helper.succeed();
        });
    }

    // === THE LAST STAND ===

    /**
     * In his last stand his style is the sword's, yet the sword is laid down and his hand stays
     * empty.
     */
    @GameTest(templateNamespace = NS, template = "arena", batch = "pressure_g", timeoutTicks = 1500)
    public static void the_style_of_the_hands_gives_way_to_his_last_stand_and_the_sword_is_the_one_that_is_laid_down(GameTestHelper helper) {
        AscendantHerobrine boss = (AscendantHerobrine) helper
                .spawn(HerobrineAscendant.HEROBRINE.get(), new Vec3(48.0, 2.05, 40.0));
        boss.setWeaponMaster(true);
        boss.setSovereign(false);
        // Uses the same seed, 904, and the same shield-only player as the turtle fight, so the
        // hands style should come up.
        boss.getRandom().setSeed(904L);
        TestPlayer player = fighter(helper, new Vec3(48.0, 2.0, 42.0));

        // stoodAt stays −1 until the last stand is set; downSamples counts the ticks that passed
        // the empty-hand check.
        long[] stoodAt = {-1};
        int[] downSamples = {0};
        helper.onEachTick(() -> {
            // The player only holds its shield up.
            raiseShield(player);
            player.doTick();
            long t = helper.getTick();
            if (t % 100 == 0) {
                LOG.info("[pressure stand] t={} style={} hand={} art={} stand={} {}",
                        t, boss.fightStyle(), boss.getMainHandItem().isEmpty() ? "empty" : "sword",
                        boss.isArtActive(), boss.lastStand(), boss.styleTrace());
            }
            // Nothing is checked until the last stand has been set, and each tick before that
            // returns early.
            if (stoodAt[0] < 0) {
                // Once he fights with his hands and no art is running, put him into his last stand.
                if (boss.fightStyle().equals("FISTS") && boss.getMainHandItem().isEmpty()
                        && !boss.isArtActive()) {
                    stoodAt[0] = t;
                    boss.setLastStand(true);
                }
                return;
            }
            // Standing, his style is the sword's.
            if (t - stoodAt[0] >= 3) {
                helper.assertTrue(boss.fightStyle().equals("SWORD"),
                        "In his last stand there is no style of the hands: " + boss.fightStyle());
            }
            // ...but the sword stays laid down.
            if (t - stoodAt[0] > 80 && boss.lastStand() && !boss.isArtActive()) {
                helper.assertTrue(boss.getMainHandItem().isEmpty(),
                        "The sword is laid down, not left in the hand: " + boss.getMainHandItem());
                downSamples[0]++;
                if (downSamples[0] >= 3) {
                    player.discard();
                    boss.dismiss();
                    helper.succeed();
                }
            }
        });
    }
}
