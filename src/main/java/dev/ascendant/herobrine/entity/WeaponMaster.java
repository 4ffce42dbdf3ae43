/*
 * Runs a boss entity's fight each tick. tick() rescans the Battlefield, picks a focus foe, and
 * then does one of four things: lets a running move play out, spends the breath counted in wait,
 * finishes a flash, or calls decide(). decide() walks a fixed ladder of options, and each accepted
 * art goes through perform(). perform() starts the art via the brain, writes a per-key countdown
 * into the shared cooldowns map, appends to recent and sets the next breath. Flashes are
 * two-phase: a begin method stores blinkTo and blinkCharge, and later calls to tickBlink count
 * down and warp. Callers report results back through onExchange, refused, wounded, guarded and
 * afterTick, which feed resolve, the stance windows and the weapon stash.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.AscendantConfig;
import dev.ascendant.herobrine.core.ArtSounds;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.core.Wards;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Herobrine's fighting brain.
 *
 * <p>He fights with the sword by default. Against a player who keeps turning his cuts aside he sheathes,
 * fights bare-fisted, and draws again once the plan is spent. Against a crowd he reaches for area arts;
 * alone he reads the player's swing and answers it with a guard, a parry or a side step.
 */
final class WeaponMaster {

    private final AscendantHerobrine boss;
    private final HerobrineBrain brain;
    private final Battlefield field;

    /** How he means to answer the swing he is reading. */
    private enum Read {
        NONE,
        PARRY,
        SLIP
    }

    /**
     * Keys are art ids plus the action keys blink, flank, guard, style, unstick and execution.
     * Each value is counted down by one per tick in tick() and floored at zero. A key that is
     * missing or at zero counts as ready. ready() is the only reader.
     */
    private final Map<String, Integer> cooldowns = new HashMap<>();
    /**
     * Holds up to four art ids, oldest first, and is filled only by perform(). The pickers lower a
     * weight once per matching entry, so an id appearing twice is damped twice.
     */
    private final ArrayDeque<String> recent = new ArrayDeque<>();
    /** Overrides the config when set. */
    @Nullable
    private Boolean forced;

    /** Ticks until he picks his next move. Starts short so the fight opens briskly. */
    private int wait = 20;
    /** Which way Herobrine slides while he holds ground near the player, flipped now and then. */
    private int strafeTicks;
    /**
     * Holds +1 or -1. engage() and idle() multiply it into the sideways strafe speed. engage() may
     * flip it each time strafeTicks runs out.
     */
    private int strafeSign = 1;
    /** Ticks until the flash; negative when no flash is in progress. */
    private int blinkCharge = -1;
    /** The moment within the read swing that he meets. */
    private int readAim;
    /**
     * The spot a flash lands on. It is non-null only between a begin method and the last call to
     * tickBlink.
     */
    @Nullable
    private Vec3 blinkTo;
    /** The swing the current read answers. */
    private long readSwing = Long.MIN_VALUE;
    /**
     * Lets the clash sound for a returned arrow play at most once every 3 game ticks, however many
     * arrows are knocked back.
     */
    private long lastArrowSound = Long.MIN_VALUE;
    private Read read = Read.NONE;
    /**
     * True when the previous chooseRead() picked PARRY or SLIP. An unpressed read is refused while
     * it is set, so unpressed reads alternate with NONE.
     */
    private boolean lastRead;
    private String lastArt = "none";
    private String lastReason = "none";
    private int decisions;
    private int arrowsReturned;
    private int blinks;
    /**
     * Capped at 100. At 0.4 per tick near a worthy foe, the starting 40 reaches 100 after 150
     * ticks, sooner with hits and wounds.
     */
    private float resolve = START_RESOLVE;
    /**
     * Set to 140 after an ultimate is released and counted down in tick(). ultimate() refuses
     * while it is above zero.
     */
    private int ultimateCooldown;
    private int ultimates;
    private int finales;
    /** Ticks since he last faced a worthy foe; {@code Integer.MAX_VALUE} when none is remembered. */
    private int sinceWorthy = Integer.MAX_VALUE;
    @Nullable
    private String lastUltimate;
    @Nullable
    private String pendingUltimate;
    /**
     * These flags tell tickBlink what to do on landing: retreating gives a short breath, and
     * flanking turns him to face the foe. flankWanted is raised by refused() and consumed by
     * decide() or breaksOff().
     */
    private boolean retreating;
    private boolean flanking;
    private boolean flankWanted;
    @Nullable
    private UUID quarry;
    private long quarrySeen;
    /**
     * A refusal counts as chained when it comes within 30 ticks of the previous one; otherwise
     * refusals restarts at 1.
     */
    private long lastRefusal;
    private int refusals;
    /**
     * Game time at which he was first seen blind and standing still; -1 means no timing is
     * running. blindAt is where that timing began.
     */
    private long blindSince = -1L;
    private Vec3 blindAt = Vec3.ZERO;
    /**
     * Free-text note on the last decision, shown only through inner().
     */
    private String why = "-";
    /**
     * Times of refusals against refusedFoe alone. Entries older than 400 ticks are dropped, and
     * the deque is emptied when another foe is refused.
     */
    private final ArrayDeque<Long> refusedAt = new ArrayDeque<>();
    @Nullable
    private UUID refusedFoe;
    private int executions;
    private int executionsBegun;

    private enum Style {
        SWORD,
        FISTS
    }

    private Style style = Style.SWORD;
    /**
     * Times of the player's turning aside, blocks and clashes. They are pruned to 240, 160 and 120
     * ticks, and wantsFists compares their sizes with thresholds.
     */
    private final ArrayDeque<Long> parriedAt = new ArrayDeque<>();
    private final ArrayDeque<Long> blockedAt = new ArrayDeque<>();
    private final ArrayDeque<Long> clashedAt = new ArrayDeque<>();
    /**
     * How many turned-aside cuts within the window make him sheathe. It starts at 1 and is
     * re-rolled to 1 or 2 at each sheathe.
     */
    private int tolerance = 1;
    /**
     * Game time of the last sheathe. goal() measures its grace period and time limits from here.
     */
    private long fistsSince;
    private int fistArts;
    private int styleSwitches;
    private int draws;
    private int shieldsBroken;
    private int grogs;
    private int throwns;
    /**
     * How many more arts against a player get a breath of at most one tick. draw() sets it to 2,
     * and resetStyle() clears it.
     */
    private int followUp;
    @Nullable
    private String drawReason;
    /**
     * A copy of the weapon taken from his hand while he fights with fists. unsheathe() puts it
     * back.
     */
    private ItemStack stashed = ItemStack.EMPTY;
    /**
     * Set by perform() when a player got a breath over 2 ticks. The next waiting tick consumes it
     * and may shorten the breath.
     */
    private boolean breathPending;
    /**
     * Game time until which a parried player may be punished. tick() may cut a guard or counter
     * short before it, and singleArt favors quick first hits.
     */
    private long punishUntil = Long.MIN_VALUE;
    private int guardsRaised;
    private int readsTaken;
    private final ArrayDeque<String> styleLog = new ArrayDeque<>();

    /** Keeps the last 24 style events for diagnostics. */
    private void trace(String what) {
        // The tick stamp lets entries be lined up with other logs. The loop drops the oldest
        // entries so the deque never exceeds 24.
        this.styleLog.addLast("t" + this.boss.level().getGameTime() + " " + what);
        while (this.styleLog.size() > 24) {
            this.styleLog.removeFirst();
        }
    }

    String styleTrace() {
        return String.join(" | ", this.styleLog);
    }

    /**
     * Game times at which answer() saw a new player swing begin, trimmed to the last 50 ticks.
     * Three of them count as being pressed.
     */
    private final ArrayDeque<Long> swingsAt = new ArrayDeque<>();
    /**
     * The player's last swing start already counted. Each swing is added to swingsAt only once,
     * however many ticks answer() runs during it.
     */
    private long lastSwingSeen = Long.MIN_VALUE;
    /**
     * A release costs the full 100, so each ultimate needs resolve to be rebuilt from nothing.
     */
    static final float ULTIMATE_COST = 100.0F;
    static final float START_RESOLVE = 40.0F;
    private static final float RESOLVE_PER_TICK = 0.4F;
    private static final float RESOLVE_PER_HIT = 4.0F;
    private static final float RESOLVE_PER_WOUND = 5.0F;
    /**
     * The max-health floor a non-player needs to count as worthy. Only worthy foes build resolve
     * and earn ultimates.
     */
    static final float WORTHY_HEALTH = 80.0F;

    WeaponMaster(AscendantHerobrine boss, HerobrineBrain brain) {
        this.boss = boss;
        this.brain = brain;
        // Each WeaponMaster owns its own Battlefield tied to the same boss, so scans and foe lists
        // are never shared.
        this.field = new Battlefield(boss);
    }

    boolean enabled() {
        // A forced value wins outright. Otherwise the JVM system property herobrine.tests set to
        // true turns him off whatever the config says.
        return this.forced != null ? this.forced : !Boolean.getBoolean("herobrine.tests")
        && AscendantConfig.weaponMaster();
    }

    void setEnabled(@Nullable Boolean value) {
        this.forced = value;
        // Once disabled, the stance and its exchange history are dropped, along with the style
        // cooldown. A later re-enable then starts in sword stance with empty windows.
        if (!this.enabled()) {
            resetStyle();
            this.parriedAt.clear();
            this.blockedAt.clear();
            this.clashedAt.clear();
            this.swingsAt.clear();
            this.cooldowns.remove("style");
        }
    }

    Battlefield field() {
        return this.field;
    }

    String lastArt() {
        return this.lastArt;
    }

    String lastReason() {
        return this.lastReason;
    }

    int decisions() {
        return this.decisions;
    }

    int arrowsReturned() {
        return this.arrowsReturned;
    }

    int blinks() {
        return this.blinks;
    }

    int ultimates() {
        return this.ultimates;
    }

    String inner() {
        // Diagnostic summary only. It reads state but changes nothing.
        return "wait=" + this.wait + " blink=" + this.blinkCharge + " sees=" + this.field.count()
                + " why=" + this.why + " refused=" + this.brain.artRefusal()
                + " style=" + this.style + "(" + this.styleSwitches + " switches, "
                + this.draws + " draws) guards=" + this.guardsRaised + " reads=" + this.readsTaken;
    }

    /** The stance he fights in now: {@code SWORD} or {@code FISTS}. */
    String styleName() {
        return this.style.name();
    }

