// Stand-in for the host (NeoForge 21.1): posted when a player's attack may sweep; listeners decide whether it does.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class SweepAttackEvent extends PlayerEvent implements ICancellableEvent {
    private boolean isSweeping;

    public SweepAttackEvent(Player player, Entity target, boolean isVanillaSweep) {
        super(player);
        this.isSweeping = isVanillaSweep;
    }

    public boolean isSweeping() { return isSweeping; }

    public void setSweeping(boolean sweeping) { this.isSweeping = sweeping; }
}
