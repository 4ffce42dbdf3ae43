// Stand-in for the host (Minecraft 1.21.1): net.minecraft.core.component.DataComponentType, the key of one item data component.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
