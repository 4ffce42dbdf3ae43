// Stand-in for the host (Minecraft 1.21.1): the vanilla /kill command (the executing entity, or the targets of a selector).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public final class KillCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("kill").requires(source -> source.hasPermission(2))
                .executes(c -> kill(c.getSource(), c.getSource().getEntity() == null ? List.of() : List.of(c.getSource().getEntity())))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .executes(c -> kill(c.getSource(), EntityArgument.getEntities(c, "targets")))));
    }

    private static int kill(CommandSourceStack source, Collection<? extends Entity> targets) {
        // This stub reports the failure and returns 0; the game throws a command error.
        if (targets.isEmpty()) {
            source.sendFailure(Component.literal("An entity is required to run this command here"));
            return 0;
        }
        for (Entity target : targets) target.kill();
        // This stub sends literal English text; the game sends translated messages.
        source.sendSuccess(() -> Component.literal(targets.size() == 1
                ? "Killed " + targets.iterator().next().getName().getString() : "Killed " + targets.size() + " entities"), true);
        return targets.size();
    }
}
