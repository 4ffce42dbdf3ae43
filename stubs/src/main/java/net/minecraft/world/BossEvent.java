// Stand-in for the host (Minecraft 1.21.1): a boss bar (name, progress, colour, overlay)
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    public enum BossBarColor { PURPLE }
    public enum BossBarOverlay { PROGRESS }

    public BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
    }

    public void setName(Component name) {}
    public void setProgress(float progress) {}
}
