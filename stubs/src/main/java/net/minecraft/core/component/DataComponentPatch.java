// Stand-in for the host (Minecraft 1.21.1): net.minecraft.core.component.DataComponentPatch, a stack's changes over its item's default components.
package net.minecraft.core.component;

import java.util.Map;
import java.util.Optional;

public final class DataComponentPatch {
    private final Map<DataComponentType<?>, Optional<?>> map;

    /** Each entry: the value set, or empty where a default component was removed. */
    public DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = Map.copyOf(map);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && p.map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
