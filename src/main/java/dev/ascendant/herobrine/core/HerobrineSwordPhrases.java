/*
 * Combines three style groups into one lookup. styles concatenates their lists in the order
 * Kimetsu, Flash, Flow. The other methods ask Kimetsu first, then Flash. Any style not found in
 * either goes to HerobrineFlowMoves, even one that no group holds.
 */
package dev.ascendant.herobrine.core;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/** Routes sword style lookups to the style group that contains them. */
public final class HerobrineSwordPhrases {
    private HerobrineSwordPhrases() {
    }

    /**
     * A style listed by more than one group appears once for each group that lists it.
     */
    public static List<String> styles() {
        return Stream.of(HerobrineKimetsuMoves.styles(), HerobrineFlashMoves.styles(), HerobrineFlowMoves.styles())
                .flatMap(Collection::stream)
                .toList();
    }

    public static boolean contains(String style) {
        return HerobrineKimetsuMoves.contains(style) || HerobrineFlashMoves.contains(style)
                || HerobrineFlowMoves.contains(style);
    }

    /**
     * If a style is in more than one group, the earlier group in the order Kimetsu, Flash, Flow
     * supplies the phrase.
     */
    public static List<Move> phrase(String style) {
        return HerobrineKimetsuMoves.contains(style)
                ? HerobrineKimetsuMoves.phrase(style)
                : HerobrineFlashMoves.contains(style) ? HerobrineFlashMoves.phrase(style)
                : HerobrineFlowMoves.phrase(style);
    }

    public static String displayName(String style) {
        return HerobrineKimetsuMoves.contains(style)
                ? HerobrineKimetsuMoves.displayName(style)
                : HerobrineFlashMoves.contains(style)
                        ? HerobrineFlashMoves.displayName(style)
                        : HerobrineFlowMoves.displayName(style);
    }
}
