package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.entity.ArsenalBlade;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.slf4j.Logger;

/**
 * Template names are used without the class-name prefix, so "empty" is looked up directly in the
 * herobrine_ascendant namespace.
 */
@PrefixGameTestTemplate(false)
public final class HerobrineGameTests {

    private static final Logger TIMELINE = LogUtils.getLogger();

    private static final class TestPlayer extends ServerPlayer {
        private TestPlayer(ServerLevel level) {
            // A random UUID per player keeps tests in the same batch from sharing one identity.
            this(level, UUID.randomUUID());
        }

        private TestPlayer(ServerLevel level, UUID id) {
            super(level.getServer(), level, new GameProfile(id, "ha-core-test"), ClientInformation.createDefault());
            // Borrow a connection from a FakePlayer; there is no client behind this player.
            this.connection = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ha-core-link")).connection;
        }

        @Override
        public boolean isFakePlayer() {
            return true;
        }
    }

    // ---- Rift final iai ---------------------------------------------------

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 320,
            batch = "world_rift_parry")
    public static void rift_final_iai_parry_preserves_the_earned_reaction_and_spends_one_riposte(GameTestHelper helper) {
        RiftFixture f = new RiftFixture(helper);
        // Food 19 with zero saturation rules out vanilla's saturation-driven fast healing, which
        // needs full food and some saturation and could lift health above the parry baseline.
        f.player.getFoodData().setFoodLevel(19);
        f.player.getFoodData().setSaturation(0F);
        Map<UUID, Projectile> flights = new LinkedHashMap<>();
        // Lambdas capture only effectively final locals, so mutable per-tick state lives in
        // one-element arrays.
        boolean[] swung = {false}, parried = {false};
        float[] finalHealth = {-1F};
        String[] lastFinalState = {""};
        float bossHealth = f.boss.getHealth();

        helper.onEachTick(() -> {
            Combatant bc = CombatEngine.get(f.boss), pc = CombatEngine.get(f.player);
            boolean iai = bc.move != null && bc.move.id.equals("hb_rift_iai");
            f.player.setYRot(yawToward(f.player, f.boss));
            f.player.setYHeadRot(f.player.getYRot());
            // -1 marks "not yet captured"; the baseline is taken on the first tick the final iai
            // is active and is never overwritten.
            if (iai && finalHealth[0] < 0F) finalHealth[0] = f.player.getHealth();
            // The swing is sent two ticks before the iai's first hit frame and only once, so the
            // one swing must land inside the parry window rather than after contact.
            if (iai && !swung[0] && bc.tick >= bc.move.hitFrom - 2) {
                CombatEngine.playerSwing(f.player);
                swung[0] = true;
            }
            // Checked both before and after the player's tick, because a parry can show up as the
            // player's outcome or as the boss's DEFLECTED move, and either may last only one tick;
            // testing at both points keeps a short-lived signal from being missed.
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
                if (!state.equals(lastFinalState[0])) {
                    TIMELINE.info("[rift parry] t={} {}", helper.getLevel().getGameTime() - f.startedAt, state);
                    lastFinalState[0] = state;
                }
            }
            // Once parried, the player must take no further damage from the final iai.
            if (parried[0]) {
                // Exact float equality is deliberate: after the parry, any change in health,
                // whether damage or regeneration, fails the check.
                helper.assertTrue(f.player.getHealth() == finalHealth[0],
                        "A perfectly turned final iai must not damage the player after the earned parry: baseline="
                                + finalHealth[0] + " current=" + f.player.getHealth()
                                + " state=" + lastFinalState[0]);
            }

            if (bc.lastOutcome == Combatant.Outcome.RIPOSTE && f.boss.getHealth() < bossHealth) {
                helper.assertTrue(parried[0] && swung[0] && f.boss.getRiftWarpCount() == 2,
                        "The reward must follow the final real contact after both rift warps");
                helper.assertTrue(!f.boss.isRiftSwordActive()
                                && !pc.riposte && pc.riposteUntil == Long.MIN_VALUE && pc.riposteTarget == -1,
                        "The controller must preserve and deliver the earned reward once, then leave no entitlement");
                f.assertOriginalEquipment(helper);
                // Exactly three boss-owned projectiles must have been seen, and every one removed,
                // so a restarted phrase that spawns new flights fails.
                helper.assertTrue(flights.size() == 3
                                && flights.values().stream().allMatch(Entity::isRemoved),
                        "The parried finale must clear the sword and pearls without restarting the phrase");
                finish(helper, f.boss, f.player);
                return;
            }
            // 280 ticks after the start is below the 320-tick timeout, so a stalled run fails with
            // this state report instead of a bare timeout.
            if (helper.getLevel().getGameTime() - f.startedAt > 280L) {
                helper.assertTrue(false, "No final rift riposte: stage=" + f.boss.getRiftStage()
                        + " swung=" + swung[0] + " parried=" + parried[0]
                        + " player=" + pc.lastOutcome + "@" + pc.tick
                        + " boss=" + (bc.move == null ? "idle" : bc.move.id + "@" + bc.tick)
                        + " warps=" + f.boss.getRiftWarpCount());
            }
        });
    }

    private static final class RiftFixture {
        final TestPlayer player;
        final AscendantHerobrine boss;
        final ItemStack main;
        final ItemStack offhand;
        final ItemStack expectedMain;
        final ItemStack expectedOffhand;
        final long createdAt;
        long startedAt = -1L;

        RiftFixture(GameTestHelper helper) {
            this.createdAt = helper.getTick();
            pearlArena(helper);
            this.player = physicalPlayer(helper, new Vec3(12.0, 2.0, 10.0), 0F);
            equipObserverArmor(player);
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            // The boss starts 0.05 above the floor with gravity on and marked airborne, so it has
            // to land physically before the phrase may start.
            this.boss = boss(helper, new Vec3(12.0, 2.05, 12.0));
            boss.setNoGravity(false);
            boss.setOnGround(false);
            boss.forcePhase(2);
            this.main = new ItemStack(TestItems.FOREIGN_SWORD.get());
            // Damage 9, a custom name and an offhand count of 3 make the stacks distinct, so a
            // rebuilt or default stack fails the comparison.
            main.setDamageValue(9);
            main.set(DataComponents.CUSTOM_NAME, Component.literal("Rift original sword"));
            this.offhand = new ItemStack(Items.BLAZE_ROD, 3);
            offhand.set(DataComponents.CUSTOM_NAME, Component.literal("Rift original offhand"));
            // Copies are taken before equipping so the component values can be compared later,
            // while the reference checks on main and offhand prove the same stack objects came
            // back.
            this.expectedMain = main.copy();
            this.expectedOffhand = offhand.copy();
            boss.setItemSlot(EquipmentSlot.MAINHAND, main);
            boss.setItemSlot(EquipmentSlot.OFFHAND, offhand);
        }

        boolean startWhenGrounded(GameTestHelper helper) {
            if (startedAt >= 0L) return true;
            // Start the rift phrase only once both actors have landed.
            if (player.onGround() && boss.onGround()) {
                helper.assertTrue(boss.forceRiftSword(player, "cross"),
                        "The clear grounded arena must admit the rift phrase");
                startedAt = helper.getLevel().getGameTime();
                return true;
            }
            // Both actors get 15 test ticks from creation to land.
            helper.assertTrue(helper.getTick() - createdAt < 15L,
                    "Rift actors must physically land before starting");
            return false;
        }

        void assertOriginalEquipment(GameTestHelper helper) {
            helper.assertTrue(boss.getMainHandItem() == main
                            && boss.getOffhandItem() == offhand
                            && sameStack(main, expectedMain)
                            && sameStack(offhand, expectedOffhand),
                    "Temporary rift equipment must restore both original stack references and components");
        }
    }

    /**
     * isSameItemSameComponents ignores stack size, so the count is compared separately; the blaze
     * rod stack of 3 depends on this.
     */
    private static boolean sameStack(ItemStack actual, ItemStack expected) {
        return actual.getCount() == expected.getCount()
                && ItemStack.isSameItemSameComponents(actual, expected);
    }

    private static void observeRiftFlights(GameTestHelper helper, AscendantHerobrine boss,
            Map<UUID, Projectile> observed) {
        for (Projectile flight : helper.getLevel().getEntitiesOfClass(Projectile.class,
                boss.getBoundingBox().inflate(24.0), candidate -> candidate.getOwner() == boss)) {
            // putIfAbsent keeps the first entity object seen for each UUID, so later isRemoved
            // checks apply to that same object.
            observed.putIfAbsent(flight.getUUID(), flight);
        }
    }

    // ---- Blade Storm ------------------------------------------------------

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 1000,
            batch = "world_blade_storm")
    public static void storm_formations_reuse_twelve_physical_swords_and_recall_hits_independently(GameTestHelper helper) {
        String[] formations = {"ring", "fan", "converge"};
        int[] formation = {0}, remoteHits = {0};
        // This is held in an array so each formation can swap in a fresh fixture from inside the
        // tick lambda.
        StormFixture[] current = {new StormFixture(helper)};
        Map<UUID, ArsenalBlade> observed = new LinkedHashMap<>();
        Map<UUID, Set<String>> histories = new LinkedHashMap<>();
        Map<UUID, String> previous = new LinkedHashMap<>();
        Map<UUID, Integer> plantedVisits = new LinkedHashMap<>();
        Map<UUID, Integer> recallVisits = new LinkedHashMap<>();
        Map<UUID, Vec3> firstPins = new LinkedHashMap<>();
        List<List<Vec3>> layouts = new ArrayList<>();
        Set<UUID> damageBlades = new HashSet<>();
        float[] lastHealth = {current[0].player.getHealth()};
        boolean[] reheld = {false};
        String[] lastStage = {""};

        helper.onEachTick(() -> {
            StormFixture f = current[0];
            f.player.doTick();
            if (!f.startWhenGrounded(helper, formations[formation[0]])) return;

            observeStormBlades(helper, f, observed, histories);
            String stage = f.boss.getBladeStormStage();
            if (!stage.equals(lastStage[0])) {
                TIMELINE.info("[storm world] formation={} t={} stage={} entities={} hp={} remoteHits={}",
                        formations[formation[0]], helper.getLevel().getGameTime() - f.startedAt, stage,
                        observed.size(), f.player.getHealth(), remoteHits[0]);
                lastStage[0] = stage;
            }
            for (ArsenalBlade blade : observed.values()) {
                if (blade.isRemoved()) continue;
                String state = blade.getBladeState().name();
                // put returns the previous state, so plants and recalls are counted once per
                // transition, not once per tick spent in the state.
                String old = previous.put(blade.getUUID(), state);
                if (!state.equals(old)) {
                    if (state.equals("PLANTED")) {
                        plantedVisits.merge(blade.getUUID(), 1, Integer::sum);
                        firstPins.putIfAbsent(blade.getUUID(), blade.position());
                        // The arena floor is relative y=2; a planted sword must sit within 0.30 of
                        // it.
                        double floor = helper.absoluteVec(new Vec3(0, 2, 0)).y;
                        helper.assertTrue(Math.abs(blade.getY() - floor) < 0.30,
                                "A sword planted in the open arena must meet its real stone floor: index="
                                        + blade.getBladeIndex() + " y=" + blade.getY() + " floor=" + floor);
                        // Sampled 0.25 below the sword's position so the block under the point is
                        // tested, not the block the sword occupies.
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

            float health = f.player.getHealth();
            // The 1.0E-5 margin keeps float noise from counting as damage.
            if (health < lastHealth[0] - 1.0E-5F) {
                DamageSource source = f.player.getLastDamageSource();
                if (source != null && source.getDirectEntity() instanceof ArsenalBlade blade) {
                    helper.assertTrue(observed.get(blade.getUUID()) == blade && blade.getOwner() == f.boss,
                            "The damaging entity must be one of the original twelve swords");
                    Combatant bc = CombatEngine.get(f.boss);
                    // A hit counts as remote only while the sword is recalling and the boss is
                    // idle or in a non-attack move, so melee damage cannot meet the requirement.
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
                    // Index 0 is the held sword; only the other eleven are required to orbit.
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

                // Ordered by blade index so position i in one layout is compared with the same
                // sword's first pin in each earlier layout.
                List<Vec3> layout = observed.values().stream()
                        .sorted(Comparator.comparingInt(ArsenalBlade::getBladeIndex))
                        .map(sword -> firstPins.get(sword.getUUID())).toList();
                for (List<Vec3> earlier : layouts) {
                    double difference = 0.0;
                    for (int i = 0; i < 12; i++) difference += layout.get(i).distanceToSqr(earlier.get(i));
                    // The sum of squared distances over all twelve first pins must exceed 1.0
                    // against every earlier formation.
                    helper.assertTrue(difference > 1.0,
                            "Ring, fan and convergence must produce different physical ground layouts");
                }
                layouts.add(layout);
                f.clean();

                // Pre-increment: the test succeeds right after the third formation, "converge",
                // completes.
                if (++formation[0] == formations.length) {
                    helper.succeed();
                    return;
                }
                current[0] = new StormFixture(helper);
                // All per-formation tracking is reset so the next pool of twelve is judged only on
                // its own swords.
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
                helper.assertTrue(blade.distanceTo(f.player) > 3.5,
                        "Place the wall across a substantial actual recall path");
                Vec3 delta = blade.position().subtract(f.player.position());
                // The wall runs across the dominant axis of the sword-to-player offset, through
                // the midpoint of that path.
                alongX[0] = Math.abs(delta.x) > Math.abs(delta.z);
                BlockPos center = BlockPos.containing(blade.position().lerp(f.player.position(), 0.5));
                wallCoordinate[0] = alongX[0] ? center.getX() : center.getZ();
                // Gives +1 or -1 for the side of the wall's centre plane (block coordinate + 0.5)
                // that the sword starts on.
                originalSide[0] = Math.signum((alongX[0] ? blade.getX() : blade.getZ())
                        - (wallCoordinate[0] + 0.5));
                int floor = (int) helper.absoluteVec(new Vec3(0, 2, 0)).y;
                // A wall 9 blocks wide and 7 high from the floor, wide enough that the recall path
                // cannot pass around it.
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
                recalled[0] |= blade.getBladeState() == ArsenalBlade.State.RECALL;
                // Positive while the sword stays on its starting side; -0.501 allows the tip to
                // reach the far face. For example, with the wall at x=15 (centre 15.5) and a sword
                // starting at x=20, x may not drop below about 15.0.
                double side = ((alongX[0] ? blade.getX() : blade.getZ()) - (wallCoordinate[0] + 0.5))
                        * originalSide[0];
                helper.assertTrue(side >= -0.501,
                        "The same recalled sword must never move through the new solid wall");
                if (recalled[0] && blade.getWallHitCount() > oldWallHits[0]) {
                    helper.assertTrue(blade.getBladeState() == ArsenalBlade.State.PLANTED && !blade.isRemoved(),
                            "A blocked recall must stop the same live sword on actual collision geometry");
                    // Within 0.501 of the centre plane means the stopped position lies inside the
                    // wall block's span.
                    helper.assertTrue(Math.abs((alongX[0] ? blade.getX() : blade.getZ()) - (wallCoordinate[0] + 0.5)) <= 0.501,
                            "The stopped sword's tip must meet the wall surface rather than an invented destination");
                    if (collisionAt[0] < 0L) collisionAt[0] = helper.getLevel().getGameTime();
                    // The sword must hold its stopped position for 6 ticks after the first counted
                    // wall hit before the test finishes.
                    if (helper.getLevel().getGameTime() - collisionAt[0] >= 6L) {
                        finish(helper, f.boss, f.player);
                        return;
                    }
                }
            }
            // If the storm ends before a counted collision, the test fails and reports which step
            // was never reached.
            if (!f.boss.isBladeStormActive()) {
                helper.assertTrue(false, "The obstructed recall must be observed before the pattern ends"
                        + ": selected=" + (blade != null) + " recalled=" + recalled[0]
                        + " collision=" + collisionAt[0]);
            }
        });
    }
}
