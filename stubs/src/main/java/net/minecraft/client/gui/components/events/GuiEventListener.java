// Stand-in for the host (Minecraft 1.21.1): something on a screen that takes input
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }
}
