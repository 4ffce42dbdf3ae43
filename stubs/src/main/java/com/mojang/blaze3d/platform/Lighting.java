// Stand-in for the host (Minecraft 1.21.1): the shader light directions (no GL here)
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupForEntityInInventory() {}

    public static void setupFor3DItems() {}
}
