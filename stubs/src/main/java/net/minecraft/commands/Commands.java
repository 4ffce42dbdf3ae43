// Stand-in for the host (Minecraft 1.21.1): the server's command dispatcher; runs typed commands, posting CommandEvent first.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.DamageCommand;
import net.minecraft.server.commands.DifficultyCommand;
import net.minecraft.server.commands.EffectCommands;
import net.minecraft.server.commands.ExecuteCommand;
import net.minecraft.server.commands.FillCommand;
import net.minecraft.server.commands.GameModeCommand;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.commands.KillCommand;
import net.minecraft.server.commands.SetBlockCommand;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.commands.TickCommand;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Builds the command tree: the host's own commands, then those of the mods (RegisterCommandsEvent). */
    public Commands() {
        // Minecraft registers its full command set here, while this stub registers only these
        // twelve.
        KillCommand.register(dispatcher);
        TeleportCommand.register(dispatcher);
        DamageCommand.register(dispatcher);
        GameModeCommand.register(dispatcher);
        EffectCommands.register(dispatcher);
        ExecuteCommand.register(dispatcher);
        TickCommand.register(dispatcher);
        SummonCommand.register(dispatcher);
        SetBlockCommand.register(dispatcher);
        FillCommand.register(dispatcher);
        GiveCommand.register(dispatcher);
        DifficultyCommand.register(dispatcher);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command as typed, with or without its leading slash. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(command, source), command);
    }

    /** Posts the cancellable CommandEvent, then runs the (possibly replaced) parse; errors go back to the source. */
    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandEvent event = NeoForge.EVENT_BUS.post(new CommandEvent(parse));
        if (event.isCanceled()) return;
        parse = event.getParseResults();
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            // Minecraft turns the error's context into a styled, clickable snippet of the command.
            // In this stub it is sent as plain text.
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getContext() != null) source.sendFailure(Component.literal(e.getContext()));
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", command, e);
            // Minecraft attaches the exception's message to this failure as hover text. This stub
            // sends only the fixed sentence.
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }
}
