// Stand-in for the host (Minecraft 1.21.1): a level view that reaches its server level (spawning).
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelReader {
}
