// Stand-in for the host (Minecraft 1.21.1): net.minecraft.core.particles.BlockParticleOption, block break particles.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
    }
}
