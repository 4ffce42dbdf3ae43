/*
 * Strikes the boss with player blows until he reaches his last stand or dies. At a tenth of 360
 * his health holds at 36, and he summons spirit weapons and parries a further blow. Once the
 * player's resistance is removed, his hits on the player heal him. Killing him leaves exactly one
 * drop, the half mask.
 */
package dev.ascendant.herobrine.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Brought low by the player's blows he makes his last stand; a player who finishes him is left his half mask. */
class LastStandTest extends ServerJobs {
    /** Player blows, one a tick, until the condition holds (at most 300). */
    private static boolean strikeUntil(AscendantHerobrine boss, java.util.function.BooleanSupplier done) {
        DamageSource blow = boss.damageSources().playerAttack(player());
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // Cleared before every 40-point blow so each lands; the loop gives up after 300 ticks.
            boss.invulnerableTime = 0;
            boss.hurt(blow, 40);
            tick(1);
        }
        return done.getAsBoolean();
    }

    @Test
    void atATenthOfHisHealthHeStandsWithSpiritArmsParriesAndDrains() {
        AscendantHerobrine boss = summonBeside();
        assertTrue(strikeUntil(boss, boss::lastStand));
        // 10% of 360 is 36. If every 40 lands in full, eight blows leave 40 and the ninth stops at
        // 36 rather than 0.
        assertEquals(36, boss.getHealth(), 0.01, "the blow that brings him low stops at the stand's floor");
        // >= 0 also accepts weapons already out before the first tick.
        assertTrue(tickUntil(200, () -> boss.spiritWeapons() > 0) >= 0, "his spirit arms are summoned");
        float health = boss.getHealth();
        boss.invulnerableTime = 0;
        assertFalse(boss.hurt(boss.damageSources().playerAttack(player()), 20));
        assertEquals(1, boss.lastStandParries());
        assertEquals(health, boss.getHealth());
        // Removes the resistance from summonBeside so his hits wound the player and can heal him.
        player().removeAllEffects();
        assertTrue(tickUntil(1200, () -> boss.getHealth() > health) > 0, "his blows on the player heal him");
    }

    @Test
    void aPlayerWhoKillsHimIsLeftTheHalfMask() {
        AscendantHerobrine boss = summonBeside();
        assertTrue(strikeUntil(boss, () -> !boss.isAlive()), "he fell: " + boss.getHealth());
        tick(1);
        List<ItemStack> drops = level().getEntitiesOfClass(ItemEntity.class, boss.getBoundingBox().inflate(4)).stream().map(ItemEntity::getItem).toList();
        // Only item entities within 4 blocks of his box are counted.
        assertEquals(1, drops.size());
        assertEquals(HerobrineAscendant.HALF_MASK.get(), drops.getFirst().getItem());
    }
}
