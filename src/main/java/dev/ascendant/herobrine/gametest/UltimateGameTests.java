package dev.ascendant.herobrine.gametest;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.LoggerFactory;

/**
 * Ultimate arts, measured end to end through his own path.
 *
 * <p>The measure is what comes off the victim's health bar, through its
 * armour, so the test reads the victim's bar and nothing else.
 */
@PrefixGameTestTemplate(false)
public final class UltimateGameTests {

    private static final String NS = "herobrine_ascendant";
    private UltimateGameTests() {}

    /** A giant: a lot of health under a great deal of armour. */
    static Mob giant(GameTestHelper h, Vec3 at, float health) {
        Mob g = h.spawn(EntityType.IRON_GOLEM, at);
        g.setNoAi(true);
        g.setPersistenceRequired();
        // Set before setHealth, which clamps to the current maximum; the other order would leave
        // the golem at its default maximum.
        g.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        // With armour 20 and toughness 12, a hit of d loses clamp(20 - d/5, 4, 20)/25 of itself:
        // 10 gets through as 2.8, and 50 as 30.
        g.getAttribute(Attributes.ARMOR).setBaseValue(20.0);
        g.getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(12.0);
        g.setHealth(health);
        return g;
    }

    /**
     * Fires the named ultimate at a giant from his own path and checks what it
     * took. Read only after the art is over.
     */
    private static void weigh(GameTestHelper h, String art, double distance, float lo, float hi) {
        AscendantHerobrine boss = h.spawn(HerobrineAscendant.HEROBRINE.get(), new Vec3(48.0, 2.05, 40.0));
        boss.setWeaponMaster(false);
        boss.setSovereign(false);
        // The art's name seeds his random, so each art rolls the same way on every run.
        boss.getRandom().setSeed(art.hashCode());

        Mob giant = giant(h, new Vec3(48.0, 2.0, 40.0 + distance), 500.0f);
        // Single-slot arrays, since the tick lambda can only capture effectively final locals.
        boolean[] fired = {false};
        long[] landed = {0};
        h.onEachTick(() -> {
            if (!fired[0]) {
                // He spawns a little above the floor; firing waits until he has landed and a few
                // ticks have passed. If forceArt returns false, it is tried again next tick.
                if (h.getTick() <= 6 || !boss.onGround()) return;
                fired[0] = boss.forceArt(giant, art);
                return;
            }
            // The giant has no AI: he must come out of it untouched.
            h.assertTrue(boss.getHealth() >= boss.getMaxHealth() - 0.01f,
                    "The giant never touched him: " + boss.getHealth());

            if (boss.isArtActive()) return;
            // getTick is already past 6 by now, so 0 only ever means the end of the art has not
            // been seen yet.
            if (landed[0] == 0) landed[0] = h.getTick();
            // Wait 30 ticks after the art ends for the last hits to count.
            if (h.getTick() < landed[0] + 30) return;

            float dealt = 500.0f - giant.getHealth();
            // For example 150 taken gives 0.30, inside excalibur's 0.24 to 0.34.
            float fraction = dealt / 500.0f;
            LoggerFactory.getLogger("ultimate").info(
                    "[ultimate] {} took {} of a giant's health ({} left of 500) in {} ticks",
                    art, fraction, giant.getHealth(), h.getTick());
            h.assertTrue(giant.isAlive(), art + " must not kill a giant outright: it took " + fraction);
            h.assertTrue(fraction >= lo && fraction <= hi, art + " must take between " + lo + " and " + hi
                    + " of the giant's health, took " + fraction + " (health " + giant.getHealth() + ")");
            giant.discard();
            boss.dismiss();
            h.succeed();
        });
    }

    @GameTest(template = "arena", templateNamespace = NS, timeoutTicks = 500)
    public static void excalibur_takes_a_third_of_a_giants_health_through_its_armour(GameTestHelper h) {
        weigh(h, "ultimate-excalibur", 14, 0.24f, 0.34f);
    }

    @GameTest(template = "arena", templateNamespace = NS, timeoutTicks = 500)
    public static void the_gates_of_babylon_take_a_quarter_of_a_giants_health_through_its_armour(GameTestHelper h) {
        weigh(h, "ultimate-babylon", 14, 0.17f, 0.30f);
    }

    @GameTest(template = "arena", templateNamespace = NS, timeoutTicks = 500)
    public static void amakakeru_takes_a_third_of_a_giants_health_in_one_pass(GameTestHelper h) {
        weigh(h, "ultimate-amakakeru", 6, 0.26f, 0.40f);
    }

