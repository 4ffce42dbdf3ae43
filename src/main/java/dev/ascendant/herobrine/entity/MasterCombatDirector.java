/*
 * Picks the boss's next combat action by scoring candidate actions against what it has seen of one
 * opponent. observe stores per-tick readings of the target in fields: guard time, retreat,
 * sideways motion, dodge streaks, eating or drinking, attack startup, empty swings and incoming
 * projectiles. choose combines those readings with a caller-built Context, penalises recent
 * repeats and returns the top candidate without changing any state. commit then records the
 * decision, so callers must commit each decision they use for combo follow-ups and repetition
 * penalties to work. A change of target clears all readings and history.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.core.Combatant;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.Vec3;

/** Combat decision engine for the boss. */
public final class MasterCombatDirector {
    public enum Action {CUT, RETURN_CUT, HEAVY, DANCE, RISE, CROSS, FINISH, JAB, HOOK, KICK, SWEEP, THRUST, COUNTER, SLIP,
                        RIFT, PEARL, RING, FAN, CONVERGE, IAI, WATER, THREE, GATE, FIELD, AEGIS, RUPTURE, ADVANCE,
                        BATTOU, HINOKAMI, CLEAR_SKY, SUN_HALO, THUNDERCLAP, SIXFOLD, WATER_WHEEL, FLOWING_DRAGON, DEAD_CALM, FLAME_TIGER,
                        RENGOKU, QUICKDRAW, ZIGZAG, CROSSCUT, NEEDLE, WHEELBACK, RISING_SPIRAL, FALLING_STAR, FLOWING_COUNTER;

        /**
         * Gives the style key of the drawn-sword techniques. IAI, WATER and THREE have fixed keys,
         * the listed ones use their lowercased name with hyphens (FLOWING_COUNTER becomes
         * "flowing-counter"), and every other action gives null.
         */
        public String animeStyle() {
            return switch (this) {
                case IAI -> "iai";
                case WATER -> "water";
                case THREE -> "three";
                case BATTOU, HINOKAMI, CLEAR_SKY, SUN_HALO, THUNDERCLAP, SIXFOLD, WATER_WHEEL, FLOWING_DRAGON,
                     DEAD_CALM, FLAME_TIGER, RENGOKU, QUICKDRAW, ZIGZAG, CROSSCUT, NEEDLE, WHEELBACK,
                     RISING_SPIRAL, FALLING_STAR, FLOWING_COUNTER ->
                        name().toLowerCase(Locale.ROOT).replace('_', '-');
                default -> null;
            };
        }
    }
    /**
     * Snapshot supplied by the caller for each choice; choose reads distance and height as blocks
     * against its thresholds and uses the flags to gate which candidate groups are offered.
     */
    public record Context(double distance, double height, boolean sight, boolean sword, boolean second,
                          boolean arsenalActive, boolean riftReady, boolean pearlReady, boolean arsenalReady,
                          boolean branch, int links, boolean stepReady) {}
    /**
     * stepDirection is 3 when the target's sideways reading is zero or positive and 2 otherwise.
     */
    public record Decision(Action action, String reason, int stepDirection) {}
    private record Candidate(Action action, double score, String reason) {}

    /**
     * Last committed actions, oldest first, capped at six by commit; choose reads it for combo
     * links and repetition penalties.
     */
    private final ArrayDeque<Action> recent = new ArrayDeque<>();
    private final Map<Action, Integer> counts = new EnumMap<>(Action.class);
    private UUID opponent;
    /**
     * Long.MIN_VALUE marks that no tick has been observed yet, so the first observe call always
     * proceeds.
     */
    private long observedAt = Long.MIN_VALUE;
    private long dodgeAt = Long.MIN_VALUE;
    /**
     * shieldTicks and retreatTicks are decaying counters, sameDodges is the current streak of
     * same-direction dodges, and dodgeDirection is -1 until a dodge is seen.
     */
    private int shieldTicks, retreatTicks, sameDodges, dodgeDirection = -1;
    private boolean consuming, startup, whiff, projectile;
    /**
     * Signed sideways speed of the target relative to the line from boss to target; its sign picks
     * the step direction.
     */
    private double lateral;
    private String reason = "unobserved";
    private int decisions, branches;

