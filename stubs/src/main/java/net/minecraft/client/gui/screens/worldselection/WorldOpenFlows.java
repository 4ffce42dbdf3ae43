// Stand-in for the host (Minecraft 1.21.1): opening or creating a singleplayer world (fresh flat worlds only; none is saved)
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    /** The host's world start (set by the host start): the world's folder under saves/ and its settings. */
    public static BiConsumer<String, LevelSettings> host;

    /** The stand-in writes no level.dat, so there is no saved world to open: the request is refused through the callback. */
    public void openWorld(String worldName, Runnable onCancel) {
        onCancel.run();
    }

    /** Makes the world's dimensions from the registries, then the host starts the integrated server on the new world and joins it. */
    public void createFreshLevel(String worldName, LevelSettings settings, WorldOptions options,
                                 Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
        if (!dimensions.apply(RegistryAccess.BUILTIN).flat()) throw new UnsupportedOperationException("The stand-in host makes flat worlds only");
        host.accept(worldName, settings);
    }
}
