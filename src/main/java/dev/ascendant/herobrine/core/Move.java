package dev.ascendant.herobrine.core;

/**
 * One technique: a pose score plus the tick windows that judge it. Immutable once built.
 */
public final class Move {
    /**
     * Move ids are the keys of the registry in Moves, which rejects a second move with the same
     * id.
     */
    public final String id;
    /** The net id for this move — its registration index; {@code -1} until registered. */
    int netId = -1;

    /**
     * A stance is an attack with no contact window: it keeps the ATTACK kind, but hits() can never
     * be true because no tick falls in an unset window.
     */
    public boolean stance() { return kind == Kind.ATTACK && hitFrom < 0; }
    public enum Kind { ATTACK, REACTION, STEP, GESTURE }

    /** The kind of hit this move lands. */
    public enum Impact {
        /**
         * Every constant needs a case in Moves.reactionFor, whose switch expression must cover the
         * whole enum or it will not compile.
         */
        LIGHT,
        HEAVY,
        KICK,
        SWEEP
    }

    public final Kind kind;
    public final int length;

    public final PoseScore score;

    // --- the contact window: ticks [hitFrom, hitTo] in which the striker can hit. A negative hitFrom means
    // the move never strikes (a stance).
    /** Which extremity strikes — {@link Striker#WEAPON} by default. */
    public final Striker striker;
    /** The striking extremity's side. */
    public final boolean rightSide;
    /**
     * With the builder defaults of -1 and -2 the window is empty, so no tick passes the range
     * test.
     */
    public final int hitFrom;
    public final int hitTo;
    public final float damage;
    public final float knockback;
    /** Reach scale on the hit volume. */
    public final float reach;
    public final float fraction;
    /** The kind of hit this move lands. */
    public final Impact impact;
    /**
     * Also set by Builder.perilous().
     */
    public final boolean heavy;
    /** Whether a timed parry can answer this move. */
    public final boolean parryable;
    /** Whether a shield can block this move. */
    public final boolean blockable;
    /** Whether this move breaks a shield. */
    public final boolean breaksShield;
    /** A low line. */
    public final boolean low;
    public final int shieldDamage;
    public final float posture;
    public final float closing;
    public final float breakPush;
    /** Ticks during which the mover's guard holds. */
    public final int defendFrom, defendTo;
    /** The sub-window that counts as a perfect guard. */
    public final int perfectFrom, perfectTo;
    /** First tick the move can be cancelled; defaults to the move's length. */
    public final int cancelFrom;

    // --- committed traits (ticks [from,to] = active, from < 0 = absent) ---
    /** Hyperarmor window. */
    public final int armorFrom, armorTo;
    /** Invulnerability window. */
    public final int invulFrom, invulTo;

    // --- kinesis ---
    /** Extra forward travel per tick, authored as [tick, amount] pairs. */
    public final float[] forward;
    /** Per-tick spin (yaw per tick). */
    public final float[] spin;
    /** Burst radius (0 = none). */
    public final float burst;
    /** This move's translation speed scale (0 = rooted). */
    public final float moveScale;

    // --- chaining ---
    /** The move this one chains into, by id. */
    public final String next;

    // --- the core-lead stagger ([hips, torso, distal] ticks): hips and torso lead, the distal limbs lag;
    // 0 = every limb ticks together.
    public final float hipLead, torsoLead, distalLag;
    // --- hitstop: freeze ticks a clean contact buys; tellAt: the tick of the warning tell (-1 = none).
    public final int hitstop;
    /**
     * Also set by Builder.perilous().
     */
    public final int tellAt;
    public final boolean perilous;
    /** The blade is driven straight in rather than swung across. */
    public final boolean thrust;
    /** Whether the contact-window poses were aligned to the blade edge by {@link BladeEdge} at build time. */
    public final boolean edgeAligned;

    /**
     * Only ATTACK moves ever hit, even if another kind was given a window with hit().
     */
    public boolean hits(int tick) { return kind == Kind.ATTACK && tick >= hitFrom && tick <= hitTo; }
    /**
     * A negative start turns the window off whatever the end is; the same rule holds for the three
     * checks below.
     */
    public boolean defends(int tick) { return defendFrom >= 0 && tick >= defendFrom && tick <= defendTo; }
    public boolean perfect(int tick) { return perfectFrom >= 0 && tick >= perfectFrom && tick <= perfectTo; }
    public boolean armored(int tick) { return armorFrom >= 0 && tick >= armorFrom && tick <= armorTo; }
    public boolean invulnerable(int tick) { return invulFrom >= 0 && tick >= invulFrom && tick <= invulTo; }
    /** Whether the move can be cancelled at this tick. */
    public boolean cancellable(int tick) { return tick >= cancelFrom; }

    /**
     * Ticks outside the authored array give 0. Arrays from the builder hold length + 1 entries,
     * covering ticks 0 through length.
     */
    public float forward(int tick) { return tick >= 0 && tick < forward.length ? forward[tick] : 0; }
    public float spin(int tick) { return tick >= 0 && tick < spin.length ? spin[tick] : 0; }
    /**
     * True after any Builder.spin call, even one given an empty array, because that call sizes the
     * array to length + 1.
     */
    public boolean spinning() { return spin.length > 0; }

