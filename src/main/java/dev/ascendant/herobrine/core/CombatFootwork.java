/*
 * Keeps each foot of a supported combat move planted at a fixed world position while the authored
 * pose moves the body, and lets a foot swing only while the pose lifts it or it has to be released
 * to stay within leg reach. begin seeds a State from the current pose and stores it on
 * Combatant.footwork. tick then calls remember (to save the old snapshot), advanceContacts,
 * planTransfer and fitLanding, in that order, and syncs the result through CombatNet; receive
 * applies the synced snapshot on the other side. Render and pose queries blend from the previous
 * snapshot to the current one. limitTravel and limitTurn bisect proposed motion against
 * predictions of up to three ticks.
 */
package dev.ascendant.herobrine.core;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

// Tracks planted foot contacts for footwork moves and limits travel and turning so that
// supported feet stay within leg reach.
public final class CombatFootwork {
  /**
   * Leg length in model pixels, because local() scales block offsets by 16. It is the hypotenuse
   * in horizontalReach.
   */
  private static final float REACH = 9.98F;
  /**
   * Lift above which a pose foot counts as swinging; canTravel and advanceContacts both compare
   * against it.
   */
  private static final float LIFT_THRESHOLD = 0.08F;

  private CombatFootwork() {}

  /**
   * One snapshot of the foot contacts; each current field has a previous twin, filled by remember,
   * and rendering blends from the previous value to the current one.
   */
  public static final class State {
    public Vec3 right, left, previousRight, previousLeft;
    /**
     * Toe directions in world degrees, stored as facing plus the pose's own toe angle.
     */
    public float rightToe, leftToe, previousRightToe, previousLeftToe;
    /**
     * Bit mask of planted feet: bit 1 is the right foot and bit 2 is the left, so 3 means both and
     * 0 means neither.
     */
    public int support = 3, previousSupport = 3;
    // Fraction of the tick at which support hands over from one foot to the other.
    public float supportAt = 0.5F;
    // Number of forced foot releases since the last free pose.
    public int releases;
    /**
     * Game time of the last update; receive drops packets with an older stamp.
     */
    public long stamp;
    /**
     * Entity tickCount when the last packet arrived; on the client, alpha measures blend progress
     * from it.
     */
    public float receivedAt;
    public Vec3 origin, previousOrigin;
    public float facing, previousFacing;
    public float clock, previousClock;
    /**
     * netId of the sampled move; when it differs from previousMoveNet, clock blending starts from
     * 0 instead of previousClock.
     */
    public int moveNet = -1, previousMoveNet = -1;
    // Spinning moves place both feet directly from the pose instead of keeping contacts.
    public boolean free;
    /**
     * Swing bookkeeping: where the current swing began and how far it has blended toward the pose,
     * as a weight from 0 to 1.
     */
    private boolean rightSwing, leftSwing;
    private Vec3 rightStart, leftStart;
    private float rightProgress, leftProgress;
  }

  public record Contacts(Vec3 right, Vec3 left, float rightToe, float leftToe, int support) {}

  /**
   * Null gives false; a move takes part if its id has one of the three prefixes or Arts knows it.
   */
  public static boolean supports(Move move) {
    return move != null
        && (move.id.startsWith("hb_kimetsu_")
            || move.id.startsWith("hb_flash_")
            || move.id.startsWith("hb_flow_")
            || Arts.of(move) != null);
  }

  public static boolean connected(Move previous, Move next) {
    return supports(previous) && supports(next) && nextMove(previous) == next;
  }

  /**
   * Arts.next takes precedence; otherwise returns the entry after previous in the first style
   * phrase that contains it, and null when it is last or not found.
   */
  private static Move nextMove(Move previous) {
    Move a = Arts.next(previous);
    if (a != null) return a;
    for (String style : HerobrineSwordPhrases.styles()) {
      List<Move> phrase = HerobrineSwordPhrases.phrase(style);
      int i = phrase.indexOf(previous);
      if (i >= 0 && i + 1 < phrase.size()) return phrase.get(i + 1);
    }
    return null;
  }

