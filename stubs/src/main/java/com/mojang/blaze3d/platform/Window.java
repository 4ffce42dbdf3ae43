// Stand-in for the host (Minecraft 1.21.1): the game window (headless: a size and no native handle)
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public long getWindow() {
        return 0L;
    }

    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    /** The GUI is drawn at scale 2. */
    public int getGuiScaledWidth() {
        return (width + 1) / 2;
    }

    public int getGuiScaledHeight() {
        return (height + 1) / 2;
    }
}
