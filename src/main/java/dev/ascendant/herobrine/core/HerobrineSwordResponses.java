/*
 * Builds two sword defence moves that start from the same caught-blade pose made by receive. The
 * guard move sweeps from the idle guard into the catch, holds it and eases back. The counter move
 * chains three edge sweeps from the catch through a turned edge and a strike into a
 * follow-through, then returns to guard.
 */
package dev.ascendant.herobrine.core;

final class HerobrineSwordResponses {
	private HerobrineSwordResponses() {}

	private static Pose receive() {
		return Arc.aim(new Pose().body(-17, 1, 0).base(.02F, .22F, 0, -8)
			.feet(2.1F, -.8F, .9F).left(-14, 9, -7, -34).head(3, 0),
			Techniques.d(-26, -34), -58, 66);
	}

	/** Catch a jab on the blade and hold the guard. */
	static Move.Builder guard() {
		Pose idle = HerobrineChoreography.guard();
		Pose catchedBlade = receive();
		Move.Builder b = Move.attack("hb_s_guard", 16)
			.striker(Striker.WEAPON, true);
		PoseScore s = b.score();
		s.key(0, idle);
		BladeIK.Track held = new BladeIK.Track(idle);
		BladeIK.sweep(s, held, 0, 2, idle, catchedBlade, PoseScore.Ease.OUT,
			PoseScore.Ease.OUT, null, false);
		s.key(13, catchedBlade, PoseScore.Ease.LINEAR)
			.key(14, catchedBlade, PoseScore.Ease.LINEAR)
			.key(16, idle, PoseScore.Ease.IN_OUT);
		// Defend and perfect both span 1 to 14, which is the whole stretch where the blade travels
		// to the catch and holds it, keyed at 13 and 14.
		return b.defend(1, 14).perfect(1, 14).tell(1).cancel(16)
			.moveScale(.20F).forward(1, .16F, 2, .12F)
			.chain(0, 0, 0);
	}

	/** Redirect with the blade: receive, turn the edge, then riposte. */
	static Move.Builder counter() {
		Pose catchedBlade = receive();
		Pose turned = Arc.aim(catchedBlade.copy().body(-23, -1, -1)
			.base(.035F, .23F, -.025F, -11)
			.left(-18, 11, -9, -39), Techniques.d(-39, -53), -44, 54);
		Pose lethalEdge = Arc.aim(new Pose().body(10, 3, -1).base(-.08F, .29F, -.2F, 6)
			.feet(2.15F, -1.45F, .9F).left(8, 12, -12, -29).head(-2, 0), Techniques.d(-10, -6), -8, 89);
		Pose followThrough = Arc.aim(new Pose().body(34, 2, -1).base(-.1F, .28F, -.1F, 17)
			.feet(2.15F, -1.45F, .9F).left(12, 14, -13, -25).head(-3, 0), Techniques.d(57, 20), -29, 66);
		Move.Builder b = Move.attack("hb_s_counter", 10)
			.striker(Striker.WEAPON, true);
		PoseScore s = b.score();
		// The local sweep reads each segment's start from s.at(from), so these calls must stay in
		// time order.
		s.key(0, catchedBlade); BladeIK.Track hit = new BladeIK.Track(catchedBlade);
		sweep(s, hit, 0, 1.1F, turned, PoseScore.Ease.LINEAR);
		sweep(s, hit, 1.1F, 2.5F, lethalEdge, PoseScore.Ease.IN);
		sweep(s, hit, 2.5F, 4, followThrough, PoseScore.Ease.OUT);
		s.key(5, followThrough.copy().body(36, 2, -1), PoseScore.Ease.LINEAR)
			.key(10, HerobrineChoreography.guard(), PoseScore.Ease.IN_OUT);
		return b.edgeAligned().hit(3, 4).damage(6).defend(0, 5).perfect(1, 4)
			.cancel(7).reach(1.25F).moveScale(.35F).chain(0, 0, 0);
	}

	private static void sweep(PoseScore s, BladeIK.Track arm, float from, float to, Pose dest,
		PoseScore.Ease travel) {
		Pose start = s.at(from);
		// The extra lift is 40% of the change in rf, capped at .32. A change of .5 gives .2, and a
		// change of 1 gives .4, which is capped to .32.
		float reserve = Math.min(.32F, Math.abs(dest.rf - start.rf) * .4F);
		// The lift reserve·sin(πu) is zero at both ends and peaks at u = .5. An IN travel ease is
		// paired with OUT as the second ease, and other eases are passed unchanged.
		BladeIK.sweepEdge(s, arm, from, to, start, dest, travel,
			travel == PoseScore.Ease.IN ? PoseScore.Ease.OUT : travel,
			(p, u) -> p.rlift += reserve * (float) Math.sin(Math.PI * u), false);
	}
}
