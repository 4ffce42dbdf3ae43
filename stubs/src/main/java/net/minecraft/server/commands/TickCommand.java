// Stand-in for the host (Minecraft 1.21.1): the vanilla /tick command (the target tick rate; the console's "tick N" still steps by hand).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class TickCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only query and rate exist; vanilla also has freeze, unfreeze, step and sprint.
        dispatcher.register(Commands.literal("tick").requires(source -> source.hasPermission(3))
                .executes(c -> {
                    float rate = c.getSource().getServer().tickRateManager().tickrate();
                    c.getSource().sendSuccess(() -> Component.literal("Target tick rate: " + rate + " per second"), false);
                    return (int) rate;
                })
                .then(Commands.literal("rate").then(Commands.argument("rate", FloatArgumentType.floatArg(1.0F, 10000.0F)).executes(c -> {
                    float rate = FloatArgumentType.getFloat(c, "rate");
                    c.getSource().getServer().tickRateManager().setTickRate(rate);
                    c.getSource().sendSuccess(() -> Component.literal("Set the target tick rate to " + rate + " per second"), true);
                    return (int) rate;
                }))));
    }
}
