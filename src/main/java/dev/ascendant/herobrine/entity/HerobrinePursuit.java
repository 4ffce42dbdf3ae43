/*
 * Runs a phase-two gap-closing attack by the boss against one player, in one of three styles:
 * sprinting along a navigation path, throwing a pearl and warping beside the target, or casting a
 * hook and dragging the target closer. start checks every precondition and sets up the first
 * stage. tick must then be called once per server tick and advances the Stage state machine. Any
 * failed check goes through interrupt, which stops pursuit moves, discards projectiles and
 * restores the hand item and sprint flag. recover performs that cleanup too but first plays a
 * recovery move, and the RECOVER stage then ends the run. The target's horizontal velocity is
 * sampled every tick and used to lead pearl landings and hook casts.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.combat.ReturningBlade;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrinePursuitMoves;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class HerobrinePursuit {
    /**
     * Speed modifier passed to navigation moveTo whenever the sprint style repaths.
     */
    private static final double SPRINT_PATH_SPEED = 1.20;
    /**
     * Cap, in blocks per tick, on the estimated target velocity, which keeps the lead for pearl
     * and hook bounded.
     */
    private static final double MAX_OBSERVED_SPEED = 0.36;
    /**
     * Cap, in blocks, on the pearl lead whatever the flight time: a velocity of 0.36 over 24 ticks
     * gives 8.64 blocks, which is clamped to 6.
     */
    private static final double MAX_PEARL_LEAD = 6.0;
    private final AscendantHerobrine boss;
    /**
     * Ring buffer of up to four target positions, with their game ticks stored in
     * targetSampleTicks; velocity is measured against the oldest entry.
     */
    private final Vec3[] targetSamples = new Vec3[4];
    private final long[] targetSampleTicks = new long[4];
    /**
     * Random sequence id for the current run, handed to pearl and hook launches and to pearl
     * consume; it is cleared on interrupt so owns turns false.
     */
    @Nullable private UUID id;
    @Nullable private UUID targetId;
    @Nullable private AssaultPearl pearl;
    @Nullable private PursuitHook hook;
    /**
     * Holds the item displaced when the pearl or hook style swaps temporaryMain into the hand;
     * tick compares the hand to temporaryMain by reference to detect outside changes.
     */
    private ItemStack originalMain = ItemStack.EMPTY;
    private ItemStack temporaryMain = ItemStack.EMPTY;
    private Stage stage = Stage.IDLE;
    /**
     * Keeps its last value after interrupt; only start overwrites it.
     */
    private String style = "none";
    private boolean active;
    private boolean replacedMain;
    private boolean sprintChanged;
    private boolean oldSprinting;
    /**
     * Set once the projectile has left; from then on flightDeadline, counted in age ticks, limits
     * how long the flight may last.
     */
    private boolean released;
    /**
     * Makes hookHits rise at most once per run, even though wasHooked is polled every tick.
     */
    private boolean countedHook;
    private int age;
    private int stageAge;
    private int blockedPaths;
    private int starts;
    private int pearlCasts;
    private int warps;
    private int hookCasts;
    private int hookHits;
    private int pullTicks;
    private int sprints;
    private int flightDeadline;
    private int targetSampleCount;
    private int nextTargetSample;
    private Vec3 observedVelocity = Vec3.ZERO;
    private Vec3 lastTargetPosition = Vec3.ZERO;
    /**
     * Any drop below this value aborts the run in tick.
     */
    private long lastTargetTick;
    private float healthAtStart;

    HerobrinePursuit(AscendantHerobrine boss) {
        this.boss = boss;
    }

    boolean active() {
        return this.active;
    }

    String style() {
        return this.style;
    }

    String stage() {
        return this.stage.name();
    }

    int starts() {
        return this.starts;
    }

    int pearlCasts() {
        return this.pearlCasts;
    }

    int warps() {
        return this.warps;
    }

    int hookCasts() {
        return this.hookCasts;
    }

    int hookHits() {
        return this.hookHits;
    }

    int pullTicks() {
        return this.pullTicks;
    }

    int sprints() {
        return this.sprints;
    }

    /**
     * Returns false whenever idle, because id is null then and active is false.
     */
    boolean owns(UUID sequence) {
        return this.active && sequence.equals(this.id);
    }

    /**
     * Returns false with no side effects if the style is unknown or a precondition fails. Only
     * sprint may start without line of sight, since it walks a path; pearl and hook need sight.
     */
    boolean start(ServerPlayer target, String requested) {
        if (!List.of("sprint", "pearl", "hook").contains(requested)) return false;
        if (this.boss.getPhase() != 2 || !this.boss.isAlive()
                || !AscendantHerobrine.validOpponent(target)
                || target.level() != this.boss.level() || !this.boss.onGround()
                || !this.boss.safeStanding(this.boss.position())
                || (!requested.equals("sprint") && !this.boss.hasLineOfSight(target))
                || this.boss.isAwakening() || this.boss.isStaggered()
                || CombatEngine.get(this.boss).reacting()
                || PursuitHook.entitledRiposte(target, this.boss)) {
            return false;
        }
        double distance = this.boss.distanceTo(target);
        // Allowed range: above 2.35 and up to 24 blocks for sprint, 20 for pearl, 16 for hook. A
        // target 18 blocks away passes for sprint and pearl but is rejected for hook.
        double maximum = requested.equals("sprint") ? 24.0 : requested.equals("pearl") ? 20.0 : 16.0;
        if (distance <= 2.35 || distance > maximum || Math.abs(target.getY() - this.boss.getY()) > 4.0
                || (requested.equals("pearl") && arrivalNear(target, target.position()) == null)) return false;

        // Cleans up anything left from a previous run (projectiles, swapped item, sprint flag)
        // before the fields are reused.
        interrupt();
        this.id = UUID.randomUUID();
        this.targetId = target.getUUID();
        this.style = requested;
        this.active = true;
        this.starts++;
        this.flightDeadline = 0;
        this.blockedPaths = 0;
        this.stageAge = 0;
        this.age = 0;
        this.countedHook = false;
        this.released = false;
        this.healthAtStart = this.boss.getHealth();
        resetTargetSamples(target);
        this.boss.setTarget(target);

        if (requested.equals("sprint")) {
            // The earlier sprint state is saved so interrupt can put it back.
            this.oldSprinting = this.boss.isSprinting();
            this.sprintChanged = true;
            this.boss.setSprinting(true);
            this.sprints++;
            this.stage = Stage.SPRINT;
            this.boss.getNavigation().moveTo(target, SPRINT_PATH_SPEED);
        } else {
            // A fresh pearl or rod stack replaces the hand item; the exact stack object is kept so
            // tick and restoreMain can compare by identity.
            this.originalMain = this.boss.getMainHandItem();
            this.temporaryMain = new ItemStack(requested.equals("pearl")
                    ? net.minecraft.world.item.Items.ENDER_PEARL : net.minecraft.world.item.Items.FISHING_ROD);
            this.boss.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, this.temporaryMain);
            this.replacedMain = true;
            // Stops movement and faces the target before the cast move starts, so the throw comes
            // from a standing pose.
            halt();
            face(target);
            this.stage = requested.equals("pearl") ? Stage.PEARL_CAST : Stage.HOOK_CAST;
            CombatEngine.start(this.boss, this.stage == Stage.PEARL_CAST
                    ? HerobrinePursuitMoves.PEARL_CAST : HerobrinePursuitMoves.HOOK_CAST, 0);
        }
        return true;
    }

    /**
     * Returns false only when no run is active; true means pursuit handled this tick, including
     * the tick on which it ends.
     */
    boolean tick() {
        if (!this.active) return false;
        // Checked before the abort tests, so a hook that latches on the same tick as an abort
        // still counts.
        if (this.hook != null && this.hook.wasHooked() && !this.countedHook) {
            this.countedHook = true;
            this.hookHits++;
        }
        this.age++;
        // Abort on a 100-tick overall cap, leaving phase two, a missing or invalid target,
        // distance over 28 blocks, any health loss since start, a combat reaction, awakening or
        // stagger, an entitled riposte, or a hand item that is no longer the temporary stack.
        if (this.age > 100 || !this.boss.isAlive() || this.boss.getPhase() != 2
                || this.targetId == null || !(((ServerLevel) this.boss.level()).getEntity(this.targetId)
                instanceof ServerPlayer target) || !AscendantHerobrine.validOpponent(target)
                || target.level() != this.boss.level() || this.boss.distanceToSqr(target) > 28.0 * 28.0
                || this.boss.getHealth() < this.healthAtStart || CombatEngine.get(this.boss).reacting()
                || this.boss.isAwakening() || this.boss.isStaggered()
                || PursuitHook.entitledRiposte(target, this.boss)
                || (this.replacedMain && this.boss.getMainHandItem() != this.temporaryMain)) {
            interrupt();
            return true;
        }
        // Sampled before the stage logic, so launches on this tick use the current velocity.
        observeTarget(target);
        this.stageAge++;
        Combatant self = CombatEngine.get(this.boss);

        if (this.stage == Stage.SPRINT) {
            // Sprint ends on reaching 2.35 blocks or after 32 stage ticks.
            if (this.boss.distanceTo(target) <= 2.35 || this.stageAge >= 32) {
                interrupt();
                return true;
            }
            // Repaths every 4 ticks or whenever navigation finishes. A successful moveTo resets
            // the failure count, and three failures in a row end the run.
            if (this.stageAge % 4 == 0 || this.boss.getNavigation().isDone()) {
                if (this.boss.getNavigation().moveTo(target, SPRINT_PATH_SPEED)) {
                    this.blockedPaths = 0;
                } else if (++this.blockedPaths >= 3) {
                    interrupt();
                    return true;
                }
            }
            this.boss.getLookControl().setLookAt(target, 40.0F, 40.0F);
            return true;
        }

        // Every non-sprint stage keeps the boss planted each tick.
        halt();
        // After release, running past flightDeadline ends pearl runs outright, while hook runs
        // move into recovery.
        if (this.released && this.age > this.flightDeadline) {
            if (this.stage == Stage.PEARL_CAST || this.stage == Stage.PEARL_FLIGHT) {
                interrupt();
                return true;
            }
            if (this.stage == Stage.HOOK_CAST || this.stage == Stage.HOOK_FLIGHT) {
                recover();
                return true;
            }
        }
        // During hitstop the stage logic pauses, but age and the abort checks above still ran.
        if (self.hitstop > 0) return true;
        switch (this.stage) {
            case PEARL_CAST -> {
                // If the combat engine replaced the cast move, the run ends.
                if (self.move != HerobrinePursuitMoves.PEARL_CAST) {
                    interrupt();
                    return true;
                }
                // The pearl leaves the hand at move tick 7.
                if (!this.released && self.tick >= 7) {
                    Vec3 origin = ReturningBlade.handPosition(this.boss, 0.0F);
                    PearlPlan plan = planPearl(target, origin);
                    if (plan == null) {
                        interrupt();
                        return true;
                    }
                    this.pearl = AssaultPearl.launch(this.boss, this.id, target.getUUID(), origin,
                            plan.arrival(), plan.flightTicks());
                    if (this.pearl.isRemoved()) {
                        interrupt();
                        return true;
                    }
                    // Deadline is current age plus flight plus 4 grace ticks: at age 9 with a
                    // 14-tick flight it is 27.
                    this.flightDeadline = this.age + plan.flightTicks() + 4;
                    this.released = true;
                    this.pearlCasts++;
                    // The hand slot is set to the same EMPTY reference stored in temporaryMain, so
                    // the identity check in tick still passes and restoreMain can still put the
                    // original back.
                    this.temporaryMain = ItemStack.EMPTY;
                    this.boss.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, this.temporaryMain);
                    sound(SoundEvents.ENDER_PEARL_THROW, 1.1F);
                }
                // Flight begins only after release, once the cast move reaches its cancelFrom
                // tick.
                if (this.released && self.tick >= HerobrinePursuitMoves.PEARL_CAST.cancelFrom) {
                    enter(Stage.PEARL_FLIGHT);
                }
            }
            case PEARL_FLIGHT -> {
                if (this.pearl == null || this.pearl.isRemoved()) {
                    interrupt();
                    return true;
                }
                // Waits each tick until the pearl reports that it has landed.
                if (!this.pearl.isLanded()) break;
                Vec3 arrival = this.pearl.anchor();
                // Warping needs the landing anchor within 4.5 blocks of the target, a clear sight
                // line to it, safe footing, and a successful consume with this run's id.
                if (arrival.distanceToSqr(target.position()) > 4.5 * 4.5
                        || !visibleFrom(arrival, target) || !this.boss.safeStanding(arrival)
                        || !this.pearl.consume(this.boss, this.id)) {
                    interrupt();
                    return true;
                }
                ((ServerLevel) this.boss.level()).sendParticles(ParticleTypes.PORTAL,
                        this.boss.getX(), this.boss.getY() + 1.0, this.boss.getZ(),
                        12, 0.2, 0.4, 0.2, 0.02);
                // After the warp, recover plays the recovery move and restores the hand item.
                this.boss.warpTo(arrival);
                this.warps++;
                this.pearl = null;
                face(target);
                sound(SoundEvents.ENDERMAN_TELEPORT, 1.1F);
                recover();
            }
            case HOOK_CAST -> {
                if (self.move != HerobrinePursuitMoves.HOOK_CAST) {
                    interrupt();
                    return true;
                }
                // The hook leaves at move tick 6 and carries observedVelocity into the launch.
                if (!this.released && self.tick >= 6) {
                    this.hook = PursuitHook.launch(this.boss, this.id, target,
                            ReturningBlade.handPosition(this.boss, 0.0F),
                            this.observedVelocity);
                    if (this.hook.isRemoved()) {
                        interrupt();
                        return true;
                    }
                    // Deadline is the hook's maximum flight plus 4 ticks.
                    this.flightDeadline = this.age + PursuitHook.MAX_FLIGHT_TICKS + 4;
                    this.released = true;
                    this.hookCasts++;
                    sound(SoundEvents.FISHING_BOBBER_THROW, 1.05F);
                }
                if (this.released && self.tick >= HerobrinePursuitMoves.HOOK_CAST.cancelFrom) {
                    // The pull move starts when the cast window ends, before the hook has caught
                    // anything.
                    CombatEngine.start(this.boss, HerobrinePursuitMoves.HOOK_PULL, 0);
                    enter(Stage.HOOK_FLIGHT);
                }
            }
            case HOOK_FLIGHT -> {
                // A lost hook leads to recovery rather than interrupt, so the boss still plays the
                // recovery move.
                if (this.hook == null || this.hook.isRemoved()) {
                    recover();
                    return true;
                }
                if (this.hook.isHooked()) {
                    enter(Stage.HOOK_PULL);
                    sound(SoundEvents.FISHING_BOBBER_RETRIEVE, 0.85F);
                }
            }
            case HOOK_PULL -> {
                // The pull ends after 24 stage ticks, within 2.35 blocks, or when the hook is gone
                // or holds some other entity.
                if (this.hook == null || this.hook.isRemoved() || this.hook.getHookedEntity() != target
                        || this.stageAge > 24 || this.boss.distanceTo(target) <= 2.35) {
                    recover();
                    break;
                }
                // Pulls only while the target is out of hitstop; during hitstop the tick just
                // waits, and a refused pull step moves into recovery.
                if (CombatEngine.get(target).hitstop == 0 && !pull(target)) {
                    recover();
                }
            }
            case RECOVER -> {
                // Ends the run once the recovery move has been replaced or reaches its cancel
                // frame.
                if (self.move == null || self.move != HerobrinePursuitMoves.RECOVER
                        || self.tick >= HerobrinePursuitMoves.RECOVER.cancelFrom) interrupt();
            }
            // Any other stage, such as IDLE, ends the run.
            default -> interrupt();
        }
        return true;
    }

    /**
     * Refuses when the target is airborne, riding, in fluid or lava, blocking, or out of sight,
     * when the line from the boss's hand to the target's centre hits a block, or when the target's
     * current move is invulnerable or defending at its tick.
     */
    private boolean pull(ServerPlayer target) {
        Combatant defender = CombatEngine.get(target);
        if (!target.onGround() || target.isPassenger() || target.isInWaterOrBubble()
                || target.isInLava() || !this.boss.hasLineOfSight(target) || target.isBlocking()
                || PursuitHook.entitledRiposte(target, this.boss)
                || this.boss.level().clip(new ClipContext(ReturningBlade.handPosition(this.boss, 0.0F),
                            target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, this.boss)).getType() != HitResult.Type.MISS
                || (defender.move != null && (defender.move.invulnerable(defender.tick)
                        || defender.move.defends(defender.tick)))) {
            return false;
        }
        // Horizontal vector from the target to the boss; the target is drawn in until it stands
        // 2.20 blocks away.
        Vec3 delta = this.boss.position().subtract(target.position()).multiply(1.0, 0.0, 1.0);
        double gap = delta.length() - 2.20;
        // At 5 blocks apart the gap is 2.8, so each tick moves 0.34. At 2.25 apart the gap is
        // 0.05, which is below 0.10, so no pull happens.
        if (gap <= 0.10) return false;
        Vec3 motion = delta.normalize().scale(Math.min(0.34, gap));
        if (!supportedStep(target, motion)) return false;
        // Vertical velocity is kept; hurtMarked plus the motion packet send the new velocity to
        // the player's client.
        target.setDeltaMovement(motion.x, target.getDeltaMovement().y, motion.z);
        target.hasImpulse = true;
        target.hurtMarked = true;
        target.connection.send(new ClientboundSetEntityMotionPacket(target));
        // Counts only pulls that were actually applied.
        this.pullTicks++;
        return true;
    }

    /**
     * Moves the target's box by motion and requires finite coordinates, build height, loaded
     * chunks in a 3×4×3 block around the cell, the world border, no collision, no liquid, and a
     * sturdy top face on the block below, so the step ends on solid footing.
     */
    private boolean supportedStep(ServerPlayer target, Vec3 motion) {
        net.minecraft.server.level.ServerLevel world = (net.minecraft.server.level.ServerLevel) this.boss.level();
        Vec3 next = target.position().add(motion);
        net.minecraft.core.BlockPos cell = net.minecraft.core.BlockPos.containing(next);
        net.minecraft.core.BlockPos below = cell.below();
        net.minecraft.world.phys.AABB box = target.getBoundingBox().move(motion);
        return Double.isFinite(next.lengthSqr()) && !world.isOutsideBuildHeight(cell)
                && world.hasChunksAt(cell.offset(-1, -1, -1), cell.offset(1, 2, 1))
                && world.getWorldBorder().isWithinBounds(box)
                && world.noCollision(target, box) && !world.containsAnyLiquid(box)
                && world.getBlockState(below).isFaceSturdy(world, below,
                net.minecraft.core.Direction.UP);
    }

    /**
     * Restarts sampling from the target's current position with zero velocity; called by start and
     * whenever observation sees a jump.
     */
    private void resetTargetSamples(ServerPlayer target) {
        this.lastTargetPosition = target.position();
        this.lastTargetTick = this.boss.level().getGameTime();
        this.targetSamples[0] = this.lastTargetPosition;
        this.targetSampleTicks[0] = this.lastTargetTick;
        this.targetSampleCount = 1;
        this.nextTargetSample = 1;
        this.observedVelocity = Vec3.ZERO;
    }

    // Estimates horizontal target velocity from a small ring buffer of samples; jumps or gaps reset it.
    private void observeTarget(ServerPlayer target) {
        long now = this.boss.level().getGameTime();
        // At most one sample per game tick; further calls in the same tick return early.
        if (now <= this.lastTargetTick) return;
        Vec3 position = target.position();
        long elapsed = now - this.lastTargetTick;
        Vec3 recent = position.subtract(this.lastTargetPosition);
        // Resets when more than 4 ticks have passed, the motion is not finite, horizontal speed
        // exceeds 1.5 blocks per tick (2.25 is 1.5 squared, scaled by elapsed squared), or the
        // height changes by more than 2 blocks.
        if (elapsed > 4L || !Double.isFinite(recent.lengthSqr())
                || recent.horizontalDistanceSqr() > 2.25 * elapsed * elapsed
                || Math.abs(recent.y) > 2.0) {
            resetTargetSamples(target);
            return;
        }
        // Until the buffer fills, the oldest sample is slot 0; after that, the slot about to be
        // written holds the oldest.
        int oldest = this.targetSampleCount < this.targetSamples.length ? 0 : this.nextTargetSample;
        long span = now - this.targetSampleTicks[oldest];
        // Horizontal displacement since the oldest sample divided by the ticks between them: 1.2
        // blocks over 4 ticks gives 0.3, under the cap, while 2.0 over 4 gives 0.5, scaled down to
        // 0.36.
        Vec3 velocity = position.subtract(this.targetSamples[oldest])
                .multiply(1.0, 0.0, 1.0).scale(1.0 / Math.max(1L, span));
        this.observedVelocity = velocity.lengthSqr() > MAX_OBSERVED_SPEED * MAX_OBSERVED_SPEED
                ? velocity.normalize().scale(MAX_OBSERVED_SPEED) : velocity;
        this.targetSamples[this.nextTargetSample] = position;
        this.targetSampleTicks[this.nextTargetSample] = now;
        this.nextTargetSample = (this.nextTargetSample + 1) % this.targetSamples.length;
        this.targetSampleCount = Math.min(this.targetSamples.length, this.targetSampleCount + 1);
        this.lastTargetPosition = position;
        this.lastTargetTick = now;
    }

    /**
     * Flight time is distance divided by 0.85, rounded up and clamped to 10..24. Up to four passes
     * predict the target with lead, find a landing, and recompute flight time to that landing,
     * stopping once it is stable. At 12 blocks: 15 ticks; a velocity of 0.2 gives a 3.0 lead; a
     * landing 13 blocks away gives 16, so another pass follows.
     */
    @Nullable private PearlPlan planPearl(ServerPlayer target, Vec3 origin) {
        int flight = Mth.clamp((int) Math.ceil(origin.distanceTo(target.position()) / 0.85), 10, 24);
        for (int attempt = 0; attempt < 4; attempt++) {
            Vec3 predicted = target.position().add(pearlLead(flight));
            Vec3 arrival = arrivalNear(target, predicted);
            if (arrival == null) return null;
            int refined = Mth.clamp((int) Math.ceil(origin.distanceTo(arrival) / 0.85), 10, 24);
            if (refined == flight) return new PearlPlan(arrival, flight);
            flight = refined;
        }
        // If the passes never settle, the last flight value is used for one final landing.
        Vec3 arrival = arrivalNear(target, target.position().add(pearlLead(flight)));
        return arrival == null ? null : new PearlPlan(arrival, flight);
    }

    private Vec3 pearlLead(int flightTicks) {
        Vec3 lead = this.observedVelocity.scale(flightTicks);
        return lead.lengthSqr() > MAX_PEARL_LEAD * MAX_PEARL_LEAD
                ? lead.normalize().scale(MAX_PEARL_LEAD) : lead;
    }

    /**
     * Tries up to 45 points around the predicted spot on the side facing the boss: angles 0, ±0.4
     * and ±0.8 radians, radii 2.0, 2.3 and 1.8, heights floor(y) and one above and below. The
     * first point with safe footing and sight of the predicted target centre wins; returns null if
     * none qualify.
     */
    @Nullable private Vec3 arrivalNear(ServerPlayer target, Vec3 predictedPosition) {
        Vec3 radial = this.boss.position().subtract(predictedPosition).multiply(1.0, 0.0, 1.0).normalize();
        // When the boss stands at or directly above the predicted spot, the normalized vector is
        // zero, so +Z is used instead.
        if (radial.lengthSqr() < 0.01) radial = new Vec3(0.0, 0.0, 1.0);
        double base = Math.atan2(radial.z, radial.x);
        for (double angle : new double[] {0.0, 0.4, -0.4, 0.8, -0.8}) {
            for (double radius : new double[] {2.0, 2.3, 1.8}) {
                for (int dy : new int[] {0, 1, -1}) {
                    Vec3 point = new Vec3(
                            predictedPosition.x + Math.cos(base + angle) * radius,
                            Mth.floor(predictedPosition.y) + dy,
                            predictedPosition.z + Math.sin(base + angle) * radius);
                    // The target's box centre is shifted by the same offset as the prediction.
                    Vec3 predictedCenter = target.getBoundingBox().getCenter()
                            .add(predictedPosition.subtract(target.position()));
                    if (this.boss.safeStanding(point) && visibleFrom(point, predictedCenter)) return point;
                }
            }
        }
        return null;
    }

    private boolean visibleFrom(Vec3 point, ServerPlayer target) {
        return visibleFrom(point, target.getBoundingBox().getCenter());
    }

    private boolean visibleFrom(Vec3 point, Vec3 targetCenter) {
        // The ray starts 1.25 blocks above the standing point; only block colliders stop it, not
        // fluids.
        return this.boss.level().clip(new ClipContext(point.add(0.0, 1.25, 0.0),
                targetCenter, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this.boss)).getType() == HitResult.Type.MISS;
    }

    /**
     * Projectiles and the hand item are cleaned up at once; the RECOVER stage then waits for the
     * move to finish before interrupt ends the run.
     */
    private void recover() {
        clearProjectiles();
        restoreMain();
        CombatEngine.start(this.boss, HerobrinePursuitMoves.RECOVER, 0);
        enter(Stage.RECOVER);
    }

    /**
     * Also callable while idle: it then still clears projectiles, the hand item and the sprint
     * flag. The combat move is stopped only if it is one of the pursuit moves, so other moves keep
     * running.
     */
    void interrupt() {
        if (this.active) {
            Combatant self = CombatEngine.peek(this.boss);
            if (self != null && (self.move == HerobrinePursuitMoves.PEARL_CAST
                    || self.move == HerobrinePursuitMoves.HOOK_CAST
                    || self.move == HerobrinePursuitMoves.HOOK_PULL
                    || self.move == HerobrinePursuitMoves.RECOVER)) CombatEngine.stop(this.boss);
            halt();
        }
        clearProjectiles();
        restoreMain();
        // Sprint is restored only if the boss is still sprinting.
        if (this.sprintChanged && this.boss.isSprinting()) this.boss.setSprinting(this.oldSprinting);
        this.sprintChanged = false;
        this.active = false;
        this.targetId = null;
        this.id = null;
        this.stage = Stage.IDLE;
    }

    /**
     * The original item goes back only if the slot still holds the temporary stack; any other item
     * placed there is left in place.
     */
    private void restoreMain() {
        if (!this.replacedMain) return;
        if (this.boss.getMainHandItem() == this.temporaryMain) {
            this.boss.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, this.originalMain);
        }
        this.originalMain = this.temporaryMain = ItemStack.EMPTY;
        this.replacedMain = false;
    }

    // Saves the original main-hand item in place of the temporary pearl or rod.
    void writePersistentEquipment(CompoundTag tag) {
        // Acts only while the temporary stack is equipped, and only if the tag already holds a
        // two-entry HandItems list, written at MAINHAND's index; otherwise the tag is left
        // unchanged.
        if (!this.replacedMain || this.boss.getMainHandItem() != this.temporaryMain) return;
        var hands = tag.getList("HandItems", CompoundTag.TAG_COMPOUND);
        if (hands.size() == 2) {
            hands.set(net.minecraft.world.entity.EquipmentSlot.MAINHAND.getIndex(),
                    this.originalMain.saveOptional(this.boss.registryAccess()));
        }
    }

    /**
     * Discards live projectiles and drops both references.
     */
    private void clearProjectiles() {
        if (this.pearl != null && !this.pearl.isRemoved()) this.pearl.discard();
        if (this.hook != null && !this.hook.isRemoved()) this.hook.discard();
        this.pearl = null;
        this.hook = null;
    }

    /**
     * Resetting stageAge makes per-stage limits, such as the 24-tick pull, count from entering the
     * stage.
     */
    private void enter(Stage next) {
        this.stage = next;
        this.stageAge = 0;
    }

    private void face(ServerPlayer target) {
        Vec3 to = target.position().subtract(this.boss.position());
        // atan2 measures the angle from +X; subtracting 90 converts it to entity yaw, where 0
        // faces +Z. A target straight along +Z gives 90 − 90 = 0.
        float yaw = (float)(Mth.atan2(to.z, to.x) * 180.0 / Math.PI) - 90.0F;
        this.boss.setYRot(yaw);
        this.boss.setYHeadRot(yaw);
        this.boss.yBodyRot = yaw;
    }

    /**
     * Horizontal velocity is zeroed but vertical velocity is kept, so falling continues.
     */
    private void halt() {
        this.boss.getNavigation().stop();
        this.boss.getMoveControl().strafe(0.0F, 0.0F);
        this.boss.setDeltaMovement(0.0, this.boss.getDeltaMovement().y, 0.0);
    }

    private void sound(net.minecraft.sounds.SoundEvent sound, float pitch) {
        this.boss.level().playSound(null, this.boss.blockPosition(), sound,
                net.minecraft.sounds.SoundSource.HOSTILE, 0.8F, pitch);
    }

    /**
     * Sprint runs on its own; pearl goes cast, flight, recover; hook goes cast, flight, pull,
     * recover.
     */
    private enum Stage { IDLE, SPRINT, PEARL_CAST, PEARL_FLIGHT, HOOK_CAST, HOOK_FLIGHT, HOOK_PULL, RECOVER }

    /**
     * Landing point and flight ticks chosen by planPearl and passed to the pearl launch.
     */
    private record PearlPlan(Vec3 arrival, int flightTicks) {}
}