    /**
     * Twenty ticks is enough: nothing is waited for, the registry is only read.
     */
    @GameTest(template = "arena", templateNamespace = NS, timeoutTicks = 20)
    public static void the_ultimates_are_registered_and_kept_for_the_weapon_master_alone(GameTestHelper h) {
        for (String id : new String[]{"ultimate-excalibur", "ultimate-babylon", "ultimate-amakakeru"}) {
            var art = dev.ascendant.herobrine.core.Arts.get(id);
            h.assertTrue(art != null, id + " must be registered");
            h.assertTrue(art.has(dev.ascendant.herobrine.core.Arts.Trait.ULTIMATE), id + " is an ultimate");
            // Never chosen as a crowd art.
            h.assertFalse(art.has(dev.ascendant.herobrine.core.Arts.Trait.AOE)
                    || art.has(dev.ascendant.herobrine.core.Arts.Trait.STATIONARY), id + " is never chosen as a crowd art");
        }
        h.succeed();
    }

    /** Spawns him as the weapon master, with a fixed seed. */
    private static AscendantHerobrine master(GameTestHelper h, Vec3 at, long seed) {
        AscendantHerobrine boss = h.spawn(HerobrineAscendant.HEROBRINE.get(), at);
        boss.setWeaponMaster(true);
        boss.setSovereign(false);
        boss.getRandom().setSeed(seed);
        return boss;
    }

    /**
     * He stands at a giant that never answers; the thing under test is whether
     * he looses an ultimate at it by himself, and whether it hurts.
     */
    private static void looses(GameTestHelper h, double distance, long seed) {
        AscendantHerobrine boss = master(h, new Vec3(48.0, 2.05, 40.0), seed);
        Mob giant = giant(h, new Vec3(48.0, 2.0, 40.0 + distance), 500.0f);

        h.onEachTick(() -> {
            h.assertTrue(boss.isAlive(), "He must stand");
            if (boss.ultimates() == 0) {
                // He has seventeen seconds to loose one.
                h.assertTrue(h.getTick() < 340,
                        "He must loose an ultimate at a giant within seventeen seconds: " + boss.masterStatus());
                return;
            }
            if (boss.isArtActive() || h.getTick() < 60) return;
            // Measured by what it took, because invulnerability frames would
            // make any count of blows a lie.
            if (giant.getHealth() > 400.0f) {
                h.assertTrue(h.getTick() < 700, "It must hurt the giant: " + giant.getHealth() + " " + boss.masterStatus());
                return;
            }
            giant.discard();
            boss.dismiss();
            h.succeed();
        });
    }

    @GameTest(template = "arena", templateNamespace = NS, timeoutTicks = 800)
    public static void he_looses_an_ultimate_at_a_giant_standing_off(GameTestHelper h) {
        looses(h, 14, 11L);
    }

    @GameTest(template = "arena", templateNamespace = NS, timeoutTicks = 800)
    public static void he_looses_an_ultimate_at_a_giant_at_his_throat(GameTestHelper h) {
        looses(h, 3, 12L);
    }

    @GameTest(template = "arena", templateNamespace = NS, timeoutTicks = 900)
    public static void he_keeps_his_ultimates_from_whatever_is_not_worth_them(GameTestHelper h) {
        AscendantHerobrine boss = master(h, new Vec3(48.0, 2.05, 40.0), 13L);
        // Nothing here is worth an ultimate: a zombie, a pig, and a golem with
        // ordinary health.
        Mob zombie = h.spawn(EntityType.ZOMBIE, new Vec3(46.0, 2.0, 44.0));
        zombie.setNoAi(true);
        Mob pig = h.spawn(EntityType.PIG, new Vec3(50.0, 2.0, 46.0));
        pig.setNoAi(true);
        // Same armour as the giants but only 79 health, so armour alone must not make a target
        // worth an ultimate.
        Mob golem = giant(h, new Vec3(48.0, 2.0, 52.0), 79.0f);

        h.onEachTick(() -> {
            h.assertTrue(boss.ultimates() == 0, "Nothing here is worth an ultimate: " + boss.masterStatus());
            // 800 ticks of no ultimate, with 100 to spare before the timeout.
            if (h.getTick() < 800) return;
            zombie.discard();
            pig.discard();
            golem.discard();
            boss.dismiss();
            h.succeed();
        });
    }

    @GameTest(template = "arena", templateNamespace = NS, timeoutTicks = 900)
    public static void he_never_looses_one_at_a_player_however_long_they_stand_with_a_giant(GameTestHelper h) {
        AscendantHerobrine boss = master(h, new Vec3(48.0, 2.05, 40.0), 14L);
        Mob giant = giant(h, new Vec3(44.0, 2.0, 52.0), 500.0f);
        var player = dev.ascendant.herobrine.gametest.MobTargetingGameTests
                .player(h, new Vec3(52.0, 2.0, 50.0), GameType.SURVIVAL);
        // Invulnerable so the player is still on the field for all 800 ticks.
        player.setInvulnerable(true);

        h.onEachTick(() -> {
            // For the whole run, no ultimate may be loosed.
            h.assertTrue(boss.ultimates() == 0, "A player is fought as a player, never with an ultimate: " + boss.masterStatus());
            if (h.getTick() < 800) return;
            giant.discard();
            player.discard();
            boss.dismiss();
            h.succeed();
        });
    }

