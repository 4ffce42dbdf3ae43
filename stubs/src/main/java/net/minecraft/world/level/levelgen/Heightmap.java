// Stand-in for the host (Minecraft 1.21.1): the heightmap kinds (which blocks count as the top).
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE(s -> !s.isAir()),
        MOTION_BLOCKING(s -> s.blocksMotion() || s.isLiquid()),
        MOTION_BLOCKING_NO_LEAVES(s -> s.blocksMotion() || s.isLiquid());

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }

        public Predicate<BlockState> isOpaque() { return opaque; }
    }
}
