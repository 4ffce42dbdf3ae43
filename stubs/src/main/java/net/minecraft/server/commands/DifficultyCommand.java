// Stand-in for the host (Minecraft 1.21.1): the vanilla /difficulty command (query or set the world's difficulty).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;

public final class DifficultyCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> difficulty = Commands.literal("difficulty").requires(source -> source.hasPermission(2))
                .executes(c -> {
                    Difficulty now = c.getSource().getLevel().getDifficulty();
                    c.getSource().sendSuccess(() -> Component.literal("The difficulty is " + name(now)), false);
                    return now.getId();
                });
        for (Difficulty d : Difficulty.values()) {
            difficulty.then(Commands.literal(d.name().toLowerCase(Locale.ROOT)).executes(c -> {
                if (c.getSource().getLevel().getDifficulty() == d) {
                    c.getSource().sendFailure(Component.literal("The difficulty did not change; it is already set to " + name(d)));
                    return 0;
                }
                c.getSource().getServer().setDifficulty(d, true);
                c.getSource().sendSuccess(() -> Component.literal("The difficulty has been set to " + name(d)), true);
                // Returns 0 on a change, where vanilla returns the new difficulty's id. Vanilla
                // also throws a command error, not a failure message, for an unchanged difficulty.
                return 0;
            }));
        }
        dispatcher.register(difficulty);
    }

    private static String name(Difficulty d) { return d.name().charAt(0) + d.name().substring(1).toLowerCase(Locale.ROOT); }
}
