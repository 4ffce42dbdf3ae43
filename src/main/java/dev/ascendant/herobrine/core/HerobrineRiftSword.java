/*
 * Builds the rift sword chain as poses for a sword-wielding figure and registers each move,
 * followed by a recovery move and two hold moves. Every later move begins from a pose sampled from
 * the move just registered, so the calls must stay in this order. Path turns a sequence of target
 * poses into an attack. Its to method sweeps the blade through BladeIK and may lift a foot,
 * jointTo blends directly to a pose, and hold extends the last pose. Path.build then resamples the
 * result every eighth of a frame into the Move.Builder. The grounded method runs on nearly every
 * pose so that both feet can still reach the floor.
 */
package dev.ascendant.herobrine.core;

final class HerobrineRiftSword {
private HerobrineRiftSword() {}

/** Registers the rift sword chain together with its recovery and hold moves. */
static void bootstrap() {
	Pose guard = HerobrineChoreography.guard();
	Pose chamber = right(body(43f, -3f, -2f, -.13f, .27f, .12f, 23f,
			2.3f, -.9f, 1.2f).left(-24f, 18f, -13f, -38f), 57f, -29f, -54f, 38f);
	Pose crown = right(body(-28f, 7f, 2f, .16f, .46f, -.30f, -16f,
			2.45f, -2.6f, 1.2f).left(18f, 14f, -15f, -25f), -9f, -8f, -8f, 96f);
	Pose sever = right(body(-51f, 5f, 2f, .17f, .43f, -.17f, -26f,
			2.45f, -2.6f, 1.2f).left(24f, 18f, -17f, -23f), -66f, 27f, -30f, 74f);
	// Heavy one lasts 26 frames and starts from guard. Its hit window is frames 9–10, and it can
	// be cancelled at 12, which is also the frame the second heavy samples as its start.
	Path heavyOne = new Path("hb_rift_heavy_1", 26, guard, true);
	heavyOne.to(3, chamber, PoseScore.Ease.OUT, false)
			.to(7.15f, chamber.copy().body(48f, -2f, -2f).base(-.10f, .29f,
					.10f, 27f), PoseScore.Ease.LINEAR, false)
			.to(9, crown, PoseScore.Ease.IN, true)
			.to(11, sever, PoseScore.Ease.OUT, false)
			.to(12, sever.copy().body(-54f, 5f, 2f), PoseScore.Ease.LINEAR, false)
			.hold(26);
	// The chain of builder calls is applied to the Move.Builder returned by Path.build, which
	// already has reach, moveScale and chain set.
	HerobrineMoves.RIFT_HEAVY_1 = Moves.register(heavyOne.build()
			.edgeAligned().hit(9, 10).damage(10).heavy().impact(Move.Impact.HEAVY)
			.knockback(.20f).shieldDamage(28).hitstop(3).tell(2).defend(8, 10)
			.cancel(12)
			.forward(7, .13f, 8, .19f, 9, .08f).build());
	// The move is sampled at its cancel frame, 12, so a cancel into heavy two starts from exactly
	// the pose heavy one was left in.
	Pose broken = HerobrineMoves.RIFT_HEAVY_1.sample(12);
	Pose upCrown = right(body(16f, 4f, -1f, -.12f, .38f, -.25f, 10f,
			2.40f, -2.6f, -.30f).left(-16f, 12f, -13f, -34f), -8f, -5f, -8f, 90f);
	Pose rise = right(body(32f, -2f, -2f, -.16f, .43f, -.02f, 19f,
			2.40f, -2.6f, -.30f).left(-47f, -8f, -11f, -68f), 32f, -24f, -42f, 58f);
	// Heavy two starts from heavy one's frame-12 pose and has a cancel frame of 9, which is the
	// frame the throw samples.
	Path heavyTwo = new Path("hb_rift_heavy_2", 18, broken, true);
	heavyTwo.to(3.9f, broken.copy().body(-59f, 4f, 2f), PoseScore.Ease.LINEAR, false)
			.to(6, upCrown, PoseScore.Ease.IN, true)
			.to(8, rise, PoseScore.Ease.OUT, false)
			.to(9, rise.copy().body(35f, -2f, -2f), PoseScore.Ease.LINEAR, false)
			.hold(18);
	HerobrineMoves.RIFT_HEAVY_2 = Moves.register(heavyTwo.build()
			.edgeAligned().hit(6, 7).damage(8).knockback(.15f).shieldDamage(22)
			.hitstop(2).defend(5, 7).cancel(9)
			.forward(4, .12f, 5, .16f).build());

	// Both arms raised overhead for the throw gesture.
	Pose heavyTwoExit = HerobrineMoves.RIFT_HEAVY_2.sample(9);
	// The throw is a gesture, so it is keyed pose by pose rather than swept with BladeIK. The coil
	// is held from 2.5 to 3.4 by keying the same pose twice.
	Pose reverseCoil = heavyTwoExit.copy().body(24f, -4f, -1f)
			.right(-147f, 19f, 9f, -36f).rightFlex(25f)
			.left(-146f, -18f, -11f, -38f).leftFlex(0f).head(-2f, -12f);
	Pose reverse = grounded(heavyTwoExit.copy().body(-12f, 4f, 1f)
			.base(.06f, .32f, -.18f, -9f)
			.right(-92f, 5f, 7f, -8f).rightFlex(5f)
			.left(-132f, -12f, -7f, -6f).leftFlex(0f).head(-2f, -8f));
	Pose strike = grounded(reverse.copy().body(20f, 2f, -1f)
			.base(-.08f, .26f, -.05f, 11f)
			.right(-67f, 15f, 8f, -24f)
			.left(-42f, 14f, -9f, -22f).leftFlex(24f).head(-3f, 0f));
	// chain(0, 0, 0) and moveScale(0) give the gesture no chaining values and no movement scaling.
	// It can be cancelled at 6, the frame the draw samples.
	HerobrineMoves.RIFT_THROW = Moves.register(Move.gesture("hb_rift_throw", 8)
			.key(0, heavyTwoExit).key(2.50f, reverseCoil, PoseScore.Ease.OUT)
			.key(3.40f, reverseCoil, PoseScore.Ease.LINEAR)
			.key(4, reverse, PoseScore.Ease.IN)
			.key(6, strike, PoseScore.Ease.OUT)
			.key(8, strike, PoseScore.Ease.LINEAR)
			.chain(0, 0, 0).moveScale(0).cancel(6).build());
	Pose spearFinished = HerobrineMoves.RIFT_THROW.sample(6);
	Pose brace = grounded(spearFinished.copy().body(28f, 1f, -1f)
			.base(-.12f, .27f, .02f, 15f)
			.right(-44f, 18f, 9f, -38f).left(34f, 18f, -8f, -24f)
			.leftFlex(52f));
	Pose hiltLift = left(body(15f, 2f, -1f, -.06f, .30f, -.03f, 9f,
			2.40f, -2.6f, -.30f).right(-35f, 18f, 9f, -50f), -48f, -18f, -58f, 50f);
	Pose hiltCut = left(body(-20f, 5f, 1f, .12f, .38f, -.22f, -12f,
			2.40f, -2.6f, -1.9f).right(-31f, 17f, 9f, -58f), 9f, -7f, -20f, 94f);
	Pose hiltRecover = left(body(-44f, 3f, 2f, .14f, .35f, -.12f, -23f,
			2.40f, -2.6f, -1.9f).right(-43f, 25f, 12f, -46f), 65f, -24f, -30f, 66f);
	// The draw is the only path built with r set to false. Its poses are mirrored on the way in
	// and mirrored back in build, so the work in between happens in the same frame as the
	// right-handed paths.
	Path drawThrust = new Path("hb_rift_draw", 12, spearFinished, false);
	// Brace and hilt lift use jointTo, which blends straight to each pose without a blade sweep.
	// The sweeping to calls begin only at the cut.
	drawThrust.jointTo(3, brace, PoseScore.Ease.OUT)
			.jointTo(4.90f, hiltLift, PoseScore.Ease.IN_OUT)
			.to(7, hiltCut, PoseScore.Ease.IN, true)
			.to(9, hiltRecover, PoseScore.Ease.OUT, false)
			.to(10, hiltRecover.copy().body(-48f, 3f, 2f), PoseScore.Ease.LINEAR, false)
			.hold(12);
	HerobrineMoves.RIFT_DRAW = Moves.register(drawThrust.build()
			.edgeAligned().hit(7, 8).damage(8).knockback(.12f)
			.defend(6, 8).hitstop(2).cancel(10)
			.forward(5, .15f, 6, .15f).build());
	// The draw is sampled at frame 10, its cancel frame, to start the mark. The draw hold samples
	// the same frame.
	Pose pommelExited = HerobrineMoves.RIFT_DRAW.sample(10);
	Pose raiseCoil = pommelExited.copy().body(-22f, 1f, 1f)
			.right(-67f, 49f, 8f, -62f).rightFlex(0f).head(13f, -3f);
	Pose mark = pommelExited.copy().body(8f, 2f, -1f)
			.right(-103f, 58f, 7f, -10f).rightFlex(0f).head(16f, -4f);
	Pose offHand = mark.copy().body(27f, 0f, -1f)
			.right(-119f, 36f, 8f, -23f).rightFlex(30f)
			.left(9f, -13f, -13f, -35f).leftFlex(48f).head(12f, -5f);
	HerobrineMoves.RIFT_MARK = Moves.register(Move.gesture("hb_rift_mark", 7)
			.key(0, pommelExited).key(1.20f, raiseCoil, PoseScore.Ease.OUT)
			.key(2, mark, PoseScore.Ease.IN)
			.key(5, offHand, PoseScore.Ease.OUT)
			.key(7, offHand, PoseScore.Ease.LINEAR)
			.chain(0, 0, 0).moveScale(0).cancel(5).build());
	Pose marked = HerobrineMoves.RIFT_MARK.sample(5);
	Pose catchOpen = right(marked.copy().body(34f, -1f, -1f)
			.head(9f, -3f), 35f, -36f, -42f, 46f);
	Pose flashingStrike = right(body(-18f, 5f, 1f, .13f, .37f, -.24f, -11f,
			2.4f, -2.7f, -1.7f).left(18f, -12f, -14f, -34f).leftFlex(45f),
			-9f, -7f, -8f, 92f);
	Pose closeLow = right(body(-49f, 3f, 2f, .14f, .34f, -.10f, -25f,
			2.4f, -2.7f, -1.7f).left(22f, -10f, -15f, -31f).leftFlex(46f),
			-67f, 27f, -36f, 70f);
	// The catch samples the mark at frame 5, the mark's cancel frame, and its own cancel frame of
	// 10 feeds both the iai and the catch hold.
	Path catchAndClose = new Path("hb_rift_catch", 12, marked, true);
	catchAndClose.to(3, catchOpen, PoseScore.Ease.OUT, false)
			.to(5.20f, catchOpen.copy().body(38f, -1f, -1f),
					PoseScore.Ease.LINEAR, false)
			.to(7, flashingStrike, PoseScore.Ease.IN, true)
			.to(9, closeLow, PoseScore.Ease.OUT, false)
			.to(10, closeLow.copy().body(-52f, 3f, 2f), PoseScore.Ease.LINEAR, false)
			.hold(12);
	HerobrineMoves.RIFT_CATCH = Moves.register(catchAndClose.build()
			.edgeAligned().hit(7, 8).damage(8).knockback(.12f).defend(6, 8)
			.hitstop(2).cancel(10).forward(5, .14f, 6, .12f).build());
	Pose armed = HerobrineMoves.RIFT_CATCH.sample(10);
	Pose iaiKneel = right(grounded(armed.copy().body(-58f, 2f, 1f)
			.base(.09f, .35f, .02f, -28f)).left(40f, -15f, -35f, -20f)
			.leftFlex(70f), -72f, 21f, -76f, 81f);
	Pose iaiCut = right(body(17f, 5f, -1f, -.13f, .44f, -.30f, 12f,
			2.55f, -2.7f, -3f).left(40f, -15f, -35f, -20f).leftFlex(70f),
			-9f, -5f, -7f, 93f);
	Pose iaiClear = right(body(53f, 3f, -2f, -.17f, .39f, -.17f, 29f,
			2.55f, -2.7f, -3f).left(40f, -15f, -35f, -20f).leftFlex(70f),
			68f, -13f, -31f, 65f);
	// The iai has the chain's largest damage, knockback and shield damage, and its cancel frame of
	// 14 is where the recovery starts.
	Path iai = new Path("hb_rift_iai", 16, armed, true);
	iai.to(2, iaiKneel, PoseScore.Ease.OUT, false)
			.to(5.35f, iaiKneel.copy().body(-61f, 2f, 1f), PoseScore.Ease.LINEAR, false)
			.to(7, iaiCut, PoseScore.Ease.IN, true)
			.to(9.5f, iaiClear, PoseScore.Ease.OUT, false)
			.to(14, iaiClear.copy().body(56f, 2f, -2f), PoseScore.Ease.LINEAR, false)
			.hold(16);
	HerobrineMoves.RIFT_IAI = Moves.register(iai.build()
			.edgeAligned().hit(7, 8).damage(12).heavy().impact(Move.Impact.HEAVY)
			.knockback(.58f).shieldDamage(36).hitstop(4).tell(2).defend(6, 8)
			.cancel(14)
			.forward(5, .22f, 6, .24f, 7, .10f).build());
	Pose iaiComplete = HerobrineMoves.RIFT_IAI.sample(14);
	// Frame 3 of the draw is the brace keyed by its first jointTo, which serves here as a low
	// stance.
	Pose lowGuard = HerobrineMoves.RIFT_DRAW.sample(3);
	// The feet mix two stances: width and right foot come from the end of the iai, and the left
	// foot comes from guard. As a result, only the left foot has to travel in the first recovery
	// step.
	Pose bloodSheath = grounded(lowGuard.copy()
			.right(-16f, -5f, 7f, -24f).rightFlex(52f).head(0f, 1f)
			.feet(iaiComplete.width, iaiComplete.rf, guard.lf));
	// The recovery holds the iai's end pose for 4 frames. It then steps to bloodSheath over frames
	// 4–12 with the left foot lifting, and back to guard over frames 12–20 with the right foot
	// lifting.
	Move.Builder recoverMove = Move.reaction("hb_rift_recover", 20)
			.key(0, iaiComplete)
			.key(4, iaiComplete.copy().body(51f, 2f, -1f), PoseScore.Ease.LINEAR);
	recoverStep(recoverMove.score(), 4, 12, bloodSheath, false);
	recoverStep(recoverMove.score(), 12, 20, guard, true);
	HerobrineMoves.RIFT_RECOVER = Moves.register(recoverMove
			.chain(0, 0, 0).moveScale(0).cancel(20).build());
	HerobrineMoves.RIFT_DRAW_HOLD = Moves.register(
			waiting("hb_rift_draw_hold", HerobrineMoves.RIFT_DRAW.sample(10)));
	HerobrineMoves.RIFT_CATCH_HOLD = Moves.register(
			waiting("hb_rift_catch_hold", HerobrineMoves.RIFT_CATCH.sample(10)));
}

/**
 * The arguments are, in order: body rotation, the base offset and drop with hip yaw, and foot
 * width with the right and left foot positions. The drop given here is only a floor, because
 * grounded may raise it.
 */
private static Pose body(float y, float p, float r, float x, float drop,
		float forward, float yaw, float width, float rightFoot, float leftFoot) {
	return grounded(new Pose().body(y, p, r).base(x, drop, forward, yaw)
			.feet(width, rightFoot, leftFoot));
}

/**
 * The right arm is aimed by turning yaw and pitch into a direction with Techniques.d and passing
 * it, with pull and roll, to Arc.aim.
 */
private static Pose right(Pose base, float yaw, float pitch, float pull,
		float roll) {
	return Arc.aim(base, Techniques.d(yaw, pitch), pull, roll);
}

/**
 * The left arm reuses the right-side aim: mirror, aim with yaw negated for the mirrored frame,
 * then mirror back.
 */
private static Pose left(Pose base, float yaw, float pitch, float pull,
		float roll) {
	return Arc.aim(base.mirror(), Techniques.d(-yaw, pitch), pull, roll).mirror();
}

/**
 * Path accumulates keys in its own score while t tracks the time of the last key. The field arm
 * carries the BladeIK track from one sweep to the next, n is the length in frames, and r selects
 * whether poses are mirrored.
 */
private static final class Path {
	final PoseScore score = new PoseScore();
	final Move.Builder move;
	final boolean r;
	final int n; float t;

