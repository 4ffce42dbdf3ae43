/*
 * Holds one character pose as 34 float channels: body turn, both arms down to wrist flexion and
 * blade roll, stance base, feet, knee lifts, head, hip tilt and toe shear. Chained setters fill
 * channel groups on one instance. pack and unpack fix the flat array order that copy, blend and
 * beyond work over element by element, and that PoseScore stores for each key. channels and
 * compose mix several poses group by group, and mirror swaps the sides. Every operation except the
 * setters returns a new Pose.
 */
package dev.ascendant.herobrine.core;

import net.minecraft.util.Mth;

public final class Pose {
    /**
     * Length of the packed array; unpack reads the last four channels only when given at least
     * this many values, and PoseScore sizes its slope rows by it.
     */
    public static final int CHANNELS = 34;

    public float by;   // total body Y turn
    public float bp;   // total body front pitch
    public float br;   // total body lean/roll

    public float rx;   // torso-local shoulder pitch
    public float ry;   // torso-local shoulder yaw
    public float rz;   // torso-local shoulder roll
    public float re;   // forearm fold. 0 straight, positive flexes, negative hyperextends.
    public float rwy;  // forearm pronation; aligned with hand radius/ulna axis
    public float rwz;  // hand edge cant around forward axis

    public float lx;
    public float ly;
    public float lz;
    public float le;
    public float lwy;
    public float lwz;

    public float x;
    /**
     * The non-zero defaults for drop, width and the two foot values apply only to a Pose built
     * with new; unpack always overwrites them from the array.
     */
    public float drop = 0.16f;
    public float z;
    public float hipYaw;
    public float width = 2.10f;
    public float rf = -0.90f;
    public float lf = 0.90f;
    public float rlift;
    public float llift;
    public float hy;
    public float hp;

    // These eight channels come last in the packed layout.
    public float rwx;        // wrist flexion; negative dorsiflexion
    public float lwx;
    public float rbladeRoll; // signed degrees, x cos + z sin, about +Y
    public float lbladeRoll;
    public float rside;      // lateral hip tilt in degrees; negative raises right
    public float lside;
    public float rtoe;       // planted-foot shear; negative points the toebox forward
    public float ltoe;

    /**
     * Each setter assigns its arguments in order and returns this so calls chain; right and left
     * take pitch, yaw, roll and then the elbow fold.
     */
    public Pose body(float yaw, float pitch, float roll) {
        this.by = yaw; this.bp = pitch; this.br = roll; return this;
    }
    public Pose right(float pitch, float yaw, float roll, float forearm) {
        this.rx = pitch; this.ry = yaw; this.rz = roll; this.re = forearm; return this;
    }
    public Pose left(float pitch, float yaw, float roll, float forearm) {
        this.lx = pitch; this.ly = yaw; this.lz = roll; this.le = forearm; return this;
    }
    public Pose rightWrist(float pronation, float cant) {
        this.rwy = pronation; this.rwz = cant; return this;
    }
    public Pose rightFlex(float degrees) { this.rwx = degrees; return this; }
    public Pose leftFlex(float degrees) { this.lwx = degrees; return this; }
    public Pose leftWrist(float pronation, float cant) {
        this.lwy = pronation; this.lwz = cant; return this;
    }
    public Pose base(float lateral, float drop, float forward, float hipYaw) {
        this.x = lateral; this.drop = drop; this.z = forward; this.hipYaw = hipYaw; return this;
    }
    public Pose feet(float width, float rightFoot, float leftFoot) {
        this.width = width; this.rf = rightFoot; this.lf = leftFoot; return this;
    }
    public Pose lift(float rightKnee, float leftKnee) {
        this.rlift = rightKnee; this.llift = leftKnee; return this;
    }
    public Pose head(float yaw, float pitch) { this.hy = yaw; this.hp = pitch; return this; }

    /**
     * The order is fixed: 0 to 25 run body, right arm, left arm, base, feet, lifts and head, then
     * 26 and 27 are wrist flexion, 28 and 29 blade roll, and 30 to 33 hip tilt and toe shear;
     * unpack, blend and PoseScore keys all rely on this order.
     */
    public float[] pack() {
        return new float[]{by, bp, br, rx, ry, rz, re, rwy, rwz,
                lx, ly, lz, le, lwy, lwz, x, drop, z, hipYaw, width, rf, lf, rlift, llift,
                hy, hp, rwx, lwx, rbladeRoll, lbladeRoll, rside, lside, rtoe, ltoe};
    }