    /**
     * Meant to be called every tick before choose; extra calls in the same tick do nothing.
     */
    public void observe(AscendantHerobrine boss, ServerPlayer target, Combatant player) {
        long now = boss.level().getGameTime();
        // The first call (opponent still null) or a new target clears all readings and history
        // before the new UUID is stored.
        if (!target.getUUID().equals(opponent)) { reset(); opponent = target.getUUID(); }
        // Stops the counters below from advancing twice in one game tick.
        if (observedAt == now) return;
        observedAt = now;
        // Blocking adds one per tick up to 160, and releasing removes three. For example, seven
        // blocking ticks reach 7, which passes the "> 6" guard checks in choose, and three
        // released ticks bring it back to 0.
        shieldTicks = target.isBlocking() ? Math.min(160, shieldTicks + 1) : Math.max(0, shieldTicks - 3);
        // Horizontal unit vector from boss to target; y is zeroed so jumping or falling does not
        // count as retreating.
        Vec3 outward = target.position().subtract(boss.position()).multiply(1, 0, 1).normalize();
        Vec3 movement = target.getDeltaMovement();
        double retreat = movement.dot(outward);
        // Moving away faster than 0.045 blocks per tick adds one, up to 80; otherwise the count
        // drops by one.
        retreatTicks = retreat > 0.045 ? Math.min(80, retreatTicks + 1) : Math.max(0, retreatTicks - 1);
        // 2D cross product of the outward direction and the velocity. With outward (1,0,0) and
        // movement (0,0,0.1) it gives 0.1, so its size is the sideways speed and its sign the
        // side.
        lateral = outward.x * movement.z - outward.z * movement.x;
        if (player.stepping()) {
            // Start tick of the current step, taken as now minus the step's elapsed ticks; for
            // example now 1000 and tick 3 give 997.
            long chosenAt = now - player.tick;
            if (chosenAt != dodgeAt) {
                // A dodge in the same direction within 160 ticks of the last one extends the
                // streak; any other dodge restarts it at 1.
                sameDodges = player.stepDir == dodgeDirection && now - dodgeAt < 160 ? sameDodges + 1 : 1;
                // A dodge spans several ticks; recording its start tick counts it only once.
                dodgeDirection = player.stepDir;
                dodgeAt = chosenAt;
            }
        } else if (now - dodgeAt > 160) sameDodges = 0;
        // Only eating or drinking counts; other item uses such as drawing a bow leave this false.
        consuming = target.isUsingItem() && (target.getUseItem().getUseAnimation() == UseAnim.EAT || target.getUseItem().getUseAnimation() == UseAnim.DRINK);
        startup = player.inStartup();
        whiff = player.inRecovery() && player.cancelDelay > 0;
        // Scans one tick in four and keeps the result in between. It looks for a projectile owned
        // by the target within 7 blocks, with squared speed at least 0.06, heading within about 35
        // degrees of the boss's eyes (cosine above 0.82).
        if ((now & 3L) == 0) projectile = !boss.level().getEntitiesOfClass(Projectile.class,
            boss.getBoundingBox().inflate(7), p -> p.getOwner() == target && p.getDeltaMovement().lengthSqr() >= .06
                && p.getDeltaMovement().normalize().dot(boss.getEyePosition().subtract(p.position()).normalize()) > .82).isEmpty();
    }

    /**
     * Same as the two-argument form with every action allowed.
     */
    public Decision choose(Context c) { return choose(c, action -> true); }

