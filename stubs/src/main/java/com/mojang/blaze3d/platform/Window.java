// Stand-in for the host (Minecraft 1.21.1): the game window (a GLFW window on GLFW's null platform: no display, no GL context)
package com.mojang.blaze3d.platform;

import java.util.function.BiConsumer;

import org.lwjgl.glfw.GLFW;

public final class Window {
    private int width;
    private int height;
    private final BiConsumer<Integer, Integer> framebufferResized;
    private long handle;
    private boolean opened;

    /** framebufferResized hears the framebuffer's size when the window opens and each time it changes. */
    public Window(int width, int height, BiConsumer<Integer, Integer> framebufferResized) {
        this.width = width;
        this.height = height;
        this.framebufferResized = framebufferResized;
    }

    /**
     * The native handle. The window opens on first use, on GLFW's null platform; if GLFW cannot start here (no
     * natives) it stays 0 and the window a plain size.
     */
    public long getWindow() {
        if (opened) return handle;
        opened = true;
        try {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
            if (GLFW.glfwInit()) {
                GLFW.glfwDefaultWindowHints();
                GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
                handle = GLFW.glfwCreateWindow(width, height, "Minecraft", 0L, 0L);
            }
        } catch (LinkageError e) {
            System.err.println("No GLFW window (" + e + "): the window has no native handle");
        }
        if (handle != 0L) {
            GLFW.glfwSetFramebufferSizeCallback(handle, (window, w, h) -> framebufferResized.accept(w, h));
            int[] w = new int[1], h = new int[1];
            GLFW.glfwGetFramebufferSize(handle, w, h);
            framebufferResized.accept(w[0], h[0]);
        }
        return handle;
    }

    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
        if (handle != 0L) GLFW.glfwSetWindowSize(handle, width, height);
    }

    public int getScreenWidth() {
        return size()[0];
    }

    public int getScreenHeight() {
        return size()[1];
    }

    private int[] size() {
        if (handle == 0L) return new int[] {width, height};
        int[] w = new int[1], h = new int[1];
        GLFW.glfwGetWindowSize(handle, w, h);
        return new int[] {w[0], h[0]};
    }

    /** The GUI is drawn at scale 2. */
    public int getGuiScaledWidth() {
        return (getScreenWidth() + 1) / 2;
    }

    public int getGuiScaledHeight() {
        return (getScreenHeight() + 1) / 2;
    }
}
