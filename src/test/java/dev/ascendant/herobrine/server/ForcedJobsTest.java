/*
 * Forces each /herobrine job on a freshly risen boss and checks that it runs to its end or is
 * refused with its message. play types a job and demands empty output with one BUSY flag set at
 * once. It then ticks until all flags clear, gathering every move id and blade storm stage seen,
 * and each parameterized row names one entry that set must hold. Other tests check a pattern's
 * completion count, pursuits closing a ten block gap, a single move on the combat engine, and an
 * execution art that needs and then kills a hostile mob. The last tests check refusals with no
 * boss, unknown ids and an airborne boss.
 */
package dev.ascendant.herobrine.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The forced moves of /herobrine: each starts on a grounded boss near the player, plays to its end, or is refused with its message. */
class ForcedJobsTest extends ServerJobs {
    /**
     * True while any forced job, pursuit, pattern or art runs; play counts him free only when
     * every one is false.
     */
    private static final Predicate<AscendantHerobrine> BUSY = b -> b.isPearlAssaultActive() || b.isRiftAssaultActive() || b.isBladeStormActive()
            || b.brain().isPursuitActive() || b.brain().isPatternActive() || b.isAnimeAssaultActive() || b.isFateArtActive() || b.isArtActive();

    /** Runs the job and returns every move and blade storm stage he went through until he was free again. */
    private Set<String> play(AscendantHerobrine boss, String job) {
        // The command must print nothing and set a flag at once, so a job that starts only on a
        // later tick fails here.
        assertEquals("", type("/herobrine " + job));
        assertTrue(BUSY.test(boss), job + " started");
        // Keeps each entry once, in the order first seen.
        Set<String> seen = new LinkedHashSet<>();
        // Up to 1200 ticks. took is -1 if he is still busy then, and it cannot be 0 because BUSY
        // held just before.
        int took = tickUntil(1200, () -> {
            Combatant c = CombatEngine.peek(boss);
            if (c != null && c.move != null) seen.add(c.move.id);
            // Stage names share the set with move ids, so a row's expected entry may be either.
            if (boss.isBladeStormActive()) seen.add(boss.getBladeStormStage());
            return !BUSY.test(boss);
        });
        assertTrue(took > 0, job + " ended");
        return seen;
    }

    @ParameterizedTest
    @CsvSource({"pearl, hb_pearl_recover", "rift, hb_rift_recover", "storm, hb_blade_reap", "storm ring, hb_blade_reap",
            "storm fan, hb_blade_reap", "storm converge, hb_blade_reap", "storm gate, GATE_END", "storm field, hb_anime_field_pickup",
            "pursuit draw, hb_anime_iai_recover", "homage battou, hb_battou_finish", "homage iai, hb_anime_iai_recover",
            "homage water, hb_anime_water_settle", "homage three, hb_three_finish", "homage hinokami, hb_kimetsu_hinokami_recover",
            "homage gate, GATE_END", "homage aegis, hb_fate_aegis_press", "homage rupture, hb_fate_rupture_release",
            "art kenjutsu-kesa, art_kenjutsu_kesa_2", "art ultimate-excalibur, art_ultimate_excalibur"})
    void aForcedJobPlaysToItsEnd(String job, String last) {
        AscendantHerobrine boss = summonBeside();
        // The player stands two blocks from him along -Z for every row.
        player().teleportTo(level(), boss.getX(), boss.getY(), boss.getZ() - 2, Set.of(), 0.0F, 0.0F);
        assertTrue(play(boss, job).contains(last), job + " reached " + last);
    }

    @Test
    void aPatternRunsItsProgramToCompletion() {
        AscendantHerobrine boss = summonBeside();
        play(boss, "pattern draw-break-01");
        // The end reason becomes the failure message, so a stopped pattern reports why.
        assertEquals(1, boss.brain().getPatternCompletions(), boss.brain().getPatternEndReason());
    }

    @ParameterizedTest
    @org.junit.jupiter.params.provider.ValueSource(strings = {"sprint", "pearl", "hook"})
    void aPursuitCrossesTheDistanceToThePlayer(String style) {
        AscendantHerobrine boss = summonBeside();
        // Ten blocks away, so a pursuit must cover more than six blocks to end within 4.
        player().teleportTo(level(), boss.getX(), boss.getY(), boss.getZ() - 10, Set.of(), 0.0F, 0.0F);
        play(boss, "pursuit " + style);
        assertTrue(boss.distanceTo(player()) < 4, style + " brought him to the player: " + boss.distanceTo(player()));
    }

