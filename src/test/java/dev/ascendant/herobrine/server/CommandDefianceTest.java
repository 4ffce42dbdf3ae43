/*
 * Types operator commands near and far from the boss and checks how he answers. Within 64 blocks a
 * kill aimed at him prints nothing, leaves him alive and starts his decree. The decree ends once
 * he has stepped up to the player and turned a creative player to survival. A teleport of him, or
 * a gamemode change near him, is cancelled without a decree, and a kill aimed at another mob runs
 * as typed. From 70 blocks the kill runs and is reported, yet he is alive again a tick later.
 */
package dev.ascendant.herobrine.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** An operator's commands against him within 64 blocks are defied; a kill brings his decree. Other commands run as typed. */
class CommandDefianceTest extends ServerJobs {
    /**
     * Selects every entity of the mod's boss type.
     */
    private static final String AT_HIM = "@e[type=herobrine_ascendant:herobrine]";

    @Test
    void aKillIsCancelledAndHisDecreePutsACreativePlayerInSurvival() {
        AscendantHerobrine boss = summonBeside();
        player().setGameMode(GameType.CREATIVE);
        // Twelve blocks back along -Z, inside the 64 block radius.
        player().teleportTo(level(), boss.getX(), boss.getY(), boss.getZ() - 12, Set.of(), 0.0F, 0.0F);
        assertEquals("", type("/kill " + AT_HIM));
        assertTrue(boss.isAlive() && boss.decreeActive(), "the kill was cancelled and the decree follows");
        assertTrue(player().isCreative(), "nothing changes before his cut");
        // A one-slot array so the lambda can keep the nearest distance seen over the whole decree.
        double[] nearest = {Double.MAX_VALUE};
        assertTrue(tickUntil(400, () -> {
            nearest[0] = Math.min(nearest[0], boss.distanceTo(player()));
            return !boss.decreeActive();
        }) > 0);
        assertTrue(nearest[0] < 3.5, "he stepped up to the player: " + nearest[0]);
        assertEquals(GameType.SURVIVAL, player().gameMode.getGameModeForPlayer());
        assertSame(player(), boss.getTarget(), "a survival player is his opponent now");
    }

    @Test
    void aKillThatSparesHimRunsAsTyped() {
        AscendantHerobrine boss = summonBeside();
        Cow cow = EntityType.COW.create(level());
        cow.moveTo(boss.getX() + 2, boss.getY(), boss.getZ());
        level().addFreshEntity(cow);
        assertEquals("Killed entity.minecraft.cow\n", type("/kill @e[type=minecraft:cow]"));
        assertFalse(cow.isAlive());
        assertFalse(CommandDefiance.didReact(player()) || boss.decreeActive());
    }

    @Test
    void otherControlCommandsAreCancelledWithoutADecree() {
        AscendantHerobrine boss = summonBeside();
        Vec3 at = boss.position();
        type("/tp " + AT_HIM + " ~ ~10 ~");
        assertTrue(CommandDefiance.didReact(player()));
        assertEquals(at, boss.position());
        tick(100);
        assertEquals("", type("/gamemode creative"), "aimed at the player, a gamemode near him is defied too");
        assertTrue(CommandDefiance.didReact(player()) && !player().isCreative() && !boss.decreeActive());
    }

    @Test
    void beyondSixtyFourBlocksTheKillRunsAndHisSovereigntyDefiesIt() {
        AscendantHerobrine boss = summonBeside();
        player().teleportTo(level(), boss.getX(), boss.getY(), boss.getZ() - 70, Set.of(), 0.0F, 0.0F);
        assertEquals("Killed Herobrine\n", type("/kill " + AT_HIM));
        assertFalse(CommandDefiance.didReact(player()));
        // The kill is reported, but after one tick he counts as alive again.
        tick(1);
        assertTrue(boss.isAlive());
    }
}
