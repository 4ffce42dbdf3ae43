// Stand-in for the host (Minecraft 1.21.1): the server's writable world data.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    void setGameTime(long time);

    void setDayTime(long time);
}
