/*
 * Drives an AscendantHerobrine boss and a server-side survival player through the hook, pearl,
 * sprint and draw pursuits in a flat stone arena, and checks that each result comes from real
 * entities and physics rather than from counters alone. Each scenario builds a Fixture and calls
 * physics every tick to move the player by hand. It calls start until both actors are grounded and
 * the pursuit is forced, and observeFlights to record the boss's projectiles. Once the brain
 * reports the pursuit finished, it checks the outcome, the restored hands and that no projectiles
 * are left, then calls cleanup. Per-tick lambdas can only capture effectively final locals, so
 * mutable state lives in one-element arrays, and multi-trial scenarios swap in a fresh Fixture
 * between trials.
 */
package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.AssaultPearl;
import dev.ascendant.herobrine.entity.HerobrineBrain;
import dev.ascendant.herobrine.entity.PursuitHook;
import dev.ascendant.herobrine.server.CommandDefiance;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * Class-name prefixing of template names is turned off, so every scenario below loads the shared
 * "empty" template from NS as written.
 */
@PrefixGameTestTemplate(false)
public final class PursuitGameTests {
    private static final String NS = "herobrine_ascendant";
    /**
     * Each scenario writes one summary line with its measured values here before its final
     * assertions.
     */
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Holds only static scenarios and helpers, so it is never instantiated.
     */
    private PursuitGameTests() {
    }

