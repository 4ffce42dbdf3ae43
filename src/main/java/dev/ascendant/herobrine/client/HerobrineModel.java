/*
 * Drives the boss's player-shaped model in two modes: live combat animation and a scripted
 * cinematic. In combat, setupAnim takes the pose ClientCombat displays, or an idle guard chosen by
 * phase, solves it through Rig into joint angles, then lays head aim, expression and hand grips on
 * top. setupCinematicPose instead blends its own CombatPose keyframes along a 0–60 progress
 * timeline and writes them to the parts through apply. The partial tick saved by prepareMobModel
 * and the expression frame are the state shared between calls. Both modes end with copyWear so the
 * wear parts follow the final joints.
 */
package dev.ascendant.herobrine.client;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.combat.ReturningBlade;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.PoseLib;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.core.client.ClientCombat;
import dev.ascendant.herobrine.core.client.JointedHumanoidModel;
import dev.ascendant.herobrine.core.client.Limbs;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Player-proportioned humanoid model for the boss. */
final class HerobrineModel extends JointedHumanoidModel<AscendantHerobrine> {

	static final ModelLayerLocation LAYER = new ModelLayerLocation(HerobrineAscendant.id("herobrine"), "body");

	/**
	 * Saved by prepareMobModel because setupAnim's signature carries no partial tick; setupAnim
	 * uses it for body yaw, render facing, the combat display and the expression.
	 */
	private float partialTick;
	/**
	 * Replaced by every setupAnim and setupCinematicPose call and read back through expression();
	 * until one of them runs it holds the neutral frame.
	 */
	private HerobrineExpression.Frame expression = HerobrineExpression.neutral(1);

	HerobrineExpression.Frame expression() {
		return expression;
	}

	HerobrineModel(ModelPart root) {
		super(root, false);
	}

