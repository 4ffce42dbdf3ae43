package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.ArtSounds;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.Rig;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A floating blade owned by an {@link AscendantHerobrine}: it hovers around him at rest, flies planned legs,
 * plays an art's authored moves against a foe, and cuts whoever its stroke reaches.
 *
 * <p>All state lives on the server; the client model reads it through synced entity data. The weapon is
 * never saved, cannot be picked, and discards itself once its master is gone or out of his last stand.
 */
public final class SpiritWeapon extends Entity implements FloatingBlade {
    // --- synced to the client model -------------------------------------------------------------------------

    private static final EntityDataAccessor<ItemStack> ITEM =
            SynchedEntityData.defineId(SpiritWeapon.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Vector3f> AXIS =
            SynchedEntityData.defineId(SpiritWeapon.class, EntityDataSerializers.VECTOR3);
    /** Blade normal, taken from the rig frame while performing. */
    private static final EntityDataAccessor<Vector3f> NORMAL =
            SynchedEntityData.defineId(SpiritWeapon.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> SCALE =
            SynchedEntityData.defineId(SpiritWeapon.class, EntityDataSerializers.FLOAT);
    /** True while the weapon runs one of its own performances. */
    private static final EntityDataAccessor<Boolean> TRUE_ROLL =
            SynchedEntityData.defineId(SpiritWeapon.class, EntityDataSerializers.BOOLEAN);
    /** Remaining white-flare ticks. */
    private static final EntityDataAccessor<Integer> FLASH =
            SynchedEntityData.defineId(SpiritWeapon.class, EntityDataSerializers.INT);
    /** Slot of this weapon on the hover ring. */
    private static final EntityDataAccessor<Integer> INDEX =
            SynchedEntityData.defineId(SpiritWeapon.class, EntityDataSerializers.INT);

    static final float HELD_SCALE = heldScale();

    static final float BLOW_WEIGHT = 0.8F;

    /** The fixed scale derived from the rig's held blade at rest: its root-to-tip length over
     *  {@code 0.65 * sqrt(2)}. */
    private static float heldScale() {
        Rig.BladeFrame f = Rig.bladeFrame(new Pose(), Rig.HEROBRINE, true, 0.0F, 1.0F);
        return new Vector3f(f.tip()).sub(f.root()).length() / (float) (0.65 * Math.sqrt(2));
    }

    /** Distance from the blade root to the model centre along the root→tip axis, per unit of scale. */
    private static final double ROOT_TO_CENTRE = 0.2 * Math.sqrt(2);

    @Nullable private UUID owner;

    /** One planned leg: travel to {@code to} over {@code ticks}, bowed up by {@code bend} blocks mid-way; a
     *  {@code live} leg cuts whatever the weapon passes through for {@code damage}. */
    record Leg(Vec3 to, int ticks, float bend, boolean live, float damage, @Nullable Vec3 aim, float thunder,
               @Nullable Vec3 axisTo) {
        static Leg move(Vec3 to, int ticks, float bend) { return new Leg(to, ticks, bend, false, 0, null, 0, null); }
        static Leg cut(Vec3 to, int ticks, float damage) { return new Leg(to, ticks, 0, true, damage, null, 0, null); }

        /** Point the blade at {@code aim} throughout this leg. */
        Leg aimedAt(Vec3 aim) { return new Leg(to, ticks, bend, live, damage, aim, thunder, axisTo); }

        /** Call down thunder of {@code thunderDamage} at the end point when this leg completes. */
        Leg thunderous(float thunderDamage) { return new Leg(to, ticks, bend, live, damage, aim, thunderDamage, axisTo); }

        /** Turn the blade's axis toward {@code axis} over this leg. */
        Leg turningTo(Vec3 axis) { return new Leg(to, ticks, bend, live, damage, aim, thunder, axis); }
        @Nullable public Vec3 aim() { return aim; }
        @Nullable public Vec3 axisTo() { return axisTo; }
    }

    /** A live combat performance: which art, which foe, and how far through its moves it is. */
    private static final class Performance {
        final Arts.Art art;
        final UUID foe;
        final double range;
        int move;
        int tick;
        /**
         * This is the number of ticks eased from the entry position onto the performed frames.
         */
        int blend = 4;
        Vec3 origin;
        float yaw;
        @Nullable Vec3 prevRoot;
        @Nullable Vec3 prevTip;
        /**
         * These are the bodies struck during the current move; the set is cleared on each move
         * change.
         */
        final java.util.Set<UUID> struck = new java.util.HashSet<>();

        Performance(Arts.Art art, UUID foe, double range, Vec3 origin, float yaw) {
            this.art = art;
            this.foe = foe;
            this.range = range;
            this.origin = origin;
            this.yaw = yaw;
        }
    }

    private final ArrayDeque<Leg> plan = new ArrayDeque<>();
    @Nullable private Leg leg;
    @Nullable private Performance performance;
    /** A performance awaiting its entry travel; it starts once the weapon reaches its first pose. */
    @Nullable private Performance pending;
    private Vec3 legFrom = Vec3.ZERO;
    private int legAge;
    private int delay;
    private int age;
    private int voiceGate;
    private Vec3 legAxisFrom = new Vec3(0, 1, 0);
    /**
     * Starting at −100 makes sinceFinished read at least 100 before any performance has finished.
     */
    private int finishedAt = -100;
    /** Victims already struck this leg — one cut per body per leg. */
    private final Set<UUID> struck = new HashSet<>();

    public SpiritWeapon(EntityType<? extends SpiritWeapon> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    /** Spawn one weapon carrying {@code item}, assigned hover slot {@code index}. */
    static SpiritWeapon create(AscendantHerobrine boss, int index, ItemStack item, Vec3 at) {
        SpiritWeapon weapon = new SpiritWeapon(HerobrineAscendant.SPIRIT_WEAPON.get(), boss.level());
        weapon.owner = boss.getUUID();
        // Only a single item is carried, whatever the stack's count.
        weapon.entityData.set(ITEM, item.copyWithCount(1));
        weapon.entityData.set(INDEX, index);
        weapon.entityData.set(SCALE, HELD_SCALE);
        weapon.setPos(at);
        boss.level().addFreshEntity(weapon);
        return weapon;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ITEM, ItemStack.EMPTY);
        builder.define(AXIS, new Vector3f(0.0F, 1.0F, 0.0F));
        builder.define(NORMAL, new Vector3f(0.0F, 0.0F, 1.0F));
        builder.define(SCALE, 1.0F);
        builder.define(TRUE_ROLL, false);
        builder.define(FLASH, 0);
        builder.define(INDEX, 0);
    }

    @Override public ItemStack item() { return this.entityData.get(ITEM); }
    public int index() { return this.entityData.get(INDEX); }
    @Override public int flash() { return this.entityData.get(FLASH); }
    @Override public float scale() { return this.entityData.get(SCALE); }
    @Override public boolean trueRoll() { return this.entityData.get(TRUE_ROLL); }
    @Override public net.minecraft.world.phys.Vec3 axis() {
        org.joml.Vector3f a = this.entityData.get(AXIS);
        return new net.minecraft.world.phys.Vec3(a.x(), a.y(), a.z());
    }
    @Override public net.minecraft.world.phys.Vec3 normal() {
        org.joml.Vector3f n = this.entityData.get(NORMAL);
        return new net.minecraft.world.phys.Vec3(n.x(), n.y(), n.z());
    }

    void setItem(ItemStack item) { this.entityData.set(ITEM, item.copyWithCount(1)); }
    /**
     * The flare keeps the longer of the running count and the requested one.
     */
    void flare(int ticks) { this.entityData.set(FLASH, Math.max(this.entityData.get(FLASH), ticks)); }

    /** Nothing planned, waiting or performing: the weapon is hovering. */
    boolean idle() { return leg == null && plan.isEmpty() && delay <= 0 && performance == null && pending == null; }

    /** A combat performance is live or awaiting its entry travel. */
    boolean performing() { return performance != null || pending != null; }

    /** Ticks since the last performance finished. */
    int sinceFinished() { return age - finishedAt; }

    /** Order a fresh plan (replacing any current one and any performance) starting after {@code after} ticks. */
    void order(List<Leg> legs, int after) {
        plan.clear();
        plan.addAll(legs);
        this.leg = null;
        this.pending = null;
        this.performance = null;
        this.entityData.set(TRUE_ROLL, false);
        // A negative wait counts as none.
        this.delay = Math.max(0, after);
        this.struck.clear();
    }

    /** Run a combat performance for {@code art} against {@code foe}: travel to a spot beside the foe at the
     *  art's range, then play the art's moves from there. */
    void perform(Arts.Art art, LivingEntity foe, AscendantHerobrine boss) {
        Vec3 here = position();
        // The range is at least half the foe's width plus 1.05. A 0.6-wide foe keeps the origin
        // 1.35 blocks away even when the art's range is shorter.
        double range = Math.max(art.range(), foe.getBbWidth() * 0.5 + 1.05);
        // Approach from the side the weapon is already on, jittered a little each time.
        Vec3 side = new Vec3(here.x - foe.getX(), 0, here.z - foe.getZ());
        // Closer than about 0.03 blocks horizontally the side has no usable direction, so a random
        // bearing is used.
        double bearing = side.lengthSqr() < 1.0e-3
                ? boss.getRandom().nextDouble() * Math.PI * 2
                : Math.atan2(side.z, side.x);
        // The bearing is jittered by up to ±0.4 radians, about ±23°.
        bearing += (boss.getRandom().nextDouble() - 0.5) * 0.8;
        Vec3 origin = new Vec3(foe.getX() + Math.cos(bearing) * range,
                wielderY(foe), foe.getZ() + Math.sin(bearing) * range);
        // Yaw counts from +Z, hence the 90° offset. The forward step in performStep maps yaw back
        // to (−sin, cos), which points from the origin straight at the foe.
        float yaw = (float) (Mth.atan2(foe.getZ() - origin.z, foe.getX() - origin.x) * Mth.RAD_TO_DEG) - 90;
        Performance p = new Performance(art, foe.getUUID(), range, origin, yaw);
        // frameAt reads the synced scale, so the entry target matches the size set at creation.
        var start = frameAt(p, art.moves().getFirst(), 0);
        // This is a 7-tick travel, bowed up 0.6 blocks, that ends on the art's first pose and
        // turns the blade onto its first axis.
        order(List.of(Leg.move(start.centre(), 7, 0.6F).turningTo(start.axis())), 0);
        pending = p;
        flare(6);
    }

    /** Height of the ghost wielder's origin: aligned with the foe's middle, but never more than 0.6 below
     *  its feet. */
    private static double wielderY(LivingEntity foe) {
        // For a 1.8-tall foe the origin sits 0.35 below its feet. For a 0.5-tall foe the 0.6 floor
        // applies.
        return Math.max(foe.getY() - 0.6, foe.getY() + foe.getBbHeight() * 0.5 - 1.25);
    }

    /** A blade pose in world space: model centre, root and tip points, axis and normal. */
    private record Frame(Vec3 centre, Vec3 root, Vec3 tip, Vec3 axis, Vec3 normal) {}

    private Frame frameAt(Performance p, Move m, float t) {
        Pose pose = m.sample(t);
        Rig.BladeFrame f = Rig.bladeFrame(pose, Rig.HEROBRINE, m.rightSide, p.yaw, m.reach);
        Vec3 root = p.origin.add(f.root().x, f.root().y, f.root().z);
        Vec3 tip = p.origin.add(f.tip().x, f.tip().y, f.tip().z);
        Vec3 axis = new Vec3(f.direction().x, f.direction().y, f.direction().z);
        double k = scale();
        // The centre lies 0.2√2 (about 0.283) blocks per unit of scale along the axis from the
        // root.
        Vec3 centre = root.add(axis.scale(ROOT_TO_CENTRE * k));
        return new Frame(centre, root, tip, axis, new Vec3(f.normal().x, f.normal().y, f.normal().z));
    }

    @Nullable
    private AscendantHerobrine master() {
        return owner != null && level() instanceof ServerLevel level
                && level.getEntity(owner) instanceof AscendantHerobrine boss ? boss : null;
    }

    /** This weapon's slot on the drifting ring around the boss. */
    Vec3 hoverPoint(AscendantHerobrine boss) {
        int i = index();
        // These are six evenly spaced base angles. Slot 6 and above reuse the base angle of index
        // mod 6, separated only by the jitter.
        double phase = (i * Math.PI * 2) / 6;
        // Jitter and uneven height bands keep the ring from looking regular.
        phase += 0.55 * Math.sin(age * 0.021 + i * 1.3) + 0.15 * Math.sin(age * 0.057 + i);
        // The radius runs from 1.45 to 2.55 blocks, and odd slots sit 0.35 farther out, up to 2.9.
        double radius = 2.0 + 0.55 * Math.sin(age * 0.031 + i * 2.1) + (i % 2) * 0.35;
        // Height bands are 0.9, 1.5 and 2.1 above the boss by index mod 3, each bobbing ±0.3.
        double rise = 0.9 + (i % 3) * 0.6 + 0.3 * Math.sin(age * 0.047 + i * 0.9);
        return boss.position().add(Math.cos(phase) * radius, rise, Math.sin(phase) * radius);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // A client copy that is never told of its removal still goes after 4000 ticks.
            if (tickCount > 4000) discard(); // client-side safety net
            return;
        }
        AscendantHerobrine boss = master();
        if (boss == null || !boss.isAlive() || !boss.lastStand()) {
            // Without a living master in his last stand the weapon has no reason to exist.
            discard();
            return;
        }
        age++;
        if (this.entityData.get(FLASH) > 0) this.entityData.set(FLASH, this.entityData.get(FLASH) - 1);
        if (voiceGate > 0) voiceGate--;

        Vec3 old = position();
        Vec3 target;
        Vec3 facing = null;
        Vec3 rightHint = null;

        if (delay > 0) delay--;
        // Delay counts down first, so an order given with after = N begins its first leg on the
        // Nth tick, or on the first tick when after is 0.
        if (delay == 0 && leg == null && !plan.isEmpty()) begin();

        if (leg != null) {
            legAge++;
            // A zero-tick leg divides to infinity, which the min turns into 1, so the leg
            // completes on its first tick.
            double u = Math.min(1, legAge / (double) leg.ticks());
            // Cutting legs accelerate into the stroke; travel legs ease in and out.
            double e = leg.live() ? Math.pow(u, 1.45) : (u * u * (3 - 2 * u));
            // The bow is zero at both ends and peaks at the full bend halfway through.
            target = legFrom.lerp(leg.to(), e).add(0, leg.bend() * Math.sin(Math.PI * u), 0);
            if (leg.live()) sweep(boss, old, target);
            if (leg.aim() != null) {
                facing = leg.aim().subtract(target);
            } else if (leg.axisTo() != null) {
                // Turn the axis from its leg-start value toward the leg's target axis.
                double g = u * u * (3 - 2 * u);
                facing = legAxisFrom.lerp(leg.axisTo(), g);
            }
            // Thunder lands at the leg's end point on the tick the leg completes.
            if (legAge >= leg.ticks()) {
                if (leg.thunder() > 0) {
                    SpiritArms.thunder(boss, leg.to(), leg.thunder());
                }
                leg = null;
            }
        } else if (pending != null && plan.isEmpty()) {
            // Entry travel done: the weapon is at the first pose, start the performance.
            performance = pending;
            pending = null;
            this.entityData.set(TRUE_ROLL, true);
            target = old;
        } else if (performance != null) {
            // This is read before performStep, so this tick's easing uses the count as it stood
            // when the tick began.
            int blendLeft = performance.blend;
            Frame frame = performStep(boss);
            if (frame == null) {
                performance = null;
                this.entityData.set(TRUE_ROLL, false);
                finishedAt = age;
                target = old;
            } else {
                // The first performed ticks ease from the entry position onto the frame. With
                // blend 4, 3, 2 and 1 the weapon covers 0.4375, 0.625, 0.8125 and then all of the
                // remaining gap, so the fourth tick lands exactly on the frame.
                target = blendLeft > 0 ? old.lerp(frame.centre(), 1 - (blendLeft - 1) / 4.0 * 0.75) : frame.centre();
                if (blendLeft > 0 && performance != null) performance.blend--;
                facing = frame.axis();
                rightHint = frame.normal();
            }
        } else {
            Vec3 spot = hoverPoint(boss);
            Vec3 toward = spot.subtract(old);
            double d = toward.length();
            // Far from its slot the weapon moves at most 1.2 blocks a tick. Within that distance
            // it closes 9% of the remaining gap each tick.
            target = old.add(d > 1.2 ? toward.scale(1.2 / d) : toward.scale(0.09));
            // Hovering: point at the boss's target if there is one, otherwise outward and upward.
            Vec3 foe = boss.getTarget() != null
                    ? boss.getTarget().position().add(0, boss.getTarget().getBbHeight() * 0.6, 0) : null;
            Vec3 out = new Vec3(target.x - boss.getX(), (target.y - boss.getY()) - 1.2, target.z - boss.getZ());
            // With a target, the axis points 65% at the target's upper body and 35% outward from
            // the boss. Without one it points outward, tipped up by 0.4 to 0.8.
            facing = foe != null
                    ? foe.subtract(target).normalize().scale(0.65).add(out.normalize().scale(0.35))
                    : out.normalize().add(new Vec3(0, 0.6 + 0.2 * Math.sin(age * 0.07 + index()), 0));
        }

        Vec3 motion = target.subtract(old);
        // With no facing, the axis follows the motion. Moves under 0.01 blocks leave the axis as
        // it is.
        if (facing == null) facing = motion;
        if (facing.lengthSqr() > 1.0e-4) {
            Vec3 dir = facing.normalize();
            // Outside legs and performances the axis turns gradually.
            if (leg == null && performance == null) {
                // Each tick outside a leg or performance keeps 82% of the old axis, so the blade
                // swings round over several ticks instead of snapping.
                dir = axis().scale(0.82).add(dir.scale(0.18));
                if (dir.lengthSqr() > 1.0e-4) dir = dir.normalize();
            }
            this.entityData.set(AXIS, new Vector3f((float) dir.x, (float) dir.y, (float) dir.z));
        }
        if (rightHint != null) {
            this.entityData.set(NORMAL, new Vector3f((float) rightHint.x, (float) rightHint.y, (float) rightHint.z));
        }
        setDeltaMovement(motion);
        setPos(target);
        hasImpulse = true;
    }

    /** Start the next plan leg: reset the sweep memory, voice the swing on cutting legs. */
    private void begin() {
        leg = plan.poll();
        if (leg == null) { return; }
        legFrom = position();
        // The turn interpolates from the axis held when the leg began, so a leg's rotation does
        // not compound tick by tick.
        legAxisFrom = axis();
        legAge = 0;
        struck.clear();
        if (leg.live()) {
            flare(5);
            if (voiceGate == 0 && level() instanceof ServerLevel level) {
                voiceGate = 3; // limits overlapping swing sounds
                level.playSound(null, getX(), getY(), getZ(), ArtSounds.SPIRIT_SWING.get(),
                        SoundSource.HOSTILE, 0.6F, 0.9F + random.nextFloat() * 0.5F);
            }
        }
    }

    /** Advance the performance one server tick. Returns the frame for this tick, or null once the art is done
     *  or the foe is gone, dead or no longer a valid opponent. */
    @Nullable
    private Frame performStep(AscendantHerobrine boss) {
        Performance p = performance;
        if (p == null || !(level() instanceof ServerLevel level)) return null;
        if (!(level.getEntity(p.foe) instanceof LivingEntity foe) || !foe.isAlive()
                || !AscendantHerobrine.validOpponent(foe)) return null;
        if (p.move >= p.art.moves().size()) return null;
        Move m = p.art.moves().get(p.move);

        // Follow the foe until just before the move's hit frames; from then on the spot stays put.
        if (m.hitFrom < 0 || p.tick < m.hitFrom - 1) aimGhost(p, foe);

        // The move's own forward step along the wielder's facing.
        float step = m.forward(p.tick);
        if (step != 0) {
            p.origin = p.origin.add(
                    -net.minecraft.util.Mth.sin(p.yaw * Mth.DEG_TO_RAD) * step, 0,
                    net.minecraft.util.Mth.cos(p.yaw * Mth.DEG_TO_RAD) * step);
        }

        Frame frame = frameAt(p, m, p.tick);
        // The first tick of each move has no previous root or tip, so no sweep is tested until its
        // second tick.
        if (m.hits(p.tick) && p.prevRoot != null) {
            strike(level, boss, p, m, frame);
        }
        p.prevRoot = frame.root();
        p.prevTip = frame.tip();

        p.tick++;
        boolean lastMove = p.move == p.art.moves().size() - 1;
        // The art's last move ends at its cancel tick, every other move at its full length.
        if (p.tick >= (lastMove ? m.cancelFrom : m.length)) {
            p.move++;
            p.tick = 0;
            // The same body may be hit again by the next move, but only once per move. The
            // weapon's own struck set does the same per plan leg.
            p.struck.clear();
            p.prevTip = null;
            p.prevRoot = null;
            if (p.move >= p.art.moves().size()) {
                return frame;
            }
        }
        return frame;
    }

    /** Turn the ghost wielder toward the foe, keep it near the art's range, and follow the foe's height. */
    private void aimGhost(Performance p, LivingEntity foe) {
        Vec3 to = new Vec3(foe.getX() - p.origin.x, 0, foe.getZ() - p.origin.z);
        double d = to.length();
        if (d > 1.0e-3) {
            float wantYaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90;
            // The ghost wielder turns at most 14° a tick.
            p.yaw += Mth.clamp(Mth.wrapDegrees(wantYaw - p.yaw), -14, 14);
            // Between range − 0.3 and range + 0.04 the spot stays put. Outside that band it moves
            // in by up to 0.25 or backs off by up to 0.12 a tick.
            if (d > p.range + 0.04) {
                p.origin = p.origin.add(to.normalize().scale(Math.min(0.25, d - p.range)));
            } else if (d < p.range - 0.3) {
                p.origin = p.origin.add(to.normalize().scale(-Math.min(0.12, p.range - d)));
            }
        }
        double y = wielderY(foe);
        // Height follows the foe by at most 0.3 a tick.
        p.origin = new Vec3(p.origin.x, p.origin.y + Mth.clamp(y - p.origin.y, -0.3, 0.3), p.origin.z);
    }

    /** Cut every valid foe the blade swept through between the previous frame and this one. */
    private void strike(ServerLevel level, AscendantHerobrine boss, Performance p, Move m, Frame now) {
        Vec3 r0 = p.prevRoot;
        Vec3 t0 = p.prevTip;
        Vec3 r1 = now.root();
        Vec3 t1 = now.tip();
        // The joined box holds all four end points of the stroke, padded by 1.4 so that bodies
        // near the swept area are tested.
        AABB around = new AABB(r0, t1).minmax(new AABB(t0, r1)).inflate(1.4);
        var candidates = level.getEntitiesOfClass(LivingEntity.class, around,
                e -> e != boss && e.isAlive() && AscendantHerobrine.validOpponent(e)
                        && !p.struck.contains(e.getUUID()));
        for (LivingEntity e : candidates) {
            AABB box = e.getBoundingBox().inflate(0.2);
            if (!touches(box, r0, t0, r1, t1)) continue;
            p.struck.add(e.getUUID());
            // Performance strokes deal 80% of the move's listed damage.
            cut(level, boss, e, m.damage * 0.8F);
        }
    }

    /** Whether the blade, moving from root/tip {@code r0}/{@code t0} to {@code r1}/{@code t1}, meets the box:
     *  a few sample points inside it, or one of the blade's edges or the swept mid-line crossing it. */
    private static boolean touches(AABB box, Vec3 r0, Vec3 t0, Vec3 r1, Vec3 t1) {
        // The sample points are the new root and tip, plus the blade's midpoint before and after.
        for (Vec3 point : new Vec3[]{r1, t1, r0.lerp(t0, 0.5), r1.lerp(t1, 0.5)}) {
            if (box.contains(point)) return true;
        }
        // The crossings tested are the blade's new edge, the tip's path, the root's path and the
        // midpoint's path.
        return box.clip(r1, t1).isPresent() || box.clip(t0, t1).isPresent() || box.clip(r0, r1).isPresent()
                || box.clip(r0.lerp(t0, 0.5), r1.lerp(t1, 0.5)).isPresent();
    }

    /** Cut every valid foe the weapon's centre passed through this tick. */
    private void sweep(AscendantHerobrine master, Vec3 from, Vec3 to) {
        if (!(level() instanceof ServerLevel level)) return;
        var victims = level.getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(1.1),
                e -> e != master && e.isAlive() && AscendantHerobrine.validOpponent(e) && !struck.contains(e.getUUID()));
        for (LivingEntity e : victims) {
            AABB box = e.getBoundingBox().inflate(0.4);
            // Only the centre's path this tick is tested, against the body's box grown by 0.4.
            if (!box.contains(from) && !box.contains(to) && box.clip(from, to).isEmpty()) continue;
            struck.add(e.getUUID());
            Leg now = this.leg;
            cut(level, master, e, now == null ? 4.0F : now.damage());
        }
    }

