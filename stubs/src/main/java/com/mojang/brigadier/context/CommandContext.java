// Stand-in for the host (brigadier): a parsed command ready to run, with its source and arguments.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import java.util.Map;

/**
 * Unlike brigadier's CommandContext, this one keeps no input string, root node, matched nodes or
 * range, so it has no getters for them.
 */
public class CommandContext<S> {
    private final S source;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final CommandContext<S> child;
    private final RedirectModifier<S> modifier;
    private final boolean forks;

    public CommandContext(S source, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command,
                          CommandContext<S> child, RedirectModifier<S> modifier, boolean forks) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
        this.child = child;
        this.modifier = modifier;
        this.forks = forks;
    }

    public CommandContext<S> copyFor(S newSource) {
        return newSource == source ? this : new CommandContext<>(newSource, arguments, command, child, modifier, forks);
    }

    public S getSource() { return source; }

    public Command<S> getCommand() { return command; }

    public CommandContext<S> getChild() { return child; }

    public RedirectModifier<S> getRedirectModifier() { return modifier; }

    public boolean isForked() { return forks; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object result = argument.getResult();
        Class<?> boxed = clazz.isPrimitive() ? java.lang.invoke.MethodType.methodType(clazz).wrap().returnType() : clazz;
        if (!boxed.isInstance(result))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName() + ", not " + clazz);
        return (V) result;
    }
}