  /**
   * Ticks outside [1, cancelFrom) never allow travel. The hit window is blocked from one tick
   * early through hitTo, so hitFrom 5 and hitTo 7 block ticks 4 to 7; a negative hitFrom means no
   * window.
   */
  public static boolean canTravel(Move move, int tick) {
    if (!supports(move) || tick < 1 || tick >= move.cancelFrom) return false;
    if (move.hitFrom >= 0 && tick >= move.hitFrom - 1 && tick <= move.hitTo) return false;
    // Travel is allowed only while a foot is lifted somewhere in the coming tick.
    for (float t = tick; t <= tick + 1; t += 0.5F) {
      Pose p = move.sample(t);
      if (Math.max(p.rlift, p.llift) > LIFT_THRESHOLD) return true;
    }
    return false;
  }

  /**
   * Tries the full step first, then bisects the fraction of the step ten times, to within 1/1024.
   * If no fraction fits, low stays 0 and the entity does not move; steps shorter than 0.001 blocks
   * pass unchecked.
   */
  public static Vec3 limitTravel(
      LivingEntity entity, Combatant combat, Move move, Vec3 movement) {
    State s = combat.footwork;
    if (s == null || movement.lengthSqr() < 1.0E-6) return movement;
    if (fitsContinuous(s, move, combat.tick + 1, entity.position().add(movement), combat.facing))
      return movement;
    float low = 0.0F, high = 1.0F;
    for (int i = 0; i < 10; i++) {
      float mid = (low + high) * 0.5F;
      if (fitsContinuous(
          s, move, combat.tick + 1, entity.position().add(movement.scale(mid)), combat.facing))
        low = mid;
      else high = mid;
    }
    return movement.scale(low);
  }

  public static float limitTurn(
      LivingEntity entity, Combatant combat, Move move, float yaw) {
    State s = combat.footwork;
    // Turns under 0.01 degrees, and entities without footwork, pass unchanged.
    if (s == null || Math.abs(Mth.wrapDegrees(yaw - combat.facing)) < 0.01F) return yaw;
    if (fitsContinuous(s, move, combat.tick + 1, entity.position(), yaw)) return yaw;
    // Wrapped, so the bisection takes the short way round: facing 170 with yaw -170 gives an arc
    // of +20, not -340.
    float arc = Mth.wrapDegrees(yaw - combat.facing);
    float low = 0.0F, high = 1.0F;
    for (int i = 0; i < 10; i++) {
      float mid = (low + high) * 0.5F;
      if (fitsContinuous(s, move, combat.tick + 1, entity.position(), combat.facing + arc * mid))
        low = mid;
      else high = mid;
    }
    return combat.facing + arc * low;
  }

  /**
   * Chains predict and snapshotFits over up to three ticks. All of them use the same candidate
   * origin and facing, and each prediction starts from the one before. Past cancelFrom the chain
   * moves to nextMove at clock 1, and it stops early and succeeds when no next move exists.
   */
  private static boolean fitsContinuous(
      State before, Move move, float clock, Vec3 origin, float facing) {
    Move current = move;
    State from = before;
    float at = Math.min(move.cancelFrom, clock);
    for (int future = 0; future < 3 && current != null; future++) {
      State after = predict(from, current, at, origin, facing);
      if (!snapshotFits(after, current)) return false;
      from = after;
      at++;
      if (at > current.cancelFrom) {
        current = nextMove(current);
        at = 1;
      }
    }
    return true;
  }

  /**
   * Builds a new State instead of changing before. Copying the current fields and then calling
   * remember makes before's current snapshot the new previous one, and the steps that follow are
   * the same ones tick runs.
   */
  private static State predict(State before, Move move, float clock, Vec3 origin, float facing) {
    State after = new State();
    after.right = before.right;
    after.left = before.left;
    after.rightStart = before.rightStart;
    after.leftStart = before.leftStart;
    after.rightToe = before.rightToe;
    after.leftToe = before.leftToe;
    after.rightSwing = before.rightSwing;
    after.leftSwing = before.leftSwing;
    after.rightProgress = before.rightProgress;
    after.leftProgress = before.leftProgress;
    after.support = before.support;
    after.origin = before.origin;
    after.facing = before.facing;
    after.free = before.free;
    after.clock = before.clock;
    after.moveNet = before.moveNet;
    remember(after);
    after.origin = origin;
    after.facing = facing;
    // Clamped like fitsContinuous, so the move is never sampled past its cancel tick.
    after.clock = Math.min(move.cancelFrom, clock);
    after.moveNet = move.netId();
    Pose p = move.sample(after.clock);
    advanceContacts(origin, facing, p, after);
    planTransfer(after, move);
    fitLanding(after, move);
    return after;
  }

