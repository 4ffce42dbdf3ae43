package dev.ascendant.herobrine.core;

import java.util.ArrayList;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/**
 * Ward handling: detecting and stripping the protections (invulnerability
 * flags, resistance-style effects, absorption, the Wither's invulnerable
 * phase) that would otherwise make a mob untouchable by art damage.
 * Players are never affected.
 */
public final class Wards {
    private Wards() {}

    /** The giant signature: boss-scale max HP. */
    public static final float GIANT_HEALTH = 80.0f;

    /** Words in an effect's registry path that mark it as a ward. */
    private static final Pattern WARD = Pattern.compile(
        "sun_?block|invuln|immun|invinc|shield|barrier|ward|protect|aegis|bulwark"
            + "|oakskin|fortif|stoneskin|sanctuar|resist|armor|bubble");

    /** Whether wards on this entity may be broken: a non-player that is an
     *  {@link Enemy} or has at least {@link #GIANT_HEALTH} max HP. */
    public static boolean breakable(LivingEntity e) {
        // A non-Enemy qualifies only by max HP. 80.0 qualifies, 79.9 does not.
        return !(e instanceof Player)
            && (e instanceof Enemy || e.getMaxHealth() >= GIANT_HEALTH);
    }

    /** An effect granting immunity: resistance at amplifier 4 or above, or a
     *  non-vanilla effect whose id matches the ward vocabulary. */
    private static boolean immune(MobEffectInstance d) {
        // Resistance cuts damage by 20% per level, so amplifier 4 (level V) blocks all of it.
        // Lower amplifiers return false here and never reach the vocabulary check.
        if (d.getEffect().value() == MobEffects.DAMAGE_RESISTANCE.value())
            return d.getAmplifier() >= 4;
        var id = BuiltInRegistries.MOB_EFFECT.getKey(d.getEffect().value());
        // Vanilla effects are excluded, so minecraft:fire_resistance matches "resist" but is not
        // immune.
        return id != null && !id.getNamespace().equals("minecraft") && WARD.matcher(id.getPath()).find();
    }

    /** The dispel predicate: immune effects, beneficial effects, and any
     *  effect whose id matches the ward vocabulary. */
    private static boolean dispellable(MobEffectInstance d) {
        if (immune(d)) return true;
        // Beneficial effects are removed whatever their id.
        if (d.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL) return true;
        var id = BuiltInRegistries.MOB_EFFECT.getKey(d.getEffect().value());
        // Unlike immune, this has no namespace filter, so a non-beneficial vanilla effect whose
        // path matches is removed too.
        return id != null && WARD.matcher(id.getPath()).find();
    }

    /** Is the victim warding this attack? Non-mutating: reads the
     *  invulnerable flag, the live effect set, the Wither's invulnerable
     *  phase and the vanilla damage-immunity check. Players and removed
     *  entities are never shielded. */
    public static boolean shielded(LivingEntity victim, LivingEntity artist) {
        if (victim instanceof Player || victim.isRemoved()) return false;
        if (victim.isInvulnerable()) return true;
        // Only immune effects shield. A ward that is merely dispellable does not.
        for (var d : victim.getActiveEffects()) if (immune(d)) return true;
        if (victim instanceof WitherBoss w && w.getInvulnerableTicks() > 0) return true;
        // A mod that throws inside its immunity check reads as unshielded.
        try { return victim.isInvulnerableTo(victim.damageSources().mobAttack(artist)); }
        catch (RuntimeException brokenMod) { return false; }
    }

    /** Removes the victim's wards: unsets {@code invulnerable}, zeroes
     *  {@code invulnerableTime}, removes dispellable effects, drains
     *  absorption and ends the Wither's invulnerable phase. Returns whether
     *  anything was removed. */
    public static boolean strip(LivingEntity victim) {
        if (victim instanceof Player) return false;
        boolean any = false;
        if (victim.isInvulnerable()) { victim.setInvulnerable(false); any = true; }
        // Zeroed unconditionally but never sets any, so a victim with only this cooldown yields
        // false.
        victim.invulnerableTime = 0;
        // Iterates over a copy because removeEffect changes the live effect set during the loop.
        for (var d : new ArrayList<>(victim.getActiveEffects())) {
            if (!dispellable(d)) continue;
            victim.removeEffect(d.getEffect());
            any = true;
        }
        if (victim.getAbsorptionAmount() > 0) { victim.setAbsorptionAmount(0); any = true; }
        if (victim instanceof WitherBoss w && w.getInvulnerableTicks() > 0) {
            w.setInvulnerableTicks(0); any = true;
        }
        return any;
    }

    /** Roots a non-player in place with a hidden slowness X effect. */
    public static void pin(LivingEntity victim, int ticks) {
        if (victim instanceof Player) return;
        victim.addEffect(new MobEffectInstance(
            MobEffects.MOVEMENT_SLOWDOWN,
            ticks, 9, false, false, false));
    }

    /** Kills a non-player victim outright: strips its wards, hurts it with a
     *  generic-kill source attributed to the artist and, if it survives,
     *  strips again and forces its health to zero. Returns whether the
     *  victim ended up dead or removed. */
    public static boolean execute(LivingEntity victim, LivingEntity artist) {
        if (victim instanceof Player || victim == artist || victim.isRemoved()
                || !(victim.level() instanceof ServerLevel)) return false;
        // Already dying counts as success without another hit.
        if (victim.isDeadOrDying()) return true;
        strip(victim);
        var kill = new DamageSource(
            victim.damageSources().genericKill().typeHolder(), artist);
        // Set just before the hit and cleared in finally, so they are reset even if hurt or die
        // throws.
        CombatEngine.CORE_DAMAGE.set(true);
        CombatEngine.ART_DAMAGE.set(true);
        try {
            victim.hurt(kill, Float.MAX_VALUE);
            // The hit did not kill: strip again and force the death.
            if (!victim.isDeadOrDying()) {
                strip(victim);
                victim.setHealth(0);
                // Re-checked after setHealth(0) so that die runs only on a victim now dying and
                // not yet removed.
                if (victim.isDeadOrDying() && !victim.isRemoved()) victim.die(kill);
            }
        } finally {
            CombatEngine.CORE_DAMAGE.set(false);
            CombatEngine.ART_DAMAGE.set(false);
        }
        // Read after the flags are cleared. A victim removed instead of killed also counts as
        // settled.
        return victim.isDeadOrDying() || victim.isRemoved();
    }
}
