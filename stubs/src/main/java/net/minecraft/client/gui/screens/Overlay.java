// Stand-in for the host (Minecraft 1.21.1): a loading overlay drawn over everything
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