  /**
   * Checks 33 evenly spaced points over the tick, blending clock, origin and facing exactly as
   * rendering does. It fails if any supporting foot is more than 0.004 pixels beyond reach.
   */
  private static boolean snapshotFits(State after, Move move) {
    float fromClock = after.previousMoveNet == after.moveNet ? after.previousClock : 0.0F;
    for (int i = 0; i <= 32; i++) {
      float alpha = i / 32.0F;
      Pose pose = move.sample(Mth.lerp(alpha, fromClock, after.clock));
      Vec3 at = after.previousOrigin.lerp(after.origin, alpha);
      float yaw = Mth.rotLerp(alpha, after.previousFacing, after.facing);
      Contacts feet = contacts(after, alpha);
      if ((feet.support & 1) != 0
          && excess(at, yaw, pose, feet.right, true) > 0.004F) return false;
      if ((feet.support & 2) != 0
          && excess(at, yaw, pose, feet.left, false) > 0.004F) return false;
    }
    return true;
  }

  /**
   * Both current and previous fields get the same values, so the first blend is still and no slide
   * shows from stale data.
   */
  public static void begin(LivingEntity entity, Combatant combat) {
    if (!supports(combat.move)) return;
    Pose p = combat.move.sample(combat.tick);
    State s = new State();
    s.free = combat.move.spinning();
    s.right = sole(entity.position(), combat.facing, p, true);
    s.left = sole(entity.position(), combat.facing, p, false);
    s.rightStart = s.previousRight = s.right;
    s.leftStart = s.previousLeft = s.left;
    s.previousRightToe = s.rightToe = combat.facing + p.rtoe;
    s.previousLeftToe = s.leftToe = combat.facing + p.ltoe;
    s.previousOrigin = s.origin = entity.position();
    s.previousFacing = s.facing = combat.facing;
    s.previousClock = s.clock = combat.tick;
    s.previousMoveNet = s.moveNet = combat.move.netId();
    s.stamp = entity.level().getGameTime();
    combat.footwork = s;
    CombatNet.syncFeet(entity, combat);
  }

  public static void tick(LivingEntity entity, Combatant combat, Move move, float clock) {
    State s = combat.footwork;
    if (s == null || !supports(move)) return;
    // A jump of more than 2 blocks (squared distance 4) or more than 0.6 vertically is treated as
    // a teleport and reseeds the contacts.
    if (s.origin.distanceToSqr(entity.position()) > 4.0
        || Math.abs(s.origin.y - entity.getY()) > 0.6) {
      begin(entity, combat);
      return;
    }
    // Must run before any current field is overwritten, or the previous snapshot would be lost.
    remember(s);
    s.free = move.spinning();
    s.origin = entity.position();
    s.facing = combat.facing;
    s.clock = clock;
    s.moveNet = move.netId();
    s.stamp = entity.level().getGameTime();
    // During hitstop the clock and origin still update, but the feet stay as they are.
    if (combat.hitstop > 0) {
      CombatNet.syncFeet(entity, combat);
      return;
    }
    Pose p = move.sample(clock);
    advanceContacts(entity.position(), combat.facing, p, s);
    planTransfer(s, move);
    fitLanding(s, move);
    CombatNet.syncFeet(entity, combat);
  }

