// Stand-in for the host (NeoForge 21.1): sends payloads to the server or to chosen players.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.jetbrains.annotations.Nullable;

public final class PacketDistributor {
    /** From the client to the server; nothing is sent while the client is in no world. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer player = NetworkRegistry.serverPlayer.get();
        if (player == null) return;
        NetworkRegistry.send(payload, PacketFlow.SERVERBOUND, player);
        for (CustomPacketPayload more : payloads) NetworkRegistry.send(more, PacketFlow.SERVERBOUND, player);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player.connection == null) return;
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
        for (CustomPacketPayload more : payloads) player.connection.send(new ClientboundCustomPayloadPacket(more));
    }

    /** Horizontal distance within which players track entities: the server's view distance of 10 chunks. */
    private static final double TRACKING_RANGE = 10 * 16.0;

    /** To every player that tracks the entity, and to the entity if it is a player. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) throw new IllegalStateException("Cannot send clientbound payloads on the client");
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - entity.getX(), dz = player.getZ() - entity.getZ();
            if (player == entity || dx * dx + dz * dz <= TRACKING_RANGE * TRACKING_RANGE) sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y, double z,
                                         double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius) sendToPlayer(player, payload, payloads);
        }
    }
}
