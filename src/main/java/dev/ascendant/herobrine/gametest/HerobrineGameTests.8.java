package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.combat.CombatRegistry;
import dev.ascendant.herobrine.combat.ReturningBlade;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.AssaultPearl;
import dev.ascendant.herobrine.item.SwordThrow;
import dev.ascendant.herobrine.server.CommandDefiance;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.slf4j.Logger;

/**
 * Templates are looked up without the class-name prefix, so "empty" resolves directly in the
 * herobrine_ascendant namespace.
 */
@PrefixGameTestTemplate(false)
public final class HerobrineGameTests {
    /**
     * Boundaries reached after the held blade has entered his hand. They run
     * one after another inside a single test.
     */
    private enum CatchBoundary { TARGET_DEATH, BOSS_DEATH, PHASE_CHANGE, DISMISS }
    /**
     * Used only by the pearl phrase test, which logs each pearl when its flight state changes.
     */
    private static final Logger TIMELINE = LogUtils.getLogger();

    private static final class TestPlayer extends ServerPlayer {
        private TestPlayer(ServerLevel level) { this(level, UUID.randomUUID()); }
        /**
         * The player's connection comes from a FakePlayer, so calls that send packets to this
         * player have a handler while it still ticks as a real ServerPlayer.
         */
        private TestPlayer(ServerLevel level, UUID id) { super(level.getServer(), level, new GameProfile(id, "ha-core-test"), ClientInformation.createDefault()); connection = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ha-core-link")).connection; }
        @Override public boolean isFakePlayer() { return true; }
    }

