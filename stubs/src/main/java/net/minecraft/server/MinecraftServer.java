// Stand-in for the host (Minecraft 1.21.1): the server: its levels, players, task queue and tick loop.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private final Path worldPath;
    private final PrimaryLevelData worldData;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Commands commands;
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final long[] tickTimes = new long[100];
    private int tickCount;
    private boolean stopped;

    public MinecraftServer(Path worldPath, LevelSettings settings) {
        this.worldPath = worldPath;
        this.worldData = new PrimaryLevelData(settings);
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, worldData, Level.OVERWORLD));
        this.playerList = new PlayerList(this);
        this.commands = new Commands();
    }

    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public ServerTickRateManager tickRateManager() { return tickRateManager; }

    /**
     * Unlike vanilla, the forced flag and the difficulty lock are ignored, a hardcore world is not
     * held at hard, and neither mob spawn flags nor players are updated. Only the stored
     * difficulty changes.
     */
    public void setDifficulty(Difficulty difficulty, boolean forced) { worldData.setDifficulty(difficulty); }

    /** The server console as a command source: full permission, at the world spawn. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, new Vec3(overworld().getSharedSpawnPos().getX(), overworld().getSharedSpawnPos().getY(), overworld().getSharedSpawnPos().getZ()), overworld(), 4, this, null);
    }

    @Override
    public void sendSystemMessage(Component message) { LOGGER.info(message.getString()); }

    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }

    public int getTickCount() { return tickCount; }

    public long getAverageTickTimeNanos() {
        int n = Math.min(tickCount, tickTimes.length);
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickTimes[i];
        return n == 0 ? 0L : sum / n;
    }

    /** Queued work runs at the start of the next server tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** One server tick: queued tasks, the tick events around the levels and the player connections. */
    public void tickServer(BooleanSupplier hasTime) {
        long start = System.nanoTime();
        net.neoforged.neoforge.network.registration.NetworkRegistry.receive(net.minecraft.network.protocol.PacketFlow.SERVERBOUND);
        // Every queued task runs here. Vanilla's execute instead runs a task at once when it is
        // called on the server thread outside another task.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickChildren(hasTime);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        tickTimes[tickCount % tickTimes.length] = System.nanoTime() - start;
    }

    protected void tickChildren(BooleanSupplier hasTime) {
        for (ServerLevel level : levels.values()) level.tick(hasTime);
        for (ServerPlayer player : playerList.getPlayers()) if (player.connection != null) player.connection.tick();
    }

    /** Logs every player out and tells the mod the server stopped. */
    public void stopServer() {
        // Unlike vanilla, nothing is saved and no level is closed. Only the players are removed
        // and the stopped event is posted.
        if (stopped) return;
        stopped = true;
        playerList.removeAll();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
