// Stand-in for the host (NeoForge 21.1): the item abilities the mod asks about.
package net.neoforged.neoforge.common;

public final class ItemAbilities {
    public static final ItemAbility SWORD_SWEEP = ItemAbility.get("sword_sweep");
}