  // When support swaps feet, hand over at the first sample where the outgoing foot leaves reach.
  private static void planTransfer(State s, Move move) {
    // The default hands over at mid-tick. The loop below checks only the first half of the tick (a
    // up to 16/32).
    s.supportAt = 0.5F;
    if (!(s.previousSupport == 1 && s.support == 2
        || s.previousSupport == 2 && s.support == 1)) return;
    boolean outgoingRight = s.previousSupport == 1;
    Vec3 planted = outgoingRight ? s.previousRight : s.previousLeft;
    float from = s.previousMoveNet == s.moveNet ? s.previousClock : 0.0F;
    for (int i = 1; i <= 16; i++) {
      float a = i / 32.0F;
      Pose pose = move.sample(Mth.lerp(a, from, s.clock));
      Vec3 origin = s.previousOrigin.lerp(s.origin, a);
      float facing = Mth.rotLerp(a, s.previousFacing, s.facing);
      if (excess(origin, facing, pose, planted, outgoingRight) > 0.004F) {
        // The handover comes one sample before the planted foot overreaches. An overreach at i = 5
        // gives 4/32 = 0.125, and the floor of 1/32 keeps contacts() from dividing by zero.
        s.supportAt = Math.max(0.5F / 16.0F, (i - 1) / 32.0F);
        return;
      }
    }
  }

  private static void fitLanding(State s, Move move) {
    // Bits present now but not in the previous support, that is, feet that have just landed.
    int incoming = s.support & ~s.previousSupport;
    if (incoming == 0) return;
    // Only a swap of the supporting foot pulls the landing foot back into reach.
    boolean swap = s.previousSupport == 1 && s.support == 2
        || s.previousSupport == 2 && s.support == 1;
    if (!swap) return;
    float from = s.previousMoveNet == s.moveNet ? s.previousClock : 0.0F;
    for (boolean right : new boolean[] {true, false}) {
      if ((incoming & (right ? 1 : 2)) == 0) continue;
      Vec3 landed = right ? s.right : s.left;
      // Each pass may clamp the foot at several samples. It repeats, up to four passes, until a
      // full sweep needs no change, since a clamp at a later sample can push the foot out at an
      // earlier one.
      for (int pass = 0; pass < 4; pass++) {
        boolean adjusted = false;
        for (int i = 0; i <= 32; i++) {
          // Covers only the stretch from the handover to the end of the tick, when the landing
          // foot carries the weight.
          float a = Mth.lerp(i / 32.0F, s.supportAt, 1.0F);
          Pose pose = move.sample(Mth.lerp(a, from, s.clock));
          Vec3 origin = s.previousOrigin.lerp(s.origin, a);
          float facing = Mth.rotLerp(a, s.previousFacing, s.facing);
          if (excess(origin, facing, pose, landed, right) <= 1.0E-4F) continue;
          Vec3 reachable = clampWorld(origin, facing, pose, landed, right);
          // Only the horizontal position is clamped; the landing height is kept.
          landed = new Vec3(reachable.x, landed.y, reachable.z);
          adjusted = true;
        }
        if (!adjusted) break;
      }
      if (right) s.right = landed;
      else s.left = landed;
    }
  }

