/*
 * Runs a scripted sword combo for the boss, one server tick at a time. start checks the target,
 * range and phase, and saves both hand stacks. It then swaps in swords, picks an ordered move list
 * for the requested style, and hands the first move to CombatEngine through enter. Each later tick
 * re-checks the target, drives per-style footwork and facing around the running move, and advances
 * once that move ends or reaches its cancel point. interrupt ends the phrase and writes the saved
 * stacks back; writePersistentEquipment substitutes them into saved hand data while a phrase runs.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.CombatNet;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineAnimeMoves;
import dev.ascendant.herobrine.core.HerobrineBattouMoves;
import dev.ascendant.herobrine.core.HerobrineSwordPhrases;
import dev.ascendant.herobrine.core.HerobrineThreeSwordMoves;
import dev.ascendant.herobrine.core.Move;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Scripted sword phrases for the phase-two boss. A successful start borrows a vanilla sword, draws the
 * Rift Reserve, plays the phrase's moves through the combat engine, and restores the boss's original
 * main-hand and off-hand stacks when the phrase ends or is interrupted.
 */
final class AnimeSwordAssault {
    private final AscendantHerobrine boss;
    /**
     * Held as an id and resolved again every tick, so a player who leaves the level ends the
     * phrase; interrupt clears it.
     */
    private @Nullable UUID targetId;
    private List<Move> phrase = List.of();
    /**
     * Hand stacks captured by start before any slot changes; interrupt and
     * writePersistentEquipment put these back in place of the borrowed swords.
     */
    private ItemStack main = ItemStack.EMPTY, off = ItemStack.EMPTY;
    /**
     * kimetsu is true when the style comes from HerobrineSwordPhrases; index is the position in
     * phrase; transitions counts advances past the first move; maximumAge caps the phrase length
     * in ticks.
     */
    private boolean active, kimetsu; private int index, age, transitions, maximumAge;
    /**
     * travel is the horizontal heading that passes and sidesteps are built on; enter and
     * faceToward refresh it.
     */
    private String style = "none"; private Vec3 travel = Vec3.ZERO;
    /**
     * Used only by the battou TURN move: the yaw when it began and the signed arc it eases
     * through.
     */
    private float turnStart, turnArc;
    /**
     * Movement allowance for one tick of kimetsu footwork: tick resets it to 0.3 and walk drains
     * it by the distance actually moved.
     */
    private double rootBudget;

    /** Shoulder-pass is one ordered body path, not several simultaneous cardinal impulses. */
    private int shoulderStep; private Vec3 shoulderDirection = Vec3.ZERO;

    AnimeSwordAssault(AscendantHerobrine boss) { this.boss = boss; }
    boolean active() { return active; }
    String style() { return style; }
    int transitions() { return transitions; }

    /**
     * Returns false with no state changed when any check fails; the squared-distance test of 100
     * limits the start to 10 blocks.
     */
    boolean start(ServerPlayer player, String requested) {
        if (!(List.of("iai", "water", "three", "battou").contains(requested) || HerobrineSwordPhrases.contains(requested))
            || boss.getPhase() != 2 || !boss.isAlive() || boss.getMainHandItem().isEmpty()
            || !boss.onGround() || !AscendantHerobrine.validOpponent(player)
            || !(player.level() == boss.level())
            || boss.distanceToSqr(player) > 100 || !boss.hasLineOfSight(player)) return false;
        // Kimetsu phrases also need the player within the distance the footwork can cover before
        // the first cut; a reach of 4.0 allows up to 16 squared.
        if (HerobrineSwordPhrases.contains(requested)) {
            double reach = maximumKimetsuRange(requested);
            if (boss.distanceToSqr(player) > reach * reach) return false;
        }
        main = boss.getMainHandItem(); off = boss.getOffhandItem(); targetId = player.getUUID();
        style = requested; kimetsu = HerobrineSwordPhrases.contains(requested); active = true; transitions = 0; age = 0; index = 0;
        shoulderStep = 0; shoulderDirection = Vec3.ZERO;
        phrase = kimetsu ? HerobrineSwordPhrases.phrase(requested)
            : switch (requested) {
                case "battou" -> HerobrineBattouMoves.phrase();
                case "iai" -> List.of(HerobrineAnimeMoves.IAI_LOAD, HerobrineAnimeMoves.IAI_PASS, HerobrineAnimeMoves.IAI_RETURN, HerobrineAnimeMoves.IAI_RECOVER);
                case "water" -> List.of(HerobrineAnimeMoves.WATER_COIL, HerobrineAnimeMoves.WATER_FLOW, HerobrineAnimeMoves.WATER_SETTLE);
                default -> List.of(HerobrineThreeSwordMoves.WINDMILL, HerobrineThreeSwordMoves.CROSS_RIGHT, HerobrineThreeSwordMoves.CROSS_LEFT, HerobrineThreeSwordMoves.FINISH);
            };
        // Example: moves with cancelFrom 10, 12 and 8 sum to 30, plus 96 gives 126, so the floor
        // of 150 ticks applies.
        maximumAge = Math.max(150, phrase.stream().mapToInt(move -> move.cancelFrom).sum() + 96);
        // A vanilla sword already in the main hand is kept; anything else is replaced by a diamond
        // sword while the phrase runs.
        if (!vanillaSword(main)) boss.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        boss.setRiftReserveDrawn(true);
        // Only "three" holds a second sword; every other style empties the off hand.
        boss.setItemSlot(EquipmentSlot.OFFHAND, requested.equals("three") ? new ItemStack(Items.IRON_SWORD) : ItemStack.EMPTY);
        boss.setTarget(player); enter(player);
        // Kimetsu footwork is opened, then fed the first move at tick 1 so its limits apply from
        // the start.
        if (kimetsu) {
            Combatant c = CombatEngine.get(boss);
            CombatFootwork.begin(boss, c); CombatFootwork.tick(boss, c, phrase.getFirst(), 1);
        }
        return true;
    }

