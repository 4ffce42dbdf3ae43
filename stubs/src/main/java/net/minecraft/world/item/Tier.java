// Stand-in for the host (Minecraft 1.21.1): a tool material tier.
package net.minecraft.world.item;

public interface Tier {
    int getUses();

    float getAttackDamageBonus();
}
