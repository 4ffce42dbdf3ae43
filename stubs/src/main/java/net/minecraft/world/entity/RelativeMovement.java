// Stand-in for the host (Minecraft 1.21.1): teleport components taken relative to the current position
package net.minecraft.world.entity;

public enum RelativeMovement { X, Y, Z, Y_ROT, X_ROT }
