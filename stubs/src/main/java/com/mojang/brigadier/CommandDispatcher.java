// Stand-in for the host (brigadier): the command tree; parses input against it, runs the result, completes input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseBelow(root, command, new CommandContextBuilder<>(source, root, command.getCursor()));
    }

    /** Tries every usable child at the reader and keeps the parse that reads furthest with fewest errors. */
    private ParseResults<S> parseBelow(CommandNode<S> node, StringReader input, CommandContextBuilder<S> sofar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(input)) {
            if (!child.canUse(sofar.getSource())) continue;
            CommandContextBuilder<S> context = sofar.copy();
            StringReader reader = new StringReader(input);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') throw BuiltInExceptions.EXPECTED_SEPARATOR.createWithContext(reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            ParseResults<S> result;
            if (!reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                result = new ParseResults<>(context, reader, Map.of());
            } else {
                reader.skip();
                if (child.getRedirect() != null) {
                    CommandContextBuilder<S> redirected = new CommandContextBuilder<>(sofar.getSource(), child.getRedirect(), reader.getCursor());
                    ParseResults<S> rest = parseBelow(child.getRedirect(), reader, redirected);
                    context.withChild(rest.getContext());
                    result = new ParseResults<>(context, rest.getReader(), rest.getExceptions());
                } else {
                    result = parseBelow(child, reader, context);
                }
            }
            if (best == null || rank(result) < rank(best)) best = result;
        }
        return best != null ? best : new ParseResults<>(sofar, input, errors);
    }

    private static int rank(ParseResults<?> parse) {
        return (parse.getReader().canRead() ? 2 : 0) + (parse.getExceptions().isEmpty() ? 0 : 1);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        ImmutableStringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getRange().isEmpty()) throw BuiltInExceptions.UNKNOWN_COMMAND.createWithContext(reader);
            throw BuiltInExceptions.UNKNOWN_ARGUMENT.createWithContext(reader);
        }
        return run(parse.getContext().build(), reader);
    }

    private int run(CommandContext<S> context, ImmutableStringReader reader) throws CommandSyntaxException {
        CommandContext<S> child = context.getChild();
        if (child == null) {
            if (context.getCommand() == null) throw BuiltInExceptions.UNKNOWN_COMMAND.createWithContext(reader);
            return context.getCommand().run(context);
        }
        int total = 0;
        try {
            Collection<S> sources = context.getRedirectModifier() == null
                    ? List.of(context.getSource()) : context.getRedirectModifier().apply(context);
            for (S source : sources) {
                try {
                    total += run(child.copyFor(source), reader);
                } catch (CommandSyntaxException e) {
                    if (!context.isForked()) throw e;
                }
            }
        } catch (CommandSyntaxException e) {
            if (!context.isForked()) throw e;
        }
        return total;
    }

    /** Completions for the end of the parsed input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        CommandContextBuilder<S> context = parse.getContext().getLastChild();
        List<ParsedCommandNode<S>> nodes = context.getNodes();
        CommandNode<S> parent = context.getRootNode();
        int start = context.getRange().getStart();
        if (!nodes.isEmpty()) {
            ParsedCommandNode<S> last = nodes.getLast();
            if (last.getRange().getEnd() < input.length()) {
                parent = last.getNode();
                start = last.getRange().getEnd() + 1;
            } else {
                if (nodes.size() > 1) parent = nodes.get(nodes.size() - 2).getNode();
                start = last.getRange().getStart();
            }
        }
        CommandContext<S> built = context.build();
        List<Suggestions> found = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            try {
                // This stub waits on each child's suggestions in turn with join and returns an
                // already completed future, and it also drops children that throw a
                // RuntimeException. Brigadier gathers the futures without blocking and catches
                // only CommandSyntaxException here.
                found.add(child.listSuggestions(built, new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException | RuntimeException ignored) {
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(input, found));
    }
}
