package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineBattouMoves;
import dev.ascendant.herobrine.core.HerobrineSwordPhrases;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.MasterCombatDirector;
import dev.ascendant.herobrine.server.CommandDefiance;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)
public final class HerobrineGameTests {

    /**
     * A real server player whose network connection is borrowed from a
     * NeoForge fake player, so it can be ticked without a client.
     */
    private static final class TestPlayer extends ServerPlayer {
        private TestPlayer(ServerLevel level) {
            this(level, UUID.randomUUID());
        }

        private TestPlayer(ServerLevel level, UUID id) {
            super(level.getServer(), level,
                    new GameProfile(id, "ha-core-test"),
                    ClientInformation.createDefault());
            // The network connection is taken from a NeoForge fake player so this real
            // ServerPlayer can be ticked and sent packets with no client attached. The link
            // profile gets its own random UUID, so it never equals the player's id.
            this.connection = new FakePlayer(level,
                    new GameProfile(UUID.randomUUID(), "ha-core-link")).connection;
        }

        @Override
        public boolean isFakePlayer() {
            return true;
        }
    }

    /**
     * Every sword phrase is started with a stone wall between boss and player.
     * The boss must stop at the wall's far face, never end up inside a block,
     * and the phrase must still finish and restore the original equipment.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 4_000, batch = "world_kimetsu_barriers")
    public static void kimetsu_dash_and_orbit_phrases_cannot_cross_a_solid_barrier(GameTestHelper helper) {
        List<String> styles = HerobrineSwordPhrases.styles();
        // Single-element arrays let the tick lambda change state that Java requires to be
        // effectively final.
        int[] trial = {0};
        boolean[] wallPlaced = {false};
        AnimeFixture[] current = {barrierFixture(helper)};
        // The wall's blocks sit at relative z=11 and span z 11 to 12, so their far face is the
        // absolute z of relative 12.0.
        double wallFarFace = helper.absoluteVec(new Vec3(0.0, 0.0, 12.0)).z;

        helper.onEachTick(() -> {
            AnimeFixture f = current[0];
            f.player.doTick();
            // The styles list must not be empty, because index 0 is read on the first tick.
            String style = styles.get(trial[0]);
            if (!f.startWhenGrounded(helper, style)) return;
            // The wall goes up only after forceAnimeAssault has admitted the phrase, so admission
            // sees a clear arena. The flag keeps it to one placement per trial.
            if (!wallPlaced[0]) { kimetsuBarrier(helper, true); wallPlaced[0] = true; }

            // The boss's rear face is z minus half its width, and it must stay at or past the
            // wall's far face. The 0.002 allowance absorbs floating-point contact error.
            helper.assertTrue(f.boss.getZ() - f.boss.getBbWidth() * 0.5 >= wallFarFace - 0.002,
                    "Root motion must stop at the solid wall instead of warping through it: "
                            + style + " z=" + f.boss.getZ() + " wall=" + wallFarFace);
            // The box is shrunk by 0.002 so a boss resting flush against the stone is not counted
            // as embedded.
            helper.assertTrue(helper.getLevel().noCollision(f.boss,
                            f.boss.getBoundingBox().deflate(0.002)),
                    "A dash cannot leave the boss embedded in a block: " + style);
            long age = helper.getLevel().getGameTime() - f.startedAt;
            // The deadline is the sum of every move's cancelFrom plus 96 ticks of grace. For
            // example, moves with cancelFrom 20 and 30 must end within 146 ticks of the start.
            int lifetime = HerobrineSwordPhrases.phrase(style).stream()
                    .mapToInt(m -> m.cancelFrom).sum() + 96;
            helper.assertTrue(age <= lifetime, "An obstructed phrase must still end: " + style);

            if (!f.boss.brain().isAnimeAssaultActive()) {
                f.assertOriginalEquipment(helper);
                f.cleanup();
                kimetsuBarrier(helper, false);
                // The trial counter is advanced before it is compared, so success comes right
                // after the last style finishes. The wall is cleared first, so the next fixture
                // lands in an open arena.
                if (++trial[0] == styles.size()) {
                    helper.succeed();
                    return;
                }
                current[0] = barrierFixture(helper);
                wallPlaced[0] = false;
            }
        });
    }

    private static AnimeFixture barrierFixture(GameTestHelper helper) {
        AnimeFixture fixture = new AnimeFixture(helper);
        // The boss is placed half a block beyond the wall's far face, with the player at z=10 on
        // the near side, so every dash toward the player meets the stone.
        fixture.boss.setPos(helper.absoluteVec(new Vec3(12.0, 2.05, 12.5)));
        return fixture;
    }

    private static void kimetsuBarrier(GameTestHelper helper, boolean present) {
        // The wall covers x 6 to 18 and y 2 to 6 in the single row z=11, which is 13 blocks wide
        // and 5 high.
        for (int x = 6; x <= 18; x++)
            for (int y = 2; y <= 6; y++)
                helper.setBlock(new BlockPos(x, y, 11), present ? Blocks.STONE : Blocks.AIR);
    }

    /**
     * Registered sword phrases take their move ids from the phrase table. The four fixed style
     * names map to literal ids, and any other name throws.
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
            case "battou" -> HerobrineBattouMoves.ids().toArray(String[]::new);
            default -> throw new IllegalArgumentException(style);
        };
    }

    /**
     * The four fixed styles come first, followed by the registered ones. Duplicates are not
     * removed.
     */
    private static String[] allAnimeStyles() {
        return Stream.concat(Stream.of("iai", "water", "three", "battou"),
                HerobrineSwordPhrases.styles().stream()).toArray(String[]::new);
    }