    /**
     * Returns false only when no phrase is running; the tick that ends a phrase still returns
     * true.
     */
    boolean tick() {
        if (!active) return false;
        age++;
        // The 400 squared-distance bound lets the player drift up to 20 blocks, twice the start
        // range, before the phrase is dropped.
        if (age > maximumAge || !boss.isAlive() || boss.getPhase() != 2 || targetId == null
            || !(((ServerLevel)boss.level()).getEntity(targetId) instanceof ServerPlayer player)
            || !AscendantHerobrine.validOpponent(player) || !(player.level() == boss.level())
            || boss.distanceToSqr(player) > 400) { interrupt(); return true; }
        // Pathing and strafing are halted every tick so the boss moves only through this class's
        // own steps.
        Combatant c = CombatEngine.get(boss); boss.getNavigation().stop(); boss.getMoveControl().strafe(0, 0);
        if (c.reacting()) { interrupt(); return true; }
        // During hitstop nothing advances; kimetsu footwork is fed the current engine tick instead
        // of the next one.
        Move expected = phrase.get(index); SwordProjectileGuard.tick(boss, c, expected); if (c.hitstop > 0) {
            if (kimetsu) CombatFootwork.tick(boss, c, expected, c.tick);
            return true;
        }
        // All walk calls within one kimetsu tick share this 0.3-block total.
        rootBudget = 0.3;
        // Steering runs only while the engine still plays the expected move, so a move started
        // elsewhere is not steered.
        if (c.move == expected) {
            if (style.equals("battou")) tickBattou(player, c, expected);
            else if (style.equals("three")) tickThree(player, c, expected);
            else if (kimetsu) tickKimetsu(player, c, expected);
            // Opening approach for iai and water: from tick 2 to cancelFrom-1 it walks toward a
            // 1.65 standoff, at most 0.36 per tick; at 3.0 blocks the gap is 1.35 and the step is
            // 0.36.
            if (!style.equals("battou") && !kimetsu && (index == 0) && c.tick >= 2 && c.tick <= expected.cancelFrom - 1) {
                Vec3 toward = player.position().subtract(boss.position()).multiply(1, 0, 1);
                double gap = toward.length() - 1.65; if (gap > 0.05) walk(toward.normalize().scale(Math.min(0.36, gap)));
            }
            if (expected == HerobrineAnimeMoves.IAI_PASS && c.tick >= 5 && c.tick <= 6) walk(travel.scale(0.95));
            // (z, 0, -x) is travel turned 90 degrees, so WATER_FLOW drifts sideways on ticks 8 to
            // 10.
            if (expected == HerobrineAnimeMoves.WATER_FLOW && c.tick >= 8 && c.tick <= 10) walk(new Vec3(travel.z, 0, -travel.x).scale(0.25));
            if (kimetsu && c.tick < expected.cancelFrom) CombatFootwork.tick(boss, c, expected, c.tick + 1);
        }
        // Advances when the engine has no move, or when the expected move has reached its cancel
        // point; another move in progress leaves the phrase waiting until maximumAge ends it.
        if (c.move == null || (c.move == expected && c.tick >= expected.cancelFrom)) {
            index++; if (index >= phrase.size()) { interrupt(); return true; } transitions++; enter(player);
        }
        return true;
    }

