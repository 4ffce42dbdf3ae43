// Stand-in for the host (NeoForge 21.1): mod-bus event posted once per registry, when mods add their entries to it.
package net.neoforged.neoforge.registries;

import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.bus.api.IEventBus;

public class RegisterEvent extends Event implements IModBusEvent {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) { this.registry = registry; }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registry.key(); }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation name, Supplier<T> valueSupplier) {
        if (registryKey.equals(getRegistryKey())) Registry.register((Registry<T>) registry, name, valueSupplier.get());
    }

    /**
     * Host: posts the event for every registry on the mod bus. Registries whose entries others are built from
     * (sounds, armour materials, attachment types) go before the rest; items, entity types and tabs follow.
     */
    public static void postAll(IEventBus modBus) {
        NeoForgeRegistries.ATTACHMENT_TYPES.key(); // loading the class adds NeoForge's registries
        List<Registry<?>> all = BuiltInRegistries.REGISTRY.stream().sorted(java.util.Comparator.comparingInt(RegisterEvent::order)).toList();
        for (Registry<?> registry : all) modBus.post(new RegisterEvent(registry));
    }

    private static int order(Registry<?> registry) {
        String path = registry.key().location().getPath();
        return switch (path) {
            case "sound_event", "armor_material", "attachment_types", "attribute", "mob_effect" -> 0;
            case "block" -> 1;
            case "item" -> 2;
            default -> 3;
        };
    }
}
