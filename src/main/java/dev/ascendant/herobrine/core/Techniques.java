package dev.ascendant.herobrine.core;

/** Shared pose presets and the finisher choreography frames. */
final class Techniques {
    private Techniques() {}

    /**
     * Returns a fresh Pose on every call, so the presets below can mutate their own result (as
     * step does) without affecting another call's pose.
     */
    static Pose pose() { return new Pose(); }
    static Arc.Dir dir(float yaw, float pitch) { return Arc.dir(yaw, pitch); }
    static Pose p() { return pose(); }
    static Arc.Dir d(float yaw, float pitch) { return dir(yaw, pitch); }

    // ── Set guards — the stance a technique resolves into, per weapon class ────
    // Each guard's right arm is aimed through Arc.aim; the fist guard also aims
    // the left arm.

    /** Sword guard: blade cocked up and held across the body. */
    static Pose swordGuard() {
        return Arc.aim(pose()
            .body(-12, 1.0f, 0.0f)
            .base(0.0f, 0.16f, 0.0f, -8).feet(2.1f, -0.9f, 0.9f)
            .left(-8, 9, -5, -20),
            dir(14, 42), -32, 62);
    }
    /** Fist guard: both arms aimed, one fist drawn back, the other held up. */
    static Pose fistGuard() {
        Pose p = pose().body(18, 2.0f, 0).base(0, 0.22f, 0.05f, 10).feet(2.2f, 0.7f, -1.1f);
        // The right arm takes the same dir(-24, -30) and -138 as crossLoad, and the left arm the
        // dir(14, -16) of jabLoad. A cross therefore begins from guard with the right arm unmoved.
        // The feet match every jab and cross frame.
        return Arc.aimLeft(Arc.aim(p, dir(-24, -30), -138, 0), dir(14, -16), -96);
    }

    // ── Finisher frames ──────────────────────────────────────────────────────
    // Each combo has poses the arc eases between: a LOAD (limbs drawn, body
    // wound away), the CONTACT, and a FINISH (follow-through).

    static Choreo.Frame diagLoad() {   // (a) diagonal — load
        // All diagonal, flat and overhead frames repeat swordGuard's feet(2.1f, -0.9f, 0.9f), so
        // the feet stay fixed through those combos while body, base and arm ease.
        return new Choreo.Frame(pose()
            .body(24, -2.0f, 1.0f).base(-0.08f, 0.22f, 0.12f, 12)
            .feet(2.1f, -0.9f, 0.9f).left(-12, 10, -5, -24), dir(40, 40), -65, 25);
    }
    static Choreo.Frame diagContact() {   // (b) strike
        // diagContact and flatContact share dir(-10, -6), so both slashes pass through one contact
        // aim. overContact aims lower, at dir(-10, -22).
        return new Choreo.Frame(pose()
            .body(-16, 5.0f, -1.0f).base(0.12f, 0.32f, -0.30f, -10)
            .feet(2.1f, -0.9f, 0.9f).left(-10, 6, -4, -20), dir(-10, -6), -9, 91);
    }
    static Choreo.Frame diagFinish() {    // (c) follow-through
        return new Choreo.Frame(pose()
            .body(-28, 7.0f, -1.0f).base(0.14f, 0.34f, -0.28f, -16)
            .feet(2.1f, -0.9f, 0.9f).left(-7, 4, -3, -18), dir(-42, 42), -28, 70);
    }

    static Choreo.Frame flatLoad() {   // (a) flat slash — load
        return new Choreo.Frame(pose()
            .body(-28, 2.0f, 1.0f).base(0.08f, 0.24f, 0.04f, -14)
            .feet(2.1f, -0.9f, 0.9f).left(-12, 6, -5, -24), dir(-75, -30), -65, 90);
    }
    static Choreo.Frame flatContact() {   // (b) the blade sweeps forward
        return new Choreo.Frame(pose()
            .body(8, 4.0f, -1.0f).base(-0.10f, 0.32f, -0.30f, 8)
            .feet(2.1f, -0.9f, 0.9f).left(-10, 4, -4, -22), dir(-10, -6), -8, 89);
    }
    static Choreo.Frame flatFinish() {    // (c) follow-through
        return new Choreo.Frame(pose()
            .body(28, 4.0f, -1.0f).base(-0.14f, 0.26f, -0.14f, 16)
            .feet(2.1f, -0.9f, 0.9f).left(-10, 8, -4, -24), dir(55, 3), -32, 62);
    }

