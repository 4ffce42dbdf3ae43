// Stand-in for the host (Minecraft 1.21.1): net.minecraft.network.PacketSendListener, told when a packet was sent.
package net.minecraft.network;

public interface PacketSendListener {
}
