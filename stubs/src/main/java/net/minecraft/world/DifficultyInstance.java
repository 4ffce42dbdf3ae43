// Stand-in for the host (Minecraft 1.21.1): the local difficulty at a place and time.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base, long dayTime, long inhabited, float moon) {
        this.base = base;
    }

    public Difficulty getDifficulty() { return base; }
}
