package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.AscendantConfig;
import dev.ascendant.herobrine.core.ArtSounds;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Last Stand phase, entered when the boss drops to the configured health threshold.
 *
 * <p>While active the boss lays his weapon down, fights through summoned spirit arms, parries
 * incoming blows automatically, and heals from the damage he deals. On exit the weapon is handed
 * back.
 */
final class LastStand {

    static final float THRESHOLD = 0.10F;

    private static final ResourceLocation SPEED =
            ResourceLocation.fromNamespaceAndPath("herobrine_ascendant", "last_stand_speed");

    private final AscendantHerobrine boss;
    private boolean active;
    private int age;
    private int parries;       // how many blows were auto-parried since entering
    private int releaseTries;

    /** Whether the finale release art is still waiting to be started. */
    private boolean releasePending;
    /** Game time of the last parry effect, to throttle the visuals and sound. */
    private long lastShow = -100L;
    /** The weapon he held when the phase began, returned on exit. */
    private ItemStack laidDown = ItemStack.EMPTY;
    /** The spirit arms he fights with during the phase. */
    @Nullable
    private SpiritArms arms;
    /** Override; null leaves it to the health trigger. {@code true} enters regardless. */
    @Nullable private Boolean forced;

    LastStand(AscendantHerobrine boss) { this.boss = boss; }

    boolean active() { return active; }
    void force(@Nullable final Boolean on) { forced = on; }
    int age() { return age; }

    /**
     * Number of blows parried since the phase began.
     */
    int parries() { return parries; }

    @Nullable
    SpiritArms arms() { return arms; }


    private boolean allowed() {
        return boss.isWeaponMaster() && AscendantConfig.lastStand() && !boss.isAwakening();
    }

    void tick() {
        if (boss.level().isClientSide || !(boss.level() instanceof ServerLevel)) return;
        // Health at or below this enters the phase; with max health 1000 and threshold 0.10 it is
        // 100. Health must also be above zero, so a dead boss never enters.
        final float floor = boss.getMaxHealth() * (float) AscendantConfig.lastStandThreshold();

        if (!active) {
            final boolean enter = forced != null ? forced
                    : allowed() && boss.getHealth() > 0.0F && boss.getHealth() <= floor;
            if (enter && boss.isAlive()) begin();
            return;
        }

        // Leaving needs a higher health mark than entering, so the phase doesn't flicker.
        final boolean stay = forced != null ? forced
                : allowed() && boss.getHealth() <= Math.max(floor * 1.5F, boss.getMaxHealth() * 0.5F) + 1.0F;
        if (!boss.isAlive() || !stay) {
            end();
            return;
        }

        age++;

        // Keep trying to start the release art; if the arms still aren't summoned after a while,
        // summon them directly so the phase can't stall.
        if (releasePending) {
            tryRelease();
        } else if (arms != null && !arms.summoned() && age > 60 && !boss.isArtActive()) {
            release();
        }

        if (arms != null) arms.tick();
    }

    /**
     * Tries to begin the finale release art; after too many failed tries, releases directly.
     */
    private void tryRelease() {
        final Arts.Art art = Arts.get("finale-release");
        // Only starts on the ground, unstaggered, and when the brain accepts the art. A failed try
        // is retried next tick.
        if (art != null && boss.onGround() && !boss.isStaggered()
                && boss.brain().startArt(null, art)) {
            releasePending = false;
            return;
        }
        // The 31st failed try gives up on the art and summons the arms directly, so a stuck start
        // costs at most about 31 ticks.
        if (++releaseTries > 30) {
            releasePending = false;
            release();
        }
    }

    // The weapon still owed back after the phase ended while it couldn't be handed over yet.
    private ItemStack owed = ItemStack.EMPTY;
    /** Drain heals him up to this fraction of max health. */
    static final float DRAIN_CAP = 0.5F;
    /** Largest heal from a single blow, as a fraction of max health. */
    static final float DRAIN_BLOW = 0.04F;

    /**
     * Until when the crossbow barrage runs, and how many crossbows it uses.
     */
    private long barrageUntil;
    private int barrageCrossbows;

