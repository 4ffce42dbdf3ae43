// Stand-in for the host (Minecraft 1.21.1): the vanilla armour materials the mod's armour items use (filled into their registry when loaded).
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

public class ArmorMaterials {
    public static final Holder<ArmorMaterial> LEATHER = register("leather", 1, 2, 3, 1, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> CHAIN = register("chainmail", 1, 4, 5, 2, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> IRON = register("iron", 2, 5, 6, 2, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> DIAMOND = register("diamond", 3, 6, 8, 3, 2.0F, 0.0F);
    public static final Holder<ArmorMaterial> NETHERITE = register("netherite", 3, 6, 8, 3, 3.0F, 0.1F);

    private static Holder<ArmorMaterial> register(String name, int boots, int legs, int chest, int helmet, float toughness, float knockback) {
        EnumMap<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        defense.put(ArmorItem.Type.BOOTS, boots);
        defense.put(ArmorItem.Type.LEGGINGS, legs);
        defense.put(ArmorItem.Type.CHESTPLATE, chest);
        defense.put(ArmorItem.Type.HELMET, helmet);
        // Body armour copies the chestplate figure, while the game sets it apart (iron 5, diamond
        // 11).
        defense.put(ArmorItem.Type.BODY, chest);
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        // Every material gets enchantability 9, the iron equip sound and no repair item, unlike
        // the game.
        return Registry.registerForHolder(BuiltInRegistries.ARMOR_MATERIAL, id, new ArmorMaterial(defense, 9,
                SoundEvents.ARMOR_EQUIP_IRON, () -> Ingredient.EMPTY, List.of(new ArmorMaterial.Layer(id)), toughness, knockback));
    }
}
