/*
 * Drives the boss through a multi-stage sword combo against one player, one server tick at a time.
 * start checks every precondition before changing anything, saves both hand items, picks a fresh
 * sequence id and begins the first move. tick must then run each tick; it advances the stage when
 * CombatEngine reports the current move past its cancel tick, and fires one-shot actions (throws,
 * draw, catch, warps) at fixed move ticks. The blade and pearls are launched with the sequence id.
 * interrupt is the shared exit for failures and normal completion: it stops this assault's moves,
 * discards live projectiles and puts back the saved equipment.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.core.Rig;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Runs the rift sword assault: two heavy swings, a thrown blade and pearl, a warp to the flank,
 * a return pearl with the blade caught back, and a closing iai. Any lost blade, pearl or failed
 * arrival check interrupts the sequence and restores the saved equipment.
 */
final class RiftSwordAssault {
    /**
     * Stages run in the listed order; IDLE marks no running sequence, and reaching the switch in
     * IDLE falls to the default branch and interrupts.
     */
    enum Stage { IDLE, HEAVY_ONE, HEAVY_TWO, THROW, DRAW, OUTBOUND, MARK, CATCH, RETURN, IAI, RECOVER }

    private final AscendantHerobrine boss;
    private Stage stage = Stage.IDLE;
    private boolean active;
    /**
     * id tags this run's projectiles and is what owns compares against; targetId is resolved to a
     * live player again on every tick.
     */
    @Nullable private UUID id, targetId;
    @Nullable private RiftBlade blade;
    @Nullable private AssaultPearl outward, returning;
    @Nullable private Vec3 origin, flank;
    /**
     * Saved on start and written back by interrupt only while equipmentSaved is true, so a second
     * interrupt does not overwrite later equipment.
     */
    private ItemStack originalMain = ItemStack.EMPTY, originalOff = ItemStack.EMPTY;
    /**
     * drawn and sheathed make the reserve draw and the sheath happen once per run even though
     * their tick checks stay true for several ticks.
     */
    private boolean equipmentSaved, drawn, sheathed;
    /**
     * age counts ticks since start and tick aborts past 260; the other counters gate one-shot
     * actions (for example the throw fires only while throwsCount is 0).
     */
    private int age, throwsCount, returnThrows, catches, warps;

    RiftSwordAssault(AscendantHerobrine boss) { this.boss = boss; }

    boolean active() { return active; }
    boolean owns(UUID sequence) { return active && sequence.equals(id); }
    String stage() { return stage.name(); }
    int throwsCount() { return throwsCount; }
    int returnThrows() { return returnThrows; }
    int catches() { return catches; }
    int warps() { return warps; }
    @Nullable Vec3 origin() { return origin; }

    /**
     * All checks come before any state change, so a false return leaves the boss untouched; 25.0
     * is a squared distance (5 blocks), and planFlank runs here only to prove a flank exists,
     * since it is recomputed at the moment of the throw.
     */
    boolean start(ServerPlayer target) {
        if (!AscendantHerobrine.validOpponent(target) || target.level() != boss.level() || boss.getPhase() != 2
                || !boss.onGround() || !boss.safeStanding(boss.position()) || boss.distanceToSqr(target) > 25.0
                || boss.getMainHandItem().isEmpty() || !boss.hasLineOfSight(target) || planFlank(target) == null
                || !canAnswer(target, HerobrineMoves.RIFT_HEAVY_1)) return false;

        // Clears any earlier run first, so its saved items are restored before the current hands
        // are captured as the new originals.
        interrupt();
        originalMain = boss.getMainHandItem();
        originalOff = boss.getOffhandItem();
        equipmentSaved = true;
        id = UUID.randomUUID();
        targetId = target.getUUID();
        active = true;
        drawn = sheathed = false;
        warps = catches = returnThrows = throwsCount = age = 0;
        origin = flank = null;
        boss.setTarget(target);
        boss.setRiftReserveDrawn(false);
        startMove(Stage.HEAVY_ONE, HerobrineMoves.RIFT_HEAVY_1, target);
        return true;
    }

