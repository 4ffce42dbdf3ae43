package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.AssaultPearl;
import dev.ascendant.herobrine.entity.RiftBlade;
import dev.ascendant.herobrine.server.CommandDefiance;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.slf4j.Logger;

/**
 * Template names are used without a class-name prefix, so every test here loads the shared "empty"
 * structure from the mod namespace.
 */
@PrefixGameTestTemplate(false)
public final class HerobrineGameTests {
    private static final Logger TIMELINE = LogUtils.getLogger();

    /**
     * A real ServerPlayer, not a FakePlayer, so the observer has normal player physics and can
     * take damage. isFakePlayer still reports true.
     */
    private static final class TestPlayer extends ServerPlayer {
        private TestPlayer(ServerLevel level) { this(level, UUID.randomUUID()); }
        private TestPlayer(ServerLevel level, UUID id) {
            super(level.getServer(), level, new GameProfile(id, "ha-core-test"), ClientInformation.createDefault());
            // Borrows the packet connection of a throwaway FakePlayer with its own random UUID, so
            // sends from this player have a target without a network client.
            connection = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ha-core-link")).connection;
        }
        @Override public boolean isFakePlayer() { return true; }
    }

    /**
     * Shared body for the pearl cancellation cases. A phase change or a newly obstructed arrival
     * point cuts the assault short while the pearls are airborne. The boss must then keep its
     * original offhand stack and never warp or embed itself, and every pearl must be removed.
     */
    private static void pearlAbort(GameTestHelper helper, boolean phaseChange) {
        pearlArena(helper);
        TestPlayer player = physicalPlayer(helper, new Vec3(12, 2, 10), 0);
        equipObserverArmor(player);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2.05, 14.5));
        // Gravity on and not grounded, so the boss falls and really lands before the assault is
        // forced.
        boss.setNoGravity(false);
        boss.setOnGround(false);
        boss.forcePhase(2);
        // This exact instance is later compared by identity, so a copy or a replacement stack
        // fails the test.
        ItemStack originalOffhand = new ItemStack(Items.TORCH);
        boss.setItemSlot(EquipmentSlot.OFFHAND, originalOffhand);

        Map<UUID, AssaultPearl> observed = new LinkedHashMap<>();
        // Single-element arrays, because the tick lambda can only capture effectively final
        // locals. -1 means "not yet".
        long[] started = {-1}, invalidated = {-1}, finished = {-1};
        helper.onEachTick(() -> {
            // Ticked by hand every tick so the observer moves and lands under physics during the
            // test.
            player.doTick();
            long now = helper.getLevel().getGameTime();
            if (started[0] < 0) {
                // The assault starts only once both actors stand on the ground. Landing has to
                // happen within the first 15 ticks.
                if (player.onGround() && boss.onGround()) {
                    helper.assertTrue(boss.forcePearlAssault(player), "The initial arrival plan must really be valid");
                    started[0] = now;
                }
                else helper.assertTrue(helper.getTick() < 15, "Both actors must land before the cancellation scenario");
                return;
            }
            observePearls(helper, boss, observed);
            // Waits until all three pearls of the single release have been seen, then invalidates
            // exactly once.
            if (invalidated[0] < 0 && observed.size() == 3) {
                helper.assertTrue(boss.getPearlCastCount() == 1 && boss.getPearlWarpCount() == 0,
                        "Invalidate actual airborne pearls after the one release, before the first arrival");
                helper.assertTrue(observed.values().stream().noneMatch(AssaultPearl::isLanded),
                        "The invalidation must happen during flight");
                invalidated[0] = now;
                if (phaseChange) boss.forcePhase(1);
                else for (AssaultPearl pearl : observed.values()) {
                    BlockPos at = BlockPos.containing(pearl.anchor());
                    for (int y = 0; y < 3; y++) helper.getLevel().setBlockAndUpdate(at.above(y), Blocks.STONE.defaultBlockState());
                }
            }
            // These invariants are checked on every tick after invalidation, not only at the end.
            if (invalidated[0] >= 0) {
                helper.assertTrue(boss.getOffhandItem() == originalOffhand && originalOffhand.getCount() == 1,
                        "Cancelling the assault must restore the exact original offhand item");
                helper.assertTrue(boss.getPearlWarpCount() == 0 && observed.values().stream().noneMatch(AssaultPearl::isConsumed),
                        "An invalid arrival cannot consume a pearl or move the boss");
                helper.assertTrue(helper.getLevel().noCollision(boss),
                        "Cancellation must not put the boss inside the new obstruction");
                // Records the first tick the assault reports inactive. The 8 further ticks show
                // that no removed pearl comes back or warps late.
                if (!boss.isPearlAssaultActive() && finished[0] < 0) finished[0] = now;
                if (finished[0] >= 0 && now - finished[0] >= 8) {
                    helper.assertTrue(observed.values().stream().allMatch(Entity::isRemoved),
                            "Cancelled flying pearls must be removed and stay unable to teleport later");
                    finish(helper, boss, player);
                    return;
                }
            }
            // Time budget from the start: 65 ticks for the phase change case and 125 for the
            // obstruction case.
            helper.assertTrue(now - started[0] < (phaseChange ? 65 : 125),
                    "Cancellation must finish: phase=" + phaseChange + " launched=" + observed.size()
                    + " invalidated=" + invalidated[0] + " active=" + boss.isPearlAssaultActive());
        });
    }

    /**
     * putIfAbsent keeps the first instance per UUID, so a pearl stays tracked after removal takes
     * it out of the world query. Only pearls owned by this boss within 16 blocks are collected.
     */
    private static void observePearls(GameTestHelper helper, AscendantHerobrine boss, Map<UUID, AssaultPearl> observed) {
        for (AssaultPearl pearl : helper.getLevel().getEntitiesOfClass(AssaultPearl.class,
                boss.getBoundingBox().inflate(16), candidate -> candidate.getOwner() == boss))
            observed.putIfAbsent(pearl.getUUID(), pearl);
    }

    /**
     * Clears x 8..16, z 5..16, y 2..16 to air before the floor is laid, so the arena starts free
     * of leftover blocks.
     */
    private static void pearlArena(GameTestHelper helper) {
        for (int x = 8; x <= 16; x++) {
            for (int z = 5; z <= 16; z++) for (int y = 2; y <= 16; y++) helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
        }
        arenaFloor(helper);
    }

    /**
     * Full netherite keeps the observer alive through the boss attacks, which the rift test
     * asserts.
     */
    private static void equipObserverArmor(TestPlayer player) {
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.NETHERITE_LEGGINGS));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.NETHERITE_BOOTS));
    }

    /**
     * Follows one full rift phrase on real entities. The eight moves must appear in this order,
     * each once. Both hands are used, two pearls warp out and back, and the boss ends at the saved
     * release origin with its original equipment.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 320, batch = "world_rift_phrase")
    public static void rift_phrase_uses_real_flights_both_hands_and_returns_to_its_release_origin(GameTestHelper helper) {
        RiftFixture f = new RiftFixture(helper);
        String[] phrase = {"hb_rift_heavy_1", "hb_rift_heavy_2", "hb_rift_throw", "hb_rift_draw",
                "hb_rift_mark", "hb_rift_catch", "hb_rift_iai", "hb_rift_recover"};
        int[] lastMove = {-1};
        long[] recoveryAt = {-1};
        float[] drawHealth = {0};
        Vec3[] releaseOrigin = {null};
        boolean[] leftHit = {false}, sawSimultaneousFlight = {false}, sawOriginalCatch = {false};
        Map<UUID, Projectile> flights = new LinkedHashMap<>();
        Set<UUID> rose = new HashSet<>(), fell = new HashSet<>();
        helper.onEachTick(() -> {
            f.player.doTick();
            if (!f.startWhenGrounded(helper)) return;
            AscendantHerobrine boss = f.boss;
            Combatant c = CombatEngine.get(boss);
            long now = helper.getLevel().getGameTime();
            observeRiftFlights(helper, boss, flights);
            for (Projectile flight : flights.values()) {
                // The ±0.001 band ignores tiny vertical jitter. Each pearl must appear in both
                // sets by the end.
                if (flight.getDeltaMovement().y > 0.001) rose.add(flight.getUUID());
                if (flight.getDeltaMovement().y < -0.001) fell.add(flight.getUUID());
            }
            String move = c.move == null ? "idle" : c.move.id;
            // A move counts only when it first appears, so a move lasting several ticks does not
            // trip the order check.
            for (int i = 0; i < phrase.length; i++) if (phrase[i].equals(move) && i != lastMove[0]) {
                helper.assertTrue(i == lastMove[0] + 1, "The authored rift steps must occur once in order: "
                        + lastMove[0] + " -> " + move + " stage=" + boss.getRiftStage());
                lastMove[0] = i;
                // Health at the start of the draw is the baseline for detecting the left-hand hit.
                if (i == 3) drawHealth[0] = f.player.getHealth();
                // Start time of the recovery move, with c.tick taken as ticks into the move. For
                // example, now=500 and tick=2 give 498, and the phrase may not end before 518.
                if (i == 7) recoveryAt[0] = now - c.tick;
                TIMELINE.info("[rift world] t={} move={} stage={} throw={} catch={} warps={} health={} boss={} player={}",
                        now - f.startedAt, move, boss.getRiftStage(), boss.getRiftThrowCount(), boss.getRiftCatchCount(),
                        boss.getRiftWarpCount(), f.player.getHealth(), boss.position(), f.player.position());
            }
            if (move.equals("hb_rift_draw")) {
                // Checked from one tick before the hit window opens, so the spare sword is in the
                // offhand before any damage can land.
                if (c.tick >= c.move.hitFrom - 1) {
                    helper.assertTrue(!c.move.rightSide && boss.getOffhandItem().is(Items.DIAMOND_SWORD)
                            && boss.getMainHandItem().isEmpty(), "The left draw must actually use the spare offhand sword while the original is airborne");
                }
                leftHit[0] |= f.player.getHealth() < drawHealth[0] && c.hitIds.contains(f.player.getId());
            }
            long pearlCount = flights.values().stream().filter(p -> p instanceof AssaultPearl).count();
            // Anything tracked that is not a pearl counts as a blade.
            long bladeCount = flights.size() - pearlCount;
            // Runs once, on the first tick the throw count reaches 1.
            if (!sawSimultaneousFlight[0] && boss.getRiftThrowCount() == 1) {
                helper.assertTrue(pearlCount == 1 && bladeCount == 1, "The first release must create one real sword and one real pearl in the same world tick");
                for (Projectile blade : flights.values()) if (!(blade instanceof AssaultPearl)) {
                    helper.assertTrue(blade instanceof RiftBlade && blade instanceof ItemSupplier supplier
                            && sameStack(supplier.getItem(), f.expectedMain),
                            "The airborne blade must carry the original sword's item and components");
                }
                releaseOrigin[0] = boss.getRiftOrigin();
                // A squared distance under 0.01 means within 0.1 blocks of the boss.
                helper.assertTrue(releaseOrigin[0] != null && releaseOrigin[0].distanceToSqr(boss.position()) < 0.01,
                        "The return origin must be the boss's actual first-release position");
                sawSimultaneousFlight[0] = true;
            }
            helper.assertTrue(bladeCount <= 1 && pearlCount <= 2 && boss.getRiftThrowCount() <= 1
                    && boss.getRiftReturnThrowCount() <= 1 && boss.getRiftCatchCount() <= 1,
                    "The finite phrase must never replay a release or sword catch");
            long consumed = flights.values().stream().filter(p -> p instanceof AssaultPearl pearl && pearl.isConsumed()).count();
            // Each warp must match a separate consumed pearl, so one pearl can never grant two
            // warps.
            helper.assertTrue(boss.getRiftWarpCount() == consumed,
                    "Every rift warp must consume a different physical landed pearl: warps=" + boss.getRiftWarpCount()
                    + " consumed=" + consumed);
            if (boss.getRiftCatchCount() == 1 && !sawOriginalCatch[0]) {
                // Identity check: the main hand must hold the very original stack, and only after
                // the blade entity is removed and marked received.
                helper.assertTrue(boss.getMainHandItem() == f.main && flights.values().stream()
                        .filter(p -> p instanceof RiftBlade).allMatch(p -> p.isRemoved() && ((RiftBlade) p).isReceived()),
                        "The right hand must receive the original stack only after removing its airborne sword");
                sawOriginalCatch[0] = true;
            }
            helper.assertTrue(f.player.isAlive(), "The naturally moving armored observer must survive the phrase: "
                    + move + " warps=" + boss.getRiftWarpCount());
            // The end of the sword phrase triggers the final audit of everything observed.
            if (!boss.isRiftSwordActive()) {
                helper.assertTrue(lastMove[0] == 7 && leftHit[0] && sawSimultaneousFlight[0] && sawOriginalCatch[0],
                        "The complete phrase needs both pressure cuts, a real left hit, the catch and both finish steps: last="
                        + lastMove[0] + " leftHit=" + leftHit[0] + " stage=" + boss.getRiftStage());
                helper.assertTrue(pearlCount == 2 && bladeCount == 1 && boss.getRiftWarpCount() == 2
                        && boss.getRiftReturnThrowCount() == 1, "The two distinct pearls must deliver exactly the outward and return warps");
                for (Projectile flight : flights.values()) if (flight instanceof AssaultPearl pearl) {
                    helper.assertTrue(rose.contains(pearl.getUUID()) && fell.contains(pearl.getUUID()) && pearl.isConsumed(),
                            "Both pearls must physically rise, fall and be consumed once");
                }
                // A squared distance under 0.0001 means the anchor lies within 0.01 blocks of the
                // saved origin.
                helper.assertTrue(flights.values().stream().filter(p -> p instanceof AssaultPearl).map(p -> ((AssaultPearl) p).anchor())
                        .anyMatch(p -> p.distanceToSqr(releaseOrigin[0]) < 0.0001),
                        "The return pearl must target the position saved at the first release");
                helper.assertTrue(recoveryAt[0] >= 0 && now - recoveryAt[0] >= 20,
                        "The final recovery must last twenty real world ticks");
                f.assertOriginalEquipment(helper);
                helper.assertTrue(flights.values().stream().allMatch(Entity::isRemoved), "The completed phrase must leave no live projectile");
                finish(helper, boss, f.player);
            }
        });
    }

    /**
     * After the outward warp, the saved origin is blocked while the return pearl is still in
     * flight. The return must then be refused and the boss must not end up inside the new blocks.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 300, batch = "world_rift_obstruction")
    public static void rift_return_rechecks_the_saved_origin_after_the_pearl_is_thrown(GameTestHelper helper) {
        RiftFixture f = new RiftFixture(helper);
        Map<UUID, Projectile> flights = new LinkedHashMap<>();
        long[] obstructedAt = {-1}, endedAt = {-1};
        helper.onEachTick(() -> {
            f.player.doTick();
            if (!f.startWhenGrounded(helper)) return;
            observeRiftFlights(helper, f.boss, flights);
            long now = helper.getLevel().getGameTime();
            if (obstructedAt[0] < 0 && f.boss.getRiftReturnThrowCount() == 1) {
                helper.assertTrue(f.boss.getRiftWarpCount() == 1, "Block the saved origin only after the real outward warp");
                AssaultPearl returning = (AssaultPearl) flights.values().stream()
                        .filter(p -> p instanceof AssaultPearl pearl
                                && pearl.anchor().distanceToSqr(f.boss.getRiftOrigin()) < 0.0001)
                        .map(p -> (AssaultPearl) p).findFirst().orElse(null);
                helper.assertTrue(returning != null && !returning.isLanded() && !returning.isConsumed(),
                        "The obstruction must be introduced after the return pearl physically exists, during its flight");
                BlockPos origin = BlockPos.containing(f.boss.getRiftOrigin());
                for (int y = 0; y < 3; y++) helper.getLevel().setBlockAndUpdate(origin.above(y), Blocks.STONE.defaultBlockState());
                obstructedAt[0] = now;
            }
            if (obstructedAt[0] >= 0) {
                helper.assertTrue(f.boss.getRiftWarpCount() == 1, "A newly obstructed original position must never grant the return warp");
                helper.assertTrue(helper.getLevel().noCollision(f.boss), "Cancelling the return must not embed the boss in the new blocks");
                if (!f.boss.isRiftSwordActive() && endedAt[0] < 0) endedAt[0] = now;
                if (endedAt[0] >= 0 && now - endedAt[0] >= 8) {
                    f.assertOriginalEquipment(helper);
                    // Exactly three flights, one blade and two pearls, must all be gone. Only the
                    // outward pearl may be consumed.
                    helper.assertTrue(flights.size() == 3 && flights.values().stream().allMatch(Entity::isRemoved),
                            "The cancelled return must clear its real sword and both pearls permanently");
                    helper.assertTrue(flights.values().stream().filter(p -> p instanceof AssaultPearl pearl && pearl.isConsumed()).count() == 1,
                            "The unsafe return pearl must remain unconsumed");
                    finish(helper, f.boss, f.player);
                }
            } else if (!f.boss.isRiftSwordActive()) helper.assertTrue(false, "The phrase ended before the real return pearl was thrown: stage="
                    + f.boss.getRiftStage() + " warps=" + f.boss.getRiftWarpCount());
        });
    }

    /**
     * Runs the four interruption boundaries in sequence inside one test, with a fresh fixture for
     * each.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 500, batch = "world_rift_equipment")
    public static void rift_temporary_equipment_survives_save_and_all_encounter_boundaries(GameTestHelper helper) {
        RiftFixture[] current = {new RiftFixture(helper)};
        String[] boundaries = {"target death", "boss death", "phase change", "dismiss"};
        int[] boundary = {0};
        long[] interruptedAt = {-1};
        Map<UUID, Projectile> flights = new LinkedHashMap<>();
        helper.onEachTick(() -> {
            RiftFixture f = current[0];
            f.player.doTick();
            if (!f.startWhenGrounded(helper)) return;
            observeRiftFlights(helper, f.boss, flights);
            Combatant c = CombatEngine.get(f.boss);
            long now = helper.getLevel().getGameTime();
            // Interrupts from the fourth tick of the left draw, when the original sword and first
            // pearl are airborne and the spare sword is in hand.
            if (interruptedAt[0] < 0 && c.move != null && c.move.id.equals("hb_rift_draw") && c.tick >= 4) {
                helper.assertTrue(f.boss.getRiftThrowCount() == 1 && f.boss.getRiftCatchCount() == 0
                        && f.boss.getRiftWarpCount() == 0 && flights.size() == 2,
                        "Interrupt while the original sword and first pearl are really airborne");
                ItemStack visibleMain = f.boss.getMainHandItem(), visibleOffhand = f.boss.getOffhandItem();
                helper.assertTrue(visibleMain.isEmpty() && visibleOffhand.is(Items.DIAMOND_SWORD),
                        "The save must occur after the spare sword replaces the original offhand");
                // Save and reload into a detached entity. The reloaded boss must show the original
                // items and no active phrase, and the live boss must keep its hands unchanged.
                CompoundTag saved = f.boss.saveWithoutId(new CompoundTag());
                AscendantHerobrine reloaded = new AscendantHerobrine(HerobrineAscendant.HEROBRINE.get(), helper.getLevel());
                reloaded.load(saved);
                helper.assertTrue(sameStack(reloaded.getMainHandItem(), f.expectedMain)
                        && sameStack(reloaded.getOffhandItem(), f.expectedOffhand) && !reloaded.isRiftSwordActive(),
                        "Native NBT load must restore both original items and components, without persisting the transient phrase");
                helper.assertTrue(f.boss.getMainHandItem() == visibleMain && f.boss.getOffhandItem() == visibleOffhand,
                        "Saving must not mutate the ongoing hand arrangement");
                interruptedAt[0] = now;
                switch (boundary[0]) {
                    case 0 -> f.player.setHealth(0);
                    case 1 -> f.boss.kill();
                    case 2 -> f.boss.forcePhase(1);
                    case 3 -> f.boss.dismiss();
                    default -> throw new IllegalStateException("Unknown boundary");
                }
            }
            // Three ticks after the boundary, the phrase must have aborted.
            if (interruptedAt[0] >= 0 && now - interruptedAt[0] >= 3) {
                helper.assertTrue(!f.boss.isRiftSwordActive() && f.boss.getRiftWarpCount() == 0,
                        boundaries[boundary[0]] + " must abort the transient phrase before any late warp");
                helper.assertTrue(flights.values().stream().allMatch(Entity::isRemoved),
                        boundaries[boundary[0]] + " must remove both original flights");
                // The phase change case expects the phase-one pickaxe in the main hand, while the
                // original sword stack stays intact.
                if (boundary[0] == 2) {
                    helper.assertTrue(f.boss.getMainHandItem().is(Items.DIAMOND_PICKAXE)
                            && f.boss.getOffhandItem() == f.offhand && sameStack(f.offhand, f.expectedOffhand),
                            "Phase change must deliberately equip the phase-one pickaxe after restoring the original offhand");
                    helper.assertTrue(sameStack(f.main, f.expectedMain), "The old original sword must not be consumed or rewritten");
                }
                else f.assertOriginalEquipment(helper);
                // After eight ticks, tears down the player and boss before the next boundary, so
                // no state carries over.
                if (now - interruptedAt[0] >= 8) {
                    CommandDefiance.logout(f.player.getUUID());
                    f.player.discard();
                    f.boss.dismiss();
                    // The test succeeds only after the last boundary has passed.
                    if (++boundary[0] == boundaries.length) { helper.succeed(); return; }
                    current[0] = new RiftFixture(helper);
                    interruptedAt[0] = -1;
                    flights.clear();
                }
            } else if (interruptedAt[0] < 0 && !f.boss.isRiftSwordActive()) helper.assertTrue(false,
                    "The equipment scenario never reached the actual left draw: " + f.boss.getRiftStage());
        });
    }
}