    /** The item layer, run once per tick after the brain. */
    void afterTick() {
        if (boss.level().isClientSide) return;
        // An owed weapon is handed back only into an empty main hand of a living boss. Either way
        // the debt is cleared after one attempt.
        if (!active && !owed.isEmpty()) {
            if (boss.isArtActive()) return;   // wait until the art no longer uses his hands
            if (boss.getMainHandItem().isEmpty() && boss.isAlive())
                boss.setItemSlot(EquipmentSlot.MAINHAND, owed);
            owed = ItemStack.EMPTY;
            return;
        }
        if (!active) return;
        if (boss.isArtActive() || boss.decreeActive()) return;
        if (boss.getMainHandItem().isEmpty()) return;

        // Only the first weapon taken is remembered. Anything placed in his hand later is cleared
        // without being kept.
        if (laidDown.isEmpty()) laidDown = boss.getMainHandItem().copy();
        boss.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    }

    private void begin() {
        active = true;
        age = 0;
        parries = 0;
        owed = ItemStack.EMPTY;
        boss.setLastStandFlag(true);

        // Cancel whatever he was committed to before the phase takes over.
        boss.brain().interrupt();
        CombatEngine.stop(boss);
        boss.brain().master().resetStyle();

        if (laidDown.isEmpty() && !boss.getMainHandItem().isEmpty()) {
            laidDown = boss.getMainHandItem().copy();
        }
        final AttributeInstance speed = boss.getAttribute(Attributes.MOVEMENT_SPEED);
        // The modifier is added only when absent, so re-entering never adds the +0.11 flat speed
        // twice.
        if (speed != null && speed.getModifier(SPEED) == null) {
            speed.addTransientModifier(new AttributeModifier(SPEED, 0.11D, AttributeModifier.Operation.ADD_VALUE));
        }
        // The arms must exist before tryRelease, because a direct release needs them.
        arms = new SpiritArms(boss);
        releasePending = true;
        releaseTries = 0;
        tryRelease();
    }

    void end() {
        // Safe to call repeatedly. Only the first call after begin undoes the phase.
        if (!active) return;
        active = false;
        releasePending = false;
        boss.setLastStandFlag(false);

        final AttributeInstance speed = boss.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(SPEED);

        if (arms != null) { arms.dismiss(); arms = null; }

        // Hand the weapon back now if his hand is free and no art is running; otherwise owe it.
        if (!laidDown.isEmpty() && boss.isAlive()) {
            if (boss.getMainHandItem().isEmpty() && !boss.isArtActive()) {
                boss.setItemSlot(EquipmentSlot.MAINHAND, laidDown);
            } else {
                owed = laidDown;
            }
        }
        laidDown = ItemStack.EMPTY;
    }

    /**
     * Summons the spirit arms with the laid-down weapon, or a diamond sword if there was none.
     */
    void release() {
        if (!active || arms == null) return;
        arms.summon(laidDown.isEmpty() ? new ItemStack(Items.DIAMOND_SWORD) : laidDown);
    }

    private boolean armsSummoned() {
        return arms != null && arms.summoned();
    }

    /**
     * Health floor he can't be brought below: the threshold before the phase, half of it while
     * the arms are not yet summoned, and none once they are.
     */
    float floor() {
        // A forced exit or a disallowed phase removes the floor entirely.
        if (!allowed() || forced == Boolean.FALSE) return 0.0F;
        if (!active || !armsSummoned()) {
            final float low = boss.getMaxHealth() * (float) AscendantConfig.lastStandThreshold();
            // With max 1000 and threshold 0.10 the floor is 100 before the phase and 50 while
            // active without arms. It is never above current health, so it never raises him.
            return Math.min(active ? low * 0.5F : low, boss.getHealth());
        }
        return 0.0F;
    }