    /** How many times he has sheathed his blade. */
    int styleSwitches() {
        return this.styleSwitches;
    }

    /** How many times he has drawn again with a cut. */
    int draws() {
        return this.draws;
    }

    int shieldsBroken() {
        return this.shieldsBroken;
    }

    int grogs() {
        return this.grogs;
    }

    int throwns() {
        return this.throwns;
    }

    int guardsRaised() {
        return this.guardsRaised;
    }

    int readsTaken() {
        return this.readsTaken;
    }

    /** Why he will draw: {@code groggy}, {@code shield}, {@code thrown}, {@code enough}, or {@code -}. */
    String drawReason() {
        return this.drawReason == null ? "-" : this.drawReason;
    }

    /** Last-stand picks he made. */
    int finales() {
        return this.finales;
    }

    /** Executions he began. */
    int executionsBegun() {
        return this.executionsBegun;
    }

    /** Executions that landed. */
    int executions() {
        return this.executions;
    }

    void executed() {
        // Counts landings only. executionDecide counts starts separately in executionsBegun.
        this.executions++;
    }

    float resolve() {
        return this.resolve;
    }

    /** The last ultimate he released. */
    String lastUltimate() {
        return this.lastUltimate == null ? "none" : this.lastUltimate;
    }

    /** The fight went on underneath him (stagger, awakening): drop what he was composing. */
    void cancel() {
        // Clears only the flash and ultimate plans. Cooldowns, resolve and stance stay as they
        // are.
        this.blinkCharge = -1;
        this.blinkTo = null;
        this.retreating = false;
        this.flanking = false;
        this.pendingUltimate = null;
    }

    boolean tick() {
        // Returning false tells the caller he did nothing this tick. Every other path returns
        // true, even when he only stands still.
        if (!this.enabled() || !this.boss.isAlive()) {
            return false;
        }
        // Every key ticks down together. A zero value stays at zero and so stays ready.
        this.cooldowns.replaceAll((k, v) -> Math.max(0, v - 1));
        if (this.ultimateCooldown > 0) {
            this.ultimateCooldown--;
        }
        // Large fields are scanned less often.
        if (this.boss.tickCount % (this.field.count() > 150 ? 4 : 2) == 0) {
            this.field.scan();
        }
        // Resolve is fed from the scan's own focus before chooseFocus runs, so a worthy foe builds
        // resolve even while he faces a player.
        this.gather(this.field.focus());
        Combatant self = CombatEngine.get(this.boss);
        // While he is stunned, awakening or reacting to a hit, any flash being charged and any
        // pending ultimate are dropped, not resumed later.
        if (this.boss.isAwakening() || this.boss.isStaggered() || self.reacting()) {
            this.halt();
            this.cancel();
            return true;
        }
        // Arrows are knocked back before the flash and move checks, so he deflects them even
        // mid-art. The chance is lower while a move runs.
        this.deflectArrows(self);
        // A flash in progress owns the whole tick until it lands.
        if (this.blinkCharge >= 0) {
            this.tickBlink();
            return true;
        }
        if (self.move != null) {
            // A guard or counter may be cut short to punish a parried player; anything else plays out.
            boolean answering = self.move == HerobrineMoves.S_GUARD || self.move == HerobrineMoves.S_COUNTER;
            // Cutting short needs four things: the move is a guard or counter, the punish window
            // is open, there is no hitstop, and the move has run at least two ticks. In every
            // other case it plays out.
            if (!answering || this.boss.level().getGameTime() >= this.punishUntil
                    || self.hitstop != 0 || self.tick < 2) {
                this.halt();
                return true;
            }
            // The guard or counter is stopped so this same tick can go on to choose a punishing
            // art.
            CombatEngine.stop(this.boss);
        }
        Battlefield.Foe foe = this.chooseFocus();
        if (foe == null) {
            // Nobody to face. The stance does not outlive the fight it was for.
            this.resetStyle();
            this.halt();
            this.boss.setTarget(null);
            return true;
        }
        this.boss.setTarget(foe.entity());
        // He turns at most 30 degrees a tick, so a foe behind him takes about six ticks to face.
        this.turnToward(foe.entity(), 30.0F);
        // The fist stance is only for players.
        if (this.style != Style.SWORD && !(foe.entity() instanceof Player)) {
            this.resetStyle();
        }
        // While the breath runs he only answers swings or repositions. decide() runs on the first
        // tick after wait reaches zero.
        if (this.wait > 0) {
            if (this.breathPending) {
                this.breathPending = false;
                // The player is trading with him: cut the breath short.
                if (this.greedy(foe)) {
                    this.wait = Math.min(this.wait, 2);
                }
            }
            this.wait--;
            // While waiting, only the sword stance outside the last stand reads a player's swing.
            // A true answer means he has acted or is watching a swing, so idling is skipped.
            if (foe.entity() instanceof Player p && !this.boss.lastStand()
                    && style == Style.SWORD && this.answer(p, foe.distance())) {
                return true;
            }
            this.idle(foe);
            return true;
        }
        this.decide(foe);
        return true;
    }

    /** The foe for this tick: a player first, archers when they crowd him from afar, else the worthiest. */
    @Nullable
    private Battlefield.Foe chooseFocus() {
        Battlefield.Foe player = this.field.nearestPlayer();
        Battlefield.Foe near = this.field.nearest();
        Battlefield.Foe focus;
        if (player != null) {
            // With a player anywhere in view, the scan's own focus is kept as is; it is not forced
            // onto that player.
            focus = this.field.focus();
        } else if (near != null && near.distance() > 3.5 && this.field.archers() >= 3
                && this.field.nearestArcher() != null) {
            // Archers take focus only when no player is seen, the nearest foe is over 3.5 blocks
            // off, and at least three archers are present.
            focus = this.field.nearestArcher();
        } else {
            Battlefield.Foe here = this.field.focus();
            Battlefield.Foe trophy = this.field.worthiest(16.0);
            // A worthy foe within 16 replaces the scan's focus unless that focus is already
            // worthy.
            if (trophy != null && (here == null || !worthy(here.entity()))) {
                here = trophy;
            }
            focus = here;
        }
        long t = this.boss.level().getGameTime();
        if (focus != null) {
            // Remember a worthy foe so he can hunt it once it is out of sight.
            if (worthy(focus.entity())) {
                this.quarry = focus.entity().getUUID();
                this.quarrySeen = t;
            }
            return focus;
        }
        // Nobody is in view, so the remembered quarry is tried.
        return this.hunt(t);
    }

    /** The remembered worthy foe, if seen within the last minute, alive and within 90 blocks. */
    @Nullable
    private Battlefield.Foe hunt(long t) {
        if (this.quarry == null) {
            return null;
        }
        // 1200 ticks is one minute at the standard 20 ticks per second. The entity must still
        // resolve by UUID in this server level, be alive, and pass validOpponent.
        if (t - this.quarrySeen <= 1200L && this.boss.level() instanceof ServerLevel level
                && level.getEntity(this.quarry) instanceof LivingEntity q
                && q.isAlive() && AscendantHerobrine.validOpponent(q)) {
            double dx = q.getX() - this.boss.getX();
            double dz = q.getZ() - this.boss.getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            // Being too far away does not clear the quarry. It can be hunted again if it comes
            // back within 90 blocks before the minute ends.
            if (d > 90.0) {
                return null;
            }
            // The foe is rebuilt with a horizontal distance and a bearing in degrees measured from
            // the x axis toward z.
            return new Battlefield.Foe(q, d, Math.toDegrees(Math.atan2(dz, dx)), false);
        }
        // A stale, missing, dead or invalid quarry is forgotten.
        this.quarry = null;
        return null;
    }

    /** Compose one thought, in order of priority. */
    private void decide(Battlefield.Foe foe) {
        LivingEntity target = foe.entity();
        double dist = foe.distance();
        int swords = this.field.count(3.0);
        this.field.count(5.0);
        // More than two foes within 8 blocks counts as a crowd, and many switches every later step
        // to crowd rules.
        int crowd = this.field.count(8.0);
        boolean many = crowd >= 3;
        // The wish is spent even when the flank cannot start. Players are never flanked, which
        // leaves them to the swing-reading steps.
        if (this.flankWanted) {
            this.flankWanted = false;
            if (!(target instanceof Player) && this.ready("flank") && this.beginFlank(target)) {
                return;
            }
        }
        // Each step below ends the decision when it returns true, so the earlier steps win.
        // Unsticking comes before any art because an art cannot reach a foe he cannot see.
        if (this.unstick(target, dist)) {
            return;
        }
        if (this.executionDecide(foe)) {
            return;
        }
        if (this.boss.lastStand() && this.lastStandDecide(foe, many)) {
            return;
        }
        if (many && this.crowdArt(target)) {
            return;
        }
        // He leaves a ring only when hemmed in on 9 or more sides with at least 5 foes inside 3
        // blocks.
        if (many && this.field.surround() >= 9 && swords >= 5 && this.ready("blink") && this.beginBlink()) {
            return;
        }
        if (!this.boss.lastStand() && target instanceof Player sp && this.styleDecide(sp, dist, many)) {
            return;
        }
        // Reached when the stance did not act, for example with no reason to sheathe. Fists never
        // read swings.
        if (!this.boss.lastStand() && target instanceof Player pp
                && (this.style == Style.SWORD && this.answer(pp, dist))) {
            return;
        }
        if (!this.boss.lastStand() && this.ultimate(foe)) {
            return;
        }
        if (this.singleArt(target, dist, many)) {
            return;
        }
        // With no art begun, he moves toward or circles the target instead.
        this.engage(target, dist, many);
    }