    /**
     * Target-death, boss-death, phase-change and dismiss exits:
     * player throw → boss catch arrives in his hand → reservation release.
     * A vanilla sword with wear and a custom name is the input; the
     * travelling blade must show the same representation, and the exit
     * must leave that same object in the player's hand.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200, batch = "world_catch_lifecycle")
    public static void vanilla_sword_throw_is_reserved_and_released_at_every_encounter_boundary(GameTestHelper helper) {
        arenaFloor(helper);
        // Mutable state lives in a local class because the tick lambda can only capture
        // effectively final variables.
        class Trial {
            int boundary;
            long started;
            TestPlayer player;
            AscendantHerobrine boss;
            ReturningBlade blade;
            ItemStack original; ItemStack expected; boolean thrown; boolean ended; long heldAt = -1; long endedAt;
        }
        Trial trial = new Trial();
        helper.onEachTick(() -> {
            // A null player marks the start of a new boundary trial; the cleanup after each
            // boundary clears it again.
            if (trial.player == null) {
                trial.started = helper.getTick();
                trial.player = physicalPlayer(helper, new Vec3(12.0, 2.0, 9.0), 0.0F);
                // The rejected non-sword check is repeated for every boundary, and the blaze rod's
                // count of 3 shows that nothing was consumed.
                ItemStack invalid = new ItemStack(Items.BLAZE_ROD, 3);
                trial.player.setItemSlot(EquipmentSlot.MAINHAND, invalid);
                helper.assertFalse(SwordThrow.throwFrom(trial.player), "The vanilla throw input must reject a non-sword");
                helper.assertTrue(trial.player.getMainHandItem() == invalid && invalid.getCount() == 3
                        && !CombatRegistry.hasReservation(trial.player.getUUID()),
                    "A rejected non-sword throw must not consume or reserve its item");
                // Use the ordinary carried-weapon throw input, not the
                // reservation primitive directly.
                trial.original = new ItemStack(trial.boundary % 2 == 0 ? Items.DIAMOND_SWORD : Items.IRON_SWORD);
                // Wear and a custom name make the stack distinguishable from a fresh sword of the
                // same type.
                trial.original.setDamageValue(9);
                trial.original.set(DataComponents.CUSTOM_NAME, Component.literal("Vanilla throw original " + trial.boundary));
                // The copy is taken before the throw, so later comparisons show whether the
                // original was changed while it was reserved.
                trial.expected = trial.original.copy();
                trial.player.setItemSlot(EquipmentSlot.MAINHAND, trial.original);
            }
            // After TARGET_DEATH the player has zero health, and ticking stops so a dead player is
            // not simulated.
            if (trial.player.isAlive()) trial.player.doTick();
            // The player spawns at y 2.0 and must land before the boss spawns and the throw
            // starts.
            if (!trial.thrown && trial.player.onGround()) {
                trial.boss = boss(helper, new Vec3(12.0, 2.0, 14.5));
                // Phase 1 is forced so that PHASE_CHANGE to phase 2 is a real transition.
                trial.boss.forcePhase(1);
                trial.boss.setNoGravity(false);
                // His guard is the receiving stance for the catch.
                helper.assertTrue(trial.boss.beginMove(HerobrineMoves.GUARD, trial.player),
                    "The catcher starts a receiving stance");
                helper.assertTrue(SwordThrow.throwFrom(trial.player),
                    "The normal throw input must accept the equipped vanilla sword");
                // A second throw in the same tick must fail because the first throw's reservation
                // is still held.
                helper.assertFalse(SwordThrow.throwFrom(trial.player),
                    "A reserved vanilla sword cannot spawn a duplicate projectile");
                trial.thrown = true;
                helper.assertTrue(CombatRegistry.hasReservation(trial.player.getUUID()),
                    "The thrown inventory weapon is reserved");
                // A 12-block inflation covers the 5.5-block gap to the catcher with room to spare.
                List<ReturningBlade> blades = helper.getLevel().getEntitiesOfClass(ReturningBlade.class,
                    trial.player.getBoundingBox().inflate(12.0), b -> trial.player.getUUID().equals(b.getOwnerUUID()));
                helper.assertTrue(blades.size() == 1, "One throw must create one projectile");
                trial.blade = blades.getFirst();
                helper.assertTrue(sameStack(trial.blade.getItem(), trial.expected),
                    "The moving sword must show the same vanilla item, damage and custom name as its reserved inventory original");
            }

            // Game time is used for catch and end timing, while the per-trial budget uses helper
            // ticks.
            long now = helper.getLevel().getGameTime();
            // heldAt is recorded only on the first tick the blade is held, and stays -1 until
            // then.
            if (trial.blade != null && trial.blade.isHeld() && trial.heldAt < 0) {
                trial.heldAt = now;
                helper.assertTrue(trial.boss.getCaughtBlade() == trial.blade && trial.boss.getCatchCount() == 1,
                    "The travelling blade must really reach and enter his hand");
                helper.assertTrue(CombatRegistry.hasReservation(trial.player.getUUID()),
                    "Catching must retain the outstanding reservation");
            }
            // The boundary fires at least one tick after the catch, never in the tick the blade
            // entered his hand.
            if (!trial.ended && trial.heldAt >= 0 && now > trial.heldAt) {
                trial.ended = true; trial.endedAt = now;
                switch (CatchBoundary.values()[trial.boundary]) {
                    case TARGET_DEATH -> trial.player.setHealth(0.0F);
                    case BOSS_DEATH -> trial.boss.kill();
                    case PHASE_CHANGE -> trial.boss.forcePhase(2);
                    case DISMISS -> trial.boss.dismiss();
                }
            }
            // Checks run two ticks after the boundary. Every other tick falls under the 35-tick
            // budget, so the budget covers landing, throw, catch and those two ticks.
            if (trial.ended && now >= trial.endedAt + 2) {
                String boundary = CatchBoundary.values()[trial.boundary].name();
                helper.assertTrue(trial.blade.isRemoved(), boundary + " must remove the held visual projectile");
                helper.assertFalse(CombatRegistry.hasReservation(trial.player.getUUID()), boundary + " must release the weapon reservation");
                helper.assertTrue(trial.player.getMainHandItem() == trial.original
                        && sameStack(trial.original, trial.expected),
                    boundary + " must neither remove nor duplicate the original inventory stack");
                // Dismiss runs even after BOSS_DEATH and DISMISS, so every boundary ends with the
                // same cleanup before the next boss spawns.
                trial.boss.dismiss();
                CommandDefiance.logout(trial.player.getUUID());
                trial.player.discard();
                // After the fourth boundary (index 3) the counter reaches 4 and the test succeeds.
                if (++trial.boundary == CatchBoundary.values().length) {
                    helper.succeed();
                    return;
                }
                // started is not reset here; it is set again on the next tick when a new player is
                // created.
                trial.player = null; trial.boss = null; trial.blade = null; trial.thrown = false; trial.ended = false; trial.heldAt = -1;
            } else {
                // Each boundary must reach its catch within a fixed tick budget
                // measured from the start of its own trial.
                helper.assertTrue(helper.getTick() - trial.started < 35,
                    "No real catch before boundary " + CatchBoundary.values()[trial.boundary]
                        + ": thrown=" + trial.thrown + " heldAt=" + trial.heldAt + " removed="
                        + (trial.blade != null && trial.blade.isRemoved()));
            }
        });
    }

    /**
     * Throw, catch and throw-back, then a return swing with a separate weapon
     * reflects the blade into him. The original weapon must end up once in
     * the inventory and the reservation must be released.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 120, batch = "world_catch_reflect")
    public static void reflected_caught_blade_hits_him_instead_of_being_caught_again(GameTestHelper helper) {
        arenaFloor(helper);
        TestPlayer player = physicalPlayer(helper, new Vec3(12.0, 2.0, 9.0), 0.0F);
        ItemStack original = new ItemStack(Items.IRON_SWORD);
        player.setItemSlot(EquipmentSlot.MAINHAND, original);
        // One-element arrays give the tick lambda mutable state without a holder class.
        AscendantHerobrine[] catcher = {null};
        ReturningBlade[] projectile = {null};
        boolean[] caught = {false}; boolean[] changedWeapon = {false}; boolean[] swung = {false}; boolean[] reflected = {false};
        float health = player.getHealth(); float[] bossHealth = {0.0F};
        helper.onEachTick(() -> {
            if (catcher[0] == null) {
                player.doTick();
                if (!player.onGround()) {
                    // The thrower spawns at y 2.0 and has 15 ticks to land.
                    helper.assertTrue(helper.getTick() < 15,
                        "The thrower must physically land");
                    return;
                }
                AscendantHerobrine boss = boss(helper, new Vec3(12.0, 2.0, 14.5));
                boss.forcePhase(1);
                boss.setNoGravity(false);
                catcher[0] = boss;
                bossHealth[0] = boss.getHealth();
                boss.beginMove(HerobrineMoves.GUARD, player);
                // This test starts the flight with the reservation primitive directly, not with
                // the SwordThrow input.
                helper.assertTrue(ReturningBlade.throwPlayerWeapon(player, original),
                    "The initial player throw must start");
                List<ReturningBlade> blades = helper.getLevel().getEntitiesOfClass(ReturningBlade.class,
                    player.getBoundingBox().inflate(12.0), b -> player.getUUID().equals(b.getOwnerUUID()));
                helper.assertTrue(blades.size() == 1, "The initial throw creates exactly one blade");
                projectile[0] = blades.getFirst();
                return;
            }

            AscendantHerobrine boss = catcher[0]; ReturningBlade blade = projectile[0];
            // Keep the player facing the catcher.
            face(player, yawToward(player, boss));
            // This flag latches, because isHeld turns false again once he throws the blade back.
            caught[0] |= blade.isHeld();
            // Once the blade is held, move the original into slot 1 and hold
            // a different sword in the main hand.
            if (blade.isHeld() && !changedWeapon[0]) {
                // With the original in slot 1 and a stone sword in hand, the swing uses a separate
                // weapon. The final check expects the original to stay in slot 1 exactly once.
                player.getInventory().setItem(1, original);
                player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SWORD));
                changedWeapon[0] = true;
            }
            // Swing the separate weapon once the thrown-back blade comes within reach.
            if (caught[0] && !blade.isHeld() && !blade.isRemoved() && !swung[0] && blade.distanceTo(player) < 2.8F) {
                CombatEngine.playerSwing(player);
                swung[0] = true;
                helper.assertTrue(CombatEngine.get(player).attacking(),
                    "The separate weapon must start an actual return swing");
            }
            // The swing is queued before this tick, so the same tick can process it against the
            // incoming blade.
            player.doTick();
            // This flag latches, because the parry flag is checked again after the blade may
            // already be removed.
            reflected[0] |= blade.wasParried();
            if (reflected[0]) {
                helper.assertFalse(blade.isHeld(), "A reflected blade cannot return to a catching loop");
                // The catch count stays at 1, so the reflected blade was not caught a second time.
                helper.assertTrue(boss.getCatchCount() == 1, "He may catch this blade only before its reflection");
            }
            if (blade.isRemoved()) {
                helper.assertTrue(caught[0] && swung[0] && reflected[0],
                    "The projectile must complete throw, catch, throw-back and actual swing reflection");
                helper.assertTrue(boss.getCatchReleaseCount() == 1 && boss.getHealth() < bossHealth[0],
                    "The reflected flight must hit its thrower after exactly one release");
                // Player health must be exactly what it was before the throw, so the reflection
                // took no damage.
                helper.assertTrue(player.getHealth() == health,
                    "The timed projectile reflection must prevent its damage");
                helper.assertFalse(CombatRegistry.hasReservation(player.getUUID()),
                    "Returned projectile releases the original weapon");
                helper.assertTrue(player.getInventory().getItem(1) == original && original.getCount() == 1,
                    "The original weapon survives exactly once in the inventory");
                finish(helper, boss, player);
            } else if (helper.getTick() >= 100) {
                helper.assertTrue(false, "The real returning flight did not finish: caught=" + caught[0]
                    + " released=" + boss.getCatchReleaseCount() + " swung=" + swung[0]
                    + " reflected=" + reflected[0] + " bladeDistance=" + blade.distanceTo(player));
            }
        });
    }

    /**
     * One pearl phrase releases a single fan of three pearls; each must rise,
     * fall and be consumed by exactly one warp before the final recovery.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 340, batch = "world_pearl_phrase")
    public static void pearl_phrase_releases_three_real_flights_and_consumes_each_arrival_once(GameTestHelper helper) {
        pearlArena(helper);
        TestPlayer player = physicalPlayer(helper, new Vec3(12.0, 2.0, 10.0), 0.0F);
        equipObserverArmor(player);
        AscendantHerobrine boss = boss(helper, new Vec3(12.0, 2.05, 14.5));
        boss.setNoGravity(false);
        // Clearing onGround makes the landing check below wait for a real physical landing from y
        // 2.05.
        boss.setOnGround(false);
        boss.forcePhase(2);
        ItemStack originalOffhand = new ItemStack(Items.TORCH);
        // A torch in the offhand shows that this same stack comes back after the temporary pearl
        // is released.
        boss.setItemSlot(EquipmentSlot.OFFHAND, originalOffhand);
        Map<UUID, AssaultPearl> observed = new LinkedHashMap<>();
        // put returns the previous state, which is null on first sight, so every pearl is logged
        // once when seen and again on each change.
        Map<UUID, String> previousFlightState = new LinkedHashMap<>();
        Set<UUID> rose = new HashSet<>(); Set<UUID> fell = new HashSet<>(); Set<UUID> consumed = new HashSet<>();
        long[] started = {-1L}; long[] recoveryAt = {-1L}; int[] previousWarps = {0};
        helper.onEachTick(() -> {
            player.doTick();
            if (started[0] < 0) {
                if (player.onGround() && boss.onGround()) {
                    // Armor value 20 is required so the observer can survive the whole phrase.
                    helper.assertTrue(player.getArmorValue() == 20,
                        "The stationary observer wears actual survival armor");
                    helper.assertTrue(boss.forcePearlAssault(player),
                        "The open arena must admit a three-arrival assault");
                    started[0] = helper.getLevel().getGameTime();
                    return;
                }
                helper.assertTrue(helper.getTick() < 15, "Both actors must physically land before the assault");
                return;
            }

            long now = helper.getLevel().getGameTime();
            helper.assertTrue(player.isAlive(),
                "The armored observer must survive the complete phrase: health=" + player.getHealth()
                    + " warps=" + boss.getPearlWarpCount());
            observePearls(helper, boss, observed);
            for (AssaultPearl pearl : observed.values()) {
                helper.assertTrue(pearl.getAssaultId() != null, "Every real pearl belongs to one assault");
                // Consumed is tested before removed because a consumed pearl must also be removed
                // and landed.
                String state = pearl.isConsumed() ? "consumed"
                    : pearl.isRemoved() ? "removed" : pearl.isLanded() ? "landed" : "flying";
                // Log each pearl only when its flight state changes.
                if (!state.equals(previousFlightState.put(pearl.getUUID(), state))) {
                    TIMELINE.info("[pearl world] t={} id={} state={} pos={} velocity={} anchor={} warps={}",
                        now - started[0], pearl.getId(), state, pearl.position(), pearl.getDeltaMovement(),
                        pearl.anchor(), boss.getPearlWarpCount());
                }
                // The ±0.001 thresholds ignore near-zero vertical velocity, so only real rising
                // and falling is counted per pearl.
                if (pearl.getDeltaMovement().y > 0.001) rose.add(pearl.getUUID());
                if (pearl.getDeltaMovement().y < -0.001) fell.add(pearl.getUUID());
                if (pearl.isConsumed()) {
                    consumed.add(pearl.getUUID());
                    helper.assertTrue(pearl.isLanded() && pearl.isRemoved(),
                        "An arrival consumes a landed pearl permanently");
                }
            }
            // These caps are checked every tick, so a second cast or a fourth pearl fails as soon
            // as it appears.
            helper.assertTrue(boss.getPearlCastCount() <= 1 && boss.getPearlLaunchCount() <= 3 && observed.size() <= 3,
                "One phrase must never replay its release or create a second fan");
            if (boss.getPearlCastCount() == 1) {
                helper.assertTrue(boss.getOffhandItem() == originalOffhand && originalOffhand.getCount() == 1,
                    "Releasing the visible pearl must restore the original offhand stack without duplication");
            }
            // Each warp must match a distinct consumed pearl; the set blocks counting one pearl
            // twice.
            helper.assertTrue(boss.getPearlWarpCount() == consumed.size(),
                "Every warp needs a different consumed projectile: warps=" + boss.getPearlWarpCount()
                    + " uniqueConsumed=" + consumed.size());
            helper.assertTrue(boss.getPearlWarpCount() >= previousWarps[0],
                "Arrival counts cannot reset inside one phrase");
            previousWarps[0] = boss.getPearlWarpCount();
            // Only the first tick of PEARL_RECOVER is recorded, and the 20-tick recovery is
            // measured from it.
            if (CombatEngine.get(boss).move == HerobrineMoves.PEARL_RECOVER && recoveryAt[0] < 0) {
                recoveryAt[0] = now;
            }
            if (!boss.isPearlAssaultActive()) {
                helper.assertTrue(boss.getPearlCastCount() == 1 && boss.getPearlLaunchCount() == 3
                        && observed.size() == 3,
                    "A complete phrase releases exactly one fan of three distinct entities");
                helper.assertTrue(rose.size() == 3 && fell.size() == 3,
                    "All three pearls must actually rise and fall before use: rose=" + rose.size() + " fell="
                        + fell.size() + " warps=" + boss.getPearlWarpCount() + " consumed=" + consumed.size()
                        + " flights=" + previousFlightState);
                helper.assertTrue(consumed.size() == 3 && boss.getPearlWarpCount() == 3,
                    "The unobstructed arena must complete all three independent arrivals");
                helper.assertTrue(recoveryAt[0] >= 0 && now - recoveryAt[0] >= 20,
                    "The final twenty-tick recovery must run before the phrase releases control");
                helper.assertTrue(observed.values().stream().allMatch(Entity::isRemoved),
                    "No spent pearl may remain alive");
                finish(helper, boss, player);
            } else if (now - started[0] >= 310) {
                helper.assertTrue(false, "The finite pearl phrase did not finish: launched=" + observed.size()
                    + " consumed=" + consumed.size() + " boss=" + CombatEngine.get(boss).move);
            }
        });
    }

    /**
     * Saving while the temporary pearl is visible in his offhand must store
     * the original offhand item, and the source cast must carry on unchanged.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 60, batch = "world_pearl_save")
    public static void saving_during_pearl_cast_preserves_the_original_offhand_on_reload(GameTestHelper helper) {
        pearlArena(helper);
        TestPlayer player = physicalPlayer(helper, new Vec3(12.0, 2.0, 10.0), 0.0F);
        AscendantHerobrine boss = boss(helper, new Vec3(12.0, 2.05, 14.5));
        boss.setNoGravity(false);
        boss.setOnGround(false);
        boss.forcePhase(2);
        ItemStack originalOffhand = new ItemStack(Items.SHIELD);
        originalOffhand.setDamageValue(7);
        originalOffhand.set(DataComponents.CUSTOM_NAME, Component.literal("Original offhand before the pearl cast"));
        ItemStack expected = originalOffhand.copy();
        boss.setItemSlot(EquipmentSlot.OFFHAND, originalOffhand);
        boolean[] started = {false}; boolean[] savedDuringCast = {false};
        helper.onEachTick(() -> {
            player.doTick();
            if (!started[0]) {
                if (player.onGround() && boss.onGround()) {
                    helper.assertTrue(boss.forcePearlAssault(player),
                        "The cast must begin through the real assault entry point");
                    started[0] = true;
                    return;
                }
                helper.assertTrue(helper.getTick() < 15,
                    "Both actors must naturally land before saving during the cast");
                return;
            }

            Combatant c = CombatEngine.get(boss);
            // Waiting 3 ticks into PEARL_CAST makes sure the pearl is already visible in the
            // offhand, and the cast count of 0 shows it has not been released yet.
            if (!savedDuringCast[0] && c.move == HerobrineMoves.PEARL_CAST && c.tick >= 3) {
                helper.assertTrue(boss.getPearlCastCount() == 0 && boss.getOffhandItem().is(Items.ENDER_PEARL),
                    "Save while the temporary pearl is actually visible, before the release event");
                ItemStack visiblePearl = boss.getOffhandItem();
                CompoundTag saved = boss.saveWithoutId(new CompoundTag());
                // The reloaded entity is never added to the level; it only reads back the saved
                // tag.
                AscendantHerobrine reloaded = new AscendantHerobrine(HerobrineAscendant.HEROBRINE.get(), helper.getLevel());
                reloaded.load(saved);
                helper.assertTrue(ItemStack.isSameItemSameComponents(reloaded.getOffhandItem(), expected)
                        && reloaded.getOffhandItem().getCount() == expected.getCount(),
                    "Reload must preserve the original offhand item, damage, custom name and count, not the temporary pearl");
                helper.assertTrue(!reloaded.isPearlAssaultActive() && reloaded.getPearlLaunchCount() == 0,
                    "Loading equipment must not restart the transient assault");
                // Identity, not equality: saving must not replace the source boss's visible pearl
                // stack.
                helper.assertTrue(boss.getOffhandItem() == visiblePearl && visiblePearl.is(Items.ENDER_PEARL),
                    "Serializing must leave the source boss's ongoing cast and visible item untouched");
                savedDuringCast[0] = true;
            }
            // This test has no explicit deadline; the 60-tick timeout bounds it.
            if (boss.getPearlCastCount() == 1) {
                helper.assertTrue(savedDuringCast[0], "The roundtrip must have happened before the real release");
                helper.assertTrue(boss.getPearlLaunchCount() == 3 && boss.getOffhandItem() == originalOffhand
                        && ItemStack.isSameItemSameComponents(originalOffhand, expected)
                        && originalOffhand.getCount() == expected.getCount(),
                    "The source cast must continue normally and restore the same unchanged original stack");
                finish(helper, boss, player);
            }
        });
    }

    /**
     * Obstacles that appear after the pearls are released must be rechecked
     * when each pearl arrives.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 150, batch = "world_pearl_obstruction")
    public static void pearl_arrival_rechecks_obstacles_created_after_release(GameTestHelper helper) {
        pearlAbort(helper, false);
    }

    /**
     * A phase change cancels pearls still in flight so that none of them
     * teleports him afterwards.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 100, batch = "world_pearl_phase")
    public static void phase_change_cancels_flying_pearls_without_a_late_teleport(GameTestHelper helper) {
        pearlAbort(helper, true);
    }

}
