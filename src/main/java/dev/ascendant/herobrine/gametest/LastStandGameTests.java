/*
 * Drives the boss's last stand through NeoForge game tests in the arena template. Each test spawns
 * the boss and puts him into the stand, either directly or by dropping his health under a tenth.
 * It then watches him through onEachTick or runAfterDelay callbacks and asserts on health,
 * posture, blades, arts and the world around him. State carried between ticks lives in one-element
 * arrays and sets, because the lambdas may only capture effectively final locals. Every test ends
 * by dismissing the boss, discarding any giant, player or caster it spawned, and calling succeed.
 */
package dev.ascendant.herobrine.gametest;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.entity.ArtRocket;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.SkyCrossbow;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The boss near death. Under a tenth of his health he makes his stand: the
 * sword goes down, six blades join his fight, and his arts follow one
 * another without a pause.
 */
@PrefixGameTestTemplate(false)
public final class LastStandGameTests {
    private LastStandGameTests() {}

    /**
     * Trace lines from the long fights go to this logger, and each message also carries a
     * "[laststand]" tag.
     */
    private static final Logger LOG = LoggerFactory.getLogger("laststand");

    /**
     * Every test loads the "arena" template from this namespace, and the class-level annotation
     * turns off the class-name prefix on template names.
     */
    private static final String NS = "herobrine_ascendant";

    /** A Herobrine put into his stand a few ticks after he spawns, with a fixed seed. */
    private static AscendantHerobrine stand(GameTestHelper helper, net.minecraft.world.phys.Vec3 at, boolean weaponMaster, long seed) {
        // Every caller places him at x 48 and y 2.05, and the small height above the floor lets
        // him settle onto it.
        AscendantHerobrine boss = helper.spawn(HerobrineAscendant.HEROBRINE.get(), at);
        boss.setWeaponMaster(weaponMaster);
        boss.setSovereign(false);
        // The stand is switched on through the scheduler four ticks from now, not at once. Callers
        // that rely on it wait until tick 70 or later before acting.
        helper.runAfterDelay(4, () -> boss.setLastStand(true));
        // Seeding the boss's own random source after the spawn makes values drawn from it repeat
        // for a given seed. Each test passes its own seed, such as 31L or 21L.
        boss.getRandom().setSeed(seed);
        return boss;
    }

    /**
     * Counts every SpiritWeapon within 60 blocks of his bounding box, so it also counts blades
     * that do not belong to him if any are near.
     */
    private static int blades(GameTestHelper helper, AscendantHerobrine boss) {
        return helper.getLevel().getEntitiesOfClass(dev.ascendant.herobrine.entity.SpiritWeapon.class,
            boss.getBoundingBox().inflate(60.0)).size();
    }

