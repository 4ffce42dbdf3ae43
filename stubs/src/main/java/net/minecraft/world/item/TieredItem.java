// Stand-in for the host (Minecraft 1.21.1): an item made of a tool tier (durability from the tier).
package net.minecraft.world.item;

public class TieredItem extends Item {
    public TieredItem(Tier tier, Properties properties) {
        super(properties.maxDamage > 0 ? properties : properties.durability(tier.getUses()));
    }
}
