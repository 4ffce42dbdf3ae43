package dev.ascendant.herobrine.core;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** Per-entity duel state. */
public final class Combatant {
	// Presentation: net id of the pose being shown and when it last changed.
	public int shownNet = -1;
	/**
	 * Starts far in the past so elapsed-time checks treat it as long ago from the first tick.
	 */
	public float changedAt = -100f;

	public enum Outcome {
		NONE, HIT, ARMORED, BLOCKED, SHIELD_BROKEN, CLASH, DEFLECTED, PARRIED, GUARD_CRUSHED, DODGED, WHIFF, RIPOSTE, MIKIRI
	}

	@Nullable
	public Move move;
	public int tick;
	/** Freeze frames after a connected blow. */
	public int hitstop;
	public float facing;
	public float prevFacing;
	/** Footwork state; null when there is none. */
	@Nullable
	public CombatFootwork.State footwork;
	/** Side of the reaction, in [-1, 1]. */
	public float reactionSide;
	/**
	 * Ids are stored once each; a repeat add has no effect.
	 */
	public final Set<Integer> hitIds = new HashSet<>();
	/** Buffered next swing, and buffered step direction (-1 when none). */
	public boolean buffered;
	public int bufferedStep = -1;

	@Nullable
	public Move lastAttack;
	@Nullable
	public WeaponClass chainClass;
	public int comboExpire;
	public int stepCooldown;
	public int stepDir;
	public int swordLock;
	/** Game time the last attack ended. */
	public long lastAttackEnd = -100_000;
	public boolean composed;
	public boolean cleanDeflect;
	public float approach;
	public float posture;
	public int postureRest;
	/** Game time the last swing started. */
	public long lastSwingStart = -100_000;
	public int spam;
	public int cancelDelay;
	public boolean riposte;
	/**
	 * Long.MIN_VALUE means never. Compare against it directly; now - Long.MIN_VALUE overflows.
	 */
	public long riposteUntil = Long.MIN_VALUE;
	public int riposteTarget = -1;
	/** Consecutive deflects and the time of the last one. */
	public int deflectChain;
	public long deflectChainAt = Long.MIN_VALUE;
	public float shieldStability = 100;
	public int shieldRest;
	public int flinchCount;
	public long flinchWindow;
	public int flinchImmunity;
	/** Last recorded outcome, when it happened and the id of the other entity. */
	public Outcome lastOutcome = Outcome.NONE;
	public long lastOutcomeTick = Long.MIN_VALUE;
	public int lastOutcomeOther = -1;

	/** Presentation-only pose transition state. */
	@Nullable
	public Pose blendFrom;
	@Nullable
	public Pose lastShown;
	@Nullable
	public Pose footworkSource;
	public float lastShownAt = -100f;
	public float endedAt = -100f;

	public boolean acting() {
		return move != null;
	}

	public boolean attacking() {
		return move != null && move.kind == Move.Kind.ATTACK;
	}

	public boolean reacting() {
		return move != null && move.kind == Move.Kind.REACTION;
	}

	public boolean stepping() {
		return move != null && move.kind == Move.Kind.STEP;
	}

	public boolean inStartup() {
		// Only attacks have startup or recovery. Ticks from hitFrom to hitTo inclusive count as
		// neither.
		return attacking() && tick < move.hitFrom;
	}

	public boolean inRecovery() {
		return attacking() && tick > move.hitTo;
	}

	/** Records the outcome of an exchange, its game time and the other entity's id. */
	public void record(Outcome outcome, long tick, int otherId) {
		lastOutcome = outcome;
		lastOutcomeTick = tick;
		lastOutcomeOther = otherId;
	}
}
