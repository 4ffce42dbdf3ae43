// Stand-in for the host (Minecraft 1.21.1): what a level reads of its world data.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

public interface LevelData {
    BlockPos getSpawnPos();

    long getGameTime();

    long getDayTime();

    GameRules getGameRules();

    Difficulty getDifficulty();
}