	/**
	 * The start pose is keyed at time 0 and seeds the blade track, so the first to call sweeps
	 * from this pose.
	 */
	Path(String id, int n, Pose at, boolean r) {
		this.r = r; this.n = n;
		move = Move.attack(id, n).striker(Striker.WEAPON, r);
		Pose s = side(at, r);
		score.key(0, s, PoseScore.Ease.LINEAR);
		arm = new BladeIK.Track(s);
	}

	/**
	 * For a wide step, each foot lifts by a third of its travel, capped at .58. For example, if
	 * the pose at t keeps chamber's right foot at -.9, moving to crown at -2.6 gives .33 × 1.7 =
	 * .561. When the first ease is IN, the second ease passed to sweepEdge is OUT; otherwise both
	 * are the same.
	 */
	Path to(float u, Pose pose, PoseScore.Ease ease, boolean wide) {
		Pose a = score.at(t), b = side(pose, r);
		float rightLift = wide ? Math.min(.58f, Math.abs(b.rf - a.rf) * .33f) : 0f;
		float leftLift = wide ? Math.min(.58f, Math.abs(b.lf - a.lf) * .33f) : 0f;
		BladeIK.sweepEdge(score, arm, t, u, a, b, ease,
				ease == PoseScore.Ease.IN ? PoseScore.Ease.OUT : ease,
				(p, k) -> {
					// sin(πk) is 0 at both ends and 1 at mid-step, so the lifted foot rises and
					// lands within the segment. grounded then recomputes the drop with the lift
					// included.
					float arc = (float) Math.sin(Math.PI * k);
					p.rlift += rightLift * arc; p.llift += leftLift * arc; grounded(p);
		}, false);
		this.t = u; return this;
	}

