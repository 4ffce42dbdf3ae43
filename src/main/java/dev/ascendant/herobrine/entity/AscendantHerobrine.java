/*
 * A boss mob whose server tick and damage handling replace goal-based AI and layer his own rules
 * over the base monster. An incoming hit passes, in order, through a retribution check, the
 * refusal of annihilating or non-finite hits, an escape from environmental damage, a fate-art
 * block, his last-stand and reflex parries, and then stagger, deathblow and crowd scaling, before
 * the authorized super.hurt applies it. Each server tick first snaps back health lost outside
 * lawful paths and discards expired summons. It then lets a command gesture, a decree, or the last
 * stand and brain drive him, and runs the combat engine after whichever of these ran. Phase,
 * posture, fate-art state, ward flares and the last-stand flag travel to clients through synced
 * data, and client-side getters read only that data. Any deliberate health drop or removal must
 * set `authorized` around the call, otherwise setHealth, die and remove treat it as an attack and
 * answer with defy.
 */
package dev.ascendant.herobrine.entity;

import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.AscendantConfig;
import dev.ascendant.herobrine.combat.ReturningBlade;
import dev.ascendant.herobrine.core.ArtSounds;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatNet;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Duelist;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.core.Opponent;
import dev.ascendant.herobrine.core.Wards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.slf4j.Logger;

public final class AscendantHerobrine extends Monster implements Duelist {

    /**
     * Synced phase, defined as 2; only forcePhase sets 1, and loading a save always resets it to
     * 2.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(AscendantHerobrine.class, EntityDataSerializers.INT);
    /** 0–100 stagger gauge; reaching 100 staggers him. */
    private static final EntityDataAccessor<Float> POSTURE = SynchedEntityData.defineId(AscendantHerobrine.class, EntityDataSerializers.FLOAT);
    /**
     * Set through setRiftReserveDrawn; while false in phase 2, isRiftReserveSheathed reports the
     * spare sword as still sheathed.
     */
    private static final EntityDataAccessor<Boolean> RIFT_RESERVE_DRAWN = SynchedEntityData.defineId(AscendantHerobrine.class, EntityDataSerializers.BOOLEAN);
    /**
     * Written every server tick as 0 when no fate art runs, 1 for the "aegis" style and 2 for any
     * other style; getFateStyle maps it back on clients.
     */
    private static final EntityDataAccessor<Integer> FATE_STYLE = SynchedEntityData.defineId(AscendantHerobrine.class, EntityDataSerializers.INT);
    /**
     * Mirror of the brain's fate age, rewritten each server tick so clients can read it.
     */
    private static final EntityDataAccessor<Integer> FATE_AGE = SynchedEntityData.defineId(AscendantHerobrine.class, EntityDataSerializers.INT);
    /**
     * Mirror of the brain's fate layer count, rewritten each server tick.
     */
    private static final EntityDataAccessor<Integer> FATE_LAYERS = SynchedEntityData.defineId(AscendantHerobrine.class, EntityDataSerializers.INT);
    /** Server tick at which his ward last flared; -1000 = never. */
    private static final EntityDataAccessor<Integer> WARD = SynchedEntityData.defineId(AscendantHerobrine.class, EntityDataSerializers.INT);

    /**
     * Progress is reset from health each server tick; viewers are added and removed as players
     * start and stop tracking him, and all are dropped on death, removal or dismissal.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.translatable("entity.herobrine_ascendant.herobrine"),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);

    /**
     * Makes every pursuit and attack decision; ticked only when neither a command gesture nor a
     * decree is holding him.
     */
    private final HerobrineBrain brain = new HerobrineBrain(this);

    /** Ticks of immunity to re-staggering right after one starts. */
    private int staggerImmunity;
    /** Ticks since posture was last added — after a calm beat the stagger gauge drains again. */
    private int postureRest;
    /** One deathblow per stagger window. */
    private boolean deathblowTaken;
    /** Stagger state of the previous tick, to catch the moment a stagger ends. */
    private boolean wasStaggered;
    /**
     * Counts down once per server tick; while above zero, onCommandDefiance refuses to start
     * another gesture.
     */
    private int commandDefianceCooldown;
    /** Ticks a command gesture still holds him in place. */
    private int commandGestureTicks;
    /**
     * Runs while its tick returns true, and is cleared on the first tick it returns false; while
     * set, provoked starts no new retribution and seek does nothing.
     */
    @Nullable private CommandDecree decree;
    /**
     * Set only by dismiss; from then on tick, hurt and all force* entry points stop acting.
     */
    private boolean dismissed;

    /**
     * Last confirmed standing spot, sampled on the ground every 10 ticks and kept across saves;
     * escapeEnvironment tries it first.
     */
    @Nullable private Vec3 lastSafePosition;
    /**
     * Set to 50 by each escape attempt, so hazards are answered at most once every 50 ticks even
     * when no spot is found.
     */
    private int environmentEscapeCooldown;
    /**
     * True only when this code switched gravity off over the void, so a later escape turns gravity
     * back on only in that case.
     */
    private boolean voidSuspended;

    /** Set by {@link #forcePhase}; such a fixture does not use the pattern repertoire. */
    private boolean historicalCombatFixture;

    /** True while a lawful health change or removal is in progress. */
    private boolean authorized;
    /**
     * Becomes true once die runs with health at or below zero; after that die, remove and
     * enforceSovereignty stop refusing.
     */
    private boolean fatal;
    /** Last health accepted through a lawful path; snapped back to when health drops otherwise. */
    private float lawfulHealth = -1f;
    /**
     * Set to 10 by each ward flare; defy does nothing until it counts back to zero in
     * enforceSovereignty.
     */
    private int defianceCooldown;
    /**
     * Null means the value comes from config and the test system property; see sovereign.
     */
    @Nullable private Boolean sovereignOverride;

    /** His final stand, synced so clients can render it. */
    private static final EntityDataAccessor<Boolean> LAST_STAND = SynchedEntityData.defineId(AscendantHerobrine.class, EntityDataSerializers.BOOLEAN);
    /**
     * Drives his final stand: health floor, auto-parry, spirit arms and barrage are all read
     * through it.
     */
    private final LastStand lastStand = new LastStand(this);
    /** Attackers that struck him lately and the game tick each last did. */
    private final Map<UUID, Long> recentAttackers = new HashMap<>();
    /**
     * Game tick of the last pruning of recentAttackers, so entries are pruned at most once per
     * game tick.
     */
    private long attackersPrunedAt = Long.MIN_VALUE;

    /**
     * Also the value enforceSovereignty restores when the max-health base has been lowered.
     */
    static final double BASE_HEALTH = 360.0;

    /**
     * Persistent, spawned holding a diamond sword with a zero drop chance, so the sword never
     * falls as loot.
     */
    public AscendantHerobrine(final EntityType<? extends Monster> type, final Level level) {
        super(type, level);
        this.xpReward = 80;
        this.setPersistenceRequired();
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        this.setDropChance(EquipmentSlot.MAINHAND, 0F);
    }

    /**
     * Heavy armour, 0.6 knockback resistance and a 1.05 step height let him walk up full blocks
     * while pursuing.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, BASE_HEALTH)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.STEP_HEIGHT, 1.05);
    }

    /**
     * Fixed to the right arm, whatever the base mob would pick.
     */
    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    @Override
    protected void registerGoals() {
        // No goals — pursuit and combat are driven by HerobrineBrain.
    }

