// Stand-in for the host (Minecraft 1.21.1): the partial tick of the frame being drawn
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
