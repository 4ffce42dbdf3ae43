// Stand-in for the host (Minecraft 1.21.1): the server end of a player's connection; packets reach the player's client, if one is joined.
package net.minecraft.server.network;

import java.util.Set;
import org.jetbrains.annotations.Nullable;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    public ServerPlayer player;
    private final int latency;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.latency = cookie.latency();
    }

    public Connection getConnection() { return connection; }

    public ServerPlayer getPlayer() { return player; }

    /** Round-trip time to the client in milliseconds; a link inside one JVM keeps the latency it opened with. */
    public int latency() { return latency; }

    /** Called by the server each tick: the player's own movement and state advance here. */
    public void tick() { player.doTick(); }

    /** The stand-in trusts the client's moves, so there is no last good position to take again. */
    public void resetPosition() {
    }

    /** The death screen's respawn button: a dead player is respawned; a living one's request is ignored. */
    public void handleClientCommand(ServerboundClientCommandPacket packet) {
        if (packet.getAction() == ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && player.getHealth() <= 0.0F)
            player = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
    }

    public void send(Packet<?> packet) { send(packet, null); }

    /** Hands the packet to this player's client; with no client joined (fake players, tests) it is dropped. */
    public void send(Packet<?> packet, @Nullable PacketSendListener listener) {
        Player client = NetworkRegistry.clientOf.apply(player);
        if (client == null) return;
        if (packet instanceof ClientboundCustomPayloadPacket custom) NetworkRegistry.send(custom.payload(), PacketFlow.CLIENTBOUND, client);
        else NetworkRegistry.clientPackets.accept(client, packet);
    }

    public void teleport(double x, double y, double z, float yaw, float pitch) {
        teleport(x, y, z, yaw, pitch, Set.of());
    }

    /** Moves the player at once; each axis named in the set is relative to where the player is. */
    public void teleport(double x, double y, double z, float yaw, float pitch, Set<RelativeMovement> relative) {
        player.absMoveTo(
                relative.contains(RelativeMovement.X) ? player.getX() + x : x,
                relative.contains(RelativeMovement.Y) ? player.getY() + y : y,
                relative.contains(RelativeMovement.Z) ? player.getZ() + z : z,
                relative.contains(RelativeMovement.Y_ROT) ? player.getYRot() + yaw : yaw,
                relative.contains(RelativeMovement.X_ROT) ? player.getXRot() + pitch : pitch);
    }
}