    /**
     * Battou footwork: LOAD and COIL close in while turning, TURN eases the facing, and attack
     * moves approach before the hit and then pass or re-close.
     */
    private void tickBattou(ServerPlayer player, Combatant c, Move move) {
        if (move == HerobrineBattouMoves.LOAD) {
            faceToward(player, c, 12.0f);
            if (c.tick >= 2 && c.tick < move.cancelFrom) close(player, 0.36);
            return;
        }
        if (move == HerobrineBattouMoves.COIL) {
            if (c.tick >= 1 && c.tick <= move.cancelFrom) {
                faceToward(player, c, 12.0f);
                Vec3 toward = directionTo(player); Vec3 side = new Vec3(toward.z, 0, -toward.x);
                walkClear(player, side.scale(0.16)); close(player, 0.15);
            }
            return;
        }
        if (move == HerobrineBattouMoves.TURN) {
            // Smoothstep easing: with cancelFrom 10 at tick 4, t is 0.5 and eased is 0.5, so the
            // facing sits halfway through turnArc.
            float span = move.cancelFrom; float t = net.minecraft.util.Mth.clamp((c.tick + 1) / span, 0, 1);
            float eased = t * t * (3 - 2 * t); setFacing(c, turnStart + turnArc * eased);
            // Closing waits until the turn is 70% done and the player lies within about 32 degrees
            // of the facing.
            if (t >= 0.7f && forward().dot(directionTo(player)) > 0.85) close(player, 0.16);
            return;
        }
        if (move.kind != Move.Kind.ATTACK) return;
        if (c.tick < move.hitFrom - 1) {
            faceToward(player, c, 10.0f); if (c.tick >= 1) close(player, 0.22);
        }
        // After a PASS hit the boss moves 0.28 along travel, plus a sideways 0.24 on the first
        // tick after hitTo and 0.08 on later ones.
        if (move == HerobrineBattouMoves.PASS && c.tick > move.hitTo && c.tick <= move.cancelFrom) {
            Vec3 right = new Vec3(travel.z, 0, -travel.x);
            double pass = c.tick == move.hitTo + 1 ? 0.24 : 0.08;
            walkClear(player, travel.scale(0.28).add(right.scale(pass)));
        } else if (c.tick > move.hitTo && c.tick <= move.cancelFrom && !lastCut()) {
            faceToward(player, c, 10.0f); close(player, 0.22);
        }
    }

    /**
     * Three-sword footwork: WINDMILL only turns; other moves act only between hitTo and
     * cancelFrom.
     */
    private void tickThree(ServerPlayer player, Combatant c, Move move) {
        if (move == HerobrineThreeSwordMoves.WINDMILL) {
            faceToward(player, c, 12.0f);
            return;
        }
        if (c.tick <= move.hitTo || c.tick > move.cancelFrom) return;
        // CROSS_RIGHT closes to a 1.65 standoff rather than the default 1.20.
        if (move == HerobrineThreeSwordMoves.CROSS_RIGHT) { faceToward(player, c, 10.0f); close(player, 0.24, 1.65); }
        else if (move == HerobrineThreeSwordMoves.CROSS_LEFT) {
            Vec3 right = new Vec3(travel.z, 0, -travel.x);
            walkClear(player, travel.scale(0.28).add(right.scale(0.24)));
        }
    }