    /** Common original-equipment fixture for every anime phrase. */
    private static final class AnimeFixture {
        final TestPlayer player;
        final AscendantHerobrine boss;
        final ItemStack main;
        final ItemStack off;
        final ItemStack expectedMain;
        final ItemStack expectedOff;
        final long createdAt;
        long startedAt = -1L;

        AnimeFixture(GameTestHelper helper) { this(helper, false); }

        /** {@code legacyMain} equips the foreign test sword instead of a
         *  diamond sword in the boss's original main hand. */
        AnimeFixture(GameTestHelper helper, boolean legacyMain) {
            arenaFloor(helper);
            createdAt = helper.getTick();
            player = physicalPlayer(helper, new Vec3(12.0, 2.0, 10.0), 0.0F);
            equipObserverArmor(player);
            player.getFoodData().setFoodLevel(19);
            player.getFoodData().setSaturation(0.0F);

            boss = boss(helper, new Vec3(12.0, 2.05, 12.0));
            // Gravity is on and the boss starts off the ground, so startWhenGrounded waits for a
            // real landing rather than a forced flag.
            boss.setNoGravity(false);
            boss.setOnGround(false);
            boss.forcePhase(2);
            main = new ItemStack(legacyMain
                    ? (ItemLike) TestItems.FOREIGN_SWORD.get() : Items.DIAMOND_SWORD);
            // The damage value and custom name give the stacks components that a substitute item
            // would lack.
            main.setDamageValue(13);
            main.set(DataComponents.CUSTOM_NAME,
                    Component.literal(legacyMain
                            ? "Anime legacy original main sword"
                            : "Anime original main sword"));
            off = new ItemStack(Items.BLAZE_ROD, 3);
            off.set(DataComponents.CUSTOM_NAME, Component.literal("Anime original offhand"));
            // The copies are taken before equipping, so any change made to the live stacks during
            // a phrase shows up in sameStack.
            expectedMain = main.copy();
            expectedOff = off.copy();
            // The same instances that were built and copied are equipped, so the later == checks
            // prove the original references came back, not equal replacements.
            boss.setItemSlot(EquipmentSlot.MAINHAND, main);
            boss.setItemSlot(EquipmentSlot.OFFHAND, off);
        }

