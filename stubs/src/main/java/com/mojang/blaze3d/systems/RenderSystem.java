// Stand-in for the host (Minecraft 1.21.1): the GL state front (no GL here)
package com.mojang.blaze3d.systems;

public class RenderSystem {
    public static void enableCull() {}
}