  private static void advanceContacts(Vec3 origin, float facing, Pose p, State s) {
    // In spinning moves both feet follow the pose exactly and count as planted, which also resets
    // the release count.
    if (s.free) {
      s.right = sole(origin, facing, p, true);
      s.left = sole(origin, facing, p, false);
      s.rightToe = facing + p.rtoe;
      s.leftToe = facing + p.ltoe;
      s.leftSwing = false;
      s.rightSwing = false;
      s.support = 3;
      s.releases = 0;
      return;
    }
    boolean right = p.rlift > LIFT_THRESHOLD;
    boolean left = p.llift > LIFT_THRESHOLD;
    s.right = advanceFoot(origin, facing, p, s, true, right);
    s.left = advanceFoot(origin, facing, p, s, false, left);
    s.rightSwing = right;
    s.leftSwing = left;
    float re = excess(origin, facing, p, s.right, true);
    float le = excess(origin, facing, p, s.left, false);
    // After normal stepping, if either foot overreaches by more than 0.015 pixels, the worse foot
    // is forced into a swing and the other foot is forced to support.
    if (re > 0.015F || le > 0.015F) {
      // On a tie the right foot is released.
      boolean releaseRight = re >= le;
      if (releaseRight) {
        // A foot that was supporting before returns to its old spot; otherwise it is grounded
        // under the pose.
        if (left)
          s.left =
              (s.previousSupport & 2) != 0 ? s.previousLeft : ground(origin, sole(origin, facing, p, false));
        if ((s.previousSupport & 2) != 0) s.leftToe = s.previousLeftToe;
        s.right = released(origin, facing, p, s.right, true);
        s.rightSwing = true;
        s.leftSwing = false;
        s.rightStart = s.right;
        s.rightProgress = 0.0F;
        s.rightToe = facing + p.rtoe;
      } else {
        if (right)
          s.right =
              (s.previousSupport & 1) != 0 ? s.previousRight : ground(origin, sole(origin, facing, p, true));
        if ((s.previousSupport & 1) != 0) s.rightToe = s.previousRightToe;
        s.left = released(origin, facing, p, s.left, false);
        s.leftSwing = true;
        s.rightSwing = false;
        s.leftStart = s.left;
        s.leftProgress = 0.0F;
        s.leftToe = facing + p.ltoe;
      }
      s.releases++;
    }
    // Support is worked out again from the final swing flags, so a foot counts as planted exactly
    // when it is not swinging.
    s.support = (s.rightSwing ? 0 : 1) | (s.leftSwing ? 0 : 2);
  }

  /**
   * A foot that stays planted keeps its contact. A foot that just landed snaps to the ground under
   * the pose. A swinging foot blends from where the swing began toward the pose target.
   */
  private static Vec3 advanceFoot(
      Vec3 origin, float facing, Pose p, State s, boolean right, boolean swing) {
    Vec3 old = right ? s.right : s.left;
    boolean wasSwing = right ? s.rightSwing : s.leftSwing;
    if (!swing && !wasSwing) return old;
    Vec3 desired = sole(origin, facing, p, right);
    if (!swing) return ground(origin, desired);
    if (!wasSwing) {
      if (right) {
        s.rightStart = old;
        s.rightProgress = 0.0F;
      } else {
        s.leftStart = old;
        s.leftProgress = 0.0F;
      }
    }
    Vec3 start = right ? s.rightStart : s.leftStart;
    float lift = right ? p.rlift : p.llift;
    // Taking the max means the foot never moves back during one swing; lift 0.16 gives weight 0.5,
    // and any lift of 0.32 or more lands it fully on target.
    float weight =
        Math.max(right ? s.rightProgress : s.leftProgress, Mth.clamp(lift / 0.32F, 0.0F, 1.0F));
    if (right) s.rightProgress = weight;
    else s.leftProgress = weight;
    Vec3 result =
        new Vec3(Mth.lerp(weight, start.x, desired.x), desired.y, Mth.lerp(weight, start.z, desired.z));
    if (right) s.rightToe = facing + p.rtoe;
    else s.leftToe = facing + p.ltoe;
    return result;
  }

  /**
   * Moves the freed foot at most 0.3 blocks horizontally toward the pose (0.09 is 0.3 squared), so
   * a target 0.5 away is reached only in part, and then clamps it into reach.
   */
  private static Vec3 released(Vec3 origin, float facing, Pose p, Vec3 previous, boolean right) {
    Vec3 wanted = sole(origin, facing, p, right);
    Vec3 delta = wanted.subtract(previous).multiply(1.0, 0.0, 1.0);
    if (delta.lengthSqr() > 0.09) delta = delta.normalize().scale(0.30);
    // Lift the released sole slightly off the ground, moved at most 0.3 towards the pose.
    Vec3 airborne =
        new Vec3(
            previous.x + delta.x,
            origin.y + 0.001 + 0.040625,
            previous.z + delta.z);
    return clampWorld(origin, facing, p, airborne, right);
  }

  /**
   * Puts the sole 0.001 above the entity's feet, under the given horizontal spot.
   */
  private static Vec3 ground(Vec3 origin, Vec3 sole) {
    return new Vec3(sole.x, origin.y + 0.001, sole.z);
  }

