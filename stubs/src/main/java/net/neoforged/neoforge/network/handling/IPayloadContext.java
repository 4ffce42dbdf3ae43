// Stand-in for the host (NeoForge 21.1): what a payload handler knows of its receipt: the player on its side, the flow.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player: the server player for serverbound payloads, the client's own player otherwise. */
    Player player();

    /** Runs the work on the receiving side's main thread; the stand-in handles payloads there already, so at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
