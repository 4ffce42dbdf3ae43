// Stand-in for the host (Minecraft 1.21.1): net.minecraft.network.Connection, a player's link; one made with only a flow is never opened.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    public Connection(PacketFlow receiving) {
    }

    /** False here; the host's live connections override this. */
    public boolean isConnected() {
        return false;
    }
}