    private void tickKimetsu(ServerPlayer player, Combatant c, Move move) {
        // cut counts moves with a hit window up to and including the current one; an odd count
        // gives orbit +1 and an even count -1, so alternating styles switch sides each cut.
        int tick = c.tick; int cut = cutOrdinal();
        double orbit = cut % 2 == 0 ? -1 : 1; boolean anime = style.equals("thunderclap") || style.equals("rengoku");
        // For load moves, thunderclap and rengoku close to standoffs of 1.20 or 2.0; dead-calm
        // stops closing from tick 9.
        if (move.id.endsWith("_load")) {
            faceToward(player, c, 14.0f);
            if (anime) { if (tick >= 1) close(player, 0.30, style.equals("rengoku") ? 2.0 : 1.20); }
            else if (!style.equals("dead-calm") || tick < 9) if (tick >= 1) close(player, 0.30);
            return;
        } else if (move.kind == Move.Kind.ATTACK && move.hitFrom >= 0) {
            if (tick < move.hitFrom - 1) {
                faceToward(player, c, style.equals("sixfold") ? 18.0f : 14.0f);
                // dead-calm holds its ground before its first two cuts.
                if (tick >= 1 && !(style.equals("dead-calm") && cut < 3)) {
                    if (style.equals("flame-tiger")) orbit(player, orbit * 0.11);
                    close(player, anime ? 0.30 : 0.27);
                }
            } else if (tick > move.hitTo && tick < move.cancelFrom) {
                // afterCut is 1 on the first tick after the hit window, so "afterCut <= 2" covers
                // two ticks.
                int afterCut = tick - move.hitTo;
                if (!lastCut()) close(player, 0.27);
                // Each style picks its recovery step: orbit is a sidestep around the player,
                // signed by the cut's side where multiplied by orbit, and close advances toward
                // it.
                switch (style) {
                    case "thunderclap", "rengoku" -> { if (lastCut()) shoulderPass(player); }
                    case "sixfold" -> { if (afterCut <= 2) orbit(player, orbit * 0.20); }
                    case "sun-halo" -> { if (afterCut <= 2) orbit(player, orbit * 0.13); }
                    case "flowing-dragon" -> { if (afterCut <= 3) orbit(player, 0.21); }
                    case "water-wheel" -> { if (afterCut <= 3) orbit(player, 0.16); }
                    case "clear-sky" -> { if (afterCut <= 3) orbit(player, 0.10); }
                    case "flame-tiger" -> { if (afterCut <= 2) orbit(player, orbit * 0.17); }
                    case "hinokami" -> { if (afterCut <= 2 && !lastCut()) orbit(player, 0.18); }
                    case "zigzag", "crosscut" -> orbit(player, orbit * 0.23);
                    case "rising-spiral", "falling-star" -> orbit(player, 0.22);
                    case "quickdraw", "wheelback" -> orbit(player, orbit * 0.25);
                    case "needle", "flowing-counter" -> close(player, 0.27);
                    case "crescent-rush", "coiling-dragon", "storm-ladder", "split-moon", "high-tide" -> orbit(player, 0.20);
                    case "swallow-return", "viper-loop", "river-switch", "twin-horizon", "shearing-gate" -> orbit(player, orbit * 0.22);
                    case "chasing-shadow", "fan-rake", "broken-rhythm" -> orbit(player, orbit * 0.25);
                    case "thorn-drive", "thunder-chisel", "needle-weave", "mountain-press" -> close(player, 0.30);
                    case "low-tide", "falling-petal", "crown-breaker", "final-horizon" -> orbit(player, -0.18);
                    case "iron-loom", "reed-bend", "hinge-riposte" -> { if (cut > 1) close(player, 0.20); }
                    default -> {}
                }
                // thunderclap and rengoku skip re-facing here so a shoulder pass keeps its own
                // heading.
                if (!anime) faceToward(player, c, 14.0f);
            }
            return;
        } else if (move.id.endsWith("_recover") && shoulderStep > 0 && shoulderStep < 10) shoulderPass(player);
        else if (!move.id.endsWith("_recover")) {
            if (style.equals("thunderclap") && move.id.endsWith("_pass") && index > 0) shoulderPass(player);
            else if (style.equals("rengoku") && move.id.endsWith("_drive")) { if (tick >= 1 && tick < move.cancelFrom) close(player, 0.30); }
            else if (style.equals("sun-halo") && move.id.contains("_turn")) {
                double side = move.id.endsWith("_turn_2") ? -0.22 : 0.22;
                // The orbit is limited to ticks 1 through cancelFrom-2, while the 0.13 close runs
                // on every tick of the move.
                if (tick >= 1 && tick < move.cancelFrom - 1) orbit(player, side); close(player, 0.13);
            } else if (style.equals("hinokami") && (move.id.endsWith("_orbit") || move.id.endsWith("_turn") || move.id.endsWith("_spiral"))) {
                if (tick >= 0 && tick < move.cancelFrom) { orbit(player, 0.24); close(player, 0.18); }
            } else if (move.id.endsWith("_orbit")) {
                if (tick >= 1 && tick < move.cancelFrom - 1) orbit(player, style.equals("flowing-dragon") ? 0.20 : 0.15);
                close(player, 0.14);
            }
        }
        // Facing is held during an unfinished shoulder pass (steps 1 to 9).
        if (shoulderStep == 0 || shoulderStep >= 10) faceToward(player, c, 12.0f);
    }

