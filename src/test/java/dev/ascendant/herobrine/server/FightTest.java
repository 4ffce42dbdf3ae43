/*
 * Checks the boss in combat against the test player. He closes in, starts moves including an art,
 * and hurts the player. The player's swings sent through the client path lower his health and
 * poise and build his posture. A single blow is capped at 12% of 360, and a staggered boss takes a
 * 15% deathblow. Setting his health, kill, a huge blow and discard all leave him in place.
 */
package dev.ascendant.herobrine.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatNet;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The fight: he engages the player who summoned him, and the player's blows reach him through his damage pipeline. */
class FightTest extends ServerJobs {
    @Test
    void heClosesInStartsMovesAndArtsAndHurtsThePlayer() {
        type("/herobrine summon");
        AscendantHerobrine boss = boss();
        // After the summon he stands at z 3.5, so the player ends 13 blocks away along -Z.
        // summonBeside is not used, so there is no resistance and no wait for his awakening.
        player().teleportTo(level(), 0.5, -60, -9.5, Set.of(), 0.0F, 0.0F);
        assertSame(player(), boss.getTarget());
        double startZ = boss.getZ();
        boolean[] hurt = {false};
        Set<String> moves = new HashSet<>();
        boolean[] art = {false};
        int took = tickUntil(600, () -> {
            Combatant c = CombatEngine.peek(boss);
            // peek may give null, and a combatant may hold no move, so both are checked before
            // recording.
            if (c != null && c.move != null) {
                moves.add(c.move.id);
                art[0] |= Arts.of(c.move) != null;
            }
            // Every wound is noted and healed, so the player outlasts him long enough to watch.
            hurt[0] |= player().getHealth() < player().getMaxHealth();
            player().setHealth(player().getMaxHealth());
            return startZ - boss.getZ() > 3 && hurt[0] && art[0];
        });
        assertTrue(took > 0, "he came " + (startZ - boss.getZ()) + " blocks toward the player, hurt them: " + hurt[0] + "; moves " + moves);
        assertFalse(moves.isEmpty());
    }

    @Test
    void thePlayersSwingsHurtHimSpendHisPoiseAndBuildHisPosture() {
        AscendantHerobrine boss = summonBeside();
        player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));
        float poise = boss.poise(), posture = 0;
        // Keeps swinging every 5 ticks, at most 200 times, while health is still 360, poise still
        // 44 or posture still 0.
        for (int i = 0; i < 200 && (boss.getHealth() == 360 || poise == 44 || posture == 0); i++) {
            face(boss);
            CombatNet.sendSwing();
            tick(5);
            // Keeps the lowest poise and highest posture seen over all samples, not just the last.
            poise = Math.min(poise, boss.poise());
            posture = Math.max(posture, boss.getPosture());
        }
        assertTrue(boss.getHealth() < 360, "his health fell: " + boss.getHealth());
        assertTrue(poise < 44 && posture > 0, "poise " + poise + ", posture " + posture);
    }

    @Test
    void aBlowIsCappedAtTwelvePercentAndAStaggeredOneTakesADeathblow() {
        AscendantHerobrine boss = summonBeside();
        DamageSource blow = boss.damageSources().playerAttack(player());
        float before = boss.getHealth();
        assertTrue(boss.hurt(blow, 150));
        // 150 is asked, but at most 12% of 360 = 43.2 may be taken, and more than 30 must be.
        assertTrue(before - boss.getHealth() <= 360 * 0.12f && before - boss.getHealth() > 30, "capped: " + (before - boss.getHealth()));

        boss.addPosture(100);
        assertTrue(boss.isStaggered());
        // Clears the invulnerability window left by the first blow so the 4-point blow is applied.
        boss.invulnerableTime = 0;
        before = boss.getHealth();
        assertTrue(boss.hurt(blow, 4));
        // A 4-point blow on a staggered boss takes 15% of 360 = 54.
        assertEquals(360 * 0.15f, before - boss.getHealth(), 0.01f, "a deathblow takes 15%");
    }

    @Test
    void hisSovereigntyUndoesUnlawfulHarm() {
        AscendantHerobrine boss = summonBeside();
        boss.setHealth(1);
        assertEquals(360, boss.getHealth(), "a drop outside a lawful path is refused");
        boss.kill();
        assertTrue(boss.isAlive());
        assertFalse(boss.hurt(boss.damageSources().playerAttack(player()), 1.0e9f), "annihilation is defied");
        boss.discard();
        tick(1);
        // boss() finds a living boss near the player, so getting the same object back means the
        // discard did not remove him.
        assertSame(boss, boss());
    }
}
