// Stand-in for the host (Minecraft 1.21.1): a message of the game protocol.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