    public Decision choose(Context c, Predicate<Action> allowed) {
        List<Candidate> candidates = new ArrayList<>();
        // Engaged needs sight and a height gap under 1.8 blocks; contact also needs distance under
        // 3.05.
        boolean engaged = c.sight && Math.abs(c.height) < 1.8;
        boolean contact = engaged && c.distance < 3.05;
        Action previous = recent.peekLast();

        // ADVANCE is always offered at a low score, so choose always has a candidate even when
        // nothing else applies.
        add(candidates, Action.ADVANCE, 1, "close_distance");
        // Without a sword the score is -1000, which add drops; at distance 4 with a sword THRUST
        // scores 35.
        if (engaged && c.distance < 4.4) add(candidates, Action.THRUST, c.sword ? 27 + c.distance * 2 : -1000, "intercept_distance");
        if (contact) {
            add(candidates, Action.CUT, c.sword ? 38 : -1000, "diagonal_pressure");
            add(candidates, Action.JAB, c.distance < 2.0 ? 34 : 8, "inside_blade_range");
            add(candidates, Action.HOOK, c.distance < 2.2 ? 32 : 6, "change_attack_side");
            add(candidates, Action.KICK, c.distance < 2.3 ? 30 : 8, "break_rhythm");
            add(candidates, Action.SWEEP, c.distance < 2.2 ? 24 : 6, "attack_footing");
            if (c.sword) {
                // Combo links: the previous action lifts its follow-up, CUT to RETURN_CUT to
                // HEAVY, and DANCE to RISE to CROSS to FINISH at 57.
                add(candidates, Action.RETURN_CUT, previous == Action.CUT ? 56 : 29, "follow_blade_momentum");
                add(candidates, Action.HEAVY, previous == Action.RETURN_CUT ? 55 : 27, "finish_crosscut");
                add(candidates, Action.DANCE, 35, "rising_sword_entry");
                if (previous == Action.DANCE) add(candidates, Action.RISE, 57, "continue_rising_arc");
                if (previous == Action.RISE) add(candidates, Action.CROSS, 57, "reverse_rising_arc");
                if (previous == Action.CROSS) add(candidates, Action.FINISH, 57, "descending_finish");
            }
            // These add a second entry for actions already offered; in the loop the higher-scoring
            // entry wins.
            if (shieldTicks > 6) {
                if (c.distance < 2.25) add(candidates, Action.KICK, 73, "sustained_guard");
                if (c.distance < 2.0) add(candidates, Action.SWEEP, 61, "guard_low_opening");
                if (c.sword) add(candidates, Action.HEAVY, 59, "crush_guard");
            }
            if (startup && (!c.arsenalActive || c.sword)) add(candidates, Action.COUNTER, 81, "read_attack_startup");
            if (whiff) add(candidates, c.sword ? Action.RETURN_CUT : Action.HOOK, 83, "punish_empty_swing");
            // The reason carries the dodge direction, for example "repeated_dodge_1".
            if (sameDodges >= 2 && c.distance < 2.0) add(candidates, Action.SWEEP, 88, "repeated_dodge_" + dodgeDirection);
        }
        // At 104 this outscores every contact option, but it needs a step ready and sight.
        if (projectile && c.stepReady && c.sight) add(candidates, Action.SLIP, 104, "incoming_projectile");
        if (startup && c.stepReady && c.distance < 3.8) add(candidates, Action.SLIP, 67, "leave_attack_line");
        if (consuming && engaged && c.distance < (c.sword ? 4.4 : 2.25))
            add(candidates, c.sword ? Action.THRUST : Action.KICK, 96, "interrupt_consumption");

        // Second-phase techniques need the second flag, a sword, and no active arsenal.
        if (c.second && c.sword && !c.arsenalActive) {
            if (c.riftReady && c.sight && c.distance < 12) {
                if (projectile) add(candidates, Action.AEGIS, 121, "layered_projectile_guard");
                if (c.distance > 4) add(candidates, Action.RUPTURE, shieldTicks > 20 ? 96 : 47, "interruptible_final_draw");
            }
            if (c.riftReady && engaged && c.distance > 1.0 && c.distance < 7.0) {
                // Nested choice: consuming or retreating gives 98, otherwise beyond 3 blocks 56,
                // else 37; for example distance 5 with no retreat gives 56.
                add(candidates, Action.IAI, consuming || retreatTicks > 5 ? 98 : c.distance > 3 ? 56 : 37, "battou_crossing_pass");
                if (c.distance < 3.5) add(candidates, Action.BATTOU, shieldTicks > 6 ? 86 : whiff ? 89 : 44, "six_cut_crossing_phrase");
                if (c.distance < 3.6) add(candidates, Action.WATER, sameDodges >= 2 ? 92 : 39, "circular_flow_homage");
                if (c.distance < 4.0) add(candidates, Action.THREE, whiff ? 87 : 41, "three_sword_windmill");
                if (c.distance < 3.5) {
                    add(candidates, Action.HINOKAMI, whiff ? 94 : 49, "continuous_sun_dance");
                    add(candidates, Action.CLEAR_SKY, c.height > .35 ? 98 : 46, "vertical_sun_circle");
                    add(candidates, Action.SUN_HALO, Math.abs(lateral) > .045 ? 100 : 48, "side_feint_and_return");
                    if (c.distance < 2.65) add(candidates, Action.DEAD_CALM, startup ? 116 : projectile ? 100 : 35, "still_guard_then_interception");
                    add(candidates, Action.FLAME_TIGER, shieldTicks > 6 ? 99 : whiff ? 97 : 50, "crossing_flame_claws");
                }
                if (c.distance < 2.7) {
                    add(candidates, Action.QUICKDRAW, consuming || whiff ? 112 : 57, "rapid_hip_draw_return");
                    add(candidates, Action.ZIGZAG, sameDodges >= 1 ? 114 : 56, "alternating_close_crossings");
                    add(candidates, Action.CROSSCUT, shieldTicks > 6 ? 109 : 55, "diagonal_cross_pressure");
                    add(candidates, Action.NEEDLE, retreatTicks > 3 ? 115 : 54, "successive_point_intercepts");
                    add(candidates, Action.WHEELBACK, Math.abs(lateral) > .045 ? 111 : 53, "passing_cut_then_return");
                    add(candidates, Action.RISING_SPIRAL, c.height > .2 ? 112 : 52, "ascending_cutting_planes");
                    add(candidates, Action.FALLING_STAR, shieldTicks > 12 ? 113 : 51, "descending_cross_finish");
                    add(candidates, Action.FLOWING_COUNTER, startup || projectile ? 120 : 50, "receive_then_short_counter_string");
                }
                if (c.distance < 4.6) {
                    add(candidates, Action.WATER_WHEEL, c.height > .3 ? 96 : c.distance > 2.5 ? 65 : 47, "forward_water_circle");
                    add(candidates, Action.FLOWING_DRAGON, shieldTicks > 14 ? 102 : Math.abs(lateral) > .045 ? 96 : 53, "encircling_water_pressure");
                }
                if (c.distance < 6.5) {
                    add(candidates, Action.THUNDERCLAP, consuming || retreatTicks > 5 ? 107 : c.distance > 3 ? 84 : 45, "lightning_gap_close");
                    add(candidates, Action.SIXFOLD, sameDodges >= 2 ? 111 : retreatTicks > 5 ? 94 : 51, "alternating_sixfold_crossings");
                    // Beyond 3 blocks: 110 if retreating, else 83; within 3 blocks: 101 under a
                    // guard held over 15 ticks, else 52.
                    add(candidates, Action.RENGOKU, c.distance > 3 ? retreatTicks > 5 ? 110 : 83 : shieldTicks > 15 ? 101 : 52, "committed_flame_charge");
                }
            }
            if (c.riftReady && engaged && c.distance >= 1.4 && c.distance < 5)
                add(candidates, Action.RIFT, retreatTicks > 5 ? 89 : 33, retreatTicks > 5 ? "cut_off_retreat" : "exchange_hands_and_flank");
            if (c.pearlReady && c.distance > 3 && c.distance < 12)
                add(candidates, Action.PEARL, engaged && retreatTicks <= 5 && !consuming ? 45 : 92, "cross_distance_by_pearl");
            if (c.arsenalReady && c.sight && c.distance > 2 && c.distance < 12) {
                add(candidates, Action.GATE, shieldTicks > 28 ? 99 : c.distance > 4 ? 79 : 34, "golden_gate_volley");
                add(candidates, Action.FIELD, retreatTicks > 8 ? 91 : 35, "blade_field_crossfire");
                add(candidates, Action.RING, shieldTicks > 28 ? 94 : 28, "surround_guard");
                add(candidates, Action.FAN, sameDodges >= 2 || Math.abs(lateral) > .065 ? 95 : 26, "cover_lateral_escape");
                add(candidates, Action.CONVERGE, retreatTicks > 8 || c.distance > 5 ? 78 : 25, "intercept_escape_point");
            }
        }

        Candidate best = null;
        double bestScore = -Double.MAX_VALUE;
        for (Candidate candidate : candidates) {
            // ADVANCE skips the availability check, so there is always a fallback choice.
            if (candidate.action != Action.ADVANCE && !allowed.test(candidate.action)) continue;
            double score = candidate.score;
            // Repetition penalties: -32 if it was the last action, -7 per copy in history, -48
            // more if the last two were both it. CUT at 38 after [CUT, CUT] ends at 38-32-14-48 =
            // -56.
            if (candidate.action == previous) score -= 32;
            for (Action prior : recent) if (prior == candidate.action) score -= 7;
            Iterator<Action> backward = recent.descendingIterator();
            if (backward.hasNext() && backward.next() == candidate.action
                && backward.hasNext() && backward.next() == candidate.action) score -= 48;
            // Strict comparison keeps the earlier candidate on ties.
            if (score > bestScore) { bestScore = score; best = candidate; }
        }
        // best is never null because ADVANCE bypasses the filter and any finite score beats the
        // starting value.
        return new Decision(best.action, best.reason, lateral >= 0 ? 3 : 2);
    }

