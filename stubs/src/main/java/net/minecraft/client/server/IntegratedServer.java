// Stand-in for the host (Minecraft 1.21.1): the singleplayer server running inside the client
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.LevelSettings;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldPath, LevelSettings settings) {
        super(worldPath, settings);
    }
}