    /**
     * Forces a hook pursuit against a stationary player in phase 2 and succeeds only if a real
     * fishing rod was held, the hook physically attached to this player before any pull tick, and
     * the reeling moved the player at least one block toward the boss in bounded per-tick steps.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 240, batch = "world_pursuit_hook_contact")
    public static void hook_must_physically_hit_before_bounded_pull_and_restore_original_hands(
            GameTestHelper helper) {
        Fixture f = new Fixture(helper, false, 1);
        // Each flag latches true once seen and is never cleared, so the final check asks whether
        // the event happened at any point during the pursuit.
        boolean[] rod = {false};
        boolean[] attached = {false};
        double[] pulled = {0};
        double[] largestStep = {0};
        // Starts at the spawn position so the first measured step includes any settling onto the
        // floor.
        Vec3[] previous = {f.player.position()};

        helper.onEachTick(() -> {
            // Ticks the player with no input, so it falls and settles until start admits the
            // pursuit.
            f.physics(Vec3.ZERO, false);
            if (!f.start(helper, "hook")) return;
            f.observeFlights();
            rod[0] |= f.boss.getMainHandItem().is(Items.FISHING_ROD);
            // A hit counts only when a recorded PursuitHook is hooked onto this exact player, not
            // onto some other entity.
            boolean hit = f.flights.values().stream().anyMatch(p -> p instanceof PursuitHook hook
                    && hook.isHooked() && hook.getHookedEntity() == f.player);
            attached[0] |= hit;
            // Checked on every tick: a single pull tick counted before any attachment was seen
            // fails the scenario.
            helper.assertTrue(f.boss.brain().getPursuitPullTicks() == 0 || attached[0],
                    "A cast counter cannot authorize pulling; the physical hook must first attach to this target");

            // Y is zeroed, so falling or landing does not count as movement. For example, a step
            // of (0.3, -0.5, 0.4) measures 0.5.
            Vec3 step = f.player.position().subtract(previous[0]).multiply(1, 0, 1);
            largestStep[0] = Math.max(largestStep[0], step.length());
            if (attached[0]) {
                // Credits only the part of the step that points toward the boss, measured from the
                // previous position, and clamps negative values to zero. A 0.4 step straight at
                // the boss adds 0.4, while a purely sideways step adds nothing.
                pulled[0] += Math.max(0,
                        step.dot(f.boss.position().subtract(previous[0]).multiply(1, 0, 1).normalize()));
            }
            previous[0] = f.player.position();
            // Caps horizontal displacement at 0.60 per tick and requires the player never to
            // overlap a block.
            helper.assertTrue(step.length() <= .60 && f.player.level().noCollision(f.player),
                    "Reeling must use bounded player physics, without position jumps or clipping through blocks: step="
                            + step.length());
            // Final checks run only on the first tick after the brain reports the pursuit over.
            if (f.boss.brain().isPursuitActive()) return;

            LOG.info("HEROBRINE_PURSUIT_HOOK hit={} pull_ticks={} player_pull={} max_step={} distance={}",
                    attached[0], f.boss.brain().getPursuitPullTicks(), pulled[0], largestStep[0],
                    f.boss.distanceTo(f.player));
            // Requires exactly one cast and one hit, at least two pull ticks, and at least 1.00
            // block of summed pull toward the boss.
            helper.assertTrue(rod[0] && attached[0] && f.boss.brain().getPursuitHookCasts() == 1
                            && f.boss.brain().getPursuitHookHits() == 1
                            && f.boss.brain().getPursuitPullTicks() >= 2 && pulled[0] >= 1.00,
                    "The real fishing rod, hook collision and sustained physical pull must all occur");
            // Hand and projectile checks run before cleanup discards the actors and restores the
            // arena.
            f.assertRestored(helper);
            f.assertNoFlights(helper);
            f.cleanup();
            helper.succeed();
        });
    }

    /**
     * Runs two hook trials in sequence. In trial 0 a stone wall appears between the actors as soon
     * as the hook is seen. In trial 1 the player is pushed sideways after the launch. Neither
     * trial may ever count a hit or a pull tick.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 420, batch = "world_pursuit_hook_obstructions")
    public static void a_wall_or_a_real_miss_never_authorizes_hook_pull(GameTestHelper helper) {
        int[] trial = {0};
        Fixture[] current = {new Fixture(helper, false, 2)};
        boolean[] launched = {false};
        Vec3[] targetAtLaunch = {Vec3.ZERO};

        helper.onEachTick(() -> {
            Fixture f = current[0];
            // Driving is on only in trial 1. Its input is zero until the hook is seen, then 0.40
            // per tick along x for up to 24 ticks after admission, which requests at most 9.6
            // blocks of sideways motion.
            f.physics(launched[0] && trial[0] == 1 && helper.getTick() - f.startedAt < 24
                    ? new Vec3(.40, 0, 0) : Vec3.ZERO, trial[0] == 1);
            if (!f.start(helper, "hook")) return;
            f.observeFlights();
            // The launch is latched on the first tick any owned PursuitHook is recorded, and the
            // player's position at that moment is the reference for the travel checks.
            if (!launched[0] && f.flights.values().stream().anyMatch(PursuitHook.class::isInstance)) {
                launched[0] = true;
                targetAtLaunch[0] = f.player.position();
                // Relative z 16 lies between the player at z 12 and the boss at z 21, so the wall
                // stands across the hook's path.
                if (trial[0] == 0) f.wall(helper, 16);
            }
            // Checked every tick rather than only at the end, so a hit or pull that a later
            // counter reset might hide still fails.
            helper.assertTrue(f.boss.brain().getPursuitHookHits() == 0
                            && f.boss.brain().getPursuitPullTicks() == 0,
                    "A hook stopped by stone or missing a moving target must not attach or reel: trial=" + trial[0]);
            if (f.boss.brain().isPursuitActive()) return;

            // Proves a hook really flew, so the scenario cannot pass just because no hook was ever
            // launched.
            helper.assertTrue(launched[0],
                    "The obstruction scenario must test a real launched hook, not rejected admission");
            if (trial[0] == 0) {
                // In the wall trial the player must stay within 0.05 blocks horizontally of where
                // it stood at launch.
                helper.assertTrue(f.player.position().subtract(targetAtLaunch[0]).horizontalDistance() < .05,
                        "A wall-blocked hook must leave a stationary target in place");
            } else {
                // In the miss trial the player must have moved at least 1.00 block sideways since
                // launch, which shows the miss came from real movement.
                helper.assertTrue(f.player.position().subtract(targetAtLaunch[0]).horizontalDistance() >= 1.00,
                        "The miss must be caused by actual sideways player movement");
            }
            LOG.info("HEROBRINE_PURSUIT_HOOK_BLOCKED kind={} casts={} hits={} pulls={} travel={}",
                    trial[0] == 0 ? "wall" : "miss", f.boss.brain().getPursuitHookCasts(),
                    f.boss.brain().getPursuitHookHits(), f.boss.brain().getPursuitPullTicks(),
                    f.player.position().subtract(targetAtLaunch[0]).horizontalDistance());
            f.assertRestored(helper);
            f.assertNoFlights(helper);
            f.cleanup();
            // Counts finished trials, so the scenario succeeds after the second one ends.
            if (++trial[0] == 2) {
                helper.succeed();
                return;
            }
            // The new Fixture has startedAt at -1, so start forces a fresh pursuit. The previous
            // cleanup already restored the wall blocks. targetAtLaunch needs no reset because the
            // next launch overwrites it.
            current[0] = new Fixture(helper, false, 3);
            launched[0] = false;
        });
    }

    /**
     * Lets a hook attach and begin reeling, then builds a wall across the tether and requires that
     * the pull count never grows again and that the player is released on its own side.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 200, batch = "world_pursuit_tether_obstruction")
    public static void a_new_wall_severs_an_already_attached_hook_before_any_more_reeling(
            GameTestHelper helper) {
        Fixture f = new Fixture(helper, false, 6);
        // -1 marks that the wall has not been built yet.
        long[] blockedAt = {-1};
        int[] pullsAtWall = {0};
        helper.onEachTick(() -> {
            f.physics(Vec3.ZERO, false);
            if (!f.start(helper, "hook")) return;
            f.observeFlights();
            // Fires on the first tick with a counted pull tick. It checks that the hook is really
            // attached, builds the wall, and snapshots the tick and the pull count.
            if (blockedAt[0] < 0 && f.boss.brain().getPursuitPullTicks() > 0) {
                helper.assertTrue(f.flights.values().stream().anyMatch(p -> p instanceof PursuitHook hook
                                && hook.isHooked() && hook.getHookedEntity() == f.player),
                        "The obstruction must interrupt an already attached, physically reeling tether");
                f.wall(helper, 16);
                blockedAt[0] = helper.getTick();
                pullsAtWall[0] = f.boss.brain().getPursuitPullTicks();
            }
            if (blockedAt[0] < 0) return;
            // From the wall tick onward the pull count must stay frozen at the snapshot.
            helper.assertTrue(f.boss.brain().getPursuitPullTicks() == pullsAtWall[0],
                    "An existing attachment cannot authorize another pull through a newly obstructed tether");
            // Allows 12 ticks after the wall for the pursuit to wind down before the final checks.
            if (helper.getTick() - blockedAt[0] < 12) return;
            helper.assertTrue(!f.boss.brain().isPursuitActive()
                            && f.player.getZ() < helper.absoluteVec(new Vec3(16, 2, 16)).z,
                    "The interrupted tether must release the target on its original side of the wall");
            f.assertRestored(helper);
            f.assertNoFlights(helper);
            f.cleanup();
            helper.succeed();
        });
    }

    /**
     * Forces a pearl pursuit and requires one ender pearl to be held, seen flying through at least
     * two distinct positions, land and be consumed. It must then produce exactly one warp onto a
     * supported, dry, unobstructed spot near the player.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 240, batch = "world_pursuit_pearl_flight")
    public static void single_pearl_must_fly_and_land_before_one_safe_arrival(GameTestHelper helper) {
        Fixture f = new Fixture(helper, false, 4);
        // Distinct positions of unlanded pearls. Two or more entries show the pearl actually moved
        // through the air.
        Set<Vec3> airbornePositions = new HashSet<>();
        boolean[] heldPearl = {false};
        // Taken at construction, before any tick, so the travel measured later is from the boss's
        // spawn point.
        Vec3 origin = f.boss.position();
        helper.onEachTick(() -> {
            f.physics(Vec3.ZERO, false);
            if (!f.start(helper, "pearl")) return;
            f.observeFlights();
            heldPearl[0] |= f.boss.getMainHandItem().is(Items.ENDER_PEARL);
            for (Projectile flight : f.flights.values()) {
                if (flight instanceof AssaultPearl pearl && !pearl.isRemoved() && !pearl.isLanded()) {
                    airbornePositions.add(pearl.position());
                }
            }
            // Checked on every tick that has a warp count: by then flight samples must already
            // exist and some recorded pearl must be landed and consumed.
            if (f.boss.brain().getPursuitWarps() > 0) {
                helper.assertTrue(airbornePositions.size() >= 2 && f.flights.values().stream()
                                .anyMatch(p -> p instanceof AssaultPearl pearl
                                        && pearl.isLanded() && pearl.isConsumed()),
                        "Arrival requires this actual pearl's completed flight and consumption");
            }
            if (f.boss.brain().isPursuitActive()) return;
            LOG.info("HEROBRINE_PURSUIT_PEARL flight_samples={} casts={} warps={} travel={} distance={}",
                    airbornePositions.size(), f.boss.brain().getPursuitPearlCasts(),
                    f.boss.brain().getPursuitWarps(),
                    f.boss.position().subtract(origin).horizontalDistance(), f.boss.distanceTo(f.player));
            // The block directly under the boss's feet, whose top face must be sturdy.
            BlockPos support = BlockPos.containing(f.boss.position()).below();
            // The boss spawns 9 blocks from the player along z. It must cover at least 4.00 blocks
            // horizontally, end within 3.50 of the player, and overlap no block or liquid.
            helper.assertTrue(heldPearl[0] && f.boss.brain().getPursuitPearlCasts() == 1
                            && f.boss.brain().getPursuitWarps() == 1 && airbornePositions.size() >= 2
                            && f.boss.position().subtract(origin).horizontalDistance() >= 4.00
                            && f.boss.distanceTo(f.player) <= 3.50
                            && helper.getLevel().noCollision(f.boss)
                            && !helper.getLevel().containsAnyLiquid(f.boss.getBoundingBox())
                            && helper.getLevel().getBlockState(support)
                            .isFaceSturdy(helper.getLevel(), support, Direction.UP),
                    "One visible vanilla pearl must deliver exactly one supported, unobstructed arrival near the target");
            f.assertRestored(helper);
            f.assertNoFlights(helper);
            f.cleanup();
            helper.succeed();
        });
    }

    /**
     * Encases a pearl's landing spot in stone while the pearl is still in flight, and requires
     * that no warp is ever counted and that the hands come back intact.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 240, batch = "world_pursuit_pearl_blocked")
    public static void blocking_the_inflight_pearl_destination_prevents_warp_and_restores_hands(
            GameTestHelper helper) {
        Fixture f = new Fixture(helper, false, 5);
        boolean[] obstructed = {false};
        helper.onEachTick(() -> {
            f.physics(Vec3.ZERO, false);
            if (!f.start(helper, "pearl")) return;
            f.observeFlights();
            for (Projectile flight : f.flights.values()) {
                // Runs once, for the first unlanded pearl recorded. It fills a 3x3 column, four
                // blocks tall, from the anchor's level upward, and put records each original state
                // so cleanup can undo it.
                if (!obstructed[0] && flight instanceof AssaultPearl pearl && !pearl.isLanded()) {
                    BlockPos at = BlockPos.containing(pearl.anchor());
                    for (int x = -1; x <= 1; x++) {
                        for (int z = -1; z <= 1; z++) {
                            for (int y = 0; y <= 3; y++) {
                                f.put(at.offset(x, y, z), Blocks.STONE.defaultBlockState());
                            }
                        }
                    }
                    obstructed[0] = true;
                }
            }
            // Checked every tick: the warp count must stay zero throughout.
            helper.assertTrue(f.boss.brain().getPursuitWarps() == 0,
                    "A destination obstructed after casting cannot be accepted as a safe arrival");
            if (f.boss.brain().isPursuitActive()) return;
            helper.assertTrue(obstructed[0] && f.boss.brain().getPursuitPearlCasts() == 1,
                    "This must reject an actual in-flight pearl's newly obstructed destination");
            f.assertRestored(helper);
            f.assertNoFlights(helper);
            f.cleanup();
            helper.succeed();
        });
    }

    /**
     * Runs six trials that alternate hook and pearl. Each pair uses one cause: trials 0-1 add
     * posture to the boss, trials 2-3 kill the boss, and trials 4-5 kill the player. After the
     * cause, neither the pull count nor the warp count may increase.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 500,
            batch = "world_pursuit_cancellation")
    public static void interruptions_and_deaths_remove_hook_and_pearl_without_delayed_pull_or_warp(
            GameTestHelper helper) {
        String[] styles = {"hook", "pearl", "hook", "pearl", "hook", "pearl"};
        int[] trial = {0};
        int[] pullAtCancel = {0};
        int[] warpAtCancel = {0};
        long[] cancelledAt = {-1};
        Fixture[] current = {new Fixture(helper, false, 10)};
        helper.onEachTick(() -> {
            Fixture f = current[0];
            f.physics(Vec3.ZERO, false);
            if (!f.start(helper, styles[trial[0]])) return;
            f.observeFlights();
            // An effect is under way once a hook has begun reeling, or once a pearl is airborne
            // and not landed. The cancellation waits for this so it hits a pursuit mid-effect.
            boolean actualEffect = styles[trial[0]].equals("hook")
                    ? f.boss.brain().getPursuitPullTicks() > 0
                    : f.flights.values().stream().anyMatch(p -> p instanceof AssaultPearl pearl && !pearl.isLanded());

            if (cancelledAt[0] < 0 && actualEffect) {
                // Integer division pairs the trials: 0 and 1 give cause 0, 2 and 3 give cause 1,
                // and 4 and 5 give cause 2.
                int cause = trial[0] / 2;
                if (cause == 0) {
                    f.boss.addPosture(100);
                } else if (cause == 1) {
                    f.boss.kill();
                } else {
                    // Float.MAX_VALUE damage ensures the player dies despite its 1024 health.
                    f.player.hurt(f.player.damageSources().genericKill(), Float.MAX_VALUE);
                }
                // Snapshots the tick and both counters at the moment of cancellation, so any later
                // pull or warp shows up as a difference.
                cancelledAt[0] = helper.getTick();
                pullAtCancel[0] = f.boss.brain().getPursuitPullTicks();
                warpAtCancel[0] = f.boss.brain().getPursuitWarps();
            }
            // Waits 6 ticks after the cancellation before checking, giving a delayed effect time
            // to show.
            if (cancelledAt[0] < 0 || helper.getTick() - cancelledAt[0] < 6) return;

            helper.assertTrue(!f.boss.brain().isPursuitActive()
                            && f.boss.brain().getPursuitPullTicks() == pullAtCancel[0]
                            && f.boss.brain().getPursuitWarps() == warpAtCancel[0],
                    "Interruption, owner death and target death must cancel pending physical effects: trial="
                            + trial[0]);
            f.assertRestored(helper);
            f.assertNoFlights(helper);
            f.cleanup();
            if (++trial[0] == styles.length) {
                helper.succeed();
                return;
            }
            // Seeds 11 to 15 give each later trial its own boss and player UUIDs.
            current[0] = new Fixture(helper, false, 10 + trial[0]);
            cancelledAt[0] = -1;
        });
    }

    /**
     * Saves and reloads the boss while a hook or pearl is airborne, then replaces its main hand
     * from outside. The saved data must hold the original hands, and ending the pursuit must keep
     * the replacement while leaving the originals unchanged.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 360,
            batch = "world_pursuit_equipment_save")
    public static void saving_transient_hands_preserves_original_components_and_external_replacements(
            GameTestHelper helper) {
        String[] styles = {"hook", "pearl"};
        int[] trial = {0};
        long[] replacedAt = {-1};
        Fixture[] current = {new Fixture(helper, false, 16)};
        // A damaged, named axe, so keeping it is distinguishable from restoring the sword.
        ItemStack replacement = new ItemStack(Items.IRON_AXE);
        replacement.setDamageValue(19);
        replacement.set(DataComponents.CUSTOM_NAME, Component.literal("An external equipment replacement"));

        helper.onEachTick(() -> {
            Fixture f = current[0];
            f.physics(Vec3.ZERO, false);
            if (!f.start(helper, styles[trial[0]])) return;
            f.observeFlights();
            // Fires on the first tick any owned projectile is recorded, which is while the hook or
            // pearl is airborne.
            if (replacedAt[0] < 0 && !f.flights.isEmpty()) {
                ItemStack visible = f.boss.getMainHandItem();
                helper.assertTrue(styles[trial[0]].equals("hook")
                                ? visible.is(Items.FISHING_ROD) : visible.isEmpty(),
                        "An airborne hook keeps its rod in hand; a released pearl leaves an empty casting hand at save time");

                // Saves into a fresh tag and loads it into a new entity that is never added to the
                // level, so only the saved data is examined.
                CompoundTag saved = f.boss.saveWithoutId(new CompoundTag());
                AscendantHerobrine reloaded = new AscendantHerobrine(HerobrineAscendant.HEROBRINE.get(),
                        helper.getLevel());
                reloaded.load(saved);
                helper.assertTrue(sameStack(reloaded.getMainHandItem(), f.mainCopy)
                                && sameStack(reloaded.getOffhandItem(), f.offCopy)
                                && !reloaded.brain().isPursuitActive(),
                        "Native save/load must retain the original two hands and components, without resurrecting a transient pursuit");
                // Reference equality: saving must not swap the stacks the live boss is holding.
                helper.assertTrue(f.boss.getMainHandItem() == visible && f.boss.getOffhandItem() == f.off,
                        "Saving cannot change the ongoing visible hand arrangement");
                // Dismisses the reloaded copy.
                reloaded.dismiss();

                // Simulates another system changing the main hand while the pursuit is running.
                f.boss.setItemSlot(EquipmentSlot.MAINHAND, replacement);
                replacedAt[0] = helper.getTick();
            }
            if (replacedAt[0] < 0 || helper.getTick() - replacedAt[0] < 3) return;
            // assertRestored is not used here because the main hand is meant to stay the
            // replacement. The checks are that the replacement survived, that the offhand is the
            // original reference, and that neither original stack was changed.
            helper.assertTrue(!f.boss.brain().isPursuitActive()
                            && f.boss.getMainHandItem() == replacement
                            && f.boss.getOffhandItem() == f.off
                            && sameStack(f.main, f.mainCopy)
                            && sameStack(f.off, f.offCopy),
                    "Cancelling after an external hand replacement must preserve the replacement and every original component");
            f.assertNoFlights(helper);
            f.cleanup();
            if (++trial[0] == styles.length) {
                helper.succeed();
                return;
            }
            // Seed 17 gives the second trial its own identities.
            current[0] = new Fixture(helper, false, 17);
            replacedAt[0] = -1;
        });
    }

    /**
     * Forces a sprint twice. The first trial must reach sword range across an open lane. In the
     * second, a wall built right after admission must stop the boss on its own side. Every tick
     * must move the boss at most 0.90 blocks without overlapping blocks.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 360, batch = "world_pursuit_sprint")
    public static void sprint_reaches_melee_by_physics_and_stops_at_a_new_wall(GameTestHelper helper) {
        int[] trial = {0};
        Fixture[] current = {new Fixture(helper, false, 20)};
        Vec3[] origin = {current[0].boss.position()};
        Vec3[] previous = {origin[0]};
        boolean[] wall = {false};
        double[] maxStep = {0};
        helper.onEachTick(() -> {
            Fixture f = current[0];
            f.physics(Vec3.ZERO, false);
            if (!f.start(helper, "sprint")) return;
            // The wall goes up on the first tick after admission in trial 1, and the flag keeps it
            // from being rebuilt.
            if (trial[0] == 1 && !wall[0]) {
                f.wall(helper, 16);
                wall[0] = true;
            }
            // Horizontal distance since the previous tick. A jump above 0.90 fails the scenario.
            double step = f.boss.position().subtract(previous[0]).horizontalDistance();
            maxStep[0] = Math.max(maxStep[0], step);
            previous[0] = f.boss.position();
            helper.assertTrue(step <= .90 && f.boss.level().noCollision(f.boss),
                    "A sprint must advance through ordinary collision physics, not teleport or cross a wall: "
                            + step);
            if (f.boss.brain().isPursuitActive()) return;

            if (trial[0] == 0) {
                // The boss starts 9 blocks from the player, so it must travel at least 5.0 blocks
                // and end within 2.80 of the player.
                helper.assertTrue(f.boss.distanceTo(f.player) <= 2.80
                                && f.boss.position().subtract(origin[0]).horizontalDistance() >= 5.0,
                        "The open-lane sprint must actually arrive in sword range");
            } else {
                // The wall occupies relative z 16, so a boss z at or above the start of row 17
                // means it stayed on its spawn side.
                helper.assertTrue(f.boss.getZ() >= helper.absoluteVec(new Vec3(16, 2, 17)).z,
                        "A wall erected after admission must remain between the sprinter and the target");
            }
            LOG.info("HEROBRINE_PURSUIT_SPRINT blocked={} travel={} max_step={} distance={}",
                    trial[0] == 1, f.boss.position().subtract(origin[0]).horizontalDistance(),
                    maxStep[0], f.boss.distanceTo(f.player));
            // Exactly one sprint and no warp, so a teleport cannot stand in for running.
            helper.assertTrue(f.boss.brain().getPursuitSprints() == 1
                            && f.boss.brain().getPursuitWarps() == 0,
                    "The sprint scenario cannot quietly substitute a teleport");
            f.assertRestored(helper);
            f.assertNoFlights(helper);
            f.cleanup();
            if (++trial[0] == 2) {
                helper.succeed();
                return;
            }
            // Resets the travel origin, the previous position and the step maximum for the new
            // boss.
            current[0] = new Fixture(helper, false, 21);
            origin[0] = previous[0] = current[0].boss.position();
            maxStep[0] = 0;
        });
    }

    /**
     * Lets the ordinary AI fight a player who is moved by a scripted pattern for 2400 ticks. It
     * requires at least three pursuit styles to really run, at least two of them to deliver a
     * physical result, and at least one pursuit to be followed by a close sword hit window.
     */
    @GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 2440, batch = "world_pursuit_natural_selection")
    public static void ordinary_ai_uses_multiple_physical_pursuits_and_returns_to_sword_combat(
            GameTestHelper helper) {
        // natural=true skips the forced phase and sets the boss's target, so every pursuit is
        // chosen by the AI.
        Fixture f = new Fixture(helper, true, 20261005);
        Set<String> actualStyles = new HashSet<>();
        Set<UUID> observedPearls = new HashSet<>();
        Set<UUID> observedHooks = new HashSet<>();
        Map<UUID, AssaultPearl> pursuitPearls = new HashMap<>();
        // Holds pursuit start numbers rather than ticks, so its size is the number of distinct
        // pursuits followed by a sword hit window.
        Set<Integer> followedBySword = new HashSet<>();
        int[] sprintSteps = {0};
        int[] sprintArrivals = {0};
        int[] lastPursuit = {0};
        double[] playerPath = {0};
        double[] actualHookPull = {0};
        boolean[] wasSprinting = {false};
        Vec3[] previousBoss = {f.boss.position()};
        // The arena centre in absolute coordinates, used to keep the player inside the stone
        // floor.
        Vec3 center = helper.absoluteVec(new Vec3(16, 2, 16));

        helper.onEachTick(() -> {
            // Ticks since the fixture was built. It drives both the movement cycle and the
            // 2400-tick stop.
            long elapsed = helper.getTick() - f.createdAt;
            // Unit horizontal vector from the boss to the player. It falls back to (0, 0, -1) when
            // the two overlap and normalize would give a zero vector.
            Vec3 away = f.player.position().subtract(f.boss.position()).multiply(1, 0, 1).normalize();
            if (away.lengthSqr() < .01) away = new Vec3(0, 0, -1);
            // Rotates the away vector 90 degrees horizontally. For example, away (0, 0, 1) gives
            // lateral (-1, 0, 0).
            Vec3 lateral = new Vec3(-away.z, 0, away.x);
            double distance = f.boss.distanceTo(f.player);
            // Repeats a 360-tick cycle. Ticks 0-119 back away until 11 blocks apart, then circle.
            // Ticks 120-199 hold near 3.70. Ticks 200-279 strafe while staying 5 to 9 apart. Ticks
            // 280-359 close in to 2.50.
            int segment = (int) (elapsed % 360);
            Vec3 requested;
            if (segment < 120) {
                requested = distance < 11 ? away.scale(.24) : lateral.scale(.20);
            } else if (segment < 200) {
                // Speed is (3.70 - distance) * 0.18, clamped to [-0.20, 0.06]. At distance 8 this
                // gives -0.774, clamped to -0.20 toward the boss. At distance 3.5 it gives 0.036
                // away.
                requested = away.scale(Math.max(-.20, Math.min(.06, (3.70 - distance) * .18)));
            } else if (segment < 280) {
                requested = lateral.scale(.20)
                        .add(away.scale(distance < 5.0 ? .10 : distance > 9.0 ? -.10 : 0));
            } else {
                // A negative away vector points toward the boss.
                requested = distance > 2.50 ? away.scale(-.18) : Vec3.ZERO;
            }
            Vec3 edge = f.player.position().subtract(center).multiply(1, 0, 1);
            // 121 is 11 squared. Beyond 11 blocks horizontally from the centre, the player is
            // pushed back toward it at 0.24, overriding the cycle.
            if (edge.lengthSqr() > 121) requested = edge.normalize().scale(-.24);

            Vec3 before = f.player.position();
            // Sampled before the player ticks, so this tick's movement is credited to the stage
            // that was active while it happened.
            boolean reeling = f.boss.brain().isPursuitActive()
                    && f.boss.brain().getPursuitStage().equals("HOOK_PULL");
            f.physics(requested, true);
            Vec3 playerStep = f.player.position().subtract(before).multiply(1, 0, 1);
            playerPath[0] += playerStep.length();
            if (reeling) {
                // The same clamped projection toward the boss as in the hook scenario, applied
                // only while reeling.
                actualHookPull[0] += Math.max(0,
                        playerStep.dot(f.boss.position().subtract(before).multiply(1, 0, 1).normalize()));
            }
            helper.assertTrue(f.player.isAlive() && f.boss.isAlive() && f.boss.usesPatternRepertoire(),
                    "The natural scenario must keep a living ordinary-spawn boss and survival opponent without forced phases or moves");

            HerobrineBrain brain = f.boss.brain();
            Map<String, Integer> uses = brain.getPursuitUses();
            // The start count must equal the sum of the per-style use counts, so no start goes
            // unrecorded and no counter is quietly reset.
            helper.assertTrue(brain.getPursuitStarts() == uses.values().stream().mapToInt(Integer::intValue).sum(),
                    "Natural pursuit statistics must count real accepted starts, including draw, without hidden resets");
            double bossStep = f.boss.position().subtract(previousBoss[0]).horizontalDistance();
            boolean sprinting = brain.isPursuitActive() && brain.getPursuitStyle().equals("sprint");
            // A sprint counts as an arrival on the tick it stops with the boss within 2.80 of the
            // player.
            if (wasSprinting[0] && !sprinting && f.boss.distanceTo(f.player) <= 2.80) sprintArrivals[0]++;
            wasSprinting[0] = sprinting;
            if (brain.isPursuitActive()) {
                // The start count at this point identifies the current pursuit, for matching it to
                // a later sword hit.
                lastPursuit[0] = brain.getPursuitStarts();
                // The counter runs across all sprints. The style is credited once two ticks have
                // been seen with a plausible running step between 0.15 and 0.90.
                if (brain.getPursuitStyle().equals("sprint") && bossStep >= .15 && bossStep <= .90
                        && ++sprintSteps[0] >= 2) actualStyles.add("sprint");
                // A projectile is credited only while the active pursuit's style matches its
                // class, so stray projectiles from other moves do not count.
                helper.getLevel().getEntitiesOfClass(Projectile.class,
                                f.boss.getBoundingBox().inflate(48),
                                p -> p.getOwner() == f.boss)
                        .forEach(p -> {
                            if (p instanceof PursuitHook && brain.getPursuitStyle().equals("hook")) {
                                observedHooks.add(p.getUUID());
                                actualStyles.add("hook");
                            }
                            if (p instanceof AssaultPearl pearl && brain.getPursuitStyle().equals("pearl")) {
                                observedPearls.add(p.getUUID());
                                // Keeps the first reference per pearl so its landing and
                                // consumption can be checked at the end.
                                pursuitPearls.putIfAbsent(p.getUUID(), pearl);
                                actualStyles.add("pearl");
                            }
                        });
            }
            Combatant combat = CombatEngine.get(f.boss);
            // The boss is in the hit window of an attack move: the move tick is between hitFrom
            // and hitTo, and the assault is active.
            if (combat.move != null && combat.move.kind == Move.Kind.ATTACK
                    && combat.move.hitFrom >= 0 && combat.tick >= combat.move.hitFrom
                    && combat.tick <= combat.move.hitTo && f.boss.isAnimeAssaultActive()) {
                // A draw counts only if its hit window uses the "iai" style during a draw pursuit.
                if (brain.isPursuitActive() && brain.getPursuitStyle().equals("draw")
                        && f.boss.getAnimeStyle().equals("iai")) actualStyles.add("draw");
                // A sword window that comes after a pursuit has ended, with the boss within 3.5 of
                // the player, credits that pursuit.
                if (!brain.isPursuitActive() && lastPursuit[0] > 0 && f.boss.distanceTo(f.player) <= 3.5) {
                    followedBySword.add(lastPursuit[0]);
                }
            }
            previousBoss[0] = f.boss.position();
            // The checks start at 2400 elapsed ticks, leaving 40 ticks before the 2440 timeout.
            if (elapsed < 2400) return;

            long consumedPearls = pursuitPearls.values().stream()
                    .filter(p -> p.isLanded() && p.isConsumed()).count();
            // Counts from 0 to 3. For example, one sprint arrival and 0.7 blocks of hook pull with
            // no consumed pearl gives 2.
            int physicalOutcomes = (sprintArrivals[0] > 0 ? 1 : 0)
                    + (actualHookPull[0] >= .5 ? 1 : 0)
                    + (consumedPearls > 0 ? 1 : 0);
            LOG.info("HEROBRINE_NATURAL_PURSUIT uses={} actual_styles={} sprint_steps={} sprint_arrivals={} hook_objects={} physical_hook_pull={} pearl_objects={} consumed_pearls={} sword_followups={} player_path={} casts={} hits={} pulls={} warps={}",
                    uses, actualStyles, sprintSteps[0], sprintArrivals[0], observedHooks.size(),
                    actualHookPull[0],
                    observedPearls.size(), consumedPearls, followedBySword.size(), playerPath[0],
                    brain.getPursuitHookCasts(), brain.getPursuitHookHits(), brain.getPursuitPullTicks(),
                    brain.getPursuitWarps());
            // Requires at least 30 blocks of player movement, at least six starts, and at least
            // three styles that were really executed.
            helper.assertTrue(playerPath[0] >= 30 && brain.getPursuitStarts() >= 6 && actualStyles.size() >= 3,
                    "Moving-player contexts must produce at least three genuinely executed pursuit methods, not merely different decisions: uses="
                            + uses + " actual=" + actualStyles + " path=" + playerPath[0]);
            helper.assertTrue(physicalOutcomes >= 2,
                    "At least two naturally chosen approaches must deliver their actual result, not only cast or start: sprint_arrivals="
                            + sprintArrivals[0] + " physical_hook_pull=" + actualHookPull[0]
                            + " landed_consumed_pearls=" + consumedPearls);
            helper.assertTrue(!followedBySword.isEmpty(),
                    "Natural pursuit must return to an actual close sword attack window rather than cycling range skills forever");
            f.cleanup();
            helper.succeed();
        });
    }

    /**
     * Builds the arena and both actors for one trial. It records the boss's projectiles and every
     * block it changes, and holds the original hand stacks with snapshots of their contents.
     */
    private static final class Fixture {
        final GameTestHelper helper;
        final TestPlayer player;
        final AscendantHerobrine boss;
        /**
         * main and off are the very stacks the boss is given and are compared by reference.
         * mainCopy and offCopy are snapshots taken before equipping, used to detect any change in
         * count or components.
         */
        final ItemStack main, off, mainCopy, offCopy;
        /**
         * Keyed by UUID with putIfAbsent, so the first reference is kept. Entries stay after an
         * entity is removed, which lets assertNoFlights check isRemoved on each one.
         */
        final Map<UUID, Projectile> flights = new HashMap<>();
        /**
         * The first recorded state wins, so repeated writes to one position still restore the
         * state from before any change.
         */
        final Map<BlockPos, BlockState> changedBlocks = new HashMap<>();
        final long createdAt;
        /**
         * -1 until start admits the pursuit. Scenarios measure elapsed pursuit time from it.
         */
        long startedAt = -1;

        Fixture(GameTestHelper helper, boolean natural, int seed) {
            this.helper = helper;
            createdAt = helper.getTick();
            // Lays a 28x28 stone floor at relative y 1, spanning x and z from 2 to 29.
            for (int x = 2; x <= 29; x++) {
                for (int z = 2; z <= 29; z++) {
                    helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                }
            }
            // The same seed always gives the same player UUID.
            player = new TestPlayer(helper.getLevel(), namedId("player", seed));
            player.setGameMode(GameType.SURVIVAL);
            // The player spawns at relative z 12 and the boss at z 21, 9 blocks apart on one line.
            // Both start 0.05 above the floor top, so start waits for them to land.
            player.setPos(helper.absoluteVec(new Vec3(16, 2.05, 12)));
            for (int i = 0; i < 61; i++) player.tick();
            player.tickCount = 100;
            helper.getLevel().addNewPlayer(player);
            // 1024 health, full netherite armor and Resistance IV for 3000 ticks keep the opponent
            // alive through the longest scenario's 2400 ticks.
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1024);
            player.setHealth(1024);
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
            player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
            player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.NETHERITE_LEGGINGS));
            player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.NETHERITE_BOOTS));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 3000, 3));
            player.getFoodData().setFoodLevel(19);
            player.getFoodData().setSaturation(0);

            boss = new AscendantHerobrine(HerobrineAscendant.HEROBRINE.get(), helper.getLevel());
            boss.setUUID(namedId("boss", seed));
            boss.setPos(helper.absoluteVec(new Vec3(16, 2.05, 21)));
            helper.getLevel().addFreshEntity(boss);
            // Only scripted scenarios force phase 2. The natural scenario keeps the boss's
            // ordinary state.
            if (!natural) boss.forcePhase(2);
            // Offsetting the boss's random seed by the scenario seed makes each scenario's random
            // choices repeat from run to run.
            boss.getRandom().setSeed(20261005L + seed);
            // A yaw of 180 faces negative z, toward the player.
            boss.setYRot(180);
            boss.setYHeadRot(180);
            boss.yBodyRot = 180;
            // The damage value, custom names and count of 3 mean that any restore that rebuilds or
            // edits a stack fails sameStack.
            main = new ItemStack(Items.DIAMOND_SWORD);
            main.setDamageValue(11);
            main.set(DataComponents.CUSTOM_NAME, Component.literal("Pursuit original sword"));
            off = new ItemStack(Items.BLAZE_ROD, 3);
            off.set(DataComponents.CUSTOM_NAME, Component.literal("Pursuit original offhand"));
            mainCopy = main.copy();
            offCopy = off.copy();
            boss.setItemSlot(EquipmentSlot.MAINHAND, main);
            boss.setItemSlot(EquipmentSlot.OFFHAND, off);
            // Only the natural scenario sets a target. Scripted scenarios name the target through
            // forcePursuit.
            if (natural) boss.setTarget(player);
        }

        /**
         * Returns true on every call after admission. Before that, it forces the pursuit once both
         * actors are on the ground and fails if that takes 25 ticks or more from creation.
         */
        boolean start(GameTestHelper helper, String style) {
            if (startedAt >= 0) return true;
            if (player.onGround() && boss.onGround()) {
                // A refused forcePursuit fails the scenario immediately.
                helper.assertTrue(boss.brain().forcePursuit(player, style),
                        "Clear grounded arena must admit pursuit " + style);
                startedAt = helper.getTick();
                return true;
            }
            helper.assertTrue(helper.getTick() - createdAt < 25,
                    "Pursuit actors must physically land before admission");
            return false;
        }

        /**
         * When drive is set, overwrites the player's horizontal velocity with the input and keeps
         * its vertical velocity. This is skipped while a hook is reeling or while the combat
         * engine reports the player reacting, so neither is overridden. The player then always
         * runs one full tick.
         */
        void physics(Vec3 input, boolean drive) {
            boolean reeling = boss.brain().isPursuitActive()
                    && boss.brain().getPursuitStage().equals("HOOK_PULL");
            if (drive && !reeling && !CombatEngine.get(player).reacting()) {
                player.setDeltaMovement(input.x, player.getDeltaMovement().y, input.z);
            }
            player.doTick();
        }

        /**
         * Records every projectile the boss owns within 64 blocks of it. Entities seen earlier
         * stay in the map.
         */
        void observeFlights() {
            helper.getLevel().getEntitiesOfClass(Projectile.class,
                            boss.getBoundingBox().inflate(64), p -> p.getOwner() == boss)
                    .forEach(p -> flights.putIfAbsent(p.getUUID(), p));
        }

        /**
         * Builds a wall 28 blocks wide and seven blocks tall, from relative y 2 to 8, across the
         * arena at the given relative z. It goes through put, so cleanup can remove it.
         */
        void wall(GameTestHelper helper, int relativeZ) {
            for (int x = 2; x <= 29; x++) {
                for (int y = 2; y <= 8; y++) {
                    put(helper.absolutePos(new BlockPos(x, y, relativeZ)), Blocks.STONE.defaultBlockState());
                }
            }
        }

        void put(BlockPos position, BlockState state) {
            changedBlocks.putIfAbsent(position, helper.getLevel().getBlockState(position));
            // Flag 2 sends the change to clients without triggering neighbor updates.
            helper.getLevel().setBlock(position, state, 2);
        }

        /**
         * Both hands must hold the same stack objects the fixture gave the boss, and those stacks
         * must still match their snapshots.
         */
        void assertRestored(GameTestHelper helper) {
            helper.assertTrue(boss.getMainHandItem() == main && boss.getOffhandItem() == off
                            && sameStack(main, mainCopy) && sameStack(off, offCopy),
                    "Every pursuit exit must restore the original stack references, damage, counts and custom components in both hands");
        }

        void assertNoFlights(GameTestHelper helper) {
            // Every recorded projectile must be removed, and a fresh search within 64 blocks must
            // find no live hook or pearl owned by the boss.
            helper.assertTrue(flights.values().stream().allMatch(Entity::isRemoved)
                            && helper.getLevel().getEntitiesOfClass(Projectile.class,
                                    boss.getBoundingBox().inflate(64),
                                    p -> p.getOwner() == boss
                                            && (p instanceof PursuitHook || p instanceof AssaultPearl))
                            .isEmpty(),
                    "Terminated pursuit must leave no live owned hook or pearl");
        }

        /**
         * Logs the player out, discards it, dismisses the boss, then writes back every recorded
         * original block state.
         */
        void cleanup() {
            CommandDefiance.logout(player.getUUID());
            player.discard();
            boss.dismiss();
            changedBlocks.forEach((at, state) -> helper.getLevel().setBlock(at, state, 2));
        }
    }

    /**
     * Damage and custom names are data components, so this checks count, item and every component
     * at once.
     */
    private static boolean sameStack(ItemStack actual, ItemStack expected) {
        return actual.getCount() == expected.getCount()
                && ItemStack.isSameItemSameComponents(actual, expected);
    }

    /**
     * Builds a name-based UUID from the role and seed, so the same inputs always give the same id.
     * For example, ("boss", 4) hashes the string "herobrine-pursuit-boss-4".
     */
    private static UUID namedId(String role, int seed) {
        return UUID.nameUUIDFromBytes(("herobrine-pursuit-" + role + "-" + seed)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A real ServerPlayer in survival mode, so it moves and takes damage through ordinary player
     * code.
     */
    private static final class TestPlayer extends ServerPlayer {
        TestPlayer(ServerLevel level, UUID id) {
            super(level.getServer(), level, new GameProfile(id, "ha-pursuit-test"),
                    ClientInformation.createDefault());
            // Borrow a fake player's packet listener so this player needs no real network connection.
            connection = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ha-pursuit-link"))
                    .connection;
        }

        /**
         * Reports itself as a fake player to any code that checks.
         */
        @Override
        public boolean isFakePlayer() {
            return true;
        }
    }
}