  private static void remember(State s) {
    s.previousRight = s.right;
    s.previousLeft = s.left;
    s.previousRightToe = s.rightToe;
    s.previousLeftToe = s.leftToe;
    s.previousSupport = s.support;
    s.previousOrigin = s.origin;
    s.previousFacing = s.facing;
    s.previousClock = s.clock;
    s.previousMoveNet = s.moveNet;
  }

  /**
   * Syncs only when there was state to remove.
   */
  public static void clear(LivingEntity entity, Combatant combat) {
    if (combat.footwork == null) return;
    combat.footwork = null;
    CombatNet.syncFeet(entity, combat);
  }

  public static void receive(
      LivingEntity entity, Combatant combat, CombatNet.Feet packet) {
    // An inactive packet drops the state without syncing back.
    if (!packet.active()) {
      combat.footwork = null;
      return;
    }
    // Packets for a different move, or older than the held state, are ignored.
    if (!supports(combat.move) || combat.move.netId() != packet.moveNet()) return;
    State s = combat.footwork;
    if (s != null && packet.stamp() < s.stamp) return;
    Vec3 right = new Vec3(packet.rx(), packet.ry(), packet.rz());
    Vec3 left = new Vec3(packet.lx(), packet.ly(), packet.lz());
    // With no state, or a foot more than 2 blocks off, the packet is first written as the current
    // snapshot, so that remember below copies it into previous and nothing blends from far away.
    if (s == null
        || s.right.distanceToSqr(right) > 4.0
        || s.left.distanceToSqr(left) > 4.0) {
      s = new State();
      s.right = right;
      s.left = left;
      s.rightToe = packet.rightToe();
      s.leftToe = packet.leftToe();
      s.origin = new Vec3(packet.x(), packet.y(), packet.z());
      s.facing = packet.facing();
      s.clock = packet.clock();
      s.moveNet = packet.moveNet();
      combat.footwork = s;
    }
    remember(s);
    s.right = right;
    s.left = left;
    s.rightToe = packet.rightToe();
    s.leftToe = packet.leftToe();
    s.origin = new Vec3(packet.x(), packet.y(), packet.z());
    s.facing = packet.facing();
    s.clock = packet.clock();
    s.moveNet = packet.moveNet();
    s.supportAt = packet.supportAt();
    s.support = packet.support();
    s.stamp = packet.stamp();
    s.receivedAt = entity.tickCount;
  }

  /**
   * On the client, the fraction of one tick since the last packet arrived: receivedAt 100,
   * tickCount 100 and partial 0.4 give 0.4, and from tickCount 101 on it is 1. The server always
   * uses the current snapshot.
   */
  private static float alpha(LivingEntity entity, State s, float partial) {
    return entity.level().isClientSide
        ? Mth.clamp(entity.tickCount + partial - s.receivedAt, 0.0F, 1.0F)
        : 1.0F;
  }

  public static Vec3 renderOrigin(LivingEntity entity, float partial) {
    Combatant c = CombatEngine.peek(entity);
    // Without footwork, falls back to the entity's usual interpolated position.
    if (c == null || c.footwork == null || !supports(c.move))
      return new Vec3(
          Mth.lerp(partial, entity.xOld, entity.getX()),
          Mth.lerp(partial, entity.yOld, entity.getY()),
          Mth.lerp(partial, entity.zOld, entity.getZ()));
    State s = c.footwork;
    return s.previousOrigin.lerp(s.origin, alpha(entity, s, partial));
  }

  public static float renderFacing(LivingEntity entity, float partial) {
    Combatant c = CombatEngine.peek(entity);
    if (c == null || c.footwork == null || !supports(c.move))
      return Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
    State s = c.footwork;
    return Mth.rotLerp(alpha(entity, s, partial), s.previousFacing, s.facing);
  }

  public static float renderClock(LivingEntity entity, Combatant c, float partial) {
    State s = c.footwork;
    // Without usable footwork, the clock follows the combat tick, frozen during hitstop.
    if (s == null) return c.tick + (c.hitstop > 0 ? 0 : partial);
    if (!supports(c.move) || c.move.netId() != s.moveNet) return c.tick + (c.hitstop > 0 ? 0 : partial);
    float from = s.previousMoveNet == s.moveNet ? s.previousClock : 0.0F;
    return Mth.lerp(alpha(entity, s, partial), from, s.clock);
  }

