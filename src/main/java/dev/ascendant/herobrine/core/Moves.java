/*
 * Builds and registers every combat move when the class loads, giving each a net id equal to its
 * position in a shared list, so a move can be found by that number or by its string id. The static
 * fields register in declaration order, then the static block runs three bootstrap calls that
 * register the generated moves after them, so each move's id depends on this exact order. The
 * helpers diag, flat and over feed a cut's frames to Choreo.cut, step builds a dodge, and
 * reactionFor maps a hit's impact to a reaction move.
 */
package dev.ascendant.herobrine.core;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** The move registry: moves by net id ({@link #byNet}) and by id ({@link #byId}). */
public final class Moves {
    /**
     * The index is the net id; only register appends, so ids start at 0 and have no gaps.
     */
    private static final List<Move> BY_NET = new ArrayList<>();
    /**
     * Keyed by string id; register refuses a second move with the same id, which keeps this map
     * and the list in step.
     */
    private static final Map<String, Move> BY_ID = new HashMap<>();

    private Moves() {}

    /**
     * The duplicate check runs before either collection changes, so a failed call leaves all ids
     * as they were. The net id is the list size before adding: the first move gets 0, the second
     * 1.
     */
    static Move register(Move move) {
        if (BY_ID.containsKey(move.id)) throw new IllegalStateException("Duplicate move " + move.id);
        move.netId = BY_NET.size(); BY_NET.add(move); BY_ID.put(move.id, move); return move;
    }

    /**
     * Null for a negative id or one at or past the count, such as the -1 of a move never
     * registered.
     */
    @Nullable
    public static Move byNet(int id) { return id >= 0 && id < BY_NET.size() ? BY_NET.get(id) : null; }
    /**
     * Null when no move has that id.
     */
    @Nullable
    public static Move byId(String id) { return BY_ID.get(id); }
    /**
     * An unmodifiable snapshot in net-id order; moves registered later don't appear in it.
     */
    public static List<Move> all() { return List.copyOf(BY_NET); }

    // === Shared wielder moves ===

    public static final Move SWORD_1 = register(diag("sword_1", Techniques.swordGuard(), new Choreo.Beat(1f, 1.2f, 3f, 5f, 6f, 11), 2.2f)
            .defend(0, 4).perfect(1, 3).cancel(6).forward(2f, 0.1f, 3f, 0.06f).next("sword_2").build());
    /**
     * Same beat as sword_1 but a flat cut with lift 1.2 instead of 2.2.
     */
    public static final Move SWORD_2 = register(flat("sword_2", Techniques.swordGuard(), new Choreo.Beat(1f, 1.2f, 3f, 5f, 6f, 11), 1.2f)
            .defend(0, 4).perfect(1, 3).cancel(6).forward(2f, 0.08f, 3f, 0.05f).next("sword_3").build());
    /**
     * The overhead finisher cancels at 16 and sets no next id, so the sword chain ends here.
     */
    public static final Move SWORD_3 = register(over("sword_3", Techniques.swordGuard(), 1f, 5f, new Choreo.Beat(1f, 6.5f, 8f, 12f, 14f, 22), 3f)
            .damage(1.5f).heavy().impact(Move.Impact.HEAVY).knockback(0.6f).shieldDamage(34).hitstop(4).defend(1, 8).perfect(5, 8).cancel(16)
            .forward(7f, 0.16f, 8f, 0.1f).build());
    /**
     * Airborne variant: zero lift, and no forward travel or next id.
     */
    public static final Move SWORD_AIR = register(diag("sword_air", Techniques.swordGuard(), new Choreo.Beat(1f, 1.1f, 2.5f, 4.5f, 5f, 9), 0f)
            .defend(0, 3).perfect(1, 3).cancel(6).build());
    /**
     * The heavy opener; moveScale 0.25 cuts the mover's translation to a quarter during the swing.
     */
    public static final Move AXE_1 = register(diag("axe_1", Techniques.swordGuard(), new Choreo.Beat(2f, 4.2f, 6f, 9f, 11f, 18), 2f)
            .heavy().impact(Move.Impact.HEAVY).shieldDamage(48).hitstop(3).defend(1, 7).perfect(4, 6).cancel(12).moveScale(0.25f).next("axe_2").build());
    public static final Move AXE_2 = register(over("axe_2", Techniques.swordGuard(), 1f, 5f, new Choreo.Beat(1f, 7.2f, 9f, 13f, 15f, 24), 3f)
            .damage(1.25f).heavy().impact(Move.Impact.HEAVY).knockback(0.7f).shieldDamage(60).hitstop(4).defend(1, 9).perfect(6, 9).cancel(17)
            .moveScale(0.25f).build());

    /**
     * Reach 1.1 lengthens the hit volume by a tenth over the sword cuts.
     */
    public static final Move TOOL_1 = register(diag("tool_1", Techniques.swordGuard(), new Choreo.Beat(1f, 1.7f, 3.5f, 5.5f, 6.5f, 12), 1.8f)
            .reach(1.1f).defend(0, 5).perfect(1, 4).cancel(7).next("tool_2").build());
    public static final Move TOOL_2 = register(flat("tool_2", Techniques.swordGuard(), new Choreo.Beat(1f, 1.7f, 3.5f, 5.5f, 6.5f, 12), 1.0f)
            .reach(1.1f).defend(0, 5).perfect(1, 4).cancel(7).build());

    /** Fist jab — the fast opener. */
    public static final Move FIST_JAB = register(Choreo.punch("fist_jab", false, Techniques.fistGuard(),
            Techniques.jabLoad(), Techniques.jabContact(), 1f, 2f, 3f, 5f, 6)
            .damage(1f).knockback(0.15f).shieldDamage(12).hitstop(1).cancel(4).next("fist_cross").build());
    /** Cross — the follow-up. */
    public static final Move FIST_CROSS = register(Choreo.punch("fist_cross", true, Techniques.fistGuard(),
            Techniques.crossLoad(), Techniques.crossContact(), 2f, 3f, 4f, 7f, 10)
            .damage(1.2f).knockback(0.3f).shieldDamage(16).forward(2f, 0.08f).cancel(6).next("fist_kick").build());
    /** Kick — the combo finisher. */
    public static final Move FIST_KICK = register(Choreo.kick("fist_kick", Techniques.fistGuard(),
            Techniques.kickChamber(Techniques.fistGuard()), Techniques.kickExtended(Techniques.fistGuard()), 3f, 4f, 5f, 7f, 11f, 13)
            .damage(1.8f).knockback(1.1f).forward(3f, 0.12f).cancel(9).build());

    // === Reactions ===
    public static final Move RECOIL          = register(Choreo.reaction("react_recoil", Techniques.swordGuard(), Techniques.recoil(), .12f, 3f, 7));
    /**
     * Every reaction starts from the sword guard; GUARD_CRUSH and REBUFFED reuse the deflected
     * pose, BOUNCE the recoil pose and MOB_STAGGER the flinch pose, with only the numbers
     * differing.
     */
    public static final Move DEFLECTED       = register(Choreo.reaction("react_deflected", Techniques.swordGuard(), Techniques.deflected(), .15f, 9f, 16));
    public static final Move FLINCH          = register(Choreo.reaction("react_flinch", Techniques.swordGuard(), Techniques.flinch(), .2f, 3f, 8));
    public static final Move FLINCH_HEAVY    = register(Choreo.reaction("react_flinch_heavy", Techniques.swordGuard(), Techniques.flinchHeavy(), .2f, 6f, 13));
    public static final Move KNOCKED         = register(Choreo.reaction("react_knocked", Techniques.swordGuard(), Techniques.knocked(), .15f, 8f, 16));
    public static final Move SWEPT           = register(Choreo.reaction("react_swept", Techniques.swordGuard(), Techniques.swept(), .1f, 12f, 20));
    public static final Move GUARD_CRUSH     = register(Choreo.reaction("react_guard_crush", Techniques.swordGuard(), Techniques.deflected(), .1f, 7f, 14));
    public static final Move STAGGER         = register(Choreo.reaction("react_stagger", Techniques.swordGuard(), Techniques.staggered(), .1f, 32f, 40));
    public static final Move MOB_STAGGER     = register(Choreo.reaction("react_mob_stagger", Techniques.swordGuard(), Techniques.flinch(), .2f, 12f, 24));
    public static final Move REBUFFED        = register(Choreo.reaction("react_rebuffed", Techniques.swordGuard(), Techniques.deflected(), .15f, 4f, 10));
    public static final Move BOUNCE          = register(Choreo.reaction("react_bounce", Techniques.swordGuard(), Techniques.recoil(), .1f, 2f, 5));
    /**
     * Keep this order: step(int) maps 0 to 3 onto these constants, and any other value, negative
     * included, falls to STEP_R.
     */
    public static final Move STEP_F = register(step("step_f", 0));
    public static final Move STEP_B = register(step("step_b", 1));
    public static final Move STEP_L = register(step("step_l", 2));
    public static final Move STEP_R = register(step("step_r", 3));

    static {
        // The generated moves register after the hand-written ones, in a fixed order: net ids are
        // registration indices, so both sides must register identically.
        long t0 = System.nanoTime();
        // Runs after every static field above has registered, so these moves take the ids that
        // follow. Each span is timed with nanoTime and divided by 1_000_000 into whole
        // milliseconds, so 2_400_000 ns logs as 2.
        HerobrineMoves.bootstrap();
        long t1 = System.nanoTime();
        HerobrinePursuitMoves.bootstrap();
        long t2 = System.nanoTime();
        Arts.bootstrap();
        long t3 = System.nanoTime();
        LogUtils.getLogger().info(
                "[moves] built in {} ms: herobrine {} ms, pursuit {} ms, arts {} ms; {} moves",
                (t3 - t0) / 1_000_000, (t1 - t0) / 1_000_000, (t2 - t1) / 1_000_000, (t3 - t2) / 1_000_000, BY_NET.size());
    }

    /**
     * Diagonal cut: the second load frame is the first drifted by (4, 3, -4) and the trailing
     * finish by (-3, -3, 3), giving Choreo.cut two frames on each side of contact.
     */
    static Move.Builder diag(String id, Pose guard, Choreo.Beat b, float lift) {
        Choreo.Frame load = Techniques.diagLoad();
        return Choreo.cut(id, guard, load, load.drift(4f, 3f, -4f), Techniques.diagContact(),
                Techniques.diagFinish(), Techniques.diagFinish().drift(-3f, -3f, 3f), b, lift);
    }

    /**
     * Flat cut: the drifts are (-4, -4, 0) and (3, 3, 0), so the third component never moves.
     */
    static Move.Builder flat(String id, Pose guard, Choreo.Beat b, float lift) {
        Choreo.Frame load = Techniques.flatLoad();
        return Choreo.cut(id, guard, load, load.drift(-4f, -4f, 0f), Techniques.flatContact(),
                Techniques.flatFinish(), Techniques.flatFinish().drift(3f, 3f, 0f), b, lift);
    }

    /**
     * Overhead cut: adds a rise frame ahead of the wind frame and passes windAt to Choreo.cut
     * beside it.
     */
    static Move.Builder over(String id, Pose guard, float riseAt, float windAt, Choreo.Beat b, float lift) {
        Choreo.Frame wind = Techniques.overWind();
        return Choreo.cut(id, guard, Techniques.overRise(), wind, windAt, wind.drift(3f, 0f, -4f),
                Techniques.overContact(), Techniques.overFinish(), Techniques.overFinish().drift(0f, 0f, 3f), b, lift);
    }

    /**
     * An 11-tick dodge: snaps to the direction pose at tick 1, holds it to tick 5, then eases back
     * to the guard by tick 11. It is invulnerable over ticks 0 to 4, cancellable only at tick 11,
     * and moveScale 0 roots its translation.
     */
    static Move step(String id, int dir) {
        Pose pose = Techniques.step(dir);
        return Move.step(id, 11)
                .key(0f, Techniques.swordGuard())
                .key(1f, pose, PoseScore.Ease.SNAP)
                .key(5f, pose, PoseScore.Ease.LINEAR)   // hold
                .key(11f, Techniques.swordGuard(), PoseScore.Ease.IN_OUT)
                .invulnerable(0, 4).cancel(11).moveScale(0f).build();
    }

    /** The step move for a dir (0 fwd / 1 back / 2 left / 3 right). */
    public static Move step(int dir) { return switch (dir) { case 0 -> STEP_F; case 1 -> STEP_B; case 2 -> STEP_L; default -> STEP_R; }; }

    /** The reaction a body flinches into, by the impact of the hit it took. */
    public static Move reactionFor(Move.Impact impact) {
        // The switch has no default and covers all four Impact constants, so a new constant fails
        // compilation here until it is mapped.
        return switch (impact) {
            case LIGHT  -> FLINCH;
            case HEAVY  -> FLINCH_HEAVY;
            case KICK   -> KNOCKED;
            case SWEEP  -> SWEPT;
        };
    }
}