    @Test
    void aMovePlaysOutOnTheCombatEngine() {
        AscendantHerobrine boss = summonBeside();
        assertEquals("", type("/herobrine move hb_cut_1"));
        // The move is on the engine straight after the command, with no tick between.
        assertEquals("hb_cut_1", CombatEngine.peek(boss).move.id);
        // Ends when the engine holds no move or has gone on to another; peek is expected to stay
        // non-null throughout.
        assertTrue(tickUntil(100, () -> CombatEngine.peek(boss).move == null || !CombatEngine.peek(boss).move.id.equals("hb_cut_1")) > 0);
    }

    @Test
    void anExecutionArtIsTurnedOnTheNearestHostileMob() {
        AscendantHerobrine boss = summonBeside();
        assertEquals("The hundred fists need a hostile creature (or a giant) within sixteen blocks of him; they are never turned on a player.\n",
                type("/herobrine art execution-hundred-fists"));
        Zombie zombie = EntityType.ZOMBIE.create(level());
        // Three blocks off in x, inside the sixteen blocks the refusal names.
        zombie.moveTo(boss.getX() + 3, boss.getY(), boss.getZ());
        level().addFreshEntity(zombie);
        // The art's final move id must be reached while it plays.
        String last = Arts.get("execution-hundred-fists").moves().getLast().id;
        assertTrue(play(boss, "art execution-hundred-fists").contains(last));
        assertFalse(zombie.isAlive(), "the mob was executed");
    }

    @Test
    void withoutABossEachIsRefusedWithItsMessage() {
        assertEquals("A grounded boss and three safe arrival points are required.\n", type("/herobrine pearl"));
        assertEquals("A grounded boss with a sword and safe flank/origin is required.\n", type("/herobrine rift"));
        assertEquals("A grounded boss, clear nearby floor and a supported formation are required.\n", type("/herobrine storm fan"));
        assertEquals("No nearby boss, unknown art, or the boss cannot start it now.\n", type("/herobrine art kenjutsu-kesa"));
        // Unlike the kenjutsu art, this art answers with its own shorter message.
        assertEquals("No nearby boss.\n", type("/herobrine art execution-hundred-fists"));
        assertEquals("No nearby boss or unknown move.\n", type("/herobrine move hb_cut_1"));
        assertEquals("No nearby grounded boss, or an unknown pursuit style.\n", type("/herobrine pursuit sprint"));
        assertEquals("No nearby boss, unknown pattern, or the boss cannot start it now.\n", type("/herobrine pattern draw-break-01"));
        assertEquals("No nearby grounded boss, or an unknown homage style.\n", type("/herobrine homage iai"));
    }

    @Test
    void unknownIdsAreRefusedWithTheirMessages() {
        AscendantHerobrine boss = summonBeside();
        // An unknown storm formation gets the same message as unmet storm conditions.
        assertEquals("A grounded boss, clear nearby floor and a supported formation are required.\n", type("/herobrine storm spiral"));
        assertEquals("No nearby boss, unknown art, or the boss cannot start it now.\n", type("/herobrine art kenjutsu-nope"));
        assertEquals("No nearby boss or unknown move.\n", type("/herobrine move hb_nope"));
        assertEquals("No nearby grounded boss, or an unknown pursuit style.\n", type("/herobrine pursuit crawl"));
        assertEquals("No nearby boss, unknown pattern, or the boss cannot start it now.\n", type("/herobrine pattern nope-01"));
        assertEquals("No nearby grounded boss, or an unknown homage style.\n", type("/herobrine homage nope"));
        assertFalse(BUSY.test(boss));
    }

    @Test
    void aBossInTheAirRefusesThem() {
        AscendantHerobrine boss = summonBeside();
        // Lifted three blocks and marked not grounded, so every grounded check sees him in the
        // air.
        boss.setPos(boss.getX(), boss.getY() + 3, boss.getZ());
        boss.setOnGround(false);
        assertEquals("A grounded boss and three safe arrival points are required.\n", type("/herobrine pearl"));
        assertEquals("A grounded boss with a sword and safe flank/origin is required.\n", type("/herobrine rift"));
        assertEquals("A grounded boss, clear nearby floor and a supported formation are required.\n", type("/herobrine storm"));
        assertEquals("No nearby boss, unknown art, or the boss cannot start it now.\n", type("/herobrine art kenjutsu-kesa"));
        assertEquals("No nearby grounded boss, or an unknown homage style.\n", type("/herobrine homage iai"));
        assertEquals("No nearby boss, unknown pattern, or the boss cannot start it now.\n", type("/herobrine pattern draw-break-01"));
        assertFalse(BUSY.test(boss));
    }
}
