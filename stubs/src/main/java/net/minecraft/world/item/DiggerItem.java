// Stand-in for the host (Minecraft 1.21.1): a digging tool (pickaxe, axe, ...).
package net.minecraft.world.item;

public class DiggerItem extends TieredItem {
    public DiggerItem(Tier tier, Properties properties) {
        super(tier, properties);
    }

    public static net.minecraft.world.item.component.ItemAttributeModifiers createAttributes(Tier tier, float damage, float speed) {
        return SwordItem.weapon(damage + tier.getAttackDamageBonus(), speed);
    }
}
