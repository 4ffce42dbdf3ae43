/*
 * Builds and registers a three-sword sequence: a windmill spin, a right cross, a left cross and a
 * finish. Each move opens on the previous move's last pose, so the moves chain. The crosses come
 * from rapid, which samples a two-leg cubic Hermite curve computed by through. Nearly every built
 * pose passes through ground, which lowers the hips enough for the feet to reach.
 */
package dev.ascendant.herobrine.core;

public final class HerobrineThreeSwordMoves {
	public static Move WINDMILL, CROSS_RIGHT, CROSS_LEFT, FINISH;

	private HerobrineThreeSwordMoves() {}

	public static void bootstrap() {
		// Only the first call builds the moves; once WINDMILL is set, later calls return at once.
		if (WINDMILL != null) return;
		Pose guard = HerobrineChoreography.guard();
		Pose gather = ground(guard.copy().body(0, 8, 0).base(0, .8F, -.12F, 0)
			.feet(3.2F, -.6F, .6F).right(-70, 42, 20, -20).left(-70, -42, -20, -20)
			.rightFlex(24).leftFlex(24).head(0, 1));
		Move.Builder spin = Move.gesture("hb_three_windmill", 19).moveScale(0).cancel(17)
			.chain(0, 0, 0);
		spin.key(0, guard).key(3, gather, PoseScore.Ease.OUT);
		// Keys are placed every 1/8 from 3.125 to 15. The cycle value is (t - 3)/12 · 2π, so the
		// arms make exactly one full turn, reaching 2π at t = 15.
		for (int i = 1; i <= 96; i++) {
			float t = 3 + i / 8F;
			double cycle = (t - 3) / 12 * Math.PI * 2;
			Pose p = ground(gather.copy().body((float) Math.sin(cycle) * 9, 9, 0)
				.head(0, 2));
			p = Arc.aim(p, Techniques.d((float) (32 + Math.cos(cycle) * 29),
				(float) (Math.sin(cycle) * 60)), -26, 78);
			// The left arm is aimed by mirroring, aiming with the cycle shifted by π, then
			// mirroring back, so the two blades stay half a turn apart.
			p = Arc.aim(p.mirror(), Techniques.d((float) (32 + Math.cos(cycle + Math.PI) * 29),
				(float) (Math.sin(cycle + Math.PI) * 60)), -26, 78).mirror();
			spin.key(t, p, PoseScore.Ease.LINEAR);
		}
		Pose squared = ground(gather.copy().body(-14, 10, -2).base(.02F, .85F, .12F, -8)
			.right(-35, 25, 14, -40).rightFlex(32).left(-35, -25, -14, -40)
			.leftFlex(32).head(8, -2));
		spin.key(17, squared, PoseScore.Ease.OUT).key(19, squared, PoseScore.Ease.LINEAR);
		WINDMILL = Moves.register(spin.build());

		Pose cutStart = ground(squared.copy().body(33, 9, -3).base(-.12F, .75F, -.2F, 21)
			.feet(3, -2.2F, 1).left(-82, 24, -25, -35).leftFlex(68));
		Pose cutContact = Arc.aim(cutStart, Techniques.d(4, -8), -12, 95);
		Pose cutFollow = Arc.aim(ground(cutContact.copy().body(51, 7, -2).head(-6, 1)),
			Techniques.d(65, -15), -24, 82);
		CROSS_RIGHT = Moves.register(rapid("hb_three_cross_right", true, squared, cutContact,
			cutFollow, 1.4F).knockback(.08F).hitstop(-1).forward(1, .28F, 2, .3F).build());

		Pose loadedRight = ground(cutFollow.copy().body(-24, 10, 2).base(.12F, .75F, -.2F, -17)
			.right(-56, 38, 30, -45).rightFlex(45)).mirror();
		Pose slamContact = Arc.aim(loadedRight, Techniques.d(4, -9), -12, 95).mirror();
		Pose slamFollow = Arc.aim(ground(slamContact.copy().body(-47, 6, 2).head(5, 1)).mirror(),
			Techniques.d(66, -17), -25, 80).mirror();
		CROSS_LEFT = Moves.register(rapid("hb_three_cross_left", false, cutFollow, slamContact,
			slamFollow, 1.3F).knockback(.15F).hitstop(2).forward(1, .18F, 2, .22F).build());

		FINISH = Moves.register(Move.gesture("hb_three_finish", 8)
			.key(0, slamFollow).key(2.5F, ground(slamFollow.copy().head(-18, -2)),
				PoseScore.Ease.LINEAR).key(8, guard, PoseScore.Ease.IN_OUT)
			.moveScale(0).cancel(8).chain(0, 0, 0).build());
	}

