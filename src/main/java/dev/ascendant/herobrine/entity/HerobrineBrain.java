/*
 * Runs the boss's server-side combat AI, one call to tick() per game tick. tick() first counts
 * down the shared cooldown map and feeds the director an observation, then walks a fixed priority
 * chain: repertoire, pursuit, blade catch, fate art, art, weapon master, anime, blade storm, rift
 * and pearl assaults. Any of these that returns true claims the tick. Only when none does is the
 * target read, the running move steered, queued strings advanced, swings read, and a new action
 * chosen. Phase one picks from fixed brawl strings, while phase two routes choices through the
 * MasterCombatDirector and pattern repertoire. Exchange outcomes come back through onExchange, and
 * each force* entry point calls interrupt() before starting its own controller.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.combat.ReturningBlade;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.HerobrinePatternCatalog;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class HerobrineBrain {
    private final AscendantHerobrine boss;
    private final RandomSource random;
    /**
     * Sees the target every tick in tick() and picks master-style actions for decideMaster and
     * arsenalBodyMove; resetForPhase clears it.
     */
    private final MasterCombatDirector director = new MasterCombatDirector();
    private final HerobrineRepertoire repertoire;
    /**
     * patternDispatch is true while the repertoire is starting an action, so interrupt() leaves
     * the repertoire's own pattern running. adaptive marks a director-driven chain in which each
     * finished attack may branch into another, and adaptiveLinks counts those links up to the cap
     * of 7 checked in tick().
     */
    private boolean patternDispatch, adaptive;
    private int adaptiveLinks;

    /**
     * Chosen once per player swing in readSwing: let it land, counter it, or sidestep it.
     */
    private enum Read { NONE, COUNTER, SLIP }

    /**
     * One move of a string plus the ticks advance() waits, after the string may continue, before
     * starting it.
     */
    private record Link(Move move, int delay) {}
    private final ArrayDeque<Link> queue = new ArrayDeque<>();
    /**
     * Ticks left per named action. A missing key reads as ready, and tick() lowers every entry by
     * one without going below zero. Keys are shared between methods; for example "rift_sword" is
     * set by the rift, fate and anime starts and by failed master picks.
     */
    private final Map<String, Integer> cooldowns = new HashMap<>();
    /**
     * -1 means the head link's delay has not been loaded yet; advance() loads it on the first tick
     * the link could run.
     */
    private int linkWait = -1;
    /**
     * inString stays true from begin() until tick() sees the queue empty and applies recovery.
     * opened turns true once the first link actually starts, and advance() uses it to decide
     * whether an unclosed gap cancels the whole string.
     */
    private boolean inString, opened;
    /**
     * Ticks spent walking in before the first link; advance() gives up after 40.
     */
    private int closing;
    /**
     * Name of the last string begun; pick() never repeats it, and the open* methods use it to set
     * per-option cooldowns right after picking.
     */
    private String lastString = "";

    /**
     * wait is idle footwork ticks before the next decision, and recover is breathing ticks after a
     * string. turnHits counts hits taken less than 80 ticks apart, and patience() compares against
     * it to raise the guard.
     */
    private int wait = 30, recover, turnHits;
    /**
     * lastRead forces the swing read after any counter or slip back to NONE, so two swings in a
     * row are never both read. baiting raises the read chance after a bait pause.
     */
    private boolean lastRead, baiting;
    /**
     * strafeSign and strafeTicks drive footwork's circling; stuckTicks and pathFailures feed
     * checkStuck.
     */
    private int strafeSign = 1, strafeTicks, stuckTicks, pathFailures;
    /**
     * -1 when idle; otherwise tickWarp counts it down to the teleport to warpTarget.
     */
    private int warpCharge = -1;
    private @Nullable Vec3 warpTarget;

    /**
     * Game time at which the player's current swing began, so a new swing is told apart from later
     * ticks of the same one.
     */
    private long readSwingStart = Long.MIN_VALUE;
    private Read read = Read.NONE;
    /**
     * Ticks remaining before the player's hit frame at which a COUNTER read starts the counter
     * move.
     */
    private int counterAim;

    /**
     * Long.MIN_VALUE until the first hurt, which turnHits() and lastHurtAt() treat as never hurt.
     */
    private long lastHurt = Long.MIN_VALUE;
    /**
     * Counts BLOCKED outcomes; the open* methods raise the weight of kick strings with it.
     */
    private int shieldSeen;

    private final PearlAssault pearlAssault;
    private final RiftSwordAssault riftAssault;
    private final BladeStorm bladeStorm;
    private final AnimeSwordAssault animeAssault;
    private final ArtPerformer art;
    private final WeaponMaster master;
    private final FateCounterArt fateArt;
    private final HerobrinePursuit pursuit;
    /**
     * Lifetime starts per pursuit style, plus the last three styles with the newest at the end;
     * tryNaturalPursuit scores against both.
     */
    private final Map<String, Integer> pursuitUses = new HashMap<>();
    private final ArrayDeque<String> recentPursuits = new ArrayDeque<>();
    private String lastPursuit = "none";
    /**
     * The "draw" pursuit runs as an iai anime assault, so this flag lets the pursuit status
     * queries report that assault as a pursuit.
     */
    private boolean pursuitDraw;
    /**
     * Catch state: the held blade, the player it goes back to, and whether tickCatch owns the
     * boss; the counters only ever grow.
     */
    private @Nullable ReturningBlade caughtBlade;
    private @Nullable UUID catchTarget;
    private boolean catching;
    private int catches, catchReleases;
    /**
     * Counter-parry window. A deflect while bouncing sets counterPending for 28 ticks against one
     * player. Starting the counter sets counterArmed, and a parry of that player inside the window
     * is a return parry. counterUsed blocks a second window until clearCounter().
     */
    private @Nullable UUID counterPartner;
    private long counterUntil;
    private boolean counterPending, counterArmed, counterUsed;
    private int counterParries;
    /**
     * A pending phase-two repertoire answer: the player it targets, the earliest tick it may start
     * and the tick after which it is dropped.
     */
    private @Nullable UUID repertoireAnswerTarget;
    private long repertoireAnswerAfter, repertoireAnswerUntil;

    /**
     * Builds every sub-controller around the same boss; the weapon master and repertoire also
     * receive this brain so they can call back into it.
     */
    HerobrineBrain(AscendantHerobrine boss) {
        this.boss = boss;
        this.random = boss.getRandom();
        this.pearlAssault = new PearlAssault(boss);
        this.riftAssault = new RiftSwordAssault(boss);
        this.bladeStorm = new BladeStorm(boss);
        this.animeAssault = new AnimeSwordAssault(boss);
        this.art = new ArtPerformer(boss);
        this.master = new WeaponMaster(boss, this);
        this.fateArt = new FateCounterArt(boss);
        this.pursuit = new HerobrinePursuit(boss);
        this.repertoire = new HerobrineRepertoire(boss, this);
    }

    private ServerLevel level() { return (ServerLevel) boss.level(); }
    /**
     * Phase two or above counts as the second phase. patience() is the hit count that raises the
     * guard, 3 in phase one and 2 in phase two. answer() is the margin in ticks left to the player
     * before the boss's next hit, 5 or 3.
     */
    private boolean second() { return boss.getPhase() >= 2; }
    private int patience() { return second() ? 2 : 3; }
    private int answer() { return second() ? 3 : 5; }

    void tick() {
        // Cooldowns and strafe time count down before any handler can claim the tick, so time
        // passes even while an assault runs.
        cooldowns.replaceAll((key, value) -> Math.max(0, value - 1));
        if (strafeTicks > 0) strafeTicks--;
        long now = level().getGameTime();
        // A gap of more than 80 ticks since the last hurt ends the run of hits.
        if (now - lastHurt > 80) turnHits = 0;
        ServerPlayer observed = target();
        // The director sees the player every tick, including ticks a sub-controller later claims.
        if (observed != null) director.observe(boss, observed, CombatEngine.get(observed));
        // Each call below returns true when its controller owns this tick, and the remaining logic
        // is then skipped; the order sets priority.
        if (repertoire.tick()) return;
        if (pursuit.tick()) return;
        if (tickCatch()) return;
        if (fateArt.tick()) return;
        if (art.tick()) return;
        // The weapon master only gets the tick while no pursuit, assault or fate art runs.
        if (!pursuit.active() && !animeAssault.active() && !pearlAssault.active()
                && !riftAssault.active() && !bladeStorm.active() && !fateArt.active() && master.tick()) return;
        if (animeAssault.tick()) return;
        if (bladeStorm.tick()) return;
        // On the tick an assault ends, the boss gets at least 8 recovery ticks and a 6-tick wait
        // before its next decision.
        if (riftAssault.tick()) {
            if (!riftAssault.active()) {
                recover = Math.max(recover, 8);
                wait = 6;
            }
            return;
        }
        if (pearlAssault.tick()) {
            if (!pearlAssault.active()) {
                recover = Math.max(recover, 8);
                wait = 6;
            }
            return;
        }
        // Read again because the handlers above may have changed the boss's target.
        ServerPlayer target = target();
        Combatant self = CombatEngine.get(boss);
        // With no valid player in range, everything running is dropped.
        if (target == null) {
            boss.setTarget(null);
            interrupt();
            return;
        }
        boss.setTarget(target);
        boss.getLookControl().setLookAt(target, 40.0f, 40.0f);
        double dist = horizontal(target);
        // A charging warp takes the tick ahead of every choice below.
        if (warpCharge >= 0) { tickWarp(target); return; }
        Combatant pc = CombatEngine.get(target);
        if (tickRepertoireAnswer(target, pc, self)) return;

        // While a move runs the boss does not walk; the checks below only steer, break off, or
        // chain the next move.
        if (self.move != null) {
            stopMoving();
            Move m = self.move;
            // An attack keeps tracking the target while in a stance or until one tick before its
            // hit frames, then holds its aim. The rate is 22 degrees per tick in phase two and 16
            // in phase one, and the new yaw is copied into the combatant's facing.
            if (m.kind == Move.Kind.ATTACK && (m.stance() || self.tick < m.hitFrom - 1)) {
                turnToward(target, second() ? 22.0f : 16.0f);
                self.facing = boss.getYRot();
            }
            // Being hit mid-string drops the rest of the string.
            if (m.kind == Move.Kind.REACTION && m != Moves.BOUNCE && m != Moves.RECOIL && !queue.isEmpty()) {
                endString();
                inString = false;
            }
            // Any reaction other than a bounce or recoil also ends an adaptive chain.
            if (adaptive && m.kind == Move.Kind.REACTION && m != Moves.BOUNCE && m != Moves.RECOIL) {
                adaptive = false;
            }
            // The guard rises from a flinch only once the flinch has run 2 ticks without hitstop.
            // In phase one that means the third hit with less than 80 ticks between hits.
            if ((m == Moves.FLINCH || m == Moves.FLINCH_HEAVY) && turnHits >= patience() && self.tick >= 2 && self.hitstop == 0) {
                raiseGuard(target);
                return;
            }
            // An adaptive chain branches only from a finished attack: past its hit frames,
            // cancellable, without hitstop and under 7 links. The director then picks the
            // follow-up at once.
            if (adaptive && self.hitstop == 0 && m.kind == Move.Kind.ATTACK && !m.stance()
                    && m.cancellable(self.tick) && self.tick > m.hitTo && adaptiveLinks < 7) {
                decideMaster(target, dist, true);
                return;
            }
            // The next link only starts once the current attack can be cancelled.
            if (m.kind == Move.Kind.ATTACK && !queue.isEmpty()
                    && (m.stance() || m.cancellable(self.tick))) advance(target, pc, dist);
            return;
        }

        // Idle, the boss turns up to 30 degrees per tick toward the target.
        turnToward(target, 30.0f);
        if (offerCounterParry(target, pc, dist)) return;
        // An idle tick in an adaptive chain tries one more director link. When that fails or the
        // cap of 7 is reached, the chain ends with a short wait of 3 or 6 ticks.
        if (adaptive) {
            if (adaptiveLinks < 7 && decideMaster(target, dist, true)) return;
            adaptive = false;
            adaptiveLinks = 0;
            wait = second() ? 3 : 6;
        }
        // A queued string waits on swing reads first, so a counter or slip can cut in between
        // links.
        if (!queue.isEmpty()) {
            if (readSwing(target, pc, dist)) return;
            advance(target, pc, dist);
            return;
        }
        // The string has run out. Recovery is 12 to 18 ticks in phase two and 14 to 20 in phase
        // one, since nextInt(7) gives 0 to 6, followed by a short wait.
        if (inString) {
            inString = false;
            recover = second() ? 12 + random.nextInt(7) : 14 + random.nextInt(7);
            wait = second() ? 2 : 4;
        }
        if (turnHits >= patience()) { raiseGuard(target); return; }
        // Swings are read only when not recovering. Phase-one opportunities are offered even
        // during recovery, but then only the punish applies.
        if (recover == 0 && readSwing(target, pc, dist)) return;
        if (!second() && opportunities(target, pc, dist, recover > 0)) return;
        // checkStuck may start a warp charge, which then owns the tick.
        checkStuck(target, dist);
        if (warpCharge >= 0) return;
        if (recover > 0) { recover--; breathe(target, dist); return; }
        if (wait > 0) { wait--; footwork(target, dist); return; }
        // Baiting ends with the next decision, so its higher read chance lasts only through the
        // bait wait.
        baiting = false;
        decide(target, dist);
    }

    /** Drops every plan and every running assault. */
    void interrupt() {
        // When called on behalf of the repertoire, its pattern is kept.
        if (!patternDispatch) repertoire.cancel("interrupted");
        // A queued repertoire answer is dropped as well, and the guard counters and string state
        // stay cleared.
        repertoireAnswerTarget = null;
        pursuitDraw = false;
        adaptive = false;
        adaptiveLinks = 0;
        // A held blade is released back to its owner before the assaults stop.
        releaseCatch();
        pearlAssault.interrupt();
        riftAssault.interrupt();
        bladeStorm.interrupt();
        animeAssault.interrupt();
        art.interrupt();
        master.cancel();
        fateArt.interrupt();
        pursuit.interrupt();
        clearCounter();
        endString();
        inString = false;
        warpCharge = -1;
        stopMoving();
    }

    void resetForPhase() {
        // Clears the director, cooldowns, hit counts and swing reads, and starts the new phase
        // with a 20-tick pause. Running strings and assaults are left to interrupt().
        director.reset();
        adaptive = false;
        adaptiveLinks = 0;
        repertoireAnswerTarget = null;
        cooldowns.clear();
        wait = 20;
        recover = 0;
        turnHits = 0;
        shieldSeen = 0;
        lastRead = false;
        read = Read.NONE;
    }

    void onHurt(ServerPlayer attacker) {
        // Hits less than 80 ticks apart extend the run; a longer gap restarts it at 1.
        long now = level().getGameTime();
        turnHits = now - lastHurt < 80 ? turnHits + 1 : 1;
        lastHurt = now;
    }

    /**
     * True when Herobrine keeps pressing through the given move: a running
     * assault decides for itself, otherwise only light moves of an active
     * string or adaptive chain press on.
     */
    boolean pressesOn(Move move) {
        // A running storm, rift or pearl assault decides first, in that order.
        if (bladeStorm.active()) return bladeStorm.pressesOn(move);
        if (riftAssault.active()) return riftAssault.pressesOn(move);
        if (pearlAssault.active()) return pearlAssault.pressesOn(move);
        Combatant self = CombatEngine.get(boss);
        // Without an assault, only the move currently running that is not heavy presses on, either
        // in an adaptive chain under 7 links or in a string with links still queued.
        if (adaptive && adaptiveLinks < 7 && !move.heavy && self.move == move) return true;
        return inString && !queue.isEmpty() && !move.heavy && self.move == move;
    }

    /** Reacts to the outcome of a combat exchange. */
    void onExchange(Combatant.Outcome outcome, LivingEntity other, Move move) {
        // An enabled weapon master takes every outcome. Below it, pursuit, fate, anime, art and
        // storm swallow outcomes, while rift and pearl handle their own.
        if (master.enabled()) {
            master.onExchange(outcome, other, move);
            return;
        }
        if (pursuit.active()) return;
        if (fateArt.active()) return;
        if (animeAssault.active()) return;
        if (art.active()) return;
        if (bladeStorm.active()) return;
        if (riftAssault.active()) {
            riftAssault.onExchange(outcome);
            return;
        }
        if (pearlAssault.active()) {
            pearlAssault.onExchange(outcome);
            return;
        }
        switch (outcome) {
            case PARRIED -> {
                // A return parry needs an armed counter against the same player within the 28-tick
                // window set on the deflect.
                boolean returnParry = counterArmed
                        && other.getUUID().equals(counterPartner)
                        && level().getGameTime() <= counterUntil;
                if (returnParry) {
                    counterParries++;
                    // Records the partner's entity id in the boss's hitIds set.
                    CombatEngine.get(boss).hitIds.add(other.getId());
                }
                counterArmed = false;
                counterPending = false;
                endString();
                // In phase two with a weapon, the repertoire answers the parry. Otherwise a fixed
                // string does: one heavy after a return parry, or a two-hit answer.
                boolean variedAnswer = other instanceof ServerPlayer player
                        && queueRepertoireAnswer(player);
                if (!variedAnswer) {
                    if (returnParry) {
                        begin("counter_answer", link(second() ? HerobrineMoves.CUT_3 : HerobrineMoves.OVERHEAD));
                    } else if (second()) {
                        begin("answer", link(HerobrineMoves.CUT_2), link(HerobrineMoves.CUT_3));
                    } else {
                        begin("answer", link(HerobrineMoves.HOOK), link(HerobrineMoves.KICK));
                    }
                }
                turnHits = 0;
            }
            case BLOCKED -> shieldSeen++;
            case DEFLECTED -> {
                repertoireAnswerTarget = null;
                // The first deflect landing during a bounce opens the counter-parry window. A
                // deflect outside a bounce instead drops the counter and string and gives a short
                // wait of 4 or 8 ticks.
                if (CombatEngine.get(boss).move == Moves.BOUNCE && !counterUsed && other instanceof ServerPlayer player) {
                    counterUsed = true;
                    counterPending = true;
                    counterArmed = false;
                    counterPartner = player.getUUID();
                    counterUntil = level().getGameTime() + 28L;
                } else if (CombatEngine.get(boss).move != Moves.BOUNCE) {
                    clearCounter();
                    endString();
                    inString = false;
                    recover = 0;
                    wait = second() ? 4 : 8;
                }
            }
            case MIKIRI -> {
                // Mikiri drops all plans and answers after a flat 6-tick wait with no recovery.
                repertoireAnswerTarget = null;
                clearCounter();
                endString();
                inString = false;
                recover = 0;
                wait = 6;
            }
            default -> {}
        }
    }

    /** Forces one move against the target. */
    boolean force(Move move, ServerPlayer target) {
        // Always reports success after starting the move, even outside range.
        interrupt();
        boss.setTarget(target);
        turnToward(target, 180.0f);
        start(move, target);
        return true;
    }

    /**
     * Each move becomes a link with no delay, under the string name "forced".
     */
    boolean forceString(ServerPlayer target, Move... moves) {
        interrupt();
        boss.setTarget(target);
        turnToward(target, 180.0f);
        Link[] links = new Link[moves.length];
        for (int i = 0; i < moves.length; i++) links[i] = link(moves[i]);
        begin("forced", links);
        return true;
    }

    public boolean forcePearlAssault(ServerPlayer target) {
        // Needs exactly phase 2, a live and unstaggered boss that is not awakening, and a valid
        // opponent in the same level. Nothing is interrupted when any of these fails.
        if (boss.getPhase() != 2 || !boss.isAlive() || !AscendantHerobrine.validOpponent(target)
                || target.level() != boss.level()
                || boss.isAwakening() || boss.isStaggered()) return false;
        interrupt();
        // The boss's current move is stopped so the assault starts from a clean combat state.
        CombatEngine.stop(boss);
        boolean started = pearlAssault.start(target);
        if (started) {
            // The 360-tick cooldown and the repertoire record are set only when the assault
            // actually started.
            cooldowns.put("pearl_assault", 360);
            repertoire.recordAction("pearl");
        }
        return started;
    }

    public boolean isPearlAssaultActive() { return pearlAssault.active(); }

    /**
     * True when the given pattern id belongs to the pearl assault, the rift assault or the
     * pursuit.
     */
    boolean ownsAssault(UUID pattern) {
        return pearlAssault.owns(pattern) || riftAssault.owns(pattern) || pursuit.owns(pattern);
    }

    boolean ownsPursuit(UUID pattern) { return pursuit.owns(pattern); }

    public int getPearlCastCount() { return pearlAssault.casts(); }
    public int getPearlLaunchCount() { return pearlAssault.launched(); }
    public int getPearlWarpCount() { return pearlAssault.warps(); }
    public @Nullable ReturningBlade getCaughtBlade() { return caughtBlade; }
    public int getCatchCount() { return catches; }
    public int getCatchReleaseCount() { return catchReleases; }
    public int getCounterParryCount() { return counterParries; }

    void writePersistentEquipment(CompoundTag tag) {
        // Each controller writes into the same tag, so their keys must stay distinct.
        pearlAssault.writePersistentEquipment(tag);
        riftAssault.writePersistentEquipment(tag);
        bladeStorm.writePersistentEquipment(tag);
        animeAssault.writePersistentEquipment(tag);
        art.writePersistentEquipment(tag);
        fateArt.writePersistentEquipment(tag);
        pursuit.writePersistentEquipment(tag);
    }

    public boolean forceFateArt(ServerPlayer target, String style) {
        if (boss.getPhase() != 2 || !boss.isAlive() || !AscendantHerobrine.validOpponent(target)
                || target.level() != boss.level()
                || boss.isAwakening() || boss.isStaggered()) return false;
        interrupt();
        CombatEngine.stop(boss);
        boolean started = fateArt.start(target, style);
        if (started) {
            // Fate arts share the "rift_sword" cooldown, 140 ticks here, with the rift and anime
            // assaults.
            cooldowns.put("rift_sword", 140);
            repertoire.recordAction(style);
        }
        return started;
    }

    boolean fateHurt(DamageSource source, float amount) { return fateArt.onHurt(source, amount); }
    boolean isFateArtActive() { return fateArt.active(); }
    String getFateStyle() { return fateArt.style(); }
    int getFateAge() { return fateArt.age(); }
    int getFateLayers() { return fateArt.layers(); }
    int getFatePulses() { return fateArt.pulses(); }
    int getFateBlocks() { return fateArt.blockedProjectiles(); }

    public boolean forceAnimeAssault(ServerPlayer target, String style) {
        if (boss.getPhase() != 2 || !boss.isAlive() || !AscendantHerobrine.validOpponent(target)
                || target.level() != boss.level()
                || boss.isAwakening() || boss.isStaggered()) return false;
        interrupt();
        CombatEngine.stop(boss);
        boolean started = animeAssault.start(target, style);
        if (started) {
            // Each anime style has its own 180-tick cooldown.
            cooldowns.put("anime_" + style, 180);
            // Keeps the rift sword briefly unavailable after an anime assault.
            cooldowns.put("rift_sword", 24);
            repertoire.recordAction(style);
        }
        return started;
    }

    public boolean isAnimeAssaultActive() { return animeAssault.active(); }

    public boolean forceArt(LivingEntity target, String id) {
        // No phase requirement, and the target may be any living entity. An unknown id fails
        // before anything is interrupted.
        Arts.Art requested = Arts.get(id);
        if (requested == null || !boss.isAlive() || !AscendantHerobrine.validOpponent(target)
                || target.level() != boss.level()
                || boss.isAwakening() || boss.isStaggered()) return false;
        interrupt();
        CombatEngine.stop(boss);
        return art.start(target, requested);
    }

    public boolean isArtActive() { return art.active(); }
    /**
     * Names the running controllers, separated by spaces in a fixed order; an empty string when
     * none runs.
     */
    String owners() {
        StringBuilder builder = new StringBuilder();
        if (repertoire.active()) builder.append("repertoire ");
        if (pursuit.active()) builder.append("pursuit ");
        if (animeAssault.active()) builder.append("anime ");
        if (pearlAssault.active()) builder.append("pearl ");
        if (riftAssault.active()) builder.append("rift ");
        if (bladeStorm.active()) builder.append("storm ");
        if (fateArt.active()) builder.append("fate ");
        if (art.active()) builder.append("art ");
        return builder.toString().trim();
    }
    String artRefusal() { return art.refusal(); }
    /**
     * Unlike forceArt, the target may be null and is not checked for validity or level.
     */
    boolean startArt(@Nullable LivingEntity target, Arts.Art requested) {
        if (!boss.isAlive() || boss.isAwakening() || boss.isStaggered()) return false;
        interrupt();
        CombatEngine.stop(boss);
        return art.start(target, requested);
    }
    @Nullable Arts.Art currentArt() { return art.current(); }
    WeaponMaster master() { return master; }
    /**
     * Lets the art and weapon master act after the combat engine's tick.
     */
    void afterCombatTick() {
        art.afterCombatTick();
        master.afterTick();
    }
    /**
     * Reports 0 once 80 ticks pass without a hurt, even before tick() clears the field.
     */
    int turnHits() { return lastHurt == Long.MIN_VALUE || level().getGameTime() - lastHurt > 80 ? 0 : turnHits; }
    void clearTurnHits() { turnHits = 0; }
    /**
     * Never hurt reads as -1000000 rather than Long.MIN_VALUE, so game time minus this value
     * cannot overflow.
     */
    long lastHurtAt() { return lastHurt == Long.MIN_VALUE ? -1_000_000L : lastHurt; }
    public String getArtId() { return art.id(); }
    public String getAnimeStyle() { return animeAssault.style(); }
    public int getAnimeTransitions() { return animeAssault.transitions(); }

    public boolean forceBladeStorm(ServerPlayer target, String formation) {
        if (boss.getPhase() != 2 || !boss.isAlive() || !AscendantHerobrine.validOpponent(target)
                || target.level() != boss.level()
                || boss.isAwakening() || boss.isStaggered()) return false;
        // compact is read before interrupt() and is true only when a pattern dispatched this call
        // while the repertoire runs naturally.
        boolean compact = patternDispatch && repertoire.naturalActive();
        interrupt();
        CombatEngine.stop(boss);
        boolean started = bladeStorm.start(target, formation, compact);
        if (started) {
            cooldowns.put("blade_storm", 240);
            repertoire.recordAction(formation);
        }
        return started;
    }

    boolean ownsBladeStorm(UUID pattern) { return bladeStorm.owns(pattern); }

    boolean strikeWithArsenal(ArsenalBlade blade, ServerPlayer target) {
        return bladeStorm.strike(blade, target);
    }

    public boolean isBladeStormActive() { return bladeStorm.active(); }
    public String getBladeStormStage() { return bladeStorm.stage(); }
    public int getBladeStormCount() { return bladeStorm.count(); }
    public int getBladeStormHitCount() { return bladeStorm.hitCount(); }
    public int getBladeStormLaunchCount() { return bladeStorm.launchCount(); }
    public int getBladeStormRecallCount() { return bladeStorm.recallCount(); }
    public int getBladeStormPlantedCount() { return bladeStorm.plantedCount(); }
    public int getBladeStormCatchCount() { return bladeStorm.catchCount(); }
    public int getBladeStormWarpCount() { return bladeStorm.warpCount(); }
    public List<UUID> getBladeStormBladeIds() { return bladeStorm.ids(); }

    /** Master-director body choice for an actual arsenal strike. */
    @Nullable Move arsenalBodyMove(ServerPlayer target, boolean held) {
        // The director chooses with the arsenal flag set. A SLIP becomes a step move with an
        // 18-tick step cooldown instead of a mapped move.
        MasterCombatDirector.Decision choice = director.choose(masterContext(target, true, held, true));
        Move selected = masterMove(choice.action(), held);
        if (choice.action() == MasterCombatDirector.Action.SLIP) {
            Combatant self = CombatEngine.get(boss);
            self.stepDir = choice.stepDirection();
            self.stepCooldown = 18;
            selected = Moves.step(choice.stepDirection());
        }
        // An attack the boss cannot reach, even with its startup approach, turns into walking in.
        // The method then returns null without committing the choice.
        if (selected != null && selected.kind == Move.Kind.ATTACK && !selected.stance()
                && horizontal(target) > reachOf(selected) + approachCapacity(selected)) {
            approachTechnique(target);
            return null;
        }
        // The choice is committed only when a move is returned; with no move the boss just
        // circles.
        if (selected != null) director.commit(choice, true);
        else footwork(target, horizontal(target));
        return selected;
    }

    /** The director that picks the master-style actions. */
    public MasterCombatDirector director() { return director; }

    public boolean forcePattern(ServerPlayer target, String id) {
        HerobrinePatternCatalog.Pattern selected = HerobrinePatternCatalog.byId(id);
        if (selected == null || !AscendantHerobrine.validOpponent(target)
                || target.level() != boss.level() || !boss.isAlive()
                || boss.isStaggered() || boss.isAwakening()) return false;
        interrupt();
        CombatEngine.stop(boss);
        boolean accepted = repertoire.start(target, selected);
        if (accepted) cooldowns.put("combat_program", 30);
        return accepted;
    }

    public boolean isPatternActive() { return repertoire.active(); }

    public boolean forcePursuit(ServerPlayer target, String style) {
        // Only the four named styles, and only in phase two or above.
        if (!List.of("sprint", "pearl", "hook", "draw").contains(style) || !second() || !boss.isAlive()
                || boss.isStaggered() || boss.isAwakening()
                || !AscendantHerobrine.validOpponent(target) || target.level() != boss.level()) return false;
        // The draw style needs the target within 4.25 blocks and in sight. It runs as an iai anime
        // assault, which itself needs exactly phase 2.
        if (style.equals("draw") && (boss.distanceTo(target) > 4.25 || !boss.hasLineOfSight(target))) return false;
        boolean started;
        if (style.equals("draw")) {
            started = forceAnimeAssault(target, "iai");
            pursuitDraw = started;
        } else {
            interrupt();
            CombatEngine.stop(boss);
            started = pursuit.start(target, style);
            if (started) repertoire.recordAction("pursuit-" + style);
        }
        if (started) {
            lastPursuit = style;
            pursuitUses.merge(style, 1, Integer::sum);
            recentPursuits.addLast(style);
            while (recentPursuits.size() > 3) recentPursuits.removeFirst();
            // Any pursuit blocks the next for 24 ticks. The style itself then rests 65 ticks for
            // sprint, 100 for draw, and 140 for pearl or hook.
            cooldowns.put("pursuit", 24);
            cooldowns.put("pursuit_" + style, style.equals("sprint") ? 65
                    : style.equals("draw") ? 100 : 140);
        }
        return started;
    }

    public boolean isPursuitActive() {
        return pursuit.active() || (pursuitDraw && animeAssault.active());
    }
    public String getPursuitStyle() { return lastPursuit; }
    public String getPursuitStage() {
        return pursuit.active() ? pursuit.stage() : pursuitDraw && animeAssault.active() ? "DRAW" : "IDLE";
    }
    /**
     * Total pursuit starts over all styles, so draw starts count too.
     */
    public int getPursuitStarts() { return pursuitUses.values().stream().mapToInt(Integer::intValue).sum(); }
    public Map<String, Integer> getPursuitUses() { return Map.copyOf(pursuitUses); }
    public int getPursuitPearlCasts() { return pursuit.pearlCasts(); }
    public int getPursuitWarps() { return pursuit.warps(); }
    public int getPursuitHookCasts() { return pursuit.hookCasts(); }
    public int getPursuitHookHits() { return pursuit.hookHits(); }
    public int getPursuitPullTicks() { return pursuit.pullTicks(); }
    public int getPursuitSprints() { return pursuit.sprints(); }

    /**
     * Picks a pursuit style by distance, line of sight, the target's retreat
     * and how often each style was used recently, then starts it.
     */
    boolean tryNaturalPursuit(ServerPlayer target, boolean preservePattern) {
        // Natural pursuits need the repertoire, the pursuit cooldown ready, no running child
        // controller, and a grounded, acting boss.
        if (!boss.usesPatternRepertoire() || !ready("pursuit") || patternChildActive() || !boss.onGround()
                || boss.isStaggered() || boss.isAwakening()) return false;
        Combatant self = CombatEngine.get(boss);
        Combatant player = CombatEngine.get(target);
        long now = level().getGameTime();
        // No pursuit while the boss reacts or is in hitstop, or while the player holds a riposte
        // aimed at the boss.
        if (self.reacting() || self.hitstop > 0
                || player.riposteTarget == boss.getId() && (player.riposte || player.riposteUntil >= now)) return false;
        double distance = boss.distanceTo(target);
        if (distance < 2.8 || distance > 24.0) return false;
        // Unit vector from boss to target in the horizontal plane. retreat is the target's speed
        // along it, positive when moving away.
        Vec3 away = target.position().subtract(boss.position()).multiply(1.0, 0.0, 1.0).normalize();
        double retreat = target.getDeltaMovement().dot(away);
        boolean visible = boss.hasLineOfSight(target);
        String selected = null;
        double highest = -Double.MAX_VALUE;
        // Styles other than sprint need line of sight. Pearl needs 4.5 to 20 blocks, hook needs 4
        // to 14 blocks and under 3 blocks of height, and draw needs 4.25 blocks or less with the
        // target not retreating.
        for (String style : List.of("sprint", "pearl", "hook", "draw")) {
            if (!ready("pursuit_" + style)) continue;
            if (!style.equals("sprint") && !visible) continue;
            if (style.equals("pearl") && (distance < 4.5 || distance > 20.0)) continue;
            if (style.equals("hook") && (distance < 4.0 || distance > 14.0
                    || Math.abs(target.getY() - boss.getY()) > 3.0)) continue;
            if (style.equals("draw") && (distance > 4.25 || retreat > 0.08)) continue;
            double score;
            score = switch (style) {
                // Base scores: sprint favours close range, pearl long range, and both pearl and
                // hook gain when the target retreats. Draw gains when the player is in recovery.
                case "sprint" -> distance <= 5.5 ? 28.0 : distance <= 10.0 ? 14.0 : 6.0;
                case "pearl" -> (distance >= 8.0 ? 34 : 18) + (retreat > 0.08 ? 6 : 0);
                case "hook" -> 26 + (retreat > 0.06 ? 8 : 0);
                default -> 28 + (player.inRecovery() ? 8 : 0);
            };
            int uses = pursuitUses.getOrDefault(style, 0);
            // Example at 9 blocks with retreat 0.1 and no past use: pearl 34+6+22 = 62, hook
            // 26+8+22 = 56, sprint 14+22 = 36, so pearl wins. Each past use costs 5, up to 20.
            score += uses == 0 ? 22.0 : -Math.min(20, uses * 5);
            // The newest entry in recentPursuits costs 40 and each older matching entry costs 20,
            // so the style just used is unlikely to repeat.
            int ago = 0;
            for (Iterator<String> seen = recentPursuits.descendingIterator(); seen.hasNext(); ago++)
                if (style.equals(seen.next())) score -= ago == 0 ? 40.0 : 20.0;
            // Adds a fixed tie-breaker of 0 to 1.6, since floorMod keeps the value in 0 to 16. It
            // differs per boss and shifts after every start.
            score += Math.floorMod(style.hashCode() ^ boss.getUUID().hashCode() ^ getPursuitStarts() * 31, 17) * 0.1;
            if (score > highest) {
                highest = score;
                selected = style;
            }
        }
        if (selected == null) return false;
        // The previous dispatch flag is restored in finally, even when the start throws.
        boolean previousDispatch = patternDispatch;
        patternDispatch = preservePattern;
        try {
            return forcePursuit(target, selected);
        } finally {
            patternDispatch = previousDispatch;
        }
    }
    public String getPatternId() { return repertoire.id(); }
    public int getPatternBeat() { return repertoire.beat(); }
    public int getPatternStarts() { return repertoire.starts(); }
    public int getPatternCompletions() { return repertoire.completions(); }
    public String getPatternEndReason() { return repertoire.endReason(); }
    public int getExecutedActionCount() { return repertoire.actionCount(); }
    public String getLastExecutedAction() { return repertoire.lastAction(); }
    public Map<String, Integer> getExecutedActions() { return repertoire.actionUsesSnapshot(); }
    public int getPatternEntryBeat() { return repertoire.entryBeat(); }
    /**
     * True while any controller the repertoire can start is running.
     */
    boolean patternChildActive() {
        return pursuit.active() || animeAssault.active() || art.active()
                || pearlAssault.active() || riftAssault.active()
                || bladeStorm.active() || fateArt.active();
    }

    boolean dispatchPatternAction(ServerPlayer target, String action) {
        // While set, interrupt() inside the force calls keeps the repertoire's pattern. Any name
        // not listed falls through to an anime style.
        patternDispatch = true;
        try {
            return switch (action) {
                case "pearl" -> forcePearlAssault(target);
                case "rift" -> forceRiftAssault(target);
                case "gate", "field", "ring", "fan", "converge" ->
                        forceBladeStorm(target, action);
                case "aegis", "rupture" -> forceFateArt(target, action);
                default -> forceAnimeAssault(target, action);
            };
        } finally {
            patternDispatch = false;
        }
    }

    void abortPattern(String reason) {
        // The repertoire is cancelled with the given reason, then everything else stops and the
        // 30-tick program cooldown and short wait follow.
        repertoire.cancel(reason);
        interrupt();
        CombatEngine.stop(boss);
        patternFinished();
    }

    void patternFinished() {
        cooldowns.put("combat_program", 30);
        wait = 3;
    }

    public boolean forceRiftAssault(ServerPlayer target) {
        if (boss.getPhase() != 2 || !boss.isAlive() || !AscendantHerobrine.validOpponent(target)
                || target.level() != boss.level()
                || boss.isAwakening() || boss.isStaggered()) return false;
        interrupt();
        CombatEngine.stop(boss);
        boolean started = riftAssault.start(target);
        if (started) {
            // A rift assault also keeps the pearl assault unavailable for 320 ticks.
            cooldowns.put("rift_sword", 260);
            cooldowns.put("pearl_assault", 320);
            repertoire.recordAction("rift");
        }
        return started;
    }

    public boolean isRiftAssaultActive() { return riftAssault.active(); }
    public String getRiftStage() { return riftAssault.stage(); }
    public int getRiftThrowCount() { return riftAssault.throwsCount(); }
    public int getRiftReturnThrowCount() { return riftAssault.returnThrows(); }
    public int getRiftCatchCount() { return riftAssault.catches(); }
    public int getRiftWarpCount() { return riftAssault.warps(); }
    public @Nullable Vec3 getRiftOrigin() { return riftAssault.origin(); }

    boolean tryCatch(ReturningBlade blade) {
        // A catch is refused while another catch or any assault runs, before the 90-tick catch
        // cooldown is over, or when the blade refuses this boss.
        if (!blade.canBeCaughtBy(boss) || catching || pursuit.active() || pearlAssault.active()
                || riftAssault.active() || bladeStorm.active() || animeAssault.active()
                || fateArt.active()
                || boss.isAwakening() || boss.isStaggered()
                || !ready("catch") || !boss.isAlive()) return false;
        Combatant self = CombatEngine.get(boss);
        // During a move, only an attack can be broken off for a catch: a stance, or a strike at
        // least 3 ticks past its hit frames.
        if (self.move != null && (self.move.kind != Move.Kind.ATTACK
                || !self.move.stance() && self.tick < self.move.hitTo + 3)) return false;
        if (!(level().getEntity(blade.getOwnerUUID()) instanceof ServerPlayer owner)
                || !AscendantHerobrine.validOpponent(owner) || owner.level() != boss.level()) return false;
        Combatant attacker = CombatEngine.get(owner);
        // Refused while the thrower's riposte against the boss is still open.
        if (attacker.riposteTarget == boss.getId() && attacker.riposteUntil >= level().getGameTime()) return false;
        // A blade coming from behind is refused (facing dot below -0.15). A blade within 0.1
        // blocks horizontally skips the facing test, since its direction is not meaningful.
        Vec3 incoming = blade.position().subtract(boss.position());
        if (incoming.horizontalDistanceSqr() > 1.0E-2
                && boss.getLookAngle().dot(incoming.normalize()) < -0.15) return false;
        interrupt();
        boss.setTarget(owner);
        turnToward(owner, 75.0f);
        // The CATCH move starts before catchBy. Success is judged by whether the blade ends up
        // held.
        CombatEngine.start(boss, HerobrineMoves.CATCH, 0);
        blade.catchBy(boss);
        if (!blade.isHeld()) return false;
        caughtBlade = blade;
        catchTarget = owner.getUUID();
        catching = true;
        catches++;
        cooldowns.put("catch", 90);
        level().playSound(null, boss.blockPosition(), SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.HOSTILE, 0.6f, 1.5f);
        return true;
    }

    /**
     * Owns the tick while the catch runs. When the target is gone or the CATCH move has ended, it
     * releases the blade, adds at least 12 recovery ticks, and lets the rest of the tick run.
     */
    private boolean tickCatch() {
        if (!catching) return false;
        Combatant self = CombatEngine.get(boss);
        if (catchTarget == null || !(level().getEntity(catchTarget) instanceof ServerPlayer target)
                || !AscendantHerobrine.validOpponent(target) || target.level() != boss.level()
                || self.move != HerobrineMoves.CATCH) {
            releaseCatch();
            recover = Math.max(recover, 12);
            return false;
        }
        stopMoving();
        // A blade removed or let go during the hold ends the catch but keeps the tick.
        if (caughtBlade != null && (caughtBlade.isRemoved() || !caughtBlade.isHeld())) {
            releaseCatch();
            return true;
        }
        // The throw happens on CATCH tick 10 or later without hitstop, aimed from the hand at the
        // target's box center. With no line of sight or a near-zero direction, the blade goes back
        // to its owner instead.
        if (caughtBlade != null && self.tick >= 10 && self.hitstop == 0) {
            Vec3 from = ReturningBlade.handPosition(boss, 0.0f);
            Vec3 direction = target.getBoundingBox().getCenter().subtract(from);
            if (direction.lengthSqr() < 1.0E-2 || !boss.hasLineOfSight(target))
                caughtBlade.releaseToOwner();
            else {
                caughtBlade.throwBack(boss, direction);
                catchReleases++;
                level().playSound(null, boss.blockPosition(), SoundEvents.TRIDENT_THROW.value(),
                        SoundSource.HOSTILE, 0.8f, 1.25f);
            }
            // After the throw, catching stays true until the CATCH move ends, so the boss keeps
            // standing still.
            caughtBlade = null;
        }
        return true;
    }

    private void releaseCatch() {
        // The blade goes back to its owner only if it still exists; the catch state is reset
        // either way.
        if (caughtBlade != null && !caughtBlade.isRemoved()) caughtBlade.releaseToOwner();
        caughtBlade = null;
        catchTarget = null;
        catching = false;
    }

    private void clearCounter() {
        // Clearing counterUsed lets a later bounce open a new counter window.
        counterUsed = false;
        counterArmed = false;
        counterPending = false;
        counterPartner = null;
        counterUntil = 0L;
    }

    private boolean offerCounterParry(ServerPlayer target, Combatant player, double dist) {
        if (!counterPending) return false;
        // The window closes for good past counterUntil, against another player, or beyond 3.4
        // blocks.
        if (level().getGameTime() > counterUntil || !target.getUUID().equals(counterPartner) || dist > 3.4) {
            counterPending = false;
            return false;
        }
        // A riposte the player holds on the boss also closes the window.
        if (player.riposteTarget == boss.getId() && player.riposteUntil >= level().getGameTime()) {
            counterPending = false;
            return false;
        }
        // Outside the player's startup, the boss keeps holding only until 10 ticks before the
        // window ends, then lets normal play resume.
        if (!player.attacking() || player.move.stance() || player.tick > player.move.hitFrom) {
            return level().getGameTime() < counterUntil - 10L;
        }
        Move answer = counterMove();
        int remaining = player.move.hitFrom - player.tick;
        // The counter starts when the player's hit is at most the midpoint of the counter's
        // perfect window away. For a window of 2 to 5 that midpoint is 3 under integer division.
        if (remaining <= (answer.perfectFrom + answer.perfectTo) / 2) {
            counterPending = false;
            counterArmed = true;
            endString();
            start(answer, target);
            // In phase two with a weapon, the repertoire may replace what follows the counter.
            queueRepertoireAnswer(target);
        }
        return true;
    }

    // --- String plumbing --------------------------------------------------

    private static Link link(Move m) { return new Link(m, 0); }
    private static Link link(Move m, int delay) { return new Link(m, delay); }

    private void begin(String name, Link... links) {
        // Starting any string ends an adaptive chain. The counter window survives only for
        // "counter_answer", so an armed return parry still counts.
        adaptive = false;
        adaptiveLinks = 0;
        if (!name.equals("counter_answer")) clearCounter();
        queue.clear();
        linkWait = -1;
        for (Link l : links) queue.add(l);
        inString = true;
        opened = false;
        closing = 0;
        recover = 0;
        lastString = name;
    }

    /**
     * Only the queue and link delay are dropped. Callers decide whether inString also ends, which
     * decides whether recovery follows.
     */
    private void endString() { queue.clear(); linkWait = -1; }

    // --- Link timing -------------------------------------------------------

    private void advance(ServerPlayer target, Combatant pc, double dist) {
        Link next = queue.peekFirst();
        if (next == null) return;
        // Before the first link, the boss walks in for up to 40 ticks. When close, level and in
        // sight it strafes forward instead of pathing, which avoids navigation around a target
        // that is nearly in reach.
        if (dist > reachOf(next.move) + approachCapacity(next.move)) {
            if (!opened && ++closing <= 40) {
                if (dist < 3.0 && Math.abs(target.getY() - boss.getY()) < 0.6
                        && boss.hasLineOfSight(target)) {
                    boss.getNavigation().stop();
                    boss.getMoveControl().strafe(0.65f, 0.0f);
                } else boss.getNavigation().moveTo(target, 1.25D);
                return;
            }
            // The gap did not close in time, or the string already opened:
            // drop the remaining links.
            endString();
            // A string that never opened ends without recovery. One that already opened keeps
            // inString, so tick() applies the end-of-string recovery.
            if (!opened) inString = false;
            return;
        }
        // Wait out the link delay, then hold while the player's reaction
        // would leave him no answer window before our next hit.
        if (linkWait < 0) linkWait = next.delay;
        if (linkWait > 0) { linkWait--; return; }
        // busy is the ticks left in the player's reaction, including hitstop. Example: reaction
        // length 12 at tick 4 with hitstop 2 gives busy 10; in phase one 10+5 = 15 exceeds a next
        // hitFrom of 9, so the link waits until busy drops to 4.
        int busy = pc.reacting() ? pc.move.length - pc.tick + pc.hitstop : 0;
        if (busy > 0 && next.move.hitFrom >= 0 && busy + answer() > next.move.hitFrom) return;
        queue.pollFirst();
        linkWait = -1;
        // From here a lost gap ends the string with recovery instead of silently.
        opened = true;
        start(next.move, target);
    }

    private void raiseGuard(ServerPlayer target) {
        // The guard resets the hit run and string, then starts the phase's guard stance.
        turnHits = 0;
        recover = 0;
        endString();
        inString = false;
        Move stance = second() ? HerobrineMoves.S_GUARD : HerobrineMoves.GUARD;
        start(stance, target);
        // Phase two may replace what follows the guard with a repertoire answer. wait 0 lets the
        // next decision come as soon as the guard ends.
        queueRepertoireAnswer(target);
        wait = 0;
        level().playSound(null, boss.getX(), boss.getY() + 1.0, boss.getZ(),
                SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.HOSTILE, 0.9f,
                second() ? 1.2f : 0.9f);
    }

    // --- Reading the player -------------------------------------------------
    // Once per player swing, decide whether to counter it, sidestep it or
    // let it come.

    private boolean readSwing(ServerPlayer target, Combatant pc, double dist) {
        long now = level().getGameTime();
        // Only non-stance attacks still before their hit frames and within 3.9 blocks are read.
        if (pc.attacking() && !pc.move.stance() && pc.tick <= pc.move.hitFrom && dist < 3.9) {
            // now minus the player's move tick is the same on every tick of one swing, so it
            // identifies the swing.
            long swing = now - pc.tick;
            if (swing != readSwingStart) {
                readSwingStart = swing;
                read = chooseRead();
                Move c = counterMove();
                // Jitter is -1 to 1 in phase two and -2 to 2 in phase one, and the aim is clamped
                // to 0 through the counter's defendTo.
                int jitter = second() ? random.nextInt(3) - 1 : random.nextInt(5) - 2;
                counterAim = Mth.clamp((c.perfectFrom + c.perfectTo) / 2 + jitter, 0, c.defendTo);
            }
            int remaining = pc.move.hitFrom - pc.tick;
            // A COUNTER read claims every tick of the swing, and the counter starts once the hit
            // is counterAim ticks or fewer away.
            if (read == Read.COUNTER) {
                if (remaining <= counterAim) {
                    endString();
                    start(counterMove(), target);
                    queueRepertoireAnswer(target);
                }
                return true;
            }
            if (read == Read.SLIP) {
                // A SLIP read steps in direction 2 or 3 when the hit is 3 ticks away. A step
                // cooldown can leave the boss standing, so the answer is queued only if a step
                // actually started.
                if (remaining <= 3) {
                    step(target, random.nextBoolean() ? 2 : 3);
                    if (CombatEngine.get(boss).stepping()) queueRepertoireAnswer(target);
                }
                return true;
            }
        }
        return false;
    }

    private boolean opportunities(ServerPlayer target, Combatant pc, double dist, boolean playersTurn) {
        // Punish a player stuck in recovery after his hit frames.
        if (pc.inRecovery() && pc.tick > pc.move.hitTo + 1 && pc.cancelDelay > 0
                && dist < 3.0 && ready("punish")) {
            cooldowns.put("punish", 40);
            if (second()) begin("punish", link(HerobrineMoves.CUT_2), link(HerobrineMoves.CUT_3));
            else begin("punish", link(HerobrineMoves.JAB), link(HerobrineMoves.HOOK));
            return true;
        }
        // The other opportunities wait while Herobrine is still recovering.
        if (playersTurn) return false;
        if (target.isBlocking() && dist < 3.4 && ready("shield")) {
            // Light taps against the shield before a kick and a heavy finisher.
            cooldowns.put("shield", 70);
            if (second()) begin("shield", link(HerobrineMoves.S_JAB), link(HerobrineMoves.CUT_Q),
                    link(HerobrineMoves.S_JAB), link(HerobrineMoves.S_KICK), link(HerobrineMoves.CUT_3, 2));
            else begin("shield", link(HerobrineMoves.TAP), link(HerobrineMoves.JAB),
                    link(HerobrineMoves.TAP), link(HerobrineMoves.KICK), link(HerobrineMoves.OVERHEAD, 2));
            return true;
        }
        // The rush cooldown is set only when the item in use is eaten or drunk.
        if (target.isUsingItem() && dist < 9.0 && ready("rush")) {
            UseAnim anim = target.getUseItem().getUseAnimation();
            if (anim == UseAnim.EAT || anim == UseAnim.DRINK) {
                cooldowns.put("rush", 60);
                if (second()) begin("rush", link(HerobrineMoves.THRUST), link(HerobrineMoves.CUT_2));
                else begin("rush", link(HerobrineMoves.DASH), link(HerobrineMoves.HOOK));
                return true;
            }
        }
        return false;
    }

    private Read chooseRead() {
        // Example in phase one without bait: none 0.75, counter 0.25 x 0.6 = 0.15, slip 0.10.
        // Baiting reads at 0.7 and always counters.
        if (lastRead) { lastRead = false; return Read.NONE; }
        float chance = baiting ? 0.7f : second() ? 0.35f : 0.25f;
        if (random.nextFloat() >= chance) return Read.NONE;
        lastRead = true;
        return (baiting || random.nextFloat() < 0.6f) ? Read.COUNTER : Read.SLIP;
    }

    private Move counterMove() { return second() ? HerobrineMoves.S_COUNTER : HerobrineMoves.COUNTER; }

    /**
     * In phase two, with a weapon in hand, hands the next answer to the
     * pattern repertoire instead of a fixed string.
     */
    private boolean queueRepertoireAnswer(ServerPlayer target) {
        // Clears the string and any adaptive chain, then opens an answer window that starts next
        // tick and lasts 100 ticks.
        if (!second() || !boss.usesPatternRepertoire() || boss.getMainHandItem().isEmpty()) return false;
        endString();
        inString = false;
        adaptive = false;
        adaptiveLinks = 0;
        recover = 0;
        repertoireAnswerTarget = target.getUUID();
        repertoireAnswerAfter = level().getGameTime() + 1L;
        repertoireAnswerUntil = level().getGameTime() + 100L;
        return true;
    }

    /** Starts the queued repertoire answer once Herobrine is free to act
     *  and the player's state leaves room for it. */
    private boolean tickRepertoireAnswer(ServerPlayer target, Combatant player, Combatant self) {
        // The answer is dropped for good when its conditions lapse or the boss is reacting.
        if (repertoireAnswerTarget == null) return false;
        long now = level().getGameTime();
        if (!second() || !boss.usesPatternRepertoire() || !target.getUUID().equals(repertoireAnswerTarget)
                || now > repertoireAnswerUntil || boss.getMainHandItem().isEmpty()) {
            repertoireAnswerTarget = null;
            return false;
        }
        if (self.reacting()) {
            repertoireAnswerTarget = null;
            return false;
        }
        // Waits without claiming the tick while the boss is in hitstop, in a move that cannot be
        // cancelled, or before the end of its own hit frames.
        if (self.hitstop > 0 || self.move != null && (!CombatEngine.cancellable(self)
                || self.move.kind == Move.Kind.ATTACK && !self.move.stance()
                        && self.tick <= self.move.hitTo)) return false;
        // Holds still and claims the tick while the player's riposte targets the boss, or during
        // the one-tick delay.
        if (player.riposteTarget == boss.getId() && (player.riposte || player.riposteUntil >= now)) {
            stopMoving();
            return true;
        }
        if (now < repertoireAnswerAfter) {
            stopMoving();
            return true;
        }
        // Off the ground or without sight, the answer waits but lets normal play run this tick.
        if (!boss.onGround() || !boss.hasLineOfSight(target)) return false;
        HerobrinePatternCatalog.Pattern selected = repertoire.choose(target);
        if (selected == null) {
            repertoireAnswerTarget = null;
            return false;
        }
        // Unlike advance(), hitstop counts as busy even when the player is not reacting. The
        // answer starts only when busy plus answer() fits inside the pattern's preparation time.
        int busy = player.reacting() ? player.move.length - player.tick + player.hitstop : player.hitstop;
        int preparation = repertoire.counterPreparationTicks(target, selected);
        if (busy > 0 && busy + answer() > preparation) {
            stopMoving();
            return true;
        }
        // interrupt() also clears repertoireAnswerTarget, so the answer is used up whether or not
        // the start succeeds.
        interrupt();
        CombatEngine.stop(boss);
        if (!repertoire.startCounterAnswer(target, selected)) return false;
        cooldowns.put("combat_program", 30);
        return true;
    }

    // --- Pacing and approach ----------------------------------------------

    private void decide(ServerPlayer target, double dist) {
        // Phase two hands every decision to the director. In phase one the range bands are: over
        // 4.6 blocks a dash inside 7.5, 2.9 to 4.6 a pull at 45%, and closer a bait or a brawl
        // string.
        if (second()) {
            decideMaster(target, dist, false);
            return;
        }
        if (dist > 4.6) {
            if (!second() && dist < 7.5 && ready("dash") && boss.hasLineOfSight(target)) {
                cooldowns.put("dash", 90);
                begin("dash", link(HerobrineMoves.DASH), link(HerobrineMoves.HOOK));
                return;
            }
            if (second() && dist < 6.2 && ready("thrust") && boss.hasLineOfSight(target)) {
                cooldowns.put("thrust", 70);
                begin("lunge", link(HerobrineMoves.THRUST), link(HerobrineMoves.CUT_2));
                return;
            }
            footwork(target, dist);
            return;
        }
        if (dist > 2.9) {
            if (!second() && ready("pull") && random.nextFloat() < 0.45f) {
                cooldowns.put("pull", 110);
                begin("pull", link(HerobrineMoves.PULL), link(HerobrineMoves.JAB),
                        link(HerobrineMoves.OVERHEAD, 4));
                return;
            }
            if (second() && ready("thrust") && random.nextFloat() < 0.35f) {
                cooldowns.put("thrust", 70);
                begin("lunge", link(HerobrineMoves.THRUST), link(HerobrineMoves.CUT_2));
                return;
            }
            footwork(target, dist);
            return;
        }
        // Close range: sometimes wait to bait a swing, otherwise open a string.
        if (!second() && ready("bait") && random.nextFloat() < 0.2f) {
            // A bait spends 10 to 19 ticks in footwork with the read chance raised to 0.7.
            cooldowns.put("bait", 140);
            baiting = true;
            lastRead = false;
            wait = 10 + random.nextInt(10);
            return;
        }
        if (second()) openSword();
        else openBrawl();
    }

    private MasterCombatDirector.Context masterContext(ServerPlayer target, boolean branch, boolean sword, boolean arsenal) {
        // The director sees distance, height gap, sight, phase, cooldown readiness of the big
        // assaults, the chain length and whether a step is allowed.
        return new MasterCombatDirector.Context(horizontal(target), target.getY() - boss.getY(),
                boss.hasLineOfSight(target), sword, second(), arsenal, ready("rift_sword"),
                ready("pearl_assault"), ready("blade_storm"), branch, adaptiveLinks,
                CombatEngine.get(boss).stepCooldown == 0);
    }

    private boolean decideMaster(ServerPlayer target, double distance, boolean branch) {
        boolean sword = second() && !boss.getMainHandItem().isEmpty();
        // With a sword, a target beyond 3.6 blocks is first offered to a natural pursuit, then to
        // a full repertoire pattern.
        if (sword && distance > 3.6 && tryNaturalPursuit(target, false)) return true;
        if (sword && boss.usesPatternRepertoire() && ready("combat_program")
                && !patternChildActive() && boss.onGround() && boss.hasLineOfSight(target)) {
            HerobrinePatternCatalog.Pattern selected = repertoire.choose(target);
            if (selected != null) {
                interrupt();
                CombatEngine.stop(boss);
                if (repertoire.start(target, selected, true)) {
                    cooldowns.put("combat_program", 30);
                    return true;
                }
            }
        }
        MasterCombatDirector.Decision choice = director.choose(
                masterContext(target, branch, sword, false),
                action -> {
                    // Anime actions whose style is on cooldown are filtered out of the director's
                    // choice.
                    String style = action.animeStyle();
                    return style == null || ready("anime_" + style);
                });
        Combatant opponent = CombatEngine.get(target);
        // A COUNTER chosen too early, with the player's hit more than 3 ticks away, makes the boss
        // stand and wait.
        if (choice.action() == MasterCombatDirector.Action.COUNTER
                && opponent.inStartup() && opponent.move.hitFrom - opponent.tick > 3) {
            stopMoving();
            return true;
        }
        Move candidate = masterMove(choice.action(), sword);
        // Out of reach, the boss walks in and the chain ends. The tick still counts as decided, so
        // nothing is committed.
        if (candidate != null && !candidate.stance()
                && distance > reachOf(candidate) + approachCapacity(candidate)) {
            adaptive = false;
            adaptiveLinks = 0;
            approachTechnique(target);
            wait = 0;
            return true;
        }
        boolean started = switch (choice.action()) {
            case RIFT -> forceRiftAssault(target);
            case PEARL -> forcePearlAssault(target);
            case IAI, WATER, THREE, BATTOU, HINOKAMI, CLEAR_SKY, SUN_HALO, THUNDERCLAP,
                 SIXFOLD, WATER_WHEEL, FLOWING_DRAGON, DEAD_CALM, FLAME_TIGER,
                 RENGOKU, QUICKDRAW, ZIGZAG, CROSSCUT, NEEDLE, WHEELBACK,
                 RISING_SPIRAL, FALLING_STAR, FLOWING_COUNTER ->
                    forceAnimeAssault(target, choice.action().animeStyle());
            // The lower-cased action name is used as the fate style, giving "aegis" or "rupture".
            case AEGIS, RUPTURE -> forceFateArt(target, choice.action().name().toLowerCase(Locale.ROOT));
            case RING, FAN, CONVERGE, GATE, FIELD ->
                    forceBladeStorm(target, choice.action().name().toLowerCase(Locale.ROOT));
            case SLIP -> {
                // A step blocked by its cooldown counts as a failed start.
                if (CombatEngine.get(boss).stepCooldown > 0) yield false;
                step(target, choice.stepDirection());
                adaptive = true;
                adaptiveLinks++;
                queueRepertoireAnswer(target);
                yield true;
            }
            // ADVANCE starts nothing and falls through to footwork below.
            case ADVANCE -> false;
            default -> {
                Move move = masterMove(choice.action(), sword);
                if (move == null) yield false;
                start(move, target);
                adaptive = true;
                // A branch extends the chain count, while a fresh decision starts it at 1.
                adaptiveLinks = branch ? adaptiveLinks + 1 : 1;
                if (move == HerobrineMoves.S_COUNTER) queueRepertoireAnswer(target);
                yield true;
            }
        };
        if (started) {
            director.commit(choice, branch);
            return true;
        }
        // A failed assault start blocks its whole family for 30 ticks, so the director does not
        // pick it again at once.
        switch (choice.action()) {
            case IAI, WATER, THREE, BATTOU, HINOKAMI, CLEAR_SKY, SUN_HALO, THUNDERCLAP,
                 SIXFOLD, WATER_WHEEL, FLOWING_DRAGON, DEAD_CALM, FLAME_TIGER,
                 RENGOKU, QUICKDRAW, ZIGZAG, CROSSCUT, NEEDLE, WHEELBACK,
                 RISING_SPIRAL, FALLING_STAR, FLOWING_COUNTER, RIFT, AEGIS, RUPTURE ->
                    cooldowns.put("rift_sword", 30);
            case PEARL -> cooldowns.put("pearl_assault", 30);
            case RING, FAN, CONVERGE, GATE, FIELD -> cooldowns.put("blade_storm", 30);
            default -> {}
        }
        adaptive = false;
        adaptiveLinks = 0;
        footwork(target, distance);
        wait = 2;
        return false;
    }

    private @Nullable Move masterMove(MasterCombatDirector.Action action, boolean sword) {
        // Without a weapon, COUNTER and HOOK fall back to JAB. Outside phase two, sword is false
        // and the brawl moves are used.
        return switch (action) {
            case CUT -> sword ? HerobrineMoves.CUT_1 : HerobrineMoves.JAB;
            case RETURN_CUT -> sword ? HerobrineMoves.CUT_2 : HerobrineMoves.HOOK;
            case HEAVY -> sword ? HerobrineMoves.CUT_3 : HerobrineMoves.OVERHEAD;
            case THRUST -> sword ? HerobrineMoves.THRUST : HerobrineMoves.DASH;
            case COUNTER -> boss.getMainHandItem().isEmpty() ? HerobrineMoves.JAB
                    : sword ? HerobrineMoves.S_COUNTER : HerobrineMoves.COUNTER;
            case DANCE -> HerobrineMoves.DANCE_OPEN;
            case RISE -> HerobrineMoves.DANCE_RISE;
            case CROSS -> HerobrineMoves.DANCE_CROSS;
            case FINISH -> HerobrineMoves.DANCE_FINISH;
            case JAB -> sword ? HerobrineMoves.S_JAB : HerobrineMoves.JAB;
            case HOOK -> boss.getMainHandItem().isEmpty() ? HerobrineMoves.JAB
                    : sword ? HerobrineMoves.CUT_2 : HerobrineMoves.HOOK;
            case KICK -> sword ? HerobrineMoves.S_KICK : HerobrineMoves.KICK;
            case SWEEP -> HerobrineMoves.SWEEP;
            default -> null;
        };
    }

    private void approachTechnique(ServerPlayer target) {
        // Close, level and in sight, the boss strafes forward at 0.75 instead of pathing;
        // otherwise it paths at speed 1.3.
        if (horizontal(target) < 3.0 && boss.hasLineOfSight(target)
                && Math.abs(target.getY() - boss.getY()) < 0.6) {
            boss.getNavigation().stop();
            boss.getMoveControl().strafe(0.75f, 0.0f);
        } else boss.getNavigation().moveTo(target, 1.3D);
    }

    private void openBrawl() {
        // Each blocked exchange adds 0.4 to hook_kick, capped at 1.5; four blocks would give 1.6,
        // which is capped.
        float kick = Math.min(1.5f, shieldSeen * 0.4f);
        pick(
                new Option("jab_hook", 3.0f, link(HerobrineMoves.JAB), link(HerobrineMoves.HOOK)),
                new Option("pick_flow", 2.0f, link(HerobrineMoves.HOOK),
                        link(HerobrineMoves.PICK_RETURN), link(HerobrineMoves.KICK)),
                new Option("one_one_two", 2.0f, link(HerobrineMoves.JAB), link(HerobrineMoves.JAB, 3),
                        link(HerobrineMoves.HOOK)),
                new Option("hook_kick", 2.0f + kick, link(HerobrineMoves.HOOK), link(HerobrineMoves.KICK)),
                new Option("late_overhead", 1.5f, link(HerobrineMoves.JAB), link(HerobrineMoves.OVERHEAD, 6)),
                new Option("sweep", ready("sweep") ? 1.0f : 0.0f, link(HerobrineMoves.SWEEP),
                        link(HerobrineMoves.OVERHEAD, 2)),
                new Option("overhead", 1.0f, link(HerobrineMoves.OVERHEAD)));
        // The sweep cooldown is set only after pick() chose the sweep.
        if (lastString.equals("sweep")) cooldowns.put("sweep", 90);
    }

    private void openSword() {
        pick(
                new Option("three", 3.0f, link(HerobrineMoves.CUT_1), link(HerobrineMoves.CUT_2),
                        link(HerobrineMoves.CUT_3)),
                new Option("late_thrust", 2.0f, link(HerobrineMoves.CUT_1), link(HerobrineMoves.THRUST, 7)),
                new Option("mix", 2.0f, link(HerobrineMoves.S_JAB), link(HerobrineMoves.CUT_1),
                        link(HerobrineMoves.S_KICK)),
                new Option("sword_dance", ready("sword_dance") ? 1.5f : 0.0f,
                        link(HerobrineMoves.DANCE_OPEN), link(HerobrineMoves.DANCE_RISE),
                        link(HerobrineMoves.DANCE_CROSS), link(HerobrineMoves.DANCE_FINISH)),
                new Option("kick_heavy", 1.5f + Math.min(1.5f, shieldSeen * 0.4f),
                        link(HerobrineMoves.S_KICK), link(HerobrineMoves.CUT_3)),
                new Option("sweep", ready("sweep") ? 1.0f : 0.0f, link(HerobrineMoves.SWEEP),
                        link(HerobrineMoves.CUT_3, 2)));
        // The sword dance rests 200 ticks and the sword sweep 80 after being chosen.
        if (lastString.equals("sword_dance")) cooldowns.put("sword_dance", 200);
        if (lastString.equals("sweep")) cooldowns.put("sweep", 80);
    }

    private record Option(String name, float weight, Link... links) {}

    /**
     * Weighted choice that skips the option used last. Example with the last string "three" and
     * dance and sweep on cooldown: total is 2+2+1.5 = 5.5 plus the shield bonus. A draw of r = 3
     * passes late_thrust (r = 1) and picks mix (r = -1).
     */
    private void pick(Option... options) {
        float total = 0.0f;
        for (Option o : options) if (!o.name.equals(lastString)) total += o.weight;
        float r = random.nextFloat() * total;
        for (Option o : options) {
            if (o.name.equals(lastString) || o.weight <= 0.0f) continue;
            r -= o.weight;
            if (r <= 0.0f) {
                begin(o.name, o.links);
                return;
            }
        }
        // When no option is drawn, for instance when every remaining weight is zero, the first
        // option is used unless it was the last one, in which case the second is.
        Option fallback = options[0].name.equals(lastString) ? options[1] : options[0];
        begin(fallback.name, fallback.links);
    }

    // --- Movement ----------------------------------------------------------

    private static double reachOf(Move m) {
        // Fist and foot strikes reach 0.95 blocks; other strikers reach 1.75 x reach / 1.25, so a
        // reach of 1.25 gives 1.75. The move's forward steps are added on top.
        double base = switch (m.striker) {
            case FIST -> 0.95D;
            case FOOT -> 0.95D;
            default -> 1.75D * m.reach / 1.25D;
        };
        double lunge = 0.0D;
        for (float f : m.forward) lunge += f;
        return base + lunge;
    }

    /** How far a strike may close in during its startup: grows with the
     *  startup length and is capped at 1.2 blocks. */
    private static double approachCapacity(Move move) {
        // Example: hitFrom 6 gives 0.24 x 4 = 0.96 blocks, and hitFrom 7 or more reaches the 1.2
        // cap. Strikes with hitFrom of 2 or less cannot close in at all.
        return Math.min(1.2D, 0.24D * Math.max(0, move.hitFrom - 2));
    }

    private void start(Move move, ServerPlayer target) {
        stopMoving();
        turnToward(target, 50.0f);
        CombatEngine.start(boss, move, 0);
        // The strike itself covers the remaining gap, up to its approach capacity.
        if (!move.stance()) CombatEngine.get(boss).approach =
                (float) Mth.clamp(horizontal(target) - reachOf(move) + 0.3, 0.0D,
                        approachCapacity(move));
        // Every started move also resets the idle wait: 3 to 9 ticks in phase two, 8 to 17 in
        // phase one.
        wait = second() ? 3 + random.nextInt(7) : 8 + random.nextInt(10);
        // Slow attacks get an audible wind-up.
        if (move.kind == Move.Kind.ATTACK && move.hitFrom >= 8) {
            level().playSound(null, boss.getX(), boss.getY() + 1.0, boss.getZ(),
                    SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.HOSTILE,
                    0.55f, move.heavy ? 0.7f : 1.1f);
        }
    }

    private void step(ServerPlayer target, int dir) {
        Combatant self = CombatEngine.get(boss);
        // A step during its cooldown is silently skipped, which readSwing and decideMaster both
        // check.
        if (self.stepCooldown > 0) return;
        stopMoving();
        turnToward(target, 90.0f);
        self.stepDir = dir;
        self.stepCooldown = second() ? 18 : 26;
        CombatEngine.start(boss, Moves.step(dir), 0);
    }

    private void breathe(ServerPlayer target, double dist) {
        boss.getNavigation().stop();
        // While breathing, the boss backs off inside 1.6 blocks, closes in beyond 3.2, and drifts
        // slowly sideways.
        float forward = dist < 1.6 ? -0.3f : dist > 3.2 ? 0.3f : 0.0f;
        boss.getMoveControl().strafe(forward, strafeSign * 0.12f);
    }

    private void footwork(ServerPlayer target, double dist) {
        double preferred = second() ? 2.3D : 2.0D;
        // Beyond 3.4 blocks it paths, faster beyond 8. Each failed path adds to pathFailures,
        // which checkStuck reads.
        if (dist > 3.4) {
            boolean found = boss.getNavigation().moveTo(target, dist > 8.0 ? 1.35D : 1.1D);
            pathFailures = found ? 0 : pathFailures + 1;
            return;
        }
        boss.getNavigation().stop();
        // Every 20 to 44 ticks the circling direction flips with a 45% chance.
        if (strafeTicks <= 0) {
            strafeTicks = 20 + random.nextInt(25);
            if (random.nextFloat() < 0.45f) strafeSign = -strafeSign;
        }
        // Example in phase one, preferred 2.0: forward above 2.35 blocks, back below 1.4, and only
        // sideways in between.
        float forward = dist > preferred + 0.35 ? 0.45f : dist < preferred - 0.6 ? -0.5f : 0.0f;
        boss.getMoveControl().strafe(forward, strafeSign * (second() ? 0.55f : 0.38f));
    }

    private void stopMoving() {
        boss.getNavigation().stop();
        // Besides stopping navigation, the wanted position is pinned to the boss and both move
        // inputs are zeroed.
        boss.getMoveControl().setWantedPosition(boss.getX(), boss.getY(), boss.getZ(), 0.0D);
        boss.setZza(0.0f);
        boss.setXxa(0.0f);
    }

    private void turnToward(LivingEntity target, float rate) {
        double dx = target.getX() - boss.getX();
        double dz = target.getZ() - boss.getZ();
        // No turn when the target is within 0.01 blocks horizontally, where the angle is
        // undefined.
        if (dx * dx + dz * dz < 1.0e-4) return;
        // atan2 gives the angle from +X; minus 90 converts it to entity yaw. The change is clamped
        // to the rate per call, and body and head take the same yaw.
        float wanted = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
        float yaw = boss.getYRot() + Mth.clamp(Mth.wrapDegrees(wanted - boss.getYRot()), -rate, rate);
        boss.setYRot(yaw);
        boss.yBodyRot = yaw;
        boss.setYHeadRot(yaw);
    }

    // --- Unreachable targets ------------------------------------------------

    private void checkStuck(ServerPlayer target, double dist) {
        double dy = target.getY() - boss.getY();
        // Unreachable means more than 2.4 blocks of height gap within 12 blocks, or over 30 path
        // failures beyond 3.5 blocks. The count rises by 1 and falls by 2, so a warp needs about
        // 46 mostly stuck ticks.
        boolean unreachable = (Math.abs(dy) > 2.4 && dist < 12.0) || (pathFailures > 30 && dist > 3.5);
        stuckTicks = unreachable ? stuckTicks + 1 : Math.max(0, stuckTicks - 2);
        if (stuckTicks > 45 && ready("warp")) beginWarp(target);
    }

    private void beginWarp(ServerPlayer target) {
        Vec3 best = null;
        Vec3 center = target.position();
        // Tries radius 1.8, then 2.4, then 1.4. Each radius gets 12 sectors of 30 degrees with a
        // random angle inside each, at the target's floor level, one above, then one below.
        for (double radius : new double[] {1.8, 2.4, 1.4}) {
            for (int i = 0; i < 12 && best == null; i++) {
                double a = (i * 30 + random.nextInt(30)) * Mth.DEG_TO_RAD;
                for (int dy : new int[] {0, 1, -1}) {
                    Vec3 p = new Vec3(center.x + Math.cos(a) * radius,
                            Math.floor(center.y) + dy, center.z + Math.sin(a) * radius);
                    if (boss.safeStanding(p)) {
                        best = p;
                        break;
                    }
                }
            }
            if (best != null) break;
        }
        // The cooldown and stuck counters reset even when no safe spot was found.
        cooldowns.put("warp", 120);
        stuckTicks = 0;
        pathFailures = 0;
        if (best == null) return;
        warpTarget = best;
        // The 14-tick charge is played with ambient sound at the destination.
        warpCharge = 14;
        stopMoving();
        level().playSound(null, best.x, best.y, best.z, SoundEvents.ENDERMAN_AMBIENT,
                SoundSource.HOSTILE, 0.6f, 1.4f);
    }

    private void tickWarp(ServerPlayer target) {
        if (warpTarget == null) {
            warpCharge = -1;
            return;
        }
        // The value is tested before the decrement. From 14, particles show at 12, 9, 6 and 3, and
        // the warp fires on the 14th call.
        if (warpCharge-- % 3 == 0) {
            level().sendParticles(ParticleTypes.REVERSE_PORTAL, warpTarget.x,
                    warpTarget.y + 1.0, warpTarget.z, 8, 0.25, 0.6, 0.25, 0.02);
        }
        if (warpCharge > 0) return;
        warpCharge = -1;
        // The spot is checked again, since the world may have changed during the charge. An unsafe
        // spot drops the warp silently.
        if (!boss.safeStanding(warpTarget)) return;
        level().sendParticles(ParticleTypes.PORTAL, boss.getX(), boss.getY() + 1.0,
                boss.getZ(), 30, 0.4, 0.6, 0.4, 0.1);
        boss.warpTo(warpTarget);
        turnToward(target, 180.0f);
        level().playSound(null, boss.getX(), boss.getY(), boss.getZ(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.HOSTILE, 0.8f, 0.9f);
        wait = 6;
    }

    // --- Targeting ----------------------------------------------------------

    private @Nullable ServerPlayer target() {
        // The current target is kept up to 40 blocks (1600 squared) without needing sight. A new
        // target must be in sight and closer than 32 blocks (1024 squared); the nearest such
        // player wins.
        if (boss.getTarget() instanceof ServerPlayer current && AscendantHerobrine.validOpponent(current)
                && current.level() == boss.level() && boss.distanceToSqr(current) < 1600.0) return current;
        List<ServerPlayer> players = level().players();
        ServerPlayer best = null;
        double bestDistance = 1024.0;
        for (ServerPlayer p : players) {
            double d = boss.distanceToSqr(p);
            if (AscendantHerobrine.validOpponent(p) && d < bestDistance && boss.hasLineOfSight(p)) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }

    /**
     * Keys never set count as ready.
     */
    private boolean ready(String key) { return cooldowns.getOrDefault(key, 0) == 0; }

    /**
     * Distance in the XZ plane only, so height gaps never count toward reach.
     */
    private double horizontal(LivingEntity target) {
        double dx = target.getX() - boss.getX();
        double dz = target.getZ() - boss.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }
}