    public int netId() { return netId; }
    /** The score's entry. */
    public float entry() { return score.entry(); }

    /**
     * Edge alignment runs before the score is sealed, so the aligned poses are what gets sealed.
     */
    private Move(Builder b) {
        this.id = b.id; this.kind = b.kind; this.length = b.length;
        PoseScore authored = b.score;
        if (b.edgeAligned) {
            // align reads the pose one tick before contact, so hitFrom must be at least 1. The
            // stagger must be zero so that sample() reads the aligned score at the authored clock.
            if (b.striker != Striker.WEAPON || b.hitFrom < 1 || b.hipLead != 0f || b.torsoLead != 0f || b.distalLag != 0f)
                throw new IllegalStateException("Edge alignment needs a baked sword cut: " + b.id);
            // The same exit rule as cancelFrom below: a negative value means the move's full
            // length.
            int exit = b.cancelFrom < 0 ? b.length : b.cancelFrom;
            authored = BladeEdge.align(authored, exit, b.hitFrom - 1, b.hitTo, b.rightSide, b.edgeAcquireFrom, b.spin);
        }
        this.score = authored.seal(); this.edgeAligned = b.edgeAligned;
        this.striker = b.striker; this.rightSide = b.rightSide; this.hitFrom = b.hitFrom; this.hitTo = b.hitTo;
        this.damage = b.damage; this.knockback = b.knockback; this.reach = b.reach;
        this.impact = b.impact; this.fraction = b.fraction; this.heavy = b.heavy;
        this.parryable = b.parryable; this.blockable = b.blockable; this.breaksShield = b.breaksShield;
        this.low = b.low; this.shieldDamage = b.shieldDamage; this.posture = b.posture;
        this.breakPush = b.breakPush; this.closing = b.closing;
        this.defendFrom = b.defendFrom; this.defendTo = b.defendTo;
        // A negative cancel tick means the move only becomes cancellable at its last tick.
        this.perfectFrom = b.perfectFrom; this.perfectTo = b.perfectTo; this.cancelFrom = b.cancelFrom < 0 ? b.length : b.cancelFrom;
        this.armorFrom = b.armorFrom; this.armorTo = b.armorTo;
        this.invulFrom = b.invulFrom; this.invulTo = b.invulTo;
        this.forward = b.forward; this.spin = b.spin; this.burst = b.burst;
        this.moveScale = b.moveScale;
        this.next = b.next; this.hipLead = b.hipLead; this.torsoLead = b.torsoLead; this.distalLag = b.distalLag;
        this.hitstop = b.hitstop; this.tellAt = b.tellAt; this.perilous = b.perilous;
        this.thrust = b.thrust;
    }

    /**
     * The pose at a clock, with hips and torso leading and the distal limbs lagging; the stagger fades in near
     * the hit window. Lag-free moves sample the score directly.
     */
    public Pose sample(float t) {
        // Moves with no stagger, which includes every edge-aligned move, sample the score
        // directly.
        if (hipLead == 0 && torsoLead == 0 && distalLag == 0) return score.at(t);
        // g is 0 at hitFrom and reaches 1 at 1.5 ticks from it, so the stagger vanishes at
        // contact. For example, t = hitFrom + 0.75 gives g = 0.5. Stances have no hitFrom, so they
        // keep the full stagger.
        float end = length, g = hitFrom < 0 ? 1f : Math.min(1f, Math.abs(t - hitFrom) / 1.5f);
        return Pose.compose(
                score.at(Math.min(end, t + hipLead * g)),
                score.at(Math.min(end, t + torsoLead * g)),
                score.at(t),
                score.at(Math.max(0f, t - distalLag * g)));
    }

    // === building =========================================================

    public static Builder attack(String id, int length) { return new Builder(id, Kind.ATTACK, length); }
    public static Builder reaction(String id, int length) { return new Builder(id, Kind.REACTION, length); }
    public static Builder step(String id, int length) { return new Builder(id, Kind.STEP, length); }
    public static Builder gesture(String id, int length) { return new Builder(id, Kind.GESTURE, length); }

    /**
     * Builder setters overwrite, so the last call wins. The exceptions are breaksShield() and
     * perilous(), which also set blockable and heavy.
     */
    public static final class Builder {
        private final String id; private final Kind kind; private final int length;
        /**
         * The builder owns a single score. key() and score() both write into it, and build() seals
         * it.
         */
        private final PoseScore score = new PoseScore();
        private Striker striker = Striker.WEAPON; private boolean rightSide = true;
        /**
         * The window ends are set one below the starts so that an unset window is empty; the other
         * window defaults below follow the same rule.
         */
        private int hitFrom = -1, hitTo = -2;
        private float damage = 1f, knockback = 0.25f, reach = 1f;
        private float fraction = 0f;
        private Impact impact = Impact.LIGHT; private boolean heavy = false, parryable = true, blockable = true, breaksShield = false, low = false;
        private int shieldDamage = 14; private float posture = -1f, closing = 0.16f, breakPush = 0.95f;
        private int defendFrom = -1, defendTo = -2, perfectFrom = -1, perfectTo = -2;
        private int cancelFrom = -1;
        private int armorFrom = -1, armorTo = -2, invulFrom = -1, invulTo = -2;
        private float[] forward = new float[0], spin = new float[0]; private float burst = 0f; private float moveScale = 1f;
        private String next; private float hipLead = 0f, torsoLead = 0f, distalLag = 0f;
        private int hitstop = 0, tellAt = -1; private boolean perilous = false, thrust = false, edgeAligned = false; private float edgeAcquireFrom = 0f;