	BladeIK.Track arm;

	/**
	 * The span is split into keys about an eighth of a frame apart, with at least 4. For example,
	 * 0→3 gives 24 keys and 3→4.9 gives round(15.2) = 15. Easing is baked into the blend weight,
	 * so every key is linear.
	 */
	Path jointTo(float u, Pose pose, PoseScore.Ease ease) {
		Pose a = score.at(t), b = side(pose, r);
		int parts = Math.max(4, Math.round((u - t) * 8f));
		for (int i = 1; i <= parts; i++) {
			float k = i / (float) parts;
			score.key(t + (u - t) * k, grounded(Pose.blend(
					a, b, PoseScore.ease(ease, k))), PoseScore.Ease.LINEAR);
		}
		// The blade track is reseeded from the blended pose because no sweep followed the blade
		// along this segment.
		arm = new BladeIK.Track(score.at(u));
		this.t = u; return this;
	}

	Path hold(float u) { score.hold(u); t = u; return this; }

	/**
	 * The score is resampled at eighth-frame steps from 0 to n inclusive, which gives n × 8 + 1
	 * linear keys (209 for a 26-frame path). Each key passes through side, which mirrors again for
	 * left-handed paths.
	 */
	Move.Builder build() {
		for (int i = 0; i <= n * 8; i++) {
			float u = i / 8f; Pose mine = score.at(u);
			move.score().key(u, side(mine, r), PoseScore.Ease.LINEAR);
		}
		return move.reach(1.25f).moveScale(.15f).chain(0, 0, 0);
	}
}

private static Pose side(Pose pose, boolean r) { return r ? pose : pose.mirror(); }

/**
 * A hold is a 260-frame gesture keyed with the same pose at both ends, with a cancel frame of 0.
 */
private static Move waiting(String id, Pose pose) {
	return Move.gesture(id, 260).key(0, pose, PoseScore.Ease.LINEAR)
			.key(260, pose, PoseScore.Ease.LINEAR).chain(0, 0, 0)
			.moveScale(0).cancel(0).build();
}

/**
 * Each foot's offset from the hips is found with hip yaw and a fixed 1.9 spread, and the drop is
 * raised until a leg of 12 minus lift can reach the floor. With the foot straight below the hips
 * and no lift, reach is 11.98, so the drop becomes at least .02. The drop is only ever increased.
 */
private static Pose grounded(Pose pose) {
	double yaw = Math.toRadians(pose.hipYaw);
	double cos = Math.cos(yaw), sin = Math.sin(yaw);
	// Side -1 is the right foot (rf, rlift) and side 1 is the left foot (lf, llift).
	for (int side : new int[]{-1, 1}) {
		double forward = side * 1.9 * cos;
		double strafe = side * 1.9 * sin;
		double x = side * pose.width - forward - pose.x;
		double z = (side < 0 ? pose.rf : pose.lf) + strafe - pose.z;
		double lift = side < 0 ? pose.rlift : pose.llift, leg = 12;
		// The value is clamped at 0 so a foot placed beyond reach gives a drop of the full leg
		// length minus lift instead of NaN.
		double reach = Math.sqrt(Math.max(0, 11.98 * 11.98 - x * x - z * z));
		pose.drop = Math.max(pose.drop, (float) (leg - lift - reach));
	}
	return pose;
}

/**
 * The step adds round((to - from) × 8) eased blends after from. For example, 4→12 gives 64 keys,
 * and from equal to to adds none. The launch flag picks which foot gets the .65 sine lift.
 */
private static void recoverStep(PoseScore score, float from, float to,
		Pose target, boolean launch) {
	Pose start = score.at(from);
	int parts = Math.round((to - from) * 8f);
	for (int i = 1; i <= parts; i++) {
		float u = i / (float) parts;
		Pose blended = Pose.blend(start, target, PoseScore.ease(
				PoseScore.Ease.IN_OUT, u));
		float arc = .65f * (float) Math.sin(Math.PI * u);
		if (launch) blended.rlift += arc; else blended.llift += arc;
		grounded(blended);
		score.key(from + (to - from) * u, blended, PoseScore.Ease.LINEAR);
	}
}
}
