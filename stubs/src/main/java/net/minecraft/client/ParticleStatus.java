// Stand-in for the host (Minecraft 1.21.1): the particle amount option
package net.minecraft.client;

public enum ParticleStatus {
    ALL, MINIMAL
}
