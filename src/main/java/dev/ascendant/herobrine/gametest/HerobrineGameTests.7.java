package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.Challenger;
import dev.ascendant.herobrine.entity.SlashWave;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.slf4j.Logger;

/**
 * Template names are used as written, so every test here loads herobrine_ascendant:empty without a
 * class-name prefix.
 */
@PrefixGameTestTemplate(false)
public final class HerobrineGameTests {

    private static final Logger TIMELINE = LogUtils.getLogger();

    /**
     * A real {@link ServerPlayer} in the level that still reports itself as a fake player
     * through {@link #isFakePlayer()}.
     */
    private static final class TestPlayer extends ServerPlayer {
        private TestPlayer(ServerLevel level) {
            this(level, UUID.randomUUID());
        }

        private TestPlayer(ServerLevel level, UUID id) {
            super(level.getServer(), level, new GameProfile(id, "ha-core-test"), ClientInformation.createDefault());
            // Borrow the connection of a separate FakePlayer so this player has a network link.
            this.connection = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ha-core-link")).connection;
        }

        /**
         * Reporting as fake lets the player run as a real ServerPlayer in the level while code
         * that checks isFakePlayer still treats it as a fake player.
         */
        @Override public boolean isFakePlayer() { return true; }
    }

    /**
     * Each art test has its own batch name, so no two of them share a batch.
     */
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
        // The player stands at z 8 and the boss at z 13.5, 5.5 blocks apart on z, so the art must
        // close that distance itself.
        TestPlayer player = physicalPlayer(helper, new Vec3(12.0, 2.0, 8.0), 0);
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 400, 3));
        AscendantHerobrine boss = boss(helper, new Vec3(12.0, 2.05, 13.5));
        // Gravity on and ground off make him fall and settle, and the start check waits for that.
        boss.setWeaponMaster(false);
        boss.setNoGravity(false);
        boss.setOnGround(false);
        Arts.Art art = Arts.get("ender-step");
        Set<Move> landed = new HashSet<>();
        boolean[] started = {false};
        helper.onEachTick(() -> {
            player.doTick();
            if (!started[0]) {
                if (helper.getTick() > 6 && boss.onGround()) started[0] = boss.forceArt(player, "ender-step");
                // Here the art has until tick 40 to start.
                helper.assertTrue(started[0] || helper.getTick() < 40,
                        "He must start the pearl art from five blocks: distance " + boss.distanceTo(player) + " ground "
                        + boss.onGround() + " sight " + boss.hasLineOfSight(player));
                return;
            }
            Combatant c = CombatEngine.peek(boss);
            if (c != null && c.move != null && Arts.of(c.move) == art && c.hitIds.contains(player.getId()))
                landed.add(c.move);
            if (!boss.isArtActive()) {
                // Exactly three distinct moves of the ender step must have struck.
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
        // With no AI the targets stay where they were placed, in or beside the lane.
        challenger.setNoAi(true);
        helper.getLevel().addFreshEntity(challenger);
        return challenger;
    }

    /** A crescent loosed down a lane must hurt what stands in it, and nothing beside it. */
    private static void waveCutsTheRow(GameTestHelper helper, String id, int waves) {
        arenaFloor(helper);
        AscendantHerobrine boss = boss(helper, new Vec3(12.0, 2.05, 20.0));
        boss.setWeaponMaster(false);
        boss.setNoGravity(false);
        boss.setOnGround(false);
        // Four targets in the wave's lane, two standing beside it.
        List<Challenger> row = new ArrayList<>();
        List<Challenger> aside = new ArrayList<>();
        // The row runs down x 12 toward the boss at z 20. The two bystanders at x 17.5 and 6.5
        // stand 5.5 blocks to either side of it.
        for (double z : new double[]{14.0, 11.0, 8.0, 5.0}) row.add(stillChallenger(helper, new Vec3(12.0, 2.0, z)));
        for (double x : new double[]{17.5, 6.5}) aside.add(stillChallenger(helper, new Vec3(x, 2.0, 11.0)));

        boolean[] started = {false};
        Set<Integer> seen = new HashSet<>();
        int[] after = {0};
        helper.onEachTick(() -> {
            if (!started[0]) {
                // He is aimed at the nearest row target, at z 14, so the wave travels down the
                // whole lane.
                if (helper.getTick() > 6 && boss.onGround()) started[0] = boss.forceArt(row.getFirst(), id);
                helper.assertTrue(started[0] || helper.getTick() < 60, "He must start " + id);
                return;
            }
            for (SlashWave wave : helper.getLevel().getEntitiesOfClass(SlashWave.class,
                    boss.getBoundingBox().inflate(40))) seen.add(wave.getId());
            // The counter only advances once the art has ended. Checks run on the 31st tick after
            // that, leaving time for crescents still in flight.
            if (!boss.isArtActive() && ++after[0] > 30) {
                helper.assertTrue(seen.size() == waves, id + " looses " + waves + " crescents: " + seen.size());
                // A row target passes if it is dead or down by more than half a point.
                for (Challenger c : row) helper.assertTrue(!c.isAlive() || c.getHealth() < c.getMaxHealth() - 0.5F,
                        "The row is cut at z=" + c.getZ() + ": health " + c.getHealth());
                // Bystanders may drift by no more than 0.01 from full health.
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

    private static void artLands(GameTestHelper helper, String id) {
        arenaFloor(helper);
        Arts.Art art = Arts.get(id);
        TestPlayer player = physicalPlayer(helper, new Vec3(12.0, 2.0, 10.0), 0);
        // Resistance with amplifier 3 for 400 ticks cuts incoming damage, so the player survives
        // every blow while still losing some health.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 400, 3));
        // Creative while the boss settles; survival again once the art is forced.
        player.setGameMode(GameType.CREATIVE);
        // A positive range puts the boss just past the art's own reach, e.g. range 3.0 gives z
        // 13.05, 3.05 blocks from the player. A range of zero or less falls back to 1.5 blocks.
        double gap = art.range() > 0 ? art.range() + 0.05 : 1.5;
        AscendantHerobrine boss = boss(helper, new Vec3(12.0, 2.05, 10.0 + gap));
        boss.setWeaponMaster(false);
        boss.setNoGravity(false);
        boss.setOnGround(false);
        float startHealth = player.getHealth();
        // Only moves with a hit window (hitFrom >= 0) count as blows. Moves without one are never
        // expected to land.
        long blows = art.moves().stream().filter(m -> m.hitFrom >= 0).count();
        Set<Move> landed = new HashSet<>();
        boolean[] started = {false};
        helper.onEachTick(() -> {
            // The test advances the player's tick itself, once per test tick, before anything is
            // checked.
            player.doTick();
            if (!started[0]) {
                // Forcing waits past tick 6 and for the boss to be grounded. It is retried each
                // tick until forceArt returns true.
                if (helper.getTick() > 6 && boss.onGround()) {
                    // Put both back at the art's own range before forcing it.
                    Vec3 spot = helper.absoluteVec(new Vec3(12.0, 2.0, 10.0 + gap));
                    Vec3 stand = helper.absoluteVec(new Vec3(12.0, 2.0, 10.0));
                    boss.teleportTo(spot.x, spot.y, spot.z);
                    // Velocity is cleared so the fall does not carry him off the spot he was just
                    // teleported to.
                    boss.setDeltaMovement(Vec3.ZERO);
                    player.teleportTo(stand.x, stand.y, stand.z);
                    // Survival is restored before the art starts, so its blows can cost health.
                    player.setGameMode(GameType.SURVIVAL);
                    started[0] = boss.forceArt(player, id);
                }
                // The art has until tick 60 to start, or the test fails.
                helper.assertTrue(started[0] || helper.getTick() < 60, "The art must start: " + id);
                return;
            }
            Combatant c = CombatEngine.peek(boss);
            // A move is recorded once its hit list holds the player and it belongs to this art.
            // The set keeps a move that strikes several times from counting twice.
            if (c != null && c.move != null && Arts.of(c.move) == art && c.hitIds.contains(player.getId()))
                landed.add(c.move);
            // Around each hit window, log how far the blade segment is from the player's box.
            if (c != null && c.move != null && c.move.hitFrom >= 0
                    && c.tick >= c.move.hitFrom - 3 && c.tick <= c.move.hitTo) {
                Rig.Segment seg = CombatEngine.segmentAt(boss, c, c.move, c.tick);
                // Segment ends are relative to the boss, so they are offset by his position.
                Vec3 root = boss.position().add(seg.root().x, seg.root().y, seg.root().z);
                Vec3 tip = boss.position().add(seg.tip().x, seg.tip().y, seg.tip().z);
                AABB box = player.getBoundingBox();
                // Starting from MAX_VALUE means the first sample always replaces it.
                double reach = Double.MAX_VALUE;
                // The segment is sampled at 13 evenly spaced points, root to tip. Each point's
                // distance to the player's box comes from clamping it on each axis, minus the
                // blade radius. For example, 0.5 past maxX and inside on the other axes, with
                // radius 0.2, gives 0.3. Zero or less means the blade touches the box.
                for (int k = 0; k <= 12; k++) {
                    Vec3 p = root.lerp(tip, k / 12.0);
                    double dx = Math.max(Math.max(box.minX - p.x, 0), p.x - box.maxX);
                    double dy = Math.max(Math.max(box.minY - p.y, 0), p.y - box.maxY);
                    double dz = Math.max(Math.max(box.minZ - p.z, 0), p.z - box.maxZ);
                    reach = Math.min(reach, Math.sqrt(dx * dx + dy * dy + dz * dz) - seg.radius());
                }
                // d is the distance between the two entities. gap is the blade-to-box reach
                // computed above.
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
                // Every blow-bearing move must have struck the player, not just some of them.
                helper.assertTrue(landed.size() == blows, "Every blow of " + id + " must land at its own range: "
                        + landed.size() + "/" + blows + " " + landed.stream().map(m -> m.id).toList());
                // The 0.01 slack keeps float noise from passing as a hit.
                helper.assertTrue(player.getHealth() < startHealth - 0.01F,
                        "The blows of " + id + " must actually hurt: " + startHealth + " -> " + player.getHealth());
                finish(helper, boss, player);
            }
        });
    }

    /** A stone floor under the arena. */
    private static void arenaFloor(GameTestHelper helper) {
        // The floor is laid at relative y 1, spanning x 8 to 16 and z 5 to 16.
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
        int[] stage = {0}; boolean[] firstSwing = {false}, finalSwing = {false}, finalParry = {false};
        float health = player.getHealth(); float[] bossHealth = {0};
        helper.onEachTick(() -> {
            if (opponent[0] == null) {
                // The player has to land before the boss is spawned and the string begins.
                player.doTick();
                // The player gets 15 ticks to touch ground before the boss is spawned.
                if (!player.onGround()) { helper.assertTrue(helper.getTick() < 15, "The counter-parry defender must physically land"); return; }
                AscendantHerobrine boss = boss(helper, new Vec3(12.0, 2.0, 12.0));
                boss.setNoGravity(false); boss.forcePhase(2); bossHealth[0] = boss.getHealth(); opponent[0] = boss;
                // The string opens with CUT_1 and CUT_2.
                helper.assertTrue(boss.beginString(player, HerobrineMoves.CUT_1, HerobrineMoves.CUT_2),
                        "The initial attack must be a genuine unfinished string");
                return;
            }
            AscendantHerobrine boss = opponent[0]; Combatant bc = CombatEngine.get(boss), pc = CombatEngine.get(player);
            face(player, yawToward(player, boss));
            // The first swing goes out 2 ticks before CUT_1's hit window, in time to parry it.
            if (!firstSwing[0] && bc.move == HerobrineMoves.CUT_1 && bc.tick >= bc.move.hitFrom - 2) {
                CombatEngine.playerSwing(player); firstSwing[0] = true;
            }
            // A bounce while the player's last outcome is PARRIED marks the first parry.
            if (stage[0] == 0 && bc.move == Moves.BOUNCE && pc.lastOutcome == Combatant.Outcome.PARRIED) stage[0] = 1;
            // The follow-up waits until the boss is idle and the player is free or able to cancel.
            if (stage[0] == 1 && bc.move == null && (pc.move == null || CombatEngine.cancellable(pc))) {
                CombatEngine.playerSwing(player);
                helper.assertTrue(pc.attacking(), "The follow-up must be a separate player attack, not a reset hit list");
                stage[0] = 2;
            }
            // One counter-parry, seen by the player as DEFLECTED, opens the final stage.
            if (stage[0] == 2 && boss.getCounterParryCount() == 1 && pc.lastOutcome == Combatant.Outcome.DEFLECTED) stage[0] = 3;
            // The final defensive swing also leads CUT_3's hit window by 2 ticks.
            if (stage[0] == 3 && !finalSwing[0] && bc.move == HerobrineMoves.CUT_3
                    && bc.tick >= bc.move.hitFrom - 2) { CombatEngine.playerSwing(player); helper.assertTrue(pc.attacking(), "The one final answer must leave time for a fresh defensive swing"); finalSwing[0] = true; }
            // The parry is checked before the player ticks and again after, since the outcome can
            // show up on either side of doTick.
            if (finalSwing[0] && (pc.lastOutcome == Combatant.Outcome.PARRIED || bc.move == Moves.DEFLECTED)) finalParry[0] = true;
            player.doTick();
            if (finalSwing[0] && pc.lastOutcome == Combatant.Outcome.PARRIED) finalParry[0] = true;
            // The count may never exceed one at any tick.
            helper.assertTrue(boss.getCounterParryCount() <= 1, "One exchange cannot grow into an endless counter-parry loop");
            if (finalParry[0] && bc.lastOutcome == Combatant.Outcome.RIPOSTE) {
                helper.assertTrue(stage[0] == 3 && boss.getCounterParryCount() == 1, "A real middle counter-parry must precede the player's final reward");
                // Health must be exactly unchanged, because the final parry blocks all damage.
                helper.assertTrue(player.getHealth() == health && boss.getHealth() < bossHealth[0], "The final parry prevents damage and the actual riposte wounds him: player=" + health + "->" + player.getHealth() + " boss=" + bossHealth[0] + "->" + boss.getHealth());
                helper.assertTrue(!pc.riposte && pc.riposteUntil == Long.MIN_VALUE, "The earned final reward must be consumed after contact");
                finish(helper, boss, player);
            } else if (helper.getTick() >= 160) helper.assertTrue(false, "No finite counter-parry exchange: stage=" + stage[0] + " counters=" + boss.getCounterParryCount() + " finalSwing=" + finalSwing[0] + " finalParry=" + finalParry[0] + " player=" + pc.lastOutcome + " boss=" + (bc.move == null ? "idle" : bc.move.id + "@" + bc.tick) + " distance=" + boss.distanceTo(player));
        });
    }

    private enum CatchBoundary { TARGET_DEATH, BOSS_DEATH, PHASE_CHANGE, DISMISS }

}
