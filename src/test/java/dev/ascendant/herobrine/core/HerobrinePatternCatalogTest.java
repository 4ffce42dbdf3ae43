/*
 * Checks that every catalog pattern is found by its id and that the Pattern and Beat constructors
 * reject bad rows.
 */
package dev.ascendant.herobrine.core;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HerobrinePatternCatalogTest {
    @Test
    void everyAuthoredPatternIsFoundByItsId() {
        List<HerobrinePatternCatalog.Pattern> all = HerobrinePatternCatalog.all();
        // The number of authored patterns is fixed here; adding or removing a pattern means
        // updating 336.
        assertEquals(336, all.size());
        for (HerobrinePatternCatalog.Pattern pattern : all) assertSame(pattern, HerobrinePatternCatalog.byId(pattern.id()));
        // An unknown id returns null rather than throwing.
        assertNull(HerobrinePatternCatalog.byId("no-such-pattern"));
        // Every beat of every pattern must use an action that the catalog lists.
        all.forEach(p -> p.beats().forEach(b -> assertEquals(true, HerobrinePatternCatalog.actions().contains(b.action()))));
    }

    @Test
    void patternRowsAreValidated() {
        List<HerobrinePatternCatalog.Beat> three = List.of(
                new HerobrinePatternCatalog.Beat("a", HerobrinePatternCatalog.Motion.DIRECT),
                new HerobrinePatternCatalog.Beat("b", HerobrinePatternCatalog.Motion.PRESS),
                new HerobrinePatternCatalog.Beat("c", HerobrinePatternCatalog.Motion.WITHDRAW));
        // Rejected with three beats when the first number, 3.0, exceeds the second, 2.0.
        assertThrows(IllegalArgumentException.class, () -> new HerobrinePatternCatalog.Pattern(
                "x", "X", "f", three, 3.0, 2.0, HerobrinePatternCatalog.Cue.CLOSE));
        // With the numbers in order, 1.0 then 2.0, but only two beats, the row is still rejected.
        assertThrows(IllegalArgumentException.class, () -> new HerobrinePatternCatalog.Pattern(
                "x", "X", "f", three.subList(0, 2), 1.0, 2.0, HerobrinePatternCatalog.Cue.CLOSE));
        // An action made only of whitespace is rejected.
        assertThrows(IllegalArgumentException.class, () -> new HerobrinePatternCatalog.Beat(" ", HerobrinePatternCatalog.Motion.DIRECT));
    }
}