        /**
         * Builders are reached only through the Move.attack, reaction, step and gesture factories.
         */
        private Builder(String id, Kind kind, int length) { this.id = id; this.kind = kind; this.length = length; }

        public Builder key(float t, Pose pose) { score.key(t, pose); return this; }
        public Builder key(float t, Pose pose, PoseScore.Ease ease) { score.key(t, pose, ease); return this; }
        /** What strikes when the window opens, and on which side. */
        public Builder striker(Striker s, boolean rightSide) { striker = s; this.rightSide = rightSide; return this; }
        /**
         * The window is not checked here; a to below from leaves an empty window.
         */
        public Builder hit(int from, int to) { hitFrom = from; hitTo = to; return this; }
        public Builder damage(float d) { damage = d; return this; }
        public Builder fraction(float f) { fraction = f; return this; }
        public Builder knockback(float k) { knockback = k; return this; }
        public Builder reach(float r) { reach = r; return this; }
        public Builder impact(Impact i) { impact = i; return this; }
        public Builder heavy() { heavy = true; return this; }
        public Builder unparryable() { parryable = false; return this; }
        /** The move can't be blocked by a shield. */
        public Builder unblockable() { blockable = false; return this; }
        /** This strike breaks the shield; it is also unblockable. */
        public Builder breaksShield() { breaksShield = true; blockable = false; return this; }
        public Builder low() { low = true; return this; }
        public Builder shieldDamage(int amount) { shieldDamage = amount; return this; }
        public Builder posture(float contact) { posture = contact; return this; }
        public Builder closing(float horizontalFraction) { closing = horizontalFraction; return this; }
        public Builder breakPush(float fraction) { breakPush = fraction; return this; }
        public Builder defend(int from, int to) { defendFrom = from; defendTo = to; return this; }
        public Builder perfect(int from, int to) { perfectFrom = from; perfectTo = to; return this; }
        public Builder cancel(int from) { cancelFrom = from; return this; }
        public Builder armor(int from, int to) { armorFrom = from; armorTo = to; return this; }
        public Builder invulnerable(int from, int to) { invulFrom = from; invulTo = to; return this; }
        public Builder forward(float... pairs) {
            float[] f = new float[length + 1];
            // Pairs are read as [tick, amount]. The tick is truncated to an int, ticks outside
            // 0..length are dropped, and a trailing odd value is ignored. For example, forward(2f,
            // 0.1f, 3f, 0.06f) sets ticks 2 and 3 and leaves every other tick at 0.
            for (int i = 0; i + 1 < pairs.length; i += 2) { int k = (int) pairs[i]; if (k >= 0 && k < f.length) f[k] = pairs[i + 1]; }
            forward = f; return this;
        }
        public Builder spin(float[] perTick) {
            // Input longer than length + 1 is cut off, and shorter input is padded with zero spin.
            spin = new float[length + 1]; System.arraycopy(perTick, 0, spin, 0, Math.min(perTick.length, spin.length)); return this;
        }
        public Builder burst(float radius) { burst = radius; return this; }
        public Builder moveScale(float s) { moveScale = s; return this; }
        public Builder next(String id) { next = id; return this; }
        /** Stagger the core: hips and torso lead, the distal limbs lag. */
        public Builder chain(float hips, float torso, float distal) { hipLead = hips; torsoLead = torso; distalLag = distal; return this; }
        /** The score, for callers adding keys directly. */
        public PoseScore score() { return score; }
        /** The freeze ticks a clean contact on this move buys. */
        public Builder hitstop(int ticks) { hitstop = ticks; return this; }
        /** Mark the tell tick. */
        public Builder tell(int mark) { tellAt = mark; return this; }
        /** A perilous strike: sets the tell tick and marks the move heavy. */
        public Builder perilous(int mark) { tellAt = mark; perilous = true; heavy = true; return this; }
        /** The blade thrusts straight in. */
        public Builder thrust() { thrust = true; return this; }
        /** Align the contact-window poses to the blade edge at build time. */
        public Builder edgeAligned() { edgeAligned = true; return this; }
        /**
         * With the no-argument form, edgeAcquireFrom keeps its default of 0.
         */
        public Builder edgeAligned(float acquireFrom) { edgeAligned = true; edgeAcquireFrom = acquireFrom; return this; }
        public Move build() { return new Move(this); }
    }

}
