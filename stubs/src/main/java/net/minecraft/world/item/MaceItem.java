// Stand-in for the host (Minecraft 1.21.1): the mace.
package net.minecraft.world.item;

public class MaceItem extends Item {
    public MaceItem(Properties properties) {
        super(properties);
    }
}
