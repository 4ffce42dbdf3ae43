// Stand-in for the host (brigadier): the completions offered for a point of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> list;

    /**
     * The range argument is dropped here, while brigadier's Suggestions keeps it and returns it
     * from getRange().
     */
    public Suggestions(StringRange range, List<Suggestion> list) {
        this.list = list;
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(StringRange.at(0), List.of()));
    }

    /** All the given completions together, each widened to the common span, sorted and without repeats. */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        // Brigadier returns a lone input unchanged; this merge widens and sorts even one.
        int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
        for (Suggestions s : input) for (Suggestion one : s.list) {
            start = Math.min(start, one.getRange().getStart());
            end = Math.max(end, one.getRange().getEnd());
        }
        if (start > end) return new Suggestions(StringRange.at(0), List.of());
        StringRange range = StringRange.between(start, end);
        LinkedHashSet<Suggestion> all = new LinkedHashSet<>();
        for (Suggestions s : input) for (Suggestion one : s.list) {
            String text = command.substring(start, one.getRange().getStart()) + one.getText()
                    + command.substring(Math.min(command.length(), one.getRange().getEnd()), Math.min(command.length(), end));
            all.add(new Suggestion(range, text));
        }
        List<Suggestion> sorted = new ArrayList<>(all);
        sorted.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(range, sorted);
    }
}
