// Stand-in for the host (Minecraft 1.21.1): opening or creating a singleplayer world (the stand-in host runs one world from start)
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    /** The host's one world is already open, so the request is refused through the callback. */
    public void openWorld(String worldName, Runnable onCancel) {
        onCancel.run();
    }

    public void createFreshLevel(String worldName, LevelSettings settings, WorldOptions options,
                                 Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
        throw new UnsupportedOperationException("The stand-in host runs one flat world and creates no others");
    }
}