  /**
   * Puts the contacts onto the sampled pose, then returns the largest distance between each
   * supporting contact and a point 0.125 up in that foot's Rig frame. Zero means the rig lands
   * exactly on its planted feet.
   */
  public static double snapshotSupportError(State s, Move move, float alpha) {
    float a = Mth.clamp(alpha, 0.0F, 1.0F);
    float from = s.previousMoveNet == s.moveNet ? s.previousClock : 0.0F;
    Pose pose = move.sample(Mth.lerp(a, from, s.clock));
    Vec3 origin = s.previousOrigin.lerp(s.origin, a);
    float facing = Mth.rotLerp(a, s.previousFacing, s.facing);
    Contacts feet = contacts(s, a);
    applyFoot(pose, origin, facing, feet.right, true, feet.rightToe);
    applyFoot(pose, origin, facing, feet.left, false, feet.leftToe);
    double error = 0.0;
    for (boolean right : new boolean[] {true, false}) {
      if ((feet.support & (right ? 1 : 2)) == 0) continue;
      org.joml.Vector3f at =
          Rig.footFrame(pose, Rig.HEROBRINE, right, facing)
              .transformPosition(new org.joml.Vector3f(0.0F, 0.125F, 0.0F));
      error = Math.max(error, origin.add(at.x, at.y, at.z).distanceTo(right ? feet.right : feet.left));
    }
    return error;
  }

  public static Contacts contacts(LivingEntity entity, Combatant combat, float partial) {
    State s = combat.footwork;
    return contacts(s, alpha(entity, s, partial));
  }

  /**
   * During a support swap, the landing foot blends fully by supportAt and the lifting foot starts
   * only after it. With supportAt 0.25 and a = 0.125, the landing foot is halfway and the lifting
   * foot has not moved, and support still names the old foot. Otherwise only feet planted in both
   * snapshots count until a reaches 1.
   */
  private static Contacts contacts(State s, float a) {
    float r = a, l = a;
    int support = s.support & s.previousSupport;
    float incoming = Math.min(1.0F, a / s.supportAt);
    float outgoing = Math.max(0.0F, (a - s.supportAt) / (1.0F - s.supportAt));
    if (s.previousSupport == 1 && s.support == 2) {
      l = incoming;
      r = outgoing;
      support = a < s.supportAt ? 1 : 2;
    } else if (s.previousSupport == 2 && s.support == 1) {
      r = incoming;
      l = outgoing;
      support = a < s.supportAt ? 2 : 1;
    } else if (a >= 1.0F) {
      support = s.support;
    }
    return new Contacts(
        s.previousRight.lerp(s.right, r),
        s.previousLeft.lerp(s.left, l),
        Mth.rotLerp(r, s.previousRightToe, s.rightToe),
        Mth.rotLerp(l, s.previousLeftToe, s.leftToe),
        support);
  }

  /**
   * Rewrites only the foot fields of a copy of the authored pose; the client places feet from the
   * blended render origin and facing so they match the drawn body.
   */
  public static Pose sample(
      LivingEntity entity, Combatant combat, Pose authored, float partial) {
    State s = combat.footwork;
    if (s == null || !supports(combat.move)) return authored;
    boolean client = entity.level().isClientSide;
    Vec3 origin = client ? renderOrigin(entity, partial) : entity.position();
    float yaw = client ? renderFacing(entity, partial) : combat.facing;
    Contacts feet = contacts(entity, combat, partial);
    Pose p = authored.copy();
    applyFoot(p, origin, yaw, feet.right, true, feet.rightToe);
    applyFoot(p, origin, yaw, feet.left, false, feet.leftToe);
    return p;
  }

