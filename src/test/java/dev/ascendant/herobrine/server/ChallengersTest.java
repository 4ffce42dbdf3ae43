/*
 * Drives the challengers command from the player's chat. The first test rings a summoned boss with
 * 12 challengers at radius 6, checks that each is armed and aimed at him, and lets them fight
 * until he is wounded and some have fallen. It then clears the rest. The second test checks the
 * count and radius bounds reported by the command parser, and that with no boss the ring forms
 * around the player.
 */
package dev.ascendant.herobrine.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.Challenger;

import java.util.List;

import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** /herobrine challengers: a ring of equipped challengers that fight him, and clear. */
class ChallengersTest extends ServerJobs {
    /**
     * Counts only challengers inside a 512 by 256 by 512 box centred on the player.
     */
    private static List<Challenger> challengers() {
        return level().getEntitiesOfClass(Challenger.class, AABB.ofSize(player().position(), 512, 256, 512));
    }

    @Test
    void challengersRingHimFightHimAndAreCleared() {
        AscendantHerobrine boss = summonBeside();
        assertEquals("Challengers: 12\n", type("/herobrine challengers 12 6"));
        List<Challenger> ring = challengers();
        assertEquals(12, ring.size());
        for (Challenger c : ring) {
            // Horizontal distance only: with "12 6" each challenger stands 6 blocks from the boss
            // in x and z, whatever its height.
            assertEquals(6, Math.hypot(c.getX() - boss.getX(), c.getZ() - boss.getZ()), 0.01, "on the ring");
            assertFalse(c.getMainHandItem().isEmpty() && c.getOffhandItem().isEmpty(), "equipped");
            assertSame(boss, c.getTarget());
        }
        // Needs both a wound and at least one fallen challenger within 600 ticks. A result of 0
        // would fail too, so both must be false before the first tick.
        assertTrue(tickUntil(600, () -> boss.getHealth() < boss.getMaxHealth() && challengers().size() < 12) > 0,
                "they hurt him and he fells some: " + boss.getHealth() + ", " + challengers().size() + " left");
        int left = challengers().size();
        assertEquals("Challengers cleared: " + left + "\n", type("/herobrine challengers clear"));
        // The cleared entities leave the list only after a tick has run.
        tick(1);
        assertTrue(challengers().isEmpty());
    }

    @Test
    void theCountAndRadiusAreBounded() {
        assertEquals("Integer must not be less than 1, found 0\n...allengers <--[HERE]\n", type("/herobrine challengers 0"));
        assertEquals("Integer must not be more than 64, found 65\n...lengers 3 <--[HERE]\n", type("/herobrine challengers 3 65"));
        assertEquals("Challengers: 3\n", type("/herobrine challengers 3"));
        assertEquals(3, challengers().size(), "without a boss they ring the player");
    }
}
