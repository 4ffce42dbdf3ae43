// Stand-in for the host (Minecraft 1.21.1): a mob that attacks from range
package net.minecraft.world.entity.monster;

public interface RangedAttackMob {}