  /**
   * The inverse of sole(): the clamped local position becomes side offsets relative to width, lift
   * as 24 minus height, and toe relative to yaw.
   */
  private static void applyFoot(
      Pose p, Vec3 origin, float yaw, Vec3 sole, boolean right, float toe) {
    Vector3f local = local(origin, yaw, sole);
    clampLocal(p, local, right);
    if (right) {
      p.rside = local.x + p.width;
      p.rf = local.z;
      p.rlift = 24.0F - local.y;
      p.rtoe = Mth.wrapDegrees(toe - yaw);
    } else {
      p.lside = local.x - p.width;
      p.lf = local.z;
      p.llift = 24.0F - local.y;
      p.ltoe = Mth.wrapDegrees(toe - yaw);
    }
  }

  /**
   * Positive when the sole is farther from the hip horizontally than the leg can reach at that
   * height.
   */
  private static float excess(
      Vec3 origin, float yaw, Pose p, Vec3 sole, boolean right) {
    Vector3f local = local(origin, yaw, sole);
    Vector3f hip = hip(p, right);
    float horizontal = (float) Math.hypot(local.x - hip.x, local.z - hip.z);
    return horizontal - horizontalReach(p, local.y);
  }

  private static void clampLocal(Pose p, Vector3f local, boolean right) {
    // Height is capped where horizontalReach reaches zero, so the sole can sit no lower than
    // straight below the hip at full leg length.
    local.y = Math.min(local.y, 14.0F + p.drop + REACH);
    Vector3f hip = hip(p, right);
    float dx = local.x - hip.x, dz = local.z - hip.z;
    float horizontal = (float) Math.hypot(dx, dz);
    float available = horizontalReach(p, local.y);
    // Pulls the sole back onto the reach circle around the hip along the same direction; a sole
    // almost under the hip is left alone.
    if (horizontal > available && horizontal > 1.0E-4F) {
      local.x = hip.x + dx * available / horizontal;
      local.z = hip.z + dz * available / horizontal;
    }
  }

  /**
   * Pythagoras on the leg: with drop 0, soleY 20 gives vertical 6 and reach sqrt(99.6 - 36), about
   * 7.97, while soleY 24 gives vertical 10, beyond REACH, and so 0.
   */
  private static float horizontalReach(Pose p, float soleY) {
    float vertical = soleY - 2.0F - (12.0F + p.drop);
    return Mth.sqrt(Math.max(0.0F, REACH * REACH - vertical * vertical));
  }

  /**
   * Hip joint 1.9 pixels to the side of the pose centre, turned by hipYaw, at height 12 plus drop.
   */
  private static Vector3f hip(Pose p, boolean right) {
    float side = right ? -1.9F : 1.9F;
    float yaw = p.hipYaw * Mth.DEG_TO_RAD;
    return new Vector3f(
        p.x + Mth.cos(yaw) * side, 12.0F + p.drop, p.z - Mth.sin(yaw) * side);
  }

  private static Vec3 clampWorld(
      Vec3 origin, float yaw, Pose p, Vec3 sole, boolean right) {
    Vector3f local = local(origin, yaw, sole);
    clampLocal(p, local, right);
    return world(origin, yaw, local);
  }

  /**
   * Pose to model pixels: x is the stance half-width plus the side offset, y is 24 minus lift, z
   * is the forward offset.
   */
  private static Vec3 sole(Vec3 origin, float yaw, Pose p, boolean right) {
    return world(
        origin,
        yaw,
        new Vector3f(
            right ? -p.width + p.rside : p.width + p.lside,
            24.0F - (right ? p.rlift : p.llift),
            right ? p.rf : p.lf));
  }

  /**
   * Scales pixels to blocks and applies the rig's model matrix for this yaw.
   */
  private static Vec3 world(Vec3 origin, float yaw, Vector3f pixels) {
    Vector3f world =
        Rig.modelMatrix(yaw, 1.0F).transformPosition(new Vector3f(pixels).div(16.0F));
    return origin.add(world.x, world.y, world.z);
  }

  /**
   * Inverts a copy of the model matrix, then scales back up to pixels.
   */
  private static Vector3f local(Vec3 origin, float yaw, Vec3 world) {
    Vec3 relative = world.subtract(origin);
    return new Matrix4f(Rig.modelMatrix(yaw, 1.0F))
        .invert()
        .transformPosition(new Vector3f((float) relative.x, (float) relative.y, (float) relative.z))
        .mul(16.0F);
  }
}