	private static Move.Builder rapid(String id, boolean rightStrikes, Pose stance,
		Pose contact, Pose follow, float scoreSeconds) {
		Move.Builder out = Move.attack(id, 4).striker(Striker.WEAPON, rightStrikes);
		// hold is how long the stance is kept before the curve starts; a scoreSeconds of 1.4 gives
		// about .93.
		float window = 1.5F, hold = scoreSeconds / window;
		for (int i = 0; i <= 128; i++) {
			float t = i / 32F;
			out.key(t, through(stance, contact, follow, t, hold), PoseScore.Ease.LINEAR);
		}
		return out.edgeAligned().hit(2, 2).cancel(3).defend(1, 2)
			.damage(10).reach(1.45F).shieldDamage(35).chain(0, 0, 0);
	}

	/** Cubic Hermite through the contact pose, sharing one tangent from stance to follow. */
	private static Pose through(Pose stance, Pose contact, Pose follow, float t, float hold) {
		if (t <= hold) return stance;
		if (t >= 3) return follow;
		boolean leg0 = t <= 2;
		// The first leg runs from hold to 2, going from stance to contact. The second leg runs
		// from 2 to 3, going from contact to follow. With hold .93 and t = 1.5, span is 1.07 and u
		// is about .53.
		float span = leg0 ? 2 - hold : 1, u = leg0 ? (t - hold) / span : t - 2;
		float u2 = u * u, u3 = u2 * u;
		float[] a = stance.pack(), b = contact.pack(), c = follow.pack();
		for (int f = 0; f < a.length; f++) {
			// One tangent, the average slope from stance to follow, is used on both sides of
			// contact so speed stays continuous there. The first leg has no start-tangent term and
			// the second has no end-tangent term, so the motion starts and ends at rest.
			float tangent = (c[f] - a[f]) / (3 - hold);
			a[f] = leg0 ? (2*u3 - 3*u2 + 1)*a[f] + (-2*u3 + 3*u2)*b[f]
				+ (u3-u2)*span*tangent
				: (2*u3 - 3*u2 + 1)*b[f] + (-2*u3 + 3*u2)*c[f]
				+ (u3-2*u2+u)*span*tangent;
		}
		return ground(Pose.unpack(a));
	}

	/** Lowers the hips until each foot stays within leg reach of its hip. */
	private static Pose ground(Pose p) {
		double yaw = Math.toRadians(p.hipYaw), c = Math.cos(yaw), s = Math.sin(yaw);
		for (int side : new int[] {-1, 1}) {
			double ax = side * p.width - side * 1.9D * c - p.x;
			double az = (side < 0 ? p.rf : p.lf) + side * 1.9D * s - p.z;
			// Side -1 measures against rf and side 1 against lf. The remainder after subtracting
			// the squared horizontal offset is clamped at zero. drop becomes 12 minus its root
			// unless drop is already larger, so the hips are only ever lowered.
			double reachSq = 143.52040000000002D - ax * ax - az * az;
			p.drop = Math.max(p.drop, (float) (12D
				- Math.sqrt(Math.max(0D, reachSq))));
		}
		return p;
	}
}