    /** The best area or lane art for the crowd around him, if one is worth it. */
    private boolean crowdArt(LivingEntity target) {
        Arts.Art best = null;
        LivingEntity aim = target;
        double top = 0.0;
        String reason = "";
        for (String id : Arts.ids()) {
            Arts.Art art = Arts.get(id);
            // Ultimates, finales, executions and stance arts are left to their own steps.
            // Laid-down arts are also skipped.
            if (art == null || art.has(Arts.Trait.ULTIMATE) || art.has(Arts.Trait.FINALE)
                    || art.has(Arts.Trait.EXECUTION) || art.has(Arts.Trait.STYLE) || !this.ready(id)
                    || this.laidDown(art)) {
                continue;
            }
            if (art.has(Arts.Trait.LINE)) {
                Battlefield.Foe row = this.bestLane(art.reachMax());
                if (row == null) {
                    continue;
                }
                int struck = this.inLane(row.entity(), art.reachMax());
                // A lane art is used only if at least 7 foes stand in its lane and no more than 6
                // are pressed within 3 blocks of him. Example: 8 struck by a HEAVY art scores 12
                // plus up to 2, or 5 less if it is in recent.
                if (struck >= 7 && this.field.count(3.0) <= 6) {
                    double score = struck * (art.tempo() == Arts.Tempo.HEAVY ? 1.5 : 1.1)
                            + this.boss.getRandom().nextDouble() * 2.0;
                    if (this.recent.contains(id)) {
                        score -= 5.0;
                    }
                    if (score > top) {
                        top = score;
                        best = art;
                        aim = row.entity();
                        reason = "lane_" + struck;
                    }
                }
                // Lane arts never fall through to the area scoring below.
                continue;
            }
            if (!art.has(Arts.Trait.AOE)) {
                continue;
            }
            int struck = this.within(this.boss.position(), art.radius());
            // Wide arts of radius 4 or more need 6 caught, FAST ones need 2, and others need 4.
            int needed = art.radius() >= 4.0F ? 6 : art.tempo() == Arts.Tempo.FAST ? 2 : 4;
            if (struck < needed) {
                continue;
            }
            double weight = art.tempo() == Arts.Tempo.HEAVY ? (art.radius() >= 4.0F ? 1.7 : 1.35)
                    : art.tempo() == Arts.Tempo.FAST ? 1.0 : 1.1;
            // Example: a HEAVY art of radius 3 catching 5 foes with surround 4 scores 5 × 1.35 + 4
            // × 1.1 = 11.15, plus up to 2 at random.
            double score = struck * weight + this.field.surround() * 1.1 + this.boss.getRandom().nextDouble() * 2.0;
            if (this.recent.contains(id)) {
                score -= 5.0;
            }
            if (score > top) {
                top = score;
                best = art;
                // Area arts are aimed at the focus target; only lane arts are aimed down their
                // best row.
                aim = target;
                reason = "crowd_" + struck;
            }
        }
        if (best == null) {
            return false;
        }
        return this.perform(best, aim, reason);
    }

    /** The visible foe down whose line the most foes stand, sampling at most about 24 lines. */
    @Nullable
    private Battlefield.Foe bestLane(double length) {
        List<Battlefield.Foe> foes = this.field.foes();
        if (foes.size() < 7) {
            return null;
        }
        Battlefield.Foe best = null;
        int top = 0;
        // The stride thins the candidates as the field grows: 30 foes give stride 1 and 30 lines,
        // 48 give stride 2 and 24 lines.
        int stride = Math.max(1, foes.size() / 24);
        for (int i = 0; i < foes.size(); i += stride) {
            Battlefield.Foe foe = foes.get(i);
            // Candidates closer than 3 blocks or beyond the art's reach cannot set a lane.
            if (foe.distance() < 3.0 || foe.distance() > length) {
                continue;
            }
            int n = this.inLane(foe.entity(), length);
            if (n > top) {
                top = n;
                best = foe;
            }
        }
        // Sight is checked only for the winning candidate. If he cannot see it, no lane is used,
        // even when another candidate could be seen.
        return best != null && this.boss.canSee(best.entity()) ? best : null;
    }

    /** How many foes stand in a 2.6-block-wide lane from him toward the aim. */
    private int inLane(LivingEntity aim, double length) {
        Vec3 origin = this.boss.position();
        double ax = aim.getX() - origin.x;
        double az = aim.getZ() - origin.z;
        double norm = Math.sqrt(ax * ax + az * az);
        // A foe standing on his own spot gives no direction, so the lane is empty.
        if (norm < 0.001) {
            return 0;
        }
        ax /= norm;
        az /= norm;
        int n = 0;
        for (Battlefield.Foe foe : this.field.foes()) {
            double rx = foe.entity().getX() - origin.x;
            double rz = foe.entity().getZ() - origin.z;
            // along is the distance down the lane, and the cross product is the sideways offset. A
            // foe counts from 2.5 blocks out to the full length and up to 2.6 blocks to either
            // side.
            double along = rx * ax + rz * az;
            if (!(along < 2.5) && !(along > length) && Math.abs(rx * az - rz * ax) <= 2.6) {
                n++;
            }
        }
        return n;
    }

    /** A weighted pick among single-target arts that fit the range and the opponent's state. */
    private boolean singleArt(LivingEntity target, double dist, boolean many) {
        Combatant opponent = CombatEngine.get(target);
        // Ticks the opponent still spends reacting, including hitstop. It stays 0 when the
        // opponent is free.
        int busy = opponent.reacting() ? opponent.move.length - opponent.tick + opponent.hitstop : 0;
        boolean blocking = target instanceof Player p && p.isBlocking();
        boolean fleeing = this.retreating(target);
        List<Arts.Art> pool = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0.0;
        boolean punishing = this.boss.level().getGameTime() < this.punishUntil || opponent.move == Moves.GUARD_CRUSH
                || opponent.move == Moves.REBUFFED || opponent.move == Moves.KNOCKED;
        boolean swinging = target instanceof Player
                && (opponent.attacking() || this.boss.level().getGameTime() - opponent.lastSwingStart < 18L);
        boolean starved = false;
        // A second pass ignores cooldowns when a player stands close and nothing is ready.
        for (int pass = 0; pass < 2 && pool.isEmpty(); pass++) {
            if (pass == 1) {
                // Ignoring cooldowns is allowed only against a player within 3.8 blocks and
                // outside the last stand.
                if (!(target instanceof Player) || dist > 3.8 || this.boss.lastStand()) {
                    break;
                }
                starved = true;
            }
            for (String id : Arts.ids()) {
                Arts.Art art = Arts.get(id);
                if (art == null || art.has(Arts.Trait.AOE) || art.has(Arts.Trait.STATIONARY)
                        || art.has(Arts.Trait.ULTIMATE) || art.has(Arts.Trait.FINALE)
                        || art.has(Arts.Trait.EXECUTION) || art.has(Arts.Trait.STYLE) || !(starved || this.ready(id))
                        || this.laidDown(art) || dist < art.reachMin() || dist > art.reachMax()) {
                    continue;
                }
                // While the opponent is busy and not being punished, an art is kept only if its
                // first hit lands at least 3 ticks after the opponent recovers, or it has no hit.
                // Example: busy 5 accepts hitFrom 9 (5 + 3 = 8 ≤ 9) but not hitFrom 7.
                if (!(busy <= 0 || punishing || art.first().hitFrom < 0 || busy + 3 <= art.first().hitFrom)) {
                    continue;
                }
                double weight = switch (art.tempo()) {
                    case DISCIPLINED -> 3.0;
                    case FAST -> 2.5;
                    case HEAVY -> 1.6;
                };
                for (String used : this.recent) {
                    if (used.equals(id)) {
                        // Each copy in recent multiplies again, so an art used twice in the last
                        // four keeps 0.16 of its weight.
                        weight *= 0.4;
                    }
                }
                if (starved) {
                    // With cooldowns ignored, arts further from ready weigh less. A 60-tick
                    // remainder halves the weight.
                    weight /= 1.0 + this.cooldowns.getOrDefault(id, 0) / 60.0;
                }
                if (blocking && art.tempo() == Arts.Tempo.HEAVY) {
                    weight *= 2.2;
                }
                if (swinging && !punishing) {
                    // Against a swinging player, arts with an unparryable or heavy attack are
                    // favored.
                    weight *= getsPast(art) ? 2.4 : 0.6;
                }
                if (punishing) {
                    // A punish prefers quick first hits: hitFrom up to 5 triples the weight, up to
                    // 8 gives 1.6, and slower arts get half.
                    weight *= art.first().hitFrom <= 5 ? 3.0 : art.first().hitFrom <= 8 ? 1.6 : 0.5;
                }
                if (art.passOffset() != 0.0F) {
                    // Arts that pass to the side are favored against a fleeing foe or one beyond
                    // 3.2 blocks and halved otherwise. Gap closers and ranged arts follow the same
                    // pattern at 3.5 and 7.
                    weight *= !fleeing && !(dist > 3.2) ? 0.5 : 2.4;
                }
                if (art.has(Arts.Trait.GAP_CLOSER) && art.passOffset() == 0.0F) {
                    weight *= !(dist > 3.5) && !fleeing ? 0.8 : 2.2;
                }
                if (art.has(Arts.Trait.RANGED)) {
                    weight *= !(dist > 7.0) && !fleeing ? 1.0 : 2.6;
                }
                boolean armed = !this.boss.getMainHandItem().isEmpty();
                // The bonus goes to arts matching his hand: sword arts while he holds something,
                // other arts while the hand is empty.
                if (armed == (art.hands() == Arts.Hands.SWORD)) {
                    weight *= 1.25;
                }
                pool.add(art);
                weights.add(weight);
                total += weight;
            }
        }
        if (pool.isEmpty()) {
            this.why = "single: nothing fits at " + Math.round(dist * 10.0) / 10.0;
            return false;
        }
        double roll = this.boss.getRandom().nextDouble() * total;
        // The last entry is the fallback if rounding leaves roll just above zero after the loop.
        Arts.Art pick = pool.get(pool.size() - 1);
        // This is a roulette pick. Example: weights 3, 1 and 2 with a roll of 3.5 give 0.5, then
        // -0.5, so the second art is chosen.
        for (int i = 0; i < pool.size(); i++) {
            roll -= weights.get(i);
            if (roll <= 0.0) {
                pick = pool.get(i);
                break;
            }
        }
        boolean began = this.perform(pick, target, blocking ? "break_guard" : fleeing ? "chase" : "pressure");
        this.why = began ? ("single: began " + pick.id()) : ("single: could not begin " + pick.id());
        return began;
    }