    /**
     * Heals him from the damage he deals, per blow and in total capped.
     */
    void drain(final float dealt, final LivingEntity victim) {
        if (!active || !boss.isAlive() || victim == boss || dealt <= 0.0F || !armsSummoned()) return;
        final float cap = boss.getMaxHealth() * DRAIN_CAP;
        final float room = cap - boss.getHealth();
        if (room <= 0.0F) return;
        // With max 1000 the total cap is 500 and a blow heals at most 40. At 480 health, a
        // 60-damage blow heals min(60, 40, 20) = 20.
        final float back = Math.min(Math.min(dealt, boss.getMaxHealth() * DRAIN_BLOW), room);
        boss.setHealth(boss.getHealth() + back);

        // Particles show on every third tick only, however many blows land.
        if (boss.level() instanceof final ServerLevel level && boss.tickCount % 3 == 0) {
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                    boss.getX(), boss.getY() + 1.4D, boss.getZ(), 2, 0.3D, 0.5D, 0.3D, 0.02D);
        }
    }

    /**
     * Parries an incoming hit; returns {@code true} if the hit should be ignored.
     */
    boolean autoParry(final DamageSource source, final float amount) {
        if (!active || boss.isStaggered()) return false;
        final Entity attacker = source.getEntity();
        final Entity direct = source.getDirectEntity();
        // From here on the hit is always cancelled. Parries counted and posture gained are not
        // throttled; only the effects below are.
        if (attacker == null && direct == null) return false;   // environmental damage
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (attacker == boss || direct == boss) return false;   // his own damage goes through
        if (!(boss.level() instanceof final ServerLevel level)) return false;

        parries++;
        // Posture gain scales with the attacker's composure, and players are flagged separately.
        boss.addPostureFromParry(cost(attacker, amount) * boss.composure(attacker), attacker instanceof Player);
        final long now = level.getGameTime();
        final Vec3 at = contact(attacker, direct);
        // The shot is reversed at 60% speed and owned by the boss, so its later hits count as his
        // own damage and pass line 258.
        if (direct instanceof final Projectile shot && direct != attacker) {
            // Deflect the projectile back and claim it.
            shot.setDeltaMovement(shot.getDeltaMovement().scale(-0.6D));
            shot.setOwner(boss);
            // These flags send the new velocity to clients.
            shot.hasImpulse = true;
            shot.hurtMarked = true;
        }
        // Effects play at most once per 2 game ticks, so rapid hits don't stack sound and
        // particles.
        if (now - lastShow < 2L) return true;
        lastShow = now;

        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 10, 0.08D, 0.08D, 0.08D, 0.5D);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 3, 0.05D, 0.05D, 0.05D, 0.12D);
        level.playSound(null, at.x, at.y, at.z, ArtSounds.SWORD_CLASH.get(), SoundSource.HOSTILE,
                0.9F, 1.1F + boss.getRandom().nextFloat() * 0.5F);

        // Attackers within ten blocks get thrown aside.
        if (attacker instanceof final LivingEntity them && them.distanceToSqr(boss) < 10.0D * 10.0D) {
            CombatEngine.throwAside(boss, them);
        }
        if (arms != null) arms.guard(at);
        return true;
    }

    /**
     * Posture cost of a parried blow: larger and clamped for players, relative to max health
     * for everything else.
     */
    private float cost(@Nullable final Entity attacker, final float amount) {
        // A player's 10-damage hit costs 16; anything from 5 to 15 damage lands between 8 and 24.
        if (attacker instanceof Player) return Mth.clamp(amount * 1.6F, 8.0F, 24.0F);
        // 20 damage against max health 1000 costs 1.1, kept between 0.4 and 5.
        return Mth.clamp(amount / boss.getMaxHealth() * 55.0F, 0.4F, 5.0F);
    }

    /** Roughly where boss and attacker meet; the parry effects play there. */
    private Vec3 contact(@Nullable final Entity attacker, @Nullable final Entity direct) {
        final Vec3 mine = boss.getEyePosition().add(0.0D, -0.3D, 0.0D);
        // The caller has already ruled out both being null, so from is never null.
        final Entity from = direct != null ? direct : attacker;
        final Vec3 theirs = from instanceof final LivingEntity living ? living.getEyePosition() : from.position();
        final Vec3 line = theirs.subtract(mine);
        final double d = line.length();
        // Overlapping positions would divide by zero; the boss's own point is used instead.
        if (d < 1.0E-3D) return mine;
        // Half the distance toward the attacker, at most 1.1 blocks: 4 blocks away gives 1.1, 1
        // block away gives 0.5.
        return mine.add(line.scale(Math.min(1.1D, d * 0.5D) / d));
    }

    /**
     * Records the start of a crossbow barrage and how many crossbows it uses.
     */
    void barrageStarted(final int crossbows) {
        barrageCrossbows = crossbows;
        // barrageActive stays true for 170 ticks after this call.
        barrageUntil = boss.level().getGameTime() + 140L + 30L;
    }

    boolean barrageActive() { return boss.level().getGameTime() < barrageUntil; }

    int barrageCrossbows() { return barrageCrossbows; }

    /** Turns the arms' spears off when an art ends. */
    void artEnded(@Nullable final Arts.Art art) {
        if (!active || arms == null || !arms.spears()) return;
        arms.spears(false);
    }
}
