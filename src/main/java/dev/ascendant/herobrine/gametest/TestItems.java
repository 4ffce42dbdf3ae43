/*
 * Registers one game-test item, a netherite-tier fire-resistant sword that always shows the
 * enchantment glint, through a deferred item register; the sword only exists once register has
 * attached that register to the mod bus.
 */
package dev.ascendant.herobrine.gametest;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Items registered for the game-tests.
 */
public final class TestItems {

    private TestItems() {}

    /**
     * Holds the sword's entry until registration; every entry must be added here before register
     * runs.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("herobrine_ascendant");

    /** A netherite-tier sword with nothing from this mod on it. */
    public static final DeferredHolder<Item, Item> FOREIGN_SWORD = ITEMS.register("test_foreign_sword",
            () -> new SwordItem(Tiers.NETHERITE,
                    new Item.Properties()
                            .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))
                            .fireResistant()
                            // Always shows the enchantment glint.
                            .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));

    /**
     * Call once, with the mod event bus, during mod construction.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