    /** Start an art, set its cooldown, and set the breath before his next decision. */
    private boolean perform(Arts.Art art, LivingEntity target, String reason) {
        // A refused start leaves cooldowns, recent and the breath untouched.
        if (!this.brain.startArt(target, art)) {
            return false;
        }
        // Executions cool for 100 ticks. In the last stand finale-crossbow cools for 360 and
        // others for 24 plus a third of their duration, so a 60-tick art cools for 44.
        this.cooldowns.put(art.id(),
                art.has(Arts.Trait.EXECUTION) ? 100
                : this.boss.lastStand() ? (art.id().equals("finale-crossbow") ? 360 : 24 + art.duration() / 3)
                : cooldownOf(art));
        this.recent.addLast(art.id());
        while (this.recent.size() > 4) {
            this.recent.removeFirst();
        }
        this.lastArt = art.id();
        this.lastReason = reason;
        this.decisions++;
        // The crowd is recounted here, after the art starts, so the breath reflects the field at
        // that moment.
        boolean many = this.field.count(8.0) >= 3;
        RandomSource random = this.boss.getRandom();
        boolean toPlayer = target instanceof Player;
        int breath;
        // Priority for the breath: last stand gives none, a crowd gives 2, an ordinary art gives a
        // tempo-based range, and an ultimate or execution gives 8. Against a player in sword
        // stance a DISCIPLINED art gives 6 to 9 ticks.
        if (this.boss.lastStand()) {
            breath = 0;
        } else if (many) {
            breath = 2;
        } else if (!art.has(Arts.Trait.ULTIMATE) && !art.has(Arts.Trait.EXECUTION)) {
            if (!toPlayer) {
                breath = switch (art.tempo()) {
                    case DISCIPLINED -> 3 + random.nextInt(3);
                    case FAST -> 1 + random.nextInt(3);
                    case HEAVY -> 5 + random.nextInt(4);
                };
            } else if (this.style == Style.FISTS) {
                // In fist stance there is no pause between arts against a player.
                breath = 0;
            } else {
                breath = switch (art.tempo()) {
                    case DISCIPLINED -> 6 + random.nextInt(4);
                    case FAST -> 3 + random.nextInt(3);
                    case HEAVY -> 9 + random.nextInt(5);
                };
            }
        } else {
            breath = 8;
        }
        // After a draw, the next two arts against a player get at most one tick of breath.
        if (toPlayer && this.followUp > 0 && !this.boss.lastStand()) {
            this.followUp--;
            breath = Math.min(breath, 1);
        }
        this.wait = breath;
        // Short breaths of 2 ticks or less need no later trimming.
        this.breathPending = toPlayer && breath > 2 && !this.boss.lastStand();
        return true;
    }

    /** Whether the player swung or hurt him recently. */
    private boolean greedy(Battlefield.Foe foe) {
        if (foe.entity() instanceof Player player) {
            long now = this.boss.level().getGameTime();
            // 36 ticks after his last hurt or the player's last swing start count as trading
            // blows.
            return now - CombatEngine.get(player).lastSwingStart < 36L || now - this.brain.lastHurtAt() < 36L;
        }
        return false;
    }

    private static int cooldownOf(Arts.Art art) {
        int base = switch (art.tempo()) {
            case DISCIPLINED -> 90;
            case FAST -> 36;
            case HEAVY -> 130;
        };
        // Area arts add 90 for wide ones or 20 otherwise, and other arts add their duration.
        // Example: a FAST area art of radius 3 cools for 36 + 20 = 56 ticks, and a HEAVY single
        // art lasting 40 cools for 170.
        return art.has(Arts.Trait.AOE) ? base + (art.radius() >= 4.0F ? 90 : 20) : base + art.duration();
    }

    /** A non-player foe with enough health to earn his ultimates. */
    static boolean worthy(LivingEntity target) {
        // Players are never worthy, so resolve and ultimates are only spent on strong mobs.
        return !(target instanceof Player) && target.getMaxHealth() >= WORTHY_HEALTH;
    }

    /**
     * least and most bound the distance at which the ultimate may be used, and weight sets its
     * share in chooseUltimate.
     */
    private record Ultimate(String id, double least, double most, double weight) {}

    private static final List<Ultimate> ULTIMATES = List.of(new Ultimate("ultimate-excalibur", 6.5, 20.0, 1.0),
            new Ultimate("ultimate-babylon", 5.5, 20.0, 1.0), new Ultimate("ultimate-amakakeru", 2.4, 8.5, 1.2));

    /** Resolve builds while a worthy foe is near and resets after 100 ticks without one. */
    private void gather(@Nullable Battlefield.Foe foe) {
        // Only the scan's focus counts, and only within 20 blocks.
        if (foe != null && worthy(foe.entity()) && foe.distance() <= 20.0) {
            this.sinceWorthy = 0;
            this.resolve = Math.min(100.0F, this.resolve + RESOLVE_PER_TICK);
            return;
        }
        // The counter starts only after a worthy foe has been seen. At MAX_VALUE it stays idle, so
        // it never overflows.
        if (this.sinceWorthy != Integer.MAX_VALUE && ++this.sinceWorthy > 100) {
            this.resolve = START_RESOLVE;
            this.sinceWorthy = Integer.MAX_VALUE;
            this.pendingUltimate = null;
        }
    }

    /** Release an ultimate at a worthy foe once resolve is full, first making room if it needs range. */
    private boolean ultimate(Battlefield.Foe foe) {
        LivingEntity target = foe.entity();
        // Full resolve means within 0.001 of 100. ultimateCooldown holds 140 ticks between releases.
        if (!worthy(target) || this.ultimateCooldown > 0 || this.resolve < 99.999F || !this.boss.canSee(target)) {
            return false;
        }
        double dist = foe.distance();
        // A pending pick, left by a retreat, is consumed here. It is used only if the new distance
        // still fits its band.
        String chosen = this.pendingUltimate;
        this.pendingUltimate = null;
        if (chosen != null && !fits(chosen, dist)) {
            chosen = null;
        }
        if (chosen == null) {
            chosen = this.chooseUltimate(dist);
        }
        if (chosen == null) {
            return false;
        }
        // Excalibur and babylon are held back when the foe is closer than 5.5. He first flashes
        // away if he can and keeps the pick for the decision after landing.
        if (dist < 5.5 && !chosen.equals("ultimate-amakakeru") && this.ready("blink") && this.beginRetreat(target)) {
            this.pendingUltimate = chosen;
            return true;
        }
        // Without room to retreat, the close-range ultimate is used instead.
        if (dist < 5.5 && !chosen.equals("ultimate-amakakeru")) {
            chosen = "ultimate-amakakeru";
        }
        Arts.Art art = Arts.get(chosen);
        if (art != null && this.perform(art, target, "ultimate")) {
            // With resolve at 100 the cost empties it to 0.
            this.resolve = Math.max(0.0F, this.resolve - ULTIMATE_COST);
            this.ultimateCooldown = 140;
            this.ultimates++;
            this.lastUltimate = chosen;
            return true;
        }
        return false;
    }

    private static boolean fits(String id, double dist) {
        for (Ultimate u : ULTIMATES) {
            if (u.id().equals(id)) {
                return dist >= u.least() && dist <= u.most();
            }
        }
        // An id not in the table never fits, so a stale pending name is dropped.
        return false;
    }