    /**
     * Returns false only when no sequence is running; true means the assault used this tick,
     * including ticks that ended in an interrupt.
     */
    boolean tick() {
        if (!active) return false;
        ServerLevel level = (ServerLevel) boss.level();
        if (++age > 260 || !boss.isAlive() || boss.getPhase() != 2 || targetId == null
                || !(level.getEntity(targetId) instanceof ServerPlayer target)
                || !AscendantHerobrine.validOpponent(target) || target.level() != level) { interrupt(); return true; }
        // Stops navigation and horizontal motion every tick so nothing else walks the boss during
        // the combo.
        halt();

        Combatant self = CombatEngine.get(boss);
        // Any reaction move other than BOUNCE or the assault's own recover ends the run.
        if (self.move != null && self.move.kind == Move.Kind.REACTION
                && self.move != Moves.BOUNCE && self.move != HerobrineMoves.RIFT_RECOVER) { interrupt(); return true; }
        // Between the throw and the catch the blade is required; if it disappears the run cannot
        // finish and is aborted.
        if (throwsCount > 0 && catches == 0 && (blade == null || blade.isRemoved())) { interrupt(); return true; }

        switch (stage) {
            case HEAVY_ONE -> { aimDuringStartup(self, target); if (finished(self, HerobrineMoves.RIFT_HEAVY_1, 12)) startMove(Stage.HEAVY_TWO, HerobrineMoves.RIFT_HEAVY_2, target); }
            case HEAVY_TWO -> {
                aimDuringStartup(self, target);
                if (finished(self, HerobrineMoves.RIFT_HEAVY_2, 9)) {
                    // The pearl goes into the off hand before the throw starts so the throwing
                    // pose holds it.
                    boss.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.ENDER_PEARL));
                    startMove(Stage.THROW, HerobrineMoves.RIFT_THROW, target);
                }
            }
            case THROW -> {
                // Release happens once, at tick 4 of the throw and outside hitstop.
                if (self.move == HerobrineMoves.RIFT_THROW && self.tick >= 4 && self.hitstop == 0 && throwsCount == 0) {
                    origin = boss.position();
                    // The flank is re-planned from current positions because the player may have
                    // moved since start.
                    flank = planFlank(target);
                    if (!boss.safeStanding(origin) || flank == null) { interrupt(); return true; }
                    // Both hand positions are sampled from the throw pose at tick 4, the same tick
                    // as the release.
                    Vec3 right = hand(HerobrineMoves.RIFT_THROW, 4.0F, true, boss.position(), self.facing);
                    Vec3 left = hand(HerobrineMoves.RIFT_THROW, 4.0F, false, boss.position(), self.facing);
                    boss.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                    boss.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                    // The blade carries the saved main-hand stack, which the catch later puts back
                    // in the hand.
                    blade = RiftBlade.launch(boss, id, originalMain, right, flank, target.position());
                    outward = AssaultPearl.launch(boss, id, targetId, left, flank, 14);
                    throwsCount++;
                    if (blade.isRemoved() || outward.isRemoved()) { interrupt(); return true; }
                    sound(SoundEvents.ENDER_PEARL_THROW, 1.15F);
                }
                // throwsCount > 0 keeps the draw from starting when the throw move ended without a
                // release.
                if (throwsCount > 0 && finished(self, HerobrineMoves.RIFT_THROW, 6)) startMove(Stage.DRAW, HerobrineMoves.RIFT_DRAW, target);
            }
            case DRAW -> {
                aimDuringStartup(self, target);
                if (!drawn && self.move == HerobrineMoves.RIFT_DRAW && self.tick >= 3 && self.hitstop == 0) {
                    // A copy of the reserve item fills the empty off hand at tick 3 of the draw.
                    boss.setItemSlot(EquipmentSlot.OFFHAND, boss.getRiftReserveItem().copy());
                    boss.setRiftReserveDrawn(true);
                    drawn = true;
                }
                // OUTBOUND is handled in the same tick so the hold move starts without a one-tick
                // gap.
                if (finished(self, HerobrineMoves.RIFT_DRAW, 10)) { stage = Stage.OUTBOUND; continueOutbound(target); }
            }
            case OUTBOUND -> continueOutbound(target);
            case MARK -> {
                // The return pearl is thrown once, at tick 2 of the mark, aimed back at the origin
                // saved at the throw.
                if (self.move == HerobrineMoves.RIFT_MARK && self.tick >= 2 && self.hitstop == 0 && returnThrows == 0) {
                    if (origin == null || !boss.safeStanding(origin)) { interrupt(); return true; }
                    Vec3 right = hand(HerobrineMoves.RIFT_MARK, 2.0F, true, boss.position(), self.facing);
                    boss.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                    returning = AssaultPearl.launch(boss, id, targetId, right, origin, 14);
                    returnThrows++;
                    if (returning.isRemoved()) { interrupt(); return true; }
                    sound(SoundEvents.ENDER_PEARL_THROW, 1.35F);
                }
                // If startMove refuses the catch, nothing changes and the condition is tried again
                // next tick; on success the blade is told to fly to the right-hand socket sampled
                // at tick 3 of the catch.
                if (returnThrows > 0 && finished(self, HerobrineMoves.RIFT_MARK, 5) && startMove(Stage.CATCH, HerobrineMoves.RIFT_CATCH, target)) {
                    Vec3 socket = hand(HerobrineMoves.RIFT_CATCH, 3.0F, true, boss.position(), CombatEngine.get(boss).facing);
                    if (blade == null || !blade.beginReceive(socket, 2)) { interrupt(); return true; }
                }
            }
            case CATCH -> {
                // From tick 3 of the catch a failed receive is retried on ticks 3 and 4; a failure
                // at tick 5 or later aborts.
                if (catches == 0 && self.move == HerobrineMoves.RIFT_CATCH && self.tick >= 3 && self.hitstop == 0) {
                    Vec3 socket = hand(HerobrineMoves.RIFT_CATCH, 3.0F, true, boss.position(), self.facing);
                    if (blade != null && blade.receive(boss, id, socket)) {
                        catches++;
                        boss.setItemSlot(EquipmentSlot.MAINHAND, originalMain);
                        sound(SoundEvents.IRON_DOOR_CLOSE, 1.5F);
                    } else if (self.tick >= 5) { interrupt(); return true; }
                }
                if (catches > 0 && finished(self, HerobrineMoves.RIFT_CATCH, 10)) { stage = Stage.RETURN; continueReturn(target); }
            }
            case RETURN -> continueReturn(target);
            case IAI -> {
                aimDuringStartup(self, target);
                if (finished(self, HerobrineMoves.RIFT_IAI, 14)) startMove(Stage.RECOVER, HerobrineMoves.RIFT_RECOVER, target);
            }
            case RECOVER -> {
                // At tick 12 of the recover the original off-hand item returns and the reserve is
                // marked sheathed.
                if (!sheathed && self.move == HerobrineMoves.RIFT_RECOVER && self.tick >= 12) {
                    boss.setItemSlot(EquipmentSlot.OFFHAND, originalOff);
                    boss.setRiftReserveDrawn(false);
                    sheathed = true;
                }
                // A normal finish also goes through interrupt, which restores both hands once
                // more.
                if (self.move == null) interrupt();
            }
            default -> interrupt();
        }
        return true;
    }

    /**
     * Waits for the outward pearl to land while holding RIFT_DRAW_HOLD; the hold is restarted only
     * when it is not already running, so it is not reset every tick.
     */
    private void continueOutbound(ServerPlayer target) {
        if (outward == null || outward.isRemoved()) interrupt(); else if (outward.isLanded()) {
            if (!arrival(outward, target)) interrupt();
            else { boss.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.ENDER_PEARL)); startMove(Stage.MARK, HerobrineMoves.RIFT_MARK, target); }
        } else if (CombatEngine.get(boss).move != HerobrineMoves.RIFT_DRAW_HOLD) CombatEngine.start(boss, HerobrineMoves.RIFT_DRAW_HOLD, 0);
    }

    /**
     * Warping back also waits until the iai can land over the player's current reaction, so the
     * boss keeps the catch hold until both hold true.
     */
    private void continueReturn(ServerPlayer target) {
        if (returning == null || returning.isRemoved()) interrupt();
        else if (returning.isLanded() && canAnswer(target, HerobrineMoves.RIFT_IAI)) {
            if (!arrival(returning, target)) interrupt(); else startMove(Stage.IAI, HerobrineMoves.RIFT_IAI, target);
        } else if (CombatEngine.get(boss).move != HerobrineMoves.RIFT_CATCH_HOLD) CombatEngine.start(boss, HerobrineMoves.RIFT_CATCH_HOLD, 0);
    }

    /**
     * Returns false without changing stage or starting anything when canAnswer refuses. For
     * attacks with a hit frame (except the catch) it sets a forward approach: the gap to the
     * target minus 1.32 times the move reach, clamped to at most 0.18 per startup tick beyond 3,
     * capped at 0.65. Example: distance 3.0, reach 1.25 gives reach 1.65 and gap 1.35; hitFrom 8
     * gives a cap of min(0.65, 0.9) = 0.65, so approach is 0.65.
     */
    private boolean startMove(Stage next, Move move, ServerPlayer target) {
        if (!canAnswer(target, move)) return false;
        face(target);
        CombatEngine.start(boss, move, 0);
        if (move.kind == Move.Kind.ATTACK && move.hitFrom >= 0 && move != HerobrineMoves.RIFT_CATCH) {
            double reach = 1.65 * move.reach / 1.25;
            CombatEngine.get(boss).approach = (float) Mth.clamp(boss.position().subtract(target.position()).horizontalDistance()
                    - reach, 0.0, Math.min(0.65, 0.18 * Math.max(0, move.hitFrom - 3)));
        }
        stage = next;
        return true;
    }

    /**
     * busy is the player's remaining reaction ticks plus hitstop; an attack is allowed when the
     * player is free or when the hit frame comes at least 3 ticks after they recover. Example:
     * reaction length 20 at tick 15 with hitstop 2 gives busy 7, so hitFrom must be 10 or more.
     */
    private boolean canAnswer(ServerPlayer target, Move move) {
        if (move.kind != Move.Kind.ATTACK || move.hitFrom < 0) return true;
        Combatant player = CombatEngine.get(target);
        int busy = player.reacting() ? (player.move.length - player.tick + player.hitstop) : 0;
        return busy == 0 || busy + 3 <= move.hitFrom;
    }

    /**
     * && binds tighter than ||: true when no move runs, or when this move is at or past the cancel
     * tick outside hitstop.
     */
    private boolean finished(Combatant self, Move move, int cancel) {
        return self.move == null || self.move == move && self.hitstop == 0 && self.tick >= cancel;
    }

    /**
     * Measures the angle from target to boss and tries points rotated by positive offsets, so the
     * flank always lies on the same side. The first candidate that passes safeStanding, is visible
     * to the target and is within 7 blocks of the boss wins; offset varies slowest, then radius,
     * then the height step.
     */
    @Nullable private Vec3 planFlank(ServerPlayer target) {
        Vec3 away = boss.position().subtract(target.position());
        double base = Math.atan2(away.z, away.x);
        for (double offset : new double[]{1.45, 1.7, 1.2}) for (double radius : new double[]{1.75, 2.0, 2.25}) for (int dy : new int[]{0,1,-1}) {
            Vec3 p = new Vec3(target.getX() + Math.cos(base + offset) * radius, Mth.floor(target.getY()) + dy, target.getZ() + Math.sin(base + offset) * radius);
            if (boss.safeStanding(p) && visible(p, target) && p.distanceToSqr(boss.position()) < 49.0) return p;
        }
        return null;
    }

    private boolean arrival(AssaultPearl pearl, ServerPlayer target) {
        Vec3 point = pearl.anchor();
        // The checks run before consume, so a pearl is used up only when the landing point is
        // within 6 blocks of the target, has sight of it and passes safeStanding.
        if (point.distanceToSqr(target.position()) > 36.0 || !visible(point, target) || !boss.safeStanding(point) || !pearl.consume(boss, id)) return false;
        ServerLevel level = (ServerLevel) boss.level();
        // Portal particles mark the point being left, before the warp moves the boss.
        level.sendParticles(ParticleTypes.PORTAL, boss.getX(), boss.getY() + 1.0, boss.getZ(), 10, 0.2, 0.45, 0.2, 0.02);
        boss.warpTo(point);
        warps++;
        face(target);
        sound(SoundEvents.ENDERMAN_TELEPORT, 1.3F);
        return true;
    }

    /**
     * True only for the four stage and move pairs listed.
     */
    boolean pressesOn(Move move) {
        return active && ((stage == Stage.HEAVY_ONE && move == HerobrineMoves.RIFT_HEAVY_1)
                || (stage == Stage.HEAVY_TWO && move == HerobrineMoves.RIFT_HEAVY_2)
                || (stage == Stage.DRAW && move == HerobrineMoves.RIFT_DRAW)
                || (stage == Stage.CATCH && move == HerobrineMoves.RIFT_CATCH));
    }

    void onExchange(Combatant.Outcome outcome) {
        if (!active) return;
        // MIKIRI always ends the run; DEFLECTED ends it unless the boss is already in BOUNCE,
        // which tick also tolerates.
        if (outcome == Combatant.Outcome.MIKIRI || (outcome == Combatant.Outcome.DEFLECTED && CombatEngine.get(boss).move != Moves.BOUNCE)) interrupt();
    }

    /**
     * Can be called when no run is active; then it only clears leftover projectiles and equipment.
     * CombatEngine is stopped only when the current move belongs to this assault, so unrelated
     * moves keep running.
     */
    void interrupt() {
        if (active) {
            Combatant self = CombatEngine.peek(boss);
            if (self != null && ownMove(self.move)) CombatEngine.stop(boss);
            halt();
        }
        if (blade != null && !blade.isRemoved()) blade.discard();
        if (outward != null && !outward.isRemoved()) outward.discard();
        if (returning != null && !returning.isRemoved()) returning.discard();
        blade = null; returning = outward = null;
        if (equipmentSaved) { boss.setItemSlot(EquipmentSlot.MAINHAND, originalMain); boss.setItemSlot(EquipmentSlot.OFFHAND, originalOff); equipmentSaved = false; }
        boss.setRiftReserveDrawn(false);
        active = false; targetId = id = null; stage = Stage.IDLE;
    }

    /**
     * Every move this assault can start, including the two hold moves.
     */
    private static boolean ownMove(@Nullable Move m) { return m != null && (m == HerobrineMoves.RIFT_HEAVY_1 || m == HerobrineMoves.RIFT_HEAVY_2 || m == HerobrineMoves.RIFT_THROW
            || m == HerobrineMoves.RIFT_DRAW || m == HerobrineMoves.RIFT_MARK || m == HerobrineMoves.RIFT_CATCH || m == HerobrineMoves.RIFT_IAI
            || m == HerobrineMoves.RIFT_RECOVER || m == HerobrineMoves.RIFT_DRAW_HOLD || m == HerobrineMoves.RIFT_CATCH_HOLD); }

    /**
     * Overwrites entries 0 and 1 of an already written HandItems list with the saved originals, so
     * a save taken mid-run stores the real weapons rather than empty hands or pearls. The tag is
     * left alone unless that list has exactly two entries.
     */
    void writePersistentEquipment(CompoundTag tag) {
        if (!equipmentSaved) return;
        ListTag hands = tag.getList("HandItems", CompoundTag.TAG_COMPOUND);
        if (hands.size() == 2) { hands.set(0, originalMain.saveOptional(boss.registryAccess())); hands.set(1, originalOff.saveOptional(boss.registryAccess())); }
    }

    /**
     * Poses the rig for the move at the given tick and facing, takes joint 5 for the right hand or
     * 8 for the left, and offsets it from the feet position.
     */
    private Vec3 hand(Move move, float tick, boolean right, Vec3 feet, float facing) {
        Vector3f socket = Rig.skeleton(CombatEngine.poseAt(boss, move, tick), Rig.HEROBRINE, facing, 1.0F)[right ? 5 : 8];
        return feet.add(socket.x, socket.y, socket.z);
    }

    private void aimDuringStartup(Combatant self, ServerPlayer target) {
        // Turning stops 2 ticks before the hit frame, so the swing direction is fixed for the end
        // of startup.
        if (self.move == null || self.move.kind != Move.Kind.ATTACK || self.tick >= self.move.hitFrom - 2) return;
        face(target);
        self.facing = boss.getYRot();
    }

    private boolean visible(Vec3 at, ServerPlayer target) {
        // Casts from 1.3 above the point to the target's box centre against block colliders only,
        // ignoring fluids; MISS means nothing blocks the line.
        return boss.level().clip(new ClipContext(at.add(0.0, 1.3, 0.0), target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss))
                .getType() == HitResult.Type.MISS;
    }

    private void face(ServerPlayer target) {
        Vec3 to = target.position().subtract(boss.position());
        // Converts the atan2 angle to Minecraft yaw, where 0 faces +Z. Example: a target straight
        // along +Z gives atan2 of 90 degrees, minus 90, so yaw 0.
        float yaw = (float) (Mth.atan2(to.z, to.x) * 180.0 / Math.PI) - 90.0F;
        boss.setYRot(yaw); boss.setYHeadRot(yaw); boss.yBodyRot = yaw;
    }

    /**
     * Vertical velocity is kept so gravity still acts while horizontal motion is cancelled.
     */
    private void halt() { boss.getNavigation().stop(); boss.getMoveControl().strafe(0.0F, 0.0F); boss.setDeltaMovement(0.0, boss.getDeltaMovement().y, 0.0); }
    private void sound(SoundEvent event, float pitch) { boss.level().playSound(null, boss.blockPosition(), event, SoundSource.HOSTILE, 0.8F, pitch); }
}