    /**
     * An array shorter than 30 values throws ArrayIndexOutOfBoundsException, and lengths 30 to 33
     * fill every channel but the last four.
     */
    public static Pose unpack(float[] values) {
        Pose pose = new Pose();
        pose.by = values[0]; pose.bp = values[1]; pose.br = values[2]; pose.rx = values[3];
        pose.ry = values[4]; pose.rz = values[5]; pose.re = values[6];
        pose.rwy = values[7]; pose.rwz = values[8]; pose.lx = values[9];
        pose.ly = values[10]; pose.lz = values[11]; pose.le = values[12];
        pose.lwy = values[13]; pose.lwz = values[14]; pose.x = values[15];
        pose.drop = values[16]; pose.z = values[17]; pose.hipYaw = values[18];
        pose.width = values[19]; pose.rf = values[20]; pose.lf = values[21];
        pose.rlift = values[22]; pose.llift = values[23]; pose.hy = values[24];
        pose.hp = values[25]; pose.rwx = values[26]; pose.lwx = values[27];
        pose.rbladeRoll = values[28]; pose.lbladeRoll = values[29];
        // Shorter arrays leave the last four channels at zero.
        if (values.length >= CHANNELS) {
            pose.rside = values[30]; pose.lside = values[31];
            pose.rtoe = values[32]; pose.ltoe = values[33];
        }
        return pose;
    }

    /**
     * Round-trips through pack, so all 34 channels carry over into an independent instance.
     */
    public Pose copy() { return unpack(pack()); }

    public static Pose blend(Pose from, Pose to, float alpha) {
        float[] a = from.pack();
        float[] b = to.pack();
        // Alpha is clamped, so blend never extrapolates: alpha 0.25 from 0 to 40 gives 10, and
        // alpha 1.5 acts as 1.
        alpha = Mth.clamp(alpha, 0f, 1f);
        for (int i = 0; i < a.length; i++) a[i] = Mth.lerp(alpha, a[i], b[i]);
        return unpack(a);
    }

    public static Pose channels(Pose from, Pose to, float bodyAlpha, float torsoAlpha,
                                float armAlpha, float forearmAlpha) {
        bodyAlpha = Mth.clamp(bodyAlpha, 0f, 1f);
        torsoAlpha = Mth.clamp(torsoAlpha, 0f, 1f);
        armAlpha = Mth.clamp(armAlpha, 0f, 1f);
        forearmAlpha = Mth.clamp(forearmAlpha, 0f, 1f);
        // Any channel not reassigned below keeps this armAlpha blend, which covers the shoulder
        // angles and also the head yaw and pitch; torsoAlpha drives the body turn, forearmAlpha
        // the elbows, wrists and blade roll, and bodyAlpha the base, feet, lifts, hip tilt and toe
        // shear.
        Pose pose = blend(from, to, armAlpha);
        pose.by = Mth.lerp(torsoAlpha, from.by, to.by);
        pose.bp = Mth.lerp(torsoAlpha, from.bp, to.bp);
        pose.br = Mth.lerp(torsoAlpha, from.br, to.br);
        pose.re = Mth.lerp(forearmAlpha, from.re, to.re);
        pose.le = Mth.lerp(forearmAlpha, from.le, to.le);
        pose.rwy = Mth.lerp(forearmAlpha, from.rwy, to.rwy);
        pose.rwz = Mth.lerp(forearmAlpha, from.rwz, to.rwz);
        pose.lwy = Mth.lerp(forearmAlpha, from.lwy, to.lwy);
        pose.lwz = Mth.lerp(forearmAlpha, from.lwz, to.lwz);
        pose.rwx = Mth.lerp(forearmAlpha, from.rwx, to.rwx);
        pose.lwx = Mth.lerp(forearmAlpha, from.lwx, to.lwx);
        pose.rbladeRoll = Mth.lerp(forearmAlpha, from.rbladeRoll, to.rbladeRoll);
        pose.lbladeRoll = Mth.lerp(forearmAlpha, from.lbladeRoll, to.lbladeRoll);
        pose.x = Mth.lerp(bodyAlpha, from.x, to.x);
        pose.drop = Mth.lerp(bodyAlpha, from.drop, to.drop);
        pose.z = Mth.lerp(bodyAlpha, from.z, to.z);
        pose.hipYaw = Mth.lerp(bodyAlpha, from.hipYaw, to.hipYaw);
        pose.width = Mth.lerp(bodyAlpha, from.width, to.width);
        pose.rf = Mth.lerp(bodyAlpha, from.rf, to.rf);
        pose.lf = Mth.lerp(bodyAlpha, from.lf, to.lf);
        pose.rlift = Mth.lerp(bodyAlpha, from.rlift, to.rlift);
        pose.llift = Mth.lerp(bodyAlpha, from.llift, to.llift);
        pose.rside = Mth.lerp(bodyAlpha, from.rside, to.rside);
        pose.lside = Mth.lerp(bodyAlpha, from.lside, to.lside);
        pose.rtoe = Mth.lerp(bodyAlpha, from.rtoe, to.rtoe);
        pose.ltoe = Mth.lerp(bodyAlpha, from.ltoe, to.ltoe);
        return pose;
    }