    private int cutOrdinal() {
        int ordinal = 0;
        // Example: for load, cut, orbit, cut at index 3 this returns 2.
        for (int i = 0; i <= index; i++) if (phrase.get(i).hitFrom >= 0) ordinal++;
        return ordinal;
    }

    private boolean lastCut() {
        // Also true for the final move, and for any move with no later hit window.
        for (int i = index + 1; i < phrase.size(); i++) if (phrase.get(i).hitFrom >= 0) return false;
        return true;
    }

    private void orbit(ServerPlayer player, double amount) {
        // The sidestep is perpendicular to the line to the player; the sign of amount picks the
        // side.
        Vec3 toward = directionTo(player); walkClear(player, new Vec3(toward.z, 0, -toward.x).scale(amount));
    }

    /** Up to ten steps along the direction fixed at the first step: sideways early, then driving forward. */
    private void shoulderPass(ServerPlayer player) {
        Move move = phrase.get(index);
        // Each step counts only when the boss moves more than 0.01 blocks, so a blocked step is
        // retried on the next tick.
        if (shoulderStep >= 10 || !CombatFootwork.canTravel(move, CombatEngine.get(boss).tick)) return;
        // The direction is frozen at the first step; later facing changes do not bend the path.
        if (shoulderStep == 0) shoulderDirection = travel;
        Vec3 right = new Vec3(shoulderDirection.z, 0, -shoulderDirection.x);
        // Steps 0 to 2 move 0.08 forward and 0.27 sideways, steps 3 to 5 move 0.26 forward and
        // 0.035 sideways, and steps 6 to 9 move 0.26 straight.
        double scale = shoulderStep < 3 ? 0.08 : 0.26;
        double shoulder = shoulderStep < 3 ? 0.27 : shoulderStep < 6 ? 0.035 : 0.0;
        Vec3 before = boss.position(); walkClear(player, shoulderDirection.scale(scale).add(right.scale(shoulder)));
        if (boss.position().distanceToSqr(before) > 1.0E-4) shoulderStep++;
    }

    /** Skips a step that would pass through the target, unless already inside its radius and moving away. */
    private void walkClear(ServerPlayer player, Vec3 movement) {
        // Offset from the player to the boss, flattened to the ground plane.
        Vec3 horizontal = boss.position().subtract(player.position()).multiply(1, 0, 1);
        double along; double movementLenSq = movement.lengthSqr();
        if (movementLenSq < 1.0E-4) {
            along = 0;
        } else {
            // Fraction along the step nearest the player, clamped to the step; boss 2 east, step 3
            // west gives -(-6)/9 = 0.667, landing on the player.
            along = net.minecraft.util.Mth.clamp(-(horizontal.dot(movement)) / movementLenSq, 0, 1);
        }
        Vec3 nearest = horizontal.add(movement.scale(along));
        // A closest approach under 0.85 blocks skips the step, unless the boss already starts
        // inside 0.85 and the step does not head toward the player.
        if (nearest.lengthSqr() < 0.85 * 0.85 && !(horizontal.lengthSqr() < 0.85 * 0.85 && horizontal.dot(movement) >= 0)) return;
        walk(movement);
    }