    /**
     * WARD starts at -1000 so that no flare is shown before defy first writes a real tick.
     */
    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PHASE, 2);
        builder.define(POSTURE, 0F);
        builder.define(RIFT_RESERVE_DRAWN, false);
        builder.define(FATE_STYLE, 0);
        builder.define(FATE_AGE, 0);
        builder.define(FATE_LAYERS, 0);
        builder.define(WARD, -1000);
        builder.define(LAST_STAND, false);
    }

    /**
     * Sovereignty runs before super.tick, so health lost since the last tick is restored before
     * anything else reads it; hazard checks run only while alive.
     */
    @Override
    public void tick() {
        if (!level().isClientSide && !dismissed) {
            enforceSovereignty();
            clearTemporaries();
        }
        // Runs before super.tick so a warp out of a hazard takes effect before this tick's
        // movement.
        if (!level().isClientSide && isAlive() && !dismissed) updateEnvironmentSafety();
        // The client branch below only animates the final stand from synced state and then
        // returns.
        super.tick();
        if (level().isClientSide) {
            // The final stand's aura runs on every client off synced state only.
            if (lastStand()) { clientStandTicks++; clientAura(); } else clientStandTicks = 0;
            return;
        }
        // Every step below is server-side and stops once he is dead or dismissed.
        if (!isAlive() || dismissed) return;
        if (staggerImmunity > 0) staggerImmunity--;
        if (commandDefianceCooldown > 0) commandDefianceCooldown--;
        if (retributionCooldown > 0) retributionCooldown--;
        // Poise comes back only after a second without a landed blow.
        if (poise < POISE && tickCount - poiseHitTick > 20) {
            poise = Math.min(POISE, poise + 1.1F);
        }
        if (recovering > 0) recoverStep();
        // postureRest is zeroed by each posture gain; after 20 ticks without one, the gauge drains
        // every tick. Example: at 60% health the rate is 0.6, so 30 posture takes 50 ticks to
        // clear.
        if (++postureRest > 20 && getPosture() > 0) {
            // The lower his health, the slower the gauge drains.
            float hp = getHealth() / getMaxHealth();
            float rate = lastStand.active() ? 0.35F : hp > 0.75F ? 0.9F : hp > 0.50F ? 0.6F : hp > 0.25F ? 0.3F : 0.05F;
            entityData.set(POSTURE, Math.max(0f, getPosture() - rate));
        }

        // Visible stagger tell above his head.
        final boolean staggered = isStaggered();
        // Four-tick cadence: two red dust motes 2.35 blocks above his feet.
        if (staggered && tickCount % 4 == 0 && level() instanceof ServerLevel sl) {
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.9F, 0.05F, 0.05F), 1.3F),
                    getX(), getY() + 2.35, getZ(), 2, 0.05, 0.05, 0.05, 0.0);
        }

        // A stagger that ended without a deathblow leaves a quarter of the gauge filled.
        if (wasStaggered && !staggered && !deathblowTaken) entityData.set(POSTURE, 25f);
        // Kept for the next tick's comparison; a stagger ended by a deathblow leaves the gauge as
        // the deathblow left it.
        wasStaggered = staggered;

        // Priority order: a command gesture wins over a decree, and only when neither holds him do
        // the last stand and the brain tick. decree is nulled here once its tick reports it is
        // finished.
        if (commandGestureTicks > 0) {
            commandGestureTicks--;
            getNavigation().stop();
        } else if (decree != null && decree.tick()) {
            getNavigation().stop();
        } else {
            decree = null;
            lastStand.tick();
            brain.tick();
        }
        // The combat engine advances every tick, even under a gesture or decree, so moves already
        // in progress play out.
        CombatEngine.tick(this);
        brain.afterCombatTick();
        lastStand.afterTick();
        // Any style other than "aegis" is sent as 2.
        entityData.set(FATE_STYLE, !brain.isFateArtActive() ? 0 : brain.getFateStyle().equals("aegis") ? 1 : 2);
        entityData.set(FATE_AGE, brain.getFateAge());
        entityData.set(FATE_LAYERS, brain.getFateLayers());

        // Clamped because health can exceed a lowered max for a tick before enforceSovereignty
        // restores it.
        bossBar.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0f, 1f));
        bossBar.setName(Component.translatable("entity.herobrine_ascendant.herobrine"));
    }

    /**
     * Hits pass through provoked, then the refusals below, then damage scaling, and only last
     * through super.hurt under the authorized flag.
     */
    @Override
    public boolean hurt(final DamageSource source, final float amount) {
        if (level().isClientSide || dismissed || !isAlive()) return false;
        // Runs before any refusal, so even a refused or annihilating hit can start retribution.
        provoked(source, amount);

        // Annihilating hits (non-finite, half his max or more, generic kill, or
        // invulnerability-bypassing with an attacker) are answered with defy instead of damage.
        if (sovereign() && annihilating(source, amount)) {
            defy(source);
            return false;
        }
        // Zero, negative and non-finite amounts that reach this point deal nothing.
        if (!Float.isFinite(amount) || amount <= 0f) return false;
        // Suffocation, drowning or the void without an attacker: escape instead of taking the damage.
        if (source.getEntity() == null && (source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.DROWN) || source.is(DamageTypes.FELL_OUT_OF_WORLD))) {
            escapeEnvironment();
            return false;
        }

        // A command gesture and the awakening move both make him untouchable.
        if (commandGestureTicks > 0 || isAwakening()) return false;
        // An active fate art may absorb the hit entirely.
        if (brain.fateHurt(source, amount)) return false;
        // Read once before damage, because the stagger state decides the multiplier, the cap and
        // whether a deathblow applies.
        final boolean broken = isStaggered();
        // Non-player attackers cannot hurt him during an execution.
        if (executing() && source.getEntity() instanceof LivingEntity attacker
                && attacker != this && !(attacker instanceof Player)) return false;
        // Neither parry is tried while staggered; the last stand's auto-parry gets first refusal.
        if (!broken && lastStand.autoParry(source, amount)) return false;
        if (!broken && reflexGuard(source, amount)) return false;

        // Only a player can land a deathblow, and only once per stagger window; addPosture rearms
        // it when a new stagger starts.
        final boolean deathblow = broken && !deathblowTaken && source.getEntity() instanceof Player;
        // Example with 360 max health: a 50 hit normally becomes min(50, 43.2) = 43.2; while
        // staggered it becomes min(75, 72) = 72.
        float clamped = Math.min(amount * (broken ? 1.5f : 1f), getMaxHealth() * (broken ? 0.20f : 0.12f));

        if (deathblow) {
            deathblowTaken = true;
            // A deathblow always takes at least 15% of his health.
            clamped = Math.max(clamped, getMaxHealth() * 0.15f);
            level().playSound(null, blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 1.2f, 0.5f);
            level().playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.HOSTILE, 1.0f, 0.6f);
            if (level() instanceof final ServerLevel sl) {
                sl.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.2, getZ(), 1, 0, 0, 0, 0);
            }
        }
        // crowdShare also records the attacker; a deathblow skips it, so it is neither scaled nor
        // recorded.
        if (!deathblow) clamped *= crowdShare(source);

        // A hit never carries him below the Last Stand floor.
        final float bankedHealth = getHealth();
        final float standFloor = lastStand.floor();
        final boolean reaches = standFloor > 0f && clamped >= bankedHealth - standFloor;
        if (standFloor > 0f) clamped = Math.min(clamped, Math.max(0f, bankedHealth - standFloor));
        // Set before super.hurt so the setHealth and die it triggers count as lawful.
        authorized = true;
        final boolean damaged;
        try {
            damaged = super.hurt(source, clamped);
            if (deathblow && damaged && isAlive()) {
                // Armour may have reduced the deathblow; apply the rest of it directly.
                final float deathblowFloor = Math.max(standFloor, bankedHealth - getMaxHealth() * 0.15f);
                if (getHealth() > deathblowFloor) setHealth(Math.max(0f, deathblowFloor));
            } else if (reaches && damaged && isAlive() && getHealth() > standFloor) {
                setHealth(standFloor);
            }
        } finally {
            authorized = false;
        }
        // Everything below reacts only to damage that super.hurt actually applied.
        if (damaged) {
            final Combatant self = CombatEngine.get(this);
            // Wounds from non-player mobs are reported to the weapon master.
            if (source.getEntity() instanceof LivingEntity attacker && attacker != this && !(attacker instanceof Player)) {
                brain.master().wounded();
            }
            // A damaging player who is a valid opponent becomes his target at once.
            if (source.getEntity() instanceof ServerPlayer player && validOpponent(player)) {
                setTarget(player);
                brain.onHurt(player);
            }
            // A crowd of three or more non-player attackers does not build his posture.
            final boolean mobbed = source.getEntity() != null && !(source.getEntity() instanceof Player)
                    && recentAttackers.size() >= 3;
            // 3 posture while reacting, 1.2 otherwise, halved against a player swinging without
            // composure.
            if (!mobbed) addPosture((self.reacting() ? 3f : 1.2f) * composure(source.getEntity()));
        }
        return damaged;
    }

    // ------------------------------------------------------------------ Reflex guard

    /** Game tick of the last reflex parry. */
    private long lastGuard = -10000;
    /** Lifetime reflex parries. */
    private int guards;

    /**
     * Lifetime reflex parries, also shown in masterStatus.
     */
    public int guards() { return guards; }

    /**
     * Parries a heavy direct melee hit from a non-player mob within nine blocks, at most once every 30 ticks, and
     * throws the attacker aside. While committed to a move he only parries heavy hits outside its strike window.
     */
    private boolean reflexGuard(final DamageSource source, final float pending) {
        // Only a living non-player, non-Opponent mob hitting him directly (not through a
        // projectile) is guarded, and only while the weapon master is enabled.
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == this
                || attacker instanceof Player || attacker instanceof Opponent || source.getDirectEntity() != attacker
                || !(level() instanceof ServerLevel) || !brain.master().enabled()) return false;
        // With 360 max health the threshold is max(6, 9) = 9 damage; 81 is nine blocks squared.
        if (pending < Math.max(6f, getMaxHealth() * 0.025f)
                || attacker.distanceToSqr(this) > 81.0) return false;
        final long now = level().getGameTime();
        // GUARD_EVERY is 30 ticks, measured in game time.
        if (now - lastGuard < GUARD_EVERY) return false;
        final Combatant self = CombatEngine.get(this);
        final Move current = self.move;
        // Free means no move, a move that can be cancelled at its current tick, or a reaction.
        final boolean free = current == null || current.cancellable(self.tick) || current.kind == Move.Kind.REACTION;
        if (!free) {
            final Arts.Art performing = Arts.of(current);
            // Heavy means 6% of max health: 21.6 at 360.
            final boolean heavy = pending >= getMaxHealth() * 0.06f;
            // The strike window is widened by two ticks before the first hit frame and one after
            // the last; moves with hitFrom below zero never count as striking.
            final boolean striking = self.tick >= current.hitFrom - 2 && self.tick <= current.hitTo + 1
                    && current.hitFrom >= 0;
            if (performing == null || performing.has(Arts.Trait.ULTIMATE) || performing.has(Arts.Trait.FINALE)
                    || !heavy || striking) return false;
        }
        lastGuard = now;
        guards++;
        final Vec3 toward = attacker.position().subtract(position());
        // atan2 gives the angle from +X; subtracting 90 gives the entity yaw, where 0 faces +Z.
        // Example: an attacker straight along +Z gives 90 - 90 = 0.
        final float yaw = (float) (Mth.atan2(toward.z, toward.x) * (180f / Mth.PI)) - 90f;
        setYRot(yaw);
        yBodyRot = yaw;
        setYHeadRot(yaw);
        self.facing = yaw;
        brain.interrupt();
        // The brain is interrupted first so its current plan does not fight the parry move.
        CombatEngine.start(this, Arts.SOVEREIGN_PARRY, 0);
        level().playSound(null, getX(), getY() + 1.0, getZ(), ArtSounds.SOVEREIGN_PARRY.get(),
                SoundSource.HOSTILE, 1.2f, 1.15f);
        // The attacker is thrown aside, after which the weapon master records the guard.
        CombatEngine.throwAside(this, attacker);
        brain.master().guarded();
        return true;
    }

    // ------------------------------------------------------------------ Poise & forced flinch

    /** Full poise. Every landed blow spends some; an emptied bar lets one blow interrupt him. */
    private static final float POISE = 44.0F;

    /** Current poise. */
    private float poise = POISE;
    /** Server tick of the last blow that landed on him; far in the past so a fresh spawn starts full. */
    private int poiseHitTick = Integer.MIN_VALUE / 2;
    /** Length of the mend after an opponent falls. */
    private static final int RECOVER_TICKS = 90;
    /**
     * Ticks left in the mend started by opponentFell; counted down by recoverStep.
     */
    private int recovering;

    /** Spends poise on one landed blow and reports whether he still held. */
    private boolean holdsPoise(final Move incoming) {
        poiseHitTick = tickCount;
        poise -= switch (incoming.impact) {
            case LIGHT -> 8f;
            case KICK -> 15f;
            case SWEEP -> 15f;
            case HEAVY -> 20f;
        };
        if (poise > 0) return true;
        // Broken poise comes back at 60%.
        poise = POISE * 0.6f;
        return false;
    }

    @Override
    public int flinchGrace() {
        return isWeaponMaster() ? 34 : 0;
    }

    /** Current poise, 0..{@value #POISE}. */
    public float poise() { return poise; }

    @Override
    public boolean overpowers(final Move blow, final LivingEntity opponent, final Combatant theirs) {
        return isWeaponMaster() && opponent instanceof Player && theirs.attacking() && !theirs.composed;
    }

    @Override
    public float damageScale(final LivingEntity opponent) {
        return opponent instanceof Player && isWeaponMaster() ? (float) AscendantConfig.bossDamage() : 1f;
    }

    @Override
    public boolean canBeInterrupted(final Move incoming, final Combatant self) {
        final boolean open = interruptible(incoming, self);
        // As weapon master, an otherwise interruptible blow only interrupts once poise breaks.
        if (open && isWeaponMaster() && (self.move == null || self.move.kind != Move.Kind.REACTION)
                && holdsPoise(incoming)) return false;
        return open;
    }

    /**
     * Checks run in order: awakening, stagger, ultimates and steps can never be interrupted; a
     * bounce yields only to non-light blows; reactions and cancellable frames always yield.
     */
    private boolean interruptible(final Move incoming, final Combatant self) {
        if (isAwakening() || isStaggered()) return false;
        final Arts.Art doing = Arts.of(self.move);
        if (doing != null && doing.has(Arts.Trait.ULTIMATE)) return false;
        if (self.move == null) return true;
        if (self.move.kind == Move.Kind.STEP) return false;
        if (self.move == Moves.BOUNCE) return incoming.impact != Move.Impact.LIGHT;
        if (self.move.kind == Move.Kind.REACTION) return true;
        if (self.move.cancellable(self.tick)) return true;
        if (incoming.impact != Move.Impact.LIGHT) return true;
        // A light blow only interrupts a phase 1 wind-up before its hit frames.
        return getPhase() == 1 && self.tick < self.move.hitFrom - 1;
    }

    @Override
    public void onExchange(final Combatant.Outcome outcome, final LivingEntity opponent, final Move charge) {
        final Combatant self = CombatEngine.get(this);
        switch (outcome) {
            // Each deflect in a chain beyond the first adds 20%. Example: a heavy charge at chain
            // 3 gives 26 × 1.4 = 36.4 posture.
            case DEFLECTED -> addPosture((charge.heavy ? 26 : 14) * (1 + 0.2f * Math.max(0, self.deflectChain - 1)));
            case MIKIRI -> addPosture(30f);
            case RIPOSTE -> { if (opponent instanceof Player) addPosture(18f); }
            // As weapon master a clash costs him 4 posture instead of 10.
            case CLASH -> addPosture(isWeaponMaster() ? 4f : 10f);
            default -> {}
        }
        brain.onExchange(outcome, opponent, charge);
    }

    /** Halves the posture built by a player who is attacking without composure. */
    float composure(@Nullable final Entity with) {
        if (!(with instanceof Player player)) return 1f;
        final Combatant swing = CombatEngine.peek(player);
        return swing != null && swing.attacking() && !swing.composed ? 0.5f : 1f;
    }

    @Override
    public boolean pressesOn(final Move onset) {
        return brain.pressesOn(onset);
    }

    @Override
    public float pushScale() {
        // Shoves and knockback from exchanges are scaled to 45%.
        return 0.45f;
    }

    // ------------------------------------------------------------------ Posture / stagger

    public void addPosture(final float amount) {
        if (level().isClientSide || !Float.isFinite(amount) || amount <= 0 || isStaggered() || isAwakening()) return;
        postureRest = 0;
        final float value = Math.min(100f, getPosture() + amount);
        entityData.set(POSTURE, value);
        // At 100 during stagger immunity the gauge stays full, and the next gain after immunity
        // ends staggers him.
        if (value >= 100f && staggerImmunity <= 0) {
            entityData.set(POSTURE, 0f);
            // 160 ticks of immunity; deathblowTaken is cleared so this stagger allows one
            // deathblow.
            staggerImmunity = 160;
            deathblowTaken = false;
            brain.interrupt();
            CombatEngine.start(this, Moves.STAGGER, 0);
            level().playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.9f, 0.7f);
            level().playSound(null, blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 0.8f, 0.5f);
            // Six ticks of hitstop, then the stagger is pushed to clients at once.
            CombatEngine.get(this).hitstop = 6;
            CombatNet.sync(this, CombatEngine.get(this));
            if (level() instanceof final ServerLevel sl) {
                sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + 1.7, getZ(), 18, 0.3, 0.3, 0.3, 0.2);
            }
        }
    }

    /**
     * peek may return null when he has no combat record, which counts as not staggered.
     */
    public boolean isStaggered() {
        final Combatant c = CombatEngine.peek(this);
        return c != null && c.move == Moves.STAGGER;
    }

    public boolean isAwakening() {
        final Combatant c = CombatEngine.peek(this);
        return c != null && c.move == HerobrineMoves.AWAKEN;
    }

    /**
     * Minimum game ticks between two reflex guards.
     */
    private static final int GUARD_EVERY = 30;

    /**
     * A player he fought has fallen: if no other valid opponent is within 48 blocks, he mends back to full health
     * over {@link #RECOVER_TICKS} ticks.
     */
    public void opponentFell(final ServerPlayer dead) {
        if (level().isClientSide || dismissed || !isAlive() || !isWeaponMaster()
                || !AscendantConfig.recoverOnKill()) return;
        // 48 × 48 compares squared distance against 48 blocks; nothing happens when he is within
        // half a point of full health.
        if (dead.distanceToSqr(this) > 48 * 48 || getHealth() >= getMaxHealth() - 0.5f) return;
        // Any other valid player opponent within 48 blocks of his box cancels the mend.
        final boolean gang = !level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(48D),
                p -> p != dead && validOpponent(p)).isEmpty();
        if (gang) return;
        recovering = RECOVER_TICKS;
        if (level() instanceof final ServerLevel sl) {
            sl.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.2, getZ(), 24, 0.5, 0.9, 0.5, 0.03);
            level().playSound(null, getX(), getY() + 1, getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1.1f, 0.6f);
        }
    }

    /** One tick of the mend; it also clears his posture. */
    private void recoverStep() {
        recovering--;
        setHealth(Math.min(getMaxHealth(), getHealth() + getMaxHealth() / RECOVER_TICKS));
        entityData.set(POSTURE, 0f);
        if (recovering % 6 == 0 && level() instanceof final ServerLevel sl) {
            sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 1.1, getZ(), 3, 0.4, 0.8, 0.4, 0);
        }
        // Ends the mend early once full, so the posture reset stops too.
        if (getHealth() >= getMaxHealth() - 1e-3f) recovering = 0;
    }

    public boolean recovering() { return recovering > 0; }

    /** A defied command: he holds a gesture for 65 ticks, at most once every 90 ticks. */
    public boolean onCommandDefiance(final ServerPlayer target) {
        if (level().isClientSide || commandDefianceCooldown > 0 || !isAlive()) return false;
        commandDefianceCooldown = 90;
        commandGestureTicks = 65;
        brain.interrupt();
        // The combat move in progress is stopped outright, not just interrupted.
        CombatEngine.stop(this);
        getNavigation().stop();
        if (level() instanceof final ServerLevel sl) {
            sl.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.5, getZ(), 30, 0.6, 0.6, 0.6, 0.01);
        }
        level().playSound(null, blockPosition(), SoundEvents.ENDERMAN_STARE, SoundSource.HOSTILE, 0.65f, 0.8f);
        // Targeting is only changed when the defier is a valid opponent.
        if (validOpponent(target)) setTarget(target);
        return true;
    }

    /**
     * Forced moves and strings are server-only, require a valid opponent, and report the brain's
     * acceptance.
     */
    public boolean beginMove(final Move move, final ServerPlayer target) {
        return !level().isClientSide && isAlive() && validOpponent(target) && brain.force(move, target);
    }

    public boolean beginString(final ServerPlayer target, final Move... moves) {
        return !level().isClientSide && isAlive() && validOpponent(target) && moves.length != 0
                && brain.forceString(target, moves);
    }

    /**
     * Sets the phase for tests/commands: weapon and health to the phase's starting values, posture cleared and the
     * brain reset.
     */
    public void forcePhase(final int phase) {
        // Marks him as a fixture, so usesPatternRepertoire turns false until he is loaded from a
        // save.
        if (level().isClientSide) return;
        historicalCombatFixture = true;
        brain.interrupt();
        CombatEngine.stop(this);
        // Any value of 2 or more becomes phase 2, anything else phase 1.
        entityData.set(PHASE, phase >= 2 ? 2 : 1);
        setItemSlot(EquipmentSlot.MAINHAND, getPhase() == 1 ? new ItemStack(Items.DIAMOND_PICKAXE) : new ItemStack(Items.DIAMOND_SWORD));
        // Phase 2 sets 55% health (198 of 360), a drop that setHealth would otherwise refuse.
        authorized = true;
        try {
            setHealth(getPhase() == 1 ? getMaxHealth() : getMaxHealth() * 0.55f);
        } finally {
            authorized = false;
        }
        entityData.set(POSTURE, 0f);
        brain.resetForPhase();
    }

    /**
     * Replaces any decree already running.
     */
    public void onCommandDecree(final ServerPlayer target) {
        if (level().isClientSide || dismissed || !isAlive()) return;
        decree = new CommandDecree(this, target.getUUID());
    }

    public boolean decreeActive() { return decree != null; }
    /**
     * Authorized because discard goes through remove, which refuses unauthorized destroying
     * removals while sovereign.
     */
    public void dismiss() {
        dismissed = true;
        decree = null;
        brain.interrupt();
        bossBar.removeAllPlayers();
        authorized = true;
        try {
            discard();
        } finally {
            authorized = false;
        }
    }

    /**
     * This and the other force* entry points run only on the server, while not dismissed and with
     * no command gesture held; the rest is up to the brain.
     */
    public boolean tryCatch(final ReturningBlade blade) {
        return !level().isClientSide && !dismissed && commandGestureTicks == 0 && brain.tryCatch(blade);
    }

    public boolean forcePearlAssault(final ServerPlayer target) {
        return !level().isClientSide && !dismissed && commandGestureTicks == 0 && brain.forcePearlAssault(target);
    }

    public boolean isPearlAssaultActive() { return brain.isPearlAssaultActive(); }
    public int getPearlCastCount() { return brain.getPearlCastCount(); }
    public int getPearlLaunchCount() { return brain.getPearlLaunchCount(); }
    public int getPearlWarpCount() { return brain.getPearlWarpCount(); }
    @Nullable public ReturningBlade getCaughtBlade() { return brain.getCaughtBlade(); }
    public int getCatchCount() { return brain.getCatchCount(); }
    public int getCatchReleaseCount() { return brain.getCatchReleaseCount(); }
    public int getCounterParryCount() { return brain.getCounterParryCount(); }

    public boolean forceBladeStorm(final ServerPlayer openingTarget, final String launchDirection) {
        return !level().isClientSide && !dismissed && commandGestureTicks == 0
                && brain.forceBladeStorm(openingTarget, launchDirection);
    }

    public boolean isBladeStormActive() { return brain.isBladeStormActive(); }
    public String getBladeStormStage() { return brain.getBladeStormStage(); }
    public int getBladeStormCount() { return brain.getBladeStormCount(); }
    public int getBladeStormHitCount() { return brain.getBladeStormHitCount(); }
    public int getBladeStormLaunchCount() { return brain.getBladeStormLaunchCount(); }
    public int getBladeStormRecallCount() { return brain.getBladeStormRecallCount(); }
    public int getBladeStormPlantedCount() { return brain.getBladeStormPlantedCount(); }
    public int getBladeStormCatchCount() { return brain.getBladeStormCatchCount(); }
    public int getBladeStormWarpCount() { return brain.getBladeStormWarpCount(); }
    public List<UUID> getBladeStormBladeIds() { return brain.getBladeStormBladeIds(); }

    public boolean forceRiftAssault(final ServerPlayer target) {
        return !level().isClientSide && !dismissed && commandGestureTicks == 0 && brain.forceRiftAssault(target);
    }

    // ===== Ascendant Arts =====

    public boolean forceArt(final LivingEntity target, final String artId) {
        return !level().isClientSide && !dismissed && commandGestureTicks == 0 && brain.forceArt(target, artId);
    }
    public boolean isArtActive() { return brain.isArtActive(); }

    /** Summoned entities with the game tick at which each expires. */
    private final List<Object[]> temporaries = new ArrayList<>();
    @Nullable PursuitHook rodHook;
    private int clientStandTicks;
    private boolean spiritsQuiet;

    /**
     * Flag read by package code through spiritsQuiet.
     */
    public void setSpiritsQuiet(final boolean quiet) { this.spiritsQuiet = quiet; }
    boolean spiritsQuiet() { return spiritsQuiet; }

    /** Registers an entity to be discarded after {@code ttlTicks} ticks. */
    void addTemporary(final Entity entity, final int ttlTicks) {
        temporaries.add(new Object[]{entity, level().getGameTime() + ttlTicks});
    }

    /**
     * Entities already removed are dropped without being discarded again.
     */
    private void clearTemporaries() {
        if (temporaries.isEmpty()) return;
        final long now = level().getGameTime();
        temporaries.removeIf(slot -> {
            final Entity e = (Entity) slot[0];
            if (e.isRemoved()) return true;
            if (now < (long) slot[1]) return false;
            e.discard();
            return true;
        });
    }

    /** Draws his bow to the given pull, 0..1. */
    public void drawBow(final float power) {
        if (getMainHandItem().isEmpty()) return;
        if (!isUsingItem()) startUsingItem(InteractionHand.MAIN_HAND);
        useItemRemaining = Math.max(1, getUseItem().getUseDuration(this)
                - Math.round(Mth.clamp(power, 0f, 1f) * 20f));
    }

    /**
     * Null presumably hands the choice back to the master's default; the brain decides.
     */
    public void setWeaponMaster(@Nullable Boolean on) { brain.master().setEnabled(on); }

    public boolean isWeaponMaster() { return brain.master().enabled(); }

    /** One status line describing what he is doing right now. */
    public String masterStatus() {
        final WeaponMaster m = brain.master();
        final Combatant c = CombatEngine.peek(this);
        return "move=" + (c == null || c.move == null ? "none" : c.move.id + "@" + c.tick + "/h" + c.hitstop)
                + " gesture=" + commandGestureTicks
            + " wm=" + (m.enabled() ? "on" : "off") + " owners=[" + brain.owners() + "]"
                + (isRemoved() ? " REMOVED(" + getRemovalReason() + ")" : "")
                + (level() instanceof final ServerLevel sl && !sl.isPositionEntityTicking(blockPosition())
                    ? " NOT-TICKING" : "")
                + " arts=" + m.decisions() + " last=" + m.lastArt() + "/" + m.lastReason()
                + " blinks=" + m.blinks() + " arrows=" + m.arrowsReturned() + " executions=" + m.executions()
                + "/" + m.executionsBegun()
                + " ultimates=" + m.ultimates() + "(" + m.lastUltimate() + ")"
                + " resolve=" + Math.round(m.resolve()) + " guards=" + guards + " inner=" + m.inner()
                + " stand=" + (lastStand() ? "on(" + m.finales() + " finales, "
                        + lastStand.parries() + " parries)" : "off");
    }

    public String getArtId() { return brain.getArtId(); }

    public String fightStyle() { return brain.master().styleName(); }

    public String styleTrace() { return brain.master().styleTrace(); }

    public int styleSwitches() { return brain.master().styleSwitches(); }

    public int styleDraws() { return brain.master().draws(); }

    public int shieldsBroken() { return brain.master().shieldsBroken(); }

    public int guardsRaised() { return brain.master().guardsRaised(); }

    public int ultimates() { return brain.master().ultimates(); }

    public int finales() { return brain.master().finales(); }

    /** Time inside Last Stand; on clients counted from the synced flag. */
    public float lastStandAge(final float partial) {
        return level().isClientSide ? clientStandTicks + partial : lastStand.age();
    }

    /** Client particles of the final stand. */
    private void clientAura() {
        if (isInvisible()) return;
        final RandomSource r = getRandom();
        final double x = getX();
        final double y = getY();
        final double z = getZ();
        level().addParticle(ParticleTypes.CLOUD,
                x + (r.nextDouble() - 0.5) * 0.6,
                y + 0.4 + r.nextDouble() * 1.4,
                z + (r.nextDouble() - 0.5) * 0.6,
                (r.nextDouble() - 0.5) * 0.02,
                0.06 + r.nextDouble() * 0.05,
                (r.nextDouble() - 0.5) * 0.02);
        if (tickCount % 2 == 0) {
            level().addParticle(new DustParticleOptions(new Vector3f(1f, 0.16f, 0.06f), 1.1f),
                    x + (r.nextDouble() - 0.5) * 0.7, y + 0.2 + r.nextDouble() * 1.7,
                    z + (r.nextDouble() - 0.5) * 0.7, (r.nextDouble() - 0.5) * 0.05,
                    0.05 + r.nextDouble() * 0.06, (r.nextDouble() - 0.5) * 0.05);
        }
        if (tickCount % 3 == 0) {
            level().addParticle(ParticleTypes.FLAME,
                    x + (r.nextDouble() - 0.5) * 0.5, y + 0.1 + r.nextDouble() * 0.5,
                    z + (r.nextDouble() - 0.5) * 0.5, 0, 0.02, 0);
        }
        // A spinning ring of eight dust motes at a bobbing height.
        final double spin = tickCount * 0.16;
        // Eight motes 45° apart on a radius of 1.05, spinning 0.16 rad per tick; the ring's height
        // swings between 0.6 and 1.1.
        final double rise = 0.85 + 0.25 * Math.sin(tickCount * 0.08);
        for (int i = 0; i < 8; i++) {
            final double a = spin + i * Math.PI / 4;
            level().addParticle(new DustParticleOptions(new Vector3f(1f, 0.72f, 0.35f), 0.8f),
                    x + Math.cos(a) * 1.05, y + rise + Math.sin(a * 2 + tickCount * 0.05) * 0.22, z + Math.sin(a) * 1.05,
                    0,0,0);
        }
    }

    /**
     * Clients read the synced flag; the server asks the last stand directly.
     */
    public boolean lastStand() {
        return level().isClientSide ? entityData.get(LAST_STAND) : lastStand.active();
    }

    /**
     * Written by LastStand so clients learn when the stand starts and ends.
     */
    void setLastStandFlag(final boolean on) { entityData.set(LAST_STAND, on); }

    LastStand lastStandState() { return lastStand; }

    public void setLastStand(@Nullable final Boolean force) { lastStand.force(force); }

    public int lastStandParries() { return lastStand.parries(); }

    /**
     * Passed to the last stand on the server only.
     */
    public void drained(final float dealt, final LivingEntity by) {
        if (!level().isClientSide) lastStand.drain(dealt, by);
    }

    /**
     * These spirit queries return zero, false or empty while the last stand has no spirit arms.
     */
    public int spiritWeapons() { return lastStand.arms() == null ? 0 : lastStand.arms().alive(); }
    public int spiritVolleys() { return lastStand.arms() == null ? 0 : lastStand.arms().volleys(); }
    public int spiritGuards() { return lastStand.arms() == null ? 0 : lastStand.arms().guards(); }
    public boolean spiritSpears() { return lastStand.arms() != null && lastStand.arms().spears(); }
    public List<String> spiritTechniques() {
        return lastStand.arms() == null ? List.of() : lastStand.arms().doingNow();
    }
    public int spiritPerforming() { return lastStand.arms() == null ? 0 : lastStand.arms().performing(); }
    public int skyCrossbows() { return lastStand.barrageCrossbows(); }
    public boolean skyBombarding() { return lastStand.barrageActive(); }

    /** Posture from a parry; unless it breaks, it is capped at 90 and never staggers him. */
    void addPostureFromParry(final float amount, final boolean finalStand) {
        // In the final stand a parry's posture goes through addPosture and can stagger.
        if (finalStand) { addPosture(amount); return; }
        if (level().isClientSide || !Float.isFinite(amount) || amount <= 0 || isStaggered()) return;
        postureRest = 0;
        // The result is capped at 90: 85 + 10 gives 90, and a gauge already above 90, say 95, is
        // set to 90.
        entityData.set(POSTURE, Math.min(90f, Math.max(getPosture(), Math.min(90f, getPosture() + amount))));
    }

    /**
     * Counts attackers recorded within the last 60 game ticks as of the latest pruning.
     */
    int attackersInLastSeconds() {
        return recentAttackers.size();
    }

    public boolean forceAnimeAssault(final ServerPlayer target, final String entryStyle) {
        return !level().isClientSide && !dismissed && commandGestureTicks == 0
                && brain.forceAnimeAssault(target, entryStyle);
    }

    public boolean forceFateArt(final ServerPlayer target, final String entryStyle) {
        return !level().isClientSide && !dismissed && commandGestureTicks == 0
                && brain.forceFateArt(target, entryStyle);
    }

    public boolean isFateArtActive() {
        // Clients infer activity from the synced style being non-zero.
        return level().isClientSide ? entityData.get(FATE_STYLE) != 0 : brain.isFateArtActive();
    }

    /** {@code "none"}, {@code "aegis"} or {@code "rupture"} on clients; the brain's style on the server. */
    public String getFateStyle() {
        if (level().isClientSide) return switch (entityData.get(FATE_STYLE)) {
            case 1 -> "aegis";
            case 2 -> "rupture";
            default -> "none";
        };
        return brain.getFateStyle();
    }

    public int getFateAge() {
        return level().isClientSide ? entityData.get(FATE_AGE) : brain.getFateAge();
    }

    public int getFateLayers() {
        return level().isClientSide ? entityData.get(FATE_LAYERS) : brain.getFateLayers();
    }

    public int getFatePulses() { return brain.getFatePulses(); }

    public int getFateBlocks() { return brain.getFateBlocks(); }

    public boolean isAnimeAssaultActive() { return brain.isAnimeAssaultActive(); }

    public String getAnimeStyle() { return brain.getAnimeStyle(); }

    public int getAnimeTransitions() { return brain.getAnimeTransitions(); }

    /**
     * Both overloads lead into forceRiftAssault.
     */
    public boolean forceRiftSword(final ServerPlayer target) { return forceRiftAssault(target); }

    /** Only the {@code "cross"} route starts the assault. */
    public boolean forceRiftSword(final ServerPlayer target, final String routeName) {
        return "cross".equals(routeName) && forceRiftAssault(target);
    }

    public boolean isRiftAssaultActive() { return brain.isRiftAssaultActive(); }

    public boolean isRiftSwordActive() { return isRiftAssaultActive(); }

    public String getRiftStage() { return brain.getRiftStage(); }

    public int getRiftThrowCount() { return brain.getRiftThrowCount(); }

    public int getRiftReturnThrowCount() { return brain.getRiftReturnThrowCount(); }

    public int getRiftCatchCount() { return brain.getRiftCatchCount(); }

    public int getRiftWarpCount() { return brain.getRiftWarpCount(); }

    @Nullable public Vec3 getRiftOrigin() { return brain.getRiftOrigin(); }

    /** True in phase 2 until the spare sword has been drawn. */
    public boolean isRiftReserveSheathed() {
        // Phase 1 never reports a sheathed reserve.
        return getPhase() == 2 && !entityData.get(RIFT_RESERVE_DRAWN);
    }

    /**
     * A new sword stack on each call.
     */
    public ItemStack getRiftReserveItem() { return new ItemStack(Items.DIAMOND_SWORD); }

    /**
     * Stored in synced data, so clients see the draw.
     */
    public void setRiftReserveDrawn(final boolean drawn) { entityData.set(RIFT_RESERVE_DRAWN, drawn); }

    // ------------------------------------------------------------------ Fight participation

    /**
     * Scripted opponents and survival players are always valid; other mobs only when the config targets all mobs
     * and they can actually be hurt (or their ward can be broken).
     */
    public static boolean validOpponent(@Nullable final LivingEntity entity) {
        if (entity instanceof Opponent) return entity.isAlive() && !entity.isRemoved();
        if (entity instanceof Player player) {
            return player.isAlive() && !player.isCreative() && !player.isSpectator();
        }
        return entity instanceof Mob other && !(other instanceof AscendantHerobrine)
                && other.isAlive() && !other.isRemoved()
            && other.isAttackable()
            && AscendantConfig.targetAllMobs()
            && (!other.isInvulnerable() || AscendantConfig.execution() && Wards.breakable(other));
    }

    @Override
    public boolean mayStrike(final LivingEntity target) {
        // Strikes need the same validity as targeting.
        return validOpponent(target);
    }

    @Override
    public boolean piercesArmor(final LivingEntity target) {
        // Players keep their armour.
        return !(target instanceof Player);
    }

    @Override
    public void onBlowRefused(final LivingEntity target) {
        // The weapon master is told which target refused the blow.
        brain.master().refused(target);
    }

    @Override
    public boolean breaksWards(final LivingEntity target) {
        // Wards are broken only when execution is enabled and the target's ward is breakable.
        return AscendantConfig.execution() && Wards.breakable(target);
    }

    /** Line of sight, falling back to rays at the target's middle and near its feet. */
    public boolean canSee(final LivingEntity target) {
        if (hasLineOfSight(target)) return true;
        if (target.level() != level()) return false;
        final Vec3 eye = getEyePosition();
        for (final double height : new double[]{0.50D, 0.12D}) {
            final Vec3 sample = new Vec3(target.getX(), target.getY() + target.getBbHeight() * height, target.getZ());
            if (level().clip(new ClipContext(eye, sample,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this)).getType()
                    == HitResult.Type.MISS) return true;
        }
        return false;
    }

    /**
     * True while the brain's current art carries the EXECUTION trait; hurt then ignores non-player
     * attackers.
     */
    public boolean executing() {
        final Arts.Art performing = brain.currentArt();
        return performing != null && performing.has(Arts.Trait.EXECUTION);
    }

    public int executions() { return brain.master().executions(); }

    public int executionsBegun() { return brain.master().executionsBegun(); }

    public HerobrineBrain brain() { return brain; }

    @Override
    public boolean canAttack(final LivingEntity target) {
        return validOpponent(target) && super.canAttack(target);
    }

    @Override
    public boolean removeWhenFarAway(final double distanceSquared) {
        return false;
    }

    // ------------------------------------------------------------------ Boss bar

    @Override
    public void startSeenByPlayer(final ServerPlayer player) {
        super.startSeenByPlayer(player);
        bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(final ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    @Override
    public void die(final DamageSource source) {
        if (!level().isClientSide && sovereign() && (!authorized || getHealth() > 0F) && !fatal) {
            restoreLawfulHealth();
            defy(source);
            return;
        }
        // Marks the death fatal, so later remove calls are no longer refused.
        if (getHealth() <= 0F) fatal = true;
        brain.interrupt();
        bossBar.removeAllPlayers();
        super.die(source);
    }

    /** A sovereign refuses destroying removals that were not authorized. */
    @Override
    public void remove(final RemovalReason reason) {
        if (!level().isClientSide && sovereign() && reason.shouldDestroy() && !authorized && !fatal) {
            defy(null);
            return;
        }
        brain.interrupt();
        bossBar.removeAllPlayers();
        super.remove(reason);
    }

    /**
     * While sovereign, kill only flares the ward; otherwise super.hurt is called directly,
     * skipping this class's caps and parries.
     */
    public void kill() {
        if (!level().isClientSide && sovereign()) {
            defy(damageSources().genericKill());
            return;
        }
        brain.interrupt();
        authorized = true;
        try {
            super.hurt(damageSources().genericKill(), Float.MAX_VALUE);
        } finally {
            authorized = false;
        }
    }

    @Override
    public void setHealth(final float newHealth) {
        // Once in the level, a sovereign refuses health drops that did not come through a lawful path.
        if (!level().isClientSide && isAddedToLevel() && sovereign() && !authorized && newHealth < getHealth() - 1e-4f) {
            defy(null);
            return;
        }
        super.setHealth(newHealth);
        if (!level().isClientSide) lawfulHealth = getHealth();
    }

    /**
     * While sovereign he stays in peaceful difficulty.
     */
    protected boolean shouldDespawnInPeaceful() {
        return !sovereign();
    }

    /**
     * Running with the system property herobrine.tests set to true turns sovereignty off unless an
     * override is set.
     */
    public boolean sovereign() {
        return sovereignOverride != null ? sovereignOverride
                : !Boolean.getBoolean("herobrine.tests") && AscendantConfig.sovereign();
    }

    public void setSovereign(@Nullable final Boolean override) { sovereignOverride = override; }

    public int getWardTick() { return entityData.get(WARD); }

    /**
     * Updated from synced data on clients only.
     */
    private int clientWardFlare = -1000;
    /**
     * Set to 300 by seek; counts down each server tick and blocks new retribution.
     */
    private int retributionCooldown;
    private int retributions;

    /** Client tick of his newest ward flare; {@code -1000} until one is seen. */
    public int clientWardFlare() { return clientWardFlare; }

    /**
     * Runs for every synced key; only WARD changes are turned into client flares.
     */
    @Override
    public void onSyncedDataUpdated(final EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Ignore the initial sync; only later updates are flares.
        if (WARD.equals(key) && level().isClientSide && tickCount > 1) clientWardFlare = tickCount;
    }

    /** Whether a hit is an attempt to annihilate him rather than ordinary combat damage. */
    private boolean annihilating(final DamageSource source, final float amount) {
        if (!Float.isFinite(amount) || amount >= getMaxHealth() * 0.5f) return true;
        if (source.is(DamageTypes.GENERIC_KILL)) return true;
        return source.getEntity() != null && source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    public int retributions() { return retributions; }

    private void provoked(final DamageSource source, final float amount) {
        provoked(source, amount, false);
    }

    /**
     * When syntheticSource is true, the culprit search is not given the damage source's
     * namespace.
     */
    private void provoked(final DamageSource source, final float amount, final boolean syntheticSource) {
        if (retributionCooldown > 0 || decree != null || commandGestureTicks > 0 || !(level() instanceof ServerLevel world)
                || !sovereign() || !AscendantConfig.retribution()) return;
        // Major means at least 20% of max health (72 at 360), non-finite, a generic kill, or
        // invulnerability-bypassing with an attacker.
        final boolean major = !Float.isFinite(amount) || amount >= getMaxHealth() * 0.2f
                || source.is(DamageTypes.GENERIC_KILL)
                || source.getEntity() != null && source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (!major) return;
        // Without an attacking player, Retribution looks for the culprit.
        final ServerPlayer culprit = source.getEntity() instanceof ServerPlayer player ? player
                : source.getEntity() == null
                    ? Retribution.culprit(world, syntheticSource ? "" : Retribution.namespace(source)) : null;
        // Retribution decides whether this culprit must be sought; otherwise nothing happens.
        if (!(culprit != null && Retribution.mustBeSought(this, culprit))) return;
        seek(culprit, source);
    }

    /** Sets a decree to go after the player who tried to end him. */
    void seek(final ServerPlayer culprit, @Nullable final DamageSource source) {
        if (level().isClientSide || dismissed || !isAlive() || decree != null) return;
        retributionCooldown = 300;
        ++retributions;
        Retribution.hold(this);
        brain.interrupt();
        CombatEngine.stop(this);
        getNavigation().stop();
        LOGGER.info("[retribution] {} tried to end him ({} from {} blocks away, in {}): he goes for them",
                culprit.getGameProfile().getName(), source == null ? "an attempt" : source.getMsgId(),
                Math.round(distanceTo(culprit)), culprit.gameMode.getGameModeForPlayer());
        // How long the decree lasts is left to Retribution.patience for this culprit and source.
        decree = new CommandDecree(this, culprit.getUUID(), Retribution.patience(culprit, source));
    }

    /**
     * Restores health lost outside lawful paths and, every ten ticks, strips negative max-health modifiers and
     * a lowered base value.
     */
    private void enforceSovereignty() {
        if (defianceCooldown > 0) defianceCooldown--;
        if (!sovereign() || fatal) return;
        // The first tick seeds lawfulHealth from current health, since it starts at -1.
        if (lawfulHealth < 0f) {
            lawfulHealth = getHealth();
        } else if (getHealth() < lawfulHealth - 1e-4f) {
            restoreLawfulHealth();
            defy(null);
        }
        // Every 10 ticks, and only when the effective max health has fallen below 360, negative
        // modifiers are removed and the base is raised back.
        if (tickCount % 10 == 0) {
            final var max = getAttribute(Attributes.MAX_HEALTH);
            if (max != null && max.getValue() < 359.999) {
                boolean removed = false;
                // Iterates over a copy because removeModifier changes the live collection.
                for (final var modifier : List.copyOf(max.getModifiers())) {
                    if (modifier.amount() < 0D) {
                        max.removeModifier(modifier.id());
                        removed = true;
                    }
                }
                if (max.getBaseValue() < BASE_HEALTH) {
                    max.setBaseValue(BASE_HEALTH);
                    removed = true;
                }
                if (removed) defy(null);
            }
        }
    }

    /**
     * Calls super.setHealth so the restore skips this class's drop refusal; with no lawful value
     * yet, nothing is restored.
     */
    private void restoreLawfulHealth() {
        if (lawfulHealth <= 0f) return;
        authorized = true;
        try {
            super.setHealth(lawfulHealth);
        } finally {
            authorized = false;
        }
    }

    /**
     * Answers an unlawful attempt on him: flares the ward, puts the attacker's held item on cooldown and, when he
     * is free and the attacker close and in sight, parries them aside.
     */
    private void defy(@Nullable final DamageSource source) {
        // Runs before the cooldown check, so even a throttled defiance can start retribution with
        // an infinite, attacker-less provocation.
        if (source == null) provoked(damageSources().genericKill(), Float.POSITIVE_INFINITY, true);
        if (defianceCooldown > 0 || !(level() instanceof ServerLevel world)) return;
        defianceCooldown = 10;
        // Writing the current tick is what clients detect as a new flare.
        entityData.set(WARD, tickCount);
        level().playSound(null, getX(), getY() + 1.0, getZ(), ArtSounds.SOVEREIGN_WARD.get(),
                SoundSource.HOSTILE, 1.4f, 1.0f);
        world.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 1.1, getZ(), 40, .7D, .9D, .7D, .05D);
        final LivingEntity attacker = source != null && source.getEntity() instanceof LivingEntity l && l != this
                ? l : null;
        if (attacker == null) return;
        if (attacker instanceof ServerPlayer player) {
            final ItemStack held = player.getMainHandItem();
            // 100 ticks of cooldown on whatever item the player holds.
            if (!held.isEmpty()) player.getCooldowns().addCooldown(held.getItem(), 100);
        }
        final Combatant self = CombatEngine.get(this);
        final boolean ready = self.move == null || self.move.cancellable(self.tick)
                || self.move.kind == Move.Kind.REACTION;
        // The parry needs him free, the attacker within six blocks (36 squared) and in direct line
        // of sight.
        if (!ready || attacker.distanceToSqr(this) > 36D || !hasLineOfSight(attacker)) return;
        final Vec3 to = attacker.position().subtract(position());
        final float yaw = (float) (Mth.atan2(to.z, to.x) * (180f / Mth.PI)) - 90f;
        setYRot(yaw); yBodyRot = yaw; setYHeadRot(yaw); self.facing = yaw;
        brain.interrupt();
        CombatEngine.start(this, Arts.SOVEREIGN_PARRY, 0);
        level().playSound(null, getX(), getY() + 1.0, getZ(), ArtSounds.SOVEREIGN_PARRY.get(),
                SoundSource.HOSTILE, 1.2f, 1.0f);
        CombatEngine.throwAside(this, attacker);
    }

    /**
     * Damage share under a crowd: the number of attackers seen in the last 60 ticks, raised to the negative
     * configured resilience exponent.
     */
    private float crowdShare(final DamageSource source) {
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == this) return 1f;
        final long now = level().getGameTime();
        // The attacker is recorded before pruning, so it always counts itself, making the crowd at
        // least one.
        recentAttackers.put(attacker.getUUID(), now);
        if (now != attackersPrunedAt) {
            attackersPrunedAt = now;
            recentAttackers.values().removeIf(at -> now - at > 60L);
        }
        final int crowd = Math.max(1, recentAttackers.size());
        final double exponent = AscendantConfig.crowdResilience();
        return (float) Math.pow(crowd, -exponent);
    }

    /**
     * Remembers safe ground and escapes the void, walls, lava and drowning; hangs in place over the void when no
     * escape is found.
     */
    private void updateEnvironmentSafety() {
        if (environmentEscapeCooldown > 0) environmentEscapeCooldown--;
        // A safe spot is sampled every tenth tick while he stands dry on the ground, or at tick
        // zero.
        if ((onGround() || tickCount == 0) && !isInWaterOrBubble() && !isInLava() && tickCount % 10 == 0
                && safeStanding(position())) {
            lastSafePosition = position();
        }

        // Void danger starts four blocks below the minimum build height.
        final boolean voidDanger = getY() < level().getMinBuildHeight() - 4;
        // Drowning panic starts once air is at or below 180 while under water.
        final boolean drowningPanic = isUnderWater() && getAirSupply() <= 180;
        // escapeEnvironment runs only when a hazard is present; only the void case, when no escape
        // is found, halts him and turns gravity off.
        if ((voidDanger || isInWall() || isInLava() || drowningPanic) && !escapeEnvironment() && voidDanger) {
            setDeltaMovement(Vec3.ZERO);
            if (!isNoGravity()) {
                setNoGravity(true);
                voidSuspended = true;
            }
        }
    }

    /**
     * Candidates in order: the saved safe spot, a search around it (or around his position), then
     * a refuge near a player or the world spawn.
     */
    private boolean escapeEnvironment() {
        if (environmentEscapeCooldown > 0 || !(level() instanceof ServerLevel world)) return false;
        // The cooldown is set even when no spot is found, so failed attempts also wait 50 ticks.
        environmentEscapeCooldown = 50;
        Vec3 escape = lastSafePosition != null && safeStanding(lastSafePosition)
                ? lastSafePosition : null;
        if (escape == null) {
            escape = findNearbySafePosition(lastSafePosition != null ? lastSafePosition : position());
        }
        if (escape == null) {
            // No ground near him: go to ground near the closest player, or near world spawn.
            escape = findRefuge();
            if (escape != null) {
                LOGGER.info("[retribution] no ground is left round him: he goes where there is some ({} blocks off)",
                        Math.round(escape.distanceTo(position())));
            }
        }
        if (escape == null) {
            return false;
        }

        // A successful escape also refills air, puts out fire and restores gravity if it was
        // suspended.
        warpTo(escape);
        setAirSupply(getMaxAirSupply());
        clearFire();
        if (voidSuspended) {
            setNoGravity(false);
            voidSuspended = false;
        }
        // The escape spot becomes the next first candidate.
        lastSafePosition = escape;
        brain.interrupt();
        world.sendParticles(ParticleTypes.END_ROD, escape.x, escape.y + 1D, escape.z, 20, .4D, .7D, .4D, .02D);
        return true;
    }

    /**
     * Velocity and fall distance are reset so he lands without carried momentum or fall damage.
     */
    void warpTo(final Vec3 destination) {
        teleportTo(destination.x, destination.y, destination.z);
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0f;
    }

    /** Safe ground near the nearest living player, or else near the world spawn. */
    @Nullable Vec3 findRefuge() {
        if (!(level() instanceof ServerLevel world)) return null;
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        for (final ServerPlayer player : world.players()) {
            if (!player.isAlive() || player.isSpectator() || player.getY() < world.getMinBuildHeight()) continue;
            final double dist = player.distanceToSqr(this);
            if (dist >= bestDist) continue;
            final Vec3 candidate = findNearbySafePosition(player.position(), 2);
            if (candidate != null) { best = candidate; bestDist = dist; }
        }
        if (best != null) return best;
        final BlockPos spawn = world.getSharedSpawnPos();
        // Without a suitable player, the search starts from the top motion-blocking block at the
        // centre of the spawn column.
        final int topY = world.getHeight(Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ());
        return findNearbySafePosition(new Vec3(spawn.getX() + .5D, topY, spawn.getZ() + .5D));
    }

    @Nullable Vec3 findNearbySafePosition(final Vec3 origin) {
        return findNearbySafePosition(origin, 0);
    }

    /** Searches rings of radius 0, 2, 4 and 6 (skipping those below {@code minOffset}) at several heights. */
    @Nullable Vec3 findNearbySafePosition(final Vec3 origin, final int minOffset) {
        if (!finitePosition(origin)) return null;
        // The base height is clamped so the candidates stay inside build height at the origin.
        final int originY = Mth.clamp(Mth.floor(origin.y),
                level().getMinBuildHeight() + 1, level().getMaxBuildHeight() - 3);
        for (final int offset : new int[]{0, 2, 4, 6}) {
            if (offset < minOffset) continue;
            // Direction steps of 45° trace eight points on each ring.
            final int directions = offset == 0 ? 1 : 8;
            for (int direction = 0; direction < directions; ++direction) {
                final double angle = direction * Math.PI / 4D;
                for (final int dy : new int[]{0, 1, 2, -1, -2, 3, -3, 4, -4, 6, -6}) {
                    final Vec3 candidate = new Vec3(origin.x + Math.cos(angle) * offset, originY + dy,
                            origin.z + Math.sin(angle) * offset);
                    if (safeStanding(candidate)) return candidate;
                }
            }
        }
        return null;
    }

    /** Loaded, inside the world border, free of collision and liquid, and on a sturdy floor. */
    boolean safeStanding(final Vec3 destination) {
        if (!finitePosition(destination) || !(level() instanceof ServerLevel world)) return false;
        final BlockPos feet = BlockPos.containing(destination);
        if (world.isOutsideBuildHeight(feet)
                || !world.hasChunksAt(feet.offset(-1, -1, -1), feet.offset(1, 3, 1))
                || !world.getWorldBorder().isWithinBounds(feet)) return false;
        // His current bounding box is moved by the offset, so the test uses his real size.
        final AABB box = getBoundingBox().move(destination.subtract(position()));
        return world.noCollision(this, box) && !world.containsAnyLiquid(box)
                && world.getBlockState(feet.below()).isFaceSturdy(world, feet.below(), Direction.UP);
    }

    /**
     * Rejects NaN and infinity and keeps X and Z within ±29,999,984 and Y below 30 million.
     */
    private static boolean finitePosition(final Vec3 candidate) {
        return Double.isFinite(candidate.x) && Double.isFinite(candidate.y) && Double.isFinite(candidate.z)
                && Math.abs(candidate.x) <= 29_999_984D && Math.abs(candidate.z) <= 29_999_984D
                && Math.abs(candidate.y) < 30_000_000D;
    }

    public int getPhase() {
        return entityData.get(PHASE);
    }

    /**
     * False only after forcePhase, until the next load.
     */
    public boolean usesPatternRepertoire() {
        return !historicalCombatFixture;
    }

    public float getPosture() {
        return entityData.get(POSTURE);
    }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        brain.writePersistentEquipment(tag);
        tag.putInt("Awakening", getPhase());
        tag.putFloat("Posture", getPosture());
        tag.putInt("StaggerImmunity", staggerImmunity);
        tag.putBoolean("EnvironmentSuspended", voidSuspended);
        if (lastSafePosition != null && finitePosition(lastSafePosition)) {
            tag.putDouble("SafeX", lastSafePosition.x);
            tag.putDouble("SafeY", lastSafePosition.y);
            tag.putDouble("SafeZ", lastSafePosition.z);
        }
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        historicalCombatFixture = false;
        // A phase 1 save holding the plain pickaxe gets the sword back.
        final boolean savedPhaseTwo = tag.getInt("Awakening") >= 2;
        // Only an unmodified diamond pickaxe counts; a pickaxe carrying components is kept.
        final boolean legacyPickaxe = !savedPhaseTwo && getMainHandItem().is(Items.DIAMOND_PICKAXE)
                && getMainHandItem().getComponentsPatch().isEmpty();
        entityData.set(PHASE, 2);
        final float savedPosture = tag.getFloat("Posture");
        // Capped at 99, so a save can never load him at the stagger threshold.
        entityData.set(POSTURE, Float.isFinite(savedPosture) ? Mth.clamp(savedPosture, 0f, 99f) : 0f);
        // Immunity is clamped to its 0..160 range.
        staggerImmunity = Mth.clamp(tag.getInt("StaggerImmunity"), 0, 160);
        lastSafePosition = null;
        if (tag.contains("SafeX") && tag.contains("SafeY") && tag.contains("SafeZ")) {
            final var saved = new Vec3(tag.getDouble("SafeX"), tag.getDouble("SafeY"), tag.getDouble("SafeZ"));
            if (finitePosition(saved)) lastSafePosition = saved;
        }
        environmentEscapeCooldown = 0;
        // Do not restore a void suspension from the save.
        if (tag.getBoolean("EnvironmentSuspended")) setNoGravity(false);
        voidSuspended = false;
        // A save without hand items, an empty hand or the plain phase 1 pickaxe is given the
        // diamond sword again.
        if (!tag.contains("HandItems", Tag.TAG_LIST) || getMainHandItem().isEmpty()
                || legacyPickaxe) setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
    }
}
