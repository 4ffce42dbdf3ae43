// Stand-in for the host (Minecraft 1.21.1): a weapon that shoots projectiles (bow, crossbow).
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }
}
