// Stand-in for the host (Minecraft 1.21.1): an entity with an owner
package net.minecraft.world.entity;

public interface OwnableEntity {
    LivingEntity getOwner();
}
