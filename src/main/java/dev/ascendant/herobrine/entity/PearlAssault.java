/*
 * Runs a phase-two attack for the boss as a small state machine that advances once per tick().
 * start() plans three standing spots around a player, puts a pearl in the offhand and begins the
 * cast move. tick() then moves through CAST, WAIT, ARRIVAL and CUT, returning to WAIT once per
 * landed pearl, and ends in RECOVER. The pearls array, the node index and the saved offhand item
 * are shared state, and both recover() and interrupt() reset them. interrupt() also clears the
 * sequence id that owns() checks. Outcomes passed to onExchange() can end the sequence early.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.combat.ReturningBlade;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

/** Phase-2-only pearl assault: three thrown pearls, each followed by a warp and a two-cut string. */
final class PearlAssault {
    private enum Stage { CAST, WAIT, ARRIVAL, CUT, RECOVER }
    private final AscendantHerobrine boss;
    /**
     * Planned landing points in throw order; they are copied in only from a complete plan, so no
     * slot is null while a run is active.
     */
    private final Vec3[] anchors = new Vec3[3];
    private final AssaultPearl[] pearls = new AssaultPearl[3];
    @Nullable private UUID id, targetId;
    private Stage stage = Stage.CAST;
    private boolean active, released;
    /**
     * node is the pearl being followed, cut is 0 or 1 at the current anchor, pause and recovery
     * count down in ticks, age caps a run at 300 ticks, and the last three counters are read back
     * through the getters.
     */
    private int node, cut, pause, recovery, age, casts, launched, warps;
    private ItemStack savedOffhand = ItemStack.EMPTY;
    /**
     * True only while savedOffhand holds the item the pearl displaced, so restoreOffhand() acts at
     * most once per run.
     */
    private boolean offhandReplaced;

    PearlAssault(AscendantHerobrine boss) { this.boss = boss; }
    boolean active() { return active; }
    boolean owns(UUID sequence) { return active && sequence.equals(id); }
    int casts() { return casts; }
    int launched() { return launched; }
    int warps() { return warps; }

