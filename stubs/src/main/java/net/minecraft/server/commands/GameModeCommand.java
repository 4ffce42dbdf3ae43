// Stand-in for the host (Minecraft 1.21.1): the vanilla /gamemode command (for the executing player or the named ones).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;

public final class GameModeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> gamemode = Commands.literal("gamemode").requires(source -> source.hasPermission(2));
        for (GameType mode : GameType.values()) {
            // The target accepts any entity selector here, and non-players are skipped without
            // notice. Vanilla parses it as players only.
            gamemode.then(Commands.literal(mode.name().toLowerCase(Locale.ROOT))
                    .executes(c -> set(c.getSource(), List.of(c.getSource().getPlayerOrException()), mode))
                    .then(Commands.argument("target", EntityArgument.entities())
                            .executes(c -> set(c.getSource(), EntityArgument.getEntities(c, "target"), mode))));
        }
        dispatcher.register(gamemode);
    }

    private static int set(CommandSourceStack source, Collection<? extends Entity> targets, GameType mode) {
        List<ServerPlayer> changed = new ArrayList<>();
        for (Entity target : targets) if (target instanceof ServerPlayer player && player.setGameMode(mode)) changed.add(player);
        String name = mode.name().charAt(0) + mode.name().substring(1).toLowerCase(Locale.ROOT) + " Mode";
        // Vanilla also tells each changed player other than the source about the new mode. This
        // stub tells only the source.
        for (ServerPlayer player : changed) {
            source.sendSuccess(() -> Component.literal(player == source.getEntity() ? "Set own game mode to " + name
                    : "Set " + player.getName().getString() + "'s game mode to " + name), true);
        }
        return changed.size();
    }
}