    /**
     * Sets travel and facing for the move at index, then starts it in the engine.
     */
    private void enter(ServerPlayer player) {
        Move move = phrase.get(index);
        if (style.equals("battou") || style.equals("three") || kimetsu) {
            if (index == 0) {
                Vec3 toward = directionTo(player); travel = toward;
                // atan2 degrees minus 90 matches forward(): a heading of (0, 0, 1) gives yaw 0 and
                // forward (0, 0, 1).
                float yaw = (float)(net.minecraft.util.Mth.atan2(toward.z, toward.x) * net.minecraft.util.Mth.RAD_TO_DEG) - 90;
                boss.setYRot(yaw); boss.yBodyRot = yaw; boss.setYHeadRot(yaw);
            } else { travel = forward();
                if (move == HerobrineBattouMoves.TURN) {
                    turnStart = boss.getYRot(); Vec3 to = directionTo(player);
                    float targetYaw = (float)(net.minecraft.util.Mth.atan2(to.z, to.x) * net.minecraft.util.Mth.RAD_TO_DEG) - 90;
                    // wrapDegrees keeps the arc in -180 to 180, so TURN takes the shorter way
                    // round.
                    turnArc = net.minecraft.util.Mth.wrapDegrees(targetYaw - turnStart);
                }
            }
        } else {
            Vec3 toward = directionTo(player); travel = toward;
            float yaw = (float)(net.minecraft.util.Mth.atan2(toward.z, toward.x) * net.minecraft.util.Mth.RAD_TO_DEG) - 90;
            boss.setYRot(yaw); boss.yBodyRot = yaw; boss.setYHeadRot(yaw);
        }
        CombatEngine.start(boss, move, 0); Combatant c = CombatEngine.get(boss);
        if (kimetsu && c.footwork != null) CombatFootwork.tick(boss, c, move, 1);
        // The sweep sound is played here only for iai and water attack moves with a hit window.
        if (move.kind == Move.Kind.ATTACK && move.hitFrom >= 0 && !kimetsu && !style.equals("battou") && !style.equals("three")) {
            boss.level().playSound(null, boss.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 0.8f, attackPitch(move));
        }
    }

    /**
     * Sound pitch per style; heavy moves get a lower pitch where the style distinguishes them.
     */
    private float attackPitch(Move move) {
        return switch (style) {
            case "thunderclap" -> 1.90f; case "sixfold" -> move.heavy ? 1.75f : 1.85f;
            case "water-wheel", "flowing-dragon", "dead-calm" -> 1.15f;
            case "hinokami", "clear-sky", "sun-halo" -> 1.10f; case "flame-tiger" -> move.heavy ? 0.85f : 1.00f;
            case "rengoku" -> move.heavy ? 0.80f : 0.95f; case "battou" -> move.heavy ? 0.90f : 1.45f;
            case "iai" -> 1.60f; default -> 0.75f;
        };
    }

    /**
     * Estimates how far kimetsu footwork can carry the boss before the first cut, starting from
     * the 1.20 standoff.
     */
    private static double maximumKimetsuRange(String style) {
        List<Move> route = HerobrineSwordPhrases.phrase(style);
        Move load = route.getFirst();
        // A phrase with no hit window in any move makes this throw NoSuchElementException.
        Move firstCut = route.stream().filter(m -> m.hitFrom >= 0).findFirst().orElseThrow();
        double reach = 1.20;
        for (Move move : route) {
            // Sum the travel the live loops can cover up to the first cut, using the same `< cancelFrom` bound.
            for (int tick = 1; tick < move.cancelFrom; tick++) {
                if (!CombatFootwork.canTravel(move, tick)) continue;
                if (move == load) { if (!style.equals("dead-calm") || tick < 9) reach += 0.30; }
                else if (move == firstCut && tick < move.hitFrom - 1) reach += 0.27;
                else if (move.id.endsWith("_drive")) reach += 0.30;
            }
            // Example: a load with cancelFrom 6 adds five ticks of 0.30 for 2.70, and a first cut
            // with hitFrom 4 adds ticks 1 and 2 for 3.24.
            if (move == firstCut) break;
        }
        // dead-calm is capped at 2.70, other styles at 4.00.
        return Math.min(style.equals("dead-calm") ? 2.70 : 4.00, reach);
    }

    private Vec3 directionTo(ServerPlayer player) {
        Vec3 d = player.position().subtract(boss.position()).multiply(1, 0, 1);
        // Within 0.1 blocks the current facing is used, avoiding normalizing a near-zero vector.
        return d.lengthSqr() < 0.01 ? forward() : d.normalize();
    }
    private Vec3 forward() { float r = boss.getYRot() * ((float) Math.PI / 180.0f); return new Vec3(-net.minecraft.util.Mth.sin(r), 0, net.minecraft.util.Mth.cos(r)); }

    private void close(ServerPlayer player, double maxStep) { close(player, maxStep, 1.20); }
    private void close(ServerPlayer player, double maxStep, double standoff) {
        Vec3 d = player.position().subtract(boss.position()).multiply(1, 0, 1);
        double gap = d.length() - standoff;
        // Steps only when the gap exceeds 0.05 and the player lies within about 37 degrees of the
        // facing; at 2.0 apart with maxStep 0.3 the gap is 0.8 and the step 0.3.
        if (gap > 0.05 && forward().dot(d.normalize()) > 0.80) walk(d.normalize().scale(Math.min(maxStep, gap)));
    }