        boolean startWhenGrounded(GameTestHelper helper, String style) {
            // Once the phrase has started, later ticks skip the start logic and only report true.
            if (startedAt >= 0L) return true;
            if (player.onGround() && boss.onGround()) {
                if (style.equals("battou"))
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 220, 0));
                // Keep the observer alive through the whole sword phrase.
                if (HerobrineSwordPhrases.contains(style))
                    player.addEffect(new MobEffectInstance(
                            MobEffects.DAMAGE_RESISTANCE, 600, 1));
                helper.assertTrue(boss.brain().forceAnimeAssault(player, style),
                        "The clear grounded arena must admit " + style);
                helper.assertTrue(boss.brain().getAnimeStyle().equals(style),
                        "The requested phrase must really start");
                startedAt = helper.getLevel().getGameTime();
                return true;
            }
            // Both actors get 15 ticks from fixture creation to land. After that the test fails
            // instead of waiting forever.
            helper.assertTrue(helper.getTick() - createdAt < 15L,
                    "Anime actors must physically land before the phrase");
            return false;
        }

        void assertOriginalEquipment(GameTestHelper helper) {
            helper.assertTrue(boss.getMainHandItem() == main && boss.getOffhandItem() == off
                            && sameStack(main, expectedMain) && sameStack(off, expectedOff)
                            && boss.isRiftReserveSheathed(),
                    "Finishing or interrupting a phrase must restore original hand references and hide the temporary drawn sword");
        }

        /**
         * The player's combat state is logged out by UUID before the entity is discarded, and the
         * boss is dismissed afterward.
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
        // Using the offhand shield raises a vanilla guard, which the director must count for at
        // least 10 ticks.
        player.startUsingItem(InteractionHand.OFF_HAND);
        AscendantHerobrine reader = new AscendantHerobrine(
                (EntityType) HerobrineAscendant.HEROBRINE.get(), helper.getLevel());
        reader.setPos(helper.absoluteVec(new Vec3(12.0, 2.0, 11.0)));
        reader.forcePhase(2);
        MasterCombatDirector director = reader.brain().director();
        int[] stage = {0};
        int[] steps = {0};
        long[] secondDodgeAt = {-1L};
        helper.onEachTick(() -> {
            player.doTick();
            Combatant pc = CombatEngine.get(player);
            // Each forward step is issued only when the player is grounded, has no active move and
            // has no step cooldown. This allows at most two steps.
            if (stage[0] == 1 && steps[0] < 2 && player.onGround()
                    && pc.move == null && pc.stepCooldown == 0) {
                face(player, yawToward(player, reader));
                // A direct server call stands in for the player's step input.
                CombatEngine.playerStep(player, 0);
                helper.assertTrue(pc.stepping(),
                        "The observation fixture must start a real grounded forward step");
                steps[0]++;
            }
            director.observe(reader, player, pc);
            if (stage[0] == 0 && director.shieldTicks() >= 10) {
                helper.assertTrue(player.isBlocking(),
                        "Sustained guard must come from a currently raised vanilla shield");
                MasterCombatDirector.Decision decision = director.choose(
                        directorContext(reader, player, false, true));
                helper.assertTrue(decision.action() == MasterCombatDirector.Action.KICK
                                && decision.reason().equals("sustained_guard"),
                        "The reader must change its attack for an actually sustained shield: " + decision);
                director.commit(decision, false);
                // The shield is lowered so the second stage reads dodges rather than a
                // still-sustained guard.
                player.stopUsingItem();
                stage[0] = 1;
            }
            if (stage[0] == 1 && steps[0] == 2 && director.repeatedDodges() >= 2) {
                // The two forward steps must bring the player within 1.1 blocks of the reader.
                helper.assertTrue(reader.distanceTo(player) <= 1.1F,
                        "The server-step observation fixture must remain inside actual foot range");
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
            // Waiting four ticks after the second decision lets the director watch more frames of
            // the same step. The dodge count must still be exactly two.
            if (stage[0] == 2 && helper.getLevel().getGameTime() - secondDodgeAt[0] >= 4L) {
                helper.assertTrue(director.repeatedDodges() == 2,
                        "Watching successive frames of one step must not manufacture additional dodges");
                // Only the two commit calls count: one decision per stage, and only the second was
                // committed with true.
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
                (EntityType) HerobrineAscendant.HEROBRINE.get(), helper.getLevel());
        reader.setPos(helper.absoluteVec(new Vec3(12.0, 2.0, 12.0)));
        reader.forcePhase(2);
        MasterCombatDirector director = reader.brain().director();

        // The startup state comes from an accepted swing, so the director observes genuine combat
        // state.
        CombatEngine.playerSwing(player);
        helper.assertTrue(CombatEngine.get(player).inStartup(),
                "Observe a real accepted player attack rather than setting a startup flag");
        director.observe(reader, player, CombatEngine.get(player));
        MasterCombatDirector.Decision first = director.choose(
                directorContext(reader, player, false, true));
        helper.assertTrue(first.action() == MasterCombatDirector.Action.COUNTER
                        && first.reason().equals("read_attack_startup"),
                "A fresh close startup must provoke its contextual answer: " + first);
        director.commit(first, false);

        MasterCombatDirector.Decision next = director.choose(
                directorContext(reader, player, false, true));
        helper.assertTrue(next.action() == MasterCombatDirector.Action.SLIP
                        && next.action() != first.action(),
                "Recent memory must vary a repeated startup answer instead of blindly replaying the counter: " + next);
        director.commit(next, true);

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
        // Emptying the main hand makes the weapon checks see no weapon. The contexts below also
        // pass false in the main-hand position.
        reader.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        for (double distance : new double[]{1.6, 3.6, 7.0}) {
            MasterCombatDirector.Context empty = new MasterCombatDirector.Context(
                    distance, 0.0, true, false, true, false, true, true,
                    true, false, 0, true);
            MasterCombatDirector.Decision decision = director.choose(empty);
            helper.assertTrue(!weaponOnly.contains(decision.action()),
                    "An empty current hand cannot select an unavailable weapon action: " + decision);
        }

        for (double distance : new double[]{1.6, 3.6, 7.0}) {
            // Here the weapon and arsenal-active flags are true, and no arsenal or anime-style
            // action may be chosen at any of the three distances.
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

    private static MasterCombatDirector.Context directorContext(
            AscendantHerobrine reader, ServerPlayer target, boolean arsenalActive,
            boolean stepReady) {
        // The arguments are distance, vertical offset, line of sight, a non-empty main hand and
        // phase 2, followed by the caller's arsenal and step flags.
        return new MasterCombatDirector.Context(reader.distanceTo(target),
                target.getY() - reader.getY(), reader.hasLineOfSight(target),
                !reader.getMainHandItem().isEmpty(), reader.getPhase() == 2,
                arsenalActive, false, false, false, false, 0, stepReady);
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void director_skips_cooling_sword_styles_without_stalling_or_committing_a_false_choice(GameTestHelper helper) {
        // A fresh director has no history, so the first choice is the plain preference for this
        // context.
        MasterCombatDirector director = new MasterCombatDirector();
        MasterCombatDirector.Context context = new MasterCombatDirector.Context(
                2.5, 0.0, true, true, true, false, true, false, false, false, 0, false);
        MasterCombatDirector.Action first = director.choose(context).action();
        helper.assertTrue(first == MasterCombatDirector.Action.QUICKDRAW,
                "The available close-range opener is the quick draw");
        MasterCombatDirector.Action alternate = director.choose(
                context, action -> action != first).action();
        helper.assertTrue(alternate == MasterCombatDirector.Action.ZIGZAG,
                "A cooling preferred style must yield to another eligible fast phrase");
        helper.assertTrue(director.choose(
                context, action -> action.animeStyle() == null).action()
                == MasterCombatDirector.Action.CUT,
                "Ordinary sword pressure stays available when all authored phrases are cooling");
        // Rejecting every candidate must still return ADVANCE, never null.
        helper.assertTrue(director.choose(context, action -> false).action()
                == MasterCombatDirector.Action.ADVANCE,
                "Even an empty eligible attack set must retain a movement fallback");
        // None of the filtered choose calls above committed anything. History stays empty and the
        // unfiltered choice is still the first opener.
        helper.assertTrue(director.decisions() == 0
                        && director.choose(context).action() == first,
                "Rejected or previewed candidates must not enter committed action history");
        helper.succeed();
    }

    private static final class StormFixture {
        final TestPlayer player;
        final AscendantHerobrine boss;
        final ItemStack main;
        final ItemStack offhand;
        final ItemStack expectedMain;
        final ItemStack expectedOffhand;
        final long createdAt;
        long startedAt = -1L;

        StormFixture(GameTestHelper helper) { this(helper, 8.0); }

        StormFixture(GameTestHelper helper, double distance) {
            createdAt = helper.getTick();
            // This lays a 19 by 20 stone floor at y=1 and clears the air above it up to y=16.
            for (int x = 3; x <= 21; x++)
                for (int z = 2; z <= 21; z++) {
                    helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                    for (int y = 2; y <= 16; y++) helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            player = physicalPlayer(helper, new Vec3(12.0, 2.0, 10.0), 0.0F);
            equipObserverArmor(player);
            // Amplifier 3 is Resistance IV for 1200 ticks.
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1_200, 3));
            player.getFoodData().setFoodLevel(19);
            player.getFoodData().setSaturation(0.0F);
            // The boss stands distance blocks along z from the player, 8 by default, so it spawns
            // at z=18.
            boss = boss(helper, new Vec3(12.0, 2.05, 10.0 + distance));
            boss.setNoGravity(false);
            boss.setOnGround(false);
            boss.forcePhase(2);
            main = new ItemStack((ItemLike) TestItems.FOREIGN_SWORD.get());
            main.setDamageValue(11);
            main.set(DataComponents.CUSTOM_NAME, Component.literal("Storm original sword"));
            offhand = new ItemStack(Items.BLAZE_ROD, 3);
            offhand.set(DataComponents.CUSTOM_NAME, Component.literal("Storm original offhand"));
            expectedMain = main.copy();
            expectedOffhand = offhand.copy();
            boss.setItemSlot(EquipmentSlot.MAINHAND, main);
            boss.setItemSlot(EquipmentSlot.OFFHAND, offhand);
        }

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

        void assertOriginalEquipment(GameTestHelper helper) {
            helper.assertTrue(boss.getMainHandItem() == main && boss.getOffhandItem() == offhand
                            && sameStack(main, expectedMain)
                            && sameStack(offhand, expectedOffhand),
                    "The storm must restore the exact original hands and preserve their item components");
        }

        void clean() {
            CommandDefiance.logout(player.getUUID());
            player.discard();
            boss.dismiss();
        }
    }
}
