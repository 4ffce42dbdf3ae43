// Stand-in for the host (NeoForge 21.1): posted when a player's attack may sweep; listeners decide whether it does.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class SweepAttackEvent extends PlayerEvent implements ICancellableEvent {
    private final Entity target;
    private final boolean isVanillaSweep;
    private boolean isSweeping;

    public SweepAttackEvent(Player player, Entity target, boolean isVanillaSweep) {
        super(player);
        this.target = target;
        this.isVanillaSweep = isVanillaSweep;
        this.isSweeping = isVanillaSweep;
    }

    public Entity getTarget() { return target; }

    public boolean isVanillaSweep() { return isVanillaSweep; }

    public boolean isSweeping() { return isSweeping; }

    public void setSweeping(boolean sweeping) { this.isSweeping = sweeping; }
}
