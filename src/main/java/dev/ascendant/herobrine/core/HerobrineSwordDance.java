/*
 * Registers four sword dance phrases built by HerobrineChoreography.phrase, each one starting from
 * the pose the previous phrase has at its cancel frame: 16, then 11, then 11. The opening phrase
 * ends on the return-load frame, and the rise phrase starts its load from that same frame, so the
 * joins match. The finisher uses the longer phrase form, which takes an extra rise frame, a
 * separate wind frame and the number 8. It also adds heavy impact, armor over frames 8–16, and a
 * cancel frame at the very end of its beat.
 */
package dev.ascendant.herobrine.core;

/**
 * Registers the four chained sword dance phrases, ending in a heavy finisher.
 */
final class HerobrineSwordDance {
	private HerobrineSwordDance() {}

	static void bootstrap() {
		Choreo.Frame low = HerobrineChoreography.returnLoad();
		HerobrineMoves.DANCE_OPEN = Moves.register(HerobrineChoreography.phrase(
				"hb_dance_open", HerobrineChoreography.guard(), HerobrineChoreography.load(),
				HerobrineChoreography.load().drift(5, 2, -3), HerobrineChoreography.contact(),
				HerobrineChoreography.lowFinish(), low,
				new Choreo.Beat(4, 10.3f, 12, 15, 16, 25))
				.damage(6).knockback(.12f).defend(11, 13).tell(6).cancel(16)
				.forward(10, .10f, 11, .08f).build());

		// Frame 16 is the cancel frame of the open phrase, so cancelling into the rise starts from
		// that pose.
		Pose opened = HerobrineMoves.DANCE_OPEN.sample(16);
		Choreo.Frame rise = HerobrineChoreography.highFinish().drift(2, 2, -2);
		HerobrineMoves.DANCE_RISE = Moves.register(HerobrineChoreography.phrase(
				"hb_dance_rise", opened, low, low.drift(3, 3, -5),
				HerobrineChoreography.risingContact(), HerobrineChoreography.highFinish(), rise,
				new Choreo.Beat(1, 5.3f, 7, 10, 11, 20))
				.damage(6).knockback(.12f).defend(6, 8).cancel(11)
				.forward(5, .07f, 6, .05f).build());

		// Frame 11 is the cancel frame of the rise phrase, the point where the cross begins.
		Pose lifted = HerobrineMoves.DANCE_RISE.sample(11);
		Choreo.Frame diagonal = HerobrineChoreography.crossFinish().drift(-2, -3, 2);
		HerobrineMoves.DANCE_CROSS = Moves.register(HerobrineChoreography.phrase(
				"hb_dance_cross", lifted, HerobrineChoreography.crossLoad(),
				HerobrineChoreography.crossLoad().drift(3, 3, -2),
				HerobrineChoreography.crossContact(), HerobrineChoreography.crossFinish(), diagonal,
				new Choreo.Beat(2, 5.3f, 7, 10, 11, 21))
				.damage(7).knockback(.16f).defend(6, 8).cancel(11)
				.forward(5, .07f, 6, .05f).build());

		// Frame 11 is the cross phrase's cancel frame, so the finisher continues from there.
		Pose crossed = HerobrineMoves.DANCE_CROSS.sample(11);
		Choreo.Frame armed = HerobrineChoreography.overWind();
		HerobrineMoves.DANCE_FINISH = Moves.register(HerobrineChoreography.phrase(
				"hb_dance_finish", crossed, HerobrineChoreography.overRise(), armed, 8,
				armed.drift(3, 0, -3), HerobrineChoreography.overContact(),
				HerobrineChoreography.overFinish(), HerobrineChoreography.overFinish().drift(1, 0, 2),
				new Choreo.Beat(4, 13.2f, 15, 19, 27, 39))
				.damage(12).heavy().impact(Move.Impact.HEAVY).knockback(.65f)
				.shieldDamage(40).hitstop(5).tell(8).cancel(39).armor(8, 16)
				.forward(13, .14f, 14, .12f).build());
	}
}
