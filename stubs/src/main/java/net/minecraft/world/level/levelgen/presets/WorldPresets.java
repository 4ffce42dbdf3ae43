// Stand-in for the host (Minecraft 1.21.1): the vanilla world presets (filled into their registry when loaded).
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the flat preset exists here, unlike Minecraft's several vanilla presets.
 */
public class WorldPresets {
    public static final ResourceKey<WorldPreset> FLAT = register("flat", new WorldPreset(true));

    @SuppressWarnings("unchecked")
    private static ResourceKey<WorldPreset> register(String name, WorldPreset preset) {
        ResourceKey<WorldPreset> key = ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace(name));
        Registry.register((Registry<WorldPreset>) BuiltInRegistries.REGISTRY.get(Registries.WORLD_PRESET.location()), key, preset);
        return key;
    }
}
