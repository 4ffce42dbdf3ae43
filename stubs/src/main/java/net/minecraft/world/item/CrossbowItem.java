// Stand-in for the host (Minecraft 1.21.1): the crossbow (charged when it holds projectiles).
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean useOnRelease(ItemStack stack) { return true; }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.CROSSBOW; }
}
