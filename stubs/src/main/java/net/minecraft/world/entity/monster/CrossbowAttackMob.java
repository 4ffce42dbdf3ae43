// Stand-in for the host (Minecraft 1.21.1): a mob that shoots a crossbow
package net.minecraft.world.entity.monster;

public interface CrossbowAttackMob extends RangedAttackMob {}
