// Stand-in for the host (Minecraft 1.21.1): why a mob was spawned
package net.minecraft.world.entity;

public enum MobSpawnType { COMMAND, SPAWN_EGG }
