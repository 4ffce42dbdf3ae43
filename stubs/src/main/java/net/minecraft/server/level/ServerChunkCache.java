// Stand-in for the host (Minecraft 1.21.1): the chunk source of a server level (chunk tickets are plain: all chunks stay loaded).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }
}