    /** A weighted pick of an ultimate for the range, less likely to repeat the last one. */
    @Nullable
    private String chooseUltimate(double dist) {
        double total = 0.0;
        double[] weights = new double[ULTIMATES.size()];
        for (int i = 0; i < weights.length; i++) {
            Ultimate u = ULTIMATES.get(i);
            // Inside 5.5 blocks, the long-range ultimates stay eligible below their minimum so
            // they can be picked and then reached by retreating. Example: at 3 blocks all three
            // qualify. If amakakeru was last used, its weight drops from 1.2 to 0.42.
            boolean near = dist < 5.5 && !u.id().equals("ultimate-amakakeru");
            if ((!(dist < u.least()) || near) && !(dist > u.most())) {
                double w = u.weight() * (u.id().equals(this.lastUltimate) ? 0.35 : 1.0);
                weights[i] = w;
                total += w;
            }
        }
        if (total <= 0.0) {
            return null;
        }
        double roll = this.boss.getRandom().nextDouble() * total;
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            // Entries with zero weight are skipped, so an out-of-range ultimate is never returned
            // even when roll is already at or below zero.
            if (weights[i] > 0.0 && roll <= 0.0) {
                return ULTIMATES.get(i).id();
            }
        }
        // Reached only if rounding leaves roll above zero after the loop.
        return ULTIMATES.getFirst().id();
    }

    /** Flash to a spot 8 to 17 blocks from the foe with a clear view of it. */
    private boolean beginRetreat(LivingEntity foe) {
        Vec3 from = this.boss.position();
        Vec3 best = null;
        double bestScore = -Double.MAX_VALUE;
        RandomSource r = this.boss.getRandom();
        // 24 bearings 15 degrees apart, each with up to 14 degrees of random jitter, on three
        // rings around him.
        for (int i = 0; i < 24; i++) {
            double ang = Math.toRadians(i * 15 + r.nextInt(15));
            for (double ring : new double[]{6.5, 9.0, 12.0}) {
                Vec3 stand = null;
                // Height offsets are tried in the order 0, +1, -1, +2, -2, and the first standable
                // one is used.
                for (int dy : new int[]{0, 1, -1, 2, -2}) {
                    Vec3 c = new Vec3(from.x + Math.cos(ang) * ring, Math.floor(from.y) + dy,
                            from.z + Math.sin(ang) * ring);
                    if (this.boss.safeStanding(c)) {
                        stand = c;
                        break;
                    }
                }
                if (stand == null) {
                    continue;
                }
                double gap = Math.hypot(stand.x - foe.getX(), stand.z - foe.getZ());
                // The distance is measured from the foe, not from him. Spots outside 8 to 17
                // blocks or without a line of sight are rejected.
                if (gap < 8.0 || gap > 17.0 || !this.seesFrom(stand, foe)) {
                    continue;
                }
                // A gap near 11.5 scores best, and each foe within 4 blocks of the spot costs 3.
                // Example: a gap of 10 with one foe near scores -1.5 - 3 = -4.5.
                double score = -Math.abs(gap - 11.5) - this.within(stand, 4.0) * 3.0;
                if (score > bestScore) {
                    bestScore = score;
                    best = stand;
                }
            }
        }
        if (best == null) {
            return false;
        }
        this.blinkTo = best;
        // tickBlink lands him on its seventh call.
        this.blinkCharge = 6;
        this.retreating = true;
        this.blinks++;
        this.cooldowns.put("blink", 120);
        this.halt();
        this.lastReason = "make_room";
        this.boss.level().playSound(null, from.x, from.y, from.z, SoundEvents.ENDERMAN_AMBIENT,
                SoundSource.HOSTILE, 0.8F, 1.4F);
        return true;
    }

    /** Whether a man standing at the point could see the foe's eyes, middle or feet. */
    private boolean seesFrom(Vec3 point, LivingEntity foe) {
        // Eye height is taken as 1.6 blocks above the standing point.
        Vec3 eye = point.add(0.0, 1.6, 0.0);
        for (Vec3 at : new Vec3[]{foe.getEyePosition(), foe.position().add(0.0, foe.getBbHeight() * 0.5, 0.0),
                foe.position().add(0.0, foe.getBbHeight() * 0.12, 0.0)}) {
            BlockHitResult clip = this.boss.level()
                    .clip(new ClipContext(eye, at, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this.boss));
            if (clip.getType() == HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    /** After two seconds stuck in place without sight of a near foe, flash to the nearest spot that sees it. */
    private boolean unstick(LivingEntity foe, double dist) {
        long now = this.boss.level().getGameTime();
        // Having sight, or being more than 14 blocks off, ends the blind timing.
        if (this.boss.canSee(foe) || dist > 14.0) {
            this.blindSince = -1L;
            return false;
        }
        // Moving more than 1.5 blocks (2.25 squared) restarts the timing, so only standing stuck
        // counts.
        if (this.blindSince < 0L || this.boss.position().distanceToSqr(this.blindAt) > 2.25) {
            this.blindSince = now;
            this.blindAt = this.boss.position();
            return false;
        }
        // 40 ticks is two seconds.
        if (now - this.blindSince < 40L || !this.ready("unstick")) {
            return false;
        }
        this.blindSince = -1L;
        // The 100-tick cooldown is set before the search, so a failed search also waits.
        this.cooldowns.put("unstick", 100);
        Vec3 best = null;
        double nearest = Double.MAX_VALUE;
        for (int i = 0; i < 18; i++) {
            double ang = Math.toRadians(i * 20);
            // Unlike the retreat, this search rings the foe at 2.6 to 9.5 blocks and keeps the
            // sighted spot nearest to where he stands.
            for (double ring : new double[]{2.6, 3.6, 5.0, 7.0, 9.5}) {
                Vec3 stand = null;
                for (int dy : new int[]{0, 1, -1, 2, -2}) {
                    Vec3 c = new Vec3(foe.getX() + Math.cos(ang) * ring, Math.floor(foe.getY()) + dy,
                            foe.getZ() + Math.sin(ang) * ring);
                    if (this.boss.safeStanding(c)) {
                        stand = c;
                        break;
                    }
                }
                if (stand != null && this.seesFrom(stand, foe)) {
                    double d = stand.distanceToSqr(this.boss.position());
                    if (d < nearest) {
                        nearest = d;
                        best = stand;
                    }
                }
            }
        }
        if (best == null) {
            return false;
        }
        this.blinkTo = best;
        this.blinkCharge = 4;
        this.retreating = false;
        this.flanking = false;
        this.blinks++;
        this.halt();
        this.lastReason = "unstick";
        this.why = "unstick";
        this.boss.level().playSound(null, this.boss.getX(), this.boss.getY(), this.boss.getZ(),
                SoundEvents.ENDERMAN_AMBIENT, SoundSource.HOSTILE, 0.8F, 1.5F);
        return true;
    }

    void wounded() {
        // Being hurt adds 5 resolve, capped at 100.
        this.resolve = Math.min(100.0F, this.resolve + RESOLVE_PER_WOUND);
    }

    void guarded() {
        // Blocking a blow cuts his breath to at most 2 ticks and adds 4 resolve.
        this.wait = Math.min(this.wait, 2);
        this.resolve = Math.min(100.0F, this.resolve + RESOLVE_PER_HIT);
    }

    /** In his last stand he puts down sword arts other than ultimates, and two named arts. */
    private boolean laidDown(Arts.Art art) {
        if (!this.boss.lastStand()) {
            return false;
        }
        // trident-tempest and archery-hammer are always put down in the last stand. Other arts are
        // put down only when they are sword arts that are not ultimates.
        if (!art.id().equals("trident-tempest") && !art.id().equals("archery-hammer")) {
            return art.hands() == Arts.Hands.SWORD && !art.has(Arts.Trait.ULTIMATE);
        }
        return true;
    }

    /** The range band a finale is used in, or null for an unknown one. */
    @Nullable
    private static double[] finaleReach(String id) {
        return switch (id) {
            case "finale-crossbow" -> new double[]{0.0, 24.0};
            case "finale-trident" -> new double[]{2.5, 14.0};
            case "finale-peacock" -> new double[]{0.0, 5.5};
            case "finale-tiger" -> new double[]{4.0, 16.0};
            case "finale-night-guy" -> new double[]{3.0, 9.0};
            // An unknown finale has no band, and lastStandDecide skips it.
            default -> null;
        };
    }

    private boolean lastStandDecide(Battlefield.Foe foe, boolean crowd) {
        LivingEntity target = foe.entity();
        double dist = foe.distance();
        // Without sight the decision falls through to the ordinary steps in decide().
        if (!this.boss.canSee(target)) {
            this.why = "stand: cannot see";
            return false;
        }
        List<Arts.Art> viable = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double sum = 0.0;
        for (String id : Arts.ids()) {
            Arts.Art art = Arts.get(id);
            // finale-release is never picked here.
            if (art == null || id.equals("finale-release") || !this.ready(id)) {
                continue;
            }
            boolean finale = art.has(Arts.Trait.FINALE);
            boolean ult = art.has(Arts.Trait.ULTIMATE);
            if (!finale && !ult) {
                continue;
            }
            if (finale) {
                double[] band = WeaponMaster.finaleReach(id);
                if (band == null || dist < band[0] || dist > band[1]) {
                    continue;
                }
                // No second barrage while one is running.
                if (id.equals("finale-crossbow") && boss.lastStandState().barrageActive()) {
                    continue;
                }
            } else {
                boolean in = false;
                // An ultimate missing from ULTIMATES is never in range and is skipped.
                for (WeaponMaster.Ultimate u : WeaponMaster.ULTIMATES) {
                    if (u.id().equals(id)) {
                        in = foe.distance() >= u.least() && foe.distance() <= u.most();
                    }
                }
                if (!in) {
                    continue;
                }
            }
            // A pure ultimate weighs 0.8 against a finale's 1.0. Each entry in recent multiplies
            // by 0.3.
            double w = ult && !finale ? 0.8 : 1.0;
            for (String r : this.recent) {
                if (r.equals(id)) {
                    w *= 0.3;
                }
            }
            viable.add(art);
            weights.add(w);
            sum += w;
        }
        if (viable.isEmpty()) {
            this.why = "stand: nothing fits at " + Math.round(dist * 10.0) / 10.0;
            return false;
        }
        // One beat in four is left to the ordinary choices.
        if (this.boss.getRandom().nextFloat() < 0.25F) {
            this.why = "stand: an ordinary beat";
            return false;
        }
        double roll = this.boss.getRandom().nextDouble() * sum;
        Arts.Art pick = viable.get(viable.size() - 1);
        for (int i = 0; i < viable.size(); i++) {
            roll -= weights.get(i);
            if (roll <= 0.0) {
                pick = viable.get(i);
                break;
            }
        }
        // Counted before the start, so a refused start still counts as a pick.
        this.finales++;
        boolean began = this.perform(pick, target,
                pick.has(Arts.Trait.ULTIMATE) ? "last_stand_ultimate" : "last_stand_finale");
        this.why = began ? ("stand: began " + pick.id()) : ("stand: could not begin " + pick.id());
        return began;
    }

    /** An art was refused against this foe; repeated refusals make him go round it or break its ward. */
    void refused(LivingEntity foe) {
        long now = this.boss.level().getGameTime();
        // Example: refusals at ticks 100, 120 and 160 give 1, 2, then 1 again, because 40 ticks
        // passed.
        this.refusals = now - this.lastRefusal < 30L ? this.refusals + 1 : 1;
        this.lastRefusal = now;
        if (!foe.getUUID().equals(this.refusedFoe)) {
            this.refusedFoe = foe.getUUID();
            this.refusedAt.clear();
        }
        this.refusedAt.addLast(now);
        while (!this.refusedAt.isEmpty() && now - this.refusedAt.peekFirst() > 400L) {
            this.refusedAt.removeFirst();
        }
        // With executions on, a non-player refused at least 3 times within 400 ticks, or one that
        // is warded, gets no flank. executionDecide can take over instead.
        if (AscendantConfig.execution() && !(foe instanceof Player)
                && (this.refusedAt.size() >= 3 || Wards.shielded(foe, this.boss))) {
            return;
        }
        // Two chained refusals against a non-player ask for a flank, and decide() or breaksOff()
        // acts on it.
        if (this.refusals >= 2 && !(foe instanceof Player) && this.ready("flank")) {
            this.flankWanted = true;
        }
    }

    private boolean unhurtable(LivingEntity foe) {
        // A foe is unhurtable while warded, or after 4 refusals within 400 ticks against this same
        // foe.
        return Wards.shielded(foe, this.boss)
                || foe.getUUID().equals(this.refusedFoe) && this.refusedAt.size() >= 4;
    }

    /** Break the ward of a foe he cannot hurt. */
    private boolean executionDecide(Battlefield.Foe foe) {
        LivingEntity target = foe.entity();
        if (target instanceof Player || !AscendantConfig.execution() || !Wards.breakable(target)
                || foe.distance() > 11.0 || !this.ready("execution-hundred-fists")) {
            return false;
        }
        if (!this.unhurtable(target) || !this.boss.canSee(target)) {
            return false;
        }
        Arts.Art art = Arts.get("execution-hundred-fists");
        if (art != null && this.perform(art, target, "break_the_ward")) {
            this.executionsBegun++;
            // The refusal history is emptied so the next count starts fresh after the ward is
            // broken.
            this.refusedAt.clear();
            return true;
        }
        return false;
    }

    /** Whether the running art should be cut short for a draw or a flank. */
    boolean breaksOff(@Nullable Arts.Art art) {
        // A fist art is cut short as soon as it is time to draw. Executions are never cut short.
        if (art != null && this.style == Style.FISTS && art.hands() == Arts.Hands.FISTS
                && !art.has(Arts.Trait.EXECUTION) && this.goal()) {
            return true;
        }
        // A wanted flank interrupts only ordinary close arts. Ultimates, finales, executions,
        // ranged and stationary arts run on.
        return this.flankWanted && art != null && !art.has(Arts.Trait.ULTIMATE) && !art.has(Arts.Trait.FINALE)
                && !art.has(Arts.Trait.EXECUTION) && !art.has(Arts.Trait.RANGED) && !art.has(Arts.Trait.STATIONARY);
    }

    /** Flash behind the foe, or as close to behind as the ground allows. */
    private boolean beginFlank(LivingEntity foe) {
        Vec3 from = this.boss.position();
        Vec3 best = null;
        // The body yaw is used, so behind means behind the way the foe's body faces, not its head.
        double back = Math.toRadians(foe.yBodyRot);
        double radius = foe.getBbWidth() * 0.5 + 1.5;
        for (double spread : new double[]{0.0, 25.0, -25.0, 50.0, -50.0, 90.0, -90.0}) {
            // yaw + 180 points behind the foe. Spreads widen by 25, 50 and 90 degrees either side,
            // and the first standable spot wins.
            double yaw = back + Math.toRadians(180.0 + spread);
            Vec3 stand = null;
            for (int dy : new int[]{0, 1, -1}) {
                // (-sin, cos) of the yaw is the facing direction in Minecraft's yaw convention.
                // The radius keeps him half the foe's width plus 1.5 blocks from its center.
                Vec3 c = new Vec3(foe.getX() - Math.sin(yaw) * radius, Math.floor(foe.getY()) + dy,
                        foe.getZ() + Math.cos(yaw) * radius);
                if (this.boss.safeStanding(c)) {
                    stand = c;
                    break;
                }
            }
            if (stand != null) {
                best = stand;
                break;
            }
        }
        // Cooldown, wish and refusal count are spent whether or not a spot was found.
        this.cooldowns.put("flank", 60);
        this.flankWanted = false;
        this.refusals = 0;
        if (best == null) {
            return false;
        }
        this.blinkTo = best;
        // The shortest charge of any flash: he lands on the third call to tickBlink.
        this.blinkCharge = 2;
        this.flanking = true;
        this.blinks++;
        this.halt();
        this.lastReason = "go_round";
        this.boss.level().playSound(null, from.x, from.y, from.z, SoundEvents.ENDERMAN_AMBIENT,
                SoundSource.HOSTILE, 0.8F, 1.6F);
        return true;
    }

    /** Answer a player's swings: a guard when pressed, otherwise a read of the swing. */
    private boolean answer(Player target, double dist) {
        // Swings are read only inside 3.9 blocks, matching the reach check in defend.
        if (dist >= 3.9 || this.boss.lastStand()) {
            return false;
        }
        Combatant pc = CombatEngine.get(target);
        long now = this.boss.level().getGameTime();
        // Each new swing start is recorded once. The 50-tick window keeps only the last 2.5
        // seconds.
        if (pc.lastSwingStart != this.lastSwingSeen) {
            this.lastSwingSeen = pc.lastSwingStart;
            this.swingsAt.addLast(now);
        }
        while (!this.swingsAt.isEmpty() && now - this.swingsAt.peekFirst() > 50L) {
            this.swingsAt.removeFirst();
        }
        // Pressed: two hits this turn, or three swings within 2.5 seconds.
        boolean pressed = this.brain.turnHits() >= 2 || this.swingsAt.size() >= 3;
        // A guard needs the pressure, the guard key off cooldown, and a swing in flight or begun
        // within 16 ticks.
        if (pressed && this.ready("guard") && (pc.attacking() || now - pc.lastSwingStart < 16L)) {
            this.guard(target);
            return true;
        }
        return this.defend(target, dist, pressed);
    }

    /** He raises his blade and turns aside whatever is coming. */
    private void guard(Player target) {
        this.halt();
        this.turnToward(target, 90.0F);
        CombatEngine.start(this.boss, HerobrineMoves.S_GUARD, 0);
        // 22 ticks pass before he can guard again.
        this.cooldowns.put("guard", 22);
        // Turn hits and recent swings are cleared, so another guard needs fresh pressure.
        this.brain.clearTurnHits();
        this.swingsAt.clear();
        this.guardsRaised++;
        this.lastReason = "guard";
        this.why = "guard";
        // The breath is cleared so decide() runs as soon as the guard ends.
        this.wait = 0;
        this.breathPending = false;
        this.boss.level().playSound(null, this.boss.getX(), this.boss.getY() + 1, this.boss.getZ(),
                SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.HOSTILE, 0.9F, 1.2F);
    }

    private boolean defend(Player target, double dist, boolean pressed) {
        Combatant pc = CombatEngine.get(target);
        long now = this.boss.level().getGameTime();
        // Only a real strike that has not yet reached its first hit tick can be read.
        if (!pc.attacking() || pc.move.stance() || pc.tick > pc.move.hitFrom || dist >= 3.9) {
            return false; // no strike in flight to read
        }
        // One read per swing, identified by its start tick.
        long swing = now - pc.tick;
        if (swing != this.readSwing) {
            this.readSwing = swing;
            this.read = this.chooseRead(pressed);
            Move counter = HerobrineMoves.S_COUNTER;
            // The aim is the middle of the counter's perfect window, shifted by -1, 0 or +1 and
            // kept within 0 to defendTo. Example: with a perfect window of 2 to 6, the aim lands
            // on 3, 4 or 5.
            this.readAim = Mth.clamp((counter.perfectFrom + counter.perfectTo) / 2
                    + this.boss.getRandom().nextInt(3) - 1, 0, counter.defendTo);
        }
        // Ticks left before the player's swing lands.
        int until = pc.move.hitFrom - pc.tick;
        if (this.read == Read.PARRY) {
            // Returning true while waiting stops the rest of the decision, so he holds still for
            // the counter.
            if (until > this.readAim) {
                return true; // reading it, not ready to answer yet
            }
            this.halt();
            this.turnToward(target, 60.0F);
            CombatEngine.start(this.boss, HerobrineMoves.S_COUNTER, 0);
            this.lastReason = "parry";
            this.readsTaken++;
            // After the counter, 6 ticks pass before his next decision.
            this.wait = 6;
            return true;
        }
        if (this.read == Read.SLIP) {
            Combatant self = CombatEngine.get(this.boss);
            // The side step starts only within 3 ticks of the hit and when the step cooldown is
            // clear.
            if (until > 3 || self.stepCooldown != 0) {
                return true; // reading it; not ready to step yet
            }
            this.halt();
            // The direction is picked at random between 2 and 3.
            self.stepDir = this.boss.getRandom().nextBoolean() ? 2 : 3;
            // 18 ticks pass before the next step.
            self.stepCooldown = 18;
            CombatEngine.start(this.boss, Moves.step(self.stepDir), 0);
            this.lastReason = "slip";
            this.wait = 4;
            return true;
        }
        return false;
    }

    /** Whether and how to read a swing; unpressed, he never reads two in a row. */
    private Read chooseRead(boolean pressed) {
        // Unpressed, a read is never followed by another read. Pressed, reads can follow each
        // other.
        if (!pressed && this.lastRead) {
            this.lastRead = false;
            return Read.NONE;
        }
        // He reads 80% of swings when pressed and 50% otherwise. A read is a parry 65% of the time
        // and a side step otherwise.
        if (this.boss.getRandom().nextFloat() >= (pressed ? 0.80F : 0.5F)) {
            this.lastRead = false;
            return Read.NONE;
        }
        this.lastRead = true;
        return this.boss.getRandom().nextFloat() < 0.65F ? Read.PARRY : Read.SLIP;
    }

    /** Is the target moving away from him. */
    private boolean retreating(LivingEntity target) {
        Vec3 away = target.position().subtract(this.boss.position()).multiply(1, 0, 1);
        // The target is retreating when its horizontal speed away from him is over 0.06 blocks per
        // tick. Targets standing on his spot never count.
        return away.lengthSqr() > 1.0E-4
                && target.getDeltaMovement().multiply(1, 0, 1).dot(away.normalize()) > 0.06;
    }

    /** Knock back up to 14 incoming arrows a tick, fewer while he is busy with a move. */
    private void deflectArrows(Combatant self) {
        if (this.field.archers() == 0) {
            return;
        }
        long now = this.boss.level().getGameTime();
        // While a move runs, each arrow has a 55% chance to be deflected.
        double chance = self.move == null ? 1.0 : 0.55;
        int done = 0;
        for (AbstractArrow arrow : this.boss.level().getEntitiesOfClass(AbstractArrow.class,
                this.boss.getBoundingBox().inflate(3.4),
                a -> a.getOwner() != this.boss && a.getDeltaMovement().lengthSqr() > 0.05)) {
            Vec3 velocity = arrow.getDeltaMovement();
            Vec3 toBoss = this.boss.getEyePosition().subtract(arrow.position());
            // The cosine test keeps only arrows heading within about 45 degrees of his eyes.
            if (velocity.normalize().dot(toBoss.normalize()) < 0.7 || this.boss.getRandom().nextDouble() > chance) {
                continue;
            }
            RandomSource r = this.boss.getRandom();
            // The arrow flies back at 60% of its speed, with a small random sideways and upward
            // nudge.
            arrow.setDeltaMovement(velocity.scale(-0.6).add((r.nextDouble() - 0.5) * 0.25, r.nextDouble() * 0.1,
                    (r.nextDouble() - 0.5) * 0.25));
            // Ownership passes to him, which also puts the arrow under the own-arrow filter above
            // from then on.
            arrow.setOwner(this.boss);
            arrow.hasImpulse = true;
            // These flags mark the new velocity for sending to clients.
            arrow.hurtMarked = true;
            if (this.boss.level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.CRIT, arrow.getX(), arrow.getY(), arrow.getZ(), 4, 0.08, 0.08, 0.08,
                        0.25);
            }
            if (now - this.lastArrowSound >= 3L) {
                this.lastArrowSound = now;
                this.boss.level().playSound(null, arrow.getX(), arrow.getY(), arrow.getZ(),
                        ArtSounds.SWORD_CLASH.get(), SoundSource.HOSTILE, 0.5F, 1.2F + r.nextFloat() * 0.3F);
            }
            this.arrowsReturned++;
            // At most 14 arrows per tick; the rest fly on.
            if (++done >= 14) {
                break;
            }
        }
    }

    /** Flash out of a ring of foes to the emptiest spot around him. */
    private boolean beginBlink() {
        Vec3 from = this.boss.position();
        Vec3 best = null;
        double bestScore = -Double.MAX_VALUE;
        RandomSource r = this.boss.getRandom();
        // The same sampling as beginRetreat, but spots are scored only by how empty they are.
        for (int i = 0; i < 24; i++) {
            double ang = Math.toRadians(i * 15 + r.nextInt(15));
            for (double ring : new double[]{6.5, 9.0, 12.0}) {
                Vec3 stand = null;
                for (int dy : new int[]{0, 1, -1, 2, -2}) {
                    Vec3 c = new Vec3(from.x + Math.cos(ang) * ring, Math.floor(from.y) + dy,
                            from.z + Math.sin(ang) * ring);
                    if (this.boss.safeStanding(c)) {
                        stand = c;
                        break;
                    }
                }
                if (stand == null) {
                    continue;
                }
                // Each foe within 3 blocks of the spot costs 3, and each within 7 costs 0.6. A
                // small pull favors the 9-block ring.
                double score = -this.within(stand, 3.0) * 3.0 - this.within(stand, 7.0) * 0.6
                        - Math.abs(ring - 9.0) * 0.1;
                if (score > bestScore) {
                    bestScore = score;
                    best = stand;
                }
            }
        }
        if (best == null) {
            return false;
        }
        this.blinkTo = best;
        // The longest charge: he lands on the ninth call.
        this.blinkCharge = 8;
        this.blinks++;
        this.cooldowns.put("blink", 140);
        this.halt();
        this.lastReason = "leave_ring";
        this.boss.level().playSound(null, from.x, from.y, from.z, SoundEvents.ENDERMAN_AMBIENT,
                SoundSource.HOSTILE, 0.8F, 1.4F);
        return true;
    }

    private void tickBlink() {
        // A charge with no destination is dropped.
        if (this.blinkTo == null) {
            this.blinkCharge = -1;
            return;
        }
        this.halt();
        if (this.boss.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.REVERSE_PORTAL, this.boss.getX(), this.boss.getY() + 1, this.boss.getZ(),
                    10, 0.3, 0.7, 0.3, 0.06);
            sl.sendParticles(ParticleTypes.REVERSE_PORTAL, this.blinkTo.x, this.blinkTo.y + 1, this.blinkTo.z, 8, 0.25,
                    0.6, 0.25, 0.03);
        }
        // Post-decrement: a charge of n returns n times and warps on the next call.
        if (this.blinkCharge-- > 0) {
            return;
        }
        this.blinkCharge = -1;
        // The spot is checked again on landing. If it is no longer standable, the flash ends
        // without moving him.
        if (this.boss.safeStanding(this.blinkTo) && this.boss.level() instanceof ServerLevel sl) {
            // departure
            sl.sendParticles(ParticleTypes.PORTAL, this.boss.getX(), this.boss.getY() + 1, this.boss.getZ(), 40, 0.4,
                    0.7, 0.4, 0.15);
            this.boss.warpTo(this.blinkTo);
            // arrival
            sl.sendParticles(ParticleTypes.PORTAL, this.boss.getX(), this.boss.getY() + 1, this.boss.getZ(), 40, 0.4,
                    0.7, 0.4, 0.15);
            sl.playSound(null, this.boss.getX(), this.boss.getY(), this.boss.getZ(), SoundEvents.ENDERMAN_TELEPORT,
                    SoundSource.HOSTILE, 0.9F, 0.9F);
        }
        this.blinkTo = null;
        if (this.retreating) {
            this.retreating = false;
            // After a retreat, 2 ticks pass before the decision that uses the pending ultimate.
            this.wait = 2;
            return;
        }
        if (this.flanking) {
            this.flanking = false;
            this.wait = 0;
            // A landed flank blocks the next one for 140 ticks.
            this.cooldowns.put("flank", 140);
            LivingEntity front = this.boss.getTarget();
            if (front != null) {
                // He may turn fully round at once to face the target after landing behind.
                this.turnToward(front, 180.0F);
            }
            return;
        }
        this.wait = 3;
        // After leaving a ring or unsticking, the kny-thunder-1 art is made ready at once.
        this.cooldowns.put("kny-thunder-1", 0);
    }

    private boolean styleDecide(Player target, double dist, boolean many) {
        if (this.style == Style.SWORD) {
            // In sword stance, this step acts only when a sheathe begins.
            return this.wantsFists(target, many) && this.sheathe(target);
        }
        // A crowd, or turning the adaptive stance off, draws the blade without spending a
        // decision.
        if (many || !AscendantConfig.adaptiveStyle()) {
            this.resetStyle();
            return false;
        }
        if (this.goal()) {
            return this.draw(target, dist);
        }
        if (this.fistArt(target, dist)) {
            return true;
        }
        this.why = "fists: closing in at " + Math.round(dist * 10.0) / 10.0;
        // In fists he never falls through to other arts. He closes at the fist range of 1.35
        // instead.
        this.engage(target, dist, false);
        return true;
    }

    private static void prune(ArrayDeque<Long> times, long now, int window) {
        // A time exactly window ticks old is kept.
        while (!times.isEmpty() && now - times.peekFirst() > window) {
            times.removeFirst();
        }
    }

    /** Remember one exchange with a player. */
    private void noteExchange(Combatant.Outcome outcome) {
        long now = this.boss.level().getGameTime();
        switch (outcome) {
            // MIKIRI counts as a turned-aside cut, the same as DEFLECTED.
            case DEFLECTED, MIKIRI -> this.parriedAt.addLast(now);
            case CLASH -> this.clashedAt.addLast(now);
            case BLOCKED -> this.blockedAt.addLast(now);
            case SHIELD_BROKEN -> {
                // A broken shield or crushed guard only sets a draw reason in fist stance, and
                // only the first reason is kept.
                if (this.style == Style.FISTS && this.drawReason == null) {
                    this.drawReason = "shield";
                    this.shieldsBroken++;
                    this.trace("the shield is broken");
                }
            }
            case GUARD_CRUSHED -> {
                if (this.style == Style.FISTS && this.drawReason == null) {
                    this.drawReason = "groggy";
                    this.grogs++;
                    this.trace("the guard is crushed");
                }
            }
            default -> {
            }
        }
        // Pruning here and in wantsFists keeps the windows current whichever runs first.
        WeaponMaster.prune(this.parriedAt, now, 240);
        WeaponMaster.prune(this.blockedAt, now, 160);
        WeaponMaster.prune(this.clashedAt, now, 120);
    }

    /** Whether the player has turned aside, blocked or clashed with his blade often enough lately. */
    private boolean wantsFists(Player target, boolean many) {
        if (many || !AscendantConfig.adaptiveStyle() || !this.ready("style")
                || !this.boss.canSee(target)) {
            return false;
        }
        long now = this.boss.level().getGameTime();
        WeaponMaster.prune(this.parriedAt, now, 240);
        WeaponMaster.prune(this.blockedAt, now, 160);
        WeaponMaster.prune(this.clashedAt, now, 120);
        // Any one condition is enough. Example: with tolerance 2, two turned-aside cuts in 240
        // ticks, or two blocks in 160 while the player still blocks, or three clashes in 120.
        return this.parriedAt.size() >= this.tolerance
                || target.isBlocking() && this.blockedAt.size() >= 2
                || this.clashedAt.size() >= 3;
    }

    /** Whether any attack in the art cannot be parried or is heavy. */
    private static boolean getsPast(Arts.Art art) {
        for (Move m : art.moves()) {
            // One qualifying attack in the art is enough.
            if (m.kind == Move.Kind.ATTACK && (!m.parryable || m.heavy)) {
                return true;
            }
        }
        return false;
    }

    private boolean sheathe(Player target) {
        Arts.Art art = Arts.get("style-sheathe");
        // The sheathe art is started directly rather than through perform, so it gets no per-art
        // cooldown, no recent entry and no breath. The style key is what limits it.
        if (art == null || !this.brain.startArt(target, art)) {
            this.why = "style: could not sheathe";
            return false;
        }
        this.trace("sheathe: turned aside " + this.parriedAt.size() + "x (tolerance " + this.tolerance + "), shield "
                + target.isBlocking() + "/" + this.blockedAt.size() + " blocked");
        this.style = Style.FISTS;
        this.fistsSince = this.boss.level().getGameTime();
        this.fistArts = 0;
        this.drawReason = null;
        this.styleSwitches++;
        this.parriedAt.clear();
        this.blockedAt.clear();
        this.clashedAt.clear();
        // After the first sheathe the threshold may rise to 2.
        this.tolerance = 1 + this.boss.getRandom().nextInt(2);
        // Sheathing is locked out for 240 ticks after this.
        this.cooldowns.put("style", 240);
        this.lastArt = art.id();
        this.lastReason = "sheathe";
        this.why = "style: sheathed";
        this.decisions++;
        // The first fist decision comes on the next tick.
        this.wait = 0;
        this.breathPending = false;
        return true;
    }

    /**
     * Is it time to draw again? When the player reels, is thrown out of reach, or the fists have had
     * their time and arts.
     */
    private boolean goal() {
        // A reason already set by an exchange wins at once.
        if (this.drawReason != null) {
            return true;
        }
        if (!(this.boss.getTarget() instanceof Player target)) {
            return false;
        }
        long now = this.boss.level().getGameTime();
        // The first 6 ticks in fists never end the stance.
        if (now - this.fistsSince < 6L) {
            return false;
        }
        Combatant tc = CombatEngine.get(target);
        if (tc.move == Moves.GUARD_CRUSH || tc.move == Moves.KNOCKED) {
            this.drawReason = "groggy";
            this.grogs++;
            this.trace("goal: the player is reeling (" + tc.move.id + ")");
            return true;
        }
        // A player at 4.6 blocks or more, after 10 ticks in fists, counts as thrown out of reach.
        if (this.boss.distanceTo(target) >= 4.6 && now - this.fistsSince > 10L) {
            this.drawReason = "thrown";
            this.throwns++;
            this.trace("goal: the player is " + Math.round(this.boss.distanceTo(target) * 10.0F) / 10.0 + " off");
            return true;
        }
        // Enough means more than 150 ticks have passed, or at least 4 fist arts are done and none
        // is running. Example: 4 arts by tick 80 while the last still runs gives false until it
        // ends.
        if (now - this.fistsSince <= 150L
                && (this.fistArts < 4 || this.boss.isArtActive())) {
            return false;
        }
        this.drawReason = "enough";
        this.trace("goal: enough (" + this.fistArts + " arts, " + (now - this.fistsSince) + " ticks)");
        return true;
    }

    /** A fist art that fits the range; against a shield the guard breakers weigh more. */
    private boolean fistArt(Player target, double dist) {
        boolean shielded = target.isBlocking();
        List<Arts.Art> pool = new ArrayList<>();
        List<Double> w = new ArrayList<>();
        double total = 0.0;
        for (String id : Arts.ids()) {
            Arts.Art art = Arts.get(id);
            if (art == null || art.hands() != Arts.Hands.FISTS || art.has(Arts.Trait.AOE)
                    || art.has(Arts.Trait.STATIONARY) || art.has(Arts.Trait.ULTIMATE) || art.has(Arts.Trait.FINALE)
                    || art.has(Arts.Trait.EXECUTION)
                    || dist < art.reachMin() || dist > art.reachMax()) {
                continue;
            }
            // The barrage leads against an open guard and the breaker against a shield.
            double weight = switch (id) {
                case "taijutsu-barrage" -> shielded ? 1.5 : 4.0;
                case "taijutsu-breaker" -> shielded ? 5.0 : 1.5;
                case "muaythai-teep-low-knee", "karate-mae-gyaku-mawashi" -> shielded ? 2.5 : 1.0;
                default -> 1.0;
            };
            for (String r : this.recent) {
                if (r.equals(id)) {
                    // Each copy in recent multiplies by 0.45.
                    weight *= 0.45;
                }
            }
            pool.add(art);
            w.add(weight);
            total += weight;
        }
        if (pool.isEmpty()) {
            return false;
        }
        double pick = this.boss.getRandom().nextDouble() * total;
        Arts.Art art = pool.get(pool.size() - 1);
        for (int i = 0; i < pool.size(); i++) {
            pick -= w.get(i);
            if (pick <= 0.0) {
                art = pool.get(i);
                break;
            }
        }
        boolean began = this.perform(art, target, shielded ? "break_guard" : "fists");
        this.why = began ? ("fists: began " + art.id()) : ("fists: could not begin " + art.id());
        if (began) {
            // Only started arts count toward the four that end the stance.
            this.fistArts++;
            this.trace("fists: " + art.id() + " at " + Math.round(dist * 10.0) / 10.0
                    + (shielded ? " into a shield" : ""));
        }
        return began;
    }

    /** Draw the blade and open with a cut that fits the range. */
    private boolean draw(Player target, double dist) {
        // The reason is read before it is cleared, for the log and the perform reason.
        String reason = this.drawReason != null ? this.drawReason : "enough";
        this.unsheathe();
        // The stance turns back to sword even if no opening cut begins.
        this.style = Style.SWORD;
        this.drawReason = null;
        Arts.Art art;
        // The opening cut is chosen by distance: nukitsuke up to 3.4 blocks, kny-thunder-1 up to
        // 5.4, and wind-cross-waves beyond that.
        if (dist <= 3.4) {
            art = Arts.get("kenjutsu-nukitsuke");
        } else {
            art = Arts.get(dist <= 5.4 ? "kny-thunder-1" : "wind-cross-waves");
        }
        if (art != null && this.perform(art, target, "draw_" + reason)) {
            this.draws++;
            this.followUp = 2; // the next two arts follow with almost no breath
            this.why = "style: drew (" + reason + ") with " + art.id();
            this.trace("draw (" + reason + ") with " + art.id() + " at " + Math.round(dist * 10.0) / 10.0);
            return true;
        }
        this.why = "style: drew, but no cut began";
        this.trace("draw (" + reason + ") failed at " + Math.round(dist * 10.0) / 10.0);
        return false;
    }

    private void unsheathe() {
        // An empty hand gets the stashed weapon back, or a new diamond sword if none was stashed.
        // A weapon already in hand is left as is.
        if (this.boss.getMainHandItem().isEmpty()) {
            this.boss.setItemSlot(EquipmentSlot.MAINHAND, this.stashed.isEmpty()
                    ? new ItemStack(Items.DIAMOND_SWORD) : this.stashed);
        }
        // The stash is emptied either way, so it never survives into the sword stance.
        this.stashed = ItemStack.EMPTY;
    }

    /** Put the blade back in hand and forget the plan. */
    void resetStyle() {
        // Only a fist stance has a weapon to give back.
        if (this.style == Style.FISTS) {
            this.trace("reset");
            this.unsheathe();
        }
        this.style = Style.SWORD;
        this.drawReason = null;
        this.followUp = 0;
    }

    /** While fighting with fists and no art runs, stash the weapon and keep the hand empty. */
    void afterTick() {
        // The weapon is taken only between arts, so fist arts can still change what he holds while
        // they run.
        if (this.style == Style.FISTS && !this.boss.isArtActive() && !this.boss.getMainHandItem().isEmpty()) {
            // Only the first copy is kept, so a later item placed in hand does not replace the
            // stashed weapon.
            if (this.stashed.isEmpty()) {
                this.stashed = this.boss.getMainHandItem().copy();
            }
            this.boss.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            return;
        }
    }

    private void engage(LivingEntity target, double dist, boolean many) {
        // He prefers 1.35 blocks in the last stand or fists, 1.7 in a crowd, and 2.3 otherwise.
        double preferred = (this.boss.lastStand() || this.style == Style.FISTS)
                ? 1.35 : (many ? 1.7 : 2.3);
        // He moves in only when more than 1.2 beyond the preferred range. Example: for a lone foe
        // that means beyond 3.5 blocks.
        if (dist > preferred + 1.2) {
            // Path to far foes; sprint straight at near ones or in a crowd.
            if (many || dist < 3.4) {
                this.sprint(target.position(), 1.30);
            } else {
                // Pathing is faster beyond 8 blocks.
                this.boss.getNavigation().moveTo(target, dist > 8.0 ? 1.35 : 1.10);
            }
            return;
        }
        this.boss.getNavigation().stop();
        if (this.strafeTicks-- <= 0) {
            // Every 20 to 44 ticks there is a 45% chance to reverse the circling direction.
            this.strafeTicks = 20 + this.boss.getRandom().nextInt(25);
            if (this.boss.getRandom().nextFloat() < 0.45F) {
                this.strafeSign = -this.strafeSign;
            }
        }
        // Hold a band around the preferred range while circling.
        float forward = dist > preferred + 0.35 ? 0.45F : (dist < preferred - 0.6 ? -0.5F : 0.0F);
        this.boss.getMoveControl().strafe(forward, this.strafeSign * 0.45F);
    }

    private void idle(Battlefield.Foe foe) {
        boolean many = this.field.count(8.0) >= 3;
        // Surrounded here means a crowd with surround of at least 7 and three foes inside 3
        // blocks.
        if (many && this.field.surround() >= 7 && this.field.count(3.0) >= 3) {
            // Surrounded: slip toward the open side.
            double a = Math.toRadians(this.field.openBearing());
            // openBearing is read in degrees and turned into a point 3 blocks away, using the same
            // cos and sin order as the field's bearings.
            this.sprint(this.boss.position().add(Math.cos(a) * 3.0, 0.0, Math.sin(a) * 3.0), 1.10);
            return;
        }
        if (many) {
            this.engage(foe.entity(), foe.distance(), true);
            return;
        }
        this.boss.getNavigation().stop();
        // Alone, he drifts slowly to stay between 1.6 and 3.2 blocks.
        float forward = foe.distance() < 1.6 ? -0.3F : (foe.distance() > 3.2 ? 0.3F : 0.0F);
        this.boss.getMoveControl().strafe(forward, this.strafeSign * 0.12F);
    }

    /** Run straight for a point. */
    private void sprint(Vec3 to, double speed) {
        this.boss.getNavigation().stop();
        // Path navigation is stopped first so it does not override the direct move.
        this.boss.getMoveControl().setWantedPosition(to.x, to.y, to.z, speed);
    }

    /** Keep his feet still without keeping him from facing his foe. */
    private void halt() {
        this.boss.getNavigation().stop();
        // The strafe inputs and the forward and sideways inputs are all zeroed, so no leftover
        // movement keeps him sliding.
        this.boss.getMoveControl().strafe(0.0F, 0.0F);
        this.boss.setZza(0.0F);
        this.boss.setXxa(0.0F);
    }

    /** Face the target at a bounded rate. */
    private void turnToward(LivingEntity target, float maxDegrees) {
        double dx = target.getX() - this.boss.getX();
        double dz = target.getZ() - this.boss.getZ();
        if (dx * dx + dz * dz < 1.0E-4) {
            return;
        }
        // Subtracting 90 converts the math angle into Minecraft's yaw convention.
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        // Wrapping first makes him turn the short way round. The step is then clamped to
        // maxDegrees.
        float step = Mth.clamp(Mth.wrapDegrees(want - this.boss.getYRot()), -maxDegrees, maxDegrees);
        float yaw = this.boss.getYRot() + step;
        this.boss.setYRot(yaw);
        // Body and head are set to the same yaw, so the entity's own rotation smoothing does not
        // lag behind.
        this.boss.yBodyRot = yaw;
        this.boss.setYHeadRot(yaw);
    }

    /** Is this key off cooldown. */
    private boolean ready(String id) {
        // A key never written is ready.
        return this.cooldowns.getOrDefault(id, 0) == 0;
    }

    /** How many foes stand within radius of a point, horizontally. */
    private int within(Vec3 point, double radius) {
        int n = 0;
        double r2 = radius * radius;
        for (Battlefield.Foe f : this.field.foes()) {
            double dx = f.entity().getX() - point.x;
            double dz = f.entity().getZ() - point.z;
            // Height is ignored, and a foe exactly on the radius counts.
            if (dx * dx + dz * dz <= r2) {
                n++;
            }
        }
        return n;
    }

    /** The result of one exchange between him and another fighter. */
    void onExchange(Combatant.Outcome outcome, LivingEntity other, Move move) {
        // peek may yield null, and then no move counts as his.
        Combatant self = CombatEngine.peek(this.boss);
        boolean mine = self != null && self.move == move;
        if (outcome == Combatant.Outcome.DEFLECTED || outcome == Combatant.Outcome.GUARD_CRUSHED) {
            // Being turned aside or having his guard crushed forces a breath of at least 6 ticks.
            this.wait = Math.max(this.wait, 6);
        }
        if (other instanceof Player) {
            // Exchanges with players feed the stance windows when they concern his own move, or
            // for any turned-aside cut or clash.
            if (mine || outcome == Combatant.Outcome.DEFLECTED || outcome == Combatant.Outcome.MIKIRI
                    || outcome == Combatant.Outcome.CLASH) {
                this.noteExchange(outcome);
            }
            if (outcome == Combatant.Outcome.PARRIED) {
                // A window to punish the parried player.
                this.punishUntil = this.boss.level().getGameTime() + 24L;
                // His breath drops to one tick, so the punish comes at once.
                this.wait = Math.min(this.wait, 1);
                this.breathPending = false;
            }
        }
        // Only his own landed blows on a worthy foe add 4 resolve.
        if (outcome == Combatant.Outcome.HIT && mine && worthy(other)) {
            this.resolve = Math.min(100.0F, this.resolve + RESOLVE_PER_HIT);
        }
    }
}
