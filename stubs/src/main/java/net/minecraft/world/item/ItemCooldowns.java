// Stand-in for the host (Minecraft 1.21.1): a player's item cooldowns, counted in the ticks of their own clock.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        Integer until = cooldowns.get(item);
        return until != null && until > tickCount;
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(until -> until <= tickCount);
    }

    public void addCooldown(Item item, int ticks) {
        if (ticks > 0) cooldowns.put(item, tickCount + ticks);
        else cooldowns.remove(item);
    }
}
