// Stand-in for the host (NeoForge 21.1): facts about the running game; the host sets the side before loading mods.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}