    /** Authoring channels keyed separately in a score. */
    public static Pose compose(Pose lowerBody, Pose core, Pose limbs, Pose endings) {
        // limbs supplies only the six shoulder channels, since all 28 others are overwritten
        // below: lowerBody gives base, feet, lifts, hip tilt and toe shear, core gives body turn
        // and head, and endings gives elbows, wrists and blade roll.
        Pose pose = limbs.copy();
        pose.x = lowerBody.x;
        pose.drop = lowerBody.drop;
        pose.z = lowerBody.z;
        pose.hipYaw = lowerBody.hipYaw;
        pose.width = lowerBody.width;
        pose.rf = lowerBody.rf;
        pose.lf = lowerBody.lf;
        pose.rlift = lowerBody.rlift;
        pose.llift = lowerBody.llift;
        pose.rside = lowerBody.rside;
        pose.lside = lowerBody.lside;
        pose.rtoe = lowerBody.rtoe;
        pose.ltoe = lowerBody.ltoe;
        pose.by = core.by;
        pose.bp = core.bp;
        pose.br = core.br;
        pose.hy = core.hy;
        pose.hp = core.hp;
        pose.re = endings.re;
        pose.rwy = endings.rwy;
        pose.rwz = endings.rwz;
        pose.rwx = endings.rwx;
        pose.le = endings.le;
        pose.lwy = endings.lwy;
        pose.lwz = endings.lwz;
        pose.lwx = endings.lwx;
        pose.rbladeRoll = endings.rbladeRoll;
        pose.lbladeRoll = endings.lbladeRoll;
        return pose;
    }

    /** Project the motion continued past b. */
    public static Pose beyond(Pose a, Pose b, float amount) {
        float[] from = a.pack();
        float[] to = b.pack();
        // Each channel moves on past b by amount times its step from a, with no clamp: a at 10, b
        // at 30 and amount 0.5 give 40, amount 0 returns b, and amount -1 returns a.
        for (int i = 0; i < to.length; i++) to[i] += (to[i] - from[i]) * amount;
        return unpack(to);
    }

    /** The same pose observed from a mirror in front of the body. */
    public Pose mirror() {
        // Sides swap, and pitch-like channels (shoulder pitch, elbow fold, wrist flexion, body and
        // head pitch, drop, forward, width) keep their sign while yaw, roll, lateral offset, hip
        // yaw, pronation, cant, blade roll, hip tilt and toe shear flip. Mirroring twice gives
        // back the starting values.
        Pose pose = new Pose();
        pose.by = -by; pose.bp = bp; pose.br = -br;
        pose.rx = lx; pose.ry = -ly; pose.rz = -lz;
        pose.re = le; pose.rwy = -lwy; pose.rwz = -lwz;
        pose.lx = rx; pose.ly = -ry; pose.lz = -rz;
        pose.le = re; pose.lwy = -rwy; pose.lwz = -rwz;
        pose.x = -x; pose.drop = drop; pose.z = z; pose.hipYaw = -hipYaw;
        pose.width = width; pose.rf = lf; pose.lf = rf; pose.rlift = llift; pose.llift = rlift;
        pose.rside = -lside; pose.lside = -rside;
        pose.rtoe = -ltoe; pose.ltoe = -rtoe;
        pose.hy = -hy; pose.hp = hp;
        pose.rwx = lwx; pose.lwx = rwx;
        pose.rbladeRoll = -lbladeRoll; pose.lbladeRoll = -rbladeRoll;
        return pose;
    }
}