	/**
	 * Vanilla player mesh with wide (non-slim) arms on a 64×64 texture, so player-layout skins map
	 * onto it.
	 */
	static LayerDefinition createLayer() {
		return LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64);
	}

	/**
	 * Only records the partial tick, for the setupAnim call that follows in the same frame.
	 */
	@Override
	public void prepareMobModel(AscendantHerobrine entity, float limb, float limbSwingAmount, float partialTick) {
		this.partialTick = partialTick;
		super.prepareMobModel(entity, limb, limbSwingAmount, partialTick);
	}

	@Override
	public void setupAnim(AscendantHerobrine herobrine, float limb, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch) {
		// Resetting every part and clearing attackTime, crouching and both arm poses rebuilds the
		// pose from defaults each frame, so nothing from an earlier frame or a cinematic stacks
		// onto it.
		root.getAllParts().forEach(ModelPart::resetPose);
		attackTime = 0.0F;
		crouching = false;
		rightArmPose = HumanoidModel.ArmPose.EMPTY;
		leftArmPose = HumanoidModel.ArmPose.EMPTY;
		super.setupAnim(herobrine, limb, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
		// Phase 1 idles in the easier guard, any other phase in the sword guard; this idle is also
		// the fallback when ClientCombat has nothing to display.
		var idle = herobrine.getPhase() == 1 ? PoseLib.easyGuard() : PoseLib.herobrineSwordGuard();
		var display = ClientCombat.display(herobrine, partialTick, idle);
		var pose = display == null ? idle : display.pose();
		// Re-expresses head yaw against the facing the model is rendered with rather than the body
		// yaw: with body yaw 90, render facing 60 and netHeadYaw 0, the head turns 30.
		netHeadYaw += Mth.rotLerp(partialTick, herobrine.yBodyRotO, herobrine.yBodyRot)
				- CombatFootwork.renderFacing(herobrine, partialTick);
		expression = HerobrineExpression.combat(herobrine, partialTick, pose);
		// Gait blends in only when the displayed clip asks for it: limbSwingAmount is doubled and
		// capped at 1, then scaled by the idle gait weight, so 0.3 gives 0.6 × weight; with no
		// display or a non-gait clip it is 0.
		float clipSyncedGait = display != null && display.gait()
				? Mth.clamp(limbSwingAmount * 2.0F, 0.0F, 1.0F) * ClientCombat.idleGaitWeight(herobrine, partialTick)
				: 0.0F;
		// limb × 0.6662 is the same walk-phase scaling apply uses for its leg swing.
		applyJoints(Rig.solve(pose, Rig.HEROBRINE, limb * 0.6662F, clipSyncedGait), 1.0F);
		float toRadians = Mth.DEG_TO_RAD;
		// Pitch is clamped to ±35° before the expression pitch is added, so the expression can
		// exceed that range; yaw is clamped to ±55° after the expression yaw is added.
		head.xRot = (Mth.clamp(headPitch, -35.0F, 35.0F) + expression.pitch) * toRadians;
		head.yRot = Mth.clamp(netHeadYaw + expression.yaw, -55.0F, 55.0F) * toRadians;
		head.zRot = expression.roll * toRadians;
		updateHandGrips(herobrine);
		// Grips are set after the joint solve; a fishing rod closes whichever hand matches the
		// main arm.
		if (herobrine.getMainHandItem().is(Items.FISHING_ROD)) {
			Limbs.gripping(hand(herobrine.getMainArm() == HumanoidArm.RIGHT), true);
		}
		// The left hand closes while any ReturningBlade within three blocks of the bounding box
		// reports this boss as its holder.
		if (!herobrine.level().getEntitiesOfClass(ReturningBlade.class, herobrine.getBoundingBox().inflate(3.0),
				blade -> blade.getHeldByEntity() == herobrine).isEmpty()) {
			Limbs.gripping(leftHand, true);
		}
		// Runs last so the wear parts copy the finished rotations.
		copyWear();
	}

	/**
	 * Medallion picks one of three timelines (6, 7 or any other value) and progress is clamped to
	 * 0–60. Each opens by blending from the rest guard into the shared rush pose over 0–14 and
	 * closes by settling back into the rest guard over 45–60. Between, it moves into a guard,
	 * strikes an impact pose, then recovers only partway toward the guard; that fraction (0.28,
	 * 0.6 or 0.18) is also where the final settle starts, so the pose is continuous at 45.
	 */
	void setupCinematicPose(int medallion, float progress) {
		root.getAllParts().forEach(ModelPart::resetPose);
		straighten();
		attackTime = 0.0F;
		crouching = riding = young = false;
		rightArmPose = leftArmPose = HumanoidModel.ArmPose.EMPTY;
		float t = Mth.clamp(progress, 0.0F, 60.0F);
		expression = HerobrineExpression.cinematic(medallion, t);
		CombatPose rush = new CombatPose().body(0.0F, 22.0F, 0.0F).right(-38.0F, 0.0F, 8.0F, -48.0F)
				.left(32.0F, 0.0F, -12.0F, -28.0F).legs(-40.0F, 35.0F, 30.0F, 9.0F);
		CombatPose beat;
		if (medallion == 6) {
			var raise = new CombatPose().body(0.0F, -7.0F, 0.0F).right(-110.0F, 0.0F, 0.0F, -25.0F)
					.left(-110.0F, 0.0F, 0.0F, -25.0F).legs(-14.0F, 14.0F, 12.0F, 12.0F);
			var guard = new CombatPose().body(0.0F, 22.0F, 0.0F).right(-30.0F, 0.0F, 28.0F, -68.0F)
					.left(-30.0F, 0.0F, -28.0F, -68.0F).legs(-22.0F, -22.0F, 44.0F, 44.0F);
			var impact = new CombatPose().body(0.0F, 36.0F, 0.0F).right(-22.0F, 0.0F, 36.0F, -45.0F)
					.left(-22.0F, 0.0F, -36.0F, -45.0F).legs(-32.0F, -32.0F, 60.0F, 60.0F);
			// Medallion 6 adds a raise stage: 14–21 rush to arms overhead, 21–28 down into the
			// wide braced guard, 28–36 to impact, 36–45 back 28% toward guard; at t = 40 the
			// amount is smooth(4/9) × 0.28 ≈ 0.117.
			beat = t < 14 ? CombatPose.blend(guard(), rush, smooth(t / 14.0F))
					: t < 21 ? CombatPose.blend(rush, raise, smooth((t - 14) / 7.0F))
					: t < 28 ? CombatPose.blend(raise, guard, smooth((t - 21) / 7.0F))
					: t < 36 ? CombatPose.blend(guard, impact, smooth((t - 28) / 8.0F))
					: t < 45 ? CombatPose.blend(impact, guard, smooth((t - 36) / 9.0F) * 0.28F)
					: CombatPose.blend(CombatPose.blend(impact, guard, 0.28F), guard(), smooth((t - 45) / 15.0F));
		} else if (medallion == 7) {
			var guard = new CombatPose().body(0.0F, 0.0F, 3.0F).right(-14.0F, 0.0F, 72.0F, -10.0F)
					.left(-30.0F, 0.0F, -14.0F, -40.0F).legs(-20.0F, 19.0F, 15.0F, 10.0F);
			var impact = new CombatPose().body(2.0F, 4.0F, 2.0F).right(-22.0F, 0.0F, 56.0F, -34.0F)
					.left(-30.0F, 0.0F, -14.0F, -40.0F).legs(-26.0F, 22.0F, 18.0F, 11.0F);
			// Medallion 7 spends all of 14–28 going from rush to guard and has the shortest
			// strike, 28–34.
			beat = t < 14 ? CombatPose.blend(guard(), rush, smooth(t / 14.0F))
					: t < 28 ? CombatPose.blend(rush, guard, smooth((t - 14) / 14.0F))
					: t < 34 ? CombatPose.blend(guard, impact, smooth((t - 28) / 6.0F))
					: t < 45 ? CombatPose.blend(impact, guard, smooth((t - 34) / 11.0F) * 0.6F)
					: CombatPose.blend(CombatPose.blend(impact, guard, 0.6F), guard(), smooth((t - 45) / 15.0F));
		} else {
			var guard = new CombatPose().body(0.0F, 5.0F, -8.0F).right(-60.0F, 0.0F, -78.0F, -20.0F)
					.left(-35.0F, 0.0F, -15.0F, -40.0F).legs(-20.0F, 19.0F, 15.0F, 10.0F);
			var impact = new CombatPose().body(0.0F, 18.0F, 14.0F).right(-70.0F, 0.0F, 75.0F, -5.0F)
					.left(18.0F, 0.0F, -15.0F, -35.0F).legs(-30.0F, 24.0F, 24.0F, 12.0F);
			// Here the 36–45 recovery aims at the rest guard() rather than the local guard, and
			// only 18% of the way.
			beat = t < 14 ? CombatPose.blend(guard(), rush, smooth(t / 14.0F))
					: t < 28 ? CombatPose.blend(rush, guard, smooth((t - 14) / 14.0F))
					: t < 36 ? CombatPose.blend(guard, impact, smooth((t - 28) / 8.0F))
					: t < 45 ? CombatPose.blend(impact, guard(), smooth((t - 36) / 9.0F) * 0.18F)
					: CombatPose.blend(CombatPose.blend(impact, guard(), 0.18F), guard(), smooth((t - 45) / 15.0F));
		}
		// walk advances with t and speed is 0.65 only during the opening rush, giving a leg swing
		// of 0.65 × 0.28 ≈ 0.18 rad; age and head angles are zero, which also zeroes the breathing
		// term.
		apply(beat, t * 0.9F, t < 14 ? 0.65F : 0.0F, 0.0F, 0.0F, 0.0F, false);
		// The head angles apply wrote are replaced outright by the cinematic expression.
		head.xRot = expression.pitch * Mth.DEG_TO_RAD;
		head.yRot = expression.yaw * Mth.DEG_TO_RAD;
		head.zRot = expression.roll * Mth.DEG_TO_RAD;
		// Adds what CombatPose cannot hold, forearm roll and leg splay, ramping in over 21–28,
		// deepening through 28–36 and fading over 45–60.
		if (medallion == 6) {
			float braceIn = smooth(Mth.clamp((t - 21) / 7.0F, 0.0F, 1.0F));
			float overhead = smooth(Mth.clamp((t - 28) / 8.0F, 0.0F, 1.0F));
			float let = 1.0F - smooth(Mth.clamp((t - 45) / 15.0F, 0.0F, 1.0F));
			// The forearms roll in opposite directions, from 39° toward 48° as the overhead factor
			// rises.
			float brace = Mth.lerp(overhead, 39.0F, 48.0F) * braceIn * let * Mth.DEG_TO_RAD;
			rightForearm.zRot = -brace;
			leftForearm.zRot = brace;
			float stance = Mth.lerp(overhead, 10.0F, 14.0F) * braceIn * let * Mth.DEG_TO_RAD;
			rightLeg.zRot = stance;
			leftLeg.zRot = -stance;
			var raisedModel = List.of(head, body, rightArm, leftArm, rightLeg, leftLeg);
			// The leg's reach is 6·cos(stance)·(cos thigh + cos(thigh + calf)) and its shortfall
			// from 12 is added to each part's y. Example: stance 14°, thigh −32°, calf 60° gives 6
			// × 0.970 × (0.848 + 0.883) ≈ 10.1, a drop of about 1.9 when fully braced. Only the
			// right leg is measured.
			float hipDrop = ((12.0F - 6.0F * Mth.cos(stance)
					* (Mth.cos(rightLeg.xRot) + Mth.cos(rightLeg.xRot + rightCalf.xRot))) * braceIn) * let;
			for (var part : raisedModel) {
				part.y += hipDrop;
			}
		}
		// Medallion 7 grips only during 28–38, medallion 6 never, any other value always.
		setHandGrips(medallion == 7 ? t >= 28 && t < 38 : medallion != 6, false);
		copyWear();
	}

	/**
	 * Rest guard that every cinematic timeline starts from and settles back into.
	 */
	private static CombatPose guard() {
		return new CombatPose().body(-8.0F, 1.0F, 0.0F).right(-25.0F, -7.0F, 8.0F, -36.0F)
				.left(-8.0F, 10.0F, -7.0F, -18.0F).legs(-8.0F, 8.0F, 4.0F, 7.0F);
	}

	/**
	 * Writes a CombatPose, given in degrees, onto the parts; the torso rotation also carries the
	 * head and shoulder pivots, and the arms add the body angles so they keep their pose relative
	 * to the torso.
	 */
	private void apply(CombatPose pose, float walk, float speed, float age, float headYaw, float headPitch,
			boolean gait) {
		float toRadians = Mth.DEG_TO_RAD;
		// Breathing pitch of ±0.012 rad with a period of about 74 age ticks (2π / 0.085).
		float breath = Mth.sin(age * 0.085F) * 0.012F;
		body.xRot = pose.bp * toRadians + breath;
		body.yRot = pose.by * toRadians;
		body.zRot = pose.br * toRadians;
		// Built from the body angles already in radians, breath included, so anchored pivots turn
		// with the body.
		var torso = new Quaternionf().rotationZYX(body.zRot, body.yRot, body.xRot);
		anchor(body, 0.0F, 0.0F, 0.0F, torso);
		anchor(head, 0.0F, 0.0F, 0.0F, torso);
		anchor(rightArm, -5.0F, 2.0F, 0.0F, torso);
		anchor(leftArm, 5.0F, 2.0F, 0.0F, torso);
		// The head follows 15% of the body pitch and counter-rolls 35% of the body roll.
		head.xRot = headPitch * toRadians + body.xRot * 0.15F;
		head.yRot = headYaw * toRadians;
		head.zRot = -body.zRot * 0.35F;
		rightArm.xRot = pose.rx * toRadians + body.xRot;
		rightArm.yRot = pose.ry * toRadians + body.yRot;
		rightArm.zRot = pose.rz * toRadians + body.zRot;
		leftArm.xRot = pose.lx * toRadians + body.xRot;
		leftArm.yRot = pose.ly * toRadians + body.yRot;
		leftArm.zRot = pose.lz * toRadians + body.zRot;
		rightForearm.xRot = pose.re * toRadians;
		leftForearm.xRot = pose.le * toRadians;
		// Speed is capped to 1 and weighted 0.9 with gait, 0.28 without; the legs swing a half
		// cycle (π) apart.
		float locomotion = Mth.clamp(speed, 0.0F, 1.0F) * (gait ? 0.9F : 0.28F);
		rightLeg.xRot = pose.rl * toRadians + Mth.cos(walk * 0.6662F) * locomotion;
		leftLeg.xRot = pose.ll * toRadians + Mth.cos(walk * 0.6662F + Mth.PI) * locomotion;
		// Legs counter-turn 12% of the body yaw and keep a fixed ±2° roll.
		rightLeg.yRot = -body.yRot * 0.12F;
		leftLeg.yRot = body.yRot * 0.12F;
		rightLeg.zRot = 2.0F * toRadians;
		leftLeg.zRot = -2.0F * toRadians;
		// Each calf bends only on its half of the cycle, while its sine term is positive, at 60%
		// of the leg swing.
		rightCalf.xRot = pose.rk * toRadians + Math.max(0.0F, -Mth.sin(walk * 0.6662F)) * locomotion * 0.6F;
		leftCalf.xRot = pose.lk * toRadians + Math.max(0.0F, Mth.sin(walk * 0.6662F)) * locomotion * 0.6F;
	}

	/**
	 * Places a rest-frame pivot by rotating it about (0, 12, 0). Example: the right shoulder (−5,
	 * 2, 0) under a 22° body pitch is (−5, −10, 0) relative, rotates to (−5, −9.27, −3.75) and
	 * lands at (−5, 2.73, −3.75).
	 */
	private static void anchor(ModelPart part, float pivotX, float pivotY, float pivotZ,
			Quaternionf rotation) {
		var relativePivot = new Vector3f(pivotX, pivotY - 12.0F, pivotZ).rotate(rotation);
		part.setPos(relativePivot.x, relativePivot.y + 12.0F, relativePivot.z);
	}

	/**
	 * Smoothstep: 0→0, 0.5→0.5, 1→1 with zero slope at both ends; it does not clamp, so callers
	 * keep t within 0–1.
	 */
	private static float smooth(float t) {
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * Keyframe of angles in degrees: body yaw, pitch and roll; per arm x, y, z and elbow; per side
	 * leg swing and knee bend. Each setter fills one group and returns the same instance for
	 * chaining.
	 */
	private static final class CombatPose {
		float by, bp, br, rx, ry, rz, re, lx, ly, lz, le, rl, ll, rk, lk;

		CombatPose body(float yaw, float pitch, float roll) {
			by = yaw;
			bp = pitch;
			br = roll;
			return this;
		}

		CombatPose right(float x, float y, float z, float elbow) {
			rx = x;
			ry = y;
			rz = z;
			re = elbow;
			return this;
		}

		CombatPose left(float x, float y, float z, float elbow) {
			lx = x;
			ly = y;
			lz = z;
			le = elbow;
			return this;
		}

		CombatPose legs(float right, float left, float rightKnee, float leftKnee) {
			rl = right;
			ll = left;
			rk = rightKnee;
			lk = leftKnee;
			return this;
		}

		/**
		 * Lerps every field independently into a new pose; amount 0 reproduces first, 1 reproduces
		 * second, and neither input is changed.
		 */
		static CombatPose blend(CombatPose first, CombatPose second, float amount) {
			return new CombatPose()
					.body(Mth.lerp(amount, first.by, second.by), Mth.lerp(amount, first.bp, second.bp),
							Mth.lerp(amount, first.br, second.br))
					.right(Mth.lerp(amount, first.rx, second.rx), Mth.lerp(amount, first.ry, second.ry),
							Mth.lerp(amount, first.rz, second.rz), Mth.lerp(amount, first.re, second.re))
					.left(Mth.lerp(amount, first.lx, second.lx), Mth.lerp(amount, first.ly, second.ly),
							Mth.lerp(amount, first.lz, second.lz), Mth.lerp(amount, first.le, second.le))
					.legs(Mth.lerp(amount, first.rl, second.rl), Mth.lerp(amount, first.ll, second.ll),
							Mth.lerp(amount, first.rk, second.rk), Mth.lerp(amount, first.lk, second.lk));
		}
	}
}
