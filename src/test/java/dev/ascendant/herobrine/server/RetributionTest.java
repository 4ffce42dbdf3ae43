/*
 * Checks that the boss hunts down whoever hurts him from out of reach. A 100-point /damage from 70
 * blocks counts one retribution and starts his decree. The decree ends with him beside the player
 * and targeting them, and it turns a creative attacker to survival. A blow with no attacking
 * entity is put to the player who last used the mod's half mask. A 20-point blow from afar and a
 * 100-point blow from 5 blocks count none.
 */
package dev.ascendant.herobrine.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/** An attempt on his life from out of reach sends him after whoever made it: far players, creative players, sourceless blows. */
class RetributionTest extends ServerJobs {
    private static final String DAMAGE = "/damage @e[type=herobrine_ascendant:herobrine,limit=1] 100 minecraft:generic by @s";

    /** Ticks through his decree; true when he came up to the player and it ended. */
    private static boolean wentToThePlayer(AscendantHerobrine boss) {
        // A one-slot array so the lambda can keep the nearest distance over the whole decree.
        double[] nearest = {Double.MAX_VALUE};
        int took = tickUntil(600, () -> {
            nearest[0] = Math.min(nearest[0], boss.distanceTo(player()));
            return !boss.decreeActive();
        });
        // Needs both an end within 600 ticks and a closest approach under 3.5 blocks.
        return took > 0 && nearest[0] < 3.5;
    }

    @Test
    void aBigBlowFromFarAwaySendsHimToTheAttacker() {
        AscendantHerobrine boss = summonBeside();
        player().teleportTo(level(), boss.getX(), boss.getY(), boss.getZ() - 70, Set.of(), 0.0F, 0.0F);
        assertEquals("Applied 100.0 damage to Herobrine\n", type(DAMAGE));
        assertEquals(1, boss.retributions());
        assertTrue(boss.decreeActive());
        assertTrue(wentToThePlayer(boss));
        assertSame(player(), boss.getTarget());
    }

    @Test
    void aCreativeAttackerIsCutDownToSurvival() {
        AscendantHerobrine boss = summonBeside();
        player().setGameMode(GameType.CREATIVE);
        player().teleportTo(level(), boss.getX() + 70, boss.getY(), boss.getZ(), Set.of(), 0.0F, 0.0F);
        type(DAMAGE);
        assertEquals(1, boss.retributions());
        assertTrue(wentToThePlayer(boss));
        assertEquals(GameType.SURVIVAL, player().gameMode.getGameModeForPlayer());
    }

    @Test
    void aBlowWithNoAttackerIsPutToTheLastUserOfAModdedItem() {
        AscendantHerobrine boss = summonBeside();
        player().teleportTo(level(), boss.getX(), boss.getY(), boss.getZ() - 40, Set.of(), 0.0F, 0.0F);
        // Using the half mask records the player as its last user, and the sourceless blow is then
        // put to them.
        player().gameMode.useItem(player(), level(), new ItemStack(HerobrineAscendant.HALF_MASK.get()), InteractionHand.MAIN_HAND);
        // The source has no attacking entity and a newly made damage type, so nothing in it names
        // who dealt the blow.
        assertTrue(boss.hurt(new DamageSource(Holder.direct(new DamageType("another_mods_beam", 0.1F))), 80));
        assertEquals(1, boss.retributions());
        assertTrue(wentToThePlayer(boss));
    }

    @Test
    void smallBlowsAndNearPlayersAreNotSoughtOut() {
        AscendantHerobrine boss = summonBeside();
        player().teleportTo(level(), boss.getX(), boss.getY(), boss.getZ() - 70, Set.of(), 0.0F, 0.0F);
        type("/damage @e[type=herobrine_ascendant:herobrine,limit=1] 20 minecraft:generic by @s");
        tick(1);
        player().teleportTo(level(), boss.getX(), boss.getY(), boss.getZ() - 5, Set.of(), 0.0F, 0.0F);
        // Cleared so the near 100-point blow is not lost to the window left by the earlier one.
        boss.invulnerableTime = 0;
        boss.hurt(boss.damageSources().playerAttack(player()), 100);
        assertEquals(0, boss.retributions());
        assertFalse(boss.decreeActive());
    }
}
