// Stand-in for the host (Minecraft 1.21.1): a world preset.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    private final boolean flat;

    public WorldPreset(boolean flat) { this.flat = flat; }

    public WorldDimensions createWorldDimensions() { return new WorldDimensions(flat); }
}