    boolean start(ServerPlayer target) {
        // Refuses unless the boss is in phase 2, on the ground, in the same level and within 12
        // blocks of the target (144 = 12²).
        if (boss.getPhase() != 2 || !AscendantHerobrine.validOpponent(target) || target.level() != boss.level()
                || !boss.onGround() || boss.distanceToSqr(target) > 144.0D) return false;
        // Planning happens before interrupt(), so a failed plan leaves any running sequence
        // untouched.
        Vec3[] locked = plan(target);
        if (locked == null) return false;
        // The old run's pearls are cleared and its offhand restored first; otherwise savedOffhand
        // below could capture the previous pearl.
        interrupt();
        System.arraycopy(locked, 0, anchors, 0, 3);
        // Each run gets a fresh id, so owns() and the pearls can tell this run apart from earlier
        // ones.
        id = UUID.randomUUID(); targetId = target.getUUID(); active = true; released = false;
        age = recovery = pause = cut = node = warps = launched = casts = 0; stage = Stage.CAST;
        boss.setTarget(target); face(target); halt();
        // Hold a pearl in the offhand until release; the original item is restored afterwards.
        savedOffhand = boss.getOffhandItem(); offhandReplaced = true;
        boss.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.ENDER_PEARL));
        CombatEngine.start(boss, HerobrineMoves.PEARL_CAST, 0); return true;
    }

    /**
     * For each pearl, the search starts from the boss's bearing as seen from the target plus that
     * pearl's offset of 60°, -90° or 180°. It tries five angle nudges, three radii and three
     * heights in that order. It takes the first point that is standable, can see the target, and
     * lies at least 1.5 blocks from earlier picks (2.25 = 1.5²). It returns null if any pearl
     * finds no point.
     */
    private @Nullable Vec3[] plan(ServerPlayer target) {
        Vec3[] out = new Vec3[3]; double base = Math.atan2(boss.getZ() - target.getZ(), boss.getX() - target.getX());
        double[] spacing = { Math.PI / 3.0D, -Math.PI / 2.0D, Math.PI };
        for (int i = 0; i < out.length; i++) {
            // The labelled break leaves all three loops as soon as slot i is filled.
            angle: for (double extra : new double[] { 0.0D, 0.28D, -0.28D, 0.55D, -0.55D })
                for (double radius : new double[] { 1.85D, 2.15D, 2.5D })
                    for (int dy : new int[] { 0, 1, -1 }) {
                        double a = base + spacing[i] + extra;
                        Vec3 p = new Vec3(target.getX() + Math.cos(a) * radius, Mth.floor(target.getY()) + dy, target.getZ() + Math.sin(a) * radius);
                        if (!boss.safeStanding(p) || !visibleFrom(p, target)) continue;
                        boolean spaced = true;
                        for (int j = 0; j < i; j++) if (p.distanceToSqr(out[j]) < 2.25D) spaced = false;
                        if (spaced) { out[i] = p; break angle; }
                    }
            if (out[i] == null) return null;
        }
        return out;
    }

    /**
     * Returns false only when no run is active; on every other tick, including the one that ends
     * the run, it returns true.
     */
    boolean tick() {
        if (!active) return false;
        ServerLevel level = (ServerLevel) boss.level();
        if (!boss.isAlive() || boss.getPhase() != 2 || ++age > 300 || targetId == null
                || !(level.getEntity(targetId) instanceof ServerPlayer target)
                || !AscendantHerobrine.validOpponent(target) || target.level() != level) { interrupt(); return true; }
        halt(); Combatant self = CombatEngine.get(boss);
        // Recovery counts down only outside hitstop, and the run ends once it reaches zero and no
        // move is playing.
        if (stage == Stage.RECOVER) { if (self.hitstop == 0 && recovery > 0) recovery--; if (recovery <= 0 && self.move == null) interrupt(); return true; }
        // Being put into any reaction move other than the cast, bounce or recoil aborts the
        // assault.
        if (self.move != null && self.move.kind == Move.Kind.REACTION && self.move != HerobrineMoves.PEARL_CAST && self.move != Moves.BOUNCE && self.move != Moves.RECOIL) { recover(false); return true; }
        if (stage == Stage.CAST) {
            // The pearls leave on tick 10 of the cast, outside hitstop, and released prevents a
            // second throw. launched counts only the pearls still present after spawning.
            if (!released && self.move == HerobrineMoves.PEARL_CAST && self.tick >= 10 && self.hitstop == 0) {
                released = true; casts++; Vec3 origin = ReturningBlade.handPosition(boss, 0.0F);
                // The last argument grows by 6 per pearl, giving 24, 30 and 36.
                for (int i = 0; i < 3; i++) { pearls[i] = AssaultPearl.launch(boss, id, targetId, origin, anchors[i], 24 + i * 6); if (!pearls[i].isRemoved()) launched++; }
                restoreOffhand();
                level.playSound(null, boss.blockPosition(), SoundEvents.ENDER_PEARL_THROW, SoundSource.HOSTILE, 1.0F, 0.8F);
            }
            // A cast that ends without releasing, or that is replaced by another move, sends the
            // run to recovery.
            if (self.move == null) { if (released) stage = Stage.WAIT; else recover(false); }
            else if (self.move != HerobrineMoves.PEARL_CAST) recover(false);
            return true;
        }
        if (stage == Stage.WAIT) {
            if (self.move != null) return true;
            while (node < 3 && (pearls[node] == null || pearls[node].isRemoved())) node++;
            // Pearls that are missing or already removed are skipped, and once none remain the run
            // recovers.
            if (node >= 3) { recover(false); return true; }
            AssaultPearl pearl = pearls[node];
            if (!pearl.isLanded()) return true;
            Vec3 dest = pearl.anchor();
            // A landed anchor is used only if it is within 4.5 blocks of the target (20.25 =
            // 4.5²), can still see it, is standable, and the pearl accepts consumption for this
            // id. Otherwise that pearl is dropped and the next is tried on the following tick.
            if (dest.distanceToSqr(target.position()) > 20.25D || !visibleFrom(dest, target) || !boss.safeStanding(dest)
                    || !pearl.consume(boss, id)) { pearl.discard(); node++; return true; }
            level.sendParticles(ParticleTypes.PORTAL, boss.getX(), boss.getY() + 1.0D, boss.getZ(), 16, 0.2D, 0.45D, 0.2D, 0.03D);
            boss.warpTo(dest); warps++; face(target);
            level.playSound(null, boss.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.8F, 1.2F);
            pause = 6; cut = 0; stage = Stage.ARRIVAL; return true;
        }
        if (stage == Stage.ARRIVAL) {
            if (self.move != null) return true;
            // With pause at 6, the post-decrement returns early for values 6 through 1 and
            // proceeds at 0. If startCut fails, the stage stays ARRIVAL and the cut is retried
            // each tick.
            if (pause-- > 0) return true; if (startCut(target, HerobrineMoves.CUT_Q)) stage = Stage.CUT; return true;
        }
        // Once the second cut finishes or can be cancelled, the last anchor (node 2) ends with an
        // animated recovery. Earlier anchors stop the move and go back to WAIT for the next pearl.
        if (stage == Stage.CUT) {
            // Keep tracking the target until just before the attack connects.
            if (self.move != null && self.move.kind == Move.Kind.ATTACK && self.tick < self.move.hitFrom - 1) {
                face(target); self.facing = boss.getYRot();
            }
            // The second cut starts when the first has ended, or once CUT_Q's cancel window opens
            // outside hitstop.
            if (cut == 0 && (self.move == null || self.move == HerobrineMoves.CUT_Q && self.hitstop == 0 && self.move.cancellable(self.tick))) {
                if (startCut(target, HerobrineMoves.CUT_2)) cut = 1; return true;
            }
            if (cut == 1 && (self.move == null || self.move == HerobrineMoves.CUT_2 && self.hitstop == 0 && self.move.cancellable(self.tick)))
                if (node == 2) recover(true); else { CombatEngine.stop(boss); node++; stage = Stage.WAIT; }
        }
        return true;
    }

    /**
     * True only in the window before the first cut at an anchor has chained.
     */
    boolean pressesOn(Move attack) { return active && stage == Stage.CUT && cut == 0 && attack == HerobrineMoves.CUT_Q; }
    void onExchange(Combatant.Outcome outcome) {
        if (!active || stage == Stage.RECOVER) return; Combatant self = CombatEngine.get(boss);
        // A mikiri, or a deflection the boss is not already answering with a bounce, ends the
        // assault.
        if (outcome == Combatant.Outcome.MIKIRI || outcome == Combatant.Outcome.DEFLECTED && self.move != Moves.BOUNCE) recover(false);
    }
    private boolean startCut(ServerPlayer target, Move cut) {
        // wait is what remains of the victim's reaction plus hitstop; for example, length 20, tick
        // 12 and hitstop 2 give 10.
        Combatant victim = CombatEngine.get(target); int wait = victim.reacting() ? victim.move.length - victim.tick + victim.hitstop : 0;
        // The cut is held back while it would land inside the victim's reaction with fewer than 3
        // ticks to spare. With wait 10 and hitFrom 12, 13 > 12, so the call returns false and is
        // retried.
        if (wait > 0 && wait + 3 > cut.hitFrom) return false;
        // Beyond 4 blocks (16 = 4²) or out of sight, this anchor is abandoned and WAIT moves on to
        // the next pearl.
        if (boss.distanceToSqr(target) > 16.0D || !boss.hasLineOfSight(target)) { node++; stage = Stage.WAIT; return false; }
        face(target); CombatEngine.start(boss, cut, 0); return true;
    }
    /**
     * Recovery lasts 20 ticks, and animate is true only after the final cut.
     */
    private void recover(boolean animate) { clearPearls(); restoreOffhand(); stage = Stage.RECOVER; recovery = 20; if (animate) CombatEngine.start(boss, HerobrineMoves.PEARL_RECOVER, 0); }
    /**
     * Only moves belonging to this assault are stopped, so a reaction from elsewhere keeps
     * playing. When no run is active, the call just clears pearls and restores the offhand.
     */
    void interrupt() {
        if (active) {
            Combatant self = CombatEngine.peek(boss);
            if (self != null && (self.move == HerobrineMoves.PEARL_CAST || self.move == HerobrineMoves.CUT_Q
                    || self.move == HerobrineMoves.CUT_2 || self.move == HerobrineMoves.PEARL_RECOVER)) CombatEngine.stop(boss);
            halt();
        }
        clearPearls(); restoreOffhand(); active = false; id = targetId = null;
    }
    private void restoreOffhand() {
        if (!offhandReplaced) return; boss.setItemSlot(EquipmentSlot.OFFHAND, savedOffhand); savedOffhand = ItemStack.EMPTY; offhandReplaced = false;
    }
    void writePersistentEquipment(CompoundTag tag) {
        // During a run, the saved hand list gets the displaced item in place of the pearl, so a
        // save mid-cast stores the original offhand; this happens only if the list has exactly two
        // entries.
        if (!offhandReplaced) return; ListTag equipment = tag.getList("HandItems", CompoundTag.TAG_COMPOUND);
        if (equipment.size() == 2) equipment.set(EquipmentSlot.OFFHAND.getIndex(), savedOffhand.saveOptional(boss.registryAccess()));
    }
    private void clearPearls() { for (int i = 0; i < pearls.length; i++) { if (pearls[i] != null && !pearls[i].isRemoved()) pearls[i].discard(); pearls[i] = null; } }
    private boolean visibleFrom(Vec3 standAt, ServerPlayer target) {
        // The ray runs from 1.3 blocks above the standing point to the centre of the target's box
        // and tests collision shapes only, so fluids do not block it.
        return boss.level().clip(new ClipContext(standAt.add(0, 1.3D, 0), target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss)).getType() == HitResult.Type.MISS;
    }
    private void face(ServerPlayer target) {
        // Yaw is the atan2 angle minus 90°, so a target straight along +Z (atan2 = 90°) gives yaw
        // 0.
        Vec3 d = target.position().subtract(boss.position()); float yaw = (float) (Mth.atan2(d.z, d.x) * 180.0D / Math.PI) - 90.0F;
        boss.setYRot(yaw); boss.setYHeadRot(yaw); boss.yBodyRot = yaw;
    }
    /**
     * Vertical velocity is kept, so the boss still falls while held in place.
     */
    private void halt() { boss.getNavigation().stop(); boss.getMoveControl().strafe(0,0); boss.setDeltaMovement(0, boss.getDeltaMovement().y, 0); }
}
