/*
 * Runs a twelve-blade attack pattern for the boss during phase 2 as a state machine advanced once
 * per tick. start checks its preconditions, plans twelve anchor points, saves the boss's hand
 * items, spawns twelve ArsenalBlade entities and then enters either the gate volley or the release
 * stage. Each tick moves the current Stage forward, pairing blade commands (launch, recall,
 * deliver, grip, fire) with body moves started through CombatEngine, and counters record launches,
 * recalls, catches, hits and warps. interrupt is the teardown path: it stops owned moves, discards
 * blades, restores saved equipment and returns to IDLE. Blades call strike on contact, and strike
 * spaces out damage per target.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineAnimeMoves;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.PoseLib;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.core.Striker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

final class BladeStorm {
    /**
     * RELEASE through ARMED form the thrown-wave path used by ring, fan and converge; the GATE_
     * stages serve the "gate" formation and the FIELD_ stages serve "field"; IDLE means no pattern
     * is running.
     */
    enum Stage { IDLE, RELEASE, SCATTER, PINNED, RECALL, REAP, ARMED, GATE_READY,
                 GATE_VOLLEY, GATE_END, FIELD_APPROACH, FIELD_PICKUP, FIELD_RUSH }

    private final AscendantHerobrine boss;
    /**
     * Index i holds blade i and pairs with anchors.get(i) and recalled[i]; blade 0 carries the
     * boss's own main-hand item.
     */
    private final List<ArsenalBlade> blades = new ArrayList<>(12);
    /**
     * Game time of the last damaging strike per target UUID, used to keep hits at least 3 ticks
     * apart.
     */
    private final Map<UUID, Long> lastDamage = new HashMap<>();
    /**
     * Per-blade "already commanded in this stage" flags, shared by RECALL, GATE_VOLLEY and
     * FIELD_RUSH and refilled with false before each of them.
     */
    private final boolean[] recalled = new boolean[12];
    /**
     * Destination per blade; for "gate", entry 0 is the sword tip at start time and entries 1 to
     * 11 are hover points.
     */
    private List<Vec3> anchors = List.of();
    /**
     * Pattern UUID given to every blade at creation; owns compares against it.
     */
    private @Nullable UUID id;
    private @Nullable UUID targetId;
    /**
     * Last move started by this class, which interrupt may stop and pressesOn compares against.
     */
    private @Nullable Move bodyMove;
    /**
     * Hand items captured at start; interrupt puts them back only while equipmentSaved is true.
     */
    private ItemStack originalMain = ItemStack.EMPTY, originalOff = ItemStack.EMPTY;
    private Stage stage = Stage.IDLE;
    private String formation = "ring";
    /**
     * released means scatter already ran this wave, received means a blade was gripped in REAP or
     * FIELD_PICKUP, commanded means BLADE_COMMAND was already used, and warped means the pin warp
     * was used this wave.
     */
    private boolean active, equipmentSaved, released, received, commanded, warped;
    /**
     * Compact patterns run a single wave and pause only 2 ticks in ARMED.
     */
    private boolean compact;
    /**
     * heldIndex is the blade whose item the boss holds, or -1 when the hand is empty; stageAge
     * counts ticks since the last enter.
     */
    private int age, stageAge, wave, launches, recalls, hits, catches, warps, heldIndex;
    /**
     * Stays -1 until chooseFieldWeapon finds a reachable planted blade.
     */
    private int pickupIndex;
    /**
     * Standing point and yaw chosen together so the pickup pose's grip lands on the chosen blade.
     */
    private Vec3 pickupArrival = Vec3.ZERO;
    private float pickupFacing;

    BladeStorm(AscendantHerobrine boss) { this.boss = boss; }

    boolean active() { return active; }
    boolean owns(UUID pattern) { return active && pattern.equals(id); }
    String stage() { return stage.name(); }
    /**
     * Counts only blades that are not removed.
     */
    int count() { return (int) blades.stream().filter(b -> !b.isRemoved()).count(); }
    int hitCount() { return hits; }
    int launchCount() { return launches; }
    int recallCount() { return recalls; }
    /**
     * Sums the plant counts kept by each blade.
     */
    int plantedCount() { return blades.stream().mapToInt(ArsenalBlade::getPlantCount).sum(); }
    int catchCount() { return catches; }
    int warpCount() { return warps; }
    List<UUID> ids() { return blades.stream().map(Entity::getUUID).toList(); }

    boolean start(ServerPlayer target, String requested) { return start(target, requested, false); }

    /**
     * Returns false and changes nothing unless the formation name is known, the boss is alive in
     * phase 2, standing safely on ground, holding a main-hand item, sees the target, and the
     * target is a valid opponent in the same level within 12 blocks (144 squared).
     */
    boolean start(ServerPlayer target, String requested, boolean compact) {
        if (!List.of("ring", "fan", "converge", "gate", "field").contains(requested)
                || boss.getPhase() != 2 || !boss.isAlive() || !AscendantHerobrine.validOpponent(target)
                || target.level() != boss.level() || !boss.onGround() || !boss.safeStanding(boss.position())
                || boss.distanceToSqr(target) > 144.0 || (boss.getMainHandItem().isEmpty())
                || !boss.hasLineOfSight(target)) return false;
        // Planning runs before interrupt, so a failed plan leaves any running pattern untouched.
        List<Vec3> planned = requested.equals("gate") ? planGates(target) : plan(target, requested);
        if (planned.size() != 12) return false;
        // Tears down any previous pattern first; that restores its saved equipment, so the hand
        // items read next are the boss's real ones.
        interrupt();
        blades.clear();
        lastDamage.clear();
        originalMain = boss.getMainHandItem();
        originalOff = boss.getOffhandItem();
        equipmentSaved = true;
        id = UUID.randomUUID();
        targetId = target.getUUID();
        formation = requested;
        anchors = planned;
        active = true;
        age = warps = catches = hits = recalls = launches = wave = 0;
        this.compact = compact;
        heldIndex = 0;
        pickupIndex = -1;
        warped = commanded = received = released = false;
        // The off hand is emptied for the pattern; interrupt restores it from originalOff.
        boss.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        boss.setRiftReserveDrawn(true);
        boss.setTarget(target);
        for (int i = 0; i < 12; i++) {
            // Blade 0 reuses the real main-hand item; the rest cycle by i % 3, e.g. i = 3 gets
            // iron, 4 diamond and 5 netherite.
            ItemStack item = i == 0 ? originalMain : new ItemStack(switch (i % 3) {
                case 0 -> Items.IRON_SWORD;
                case 1 -> Items.DIAMOND_SWORD;
                default -> Items.NETHERITE_SWORD;
            });
            blades.add(ArsenalBlade.create(boss, id, i, item));
        }
        // A blade that is already removed right after creation aborts the whole pattern and
        // restores the boss.
        if (blades.stream().anyMatch(Entity::isRemoved)) {
            interrupt();
            return false;
        }
        // The gate keeps blade 0 as it is, poises blades 1 to 11 at their hover points facing the
        // target's centre, and clears recalled for the volley.
        if (formation.equals("gate")) {
            face(target);
            halt();
            for (int i = 1; i < blades.size(); i++) {
                blades.get(i).poise(anchors.get(i), target.getBoundingBox().getCenter());
            }
            Arrays.fill(recalled, false);
            enter(Stage.GATE_READY);
        } else {
            enter(Stage.RELEASE);
            startBody(HerobrineMoves.BLADE_RELEASE, target);
        }
        return true;
    }

    /**
     * Returns false only when no pattern is active; it still returns true on the tick it tears the
     * pattern down.
     */
    boolean tick() {
        if (!active) return false;
        // Aborts after 260 ticks counted across all waves, when the boss dies or leaves phase 2,
        // when the target is gone, invalid, in another level or beyond 32 blocks (1024 squared),
        // or when any blade has been removed.
        if (++age > 260 || !boss.isAlive() || boss.getPhase() != 2
                || !(targetId != null && ((ServerLevel) boss.level()).getEntity(targetId) instanceof ServerPlayer target)
                || !AscendantHerobrine.validOpponent(target) || target.level() != boss.level()
                || boss.distanceToSqr(target) > 1024.0 || blades.stream().anyMatch(Entity::isRemoved)) {
            interrupt();
            return true;
        }
        stageAge++;
        Combatant self = CombatEngine.get(boss);
        // Horizontal motion is cancelled in the stages that play fixed moves, for the whole gate
        // pattern, and whenever a move is playing.
        if (stage == Stage.RELEASE || stage == Stage.REAP || stage == Stage.FIELD_PICKUP
                || formation.equals("gate") || self.move != null) halt();
        switch (stage) {
            case RELEASE -> {
                // Blades scatter once, on tick 4 of the release move outside hitstop; if the move
                // ended before that, it is started again.
                if (!released && self.move == HerobrineMoves.BLADE_RELEASE && self.tick >= 4 && self.hitstop == 0) {
                    scatter();
                    released = true;
                } else if (!released && self.move == null) {
                    startBody(HerobrineMoves.BLADE_RELEASE, target);
                }
                // Moves on once the release move has finished, been replaced, or reached tick 12.
                if (released && (self.move == null || self.move != HerobrineMoves.BLADE_RELEASE
                        || (self.tick >= 12 && self.hitstop == 0))) enter(Stage.SCATTER);
            }
            case SCATTER -> {
                body(target);
                // Waits until no blade is still in LAUNCH, with a 44-tick cap; "field" then goes
                // to pickup instead of recall.
                boolean settled = blades.stream().noneMatch(b -> b.getBladeState() == ArsenalBlade.State.LAUNCH);
                if (settled || stageAge >= 44) enter(formation.equals("field") ? Stage.FIELD_APPROACH : Stage.PINNED);
            }
            case PINNED -> {
                // The pin holds for 8 ticks; on entering RECALL the boss may warp once per wave if
                // it is more than 3.4 blocks from the target.
                if (stageAge >= 8) {
                    Arrays.fill(recalled, false);
                    commanded = false;
                    enter(Stage.RECALL);
                    if (!warped && boss.distanceToSqr(target) > 3.4 * 3.4 && interruptible(self)) {
                        warpBesidePin(target);
                        warped = true;
                    }
                } else {
                    body(target);
                }
            }
            case RECALL -> {
                for (int i = 0; i < blades.size(); i++) {
                    // Each blade is recalled once, after recallDelay(i) ticks; in a ring, blade 7
                    // waits (7 % 6) * 2 = 2 ticks.
                    if (recalled[i] || stageAge < recallDelay(i)) continue;
                    ArsenalBlade blade = blades.get(i);
                    // Recalling the held blade empties the boss's hand so the item is not shown
                    // twice.
                    if (blade.getBladeState() == ArsenalBlade.State.HELD) {
                        boss.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                        heldIndex = -1;
                    }
                    // The flight passes through the target at 0.85, 1.01 or 1.17 above its feet,
                    // by i % 3, then on to the blade's orbit point over 18 or 20 ticks.
                    Vec3 through = target.position().add(0, 0.85 + (i % 3) * 0.16, 0);
                    blade.recall(through, blade.orbitPoint(boss), 18 + (i % 2) * 2);
                    recalled[i] = true;
                    recalls++;
                }
                // The boss's own blade decides when the reap starts.
                ArsenalBlade original = blades.get(0);
                boolean transitioning = false;
                // After 30 ticks with the boss free, an orbiting original blade is sent to the tip
                // position of the reap's tick 3, and only a delivery that succeeds enters REAP; if
                // the blade never reaches ORBIT, the pattern moves on at tick 48.
                if (stageAge >= 30 && !self.reacting() && interruptible(self)) {
                    if (original.getBladeState() == ArsenalBlade.State.ORBIT) {
                        startBody(HerobrineMoves.BLADE_REAP, target);
                        Vec3 tip = tipAt(boss, HerobrineMoves.BLADE_REAP, 3, CombatEngine.get(boss).facing);
                        if (original.deliver(tip, 3)) {
                            received = false;
                            enter(Stage.REAP);
                            transitioning = true;
                        }
                    } else if (stageAge >= 48) {
                        nextWaveOrEnd(target);
                        transitioning = true;
                    }
                }
                // Skipped on a transition so body does not replace the reap that was just started.
                if (!transitioning) body(target);
            }
            case REAP -> {
                // On tick 3 of the reap, a successful grip puts the original item back in hand; if
                // the grip still fails by tick 6, the stage gives up and goes to ARMED.
                if (!received && self.move == HerobrineMoves.BLADE_REAP && self.tick >= 3
                        && self.hitstop == 0) {
                    if (blades.get(0).grip(tipAt(boss, HerobrineMoves.BLADE_REAP, 3, self.facing))) {
                        boss.setItemSlot(EquipmentSlot.MAINHAND, originalMain);
                        heldIndex = 0;
                        received = true;
                        catches++;
                        sound(SoundEvents.IRON_DOOR_CLOSE, 1.5f);
                    } else if (self.tick >= 6) {
                        enter(Stage.ARMED);
                    }
                }
                // The reap also hands over to ARMED once it ends, is replaced, or reaches tick 18.
                if (self.move == null || self.move != HerobrineMoves.BLADE_REAP
                        || (self.tick >= 18 && self.hitstop == 0)) enter(Stage.ARMED);
            }
            case ARMED -> {
                // Waits 2 ticks when compact and 14 otherwise before the next wave or the end.
                if (stageAge >= (compact ? 2 : 14) && interruptible(self)) nextWaveOrEnd(target);
                else if (!compact) body(target);
            }
            case GATE_READY -> {
                aimGates(target);
                // Blades keep aiming for 12 ticks before the volley.
                if (stageAge >= 12) enter(Stage.GATE_VOLLEY);
            }
            case GATE_VOLLEY -> {
                aimGates(target);
                for (int i = 1; i < blades.size(); i++) {
                    // Fires in rows of four, 3 ticks apart: blades 1 to 4 on tick 1, 5 to 8 on
                    // tick 4, 9 to 11 on tick 7. A blade is marked even if fireGate fails, but
                    // launches counts only successes.
                    if (recalled[i] || stageAge < ((i - 1) / 4) * 3 + 1) continue;
                    ArsenalBlade blade = blades.get(i);
                    if (blade.fireGate(target.position().add(0, 1.05 + ((i - 1) % 4) * 0.055, 0), 1.15)) launches++;
                    recalled[i] = true;
                    // One throw sound per row, played by its first column.
                    if ((i - 1) % 4 == 0) sound(SoundEvents.TRIDENT_THROW.value(), 1.3f);
                }
                // Ends once no blade is still a gate or launching after tick 20, or at tick 64
                // regardless.
                if (stageAge >= 20 && blades.stream().noneMatch(b -> b.isGate()
                        || b.getBladeState() == ArsenalBlade.State.LAUNCH)) enter(Stage.GATE_END);
                else if (stageAge >= 64) enter(Stage.GATE_END);
            }
            // Lingers 8 ticks before the final teardown.
            case GATE_END -> { if (stageAge >= 8) interrupt(); }
            case FIELD_APPROACH -> approachFieldWeapon(target, self);
            case FIELD_PICKUP -> {
                // The grab happens on tick 8 of the pickup move; blade 0 restores the original
                // item, while any other blade puts a one-count copy of its item in hand.
                if (self.move == HerobrineAnimeMoves.FIELD_PICKUP && self.tick >= 8
                        && self.hitstop == 0 && !received) {
                    ArsenalBlade picked = blades.get(pickupIndex);
                    if (picked.pickUp(tipAt(boss, HerobrineAnimeMoves.FIELD_PICKUP, 8, self.facing))) {
                        heldIndex = pickupIndex;
                        boss.setItemSlot(EquipmentSlot.MAINHAND, heldIndex == 0 ? originalMain : picked.getItem().copyWithCount(1));
                        received = true;
                        catches++;
                        sound(SoundEvents.IRON_DOOR_CLOSE, 1.3f);
                    }
                }
                // The rush starts at pickup tick 10, or as soon as the pickup move is gone and the
                // boss is not reacting, even if the grab failed.
                if ((self.move == HerobrineAnimeMoves.FIELD_PICKUP && self.tick >= 10
                        && self.hitstop == 0) || (self.move != HerobrineAnimeMoves.FIELD_PICKUP && !self.reacting()))
                    beginFieldRush();
            }
            case FIELD_RUSH -> {
                for (int i = 0; i < blades.size(); i++) {
                    // The held blade stays in hand; the others leave in groups by i % 4 on ticks
                    // 1, 4, 7 and 10, passing the target at 0.80 to 1.10 above its feet.
                    if (i == heldIndex || recalled[i] || stageAge < (i % 4) * 3 + 1) continue;
                    ArsenalBlade blade = blades.get(i);
                    Vec3 through = target.position().add(0, 0.80 + (i % 3) * 0.15, 0);
                    blade.recall(through, blade.orbitPoint(boss), 18 + (i % 3) * 2);
                    recalled[i] = true;
                    recalls++;
                }
                // The rush ends the pattern at tick 64 once the boss is free to act.
                if (stageAge >= 64 && interruptible(self)) interrupt(); else body(target);
            }
            // Reached only for IDLE, which should not be seen while active.
            default -> interrupt();
        }
        return true;
    }

    private void scatter() {
        // The tip is read before the hand is emptied, because held or stored blades launch from
        // it.
        Vec3 hand = currentTip(boss);
        boss.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        heldIndex = -1;
        for (int i = 0; i < blades.size(); i++) {
            ArsenalBlade blade = blades.get(i);
            Vec3 from = blade.getBladeState() == ArsenalBlade.State.HELD || blade.getBladeState() == ArsenalBlade.State.STORED
                    ? hand : blade.position();
            // Flight time is 19 to 22 ticks, by i % 4.
            blade.launch(from, anchors.get(i), 19 + i % 4);
            launches++;
        }
        sound(SoundEvents.TRIDENT_THROW.value(), 0.8f);
    }

    private void nextWaveOrEnd(ServerPlayer target) {
        // At most one extra wave follows the first; compact patterns never get one.
        if (compact || wave >= 1) { interrupt(); return; }
        // Formations cycle ring to fan to converge, and anything else goes back to ring.
        String nextFormation = switch (formation) {
            case "ring" -> "fan";
            case "fan" -> "converge";
            default -> "ring";
        };
        List<Vec3> next = plan(target, nextFormation);
        if (next.size() != 12) { interrupt(); return; }
        anchors = next;
        formation = nextFormation;
        wave++;
        // Counters and age carry over, while the per-wave flags reset so scatter, command and warp
        // can happen again.
        warped = commanded = released = false;
        enter(Stage.RELEASE);
        startBody(HerobrineMoves.BLADE_RELEASE, target);
    }

    /**
     * Only acts when the boss is free; the brain picks a move based on whether a blade is really
     * held, and if it offers none, BLADE_COMMAND plays once per wave outside "field".
     */
    private void body(ServerPlayer target) {
        Combatant self = CombatEngine.get(boss);
        if (!interruptible(self)) return;
        boolean held = heldIndex >= 0 && blades.get(heldIndex).getBladeState() == ArsenalBlade.State.HELD;
        Move selected = boss.brain().arsenalBodyMove(target, held);
        if (selected != null) startBody(selected, target);
        else if (!commanded && !formation.equals("field")) {
            startBody(HerobrineMoves.BLADE_COMMAND, target);
            commanded = true;
        }
    }

    /**
     * Free when no move plays, or the move is past its cancel frame, out of hitstop and not a
     * reaction.
     */
    private boolean interruptible(Combatant self) {
        return self.move == null
                || (self.hitstop == 0 && self.move.kind != Move.Kind.REACTION && self.tick >= self.move.cancelFrom);
    }

    private void startBody(Move move, ServerPlayer target) {
        halt();
        face(target);
        CombatEngine.start(boss, move, 0);
        bodyMove = move;
        // Attack moves get an approach distance of horizontal gap minus 1.7, capped by the hit
        // frame; a gap of 3.0 with hitFrom 5 gives 1.3, which is capped to min(0.9, 0.54) = 0.54.
        if (move.kind == Move.Kind.ATTACK && move.hitFrom >= 0) {
            CombatEngine.get(boss).approach = (float) Mth.clamp(boss.position().subtract(target.position())
                    .horizontalDistance() - 1.7, 0.0, Math.min(0.9, 0.18 * Math.max(0, move.hitFrom - 2)));
        }
    }

    /**
     * Stagger in ticks: fan goes by rows of four (blade 5 gets 4), converge by i % 3 (0, 3, 6) and
     * ring by i % 6 (0 to 10).
     */
    private int recallDelay(int i) {
        return switch (formation) {
            case "fan" -> (i / 4) * 3 + 1;
            case "converge" -> (i % 3) * 3;
            default -> (i % 6) * 2;
        };
    }

    private void aimGates(ServerPlayer target) {
        Vec3 aim = target.position().add(0, 1.1, 0);
        // Aims every blade, including blade 0, at 1.1 above the target's feet.
        for (ArsenalBlade blade : blades) blade.aimGate(aim);
    }

    private List<Vec3> planGates(ServerPlayer target) {
        // Uses horizontal unit vectors toward the target; when boss and target stand at the same x
        // and z, the zero vector fails the 0.1 check and +Z is used.
        Vec3 forward = target.position().subtract(boss.position()).multiply(1, 0, 1).normalize();
        if (forward.lengthSqr() < 0.1) forward = new Vec3(0, 0, 1);
        Vec3 side = new Vec3(forward.z, 0, -forward.x);
        List<Vec3> result = new ArrayList<>(12);
        result.add(currentTip(boss));
        // Lays 11 slots in rows of 4, 4 and 3, 1.65 behind the boss at heights 2.8, 4.05 and 5.3;
        // full rows sit at ±0.65 and ±1.95 sideways, and the top row at -1.3, 0 and 1.3.
        for (int i = 0; i < 11; i++) {
            int row = i / 4;
            int columns = row == 2 ? 3 : 4;
            Vec3 tip = boss.position().subtract(forward.scale(1.65))
                    .add(side.scale((i % 4 - (columns - 1) / 2.0) * 1.3))
                    .add(0, 2.8 + row * 1.25, 0);
            // A point 1.2 back from the tip, away from the target's centre, stands for the blade's
            // length.
            Vec3 back = tip.subtract(target.getBoundingBox().getCenter().subtract(tip).normalize().scale(1.2));
            BlockPos cell = BlockPos.containing(tip);
            BlockPos backCell = BlockPos.containing(back);
            // One bad slot rejects the whole gate: outside build height, chunks not loaded within
            // 2 blocks, outside the world border, blocked volume, or a block between tip and back.
            if (boss.level().isOutsideBuildHeight(cell) || boss.level().isOutsideBuildHeight(backCell)
                    || !boss.level().hasChunksAt(cell.offset(-2, -2, -2), cell.offset(2, 2, 2))
                    || !boss.level().getWorldBorder().isWithinBounds(cell)
                    || !boss.level().getWorldBorder().isWithinBounds(backCell)
                    || !boss.level().noCollision(boss, new AABB(tip, back).inflate(0.15))
                    || boss.level().clip(new ClipContext(tip, back, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, boss)).getType() != HitResult.Type.MISS) return List.of();
            result.add(tip);
        }
        return result;
    }

    private void approachFieldWeapon(ServerPlayer target, Combatant self) {
        // Gives up on the pickup after 55 ticks, or at once when no weapon can be reached.
        if (stageAge > 55) { beginFieldRush(); return; }
        if (!interruptible(self)) return;
        if (pickupIndex < 0 && !chooseFieldWeapon(target)) { beginFieldRush(); return; }
        if (self.move != null) CombatEngine.stop(boss);
        halt();
        boss.setYRot(pickupFacing);
        boss.setYHeadRot(pickupFacing);
        boss.yBodyRot = pickupFacing;
        Vec3 delta = pickupArrival.subtract(boss.position()).multiply(1, 0, 1);
        // Walks at most 0.24 per tick (0.0576 squared) and stops within 0.015 (0.000225 squared);
        // a step onto unsafe footing switches to the rush.
        if (delta.horizontalDistanceSqr() > 0.000225) {
            Vec3 step = delta.lengthSqr() > 0.0576 ? delta.normalize().scale(0.24) : delta;
            Vec3 next = boss.position().add(step);
            if (boss.safeStanding(next)) boss.move(MoverType.SELF, step);
            else beginFieldRush();
            return;
        }
        // On arrival the pickup move starts with the facing used to plan the grip.
        CombatEngine.start(boss, HerobrineAnimeMoves.FIELD_PICKUP, 0);
        CombatEngine.get(boss).facing = pickupFacing;
        bodyMove = HerobrineAnimeMoves.FIELD_PICKUP;
        received = false;
        enter(Stage.FIELD_PICKUP);
    }

    private boolean chooseFieldWeapon(ServerPlayer target) {
        double nearest = Double.MAX_VALUE;
        for (int i = 0; i < blades.size(); i++) {
            ArsenalBlade blade = blades.get(i);
            // Only planted blades within 0.25 of the boss's height are candidates.
            if (blade.getBladeState() != ArsenalBlade.State.PLANTED
                    || Math.abs(blade.getY() - boss.getY()) > 0.25) continue;
            Vec3 toTarget = target.position().subtract(blade.position());
            // The yaw faces the target from the blade, and the arrival is the blade position minus
            // the grip's horizontal offset at pickup tick 8, so the hand meets the blade.
            float facing = (float) (Mth.atan2(toTarget.z, toTarget.x) * 180 / Math.PI) - 90;
            Vec3 gripOffset = tipAt(boss, HerobrineAnimeMoves.FIELD_PICKUP,
                    8, facing).subtract(boss.position());
            Vec3 arrival = blade.position().subtract(gripOffset.multiply(1, 0, 1)).add(0, 0.015, 0);
            // Skips candidates with unsafe footing or with a block on the walk line at 0.9 height;
            // among the rest the nearest by squared distance wins.
            if (!boss.safeStanding(arrival)
                    || boss.level().clip(new ClipContext(boss.position().add(0, 0.9, 0),
                    arrival.add(0, 0.9, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss))
                    .getType() != HitResult.Type.MISS) continue;
            double distance = boss.position().distanceToSqr(arrival);
            if (distance < nearest) {
                nearest = distance;
                pickupIndex = i;
                pickupArrival = arrival;
                pickupFacing = facing;
            }
        }
        return pickupIndex >= 0;
    }

    private void beginFieldRush() {
        Arrays.fill(recalled, false);
        // Setting commanded stops body from playing BLADE_COMMAND during the rush.
        commanded = true;
        enter(Stage.FIELD_RUSH);
    }

    private List<Vec3> plan(ServerPlayer target, String shape) {
        List<Vec3> result = new ArrayList<>(12);
        Vec3 forward = target.position().subtract(boss.position()).multiply(1, 0, 1).normalize();
        if (forward.lengthSqr() < 0.1) forward = new Vec3(0, 0, 1);
        Vec3 side = new Vec3(forward.z, 0, -forward.x);
        for (int i = 0; i < 12; i++) {
            Vec3 offset;
            // The field grid is 4 by 3 around the target with 2.1 sideways and 2.8 forward
            // spacing; the fan uses 1.8 and 2.1.
            if (shape.equals("field")) {
                offset = side.scale((i % 4 - 1.5) * 2.1).add(forward.scale((i / 4 - 1) * 2.8));
            } else if (shape.equals("fan")) {
                offset = side.scale((i % 4 - 1.5) * 1.8).add(forward.scale((i / 4 - 1) * 2.1));
            } else if (shape.equals("converge")) {
                // Converge uses four world-axis directions turned 0.35 radians, with radii 2.5,
                // 3.3 and 4.1 by i / 4; the ring places twelve points 30 degrees apart at radius
                // 3.5.
                double angle = (i % 4) * Math.PI / 2 + 0.35;
                double radius = 2.5 + (i / 4) * 0.8;
                offset = new Vec3(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            } else {
                double angle = i * Math.PI * 2 / 12;
                offset = new Vec3(Math.cos(angle) * 3.5, 0, Math.sin(angle) * 3.5);
            }
            Vec3 xz = target.position().add(offset);
            BlockPos cell = BlockPos.containing(xz);
            // Any point with unloaded chunks nearby or outside the world border empties the whole
            // plan, which start and nextWaveOrEnd treat as failure.
            if (!boss.level().hasChunksAt(cell.offset(-1, -4, -1), cell.offset(1, 4, 1))
                    || !boss.level().getWorldBorder().isWithinBounds(cell)) return List.of();
            // Probes from 3 above to 4 below and needs to hit the top face of a block; the hit
            // point becomes the anchor.
            BlockHitResult ground = boss.level().clip(new ClipContext(
                    xz.add(0, 3, 0), xz.add(0, -4, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));
            if (ground.getType() != HitResult.Type.BLOCK || ground.getDirection() != Direction.UP) return List.of();
            result.add(ground.getLocation());
        }
        return result;
    }

    private void warpBesidePin(ServerPlayer target) {
        // Warps beside the first planted blade, in list order, whose point 0.65 toward the target
        // lies 1.5 to 5 blocks from it, has safe footing, and has a clear line from 1.3 up to the
        // target's centre.
        for (ArsenalBlade blade : blades) {
            if (blade.getBladeState() != ArsenalBlade.State.PLANTED) continue;
            Vec3 pin = blade.position();
            Vec3 inward = target.position().subtract(pin).multiply(1, 0, 1).normalize();
            Vec3 arrival = pin.add(inward.scale(0.65)).add(0, 0.015, 0);
            if (arrival.distanceToSqr(target.position()) < 1.5 * 1.5
                    || arrival.distanceToSqr(target.position()) > 5.0 * 5.0
                    || !boss.safeStanding(arrival)
                    || boss.level().clip(new ClipContext(arrival.add(0, 1.3, 0),
                        target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, boss)).getType() != HitResult.Type.MISS) continue;
            boss.warpTo(arrival);
            face(target);
            warps++;
            sound(SoundEvents.ENDERMAN_TELEPORT, 0.9f);
            return;
        }
    }

    boolean strike(ArsenalBlade blade, ServerPlayer target) {
        // Only live blades of the active pattern can deal damage.
        if (!active || !blades.contains(blade) || blade.isRemoved() || !AscendantHerobrine.validOpponent(target)) return false;
        long now = boss.level().getGameTime();
        // The very negative default lets the first hit through; later hits need 3 ticks since the
        // last damaging one.
        if (now - lastDamage.getOrDefault(target.getUUID(), -4611686018427387904L) < 3) return false;
        int previousImmunity = target.invulnerableTime;
        // Immunity frames are cleared so the blade hit can land, then the larger of the old and
        // new values is kept.
        target.invulnerableTime = 0;
        boolean damaged = target.hurt(boss.damageSources().thrown(blade, boss), 4.0f);
        target.invulnerableTime = Math.max(previousImmunity, target.invulnerableTime);
        if (damaged) {
            lastDamage.put(target.getUUID(), now);
            hits++;
        }
        return damaged;
    }

    boolean pressesOn(Move move) {
        // True only for attack moves this pattern started itself.
        return active && move == bodyMove && move.kind == Move.Kind.ATTACK;
    }

    /**
     * Safe to call when inactive: it still discards blades, restores any saved equipment and
     * resets state.
     */
    void interrupt() {
        if (active) {
            Combatant self = CombatEngine.peek(boss);
            // Only stops the engine's current move if it is one this pattern plays and not a
            // reaction, so other moves keep running.
            if (self != null && self.move != null && self.move.kind != Move.Kind.REACTION
                    && (self.move == bodyMove || self.move == HerobrineMoves.BLADE_RELEASE
                    || self.move == HerobrineMoves.BLADE_COMMAND || self.move == HerobrineMoves.BLADE_REAP)) {
                CombatEngine.stop(boss);
            }
            halt();
        }
        for (ArsenalBlade blade : blades) {
            if (!blade.isRemoved()) blade.discard();
        }
        if (equipmentSaved) {
            boss.setItemSlot(EquipmentSlot.MAINHAND, originalMain);
            boss.setItemSlot(EquipmentSlot.OFFHAND, originalOff);
            equipmentSaved = false;
        }
        boss.setRiftReserveDrawn(false);
        active = false;
        stage = Stage.IDLE;
        targetId = null;
        id = null;
        bodyMove = null;
    }

    /**
     * While the pattern holds the real items aside, the saved originals replace the temporary hand
     * items in the tag's two-entry "HandItems" list, so a save mid-pattern keeps the real
     * equipment.
     */
    void writePersistentEquipment(CompoundTag tag) {
        if (!equipmentSaved) return;
        var hands = tag.getList("HandItems", CompoundTag.TAG_COMPOUND);
        if (hands.size() == 2) {
            hands.set(0, originalMain.saveOptional(boss.registryAccess()));
            hands.set(1, originalOff.saveOptional(boss.registryAccess()));
        }
    }

    static Vec3 currentTip(AscendantHerobrine boss) {
        Combatant self = CombatEngine.get(boss);
        return tipAt(boss, self.move, self.tick, self.facing);
    }

    private static Vec3 tipAt(AscendantHerobrine boss, @Nullable Move move, float tick, float facing) {
        // With no move the sword-guard pose is used; otherwise the pose at that tick, and the
        // weapon tip is offset from the boss's position.
        Pose pose = move == null ? PoseLib.herobrineSwordGuard() : CombatEngine.poseAt(boss, move, tick);
        Vector3f tip = Rig.striker(pose, Rig.HEROBRINE, Striker.WEAPON, true, facing, 1).tip();
        return boss.position().add(tip.x, tip.y, tip.z);
    }

    private void enter(Stage next) {
        stage = next;
        // Stage timeouts count from here.
        stageAge = 0;
    }

    private void face(ServerPlayer target) {
        Vec3 to = target.position().subtract(boss.position());
        // atan2 gives the angle from +X, and subtracting 90 turns it into the entity yaw used for
        // body, head and rotation.
        float yaw = (float) (Mth.atan2(to.z, to.x) * 180 / Math.PI) - 90;
        boss.setYRot(yaw);
        boss.setYHeadRot(yaw);
        boss.yBodyRot = yaw;
    }

    private void halt() {
        boss.getNavigation().stop();
        boss.getMoveControl().strafe(0, 0);
        // Vertical velocity is kept so gravity still applies.
        boss.setDeltaMovement(0, boss.getDeltaMovement().y, 0);
    }

    private void sound(SoundEvent sound, float pitch) {
        // Played at the boss's block for all nearby players, at volume 0.85.
        boss.level().playSound(null, boss.blockPosition(), sound, SoundSource.HOSTILE, 0.85f, pitch);
    }
}
