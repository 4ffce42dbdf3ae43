// Stand-in for the host (Minecraft 1.21.1): an animal a player can tame
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends PathfinderMob implements OwnableEntity {
    private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    @Override public LivingEntity getOwner() { return owner == null ? null : level().getPlayerByUUID(owner); }
    public boolean isOwnedBy(LivingEntity entity) { return entity == getOwner(); }
}
