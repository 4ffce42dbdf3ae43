package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.core.ArtSounds;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The six spirit weapons Herobrine summons: they perform katas on the nearest foe, guard for him,
 * and turn into tridents for the spear volley.
 */
final class SpiritArms {

    static final int COUNT = 6;

    // The blades the arms carry; slot 0 is replaced by the item laid down at summoning, if any.
    private static final ItemStack[] ARSENAL = {
            new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.NETHERITE_SWORD),
            new ItemStack(Items.GOLDEN_SWORD), new ItemStack(Items.IRON_SWORD),
            new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.NETHERITE_SWORD)
    };

    // The katas the weapons draw on. Weapons share them in rotation, skipping any kata another
    // weapon is already performing.
    private static final List<String> POOL = List.of(
            "kenjutsu-kesa", "kenshin-dragon-flash", "hema-longsword",
            "jian-flow", "korean-bonguk", "sao-horizontal-square",
            "kenjutsu-shomen", "kny-water-1", "kenjutsu-nukitsuke");

    private static final double WORK_RANGE = 13.0;

    private final AscendantHerobrine boss;
    private final SpiritWeapon[] weapons = new SpiritWeapon[COUNT];
    private final int[] rest = new int[COUNT];
    private final String[] doing = new String[COUNT];

    private boolean summoned, spears;
    private int volleys, guards, age, cycle;
    private ItemStack first = ItemStack.EMPTY;

    SpiritArms(AscendantHerobrine boss) {
        this.boss = boss;
    }

    // ---------------------------------------------------------------- queries

    int volleys() { return volleys; }

    /** Katas currently being performed, in weapon order. */
    List<String> doingNow() {
        List<String> out = new java.util.ArrayList<>();
        // doing can still hold an id for a weapon that has stopped, so both are checked.
        for (int i = 0; i < COUNT; i++) if (weapons[i] != null && weapons[i].performing() && doing[i] != null) {
            out.add(doing[i]);
        }
        return out;
    }

    /** Weapons at work this moment. */
    int performing() {
        int n = 0;
        for (SpiritWeapon w : weapons) if (w != null && w.performing()) n++;
        return n;
    }
    int guards() { return guards; }
    boolean summoned() { return summoned; }
    boolean spears() { return spears; }
    int alive() {
        int n = 0;
        for (SpiritWeapon w : weapons) if (w != null && w.isAlive() && !w.isRemoved()) n++;
        return n;
    }

    /** The living weapons. */
    List<SpiritWeapon> weapons() {
        List<SpiritWeapon> out = new java.util.ArrayList<>(COUNT);
        for (SpiritWeapon w : weapons) if (w != null && w.isAlive() && !w.isRemoved()) out.add(w);
        return out;
    }

    // ---------------------------------------------------------------- summon + liveness

    /** Stand the arms up at Herobrine's hand. */
    void summon(ItemStack laidDown) {
        // A second summon is ignored, so six weapons never become twelve.
        if (summoned || !(boss.level() instanceof ServerLevel level)) return;
        summoned = true;
        // A copy, so later changes to the caller's stack leave slot 0's blade as it was.
        first = laidDown.copy();
        Vec3 hand = boss.position().add(boss.getLookAngle().scale(0.5)).add(0, 1.5, 0);
        for (int i = 0; i < COUNT; i++) {
            weapons[i] = SpiritWeapon.create(boss, i, i == 0 && !first.isEmpty() ? first : ARSENAL[i], hand);
        }
        level.sendParticles(ParticleTypes.END_ROD, hand.x, hand.y, hand.z, 40, 0.5, 0.5, 0.5, 0.2);
        level.playSound(null, boss.getX(), boss.getY() + 1.5, boss.getZ(), ArtSounds.GATE_OPEN.get(),
                SoundSource.HOSTILE, 1.4f, 1.25f);
    }

    void dismiss() {
        if (boss.level() instanceof ServerLevel level) {
            for (SpiritWeapon w : weapons) {
                if (w == null || w.isRemoved()) continue;
                level.sendParticles(ParticleTypes.END_ROD, w.getX(), w.getY(), w.getZ(), 6, 0.2, 0.2, 0.2, 0.05);
                w.discard();
            }
        }
        // Slots are emptied so the next summon and renewal start from scratch.
        Arrays.fill(weapons, null);
        summoned = false;
        spears = false;
    }

    // ---------------------------------------------------------------- tick: make them work

    void tick() {
        if (!summoned || !(boss.level() instanceof ServerLevel)) return;
        age++;

        // Renew: any weapon that has been removed is replaced at Herobrine's side.
        for (int i = 0; i < COUNT; i++) {
            if (weapons[i] == null || weapons[i].isRemoved()) {
                weapons[i] = SpiritWeapon.create(boss, i,
                        spears ? new ItemStack(Items.TRIDENT)
                                : (i == 0 && !first.isEmpty() ? first : ARSENAL[i]),
                        boss.position().add(0, 1.4, 0));
            }
        }
        // Renewal runs before this return, so the volley always has all six; weapons renewed
        // during it come back as tridents.
        if (spears) return; // spears are driven by spearWave

        // The arms hold still while Herobrine wants them quiet.
        if (boss.spiritsQuiet()) return;

        LivingEntity foe = foe();
        for (SpiritWeapon w : weapons) {
            if (w == null || w.isRemoved()) continue;
            int i = w.index();
            if (w.performing()) continue;

            // A set slot with a weapon no longer performing means the kata has finished; the
            // weapon then rests 20 to 51 ticks.
            if (doing[i] != null) {                         // what it was doing just ended
                doing[i] = null;
                rest[i] = 20 + boss.getRandom().nextInt(32);
            }
            // Rest counts down even with no foe, but not while spears are out or the arms are
            // quiet.
            if (rest[i] > 0) { rest[i]--; continue; }

            if (foe == null || !w.idle()) continue;         // nothing to fight or busy - keep still
            Arts.Art art = chooseArt(i);
            if (art != null) {
                w.perform(art, foe, boss);
                doing[i] = art.id();
                volleys++;
            }
        }
    }

    /** Each blade rotates through the pool from its own offset, skipping katas already in flight. */
    @Nullable
    private Arts.Art chooseArt(int i) {
        for (int k = 0; k < POOL.size(); k++) {
            // Rotation index: own slot plus a shared cycle plus the skip count. With i = 2, cycle
            // = 5, k = 0 this picks (2+5+0) % 9 = 7. Cycle grows on every pick, so the next blade
            // to choose starts one kata further on.
            String id = POOL.get((i + cycle + k) % POOL.size());
            boolean taken = false;
            // Only another weapon's kata can be taken here: this weapon's own doing slot is null
            // by the time it chooses.
            for (String other : doing) if (id.equals(other)) taken = true;
            Arts.Art art = Arts.get(id);
            // Unknown ids are skipped like taken ones, so null comes back only when every pool
            // entry is taken or unknown.
            if (!taken && art != null) {
                cycle++;
                return art;
            }
        }
        return null;
    }

    /** The locked target if in range and in sight, otherwise the nearest valid foe, favouring players. */
    @Nullable
    private LivingEntity foe() {
        LivingEntity target = boss.getTarget();
        if (target != null && AscendantHerobrine.validOpponent(target)
                && boss.distanceToSqr(target) <= WORK_RANGE * WORK_RANGE && boss.canSee(target)) {
            return target;
        }

        LivingEntity best = null;
        double nearest = WORK_RANGE * WORK_RANGE;
        for (LivingEntity e : boss.level().getEntitiesOfClass(LivingEntity.class,
                boss.getBoundingBox().inflate(WORK_RANGE, 6, WORK_RANGE),
                candidate -> candidate != boss && AscendantHerobrine.validOpponent(candidate))) {
            // A player's squared distance is quartered, so a player 10 blocks away (100 becomes
            // 25) beats a mob at 6 (36).
            double d = boss.distanceToSqr(e) * (e instanceof Player ? 0.25 : 1.0);
            if (d < nearest && boss.canSee(e)) {
                nearest = d;
                best = e;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- guard

    /** The nearest weapon, idle ones first, moves to block at {@code at}. */
    void guard(Vec3 at) {
        if (!summoned) return;
        SpiritWeapon best = null;
        double nearest = Double.MAX_VALUE;
        for (SpiritWeapon w : weapons) {
            if (w == null || w.isRemoved()) continue;
            // A busy weapon pays 400, that is 20 blocks squared, so any idle weapon closer than 20
            // blocks wins over a busy weapon standing right on the spot.
            double d = w.position().distanceToSqr(at) + (w.idle() ? 0 : 400);
            if (d < nearest) {
                nearest = d;
                best = w;
            }
        }
        if (best == null) return;

        Vec3 chest = boss.position().add(0, 1.3, 0);
        // A point 1.5 blocks beyond the guard spot, on the line out from Herobrine's chest, so the
        // blade faces away from him.
        Vec3 across = at.add(at.subtract(chest).normalize().scale(1.5));
        best.order(List.of(
                SpiritWeapon.Leg.move(at, 1, 0).aimedAt(across),
                SpiritWeapon.Leg.move(at.add(0, 0.05, 0), 3, 0).aimedAt(across)), 0);
        best.flare(8);
        guards++;
    }

    // ---------------------------------------------------------------- Coda: the volley

    /** Turn every weapon into a trident, or back into its blade. */
    void spears(boolean on) {
        // Repeating the current state does nothing, so items and orders are not reset twice.
        if (!summoned || spears == on) return;
        spears = on;
        for (int i = 0; i < COUNT; i++) {
            SpiritWeapon w = weapons[i];
            if (w == null || w.isRemoved()) continue;
            w.setItem(on ? new ItemStack(Items.TRIDENT)
                    : (i == 0 && !first.isEmpty() ? first : ARSENAL[i]));
            // An empty order drops whatever legs the weapon was following.
            w.order(List.of(), 0);
            w.flare(10);
        }
        if (boss.level() instanceof ServerLevel level) {
            level.playSound(null, boss.getX(), boss.getY() + 1.5, boss.getZ(), ArtSounds.GATE_OPEN.get(),
                    SoundSource.HOSTILE, 1f, on ? 1.5f : 1.1f);
        }
    }

    /**
     * One wave of the spear volley.
     *
     * <ul>
     *   <li>{@code 0}, {@code 1}: each spear rises on a ring around the foe and drives in with thunder.</li>
     *   <li>{@code 2}: each spear circles the foe, cutting as it climbs.</li>
     *   <li>otherwise: each spear drops on the foe from above with thunder.</li>
     * </ul>
     */
    void spearWave(LivingEntity foe, int wave) {
        if (!summoned || !spears) return;
        RandomSource random = boss.getRandom();
        Vec3 centre = foe.position().add(0, foe.getBbHeight() * 0.55, 0);
        // At least 5 blocks; a foe 0.6 wide gives 0.72 + 4.5 = 5.22.
        double ring = Math.max(5.0, foe.getBbWidth() * 1.2 + 4.5);

        for (SpiritWeapon w : weapons) {
            if (w == null || w.isRemoved()) continue;
            int i = w.index();
            // Slots sit 60 degrees apart, each wave turns the ring by a further 0.5 rad, and a
            // jitter of up to 0.1 rad either way keeps the waves from looking alike.
            double azimuth = i * Math.PI / 3.0 + wave * 0.5
                    + (random.nextDouble() - 0.5) * 0.2;

            List<SpiritWeapon.Leg> legs = new ArrayList<>();
            switch (wave) {
                case 0, 1 -> {                 // in from the ring
                    // Odd slots start 1.2 blocks higher, so the ring alternates in height.
                    Vec3 from = centre.add(Math.cos(azimuth) * ring, 1.6 + (i % 2) * 1.2, Math.sin(azimuth) * ring);
                    Vec3 to = centre.add(Math.cos(azimuth) * 0.5, (random.nextDouble() - 0.5) * 0.8,
                            Math.sin(azimuth) * 0.5);
                    legs.add(SpiritWeapon.Leg.move(from, 4, 0.8f).aimedAt(centre));
                    legs.add(SpiritWeapon.Leg.cut(to, 3, 9.0f).aimedAt(centre)
                            .thunderous(i % 2 == 0 ? 7.0f : 3.0f));
                }
                case 2 -> {                    // circling cuts around the foe
                    double r = Math.max(3.2, foe.getBbWidth() * 0.9 + 2.4);
                    Vec3 start = centre.add(Math.cos(azimuth) * r, 0.3, Math.sin(azimuth) * r);
                    legs.add(SpiritWeapon.Leg.move(start, 3, 0.4f));
                    for (int q = 1; q <= 4; q++) {                       // a quarter turn per cut, rising
                        // With q from 1 to 4, a steps 45 degrees at a time, ending half a circle
                        // from the start, and height climbs from 0.45 to 0.9.
                        double a = azimuth + q * Math.PI / 4.0;
                        legs.add(SpiritWeapon.Leg.cut(centre.add(Math.cos(a) * r, 0.3 + q * 0.15,
                                Math.sin(a) * r), 3, 6.0f));
                    }
                }
                default -> {                   // straight down from above
                    // Drop heights are 7, 8 or 9 blocks, following slot modulo 3.
                    Vec3 from = centre.add(Math.cos(azimuth) * 2.2, 7 + i % 3, Math.sin(azimuth) * 2.2);
                    legs.add(SpiritWeapon.Leg.move(from, 4, 0.0f).aimedAt(centre));
                    legs.add(SpiritWeapon.Leg.cut(centre.add(Math.cos(azimuth) * 0.4, -0.2,
                            Math.sin(azimuth) * 0.4), 4, 12.0f).aimedAt(centre).thunderous(8f));
                }
            }
            // Delay i % 3 (0, 1 or 2) staggers the six so they do not all land together.
            w.order(legs, i % 3);
        }
    }

    // ---------------------------------------------------------------- the bolt

    /** Visual lightning at {@code at} that hurts valid opponents around it. */
    static void thunder(AscendantHerobrine boss, Vec3 at, float damage) {
        if (!(boss.level() instanceof ServerLevel level)) return;
        // The bolt is only for show; damage below is dealt even if it cannot be created.
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(at.x, at.y, at.z);
            // A visual-only bolt sets no fires and deals no vanilla damage, so only the hits below
            // count.
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(at, at).inflate(2.6, 3.2, 2.6),
                candidate -> candidate != boss && candidate.isAlive()
                        && AscendantHerobrine.validOpponent(candidate))) {
            if (e instanceof Player) {
                // Players only take a spark of damage from the bolt.
                CombatEngine.CORE_DAMAGE.set(true);
                CombatEngine.ART_DAMAGE.set(true);
                try {
                    // Player damage is capped at 2 whatever the wave asked for.
                    e.hurt(boss.damageSources().mobAttack(boss), Math.min(damage, 2f));
                } finally {
                    CombatEngine.CORE_DAMAGE.set(false);
                    CombatEngine.ART_DAMAGE.set(false);
                }
            } else {
                CombatEngine.ultimateHurt(e, boss, boss, damage);
            }
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.3, at.z, 14, 0.6, 0.4, 0.6, 0.35);
    }
}
