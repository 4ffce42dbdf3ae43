package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.HerobrineSwordPhrases;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Server-side game tests that run the combat against a live world and its tick loop.
 */
@PrefixGameTestTemplate(false)
public final class HerobrineGameTests {

    /** A server player that reports itself as fake and borrows its connection from a FakePlayer. */
    private static final class TestPlayer extends ServerPlayer {
        private TestPlayer(ServerLevel level) { this(level, UUID.randomUUID()); }
        private TestPlayer(ServerLevel level, UUID id) {
            super(level.getServer(), level, new GameProfile(id, "ha-core-test"), ClientInformation.createDefault());
            // A bare ServerPlayer has no network connection, so this borrows the one a FakePlayer
            // builds. Code that sends packets to this player then has somewhere to write.
            this.connection = new FakePlayer(level,
                    new GameProfile(UUID.randomUUID(), "ha-core-link")).connection;
        }
        @Override public boolean isFakePlayer() { return true; }
    }

    /** Against a raised shield he must keep pressing until the shield is broken. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 260)
    public static void herobrine_reads_a_raised_shield_and_kicks_it_aside(GameTestHelper helper) {
        // 2.4 blocks in front of the boss. Line 67 pins the player here every iteration, so
        // knockback or pushing cannot carry him out of reach.
        TestPlayer player = player(helper, new Vec3(12, 2, 9.6), 0);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        boss.forcePhase(1);
        // A fixed seed keeps his choices reproducible.
        boss.getRandom().setSeed(7L);
        boss.setTarget(player);
        boolean broken = false;
        StringBuilder seen = new StringBuilder();
        Move last = null;
        for (int i = 0; i < 200 && !broken; i++) {
            // Re-raise the shield whenever it lapses and is off cooldown.
            if (!player.isBlocking() && !player.getCooldowns().isOnCooldown(Items.SHIELD)) raiseShield(player);
            boss.tick(); CombatEngine.tick(player);
            player.setPos(helper.absoluteVec(new Vec3(12, 2, 9.6)));
            broken = CombatEngine.get(player).lastOutcome == Combatant.Outcome.SHIELD_BROKEN;
            Move now = CombatEngine.get(boss).move;
            // Record each change of move with its iteration and the player's outcome, so a failure
            // shows the whole exchange.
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
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        Zombie zombie = zombie(helper, new Vec3(12, 2, 9.2));
        float hp = player.getHealth();
        CombatEngine.playerSwing(player);
        // Let the swing run two ticks so the blade is out when the zombie strikes.
        run(2, player);
        zombie.doHurtTarget(player);
        // An exact comparison, so even a fraction of damage fails.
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
        helper.assertTrue(boss.getPhase() == 2 && boss.getHealth() == 360.0F && boss.getMaxHealth() == 360.0F,
                "An ordinary spawn must begin with the complete combat repertoire and all 360 HP");
        helper.assertTrue(boss.getMainHandItem().is(Items.DIAMOND_SWORD) && !boss.isAwakening(),
                "The vanilla sword is already equipped; no awakening or phase command is required");

        // With 360 max health the old line is 198. Health becomes 199, and a 20-point hit leaves
        // 179, below the line. That hit is also under the 12% cap of 43.2, so it is not clipped.
        float oldTrigger = boss.getMaxHealth() * 0.55F;
        boss.setHealth(oldTrigger + 1.0F);
        helper.assertTrue(boss.hurt(boss.damageSources().generic(), 20.0F), "Threshold-crossing hit must apply");
        helper.assertTrue(boss.getHealth() < oldTrigger && boss.getPhase() == 2 && !boss.isAwakening(),
                "The old 55% threshold must neither clip damage nor interrupt the default combat");
        // Reset the vanilla hurt cooldown so the return value of the next hurt shows only whether
        // an awakening immunity exists.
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
        ItemStack customOff = new ItemStack(Items.BLAZE_ROD, 3);
        customOff.set(DataComponents.CUSTOM_NAME, Component.literal("Persistent offhand"));
        source.setItemSlot(EquipmentSlot.OFFHAND, customOff);
        source.setHealth(137.0F);

        // Two legacy forms: no phase tag at all, and an explicit phase 1.
        for (boolean omitPhase : new boolean[]{true, false}) {
            // Case 0 is a plain diamond pickaxe, the old default, which must become the diamond
            // sword. Case 1 is a named, damaged netherite sword. Case 2 is a named, damaged
            // pickaxe, which must be kept as it is.
            for (int sword = 0; sword < 3; sword++) {
                ItemStack customMain = new ItemStack(sword == 1 ? Items.NETHERITE_SWORD : Items.DIAMOND_PICKAXE);
                if (sword != 0) {
                    customMain.setDamageValue(17);
                    customMain.set(DataComponents.CUSTOM_NAME, Component.literal("Persistent custom main " + sword));
                }
                source.setItemSlot(EquipmentSlot.MAINHAND, customMain);
                // Each case saves the same source, so health 137 and the custom offhand are shared
                // across all six cases.
                CompoundTag saved = source.saveWithoutId(new CompoundTag());
                if (omitPhase) saved.remove("Awakening");
                else saved.putInt("Awakening", 1);

                AscendantHerobrine restored = new AscendantHerobrine(HerobrineAscendant.HEROBRINE.get(), helper.getLevel());
                restored.load(saved);
                helper.assertTrue(restored.getPhase() == 2 && restored.getHealth() == 137.0F && !restored.isAwakening(),
                        "Legacy phase " + (omitPhase ? "missing" : "one") + " must gain full combat without healing or an awakening");
                helper.assertTrue(sword == 0 ? restored.getMainHandItem().is(Items.DIAMOND_SWORD)
                        : sameStack(restored.getMainHandItem(), customMain),
                        "Replace only the old unmodified default pickaxe; preserve custom items, names and durability");
                helper.assertTrue(sameStack(restored.getOffhandItem(), customOff),
                        "Migration must preserve the original offhand and its count");

                // Saving again proves the upgrade is stored as phase 2 and will not be redone or
                // undone on the next load.
                CompoundTag rewritten = restored.saveWithoutId(new CompoundTag());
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
        TestPlayer player = physicalPlayer(helper, new Vec3(12, 2, 10), 0);
        equipObserverArmor(player);
        // Amplifier 3 is Resistance IV, which cuts damage by 80%. It lasts 900 ticks, longer than
        // the 800-tick timeout, so the player stays alive for the whole run.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 900, 3));
        // Spawned slightly above the floor with gravity on and not marked grounded, so he has to
        // settle through real physics.
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2.05, 12.5));
        boss.setNoGravity(false);
        boss.setOnGround(false);
        boss.getRandom().setSeed(20261004L);
        boss.setTarget(player);
        long started = helper.getLevel().getGameTime();

        helper.onEachTick(() -> {
            // A server player's own tick normally runs from its connection. Calling it here
            // advances the player's physics and effects with the world.
            player.doTick();
            // Checked every tick: any damage or phase change before selection fails the test,
            // because the selection must come from full health.
            helper.assertTrue(boss.getHealth() == 360.0F && boss.getPhase() == 2 && !boss.isAwakening(),
                    "His full-health default AI must not depend on damage or a phase transition");
            if (boss.isAnimeAssaultActive() && HerobrineSwordPhrases.contains(boss.getAnimeStyle())) {
                helper.assertTrue(boss.brain().getPatternStarts() > 0,
                        "The normal repertoire must select a complete program and reach its fast phrase without a command");
                helper.assertTrue(helper.getLevel().getGameTime() > started + 5L && player.isAlive(),
                        "Selection must occur during real server ticks against a living survival player");
                finish(helper, boss, player);
            } else {
                // Failing at 760, before the 800-tick timeout, reports the director's last action
                // and reason instead of a bare timeout.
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
        // NaN, both infinities, negative and zero damage must all return false and leave health
        // untouched.
        for (float invalid : new float[]{Float.NaN, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, -1f, 0f}) {
            helper.assertFalse(boss.hurt(boss.damageSources().generic(), invalid), "Invalid damage must be rejected");
        }
        // Float.MAX_VALUE is finite, so it counts as valid damage and must be capped, not
        // rejected.
        helper.assertTrue(boss.hurt(boss.damageSources().generic(), Float.MAX_VALUE), "Finite high damage still registers");
        // The cap is 12% of 360, which is 43.2 per hit. The extra 0.001 absorbs float rounding in
        // the subtraction.
        helper.assertTrue(before - boss.getHealth() <= boss.getMaxHealth() * 0.12F + 1.0E-3F && boss.getPhase() == 2,
                "One oversized hit respects the cap while the complete combat state remains active");
        finish(helper, boss, null);
    }

    /** Breaking his posture staggers him and opens him up while it stands shattered. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void posture_break_staggers_and_opens_him_up(GameTestHelper helper) {
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        boss.addPosture(100.0F);
        helper.assertTrue(boss.isStaggered(), "Full posture must stagger him");
        float hp = boss.getHealth();
        boss.hurt(boss.damageSources().magic(), 10.0F);
        // 10 magic damage must cost at least 14.9 health, roughly 1.5 times, with a little slack
        // for float rounding. Vanilla magic damage ignores armour, so armour cannot hide the
        // amplification.
        helper.assertTrue(hp - boss.getHealth() >= 14.9F, "A broken stance takes amplified damage");
        finish(helper, boss, null);
    }

    /** The roll is the sword's lock: held back on landing, with a breather before the next one. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void a_roll_holds_the_sword_and_needs_a_breather(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        Combatant c = CombatEngine.get(player);
        CombatEngine.playerStep(player, 1);
        helper.assertTrue(c.move == Moves.STEP_B, "The roll starts");
        CombatEngine.playerSwing(player);
        helper.assertTrue(c.move == Moves.STEP_B && !c.buffered, "A click mid-roll is dropped, not queued");
        run(Moves.STEP_B.length, player);
        // A finished roll leaves the sword locked for 6 ticks.
        helper.assertTrue(c.move == null && c.swordLock == 6, "The roll ends with the sword held back");
        CombatEngine.playerSwing(player);
        helper.assertTrue(c.move == null && !c.buffered, "The sword cannot move right after the roll");
        // The roll left a lock of 6. After 3 ticks, 3 remain, and a click then is buffered, not
        // dropped.
        run(3, player);
        CombatEngine.playerSwing(player);
        helper.assertTrue(c.move == null && c.buffered, "A click late in the lock is held");
        // 3 more ticks bring the lock to 0, and the buffered click must fire at once.
        run(3, player);
        helper.assertTrue(c.move == Moves.SWORD_1, "The held click swings the moment the sword is free");
        // Clears the swing so the next step is refused only because of the roll cooldown.
        CombatEngine.stop(player);
        CombatEngine.playerStep(player, 2);
        helper.assertTrue(c.move == null, "Another roll waits for the cooldown");
        // 30 ticks is enough for the roll cooldown to expire.
        run(30, player);
        CombatEngine.playerStep(player, 2);
        helper.assertTrue(c.move == Moves.STEP_L, "After the breather the roll is back");
        finish(helper, null, player);
    }

    /** Perfect timing is not automatic: a swing resolved while still in another has met the blade only. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void a_swing_straight_out_of_another_only_clashes(GameTestHelper helper) {
        int contact = contactTick(helper, HerobrineMoves.CUT_1);
        TestPlayer player = player(helper, new Vec3(12, 2, 10), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        Combatant pc = CombatEngine.get(player);
        CombatEngine.start(boss, HerobrineMoves.CUT_1, 0);
        // Two extra ticks past the cut's length let the outcome settle after the move ends.
        for (int i = 0; i < HerobrineMoves.CUT_1.length + 2; i++) {
            // Throwing the swing 3 ticks before contact is the timing that deflects when the
            // player is calm. Here only missing composure may turn it into a clash.
            if (i == contact - 3) {
                // Marking the end of an attack on this same tick makes the new swing count as
                // thrown straight out of another.
                pc.lastAttackEnd = helper.getLevel().getGameTime(); // still recovering from another swing
                CombatEngine.playerSwing(player);
                helper.assertTrue(!pc.composed, "A swing thrown straight after another is not composed");
            }
            // The boss ticks before the player on every tick.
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
        // A spam count of 2 and a swing start on this tick together mark the player as mashing.
        // The swing is still thrown at the calm deflection timing.
        pc.spam = 2;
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
        // 3.8 blocks apart, beyond the sword's reach.
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 11.8)); // a good step away
        Combatant pc = CombatEngine.get(player);
        CombatEngine.playerSwing(player);
        // One tick past the end of the hit window, so the whiff has been decided.
        run(Moves.SWORD_1.hitTo + 1, player);
        helper.assertTrue(pc.hitIds.isEmpty(), "The swing must meet nothing at this distance");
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
        // Start 0.05 above the floor with gravity on so the landing is a real physics event.
        player.setPos(helper.absoluteVec(new Vec3(12, 2.05, 10)));
        player.setNoGravity(false);
        player.setOnGround(false);
        float hp = player.getHealth();
        // Single-element arrays let the tick lambda keep state across ticks.
        AscendantHerobrine[] attacker = new AscendantHerobrine[1];
        Vec3[] launchPosition = new Vec3[1];
        long[] started = new long[] {-1};
        final boolean[] stepped = {false};
        helper.onEachTick(() -> {
            // The first stage only waits for the player to land. The boss does not exist until
            // then.
            if (attacker[0] == null) {
                player.doTick();
                if (!player.onGround()) {
                    // The player must land within 15 ticks, or the floor or gravity setup is
                    // broken.
                    helper.assertTrue(helper.getTick() < 15, "The player must physically settle onto the arena floor: y="
                            + player.getY() + " velocity=" + player.getDeltaMovement() + " gravity=" + !player.isNoGravity());
                    return;
                }
                // The boss appears only after the defender has landed, so the thrust starts
                // against a grounded target.
                AscendantHerobrine arriving = boss(helper, new Vec3(12, 2, 12.5));
                arriving.setNoGravity(false);
                arriving.forcePhase(2);
                attacker[0] = arriving;
                launchPosition[0] = arriving.position();
                started[0] = helper.getLevel().getGameTime();
                helper.assertTrue(arriving.beginMove(HerobrineMoves.THRUST, player),
                        "The boss starts the real thrust only after the defender has landed");
                return;
            }
            AscendantHerobrine boss = attacker[0];
            Combatant bc = CombatEngine.get(boss), pc = CombatEngine.get(player);
            // Step two ticks before the thrust's hit window opens, so the step is under way while
            // the thrust is still moving.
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
                // A squared distance of 0.05 is about 0.22 blocks, so the boss must have visibly
                // advanced from where he was launched.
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

}
