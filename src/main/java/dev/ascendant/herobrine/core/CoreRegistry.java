/*
 * Registers the Combatant data attachment under the mod namespace, so each entity can hold its own
 * duel state, which the no-arg constructor creates when it is first needed. register binds the
 * deferred register to the given bus and also forces the move table to load.
 */
package dev.ascendant.herobrine.core;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class CoreRegistry {
	private CoreRegistry() {
	}

	private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
			DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "herobrine_ascendant");

	public static final Supplier<AttachmentType<Combatant>> COMBATANT =
			ATTACHMENTS.register("combatant", () -> AttachmentType.builder(Combatant::new).build());

	public static void register(IEventBus bus) {
		ATTACHMENTS.register(bus);
		// Called only for its side effect; the returned moves are discarded.
		Moves.all(); // initialise the move table
	}
}
