/*
 * Checks that the move, art and sword-style tables load and that each of their lookups answers for
 * every listed id.
 */
package dev.ascendant.herobrine.core;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MovesTest {
    @Test
    void everyMoveLoadsWithAUniqueId() {
        List<Move> all = Moves.all();
        Set<String> ids = new HashSet<>();
        // Set.add returns false on a repeat, and the failure message names the duplicate id.
        for (Move move : all) assertTrue(ids.add(move.id), "duplicate " + move.id);
        // More than 100 moves guards against a table that loaded only partly.
        assertTrue(all.size() > 100, "moves: " + all.size());
        // byId must return the same Move instance that all lists.
        for (Move move : all) assertSame(move, Moves.byId(move.id));
    }

    @Test
    void artsAndSwordStylesAnswer() {
        assertFalse(Arts.ids().isEmpty());
        for (String id : Arts.ids()) assertNotNull(Arts.get(id), id);
        assertFalse(HerobrineSwordPhrases.styles().isEmpty());
        for (String style : HerobrineSwordPhrases.styles()) assertFalse(HerobrineSwordPhrases.phrase(style).isEmpty(), style);
    }
}
