/*
 * Runs the altar ritual on a live server through the same right-click path a player uses. Before
 * each test the altar is built around CORE and the player is placed beside it holding flint and
 * steel. Each test then clicks, advances ticks and checks for the boss, the messages told to the
 * player and the blocks left over. SummoningRitual.clear() runs before and after every test, and
 * the altar's blocks are overwritten afterwards, so one test's altar or pending ritual does not
 * carry into the next.
 */
package dev.ascendant.herobrine.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The altar (3x3 gold, netherrack, four redstone torches) lit with flint and steel from above by the player. */
class SummoningRitualTest extends ServerJobs {
    /**
     * The netherrack sits here, with the gold layer one block below at y -61 and the fire one
     * block above.
     */
    private static final BlockPos CORE = new BlockPos(40, -60, 40);
    /**
     * The four horizontal neighbours of CORE, each given a redstone torch; the assertions after a
     * summon walk the same array.
     */
    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};

    @BeforeEach
    void buildAltar() {
        SummoningRitual.clear();
        // Offsets -1..1 on x and z one level down give the nine gold blocks at x 39..41, z 39..41.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) level().setBlockAndUpdate(CORE.offset(dx, -1, dz), Blocks.GOLD_BLOCK.defaultBlockState());
        level().setBlockAndUpdate(CORE, Blocks.NETHERRACK.defaultBlockState());
        for (Direction d : SIDES) level().setBlockAndUpdate(CORE.relative(d), Blocks.REDSTONE_TORCH.defaultBlockState());
        // An empty relative set makes the coordinates absolute. The player stands at z 37.5, three
        // blocks north of CORE's centre at 40.5, at the same height, with yaw 0 (facing south,
        // toward the altar) and pitch 60 (looking down).
        player().teleportTo(level(), 40.5, -60, 37.5, Set.of(), 0.0F, 60.0F);
        player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FLINT_AND_STEEL));
    }

    @AfterEach
    void clearAltar() {
        SummoningRitual.clear();
        // Turns the gold layer into grass and clears dy 0 and 1 over the same 3x3, which covers
        // the netherrack, all four torches and any fire above CORE.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            level().setBlockAndUpdate(CORE.offset(dx, -1, dz), Blocks.GRASS_BLOCK.defaultBlockState());
            for (int dy = 0; dy <= 1; dy++) level().setBlockAndUpdate(CORE.offset(dx, dy, dz), Blocks.AIR.defaultBlockState());
        }
    }

    /** The player's right click on the block's face, through the server's use-item-on path. */
    private static void useOn(BlockPos pos, Direction face) {
        // useOn reads this held stack, so the flint and steel set in buildAltar is what gets used.
        ItemStack held = player().getMainHandItem();
        // The hit point is the centre of the chosen face: for UP on CORE it is (40.5, -59.0,
        // 40.5). The final false marks the click as outside the block.
        player().gameMode.useItemOn(player(), level(), held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false));
    }

    @Test
    void litFromAboveHeRisesOnTheAltarAfterAHundredTicks() {
        useOn(CORE, Direction.UP);
        assertTrue(level().getBlockState(CORE.above()).is(Blocks.FIRE), "the flint and steel lit the netherrack");
        // The boss must be found within a 200-tick limit, and tickUntil must report exactly 101.
        assertEquals(101, tickUntil(200, () -> boss() != null));
        AscendantHerobrine boss = boss();
        // Bottom centre of CORE is (40.5, -60.0, 40.5), so the boss stands where the netherrack
        // was.
        assertEquals(Vec3.atBottomCenterOf(CORE), boss.position());
        assertSame(player(), boss.getTarget());
        assertTrue(told().contains("[action bar] Herobrine has been summoned."));
        assertTrue(level().getBlockState(CORE).isAir() && level().getBlockState(CORE.above()).isAir());
        for (Direction d : SIDES) assertTrue(level().getBlockState(CORE.relative(d)).isAir(), "the torches are spent");
    }

    @Test
    void breakingTheAltarFizzlesIt() {
        useOn(CORE, Direction.UP);
        // Stops partway through the ritual, before the 101 ticks a summon takes.
        tick(30);
        level().setBlockAndUpdate(CORE.relative(Direction.EAST), Blocks.AIR.defaultBlockState());
        // Brings the total to 130 ticks, well past the point where an intact altar would have
        // summoned.
        tick(100);
        assertNull(boss());
        assertTrue(level().getBlockState(CORE).is(Blocks.NETHERRACK), "the altar is left as it was");
    }

    @Test
    void onlyAWholeAltarLitFromAboveOutsidePeacefulStartsIt() {
        // Lighting a side face, not the top, must not count.
        useOn(CORE, Direction.NORTH);
        level().setBlockAndUpdate(CORE.above(), Blocks.AIR.defaultBlockState());
        // With the west torch gone, the next click from above lights an incomplete altar.
        level().setBlockAndUpdate(CORE.relative(Direction.WEST), Blocks.AIR.defaultBlockState());
        useOn(CORE, Direction.UP);
        // Puts out the fire and restores the torch, making the altar whole again for the Peaceful
        // attempt.
        level().setBlockAndUpdate(CORE.above(), Blocks.AIR.defaultBlockState());
        level().setBlockAndUpdate(CORE.relative(Direction.WEST), Blocks.REDSTONE_TORCH.defaultBlockState());
        boot.server.setDifficulty(Difficulty.PEACEFUL, true);
        useOn(CORE, Direction.UP);
        // An exact match means this is the only message told, so neither earlier attempt sent
        // anything.
        assertEquals("[action bar] Herobrine will not come in Peaceful.\n", told());
        boot.server.setDifficulty(Difficulty.NORMAL, true);
        // Back on Normal, 110 ticks would pass the 101-tick summon if the Peaceful attempt had
        // queued one.
        tick(110);
        assertNull(boss());
    }
}
