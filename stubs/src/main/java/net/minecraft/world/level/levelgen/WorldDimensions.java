// Stand-in for the host (Minecraft 1.21.1): the dimensions a world preset makes (all flat here).
package net.minecraft.world.level.levelgen;

public record WorldDimensions(boolean flat) {
}