    @GameTest(template = "arena", templateNamespace = NS, timeoutTicks = 500)
    public static void he_steps_out_of_a_shaft_he_cannot_climb_and_goes_on_with_the_fight(GameTestHelper h) {
        // A walled shaft he stands at the bottom of, with the giant outside it.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                // Walls fill the eight blocks round the column at 48, 40, three high, leaving only
                // the middle open.
                for (int y = 2; y <= 4; y++) h.setBlock(new BlockPos(48 + dx, y, 40 + dz), Blocks.STONE);
            }
        AscendantHerobrine boss = master(h, new Vec3(48.5, 2.05, 40.5), 21L);
        Mob giant = giant(h, new Vec3(48.0, 2.0, 49.0), 500.0f);
        // Absolute, because getX and getZ are world coordinates, while setBlock above takes
        // test-relative ones.
        Vec3 hole = h.absoluteVec(new Vec3(48.5, 2.05, 40.5));
        h.onEachTick(() -> {
            h.assertTrue(boss.isAlive(), "He stands");
            // Give the thinking time, then the test is whether he has come OUT.
            if (h.getTick() < 20) {
                // For the first 20 ticks the walls must hide the giant, or the test would not be
                // about the shaft at all.
                h.assertTrue(!boss.canSee(giant), "He cannot see the giant from the shaft");
                return;
            }
            // The walls reach 1.5 from the hole's centre, so more than 1.6 on either axis puts him
            // past their outer face.
            boolean out = Math.abs(boss.getX() - hole.x) > 1.6 || Math.abs(boss.getZ() - hole.z) > 1.6;
            // Above 495 means less than 5 taken.
            if (!out || giant.getHealth() > 495.0f) {
                h.assertTrue(h.getTick() < 420, "He must step out and cut the giant: out "
                        + out + ", giant " + giant.getHealth() + " " + boss.masterStatus());
                return;
            }
            giant.discard();
            boss.dismiss();
            h.succeed();
        });
    }

    @GameTest(template = "arena", templateNamespace = NS, timeoutTicks = 200)
    public static void a_creatures_heavy_blow_is_thrown_aside_once_and_the_next_lands(GameTestHelper h) {
        AscendantHerobrine boss = master(h, new Vec3(48.0, 2.05, 40.0), 15L);
        Mob brute = h.spawn(EntityType.VINDICATOR, new Vec3(48.0, 2.0, 42.0));
        brute.setNoAi(true);
        h.runAfterDelay(12, () -> {
            float hp = boss.getHealth();
            // 24 is a heavy blow from a creature; the reflex must refuse it and leave his health
            // unchanged.
            boolean first = boss.hurt(brute.damageSources().mobAttack(brute), 24.0f);
            h.assertFalse(first, "The first heavy blow is turned aside");
            h.assertTrue(boss.getHealth() >= hp - 0.01f, "...and costs him nothing");
            h.assertTrue(boss.guards() == 1, "He counts one reflex: " + boss.guards());
            h.assertTrue(CombatEngine.isDisarmed(brute), "The creature reels from it");

            // While it reels, its next blow does not land; after that one does.
            h.assertFalse(boss.hurt(brute.damageSources().mobAttack(brute), 24.0f),
                    "The creature reeling from it cannot strike again at once");
            // 22 ticks later the reflex is not spent again: this hit must bring his health below
            // what it was before the first.
            h.runAfterDelay(22, () -> {
                boolean second = boss.hurt(brute.damageSources().mobAttack(brute), 24.0f);
                h.assertTrue(second && boss.getHealth() < hp, "Not twice in two seconds: the next one lands");
                brute.discard();
                boss.dismiss();
                h.succeed();
            });
        });
    }

    @GameTest(template = "arena", templateNamespace = NS, timeoutTicks = 200)
    public static void a_light_blow_or_a_spell_is_not_worth_a_reflex(GameTestHelper h) {
        AscendantHerobrine boss = master(h, new Vec3(48.0, 2.05, 40.0), 16L);
        Mob brute = h.spawn(EntityType.VINDICATOR, new Vec3(48.0, 2.0, 42.0));
        brute.setNoAi(true);
        h.runAfterDelay(12, () -> {
            h.assertTrue(boss.hurt(brute.damageSources().mobAttack(brute), 3.0f), "A scratch is only a scratch");
            h.assertTrue(boss.guards() == 0, "No reflex for a scratch");
            // A spell is not a limb either, however heavy it lands.
            boss.invulnerableTime = 0;
            h.assertTrue(boss.hurt(brute.damageSources().magic(), 30.0f), "A spell is not a limb: it lands");
            h.assertTrue(boss.guards() == 0, "No reflex for a spell");
            brute.discard();
            boss.dismiss();
            h.succeed();
        });
    }

    /**
     * Something that will not be struck from the front. Any blow that comes
     * from in front of its own face is turned aside, so the only way at it is
     * behind it.
     */
    private static final class Shielded extends Zombie {
        Shielded(Level level) { super(EntityType.ZOMBIE, level); }

        @Override
        public boolean hurt(DamageSource source, float amount) {
            // A projectile's own position counts before its shooter's.
            Entity from = source.getDirectEntity() != null
                    ? source.getDirectEntity() : source.getEntity();
            if (from != null) {
                double yaw = Math.toRadians(getYRot());
                double fx = -Math.sin(yaw), fz = Math.cos(yaw);
                double dx = from.getX() - getX(), dz = from.getZ() - getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                // 0.34 is the cosine of about 70 degrees, so a blow from anywhere in a 140-degree
                // cone about its facing is refused. Closer than 1e-3 there is no direction, and
                // the blow goes through.
                if (len > 1.0e-3 && (fx * dx + fz * dz) / len > 0.34) return false;
            }
            return super.hurt(source, amount);
        }
    }

    @GameTest(template = "arena", templateNamespace = NS, timeoutTicks = 900)
    public static void a_creature_that_refuses_every_blow_from_the_front_is_gone_round_and_cut_from_behind(GameTestHelper h) {
        AscendantHerobrine boss = master(h, new Vec3(48.0, 2.05, 40.0), 17L);
        // Six blocks south of him.
        var shielded = new Shielded(h.getLevel());
        Vec3 pos = h.absoluteVec(new Vec3(48.0, 2.0, 46.0));
        shielded.moveTo(pos.x, pos.y, pos.z, 180.0f, 0.0f);
        shielded.setNoAi(true);
        shielded.setPersistenceRequired();
        shielded.getAttribute(Attributes.MAX_HEALTH).setBaseValue(300.0);
        shielded.setHealth(300.0f);
        // A fixed facing, so only where he stands decides whether a blow lands.
        shielded.setYRot(180f);
        shielded.yBodyRot = 180f;
        shielded.setYHeadRot(180f);
        h.getLevel().addFreshEntity(shielded);

        h.onEachTick(() -> {
            // Hold its facing every tick.
            shielded.setYRot(180f);
            shielded.yBodyRot = 180f;
            shielded.setYHeadRot(180f);
            if (h.getTick() < 700) {
                // Below 270 of 300 means at least 30 taken.
                if (shielded.getHealth() > 270.0f) return; // only a cut from behind counts
                LoggerFactory.getLogger("ultimate").info(
                        "[ultimate] flank: cut from behind after {} ticks, health {}, {}",
                        h.getTick(), shielded.getHealth(), boss.masterStatus());
                shielded.discard();
                boss.dismiss();
                h.succeed();
                return;
            }
            h.assertTrue(false, "He must go round to its back and cut it there: "
                    + shielded.getHealth() + " " + boss.masterStatus());
        });
    }

    @GameTest(template = "arena", templateNamespace = NS, timeoutTicks = 900)
    public static void he_goes_after_a_creature_that_has_fled_beyond_his_sight(GameTestHelper h) {
        AscendantHerobrine boss = master(h, new Vec3(48.0, 2.05, 20.0), 18L);
        Mob giant = giant(h, new Vec3(48.0, 2.0, 32.0), 500.0f);
        h.onEachTick(() -> {
            // At tick 120 the giant is moved far out of his sight.
            if (h.getTick() == 120) {
                // teleportTo takes world coordinates, hence absoluteVec; z 72 is 40 blocks beyond
                // its start and 52 from where he began.
                giant.teleportTo(h.absoluteVec(new Vec3(48.0, 2.0, 72.0)).x,
                        h.absoluteVec(new Vec3(48.0, 2.0, 72.0)).y,
                        h.absoluteVec(new Vec3(48.0, 2.0, 72.0)).z);
            }
            // Reset every tick so it never dies and the chase always has a target.
            giant.setHealth(giant.getMaxHealth()); // kept whole so it never dies before he reaches it
            if (h.getTick() < 150) return;
            // Within 9 blocks counts as having gone after it.
            if (boss.distanceTo(giant) < 9.0f) {
                giant.discard();
                boss.dismiss();
                h.succeed();
                return;
            }
            h.assertTrue(h.getTick() < 850, "He must go after it: distance "
                    + boss.distanceTo(giant) + " " + boss.masterStatus());
        });
    }

}
