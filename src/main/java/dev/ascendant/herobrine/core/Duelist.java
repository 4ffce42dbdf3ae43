package dev.ascendant.herobrine.core;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Per-entity duel policy.
 */
public interface Duelist {

	/** Whether the incoming move may interrupt this combatant. */
	boolean canBeInterrupted(Move incoming, Combatant defense);

	/** Called with the outcome of an exchange against another entity. */
	void onExchange(Combatant.Outcome outcome, LivingEntity other, Move theirs);

	/**
	 * Default: never presses on against the other move.
	 */
	default boolean pressesOn(Move theirs) {
		return false;
	}

	/** Whether this combatant may strike the target; by default only players and opponents. */
	default boolean mayStrike(LivingEntity other) {
		// Other living entities such as animals are left alone unless overridden.
		return other instanceof Player || other instanceof Opponent;
	}

	/**
	 * Default: neither pierces armor nor breaks wards.
	 */
	default boolean piercesArmor(LivingEntity target) {
		return false;
	}

	default boolean breaksWards(LivingEntity target) {
		return false;
	}

	/**
	 * Default: does nothing when a blow is refused.
	 */
	default void onBlowRefused(LivingEntity blocker) {
	}

	default float pushScale() {
		// 1 leaves push distance unchanged.
		return 1f;
	}

	default int flinchGrace() {
		// 0 adds no grace before flinching.
		return 0;
	}

	/** Multiplier for damage dealt to the target. */
	default float damageScale(LivingEntity against) {
		return 1f;
	}

	/**
	 * Default: never overpowers the incoming move.
	 */
	default boolean overpowers(Move theirs, LivingEntity against, Combatant defense) {
		return false;
	}
}
