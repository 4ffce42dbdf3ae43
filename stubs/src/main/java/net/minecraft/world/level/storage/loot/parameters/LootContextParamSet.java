// Stand-in for the host (Minecraft 1.21.1): which loot parameters a kind of roll requires and allows.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public record LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> optional) {
    public boolean isAllowed(LootContextParam<?> param) { return required.contains(param) || optional.contains(param); }
}
