// Stand-in for the host (Minecraft 1.21.1): net.minecraft.core.particles.ItemParticleOption, item break particles.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ItemStack item;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack item) {
        this.item = item;
    }
}