    /**
     * The test must call succeed within 300 ticks. Its last check runs about 30 ticks after tick
     * 150, so it finishes near tick 181.
     */
    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 300)
    public static void below_a_tenth_of_his_health_he_makes_his_last_stand_and_lays_the_sword_down(GameTestHelper helper) {
        AscendantHerobrine boss = helper.spawn(HerobrineAscendant.HEROBRINE.get(),
            new net.minecraft.world.phys.Vec3(48.0, 2.05, 40.0));
        boss.setWeaponMaster(true);
        boss.setSovereign(false);
        // A 500-health giant 16 blocks away gives him something to fight while the stand runs.
        Mob giant = UltimateGameTests.giant(helper, new net.minecraft.world.phys.Vec3(48.0, 2.0, 56.0), 500.0F);

        // His speed is read before the stand begins, so the later check can compare it with this
        // value plus 0.05.
        double base = boss.getAttributeValue(Attributes.MOVEMENT_SPEED);

        // The flag turns the per-tick checks off once the heal is done, so the heal and the check
        // that follows it are scheduled only once.
        boolean[] healed = {false};
        // Full health: no stand.
        helper.assertFalse(boss.lastStand(), "At full health there is no stand");
        // With 0.09 of his maximum, for example 90 of 1000, he sits just under the 100 that is a
        // tenth.
        helper.runAfterDelay(10, () -> boss.setHealth(boss.getMaxHealth() * 0.09F));
        helper.onEachTick(() -> {
            // The first assertion runs at tick 14, four ticks after the health drop, which gives
            // the stand time to begin.
            if (helper.getTick() < 14 || healed[0]) return;
            helper.assertTrue(boss.lastStand(), "Under a tenth he makes his stand: hp "
                + boss.getHealth() + "/" + boss.getMaxHealth() + " master " + boss.isWeaponMaster());
            if (helper.getTick() < 90) return;   // give the blades time to rise
            // The count is taken a second time only to build the failure message.
            helper.assertTrue(blades(helper, boss) == 6, "Six blades fight for him: " + blades(helper, boss));
            helper.assertTrue(boss.getAttributeValue(Attributes.MOVEMENT_SPEED) > base + 0.05,
                "The gates make him quicker");
            // Between arts the sword is down.
            if (!boss.isArtActive()) helper.assertTrue(boss.getMainHandItem().isEmpty(),
                "The sword is down: " + boss.getMainHandItem());

            // Healed past half, the stand breaks and the blades go with it.
            if (helper.getTick() > 150) {
                // The first tick after 150 to pass every check above does the heal, and the flag
                // stops all later ticks from reaching this point.
                healed[0] = true;
                boss.setHealth(boss.getMaxHealth());
                // Thirty ticks later the stand must have ended and the blades must have left the
                // 60-block box.
                helper.runAfterDelay(30, () -> {
                    helper.assertFalse(boss.lastStand(), "Healed past half his health, the stand is over");
                    helper.assertTrue(blades(helper, boss) == 0, "The blades are gone with it");
                    giant.discard();
                    boss.dismiss();
                    helper.succeed();
                });
            }
        });
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 300)
    public static void no_blow_ends_him_from_above_the_stand_it_takes_him_to_a_tenth_and_wakes_the_stand(GameTestHelper helper) {
        AscendantHerobrine boss = helper.spawn(HerobrineAscendant.HEROBRINE.get(),
            new net.minecraft.world.phys.Vec3(48.0, 2.05, 40.0));
        boss.setWeaponMaster(true);
        boss.setSovereign(false);
        // The invulnerable player serves only as the source of a player's attack, and nothing that
        // strikes it can end the test early.
        MobTargetingGameTests.TestPlayer player = MobTargetingGameTests.player(helper,
            new net.minecraft.world.phys.Vec3(48.0, 2.0, 42.0), GameType.SURVIVAL);
        player.setInvulnerable(true);

        // This threshold is the floor that a killing blow must stop at in the assertion below.
        float tenth = boss.getMaxHealth() * 0.10F;
        helper.runAfterDelay(10, () -> {
            // Starting 6 above the tenth means the blow crosses the threshold instead of starting
            // under it.
            boss.setHealth(tenth + 6.0F);
            // Clearing the hurt cooldown before each blow keeps the blow from being weakened or
            // ignored because of the damage before it.
            boss.invulnerableTime = 0;
            // Float.MAX_VALUE stands for a blow that would end any living thing, so only the
            // boss's own handling can keep him alive.
            boss.hurt(boss.damageSources().playerAttack(player), Float.MAX_VALUE);
            helper.assertTrue(boss.isAlive(), "A blow that would end him does not");
            // A tolerance of 0.01 allows for float rounding in the health value stored after the
            // blow.
            helper.assertTrue(Math.abs(boss.getHealth() - tenth) < 0.01F,
                "It takes him to a tenth and no further: " + boss.getHealth());
            // The stand found him there; a second blow still does no killing.
            boss.invulnerableTime = 0;
            boss.hurt(boss.damageSources().playerAttack(player), Float.MAX_VALUE);
            helper.assertTrue(boss.isAlive(), "Nor a second one, while the stand wakes: " + boss.getHealth());
        });
        // Ten ticks after the blows, the stand must be running.
        helper.runAfterDelay(20, () -> {
            helper.assertTrue(boss.lastStand(), "The stand is awake");
            player.discard();
            boss.dismiss();
            helper.succeed();
        });
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 300)
    public static void in_the_stand_what_he_wounds_feeds_him_back_up_to_half_his_health_and_no_further(GameTestHelper helper) {
        AscendantHerobrine boss = stand(helper, new net.minecraft.world.phys.Vec3(48.0, 2.05, 40.0),
            false, 31L);
        // The giant is only the victim named in the drained calls below. Nothing here makes it
        // fight.
        Mob giant = UltimateGameTests.giant(helper, new net.minecraft.world.phys.Vec3(48.0, 2.0, 56.0), 500.0F);

        // He is laid below a tenth.
        helper.runAfterDelay(2, () -> boss.setHealth(boss.getMaxHealth() * 0.09F));
        // Later, what he drains from the giant flows back to him.
        helper.runAfterDelay(100, () -> {
            float before = boss.getHealth();
            // One drain of 20 must raise his health by more than 5.
            boss.drained(20.0F, giant);
            helper.assertTrue(boss.getHealth() > before + 5.0F,
                "A wound feeds him: " + before + " -> " + boss.getHealth());
            // Forty drains of 500 each far exceed the gap up to half, so the assertion checks that
            // the cap holds and not that healing is slow.
            for (int i = 0; i < 40; i++) boss.drained(500.0F, giant);
            helper.assertTrue(Math.abs(boss.getHealth() - boss.getMaxHealth() * 0.5F) < 0.01F,
                "Never beyond half: " + boss.getHealth());
        });
        // He must still be in the stand at exactly half, while the first test sees a full heal end
        // it.
        helper.runAfterDelay(110, () -> {
            helper.assertTrue(boss.lastStand(), "The stand holds while he is at half: " + boss.getHealth());
            giant.discard();
            boss.dismiss();
            helper.succeed();
        });
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 300)
    public static void in_the_stand_every_blow_is_turned_aside_until_a_players_blows_break_his_posture(GameTestHelper helper) {
        AscendantHerobrine boss = stand(helper, new net.minecraft.world.phys.Vec3(48.0, 2.05, 40.0), false, 21L);
        MobTargetingGameTests.TestPlayer player = MobTargetingGameTests.player(helper,
            new net.minecraft.world.phys.Vec3(48.0, 2.0, 42.0), GameType.SURVIVAL);
        player.setInvulnerable(true);

        helper.runAfterDelay(70, () -> {
            float before = boss.getHealth();
            // Strike until his posture breaks, at most forty blows.
            int parried = 0;
            // The loop stops on the first stagger or after 40 blows, whichever comes first.
            // Parried counts the blows struck before the stagger.
            for (int i = 0; i < 40 && !boss.isStaggered(); i++) {
                // A false return from hurt means the blow did not land, which is how a parry shows
                // here.
                boolean landed = boss.hurt(boss.damageSources().playerAttack(player), 24.0F);
                helper.assertFalse(landed, "Blow " + i + " must be turned aside");
                parried++;
            }
            // He parries, but only to a point: a handful of parries in, it breaks.
            helper.assertTrue(parried >= 3, "Posture holds for a few blows before it breaks: " + parried);
            helper.assertTrue(boss.getHealth() >= before - 0.01F, "Nothing got through");
            helper.assertTrue(boss.isStaggered(), "A player's blows cost posture, and when it is gone he is open");
            // The first blow after the stagger must return true, because his guard is gone.
            helper.assertTrue(boss.hurt(boss.damageSources().playerAttack(player), 24.0F),
                "Broken, he cannot parry");
            // A spirit guard counter of one or more shows that a blade took part in the parrying.
            helper.assertTrue(boss.spiritGuards() >= 1, "One of his blades met the first blow: " + boss.spiritGuards());
            player.discard();
            boss.dismiss();
            helper.succeed();
        });
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 300)
    public static void in_the_stand_no_creature_can_break_his_posture_however_hard_and_often_it_strikes(GameTestHelper helper) {
        AscendantHerobrine boss = stand(helper, new net.minecraft.world.phys.Vec3(48.0, 2.05, 40.0), false, 26L);
        // The vindicator has no AI, so it neither moves nor fights. It serves only as the source
        // of a creature's attack.
        Mob brute = helper.spawn(EntityType.VINDICATOR,
            new net.minecraft.world.phys.Vec3(48.0, 2.0, 42.0));
        brute.setNoAi(true);

        helper.runAfterDelay(70, () -> {
            float before = boss.getHealth();
            // However long the beating, a creature wears his posture down
            // only so far, so he stands unstaggered for the whole of it.
            for (int i = 0; i < 400; i++) {
                helper.assertFalse(boss.hurt(brute.damageSources().mobAttack(brute), 60.0F),
                    "Every blow of a creature is turned aside (blow " + i + ")");
                helper.assertFalse(boss.isStaggered(), "...and not one of them breaks his stance (blow " + i + ")");
            }
            helper.assertTrue(boss.getHealth() >= before - 0.01F, "Nothing got through");
            // After the beating his posture must be 90 or lower, with 0.01 allowed for rounding.
            // Together with the loop, this means a creature wears it down but never breaks it.
            helper.assertTrue(boss.getPosture() <= 90.01F,
                "His posture is worn to nine tenths and no further: " + boss.getPosture());
            brute.discard();
            boss.dismiss();
            helper.succeed();
        });
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 300)
    public static void in_the_stand_a_spell_or_an_arrow_is_turned_aside_too(GameTestHelper helper) {
        AscendantHerobrine boss = stand(helper, new net.minecraft.world.phys.Vec3(48.0, 2.05, 40.0), false, 22L);
        // The evoker stands 12 blocks off and has no AI, and it supplies both a magic source and a
        // melee source.
        Mob caster = helper.spawn(EntityType.EVOKER,
            new net.minecraft.world.phys.Vec3(48.0, 2.0, 52.0));
        caster.setNoAi(true);

        helper.runAfterDelay(70, () -> {
            float before = boss.getHealth();
            // A spell is turned aside like a blow.
            helper.assertFalse(boss.hurt(caster.damageSources().indirectMagic(caster, caster), 20.0F),
                "A spell cast at him is turned aside");
            helper.assertFalse(boss.hurt(caster.damageSources().mobAttack(caster), 20.0F),
                "A creature's blow, however far, too");
            // Something that is truly not an attack (a fall) still lands.
            boss.invulnerableTime = 0;
            // Fall damage of 4 must land and lower his health, unlike the two attacks just before
            // it.
            helper.assertTrue(boss.hurt(boss.damageSources().fall(), 4.0F) && boss.getHealth() < before,
                "Weather and falls are no attacks and still touch him");
            caster.discard();
            boss.dismiss();
            helper.succeed();
        });
    }

    /**
     * The fight runs for 1000 ticks, and the timeout of 1100 leaves room for the final checks.
     */
    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 1100)
    public static void his_arts_follow_one_another_without_a_breath_and_the_finales_are_his_whenever_he_likes(GameTestHelper helper) {
        AscendantHerobrine boss = stand(helper, new net.minecraft.world.phys.Vec3(48.0, 2.05, 40.0), true, 23L);
        Mob giant = UltimateGameTests.giant(helper, new net.minecraft.world.phys.Vec3(48.0, 2.0, 52.0), 500.0F);

        // The idle counter and the measured counter both start at tick 120, which leaves time for
        // the stand and the blades to get going.
        int[] idle = {0};
        int[] measured = {0};
        helper.onEachTick(() -> {
            helper.assertTrue(boss.isAlive(), "He stands");
            // Keep the giant standing so the fight goes on.
            giant.setHealth(giant.getMaxHealth());
            if (helper.getTick() >= 120) {
                measured[0]++;
                if (!boss.isArtActive()) idle[0]++;
            }
            // Trace the fight every hundred ticks.
            if (helper.getTick() % 100 == 0) {
                // peek may return null, and each field read below is guarded against that case.
                var engine = dev.ascendant.herobrine.core.CombatEngine.peek(boss);
                LOG.info("[laststand] t={} distance={} active={} artActive={} move={} tick={} hitstop={} ground={} staggered={} {}",
                    helper.getTick(), boss.distanceTo(giant), boss.getArtId(), boss.isArtActive(),
                    engine == null || engine.move == null ? "none" : engine.move.id,
                    engine == null ? -1 : engine.tick, engine == null ? -1 : engine.hitstop,
                    boss.onGround(), boss.isStaggered(),
                    boss.masterStatus()
                        + " bossAt=" + boss.position() + " giantAt=" + giant.position()
                        + " eyeInBlock=" + !boss.level().getBlockState(
                            net.minecraft.core.BlockPos.containing(boss.getEyePosition())).isAir()
                        + " between=" + between(boss, giant));
            }
            // Judge once the fight has run its course.
            if (helper.getTick() < 1000) return;
            // From tick 120 to tick 1000 about 880 ticks are measured. The 0.16 bound then allows
            // roughly 140 ticks in which no art is running.
            double idleShare = (double)idle[0] / measured[0];
            LOG.info("[laststand] idle share {} of {} ticks; finales {}; {}",
                idleShare, measured[0], boss.finales(), boss.masterStatus());
            helper.assertTrue(idleShare < 0.16, "No pauses between his arts: idle " + idleShare);
            // At least five finales must have been counted over the run.
            helper.assertTrue(boss.finales() >= 5, "Finales and ultimates are his to loose as often as he likes: " + boss.finales());
            giant.discard();
            boss.dismiss();
            helper.succeed();
        });
    }

    private static String between(AscendantHerobrine boss, Mob giant) {
        // The ray runs from his eyes to the middle of the giant's height, stops on collision
        // shapes and ignores fluids.
        var hit = boss.level().clip(new net.minecraft.world.level.ClipContext(
            boss.getEyePosition(),
            giant.position().add(0.0, giant.getBbHeight() * 0.5, 0.0),
            net.minecraft.world.level.ClipContext.Block.COLLIDER,
            net.minecraft.world.level.ClipContext.Fluid.NONE, boss));
        // On a miss it returns "nothing". On a hit it returns the block's description id and its
        // position, as in "id@x, y, z".
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? "nothing"
            : boss.level().getBlockState(hit.getBlockPos()).getBlock().getDescriptionId()
                + "@" + hit.getBlockPos().toShortString();
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 600)
    public static void the_six_blades_each_carry_out_a_technique_of_their_own_without_him(GameTestHelper helper) {
        AscendantHerobrine boss = stand(helper, new net.minecraft.world.phys.Vec3(48.0, 2.05, 40.0), false, 24L);
        // At 7 blocks the giant is close enough for the blades to reach it.
        Mob giant = UltimateGameTests.giant(helper, new net.minecraft.world.phys.Vec3(48.0, 2.0, 47.0), 500.0F);

        // The set gathers every technique name seen. mostAtOnce holds the largest number of
        // techniques running on one tick, and mostDistinct holds the largest number of different
        // names on one tick.
        Set<String> seen = new HashSet<>();
        int[] mostAtOnce = {0};
        int[] mostDistinct = {0};
        helper.onEachTick(() -> {
            // Keep him set on the giant.
            if (helper.getTick() >= 70 && helper.getTick() % 10 == 0) boss.setTarget(giant);
            var now = boss.spiritTechniques();
            seen.addAll(now);
            mostAtOnce[0] = Math.max(mostAtOnce[0], now.size());
            // Copying the list into a set removes duplicates. For example, two blades running the
            // same technique count once here but twice in mostAtOnce.
            mostDistinct[0] = Math.max(mostDistinct[0], new HashSet<>(now).size());
            if (helper.getTick() < 400) {
                // Before tick 400 the giant is held at 300 or more, so it survives until the count
                // at tick 450.
                giant.setHealth(Math.max(giant.getHealth(), 300.0F));
            }
            if (helper.getTick() < 450) return;
            // The share lost is only logged, and the assertions do not check it. For example, 350
            // health left gives 0.3.
            float lost = (500.0F - giant.getHealth()) / 500.0F;
            LOG.info("[laststand] blades: {} techniques begun, {} distinct seen, {} at once, {} different at once, giant lost {}",
                boss.spiritVolleys(), seen.size(), mostAtOnce[0], mostDistinct[0], lost);
            helper.assertTrue(boss.spiritVolleys() >= 6,
                "The blades go through technique after technique on their own: " + boss.spiritVolleys());
            helper.assertTrue(mostDistinct[0] >= 3,
                "Several of them at once, each a different technique: " + mostDistinct[0]);
            // Over the fight, they should have shown many techniques.
            helper.assertTrue(seen.size() >= 5, "Over a while, many techniques: " + seen);
            giant.discard();
            boss.dismiss();
            helper.succeed();
        });
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 500)
    public static void the_blades_hang_about_him_and_do_not_circle_him(GameTestHelper helper) {
        AscendantHerobrine boss = stand(helper, new net.minecraft.world.phys.Vec3(48.0, 2.05, 40.0), false, 25L);
        // Both arrays have six slots, indexed by each blade's index(), and they hold bearings in
        // radians.
        double[] firstBearing = new double[6];
        double[] lastBearing = new double[6];
        boolean[] seen = {false};
        helper.onEachTick(() -> {
            if (helper.getTick() < 80) return;
            var blades = helper.getLevel().getEntitiesOfClass(dev.ascendant.herobrine.entity.SpiritWeapon.class,
                boss.getBoundingBox().inflate(30.0));
            // From tick 80 on, exactly six blades must be within 30 blocks on every tick.
            helper.assertTrue(blades.size() == 6, "Six blades: " + blades.size());
            for (var w : blades) {
                // atan2 of the z and x offsets gives the blade's bearing around him, in the range
                // minus pi to pi.
                double bearing = Math.atan2(w.getZ() - boss.getZ(), w.getX() - boss.getX());
                int i = w.index();
                // First bearings are taken only on the first tick that reaches this loop. Last
                // bearings are replaced on every tick.
                if (!seen[0]) firstBearing[i] = bearing;
                lastBearing[i] = bearing;
            }
            seen[0] = true;
            if (helper.getTick() < 330) return;
            // The blades are hung about him, drifting a little but never
            // going round him.
            for (int i = 0; i < 6; i++) {
                // atan2 of the sine and cosine wraps the change into the range minus pi to pi. For
                // example, 3.1 to -3.1 is a raw change of -6.2 but reads as about 0.08.
                double turned = Math.abs(Math.atan2(Math.sin(lastBearing[i] - firstBearing[i]),
                    Math.cos(lastBearing[i] - firstBearing[i])));
                // The limit of 1.4 radians is about 80 degrees of drift around him.
                helper.assertTrue(turned < 1.4,
                    "Blade " + i + " has not gone round him (it drifted " + Math.toDegrees(turned) + " degrees)");
            }
            boss.dismiss();
            helper.succeed();
        });
    }

    // === The finales force-fired at a giant ==================================

    /**
     * The one measurement every finale is judged on: what share of a giant's
     * 500 health it took.
     */
    private static void finale(GameTestHelper helper, String id, double distance,
                               float least, float most, long seed) {
        // Under the same seed the helper repeats its result from run to run, and each finale
        // passes its own seed.
        AscendantHerobrine boss = stand(helper, new net.minecraft.world.phys.Vec3(48.0, 2.05, 40.0), false, seed);
        // The blades stay quiet, so only the finale is measured.
        boss.setSpiritsQuiet(true);
        // The giant stands the given distance from him along z, so each finale is measured from
        // its own range.
        Mob giant = UltimateGameTests.giant(helper, new net.minecraft.world.phys.Vec3(48.0, 2.0, 40.0 + distance), 500.0F);
        boolean[] started = {false};
        long[] doneAt = {0L};
        helper.onEachTick(() -> {
            if (!started[0]) {
                // The art is forced only after tick 70, with him on the ground and no art running.
                // Otherwise he could still be rising or in the middle of another art.
                if (helper.getTick() > 70 && boss.onGround() && !boss.isArtActive()) {
                    // If forceArt returns false, the assertion fails on that same tick.
                    started[0] = boss.forceArt(giant, id);
                    helper.assertTrue(started[0], id + " must begin");
                }
                return;
            }
            if (boss.isArtActive()) return;
            // doneAt records the first tick on which the art is no longer active. Since the tick
            // is past 70 by then, zero can mean "not yet set".
            if (doneAt[0] == 0L) doneAt[0] = helper.getTick();
            if (helper.getTick() < doneAt[0] + 40) return;  // let every beat land
            // The share is measured against 500. For example, 350 health left gives 0.3.
            float lost = (500.0F - giant.getHealth()) / 500.0F;
            LOG.info("[laststand] {} took {} of a giant's health", id, lost);
            helper.assertTrue(giant.isAlive(), id + " must not kill a giant outright: " + lost);
            // Both ends of the range are inclusive.
            helper.assertTrue(lost >= least && lost <= most,
                id + " must take between " + least + " and " + most + ": " + lost);
            giant.discard();
            boss.dismiss();
            helper.succeed();
        });
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 500)
    public static void the_flurry_of_the_peacock_lands_every_punch(GameTestHelper helper) {
        // At 1.4 blocks the peacock's flurry must take between 5 and 50 percent.
        finale(helper, "finale-peacock", 1.4, 0.05F, 0.50F, 31L);
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 500)
    public static void the_tiger_punch_sends_its_pressure_on_across_the_field(GameTestHelper helper) {
        // From far off, only what travels can reach.
        finale(helper, "finale-tiger", 9.0, 0.03F, 0.50F, 32L);
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 500)
    public static void the_night_guy_kick_takes_a_third_of_a_giants_health(GameTestHelper helper) {
        // At 3.8 blocks the kick must take between 26 and 70 percent.
        finale(helper, "finale-night-guy", 3.8, 0.26F, 0.70F, 33L);
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 500)
    public static void the_gate_is_flung_open_and_the_blades_rise(GameTestHelper helper) {
        // This test sets up the boss itself instead of calling the stand helper, so it can give
        // him a sword before the stand begins.
        AscendantHerobrine boss = helper.spawn(HerobrineAscendant.HEROBRINE.get(),
            new net.minecraft.world.phys.Vec3(48.0, 2.05, 40.0));
        boss.setWeaponMaster(false);
        boss.setSovereign(false);
        Mob giant = UltimateGameTests.giant(helper, new net.minecraft.world.phys.Vec3(48.0, 2.0, 52.0), 500.0F);
        boss.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));

        // The stand begins at tick 6, two ticks later than the helper would start it.
        helper.runAfterDelay(6, () -> boss.setLastStand(true));
        helper.onEachTick(() -> {
            // The checks run once, at tick 120, and the test succeeds there if they pass.
            if (helper.getTick() < 120) return;
            helper.assertTrue(blades(helper, boss) == 6, "Six blades rose: " + blades(helper, boss));
            helper.assertFalse(boss.isArtActive(), "The release is over");
            helper.assertTrue(boss.getMainHandItem().isEmpty(), "The sword stays down");
            giant.discard();
            boss.dismiss();
            helper.succeed();
        });
    }

    /**
     * The barrage has its own batch, so it runs apart from the other tests in this class.
     */
    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 900, batch = "sky_barrage")
    public static void the_sky_is_called_and_a_hundred_crossbows_bombard_what_lies_about_him(GameTestHelper helper) {
        AscendantHerobrine boss = stand(helper, new Vec3(48.0, 2.05, 44.0), false, 34L);
        boss.setSpiritsQuiet(true);
        // A stone floor about him, to see what the rockets break.
        for (int dx = -14; dx <= 14; dx++) {
            for (int dz = -14; dz <= 14; dz++) {
                helper.setBlock(new BlockPos(48 + dx, 1, 44 + dz), Blocks.STONE);
            }
        }
        Mob giant = UltimateGameTests.giant(helper, new Vec3(48.0, 2.0, 54.0), 500.0F);
        // The floor is read back through the level in absolute coordinates, while setBlock above
        // takes coordinates relative to the template.
        BlockPos centre = helper.absolutePos(new BlockPos(48, 1, 44));
        int[] before = {0};
        int[] nearBefore = {0};
        boolean[] started = {false};
        long[] doneAt = {0L};
        int[] mostRockets = {0};
        int[] mostCrossbows = {0};
        double[] reached = {0.0};
        int[] blasts = {0};
        // Count the blows that reach the giant, and how much they take.
        Consumer<LivingDamageEvent.Post> damageCounter = event -> {
            if (event.getEntity() == giant) {
                blasts[0]++;
                reached[0] += event.getNewDamage();
            }
        };
        // The listener is attached to the global event bus, so it sees damage everywhere, and that
        // is why it filters on the giant.
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, damageCounter);
        // Note the explosion that comes closest to him.
        double[] nearest = {Double.MAX_VALUE};
        String[] nearestIs = {"none"};
        // Each detonation is measured from his position, and the nearest one is kept together with
        // its source entity for the message.
        Consumer<ExplosionEvent.Detonate> blastWatcher = event -> {
            double d = event.getExplosion().center().distanceTo(boss.position());
            if (d < nearest[0]) {
                nearest[0] = d;
                nearestIs[0] = event.getExplosion().getDirectSourceEntity() + " at " + event.getExplosion().center();
            }
        };
        NeoForge.EVENT_BUS.addListener(ExplosionEvent.Detonate.class, blastWatcher);
        helper.onEachTick(() -> {
            if (!started[0]) {
                if (helper.getTick() > 70 && !boss.isArtActive()) {
                    // The floor is counted just before the art is forced. The wide count covers
                    // all 841 blocks, and the near count covers a 7 by 7 square, 49 blocks.
                    for (int dx1 = -14; dx1 <= 14; dx1++) {
                        for (int dz1 = -14; dz1 <= 14; dz1++) {
                            if (!helper.getLevel().getBlockState(centre.offset(dx1, 0, dz1)).isAir()) before[0]++;
                        }
                    }
                    for (int dx1 = -3; dx1 <= 3; dx1++) {
                        for (int dz1 = -3; dz1 <= 3; dz1++) {
                            if (!helper.getLevel().getBlockState(centre.offset(dx1, 0, dz1)).isAir()) nearBefore[0]++;
                        }
                    }
                    started[0] = boss.forceArt(giant, "finale-crossbow");
                    helper.assertTrue(started[0], "The call must begin");
                }
                return;
            }
            AABB wide = boss.getBoundingBox().inflate(70.0);
            // Every 5 ticks he is pointed at the giant again, for as long as the barrage lasts.
            if (helper.getTick() % 5 == 0) boss.setTarget(giant);
            mostRockets[0] = Math.max(mostRockets[0],
                helper.getLevel().getEntitiesOfClass(ArtRocket.class, wide).size());
            mostCrossbows[0] = Math.max(mostCrossbows[0],
                helper.getLevel().getEntitiesOfClass(SkyCrossbow.class, wide).size());
            // On every tick of the barrage his health must stay at its maximum.
            helper.assertTrue(boss.getHealth() >= boss.getMaxHealth() - 0.01F, "His own sky never touches him");
            // The final count waits until the art and the bombardment have both ended.
            if (boss.isArtActive() || boss.skyBombarding()) return;
            if (doneAt[0] == 0L) doneAt[0] = helper.getTick();
            if (helper.getTick() < doneAt[0] + 40) return;  // let the last rockets land
            // The listeners are removed before the checks, so nothing after the barrage is
            // counted.
            NeoForge.EVENT_BUS.unregister(damageCounter);
            NeoForge.EVENT_BUS.unregister(blastWatcher);
            int after = 0;
            int nearAfter = 0;
            for (int dx1 = -14; dx1 <= 14; dx1++) {
                for (int dz1 = -14; dz1 <= 14; dz1++) {
                    if (!helper.getLevel().getBlockState(centre.offset(dx1, 0, dz1)).isAir()) after++;
                }
            }
            StringBuilder missing = new StringBuilder();
            for (int dx1 = -3; dx1 <= 3; dx1++) {
                for (int dz1 = -3; dz1 <= 3; dz1++) {
                    if (!helper.getLevel().getBlockState(centre.offset(dx1, 0, dz1)).isAir()) {
                        nearAfter++;
                    } else {
                        missing.append('(').append(dx1).append(',').append(dz1).append(')');
                    }
                }
            }
            float lost = (500.0F - giant.getHealth()) / 500.0F;
            LOG.info("[laststand] sky: {} crossbows called, most seen {}, most rockets in the air {}, giant lost {} ({} blows reached it, {} in all), floor {} -> {}",
                boss.skyCrossbows(), mostCrossbows[0], mostRockets[0], lost, blasts[0], reached[0],
                before[0], after);
            // Both the number of crossbows called and the most seen on a single tick must reach
            // 60.
            helper.assertTrue(boss.skyCrossbows() >= 60 && mostCrossbows[0] >= 60,
                "About a hundred crossbows in the sky: " + boss.skyCrossbows() + " / " + mostCrossbows[0]);
            helper.assertTrue(mostRockets[0] >= 10, "Rockets in the air: " + mostRockets[0]);
            helper.assertTrue(lost >= 0.1F, "The bombardment hurts what is near it: " + lost);
            // More than 20 blocks must be broken. For example, 841 blocks before must fall to 820
            // or fewer.
            helper.assertTrue(after < before[0] - 20,
                "The ground is broken where they fell: " + before[0] + " -> " + after);
            LOG.info("[laststand] sky: the nearest blast came within {} of him ({})", nearest[0], nearestIs[0]);
            helper.assertTrue(nearest[0] >= 5.0,
                "No blast of his own sky comes within five steps of him: " + nearest[0] + " " + nearestIs[0]);
            // Any broken block in the near square is listed by its offset in the failure message.
            helper.assertTrue(nearAfter == nearBefore[0],
                "...but never under his own feet: the floor within three steps of him is whole ("
                    + nearBefore[0] + " -> " + nearAfter + ", missing " + missing + ", boss at "
                    + boss.position() + " centre " + centre + ")");
            // The same 70-block box that counted crossbows during the barrage must now hold none.
            helper.assertTrue(helper.getLevel().getEntitiesOfClass(SkyCrossbow.class, wide).isEmpty(),
                "The crossbows are gone with the barrage");
            giant.discard();
            boss.dismiss();
            helper.succeed();
        });
    }

    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 700)
    public static void the_six_spears_go_through_the_trident_art_with_him_and_call_down_lightning(GameTestHelper helper) {
        AscendantHerobrine boss = stand(helper, new Vec3(48.0, 2.05, 40.0), false, 35L);
        boss.setSpiritsQuiet(true);
        // The giant stands 4 blocks away, close enough for the spears' points to land on it.
        Mob giant = UltimateGameTests.giant(helper, new Vec3(48.0, 2.0, 44.0), 500.0F);
        boolean[] started = {false};
        boolean[] spears = {false};
        long[] doneAt = {0L};
        // Entity ids are stored so that a bolt still alive over several ticks counts only once.
        Set<Integer> bolts = new HashSet<>();
        helper.onEachTick(() -> {
            if (!started[0]) {
                if (helper.getTick() > 70 && !boss.isArtActive()) {
                    started[0] = boss.forceArt(giant, "finale-trident");
                    helper.assertTrue(started[0], "The art must begin");
                }
                return;
            }
            // The flag is set the first time the blades show as spears and is never cleared, so a
            // check after the art can still see it.
            if (boss.spiritSpears()) spears[0] = true;
            // Every bolt that falls near the giant, counted once.
            AABB around = giant.getBoundingBox().inflate(12.0);
            for (LightningBolt bolt : helper.getLevel().getEntitiesOfClass(LightningBolt.class, around)) {
                bolts.add(bolt.getId());
            }
            if (boss.isArtActive()) return;
            if (doneAt[0] == 0L) doneAt[0] = helper.getTick();
            // The checks wait 20 ticks after the art ends, so the last bolts have time to fall.
            if (helper.getTick() < doneAt[0] + 20) return;
            float lost = (500.0F - giant.getHealth()) / 500.0F;
            LOG.info("[laststand] six spears: giant lost {}, {} bolts, spears seen {}",
                lost, bolts.size(), spears[0]);
            helper.assertTrue(spears[0], "The blades were spears while the art lasted");
            helper.assertFalse(boss.spiritSpears(), "...and are blades again after it");
            helper.assertTrue(bolts.size() >= 4, "Bolts fell where the points landed: " + bolts.size());
            // The giant must lose at least 12 percent, which is 60 of its 500 health.
            helper.assertTrue(lost >= 0.12F, "The spears and the bolts cut deep: " + lost);
            giant.discard();
            boss.dismiss();
            helper.succeed();
        });
    }
}
