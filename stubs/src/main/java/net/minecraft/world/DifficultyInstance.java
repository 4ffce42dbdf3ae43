// Stand-in for the host (Minecraft 1.21.1): the local difficulty at a place and time.
package net.minecraft.world;

public class DifficultyInstance {
    public DifficultyInstance(Difficulty base, long dayTime, long inhabited, float moon) {
    }
}