    private void faceToward(ServerPlayer player, Combatant c, float maxTurn) {
        // Kimetsu footwork keeps its facing while the current tick does not allow travel.
        if (kimetsu && !CombatFootwork.canTravel(phrase.get(index), c.tick)) return;
        Vec3 toward = directionTo(player);
        float desired = (float)(net.minecraft.util.Mth.atan2(toward.z, toward.x) * net.minecraft.util.Mth.RAD_TO_DEG) - 90;
        // Turns the shorter way, clamped: facing 170 toward -170 wraps to +20, clamped to 12,
        // giving 182.
        float yaw = c.facing + net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(desired - c.facing), -maxTurn, maxTurn);
        // Kimetsu footwork may cap the turn further for the current move.
        if (kimetsu) yaw = CombatFootwork.limitTurn(boss, c, phrase.get(index), yaw);
        setFacing(c, yaw); travel = forward();
    }

    private void setFacing(Combatant c, float yaw) {
        // Changes under 0.01 degrees are ignored, sparing a network sync.
        if (Math.abs(yaw - c.facing) < 0.01f) return;
        // Entity yaw, body, head and the combatant's facing are kept equal, then synced.
        boss.setYRot(yaw); boss.yBodyRot = yaw; boss.setYHeadRot(yaw); c.facing = yaw; CombatNet.sync(boss, c);
    }

    private static boolean vanillaSword(ItemStack stack) {
        return stack.is(Items.WOODEN_SWORD) || stack.is(Items.STONE_SWORD) || stack.is(Items.IRON_SWORD)
            || stack.is(Items.GOLDEN_SWORD) || stack.is(Items.DIAMOND_SWORD) || stack.is(Items.NETHERITE_SWORD);
    }

    private void walk(Vec3 movement) {
        if (kimetsu) {
            // Kimetsu steps are dropped on ticks without travel or once the root budget is spent.
            if (!CombatFootwork.canTravel(phrase.get(index), CombatEngine.get(boss).tick) || rootBudget <= 0.001) return;
            // Clamp the request to the remaining root budget before footwork limits it.
            if (movement.length() > rootBudget) movement = movement.normalize().scale(rootBudget);
            movement = CombatFootwork.limitTravel(boss, CombatEngine.get(boss), phrase.get(index), movement);
        }
        // A destination that is not safe to stand on cancels the whole step.
        if (!boss.safeStanding(boss.position().add(movement))) return;
        Vec3 before = boss.position(); boss.move(net.minecraft.world.entity.MoverType.SELF, movement); boss.hasImpulse = true;
        // The budget shrinks by the distance actually moved, which collisions can make shorter
        // than requested.
        if (kimetsu) rootBudget = Math.max(0, rootBudget - boss.position().distanceTo(before));
    }

    void interrupt() {
        // Repeat calls do nothing once the phrase is inactive.
        if (!active) return;
        Combatant state = CombatEngine.peek(boss); if (state != null) CombatFootwork.clear(boss, state);
        // The engine is stopped only for this phrase's own move, so a reaction or other move keeps
        // running.
        if (state != null && state.move != null && phrase.contains(state.move) && !state.reacting()) CombatEngine.stop(boss);
        boss.setItemSlot(EquipmentSlot.MAINHAND, main); boss.setItemSlot(EquipmentSlot.OFFHAND, off);
        boss.setRiftReserveDrawn(false); active = false; targetId = null;
        boss.getNavigation().stop(); boss.getMoveControl().strafe(0, 0);
    }

    /**
     * While active, hand entries 0 and 1 are overwritten with the saved main and off stacks, so
     * saved data holds them rather than the borrowed swords.
     */
    void writePersistentEquipment(net.minecraft.nbt.CompoundTag tag) {
        if (!active) return;
        net.minecraft.nbt.ListTag items = tag.getList("HandItems", net.minecraft.nbt.Tag.TAG_COMPOUND);
        // Left untouched unless the tag already holds exactly two hand entries.
        if (items.size() == 2) {
            items.set(0, main.saveOptional(boss.registryAccess()));
            items.set(1, off.saveOptional(boss.registryAccess()));
        }
    }
}
