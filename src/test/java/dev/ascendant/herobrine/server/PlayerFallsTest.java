/*
 * Lets the boss kill the player and checks what follows. Three blows wound him, the player's
 * resistance is removed, and once the player dies he recovers to full health. The client's respawn
 * request then yields a new ServerPlayer with the same id, registered in the level and the player
 * list. It is alive, at full health and in survival, and one respawn event was posted. A respawn
 * request from a living player changes nothing.
 */
package dev.ascendant.herobrine.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** The player falls to him in survival, he mends, and the player respawns through the client's request. */
class PlayerFallsTest extends ServerJobs {
    @Test
    void hisOpponentFallsHeMendsAndThePlayerRespawns() {
        AscendantHerobrine boss = summonBeside();
        for (int i = 0; i < 3; i++) {
            boss.invulnerableTime = 0;
            boss.hurt(boss.damageSources().playerAttack(player()), 40);
        }
        // Three 40-point blows take 360 to 240 if each lands whole; staying below 300 shows they
        // hurt him.
        assertTrue(boss.getHealth() < 300, "wounded: " + boss.getHealth());
        player().removeAllEffects();
        // player() follows the fixture's current player, so the one who dies is kept here to
        // compare after the respawn.
        ServerPlayer fallen = player();
        assertTrue(tickUntil(1200, () -> !fallen.isAlive()) > 0, "he killed the player");
        assertTrue(told().contains("Dev was slain by Herobrine"));
        assertTrue(boss.recovering(), "he mends once his opponent fell");
        assertTrue(tickUntil(100, () -> boss.getHealth() == boss.getMaxHealth()) > 0, "back to full: " + boss.getHealth());

        List<PlayerEvent.PlayerRespawnEvent> respawns = new ArrayList<>();
        Consumer<PlayerEvent.PlayerRespawnEvent> listener = respawns::add;
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerRespawnEvent.class, listener);
        try {
            boot.localPlayer.respawn();
            tick(1);
        } finally {
            // Unregistered in finally so the listener cannot collect events in later tests.
            NeoForge.EVENT_BUS.unregister(listener);
        }
        ServerPlayer back = player();
        assertNotSame(fallen, back);
        assertEquals(1, respawns.size());
        assertSame(back, respawns.getFirst().getEntity());
        assertTrue(back.isAlive() && back.getHealth() == back.getMaxHealth());
        assertEquals(fallen.getId(), back.getId());
        assertSame(back, level().getEntity(back.getUUID()));
        assertEquals(GameType.SURVIVAL, back.gameMode.getGameModeForPlayer());
        assertSame(back, boot.server.getPlayerList().getPlayer(back.getUUID()));
    }

    @Test
    void aLivingPlayersRespawnRequestIsIgnored() {
        ServerPlayer alive = player();
        boot.localPlayer.respawn();
        tick(1);
        assertSame(alive, player());
    }
}
