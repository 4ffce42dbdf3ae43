// Stand-in for the host (Minecraft 1.21.1): seed and structure options of a new world.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
    }
}