    /**
     * Appends the action, drops the oldest beyond six, bumps its count, stores the reason and
     * tallies branch decisions.
     */
    public void commit(Decision decision, boolean branch) {
        recent.addLast(decision.action);
        while (recent.size() > 6) recent.removeFirst();
        counts.merge(decision.action, 1, Integer::sum);
        reason = decision.reason;
        decisions++;
        if (branch) branches++;
    }

    /**
     * Scores at or below -999 mark an unavailable action and are not added.
     */
    private static void add(List<Candidate> candidates, Action action, double score, String reason) {
        if (score > -999) candidates.add(new Candidate(action, score, reason));
    }

    /**
     * Clears all readings, history and tallies but keeps opponent; observe sets the new one right
     * after calling this.
     */
    public void reset() {
        dodgeAt = observedAt = Long.MIN_VALUE;
        sameDodges = retreatTicks = shieldTicks = 0;
        dodgeDirection = -1;
        consuming = startup = whiff = projectile = false;
        lateral = 0;
        recent.clear(); counts.clear();
        branches = decisions = 0;
        reason = "reset";
    }

    /**
     * Lowercased name of the last committed action, or "none" when history is empty.
     */
    public String lastAction() { return recent.isEmpty() ? "none" : recent.getLast().name().toLowerCase(Locale.ROOT); }
    public String lastReason() { return reason; }
    public int decisions() { return decisions; }
    public int branches() { return branches; }
    public int count(Action action) { return counts.getOrDefault(action, 0); }
    public int shieldTicks() { return shieldTicks; }
    public int repeatedDodges() { return sameDodges; }
    public boolean incomingProjectile() { return projectile; }
}
