// Stand-in for the host (Minecraft 1.21.1): the vanilla enchantments the mod names (filled into their registry when loaded).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    public static final ResourceKey<Enchantment> PIERCING = register("piercing", new Enchantment());

    @SuppressWarnings("unchecked")
    private static ResourceKey<Enchantment> register(String name, Enchantment enchantment) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
        // Registers a blank Enchantment when the class loads. Minecraft's class holds only keys,
        // and enchantments come from data packs.
        Registry.register((Registry<Enchantment>) BuiltInRegistries.REGISTRY.get(Registries.ENCHANTMENT.location()), key, enchantment);
        return key;
    }
}
