// Stand-in for the host (Minecraft 1.21.1): a framebuffer's size (no pixels here)
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
