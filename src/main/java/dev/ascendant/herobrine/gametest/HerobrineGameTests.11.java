package dev.ascendant.herobrine.gametest;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.core.Striker;
import dev.ascendant.herobrine.entity.ArsenalBlade;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Vector3f;

/**
 * Template names are used as written rather than prefixed with the class name.
 */
@PrefixGameTestTemplate(false)
public final class HerobrineGameTests {

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 700, batch = "world_storm_lifecycle")
    public static void storm_save_and_encounter_boundaries_leave_no_weapon_pool_or_equipment_leak(GameTestHelper h) {
        String[] names = { "target death", "invalid creative target", "boss death", "phase change", "dismiss" };
        // Single-element arrays hold per-tick state because the tick lambda can only capture
        // effectively final locals.
        StormFixture[] current = { new StormFixture(h) };
        int[] index = { 0 };
        long[] aborted = { -1L };
        Map<UUID, ArsenalBlade> observed = new LinkedHashMap<>();
        Map<UUID, Set<String>> histories = new LinkedHashMap<>();
        h.onEachTick(() -> {
            StormFixture fx = current[0];
            fx.player.doTick();
            if (!fx.startWhenGrounded(h, "ring")) return;
            observeStormBlades(h, fx, observed, histories);
            long tick = h.getLevel().getGameTime();
            // The abort fires once per fixture, on the first tick all twelve observed swords are
            // planted.
            if (aborted[0] < 0L && observed.size() == 12 && observed.values().stream()
                    .allMatch(blade -> blade.getBladeState() == ArsenalBlade.State.PLANTED)) {
                h.assertTrue(fx.boss.getMainHandItem().isEmpty(), "The original hand item must really be absent while all twelve swords are planted");
                ItemStack liveMain = fx.boss.getMainHandItem();
                ItemStack liveOffhand = fx.boss.getOffhandItem();
                // The saved tag is loaded into a fresh boss that is never added to the level, so
                // the live encounter is unaffected.
                CompoundTag saved = fx.boss.saveWithoutId(new CompoundTag());
                AscendantHerobrine loaded = new AscendantHerobrine(HerobrineAscendant.HEROBRINE.get(), h.getLevel());
                loaded.load(saved);
                h.assertTrue(sameStack(loaded.getMainHandItem(), fx.expectedMain)
                        && sameStack(loaded.getOffhandItem(), fx.expectedOffhand) && !loaded.isBladeStormActive(),
                        "A native NBT roundtrip must preserve original equipment and leave the transient arsenal inactive");
                // The reference comparisons prove saving left the same stack objects in the boss's
                // hands.
                h.assertTrue(fx.boss.getMainHandItem() == liveMain && fx.boss.getOffhandItem() == liveOffhand
                        && observed.values().stream().noneMatch(Entity::isRemoved),
                        "Saving must not mutate the live pool or restore a duplicate hand weapon into the active pattern");
                for (ArsenalBlade blade : observed.values()) {
                    ArsenalBlade restored = new ArsenalBlade(HerobrineAscendant.ARSENAL_BLADE.get(), h.getLevel());
                    restored.load(blade.saveWithoutId(new CompoundTag()));
                    // A restored blade has no live pattern, so it gets one tick to discard itself
                    // before the assertion.
                    restored.tick();
                    h.assertTrue(restored.isRemoved(), "Saved transient swords must not survive a reload without their live pattern");
                }
                aborted[0] = tick;
                // The case numbers must match the order of names, which labels each boundary in
                // the failure message.
                switch (index[0]) {
                    case 0 -> fx.player.setHealth(0.0f);
                    case 1 -> fx.player.setGameMode(GameType.CREATIVE);
                    case 2 -> fx.boss.kill();
                    case 3 -> fx.boss.forcePhase(1);
                    case 4 -> fx.boss.dismiss();
                    default -> throw new IllegalStateException("Unknown storm boundary");
                }
            }
            // Assertions start 3 ticks after the abort and repeat every tick until the fixture is
            // replaced at 8.
            if (aborted[0] >= 0L && tick - aborted[0] >= 3L) {
                h.assertTrue(!fx.boss.isBladeStormActive() && observed.values().stream().allMatch(Entity::isRemoved),
                        names[index[0]] + " must remove every original sword and stop the pattern");
                // Index 3 is the phase change, which leaves a pickaxe in the main hand instead of
                // the original sword.
                if (index[0] == 3) {
                    h.assertTrue(fx.boss.getMainHandItem().is(Items.DIAMOND_PICKAXE) && fx.boss.getOffhandItem() == fx.offhand
                            && sameStack(fx.offhand, fx.expectedOffhand),
                            "The explicit phase change equips its pickaxe after restoring the original offhand");
                    h.assertTrue(sameStack(fx.main, fx.expectedMain),
                            "Cancelling the arsenal must not consume or rewrite its old original sword");
                } else {
                    fx.assertOriginalEquipment(h);
                }
                if (tick - aborted[0] >= 8L) {
                    fx.clean();
                    // Pre-increment: success comes after all five boundaries have run.
                    if (++index[0] == names.length) { h.succeed(); return; }
                    current[0] = new StormFixture(h);
                    observed.clear();
                    histories.clear();
                    aborted[0] = -1L;
                }
            } else if (aborted[0] < 0L && !fx.boss.isBladeStormActive()) {
                h.assertTrue(false, "The lifecycle fixture must reach twelve physically planted swords before aborting");
            }
        });
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 320, batch = "world_storm_body_parry")
    public static void parrying_the_wielder_does_not_cancel_his_independent_swords(GameTestHelper h) {
        StormFixture fx = new StormFixture(h, 2.0);
        fx.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        Map<UUID, ArsenalBlade> observed = new LinkedHashMap<>();
        Map<UUID, Set<String>> histories = new LinkedHashMap<>();
        Move[] lastMove = { null };
        int[] lastBossTick = { -1 };
        int[] recallsAtParry = { -1 };
        boolean[] swung = { false };
        long[] parryTick = { -1L };
        float[] lastHealth = { fx.player.getHealth() };
        h.onEachTick(() -> {
            Combatant boss = CombatEngine.get(fx.boss);
            Combatant player = CombatEngine.get(fx.player);
            // The player is turned toward the boss every tick so the swing is aimed at him.
            fx.player.setYRot(yawToward(fx.player, fx.boss));
            fx.player.setYHeadRot(fx.player.getYRot());
            // A new move, or a move tick that ran backwards (the same move restarted), allows one
            // new swing.
            if (boss.move != lastMove[0] || boss.tick < lastBossTick[0]) swung[0] = false;
            // The player swings once per move, in the two ticks before hitFrom. With hitFrom 10
            // the swing falls on tick 8 or 9. Stance and unparryable attacks are skipped.
            if (parryTick[0] < 0L && boss.move != null && boss.move.kind == Move.Kind.ATTACK
                    && !boss.move.stance() && boss.move.parryable
                    && boss.tick >= boss.move.hitFrom - 2 && boss.tick < boss.move.hitFrom
                    && !swung[0]) {
                CombatEngine.playerSwing(fx.player);
                swung[0] = true;
            }
            lastMove[0] = boss.move;
            lastBossTick[0] = boss.tick;
            // The parry is checked both before and after the player's tick so an outcome recorded
            // on either side is caught. The guard keeps only the first parry and its recall count.
            if (parryTick[0] < 0L && player.lastOutcome == Combatant.Outcome.PARRIED
                    && player.lastOutcomeOther == fx.boss.getId()) {
                parryTick[0] = h.getLevel().getGameTime();
                recallsAtParry[0] = fx.boss.getBladeStormRecallCount();
            }
            fx.player.doTick();
            if (!fx.startWhenGrounded(h, "ring")) return;
            observeStormBlades(h, fx, observed, histories);
            // This is the same first-parry capture as above, covering an outcome that appears
            // after the player's tick.
            if (parryTick[0] < 0L && player.lastOutcome == Combatant.Outcome.PARRIED
                    && player.lastOutcomeOther == fx.boss.getId()) {
                parryTick[0] = h.getLevel().getGameTime();
                recallsAtParry[0] = fx.boss.getBladeStormRecallCount();
            }
            if (parryTick[0] >= 0L) {
                // From the parry onward, every tick must still show all twelve swords alive and
                // the storm running.
                h.assertTrue(fx.boss.isBladeStormActive() && observed.size() == 12
                                && observed.values().stream().noneMatch(Entity::isRemoved),
                        "A real body parry must preserve every independently moving sword");
                DamageSource source = fx.player.getLastDamageSource();
                // Damage only counts once the recall count has grown past its value at the parry.
                // This proves a sword attacked after the parry rather than during it.
                if (fx.player.getHealth() < lastHealth[0] && source != null
                        && source.getDirectEntity() instanceof ArsenalBlade blade
                        && fx.boss.getBladeStormRecallCount() > recallsAtParry[0]) {
                    h.assertTrue(observed.get(blade.getUUID()) == blade,
                            "Subsequent real damage must come from the same pool that survived the body parry");
                    finish(h, fx.boss, fx.player);
                    return;
                }
            }
            lastHealth[0] = fx.player.getHealth();
            // Ending the storm without the parry and later sword damage fails the test. The
            // message reports how far it got.
            if (!fx.boss.isBladeStormActive()) {
                h.assertTrue(false, "The scenario must earn an actual body parry and observe later sword damage before completion: parried="
                        + parryTick[0] + " recalls=" + fx.boss.getBladeStormRecallCount() + " player=" + player.lastOutcome);
            }
        });
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 220, batch = "world_gate_volley")
    public static void gate_volley_keeps_the_original_sword_and_releases_three_real_delayed_rows(GameTestHelper h) {
        StormFixture fx = new StormFixture(h);
        Map<UUID, ArsenalBlade> observed = new LinkedHashMap<>();
        Map<UUID, Vec3> waitingPositions = new LinkedHashMap<>();
        Map<UUID, Long> launchTicks = new LinkedHashMap<>();
        Map<Long, Integer> launchesPerTick = new LinkedHashMap<>();
        Set<UUID> planted = new HashSet<>();
        boolean[] readyPool = { false };
        boolean[] bladeDamage = { false };
        float[] lastHealth = { fx.player.getHealth() };
        h.onEachTick(() -> {
            fx.player.doTick();
            if (!fx.startWhenGrounded(h, "gate")) return;
            observeStablePool(h, fx.boss, observed);
            long tick = h.getLevel().getGameTime();
            // This preparation check runs once, on the first observed tick after the storm starts.
            if (!readyPool[0]) {
                h.assertTrue(observed.size() == 12 && observed.values().stream().filter(ArsenalBlade::isGate).count() == 11L,
                        "The gate preparation must contain eleven actual waiting swords and the held original");
                Map<Integer, Integer> rows = new TreeMap<>();
                for (ArsenalBlade blade : observed.values()) {
                    if (blade.isGate()) {
                        waitingPositions.put(blade.getUUID(), blade.position());
                        // Each gate row is keyed by its height above the boss in thousandths of a
                        // block, so 1.25 blocks becomes 1250. The TreeMap sorts keys from lowest
                        // to highest, so the list [4, 4, 3] means the two lower rows hold four
                        // blades each and the top row holds three.
                        rows.merge((int) Math.round((blade.getY() - fx.boss.getY()) * 1000.0), 1, Integer::sum);
                    }
                }
                h.assertTrue(rows.size() == 3 && new ArrayList<>(rows.values()).equals(List.of(4, 4, 3)),
                        "The eleven physical blades must occupy three distinct rows of four, four and three: " + rows);
                readyPool[0] = true;
            }
            if (fx.boss.isBladeStormActive()) {
                long held = observed.values().stream().filter(blade -> blade.getBladeState() == ArsenalBlade.State.HELD).count();
                h.assertTrue(held == 1L && fx.boss.getMainHandItem() == fx.main,
                        "Every volley must preserve exactly one held original sword");
                for (ArsenalBlade blade : observed.values()) {
                    if (blade.getBladeIndex() == 0) {
                        h.assertTrue(blade.getBladeState() == ArsenalBlade.State.HELD && blade.getLaunchCount() == 0,
                                "The original sword must stay in the hand throughout the gate attack");
                        continue;
                    }
                    if (blade.isGate()) {
                        // 1.0e-6 is a squared distance, so a waiting blade may drift at most 0.001
                        // blocks.
                        h.assertTrue(blade.position().distanceToSqr(waitingPositions.get(blade.getUUID())) < 1.0e-6,
                                "A waiting sword must retain its actual launch position while aiming");
                    }
                    // A launch is counted on the first tick its count turns positive.
                    // launchesPerTick is a LinkedHashMap, so its key order is chronological, and
                    // the check below relies on that.
                    if (blade.getLaunchCount() > 0 && !launchTicks.containsKey(blade.getUUID())) {
                        h.assertTrue(blade.getLaunchCount() == 1, "Each waiting object may be fired only once");
                        launchTicks.put(blade.getUUID(), tick);
                        launchesPerTick.merge(tick, 1, Integer::sum);
                    }
                    if (blade.getBladeState() == ArsenalBlade.State.PLANTED) {
                        h.assertTrue(blade.getWallHitCount() > 0, "A fired blade must reach PLANTED through a real block collision");
                        planted.add(blade.getUUID());
                    }
                }
            }
            // Any health loss during the gate must come from a fired blade, never the index-0
            // sword still in the hand.
            if (fx.player.getHealth() < lastHealth[0]) {
                DamageSource source = fx.player.getLastDamageSource();
                h.assertTrue(source != null && source.getDirectEntity() instanceof ArsenalBlade blade
                                && observed.get(blade.getUUID()) == blade && blade.getBladeIndex() != 0,
                        "Gate damage must be delivered by an actual fired object, not the held weapon or a body attack");
                bladeDamage[0] = true;
            }
            lastHealth[0] = fx.player.getHealth();
            // The player must survive the whole volley with no healing between ticks.
            h.assertTrue(fx.player.isAlive(), "The initially armored gate observer must survive without HP restoration");
            if (!fx.boss.isBladeStormActive()) {
                // Exactly three distinct tick keys must exist, firing four, four and three blades
                // in that order.
                h.assertTrue(launchTicks.size() == 11 && new ArrayList<>(launchesPerTick.values()).equals(List.of(4, 4, 3)),
                        "Three separate real release ticks must fire four, four and three of the original eleven swords: " + launchesPerTick);
                List<Long> launchTimes = new ArrayList<>(launchesPerTick.keySet());
                // The first release must come at least 12 ticks after the start, and each later
                // row exactly 3 ticks after the one before. A start at 100 with releases at 112,
                // 115 and 118 passes.
                h.assertTrue(launchTimes.get(0) - fx.startedAt >= 12
                                && launchTimes.get(1) - launchTimes.get(0) == 3
                                && launchTimes.get(2) - launchTimes.get(1) == 3,
                        "The prepared gates must wait, then release each distinct row exactly three world ticks apart");
                h.assertTrue(bladeDamage[0] && planted.size() == 11 && fx.boss.getBladeStormLaunchCount() == 11,
                        "Fired swords must deal actual damage and physically settle before cleanup: planted=" + planted.size());
                h.assertTrue(fx.boss.getBladeStormRecallCount() == 0 && observed.values().stream().allMatch(Entity::isRemoved),
                        "Gate completion must remove the original twelve objects without inventing a recall cycle");
                fx.assertOriginalEquipment(h);
                finish(h, fx.boss, fx.player);
            }
        });
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 600, batch = "world_field_pickup")
    public static void field_reaches_a_real_planted_sword_then_recalls_the_other_objects_and_restores_equipment(GameTestHelper h) {
        // Trial 0 lets the field finish normally. Trial 1 forces a phase change on the tick of the
        // pickup.
        int[] trial = { 0 };
        StormFixture[] current = { new StormFixture(h) };
        Map<UUID, ArsenalBlade> observed = new LinkedHashMap<>();
        Map<UUID, Vec3> pins = new LinkedHashMap<>();
        UUID[] picked = { null };
        Vec3[] previousBoss = { null };
        String[] previousStage = { "" };
        long[] aborted = { -1L };
        boolean[] recallDamage = { false };
        boolean[] approached = { false };
        float[] lastHealth = { current[0].player.getHealth() };
        h.onEachTick(() -> {
            StormFixture fx = current[0];
            fx.player.doTick();
            if (!fx.startWhenGrounded(h, "field")) return;
            observeStablePool(h, fx.boss, observed);
            Combatant combat = CombatEngine.get(fx.boss);
            String stage = fx.boss.getBladeStormStage();
            long tick = h.getLevel().getGameTime();
            if (stage.equals("FIELD_APPROACH")) approached[0] = true;
            // While approaching, and on the step into the pickup, the boss may move at most half a
            // block horizontally per tick.
            if (previousStage[0].equals("FIELD_APPROACH") && (stage.equals("FIELD_APPROACH") || stage.equals("FIELD_PICKUP"))) {
                h.assertTrue(fx.boss.position().subtract(previousBoss[0]).horizontalDistance() <= 0.50,
                        "Reaching the planted sword must use bounded physical steps, not a teleport");
            }
            previousBoss[0] = fx.boss.position();
            previousStage[0] = stage;
            for (ArsenalBlade blade : observed.values()) {
                if (blade.getBladeState() == ArsenalBlade.State.PLANTED) {
                    h.assertTrue(blade.getPlantCount() > 0 && blade.getWallHitCount() > 0,
                            "The field sword must actually strike terrain before it can be picked up");
                    // putIfAbsent keeps the first planted position. A later tick of the same blade
                    // therefore cannot move the pin that the pickup pose is measured against.
                    pins.putIfAbsent(blade.getUUID(), blade.position());
                }
                // The first pinned blade seen switching to HELD marks the pickup, and the break
                // after it keeps this to one blade per tick.
                if (picked[0] == null && pins.containsKey(blade.getUUID()) && blade.getBladeState() == ArsenalBlade.State.HELD) {
                    h.assertTrue(approached[0] && combat.move != null
                                    && combat.move.id.equals("hb_anime_field_pickup") && combat.tick >= 8,
                            "The same planted entity must reach HELD during the authored ground pickup");
                    // The authored pickup move is sampled at frame 8, and the weapon tip offset
                    // from the rig is added to the boss position. The result must land within 0.30
                    // blocks of where the blade first planted.
                    Vector3f local = Rig.striker(combat.move.sample(8.0f), Rig.HEROBRINE, Striker.WEAPON,
                            true, combat.facing, 1.0f).tip();
                    Vec3 tip = fx.boss.position().add(local.x, local.y, local.z);
                    h.assertTrue(tip.distanceTo(pins.get(blade.getUUID())) <= 0.30,
                            "The actual pickup pose must reach the previously planted sword before it changes ownership");
                    h.assertTrue(sameStack(fx.boss.getMainHandItem(), blade.getItem()) && fx.boss.getBladeStormCatchCount() == 1,
                            "The hand must display the picked object's real item/components exactly once");
                    picked[0] = blade.getUUID();
                    ItemStack visible = fx.boss.getMainHandItem();
                    CompoundTag saved = fx.boss.saveWithoutId(new CompoundTag());
                    AscendantHerobrine reloaded = new AscendantHerobrine(HerobrineAscendant.HEROBRINE.get(), h.getLevel());
                    reloaded.load(saved);
                    h.assertTrue(sameStack(reloaded.getMainHandItem(), fx.expectedMain)
                                    && sameStack(reloaded.getOffhandItem(), fx.expectedOffhand)
                                    && !reloaded.isBladeStormActive() && fx.boss.getMainHandItem() == visible,
                            "Saving after a physical pickup must preserve original persistent gear without changing the ongoing held item");
                    if (trial[0] == 1) {
                        aborted[0] = tick;
                        fx.boss.forcePhase(1);
                    }
                    break;
                }
            }
            if (fx.boss.isBladeStormActive() && picked[0] != null) {
                h.assertTrue(observed.values().stream().filter(blade -> blade.getBladeState() == ArsenalBlade.State.HELD).count() == 1L
                                && observed.get(picked[0]).getBladeState() == ArsenalBlade.State.HELD,
                        "Only the picked object becomes the held weapon while the other eleven remain independent");
            }
            if (fx.player.getHealth() < lastHealth[0]) {
                DamageSource source = fx.player.getLastDamageSource();
                if (picked[0] != null && source != null && source.getDirectEntity() instanceof ArsenalBlade blade
                        && observed.get(blade.getUUID()) == blade && !blade.getUUID().equals(picked[0])
                        && blade.getRecallCount() > 0) {
                    recallDamage[0] = true;
                }
            }
            lastHealth[0] = fx.player.getHealth();
            h.assertTrue(fx.player.isAlive(), "The initially armored field observer must survive without HP restoration");
            // Trial 0 is checked as soon as the storm ends. Trial 1 waits 3 ticks after the forced
            // phase change.
            if (!fx.boss.isBladeStormActive() && (trial[0] == 0 || tick - aborted[0] >= 3L)) {
                h.assertTrue(picked[0] != null && observed.size() == 12
                                && observed.values().stream().allMatch(Entity::isRemoved),
                        "Both normal completion and interruption must clear the same pool after an actual pickup");
                if (trial[0] == 0) {
                    // All twelve swords must plant and launch. Every one except the picked sword
                    // must come back as a recall.
                    h.assertTrue(pins.size() == 12 && fx.boss.getBladeStormLaunchCount() == 12
                                    && fx.boss.getBladeStormRecallCount() == 11 && recallDamage[0],
                            "The twelve planted objects must yield one held sword and eleven damaging recalls: pins="
                                    + pins.size() + " launches=" + fx.boss.getBladeStormLaunchCount()
                                    + " recalls=" + fx.boss.getBladeStormRecallCount());
                    fx.assertOriginalEquipment(h);
                } else {
                    h.assertTrue(fx.boss.getMainHandItem().is(Items.DIAMOND_PICKAXE) && fx.boss.getOffhandItem() == fx.offhand
                                    && sameStack(fx.main, fx.expectedMain) && sameStack(fx.offhand, fx.expectedOffhand),
                            "A phase change after pickup must preserve both original stacks before equipping the phase-one pickaxe");
                }
                fx.clean();
                if (++trial[0] == 2) { h.succeed(); return; }
                current[0] = new StormFixture(h);
                observed.clear();
                pins.clear();
                picked[0] = null;
                previousBoss[0] = null;
                previousStage[0] = "";
                aborted[0] = -1L;
                approached[0] = false;
                recallDamage[0] = false;
                // The baseline is reset to the new player, so the first tick is not compared
                // against the previous fixture's health.
                lastHealth[0] = current[0].player.getHealth();
            }
        });
    }

    private static void observeStablePool(GameTestHelper h, AscendantHerobrine boss, Map<UUID, ArsenalBlade> observed) {
        // Only blades owned by this boss instance within 48 blocks of its bounding box are seen. A
        // blade that flies farther escapes the count.
        List<ArsenalBlade> visible = h.getLevel().getEntitiesOfClass(ArsenalBlade.class, boss.getBoundingBox().inflate(48.0),
                blade -> blade.getOwner() == boss);
        h.assertTrue(visible.size() <= 12, "An independent sword phrase must never create a thirteenth object");
        for (ArsenalBlade blade : visible) {
            // putIfAbsent returns the entity already stored for this UUID. Any different instance
            // under the same UUID fails the identity rule.
            ArsenalBlade previous = observed.putIfAbsent(blade.getUUID(), blade);
            h.assertTrue(previous == null || previous == blade, "A sword must keep its entity identity through every state");
        }
        // The cumulative map is capped as well as the visible list. A removed sword replaced under
        // a new UUID would push it past twelve.
        h.assertTrue(observed.size() <= 12, "State changes must not replace removed swords with new UUIDs");
    }

}
