// Stand-in for the host (NeoForge 21.1): the registered payloads and their delivery: encoded into a netty buffer, decoded, and queued for the receiving side.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, PacketFlow flow, String version) {}

    private record Context(Player player, PacketFlow flow) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }

    private static final Map<ResourceLocation, Entry<?>> PAYLOADS = new HashMap<>();
    private static final Map<PacketFlow, Queue<Runnable>> RECEIVED = Map.of(
            PacketFlow.CLIENTBOUND, new ArrayDeque<>(), PacketFlow.SERVERBOUND, new ArrayDeque<>());

    /** Host hook: the client player of a server player whose client is joined, else null. */
    public static Function<ServerPlayer, Player> clientOf = player -> null;
    /** Host hook: the server player of the local client, else null. */
    public static Supplier<ServerPlayer> serverPlayer = () -> null;
    /** Host hook: a client's handling of the vanilla packets sent to it (entity motion, ...). */
    public static BiConsumer<Player, Packet<?>> clientPackets = (client, packet) -> {};

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow, String version) {
        if (PAYLOADS.putIfAbsent(type.id(), new Entry<>(codec, handler, flow, version)) != null)
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
    }

    /**
     * Sends the payload the given way to the receiver: it is written through its codec into a buffer and read back
     * at once; the copy reaches the handler when the receiving side next takes its payloads ({@link #receive}).
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void send(CustomPacketPayload payload, PacketFlow flow, Player receiver) {
        Entry<T> entry = (Entry<T>) PAYLOADS.get(payload.type().id());
        if (entry == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        if (entry.flow() != flow) throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + flow);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), receiver.level().registryAccess());
        T copy;
        try {
            entry.codec().encode(buf, (T) payload);
            copy = entry.codec().decode(buf);
            if (buf.readableBytes() > 0)
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        } finally {
            buf.release();
        }
        Context context = new Context(receiver, flow);
        RECEIVED.get(flow).add(() -> entry.handler().handle(copy, context));
    }

    /** Host: hands the payloads received by one side to their handlers; called at the start of that side's tick. */
    public static void receive(PacketFlow flow) {
        Queue<Runnable> queue = RECEIVED.get(flow);
        for (int n = queue.size(); n > 0; n--) queue.remove().run();
    }
}
