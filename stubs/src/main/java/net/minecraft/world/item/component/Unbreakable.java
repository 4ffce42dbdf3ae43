// Stand-in for the host (Minecraft 1.21.1): net.minecraft.world.item.component.Unbreakable, the unbreakable item component.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {
}
