// Stand-in for the host (Minecraft 1.21.1): the world data of the integrated server's world.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelSettings;

public class PrimaryLevelData implements ServerLevelData {
    private final LevelSettings settings;
    /**
     * The spawn is fixed at this position and has no setter in this stub, whereas the game's world
     * data stores a spawn that setSpawn can change.
     */
    private BlockPos spawn = new BlockPos(0, -60, 0);
    private long gameTime, dayTime;
    private Difficulty difficulty;

    public PrimaryLevelData(LevelSettings settings) {
        this.settings = settings;
        this.difficulty = settings.difficulty();
    }

    @Override public BlockPos getSpawnPos() { return spawn; }

    @Override public long getGameTime() { return gameTime; }

    @Override public void setGameTime(long time) { gameTime = time; }

    @Override public long getDayTime() { return dayTime; }

    @Override public void setDayTime(long time) { dayTime = time; }

    @Override public GameRules getGameRules() { return settings.gameRules(); }

    @Override public Difficulty getDifficulty() { return difficulty; }

    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
}