    static Choreo.Frame overRise() {   // (a) overhead — rise
        return new Choreo.Frame(pose()
            .body(10, -2.0f, 0.0f).base(-0.03f, 0.20f, 0.06f, 5)
            .feet(2.1f, -0.9f, 0.9f).left(-16, 5, -5, -26), dir(8, -48), -48, 44);
    }
    /**
     * The overhead combo alone has two frames before contact, rise and then wind.
     */
    static Choreo.Frame overWind() {      // (a) wind up, bent back
        return new Choreo.Frame(pose()
            .body(16, -4.0f, 0.0f).base(-0.06f, 0.26f, 0.12f, 8)
            .feet(2.1f, -0.9f, 0.9f).left(-20, 6, -6, -30), dir(10, -62), -24, 32);
    }
    static Choreo.Frame overContact() {   // (b) the overhead cut lands
        return new Choreo.Frame(pose()
            .body(-10, 7.0f, 0.0f).base(0.06f, 0.40f, -0.38f, -6)
            .feet(2.1f, -0.9f, 0.9f).left(-12, 4, -4, -24), dir(-10, -22), -8, 106);
    }
    static Choreo.Frame overFinish() {    // (c) follow-through
        return new Choreo.Frame(pose()
            .body(-14, 8.0f, 0.0f).base(0.06f, 0.42f, -0.32f, -8)
            .feet(2.1f, -0.9f, 0.9f).left(-7, 4, -3, -18), dir(-14, 45), -30, 64);
    }

    static Choreo.Frame thrustDraw() {   // (a) DRAW — drawn back, braced
        // The thrust has no finish frame, and its feet(2.2f, -1.0f, 1.0f) differ from the sword
        // guard's.
        return new Choreo.Frame(pose()
            .body(24, 2.0f, 1.0f).base(-0.10f, 0.24f, 0.14f, 12)
            .feet(2.2f, -1.0f, 1.0f).left(-12, 10, -6, -24), dir(12, 58), -58, 55);
    }
    static Choreo.Frame thrustReach() {   // (b) REACH — driven in, arm extended
        return new Choreo.Frame(pose()
            .body(-18, 8.0f, -1.0f).base(0.12f, 0.44f, -0.50f, -10)
            .feet(2.2f, -1.0f, 1.0f).left(-8, 5, -4, -20), dir(-9, -8), -5, 88);
    }

    static Choreo.Frame jabLoad() {    // (a) jab — load
        // Jab and cross frames set no left(), and their last argument is 0, as in fistGuard's
        // right-arm aim.
        return new Choreo.Frame(pose()
            .body(20, 2.0f, 0.0f).base(-0.04f, 0.24f, 0.06f, 12)
            .feet(2.2f, 0.7f, -1.1f), dir(14, -16), -104, 0);
    }
    static Choreo.Frame jabContact() {   // (b) jab — contact
        return new Choreo.Frame(pose()
            .body(28, 4.0f, 1.0f).base(0.08f, 0.30f, -0.20f, 16)
            .feet(2.2f, 0.7f, -1.1f), dir(4, -4), -6, 0);
    }
    static Choreo.Frame crossLoad() {    // (a) cross — drawn back
        return new Choreo.Frame(pose()
            .body(26, 2.0f, 0.0f).base(-0.06f, 0.24f, 0.10f, 16)
            .feet(2.2f, 0.7f, -1.1f), dir(-24, -30), -138, 0);
    }
    static Choreo.Frame crossContact() { // (b) cross — contact
        return new Choreo.Frame(pose()
            .body(-22, 5.0f, -1.0f).base(0.12f, 0.32f, -0.24f, -14)
            .feet(2.2f, 0.7f, -1.1f), dir(-4, -4), -6, 0);
    }

