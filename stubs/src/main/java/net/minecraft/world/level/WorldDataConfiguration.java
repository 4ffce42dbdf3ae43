// Stand-in for the host (Minecraft 1.21.1): data packs and features of a new world (only the default).
package net.minecraft.world.level;

public record WorldDataConfiguration() {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();
}