    /** Damage one body — players take a small capped mob hit, anything else an ultimate hit — then flare,
     *  throw sparks and play the hit sound. */
    private void cut(ServerLevel level, AscendantHerobrine master, LivingEntity e, float damage) {
        Vec3 mid = e.position().add(0, e.getBbHeight() * 0.55, 0);
        if (e instanceof Player) {
            CombatEngine.CORE_DAMAGE.set(true);
            CombatEngine.ART_DAMAGE.set(true);
            // Players take 40% of the damage, capped at 2.5. A 5-point cut deals 2, and anything
            // from 6.25 up deals 2.5. Both flags are cleared in finally, so they never outlast
            // this one hurt call, even if it throws.
            try { e.hurt(master.damageSources().mobAttack(master), Math.min(damage * 0.4F, 2.5F)); }
            finally { CombatEngine.CORE_DAMAGE.set(false); CombatEngine.ART_DAMAGE.set(false); }
        } else {
            CombatEngine.ultimateHurt(e, master, this, damage);
        }
        flare(6);
        level.sendParticles(ParticleTypes.CRIT, mid.x, mid.y, mid.z, 5,
                e.getBbWidth() * 0.25, e.getBbHeight() * 0.2, e.getBbWidth() * 0.25, 0.3);
        level.sendParticles(ParticleTypes.END_ROD, mid.x, mid.y, mid.z, 3,
                e.getBbWidth() * 0.2, e.getBbHeight() * 0.15, e.getBbWidth() * 0.2, 0.12);
        // voiceGate counts down before any leg begins, and a swing sets it to 3. So a hit on the
        // swing's tick or the next tick stays silent, and several hits in one tick play one sound.
        if (voiceGate <= 1) {
            voiceGate = 2;
            level.playSound(null, mid.x, mid.y, mid.z, ArtSounds.SWORD_HIT.get(), SoundSource.HOSTILE,
                    0.6F, 0.95F + random.nextFloat() * 0.35F);
        }
    }

    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public boolean isPickable() { return false; } // the cursor passes through a floating blade
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