    // Kick stages are authored as full poses derived from the guard, so the
    // chamber/extension are tuneable here.
    static Pose kickChamber(Pose g) {
        // Works on a copy, so the guard passed in is unchanged. by is relative to g.by and every
        // other field is absolute. For g.by = 5, chamber gives 15 and kickExtended gives 9.
        Pose p = g.copy(); p.by = g.by + 10; p.bp = -6; p.drop = 0.8f; p.z = 0.3f;
        p.hipYaw = 8; p.rf = -1.0f; p.rlift = 8.5f; return p;
    }
    static Pose kickExtended(Pose g) {
        Pose p = g.copy(); p.by = g.by + 4; p.bp = -18; p.drop = 0.6f; p.z = 0.8f;
        p.hipYaw = 0; p.rf = -11.5f; p.rlift = 8.5f; return p;
    }

    // ── Reaction poses ───────────────────────────────────────────────────────

    /** Recoil off a blocked or failed attack. */
    static Pose recoil()     { return Arc.aim(pose()
            .body(12, -8, 0)
            .base(0.0f, 1.6f, 0.9f, 8).feet(3.0f, -1.8f, 2.2f)
            .left(-30, 20, -20, -50),
            dir(30, -35), -70, 40); }
    /** Weapon knocked aside, the guard arm thrown up and out. */
    static Pose deflected()  { return Arc.aim(pose()
            .body(24, -16, -6)
            .base(0.2f, 1.2f, 1.3f, 16).feet(3.2f, -1.0f, 2.6f)
            .left(-40, 25, -25, -30),
            dir(62, -115), -30, 30); }
    /** A light hit taken. */
    static Pose flinch()     { return Arc.aim(pose()
            .body(-6, 18, 6).base(-0.10f, 2.1f, 0.9f, -4).feet(3.0f, -1.8f, 2.2f)
            .left(-25, -10, -12, -40),
            dir(20, 40), -50, 20); }
    /** A heavy hit taken: a stronger version of the flinch. */
    static Pose flinchHeavy(){ return Arc.aim(pose()
            .body(-10, 26, 10).base(-0.20f, 2.6f, 1.3f, -6).feet(3.1f, -1.4f, 2.5f)
            .left(-20, -15, -15, -35),
            dir(28, 55), -40, 20); }
    /** Knocked back. */
    static Pose knocked()    { return Arc.aim(pose()
            .body(0, -22, 0).base(0.0f, 1.0f, 1.8f, 0).feet(3.2f, 0.8f, 2.8f)
            .left(-60, 10, -40, -30),
            dir(35, -60), -40, 30); }
    /** Leg-swept: dropped low, feet lifted, arms loose. */
    static Pose swept()      { return Arc.aim(pose()
            .body(0, -28, 8).base(0, 5.5f, 1.6f, 0).feet(3.4f, -4.0f, -3.0f).lift(3.0f, 5.0f)
            .left(-110, 10, -50, -20),
            dir(40, -80), -20, 30); }
    /** Staggered. */
    static Pose staggered()  { return Arc.aim(pose()
            .body(14, 32, -8).base(-0.4f, 3.4f, 0.8f, 6).feet(3.1f, -1.6f, 2.2f)
            .left(-10, -20, -22, -30),
            dir(10, 75), -20, 10); }

    /** Step stances derived from the sword guard: dir 0 and 1 shift along z,
     *  2 and any other value shift sideways. */
    static Pose step(int dir) {
        Pose s = swordGuard();
        switch (dir) {
            // Each case overwrites only its own fields and the rest keep swordGuard's values. Case
            // 2 and default mirror each other in the signs of br and x.
            case 0: s.bp = 14; s.z = -0.9f; s.rf = -3.4f; s.lf = 2.6f; s.drop = 2.0f; break;
            case 1: s.bp = -6; s.z = 0.9f; s.rf = 0.5f; s.lf = 2.8f; s.drop = 2.2f; break;
            case 2: s.br = -10; s.x = 1.2f; s.width = 3.6f; s.drop = 2.0f; break;
            default: s.br = 10; s.x = -1.2f; s.width = 3.6f; s.drop = 2.0f; break;
        }
        return s;
    }

}
