// Stand-in for the host (Minecraft 1.21.1): the server's level: ticks its entities and clock, forced chunks, players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ServerLevelData data, ResourceKey<Level> dimension) {
        super(data, dimension, server.registryAccess(), false, null);
        this.server = server;
        this.serverLevelData = data;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public void setDayTime(long time) { serverLevelData.setDayTime(time); }

    /** One game tick: the clock, then every entity (its tick count first, between the tick events), then the removed are dropped. */
    public void tick(BooleanSupplier hasTime) {
        // Vanilla also runs weather, chunks and block ticks; this stub advances only the clocks
        // and entities.
        serverLevelData.setGameTime(getGameTime() + 1);
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) serverLevelData.setDayTime(getDayTime() + 1);
        for (Entity e : allEntities()) {
            if (e.isRemoved() || e.level() != this) continue;
            e.tickCount++;
            if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) {
                e.tick();
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
            }
        }
        pruneRemoved();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        pruneRemoved();
    }

    public Entity getEntity(UUID id) {
        Entity e = entitiesByUuid.get(id);
        return e == null || e.isRemoved() || e.level() != this ? null : e;
    }

    public Iterable<Entity> getAllEntities() { return allEntities(); }

    /** Particles only show on clients: plain here. Returns how many players were sent them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                        double dx, double dy, double dz, double speed) {
        // Vanilla sends to players in range and counts those; this stub sends nothing and counts
        // every player.
        return players().size();
    }

    public boolean setChunkForced(int x, int z, boolean forced) {
        // Vanilla also saves this and loads or releases the chunk; here it only changes an
        // in-memory set.
        return forced ? forcedChunks.add(ChunkPos.asLong(x, z)) : forcedChunks.remove(ChunkPos.asLong(x, z));
    }

    public Set<Long> getForcedChunks() { return forcedChunks; }

    /** Every chunk is loaded and ticking in the stand-in world. */
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }

    @Override
    public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
