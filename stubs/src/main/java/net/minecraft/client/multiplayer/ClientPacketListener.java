// Stand-in for the host (Minecraft 1.21.1): the client's end of the connection to the integrated server
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    private final Consumer<Packet<?>> toServer;
    private final Consumer<String> commands;
    private final Consumer<String> chat;

    /** The host hands over where packets, typed commands (without '/') and chat lines go. */
    public ClientPacketListener(Consumer<Packet<?>> toServer, Consumer<String> commands, Consumer<String> chat) {
        this.toServer = toServer;
        this.commands = commands;
        this.chat = chat;
    }

    public void send(Packet<?> packet) {
        toServer.accept(packet);
    }

    public void sendCommand(String command) {
        commands.accept(command);
    }

    public void sendChat(String message) {
        chat.accept(message);
    }
}
