/*
 * Types the core /herobrine commands and checks their replies and effects. summon places him three
 * blocks ahead of the player and aimed at them. It is refused when one is already near, on
 * Peaceful, or over a missing floor. status prints a one-line summary, and nothing once he is
 * dismissed, while kit fills free inventory slots and drops what is left near the player.
 */
package dev.ascendant.herobrine.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ascendant.herobrine.entity.AscendantHerobrine;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** /herobrine summon, dismiss, status and kit, typed by the player. */
class HerobrineCommandsTest extends ServerJobs {
    @Test
    void summonRaisesHimThreeBlocksAheadAimedAtThePlayer() {
        assertEquals("Herobrine has been summoned.\n", type("/herobrine summon"));
        AscendantHerobrine boss = boss();
        assertNotNull(boss);
        // The player stands at z 0.5 facing yaw 0 (+Z), so 0.5 + 3 = 3.5.
        assertEquals(3.5, boss.getZ(), 1e-6, "three blocks along the player's look (+Z)");
        assertSame(player(), boss.getTarget());
    }

    @Test
    void summonIsRefusedWhenOneIsNearOnPeacefulAndWithoutGround() {
        type("/herobrine summon");
        assertEquals("Herobrine is already here.\n", type("/herobrine summon"));
        boss().dismiss();
        // Lets the dismissal take effect before the next summon.
        tick(1);

        boot.server.setDifficulty(Difficulty.PEACEFUL, true);
        assertEquals("Herobrine will not come in Peaceful.\n", type("/herobrine summon"));
        boot.server.setDifficulty(Difficulty.NORMAL, true);

        // The block under his summon spot: z 3.5 lies in block z 3, and the player's feet are at y
        // -60.
        BlockPos floor = new BlockPos(0, -61, 3);
        level().setBlockAndUpdate(floor, Blocks.AIR.defaultBlockState());
        try {
            assertEquals("There is no room for Herobrine to stand there.\n", type("/herobrine summon"));
            assertNull(boss());
        } finally {
            // Every test shares one world, so the floor is put back even when an assertion fails.
            level().setBlockAndUpdate(floor, Blocks.GRASS_BLOCK.defaultBlockState());
        }
    }

    @Test
    void dismissTakesHimAwayAndStatusDescribesHim() {
        type("/herobrine summon");
        tick(5);
        String status = type("/herobrine status");
        // (?s) lets .* run across line breaks. The reply opens with idle or an id@number and must
        // show full health 360.0/360.0.
        assertTrue(status.matches("(?s)(idle|\\S+@\\d+) \\| HP 360\\.0/360\\.0 \\| posture .* \\| style .*\\| pattern .*\n"), status);
        assertEquals("Herobrine dismissed: 1\n", type("/herobrine dismiss"));
        tick(1);
        assertNull(boss());
        assertEquals("", type("/herobrine status"));
    }

    @Test
    void kitFillsTheInventoryAndDropsWhatDoesNotFit() {
        // Slots 0 to 32 are filled, leaving 33, 34 and 35 free for the kit.
        for (int slot = 0; slot < 33; slot++) player().getInventory().setItem(slot, new ItemStack(Items.BLAZE_ROD));
        assertEquals("You have been given a fighting kit.\n", type("/herobrine kit"));
        var inventory = player().getInventory().items;
        assertEquals(Items.DIAMOND_SWORD, inventory.get(33).getItem());
        assertEquals(Items.NETHERITE_SWORD, inventory.get(34).getItem());
        assertEquals(Items.NETHERITE_HELMET, inventory.get(35).getItem());
        var dropped = level().getEntitiesOfClass(ItemEntity.class, new AABB(player().blockPosition()).inflate(3)).stream()
                .map(e -> e.getItem().getItem()).toList();
        // Compared as a list, so the dropped items must be found in this order.
        assertEquals(java.util.List.of(Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS, Items.SHIELD, Items.COOKED_BEEF), dropped);
    }
}
