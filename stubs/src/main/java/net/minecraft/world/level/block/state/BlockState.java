// Stand-in for the host (Minecraft 1.21.1): a block state (one state per block here: the mod sets no properties).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean isAir() { return block == Blocks.AIR; }

    public boolean isLiquid() { return false; }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.getCollisionShape(); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return block.getShape(); }

    public boolean blocksMotion() { return !block.getCollisionShape().isEmpty(); }

    /** A face is sturdy when the collision shape covers the whole face. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        for (AABB b : getCollisionShape(level, pos).toAabbs())
            if (b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1) return true;
        return false;
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return isFaceSturdy(level, pos, Direction.UP); }

    @Override
    public String toString() { return block.toString(); }
}
