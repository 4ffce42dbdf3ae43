// Stand-in for the host (Minecraft 1.21.1): a readable view of a level.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
