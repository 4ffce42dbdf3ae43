/*
 * Picks and runs multi-beat attack patterns for the boss against one player. choose scores every
 * catalog pattern whose range contains the current distance, using repetition history, how well
 * the player's current behaviour matches the pattern's cue, and the best beat to enter on. start
 * checks preconditions, records history and stages the entry beat. tick is then called every tick:
 * it walks to the staging point, closes to the action's entry range, dispatches the action through
 * the brain, and advances beats until the pattern completes or aborts. Per-run fields are reset by
 * start and prepareBeat and cleared by cancel, while the use counts and history deques persist
 * across runs.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrinePatternCatalog;
import dev.ascendant.herobrine.core.HerobrineSwordPhrases;
import dev.ascendant.herobrine.core.Move;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class HerobrineRepertoire {
    private final AscendantHerobrine boss;
    private final HerobrineBrain brain;
    /**
     * Ids of up to the last 24 started patterns, trimmed in start; any id here costs 100 points in
     * choose.
     */
    private final ArrayDeque<String> recent = new ArrayDeque<>();
    /**
     * Families of the last four started patterns; each candidate whose family is present loses 23
     * points.
     */
    private final ArrayDeque<String> families = new ArrayDeque<>();
    /**
     * Lifetime start count per pattern id; each use lowers that pattern's base score by 8.
     */
    private final Map<String, Integer> uses = new HashMap<>();
    /**
     * The last ten recorded actions, newest last; actionNovelty walks them newest first.
     */
    private final ArrayDeque<String> recentActions = new ArrayDeque<>();
    private final Map<String, Integer> actionUses = new HashMap<>();
    @Nullable private HerobrinePatternCatalog.Pattern pattern;
    @Nullable private UUID opponent;
    /**
     * beat indexes the current pattern's beats; age counts ticks since start and aborts past 1800;
     * travelTicks is the remaining staging walk; entryTicks counts approach or retry ticks for the
     * current beat; bridges counts pursuit connectors for that beat, at most two.
     */
    private int beat, entryBeat, age, travelTicks, entryTicks, starts, completions, actionCount, bridges;
    /**
     * launched means an action or connector was dispatched and tick is waiting on it; natural
     * selects the best-entry start and pathfinding approach; connector marks the launched action
     * as a pursuit bridge rather than a beat.
     */
    private boolean launched, natural, connector;
    /**
     * lastId survives cancel, so id() still reports the most recent pattern.
     */
    private String lastId = "none", endReason = "none", lastAction = "none";
    private Vec3 staging = Vec3.ZERO;

    HerobrineRepertoire(AscendantHerobrine boss, HerobrineBrain brain) {
        this.boss = boss;
        this.brain = brain;
    }

    boolean active() {
        return pattern != null;
    }

    String id() {
        return pattern == null ? lastId : pattern.id();
    }

    int beat() {
        return beat;
    }

    int starts() {
        return starts;
    }

    int completions() {
        return completions;
    }

    String endReason() {
        return endReason;
    }

    boolean naturalActive() {
        return active() && natural;
    }

    int entryBeat() {
        return entryBeat;
    }

    int actionCount() {
        return actionCount;
    }

    String lastAction() {
        return lastAction;
    }

    /**
     * Map.copyOf returns an unmodifiable copy, so callers cannot alter the counts that drive
     * novelty scoring.
     */
    Map<String, Integer> actionUsesSnapshot() {
        return Map.copyOf(actionUses);
    }

    /**
     * The count lowers actionNovelty permanently, while the ten-entry window adds short-term
     * penalties for recent repeats.
     */
    void recordAction(String action) {
        actionCount++;
        lastAction = action;
        actionUses.merge(action, 1, Integer::sum);
        recentActions.addLast(action);
        while (recentActions.size() > 10) recentActions.removeFirst();
    }

    /**
     * Score is 40 minus 8 per past use, plus cueScore, plus the score of the best entry beat,
     * minus 100 if recently used and 23 if its family is recent, plus a tie-break of at most 4.5.
     * For example, a pattern used twice with a GUARD cue against a blocking player gets 40 − 16 +
     * 35 = 59 before entry and tie-break. Returns null when no pattern's range contains the
     * distance.
     */
    @Nullable HerobrinePatternCatalog.Pattern choose(ServerPlayer target) {
        double distance = boss.distanceTo(target);
        Combatant player = CombatEngine.get(target);
        // radial is the horizontal unit vector from boss to target; retreat is the target's
        // velocity along it (positive means moving away) and lateral is the size of its sideways
        // component.
        Vec3 radial = target.position().subtract(boss.position()).multiply(1, 0, 1).normalize();
        double retreat = target.getDeltaMovement().dot(radial);
        double lateral = Math.abs(radial.x * target.getDeltaMovement().z - radial.z * target.getDeltaMovement().x);
        HerobrinePatternCatalog.Pattern best = null;
        double highest = -Double.MAX_VALUE;
        for (HerobrinePatternCatalog.Pattern candidate : HerobrinePatternCatalog.all()) {
            if (distance < candidate.minRange() || distance > candidate.maxRange()) continue;
            int entry = bestEntry(candidate, distance);
            double score = 40 - uses.getOrDefault(candidate.id(), 0) * 8
                    + cueScore(candidate.cue(), distance, target.isBlocking(), retreat, lateral, player.inStartup(), player.inRecovery(), brain.director().incomingProjectile())
                    + entryScore(candidate, entry, distance);
            if (recent.contains(candidate.id())) score -= 100;
            if (families.contains(candidate.family())) score -= 23;
            // The tie-break depends only on pattern id, boss UUID and start count, so it is
            // repeatable for the same state but shifts after every start; floorMod keeps it in
            // 0..100 even for negative hashes.
            int tie = candidate.id().hashCode() * 31 ^ boss.getUUID().hashCode() ^ starts * 73;
            tie ^= tie >>> 16;
            score += Math.floorMod(tie, 101) * 0.045;
            if (score > highest) { highest = score; best = candidate; }
        }
        return best;
    }

    /**
     * Strictly greater comparison keeps the earliest beat on ties; an empty beat list yields 0.
     */
    private int bestEntry(HerobrinePatternCatalog.Pattern candidate, double distance) {
        int best = 0;
        double highest = -Double.MAX_VALUE;
        for (int i = 0; i < candidate.beats().size(); i++) {
            double score = entryScore(candidate, i, distance);
            if (score > highest) { highest = score; best = i; }
        }
        return best;
    }

    /**
     * For example, an unused action on beat 2 scores 24 − 10, plus a fifth of the next beat's
     * novelty, minus 4 per block beyond its entry range capped at 30: at distance 6 with range 2.5
     * that is 14 off.
     */
    private double entryScore(HerobrinePatternCatalog.Pattern candidate,
            int entry, double distance) {
        String action = candidate.beats().get(entry).action();
        double score = actionNovelty(action) - entry * 5;
        if (entry + 1 < candidate.beats().size()) {
            score += actionNovelty(candidate.beats().get(entry + 1).action()) * 0.20;
        }
        score -= Math.min(30, Math.max(0, distance - entryRange(action)) * 4);
        return score;
    }

    /**
     * An unused action starts at +24, otherwise −6 per use down to −28. Walking recent actions
     * newest first: an exact repeat costs 52 within the last three and 24 further back, the same
     * silhouette within three costs 8, and two floating-blade actions within four cost 42. An
     * action used once and just performed scores −6 − 52 − 8 = −66.
     */
    private double actionNovelty(String action) {
        int count = actionUses.getOrDefault(action, 0);
        double score = count == 0 ? 24 : -Math.min(28, count * 6);
        int ago = 0;
        for (Iterator<String> seen = recentActions.descendingIterator(); seen.hasNext(); ago++) {
            String previous = seen.next();
            if (previous.equals(action)) score -= ago < 3 ? 52 : 24;
            if (ago < 3 && silhouette(previous).equals(silhouette(action))) score -= 8;
            // Back-to-back floating-blade actions are heavily penalized.
            if (ago < 4 && floatingBlade(previous) && floatingBlade(action)) score -= 42;
        }
        return score;
    }

    private static boolean floatingBlade(String action) {
        return switch (action) {
            case "gate", "field", "ring", "fan", "converge" -> true;
            default -> false;
        };
    }

    /**
     * Groups actions by shape for the silhouette penalty; pearl, rift, three and rupture map to
     * themselves so they only match themselves, and every unlisted action shares "crossing".
     */
    private static String silhouette(String action) {
        if (floatingBlade(action)) return "floating";
        return switch (action) {
            case "needle", "thorn-drive", "thunder-chisel", "needle-weave" -> "point";
            case "iai", "battou", "quickdraw", "thunderclap", "sixfold", "rengoku", "chasing-shadow" -> "draw";
            case "pearl", "rift", "three", "rupture" -> action;
            case "water", "water-wheel", "flowing-dragon", "sun-halo", "coiling-dragon", "viper-loop" -> "circle";
            case "aegis", "flowing-counter", "reed-bend", "hinge-riposte", "dead-calm" -> "receive";
            case "high-tide", "falling-star", "mountain-press", "crown-breaker", "split-moon" -> "overhead";
            default -> "crossing";
        };
    }

    /**
     * Retreat counts when the target moves away faster than 0.025 blocks per tick or is beyond 5
     * blocks; a whiff favours a player in recovery (36) over one in startup (15).
     */
    static double cueScore(HerobrinePatternCatalog.Cue cue, double range,
            boolean guard, double retreat, double lateral,
            boolean startup, boolean recovery, boolean projectile) {
        return switch (cue) {
            case PRESSURE -> 8;
            case GUARD -> guard ? 35 : -5;
            case RETREAT -> retreat > 0.025 || range > 5 ? 32 : -3;
            case LATERAL -> lateral > 0.025 ? 30 : 1;
            case PROJECTILE -> projectile ? 40 : -9;
            case WHIFF -> recovery ? 36 : startup ? 15 : -2;
            case CLOSE -> range < 2.6 ? 25 : -4;
        };
    }

    /**
     * A non-natural start always enters at beat 0 and approaches by direct steps.
     */
    boolean start(ServerPlayer target, HerobrinePatternCatalog.Pattern selected) {
        return start(target, selected, false);
    }

    boolean start(ServerPlayer target, HerobrinePatternCatalog.Pattern selected, boolean naturalSelection) {
        return start(target, selected, naturalSelection, false);
    }

    /**
     * Counter answers are natural starts with the staging walk removed.
     */
    boolean startCounterAnswer(ServerPlayer target, HerobrinePatternCatalog.Pattern selected) {
        return start(target, selected, true, true);
    }

    /**
     * Finds the entry beat start would pick at the current distance, then sums cancelFrom of the
     * moves before the first hitting move (negatives as 0) plus its hitFrom: moves with cancelFrom
     * 4 then hitFrom 3 give 7. Non-phrase actions and phrases without a hit give 0.
     */
    int counterPreparationTicks(ServerPlayer target,
            HerobrinePatternCatalog.Pattern selected) {
        String action = selected.beats().get(bestEntry(selected, boss.distanceTo(target))).action();
        if (!HerobrineSwordPhrases.contains(action)) return 0;
        int preparation = 0;
        for (Move move : HerobrineSwordPhrases.phrase(action)) {
            if (move.hitFrom >= 0) return preparation + move.hitFrom;
            preparation += Math.max(0, move.cancelFrom);
        }
        return 0;
    }

    private boolean start(ServerPlayer target, HerobrinePatternCatalog.Pattern selected,
            boolean naturalSelection, boolean counterAnswer) {
        // All checks run before any field changes, so a false return leaves state untouched; 576
        // is 24 blocks squared.
        if (!AscendantHerobrine.validOpponent(target) || target.level() != boss.level()
                || !boss.isAlive() || boss.isStaggered() || boss.getMainHandItem().isEmpty()
                || !boss.onGround() || boss.distanceToSqr(target) > 576
                || !boss.hasLineOfSight(target)) return false;
        natural = naturalSelection;
        entryBeat = natural ? bestEntry(selected, boss.distanceTo(target)) : 0;
        pattern = selected;
        opponent = target.getUUID();
        beat = entryBeat;
        age = 0;
        connector = false;
        launched = false;
        lastId = selected.id();
        endReason = "running";
        starts++;
        boss.setTarget(target);
        uses.merge(selected.id(), 1, Integer::sum);
        recent.addLast(selected.id());
        while (recent.size() > 24) recent.removeFirst();
        families.addLast(selected.family());
        while (families.size() > 4) families.removeFirst();
        // prepareBeat sets travelTicks for the entry beat, so the counter-answer override has to
        // come after it.
        prepareBeat(target);
        if (counterAnswer) {
            // Counter answers skip the staging walk and begin at once.
            travelTicks = 0;
        }
        return true;
    }

    /**
     * Returns false when idle or while a dispatched child action is still running, true otherwise,
     * aborts included. Validity uses a 48-block radius (2304 squared), and age is counted before
     * the wait, so the timeout also covers long actions.
     */
    boolean tick() {
        if (pattern == null) return false;
        ServerLevel world = (ServerLevel) boss.level();
        if (!(world.getEntity(opponent) instanceof ServerPlayer target) || !AscendantHerobrine.validOpponent(target)
                || !boss.isAlive() || boss.isStaggered() || boss.distanceToSqr(target) > 2304) {
            brain.abortPattern("opponent_or_boss_invalid"); return true;
        }
        if (++age > 1800) { brain.abortPattern("timeout"); return true; }
        boss.setTarget(target);
        if (launched) {
            if (brain.patternChildActive()) return false;
            Combatant self = CombatEngine.get(boss);
            if (self.reacting()) { brain.abortPattern("interrupted"); return true; }
            if (connector) {
                // A connector is not one of the pattern's beats, so the beat index stays.
                launched = false;
                connector = false;
                travelTicks = 0;
                entryTicks = 0;
            } else {
                // Finishing the last beat counts a completion; cancel runs first, so the pattern
                // is already cleared with reason "complete" when the brain is notified.
                beat += 1;
                if (beat >= pattern.beats().size()) {
                    completions++;
                    cancel("complete");
                    brain.patternFinished();
                    return true;
                }
                launched = false;
                prepareBeat(target);
            }
        }
        if (CombatEngine.get(boss).reacting()) { brain.abortPattern("interrupted"); return true; }
        HerobrinePatternCatalog.Beat next = pattern.beats().get(beat);
        // The staging walk spends up to travelTicks steps, ending early once moveTo arrives or is
        // blocked.
        if (travelTicks > 0) {
            travelTicks -= 1;
            if (!moveTo(staging)) travelTicks = 0;
            return true;
        }
        double desired = entryRange(next.action());
        if (boss.distanceTo(target) > desired || !boss.hasLineOfSight(target)) {
            // Each beat gets 70 ticks to reach range and sight before the pattern aborts.
            if (++entryTicks > 70) { brain.abortPattern("approach_timeout"); return true; }
            // After 6 ticks and more than half a block beyond range, a natural pattern may insert
            // up to two pursuit connectors for this beat.
            if (natural && entryTicks >= 6 && bridges < 2 && boss.distanceTo(target) > desired + 0.50
                    && bridgeDistance(target)) return true;
            Vec3 toward = target.position().subtract(boss.position()).multiply(1, 0, 1).normalize();
            // With the ranges entryRange returns, all at least 2.5, this standoff is always 2.1
            // blocks from the target on the boss's side.
            Vec3 destination = target.position().subtract(toward.scale(Math.min(desired - 0.2, 2.1)));
            if (natural) pursue(target); else moveTo(destination);
            return true;
        }
        boss.getNavigation().stop();
        boss.getMoveControl().strafe(0, 0);
        if (brain.dispatchPatternAction(target, next.action())) {
            launched = true;
            entryTicks = 0;
        } else {
            // A refused dispatch is retried for up to 24 ticks while stepping toward the target.
            if (++entryTicks > 24) { brain.abortPattern("entry_rejected"); return true; }
            moveTo(target.position());
        }
        return true;
    }

    /**
     * Every sword-phrase action uses 2.5, whatever its name, before the switch is reached.
     */
    static double entryRange(String action) {
        if (HerobrineSwordPhrases.contains(action)) return 2.5;
        return switch (action) {
            case "iai" -> 5.0;
            case "rift" -> 3.6;
            case "aegis", "rupture" -> 7.0;
            case "gate", "field", "ring", "fan", "converge", "pearl" -> 8.0;
            default -> 2.5;
        };
    }

    /**
     * radial points from target to boss, falling back to +z when they overlap, to avoid
     * normalizing a zero vector; side is its horizontal perpendicular. Flank offsets use the
     * distance clamped to 1.4–3.2, so at distance 5 the flank point is 2.3 out and 1.3 to the
     * side. Crossing motions get 9 walk ticks, other non-direct motions 6.
     */
    private void prepareBeat(ServerPlayer target) {
        bridges = 0;
        entryTicks = 0;
        HerobrinePatternCatalog.Motion motion = pattern.beats().get(beat).motion();
        Vec3 radial = boss.position().subtract(target.position()).multiply(1, 0, 1);
        if (radial.lengthSqr() < 0.01) radial = new Vec3(0, 0, 1);
        radial = radial.normalize();
        Vec3 side = new Vec3(-radial.z, 0, radial.x);
        double range = Mth.clamp(boss.distanceTo(target), 1.4, 3.2);
        staging = switch (motion) {
            case DIRECT -> boss.position();
            case WITHDRAW -> boss.position().add(radial.scale(1.4));
            case PRESS -> target.position().add(radial.scale(1.5));
            case LEFT_FLANK -> target.position().add(radial.scale(range * 0.72)).add(side.scale(1.3));
            case RIGHT_FLANK -> target.position().add(radial.scale(range * 0.72)).subtract(side.scale(1.3));
            case CROSS_LEFT -> target.position().add(radial.scale(0.25)).add(side.scale(1.65));
            case CROSS_RIGHT -> target.position().add(radial.scale(0.25)).subtract(side.scale(1.65));
        };
        travelTicks = motion == HerobrinePatternCatalog.Motion.DIRECT ? 0
                : motion == HerobrinePatternCatalog.Motion.CROSS_LEFT
                || motion == HerobrinePatternCatalog.Motion.CROSS_RIGHT ? 9 : 6;
    }

    /**
     * Marks the pursuit as a launched connector, so tick waits for it, then clears travel and
     * entry counters without advancing the beat.
     */
    private boolean bridgeDistance(ServerPlayer target) {
        if (!brain.tryNaturalPursuit(target, true)) return false;
        bridges++;
        connector = true;
        launched = true;
        entryTicks = 0;
        return true;
    }

    private void pursue(ServerPlayer target) {
        // Re-paths only on the first approach tick, every sixth tick, or once navigation finishes,
        // rather than every tick.
        if (entryTicks == 1 || entryTicks % 6 == 0 || boss.getNavigation().isDone()) {
            boss.getMoveControl().strafe(0, 0);
            boss.getNavigation().moveTo(target, 1.65);
        }
        boss.getLookControl().setLookAt(target, 40, 40);
    }

    /**
     * Takes one manual strafe step and returns false when within 0.3 blocks or when the next
     * 0.25-block step is unsafe or collides. Yaw turns at most 18 degrees per call toward the
     * target (or the movement direction if there is none), and the movement is then split into
     * forward and sideways parts relative to that yaw at 0.85 speed.
     */
    private boolean moveTo(Vec3 destination) {
        Vec3 delta = destination.subtract(boss.position()).multiply(1, 0, 1);
        if (delta.lengthSqr() < 0.09) { boss.getNavigation().stop(); return false; }
        Vec3 next = boss.position().add(delta.normalize().scale(0.25));
        if (!boss.safeStanding(next)
                || !boss.level().noCollision(boss, boss.getBoundingBox().move(delta.normalize().scale(0.25)))) {
            boss.getNavigation().stop();
            boss.getMoveControl().strafe(0, 0);
            return false;
        }
        Vec3 look = boss.getTarget() == null ? delta : boss.getTarget().position().subtract(boss.position());
        float facing = (float) (Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG) - 90f;
        boss.setYRot(boss.getYRot() + Mth.clamp(Mth.wrapDegrees(facing - boss.getYRot()), -18f, 18f));
        boss.yBodyRot = boss.getYRot();
        boss.setYHeadRot(boss.getYRot());
        boss.getNavigation().stop();
        float yaw = boss.getYRot() * Mth.DEG_TO_RAD;
        Vec3 direction = delta.normalize();
        float forward = (float) (-Mth.sin(yaw) * direction.x + Mth.cos(yaw) * direction.z);
        float sideways = (float) (Mth.cos(yaw) * direction.x + Mth.sin(yaw) * direction.z);
        boss.getMoveControl().strafe(forward * 0.85f, sideways * 0.85f);
        return true;
    }

    /**
     * A call while idle does nothing, so endReason keeps the first reason; lastId, counters and
     * history stay.
     */
    void cancel(String reason) {
        if (pattern == null) return;
        pattern = null;
        opponent = null;
        natural = false;
        connector = false;
        launched = false;
        endReason = reason;
        boss.getNavigation().stop();
        boss.getMoveControl().strafe(0, 0);
    }
}
