// Stand-in for the host (Minecraft 1.21.1): net.minecraft.core.registries.BuiltInRegistries; each registry loads its vanilla holder class (Items, Blocks, ...) before its first lookup.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * Creates a subset of the host's registries, with default ids where the host's registries are
 * defaulted, and files each in REGISTRY under its own key.
 */
public final class BuiltInRegistries {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));
    public static final Registry<Item> ITEM = create(Registries.ITEM, "air", "net.minecraft.world.item.Items");
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air", "net.minecraft.world.level.block.Blocks");
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, "pig", "net.minecraft.world.entity.EntityType");
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null, "net.minecraft.sounds.SoundEvents");
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE, null, "net.minecraft.core.particles.ParticleTypes");
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT, null, "net.minecraft.world.effect.MobEffects");
    public static final Registry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE, null, "net.minecraft.world.entity.ai.attributes.Attributes");
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB, null, "net.minecraft.world.item.CreativeModeTabs");
    public static final Registry<ArmorMaterial> ARMOR_MATERIAL = create(Registries.ARMOR_MATERIAL, null, "net.minecraft.world.item.ArmorMaterials");

    // Data-driven registries of the host, reached through RegistryAccess; their vanilla classes fill them when loaded.
    static {
        // In the host these three are data-driven and not in the built-in root registry; here they
        // join REGISTRY, so RegistryAccess.BUILTIN finds them.
        BuiltInRegistries.<DamageType>create(Registries.DAMAGE_TYPE, null, "net.minecraft.world.damagesource.DamageTypes");
        BuiltInRegistries.<Enchantment>create(Registries.ENCHANTMENT, null, "net.minecraft.world.item.enchantment.Enchantments");
        BuiltInRegistries.<WorldPreset>create(Registries.WORLD_PRESET, null, "net.minecraft.world.level.levelgen.presets.WorldPresets");
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, String defaultId, String bootstrapClass) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultId == null ? null : ResourceLocation.withDefaultNamespace(defaultId), bootstrapClass);
        ((MappedRegistry<Registry<?>>) REGISTRY).register(ResourceKey.create(REGISTRY.key(), key.location()), registry);
        return registry;
    }
}
