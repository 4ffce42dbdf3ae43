/*
 * Builds a fixed catalog of 336 move programs once, when the class is first loaded, and then
 * serves them read-only. Each of the 24 authoring methods passes a text block of rows to family,
 * which parses every row into Beat and Pattern records, gives it a numbered id and appends it to a
 * shared list. The static initializer then checks the whole list across families: no repeated id,
 * no repeated executed signature, no row that repeats another's action order with only its motions
 * changed, and no action directly following itself. Only after all checks pass are the list, an id
 * index and the set of action names frozen and exposed through all, byId and actions.
 */
package dev.ascendant.herobrine.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * All state is static and built once in the static initializer, so every accessor returns the same
 * unmodifiable objects.
 */
public final class HerobrinePatternCatalog {
    /**
     * Direction a beat is executed with; rows name these by the short codes mapped in motion, and
     * signatures print them by enum name.
     */
    public enum Motion { DIRECT, LEFT_FLANK, RIGHT_FLANK, WITHDRAW, PRESS, CROSS_LEFT, CROSS_RIGHT }
    /**
     * Tag set per family, so every pattern of a family carries the same cue; among the 24 families
     * PROJECTILE is used only by aegis-riposte.
     */
    public enum Cue { PRESSURE, GUARD, RETREAT, LATERAL, PROJECTILE, WHIFF, CLOSE }
    public record Beat(String action, Motion motion) { public Beat { if (action == null || action.isBlank() || motion == null) throw new IllegalArgumentException("Incomplete beat"); } }
    /**
     * A named program of beats together with its family's distance band and cue; id is unique
     * across the catalog and family holds the family id string such as draw-break.
     */
    public record Pattern(String id, String name, String family, List<Beat> beats, double minRange, double maxRange, Cue cue) {
        public Pattern {
            // Scalar fields are checked before beats are touched: blank text, NaN or infinite
            // bounds, a negative minRange or a maxRange below minRange throw, so a band of 2 to 2
            // passes while 3 to 2 fails.
            if (id == null || id.isBlank() || name == null || name.isBlank() || family == null || family.isBlank() || cue == null || !Double.isFinite(minRange) || !Double.isFinite(maxRange) || minRange < 0.0 || maxRange < minRange) throw new IllegalArgumentException("Incomplete pattern");
            // Stores an unmodifiable copy so later changes to the caller's list cannot alter the
            // pattern; List.copyOf also throws NullPointerException for a null list or null
            // element.
            beats = List.copyOf(beats);
            // Runs after the copy, so the count is that of the stored list; two or seven beats
            // throw with the id in the message.
            if (beats.size() < 3 || beats.size() > 6) throw new IllegalArgumentException("Pattern needs 3–6 complete actions: " + id);
        }
        /**
         * Joins action@MOTION pairs with " > " using enum names; the first draw-break row gives
         * quickdraw@PRESS > needle@DIRECT > wheelback@RIGHT_FLANK. The initializer compares these
         * strings to find programs that would execute identically.
         */
        public String signature() { return beats.stream().map(b -> b.action() + "@" + b.motion()).collect(Collectors.joining(" > ")); }
    }

    /**
     * Every pattern in authoring order: family call order first, then row order inside each
     * family.
     */
    private static final List<Pattern> ALL;
    /**
     * Lookup by id only; its iteration order is not defined, so ordered traversal goes through
     * ALL.
     */
    private static final Map<String, Pattern> BY_ID;
    /**
     * Distinct action names used by any beat of any pattern.
     */
    private static final Set<String> ACTIONS;
    static {
        // Scratch list that each family method appends to in turn; the call order below fixes the
        // order of ALL.
        List<Pattern> authored = new ArrayList<>();
        // Each call appends exactly 14 patterns or throws, so the 24 calls yield the 336 checked
        // further down.
        drawBreak(authored); thrustPressure(authored); sideHunt(authored); turningCuts(authored);
        risingBreak(authored); fallingFinish(authored); flameFlow(authored); waterFlow(authored);
        thunderChase(authored); guardSplit(authored); bindCounter(authored); retreatBait(authored);
        pearlRelay(authored); riftPincer(authored); gateAssault(authored); fieldReclaim(authored);
        ringCage(authored); fanShear(authored); convergingBlades(authored); aegisRiposte(authored);
        ruptureDrive(authored); closeWeave(authored); longHunt(authored); masterCycle(authored);
        // These sets span the whole loop, so the duplicate checks compare patterns across
        // families, not only within one.
        LinkedHashMap<String, Pattern> ids = new LinkedHashMap<>(); Set<String> signatures = new HashSet<>();
        Set<String> actionSequences = new HashSet<>(); Set<String> actions = new HashSet<>();
        for (Pattern pattern : authored) {
            // putIfAbsent returns the earlier pattern when the id is already taken; ids are family
            // id plus row number, so this fires when two families share an id string.
            if (ids.putIfAbsent(pattern.id(), pattern) != null) throw new IllegalStateException("Duplicate pattern ID " + pattern.id());
            // Same actions with the same motions in the same order count as a duplicate even under
            // different ids or families.
            if (!signatures.add(pattern.signature())) throw new IllegalStateException("Duplicate executed pattern " + pattern.id());
            // Action names only, with motions dropped, joined in the same format as the signature.
            String actionSequence = pattern.beats().stream().map(Beat::action).collect(Collectors.joining(" > "));
            // Rejects a row that only re-tags the motions of an earlier one: quickdraw@P needle@D
            // wheelback@R followed later by quickdraw@R needle@D wheelback@R share this string, so
            // the second throws.
            if (!actionSequences.add(actionSequence)) throw new IllegalStateException("Motion-only pattern clone " + pattern.id());
            // Reset for each pattern, so the last beat of one pattern is never compared with the
            // first beat of the next.
            Beat previous = null;
            for (Beat beat : pattern.beats()) {
                // Only neighbours are compared, by exact string equality: the last pearl-relay row
                // uses pearl twice with swallow-return between and passes, pearl@L pearl@D would
                // throw, and fan followed by fan-rake passes.
                if (previous != null && previous.action().equals(beat.action())) throw new IllegalStateException("Adjacent repeated phrase " + pattern.id());
                // Names reach the action set only after that beat has passed the adjacency check.
                actions.add(beat.action()); previous = beat;
            }
        }
        // Overall guard on top of the per-family count: 24 families times 14 rows is 336, so
        // adding or dropping a family call makes this throw.
        if (authored.size() != 336) throw new IllegalStateException("Expected 336 authored programs, found " + authored.size());
        // Fields are assigned only after every check passes; any throw in this block surfaces as
        // ExceptionInInitializerError on first use of the class, with later uses failing with
        // NoClassDefFoundError.
        ALL = List.copyOf(authored); BY_ID = Map.copyOf(ids); ACTIONS = Set.copyOf(actions);
    }
    /**
     * Blocks instantiation; the catalog is reached through the static methods.
     */
    private HerobrinePatternCatalog() {}
    /**
     * Returns the shared unmodifiable list, so callers cannot add, remove or reorder patterns.
     */
    public static List<Pattern> all() { return ALL; }
    /**
     * Returns null when no pattern has the id; ids look like ring-cage-07, a family id plus a
     * two-digit row number.
     */
    public static Pattern byId(String id) { return BY_ID.get(id); }
    /**
     * Unmodifiable set of distinct action names; its iteration order is not defined.
     */
    public static Set<String> actions() { return ACTIONS; }

    /**
     * Maps the code after @ to a Motion with exact, case-sensitive matching, so "cl", the empty
     * code left by "quickdraw@", or any other string throws IllegalArgumentException.
     */
    private static Motion motion(String code) { return switch (code) { case "D" -> Motion.DIRECT; case "L" -> Motion.LEFT_FLANK; case "R" -> Motion.RIGHT_FLANK; case "W" -> Motion.WITHDRAW; case "P" -> Motion.PRESS; case "CL" -> Motion.CROSS_LEFT; case "CR" -> Motion.CROSS_RIGHT; default -> throw new IllegalArgumentException("Unknown motion " + code); }; }
    // Each row reads "title | action@motion action@motion ..."; a family holds exactly 14 rows.
    private static void family(List<Pattern> out, String id, String name, double minRange, double maxRange, Cue cue, String rows) {
        // Counts rows; it both numbers the ids and is checked against 14 after the loop.
        int number = 0;
        // strip removes the text block's final newline so no empty last row appears; \R splits on
        // any line-break form, and a blank line in the middle still becomes a row that fails the
        // column check.
        for (String row : rows.strip().split("\\R")) {
            // Splits on the pipe and the spaces around it; the -1 limit keeps trailing empty
            // parts, so "title |" gives an empty beat list that fails on its empty token, and a
            // second pipe gives three columns and throws.
            String[] columns = row.strip().split("\\s*\\|\\s*", -1);
            if (columns.length != 2) throw new IllegalArgumentException("Malformed authored row: " + row);
            List<Beat> beats = new ArrayList<>();
            // Every whitespace-separated token must be action@code; "a@b@c" splits into three
            // parts and throws, while blank actions and unknown codes are rejected by Beat and
            // motion.
            for (String token : columns[1].split("\\s+")) { String[] pair = token.split("@", -1); if (pair.length != 2) throw new IllegalArgumentException("Malformed beat " + token); beats.add(new Beat(pair[0], motion(pair[1]))); }
            // The increment runs before formatting, so the first row gets 01, giving
            // draw-break-01; the display name is the family name, " · ", then the row title, and
            // Locale.ROOT keeps ASCII digits. Every row inherits the family's band and cue, and
            // the Pattern constructor enforces 3 to 6 beats here.
            out.add(new Pattern(id + "-" + String.format(Locale.ROOT, "%02d", ++number), name + " · " + columns[0], id, beats, minRange, maxRange, cue));
        }
        // Thirteen or fifteen rows throw; the check runs after the loop, so the static initializer
        // fails as a whole.
        if (number != 14) throw new IllegalStateException("Family must contain 14 individually authored programs: " + id);
    }

    /**
     * Family draw-break, band 0 to 4.5, cue PRESSURE. Rows 1, 6, 11 and 14 all open with
     * quickdraw@P but continue differently, so they pass both duplicate checks; rows 5, 10 and 14
     * have four beats, the rest three.
     */
    private static void drawBreak(List<Pattern> out) {
        family(out, "draw-break", "\ubc1c\ub3c4\uc5d0\uc11c \ubb34\ub108\ub728\ub9ac\uae30", 0, 4.5, Cue.PRESSURE,
                "\ud5c8\ub9ac\uc120 \uaebe\uae30 | quickdraw@P needle@D wheelback@R\n\uad50\ucc28 \uc9c4\uc785 | iai@P shearing-gate@L crown-breaker@D\n\uccab \uac80 \ub4a4\uc758 \ucd08\uc2b9\ub2ec | battou@D crescent-rush@CR falling-petal@P\n\ube44\uc5b4 \uc788\ub294 \uc67c\ucabd | quickdraw@R twin-horizon@CL final-horizon@P\n\ub0ae\uac8c \uc5f4\uace0 \ub192\uac8c \ub2eb\uae30 | iai@D low-tide@P high-tide@D mountain-press@D\n\ucc0c\ub978 \ub4a4 \ub418\ub3cc\ub9ac\uae30 | quickdraw@P thorn-drive@D swallow-return@W\n\ube44\ud2c0\ub9b0 \uac80\ubb38 | battou@L broken-rhythm@D iron-loom@P\n\ubc1c\ub3c4 \uc0bc\uac01\ub85c | iai@P zigzag@R crosscut@CL\n\uadc0\ud658 \uce7c\ub05d | quickdraw@D chasing-shadow@CR hinge-riposte@P\n\ub450 \uc218\ud3c9\uc120 \uc0ac\uc774 | battou@P twin-horizon@L rising-spiral@D falling-star@P\n\ubca0\uace0 \ub2f9\uae30\uace0 \uad00\ud1b5 | quickdraw@P reed-bend@W thunder-chisel@P\n\uac80\ub9dd\uc5d0\uc11c \uc77c\uc12c | iai@L iron-loom@D thunderclap@P\n\uc606\uad6c\ub9ac \ub418\uac10\uae30 | battou@CR viper-loop@D river-switch@L\n\ub05d\uc120\uc744 \ub2e4\uc2dc \uc5f4\uae30 | quickdraw@P final-horizon@D needle-weave@R shearing-gate@P\n");
    }
    /**
     * Family thrust-pressure, band 0 to 4.5, cue PRESSURE. The twelfth row, needle-weave@P
     * swallow-return@W thunder-chisel@P, becomes thrust-pressure-12; rows 9 and 14 have four
     * beats.
     */
    private static void thrustPressure(List<Pattern> out) {
        family(out, "thrust-pressure", "\ucc0c\ub974\uae30 \uc555\ubc15", 0, 4.5, Cue.PRESSURE,
                "\uc138 \ub192\uc774\uc758 \uad00\ud1b5 | needle@P thorn-drive@L crown-breaker@D\n\uc9c1\uc120\uacfc \uaca9\uc790 | thorn-drive@P iron-loom@D needle-weave@R\n\uc0c1\ucc98\uc120\uc744 \uac00\ub974\ub294 \uac80 | thunder-chisel@P shearing-gate@D swallow-return@W\n\ubc14\ub298 \ub4a4\uc758 \uaca9\ub958 | needle-weave@D flowing-dragon@R mountain-press@P\n\uc606\uac78\uc74c \ucd94\uc801 | needle@R chasing-shadow@CL viper-loop@P\n\ubc1c\ub05d\uae4c\uc9c0 \ub0b4\ub9ac\uae30 | thorn-drive@P low-tide@D falling-star@R\n\ube44\ud2c0\uc5b4 \ud68c\uc218 | needle-weave@L reed-bend@W quickdraw@P\n\ucc3d\ubb38\uc744 \ucc22\ub294 \uce7c\ub05d | thunder-chisel@D crosscut@R final-horizon@P\n\ubd88\uaddc\uce59\ud55c \ub450 \uc9c1\uc120 | broken-rhythm@D needle@P twin-horizon@L thorn-drive@D\n\uc555\ucd95\uacfc \ub098\uc120 | needle@P coiling-dragon@R storm-ladder@D\n\ub9c9\ud78c \uc9c1\uc120\uc758 \uc6b0\ud68c | thorn-drive@D river-switch@CR shearing-gate@P\n\ud6c4\ud1f4\uc120 \uc7ac\uad00\ud1b5 | needle-weave@P swallow-return@W thunder-chisel@P\n\ub0a0\ub05d \uac10\uc544\uc62c\ub9ac\uae30 | needle@D rising-spiral@L hinge-riposte@P\n\uc0ac\uc120 \ub4a4\uc758 \ub9c8\uc9c0\ub9c9 \uc810 | thorn-drive@P fan-rake@R needle-weave@CL final-horizon@D\n");
    }
    /**
     * Family side-hunt, band 0 to 6, cue LATERAL. The tenth row has four beats and uses three
     * lateral codes in turn, R, CL and CR, before ending on a PRESS beat.
     */
    private static void sideHunt(List<Pattern> out) {
        family(out, "side-hunt", "\uce21\uba74 \uc0ac\ub0e5", 0, 6, Cue.LATERAL,
                "\uc881\ud600\uc9c0\ub294 \uc9c0\uadf8\uc7ac\uadf8 | zigzag@L crescent-rush@CR needle@P\n\uc67c\ucabd \uadf8\ub9bc\uc790 | chasing-shadow@L twin-horizon@CR falling-petal@P\n\ub465\uadfc \ubb38 \uac00\ub974\uae30 | sun-halo@R shearing-gate@CL crown-breaker@D\n\ubb3c\uae38 \uc0ac\uac01 | river-switch@CR flowing-dragon@L thorn-drive@P\n\ubd80\ucc44 \ub4a4 \ube48\uc790\ub9ac | fan-rake@R quickdraw@CL mountain-press@P\n\ubc40\uc758 \uc606\uad6c\ub9ac | viper-loop@L crosscut@CR final-horizon@D\n\uc591\ub05d\uc744 \uc811\uae30 | twin-horizon@R reed-bend@W crescent-rush@CL\n\ubd88\uaf43 \uada4\ub3c4 \ubc14\uafb8\uae30 | flame-tiger@L sun-halo@CR needle-weave@P\n\ubc29\ud328 \ubc16 \ubc14\ub298 | needle-weave@R shearing-gate@CL wheelback@D\n\uc138 \ubc88\uc758 \ubc29\ud5a5 \uc804\ud658 | zigzag@R river-switch@CL chasing-shadow@CR thunderclap@P\n\uac10\uc544\ub4e0 \ub0ae\uc740 \uac80 | coiling-dragon@L low-tide@CR high-tide@P\n\uc624\ub978\ucabd\uc744 \uc9c0\uc6b0\ub294 \uac80 | crosscut@L iron-loom@CR hinge-riposte@P\n\uc606\uac78\uc74c \ub05d\uc758 \ub099\ud654 | crescent-rush@R broken-rhythm@CL falling-petal@D\n\ub3cc\uc544\uc11c\ub294 \ud574 | sun-halo@CL hinokami@R final-horizon@P\n");
    }
    /**
     * Family turning-cuts, band 0 to 4.5, cue CLOSE. Row 7 opens with a WITHDRAW beat, so a
     * program may start on any motion; only row 14 has four beats.
     */
    private static void turningCuts(List<Pattern> out) {
        family(out, "turning-cuts", "\ud68c\uc804\uacfc \ub418\ub3cc\ub9bc", 0, 4.5, Cue.CLOSE,
                "\ud5c8\ub9ac \uc544\ub798 \uc6d0 | wheelback@L low-tide@D swallow-return@R\n\uc6a9\uc758 \ubc18\ub300\ud3b8 | coiling-dragon@R river-switch@CL final-horizon@P\n\ub2eb\ud78c \ud658\uc77c | sun-halo@L viper-loop@D shearing-gate@P\n\ud68c\uc804\uc5d0\uc11c \uad00\ud1b5 | wheelback@CR needle-weave@D thunder-chisel@P\n\ubb3c\ub808\uc758 \ube57\uba74 | water-wheel@D split-moon@R crown-breaker@P\n\ub450 \ubc88 \uc811\ub294 \uc218\ud3c9\uc120 | twin-horizon@L swallow-return@W iron-loom@P\n\ubab8\uc744 \ube44\uc6b4 \ub3cc\uc544\ubca0\uae30 | reed-bend@W wheelback@CL falling-star@D\n\uac10\uc544\uc62c\ub9b0 \ud0dc\uc591 | coiling-dragon@R clear-sky@D hinokami@P\n\uc5ed\ud68c\uc804 \uadf8\ub9bc\uc790 | viper-loop@CR chasing-shadow@L quickdraw@P\n\uaf43\uc78e\uc744 \ubc1b\uce58\ub294 \uac80 | falling-petal@R river-switch@CL storm-ladder@D\n\ub098\uc120\uc758 \uac08\ub9bc\uae38 | rising-spiral@D sun-halo@L thorn-drive@P\n\ubd88\uaf43\uc744 \uc811\ub294 \uac80 | flame-tiger@R swallow-return@W rengoku@P\n\ud68c\uc218\uc120 \uc555\ucd95 | wheelback@L hinge-riposte@D mountain-press@P\n\uc6d0\uacfc \uc9c1\uc120\uc758 \uad50\ub300 | coiling-dragon@CR needle@P twin-horizon@L final-horizon@D\n");
    }
    /**
     * Family rising-break, band 0 to 4.5, cue GUARD. Rows 9 and 14 have four beats; row 10 opens
     * with reed-bend@W while row 6 ends on a WITHDRAW step.
     */
    private static void risingBreak(List<Pattern> out) {
        family(out, "rising-break", "\uc544\ub798\uc5d0\uc11c \uc5ec\ub294 \uac80", 0, 4.5, Cue.GUARD,
                "\ubb38 \uc544\ub798\uc758 \ucd08\uc2b9\ub2ec | low-tide@P crescent-rush@L crown-breaker@D\n\uc0ac\ub2e4\ub9ac \ub05d\uc758 \uc555\uac80 | storm-ladder@P mountain-press@D final-horizon@R\n\ud30c\ub3c4 \ub4a4\uc5d0 \ub0a8\uc740 \uac80 | high-tide@D needle-weave@L shearing-gate@P\n\ub098\uc120 \uad00\ubb38 | rising-spiral@P iron-loom@R thorn-drive@D\n\uc544\ub798\uc5d0\uc11c \uac00\ub974\ub294 \ub2ec | low-tide@R split-moon@P falling-petal@D\n\ubb3c\ub808\uc758 \uc815\uc810 | water-wheel@P crown-breaker@D swallow-return@W\n\ud574\ub97c \ub4e4\uc5b4 \ub0b4\ub9ac\uae30 | clear-sky@L storm-ladder@P mountain-press@D\n\uc800\ubb34\ub294 \uada4\ub3c4 | high-tide@P sun-halo@R final-horizon@D\n\ub05d\uc5c6\ub294 \uc0c1\uc2b9\uc120 | rising-spiral@L thunder-chisel@P high-tide@D falling-star@R\n\ud480\uc78e\uc5d0\uc11c \uc0b0\uc73c\ub85c | reed-bend@W storm-ladder@P crown-breaker@D\n\ubc14\ub2e5\uc744 \uc2a4\uce58\ub294 \uc6a9 | low-tide@P coiling-dragon@L shearing-gate@D\n\uac80\ub05d\uc73c\ub85c \uc5f4\ub9b0 \ud558\ub298 | thorn-drive@D high-tide@P clear-sky@R\n\ud68c\uc804 \ub4a4\uc758 \uc704\uc555 | wheelback@L rising-spiral@P mountain-press@D\n\ub450 \ub2ec \uc0ac\uc774\uc758 \uac80 | split-moon@R storm-ladder@D needle-weave@P final-horizon@L\n");
    }
    /**
     * Family falling-finish, band 0 to 4.5, cue WHIFF. Rows 1 to 13 have three beats and row 14
     * has four, crown-breaker@L crosscut@P falling-petal@D mountain-press@R.
     */
    private static void fallingFinish(List<Pattern> out) {
        family(out, "falling-finish", "\ub0b4\ub9ac\ub20c\ub7ec \ub05d\ub0b4\uae30", 0, 4.5, Cue.WHIFF,
                "\ub099\ud654 \uc9c1\uc120 | falling-petal@P thorn-drive@D final-horizon@R\n\uc655\uad00 \uc544\ub798 \uc218\ud3c9\uc120 | crown-breaker@P twin-horizon@L mountain-press@D\n\ubcc4\uc758 \ubc14\ub2e5 | falling-star@R low-tide@P shearing-gate@D\n\uc0b0\uc758 \ub4b7\uba74 | mountain-press@P swallow-return@W quickdraw@R\n\ud0dc\uc591\uc744 \ub04a\ub294 \ubb38 | clear-sky@P falling-petal@D iron-loom@L\n\ub099\ud654 \ud6c4 \uc7ac\uc0c1\uc2b9 | falling-petal@D high-tide@P crown-breaker@R\n\ub0b4\ub824\uce58\ub294 \ubd88\uaf43 | rengoku@P mountain-press@D flame-tiger@L\n\uac80\ub05d\uc758 \ubb34\uac8c | thorn-drive@P crown-breaker@D falling-star@R\n\ubcc4 \uc0ac\uc774\uc758 \ud2c8 | falling-star@L broken-rhythm@P final-horizon@D\n\ubd80\ucc44\ub85c \ub2eb\uae30 | mountain-press@P fan-rake@R shearing-gate@D\n\ub3cc\uc544\uc628 \ub099\ud654 | swallow-return@W falling-petal@P needle-weave@L\n\ubc18\ub2ec\uc758 \ub2e8\uc808 | split-moon@R crown-breaker@P low-tide@D\n\uc0ac\ub2e4\ub9ac \ubd80\uc218\uae30 | storm-ladder@P falling-star@D thunder-chisel@R\n\uc138 \uc120\uc744 \uc9c0\uc6b0\uae30 | crown-breaker@L crosscut@P falling-petal@D mountain-press@R\n");
    }
    /**
     * Family flame-flow, band 0 to 5, cue PRESSURE. hinokami appears in many rows but never next
     * to itself; row 9 has four beats and row 14 five.
     */
    private static void flameFlow(List<Pattern> out) {
        family(out, "flame-flow", "\ubd88\uaf43 \uac80\ubb34", 0, 5, Cue.PRESSURE,
                "\ucda4\uc758 \ub05d\uc744 \uc787\uae30 | hinokami@P clear-sky@L rengoku@D\n\uc6d0\uc5d0\uc11c \ubed7\ub294 \ubd88\uaf43 | sun-halo@R hinokami@P thorn-drive@D\n\ud638\ub791\uc774\uc758 \uadc0\ud658 | flame-tiger@P swallow-return@W hinokami@L\n\ud0c0\uc624\ub974\ub294 \ucd08\uc2b9\ub2ec | crescent-rush@L hinokami@P crown-breaker@D\n\ubd88\uaf43\uc744 \ub450\ub974\ub294 \ubb38 | hinokami@R shearing-gate@P flame-tiger@D\n\uae34 \uadf8\ub9bc\uc790\uc758 \ud574 | chasing-shadow@CR sun-halo@L rengoku@P\n\uac80\ubb34 \uc18d \ubc14\ub298 | hinokami@P needle-weave@R clear-sky@D\n\ub0ae\uc740 \ubd88\uc758 \ubb3c\uacb0 | low-tide@P flame-tiger@L high-tide@D\n\uaebe\uc778 \ud658\uc77c | sun-halo@R broken-rhythm@D hinokami@P final-horizon@L\n\ubd88\uaf43\uc758 \ube44\ud0c8 | clear-sky@D falling-petal@P rengoku@R\n\uc30d\uc218\ud3c9 \uc77c\uad11 | twin-horizon@L hinokami@P iron-loom@D\n\ubd88\uaf43\uc744 \uc548\ucabd\uc73c\ub85c | flame-tiger@R coiling-dragon@L mountain-press@P\n\ub728\uac81\uac8c \ub418\uac10\uae30 | hinokami@P wheelback@CR hinge-riposte@D\n\uae34 \uac80\ubb34\uc758 \uc885\uc810 | clear-sky@L hinokami@P sun-halo@CR flame-tiger@D rengoku@P\n");
    }
    /**
     * Family water-flow, band 0 to 5, cue LATERAL. water and water-wheel are separate action
     * names, since actions compare as whole strings; row 10 has four beats and row 14 five.
     */
    private static void waterFlow(List<Pattern> out) {
        family(out, "water-flow", "\ub04a\uae30\uc9c0 \uc54a\ub294 \ubb3c\uae38", 0, 5, Cue.LATERAL,
                "\uace0\uc694\uc5d0\uc11c \uaca9\ub958\ub85c | dead-calm@D river-switch@L flowing-dragon@P\n\uad7d\uc774\uc758 \ub0ae\uc740 \uce7c | water@R low-tide@D thorn-drive@P\n\ubb3c\ub808\uc640 \ud68c\uadc0 | water-wheel@P swallow-return@W high-tide@L\n\uc6a9\uc758 \ubb38 | flowing-dragon@R shearing-gate@CL final-horizon@P\n\uac08\ub77c\uc9c4 \uac15 | river-switch@L split-moon@P needle-weave@D\n\ud30c\ub3c4 \uc544\ub798 \ubc1c\ub3c4 | high-tide@P quickdraw@R low-tide@D\n\uc218\uba74\uc758 \uaca9\uc790 | dead-calm@D iron-loom@L water-wheel@P\n\uc606\uc73c\ub85c \ud750\ub974\ub294 \uc6a9 | coiling-dragon@R flowing-dragon@CL twin-horizon@P\n\uac15\ub451\uc758 \uadf8\ub9bc\uc790 | river-switch@CR chasing-shadow@L falling-petal@P\n\ub0ae\ucd94\uace0 \uc19f\uace0 \uc811\uae30 | low-tide@P high-tide@D reed-bend@W thunder-chisel@P\n\uc5ed\ub958 \ud68c\uc804 | water-wheel@R viper-loop@L hinge-riposte@D\n\ubb3c\uae38 \ub530\ub77c \ub0b4\ub9ac\uae30 | flowing-dragon@P mountain-press@D river-switch@R\n\uace0\uc694\ub97c \ucc22\ub294 \ubc14\ub298 | dead-calm@W needle-weave@P storm-ladder@D\n\ub124 \uad7d\uc774\uc758 \ub05d | water@L river-switch@CR coiling-dragon@D high-tide@P final-horizon@R\n");
    }
    /**
     * Family thunder-chase, band 2 to 10, cue RETREAT, the first family in call order with a lower
     * bound above zero. Row 4 places quickdraw@P after a WITHDRAW step; rows 13 and 14 have four
     * beats.
     */
    private static void thunderChase(List<Pattern> out) {
        family(out, "thunder-chase", "\uc12c\uad11 \ucd94\uc801", 2, 10, Cue.RETREAT,
                "\uc77c\uc12c \ub4a4\uc758 \uc5ec\uc12f \uac80 | thunderclap@P sixfold@D final-horizon@R\n\uac08\ub77c\uc9c4 \ubc88\uac1c | sixfold@P zigzag@L thunder-chisel@D\n\ub3c4\ub9dd\uc120 \uad00\ud1b5 | thunderclap@P chasing-shadow@CR thorn-drive@D\n\uce58\uc990\uc758 \ud68c\uc218 | thunder-chisel@P swallow-return@W quickdraw@P\n\ub0a0\uce74\ub85c\uc6b4 \uacc4\ub2e8 | sixfold@P storm-ladder@L crown-breaker@D\n\uc606\uac78\uc74c \ub05d\uc758 \uc77c\uc12c | chasing-shadow@R river-switch@CL thunderclap@P\n\ubc14\ub298\ube44 \ucd94\uc801 | thunderclap@P needle-weave@R falling-star@D\n\uc12c\uad11 \ubb38\ub2eb\uae30 | sixfold@P shearing-gate@L mountain-press@D\n\ubd88\uaddc\uce59\ud55c \ubc88\uac1c\uc904 | thunder-chisel@P broken-rhythm@R sixfold@D\n\ub450 \uc218\ud3c9\uc120\uc758 \uc9c8\uc8fc | thunderclap@P twin-horizon@CR crescent-rush@L\n\ubc1c\ub3c4\ub97c \ub530\ub77c\uc7a1\uae30 | battou@P thunder-chisel@D chasing-shadow@R\n\ud68c\uc804\ud558\ub294 \ubc88\uac1c | sixfold@P wheelback@L viper-loop@D\n\uae38\uac8c \uaebe\ub294 \uc77c\uc12c | thunderclap@P river-switch@CR split-moon@D final-horizon@P\n\ub4a4\ub3cc\uc544\ubcfc \ud2c8 | chasing-shadow@CL sixfold@P needle@D rengoku@P\n");
    }
    /**
     * Family guard-split, band 0 to 4.5, cue GUARD. Row 13 has four beats and row 14 five, ending
     * shearing-gate@L iron-loom@P thorn-drive@D mountain-press@P final-horizon@R.
     */
    private static void guardSplit(List<Pattern> out) {
        family(out, "guard-split", "\ubc29\uc5b4\uc120 \ubd84\ud574", 0, 4.5, Cue.GUARD,
                "\uc815\uba74\uc740 \ubbf8\ub07c | shearing-gate@D needle-weave@R crown-breaker@P\n\uba38\ub9ac \uc704 \ube48\uc790\ub9ac | iron-loom@P high-tide@D mountain-press@L\n\ubc29\ud328 \uc544\ub798 \ubb38 | low-tide@P thorn-drive@R shearing-gate@D\n\uc704\uc544\ub798 \uc811\uae30 | crown-breaker@P low-tide@D split-moon@L\n\uc5c7\ubc15\uc758 \uad00\ud1b5 | broken-rhythm@D thunder-chisel@P falling-petal@R\n\uad50\ucc28 \uc555\ub825 | crosscut@P iron-loom@L final-horizon@D\n\uc606\uad6c\ub9ac\uc758 \uc0b0 | fan-rake@R mountain-press@P needle-weave@D\n\ub2eb\ud78c \uac80\uc744 \uc5f4\uae30 | hinge-riposte@D shearing-gate@P high-tide@L\n\ubc29\ud328 \uc548\ucabd \ub098\uc120 | coiling-dragon@L thorn-drive@P crown-breaker@D\n\ud754\ub4e4\ub9b0 \uc218\ud3c9\uc120 | twin-horizon@R broken-rhythm@P low-tide@D\n\ub4e4\uc5b4 \uc62c\ub824 \ub0b4\ub9ac\uae30 | storm-ladder@P iron-loom@D falling-star@L\n\uc606\uc73c\ub85c \uc0cc \uc77c\uc12c | quickdraw@R crosscut@P mountain-press@D\n\uc138 \ub192\uc774\uc758 \uade0\uc5f4 | needle-weave@P high-tide@D low-tide@R crown-breaker@P\n\ub05d\uae4c\uc9c0 \ub204\ub974\uae30 | shearing-gate@L iron-loom@P thorn-drive@D mountain-press@P final-horizon@R\n");
    }
    /**
     * Family bind-counter, band 0 to 4, cue WHIFF. Row 14 has five beats, with swallow-return@W
     * between flowing-counter@P and final-horizon@P.
     */
    private static void bindCounter(List<Pattern> out) {
        family(out, "bind-counter", "\ubc1b\uace0 \ub418\uce58\ub294 \uac80", 0, 4, Cue.WHIFF,
                "\uc811\uc810\uc5d0\uc11c \ube44\ud2c0\uae30 | hinge-riposte@D viper-loop@L thorn-drive@P\n\uc794\uc794\ud55c \ubc18\ub300\uc120 | dead-calm@W twin-horizon@P shearing-gate@D\n\ud750\ub984\uc744 \ub09a\ub294 \uac80 | flowing-counter@D swallow-return@W thunder-chisel@P\n\uc811\uace0 \ucc0c\ub974\uace0 \ub0b4\ub9ac\uae30 | reed-bend@W needle-weave@P crown-breaker@D\n\ubc18\uaca9\uc758 \ud68c\uc804\ubb38 | hinge-riposte@L wheelback@D final-horizon@P\n\uace0\uc694\ud55c \uc5c7\ubc15 | dead-calm@D broken-rhythm@R mountain-press@P\n\ub418\ub3cc\ub9bc \uc18d \ubc1c\ub3c4 | flowing-counter@L quickdraw@P iron-loom@D\n\uac80\ub05d \ub9de\ubc14\uafb8\uae30 | hinge-riposte@D river-switch@CR thorn-drive@P\n\ud480\uc78e\uc758 \uc774\uba74 | reed-bend@W split-moon@R falling-petal@P\n\ubb3c\uae38\uc744 \ubc1b\uccd0 \uc62c\ub9ac\uae30 | dead-calm@D high-tide@P coiling-dragon@L\n\ubc18\uaca9 \ub4a4 \ub0ae\uc740 \uc6d0 | flowing-counter@P low-tide@D crescent-rush@R\n\ub2eb\ud78c \uae38 \uc7ac\uad00\ud1b5 | hinge-riposte@R needle@P thunder-chisel@D\n\uc811\uc810\uc744 \ub5a0\ub098\ub294 \ud574 | reed-bend@W sun-halo@CL hinokami@P\n\ub124 \ubc88\uc758 \ubc1b\uc544\uce58\uae30 | dead-calm@D hinge-riposte@L flowing-counter@P swallow-return@W final-horizon@P\n");
    }
    /**
     * Family retreat-bait, band 0 to 6, cue CLOSE. All 14 rows open with a WITHDRAW beat, each on
     * a different action from the rows before except reed-bend, which opens rows 2 and 14 with
     * different continuations.
     */
    private static void retreatBait(List<Pattern> out) {
        family(out, "retreat-bait", "\ubb3c\ub7ec\ub098 \ub04c\uc5b4\ub4e4\uc774\uae30", 0, 6, Cue.CLOSE,
                "\ube48\uc790\ub9ac\uc758 \uc9c1\uc120 | swallow-return@W thunder-chisel@P crown-breaker@D\n\ud480\uc78e \ub4a4\uc758 \ubc14\ub298 | reed-bend@W needle@P shearing-gate@R\n\ub099\ud654\uc758 \ub4a4\uac78\uc74c | falling-petal@W quickdraw@P twin-horizon@L\n\ubb3c\uacb0\uc774 \ube60\uc9c4 \uc790\ub9ac | low-tide@W high-tide@P mountain-press@D\n\uba40\uc5b4\uc9c4 \uce7c\ub05d | needle-weave@W chasing-shadow@P final-horizon@CR\n\uc5c7\ubc15\uc73c\ub85c \ub3cc\ub824\uc8fc\uae30 | broken-rhythm@W hinge-riposte@P iron-loom@D\n\uc6a9\uc758 \ube48 \ud5c8\ub9ac | coiling-dragon@W thorn-drive@P viper-loop@L\n\ubc18\ub2ec\uc758 \ub4b7\uba74 | split-moon@W crescent-rush@P falling-star@D\n\ud1f4\ub85c\uc5d0\uc11c \uc77c\uc12c | dead-calm@W thunderclap@P wheelback@R\n\ub4a4\ub85c \uc811\uc740 \uac80\ubb38 | shearing-gate@W river-switch@CL crown-breaker@P\n\ube60\uc9c4 \ubd88\uaf43 | flame-tiger@W hinokami@P swallow-return@R\n\ubb3c\ub7ec\ub09c \ub098\uc120 | rising-spiral@W needle-weave@P storm-ladder@D\n\ube48 \uc190\uc55e \uc218\ud3c9\uc120 | twin-horizon@W battou@P final-horizon@L\n\uc720\uc778\uc120 \ub450 \ubc88 \uc811\uae30 | reed-bend@W swallow-return@R quickdraw@P thunder-chisel@D mountain-press@P\n");
    }
    /**
     * Family pearl-relay, band 2 to 14, cue RETREAT. Every row contains pearl, and row 14 contains
     * it twice, separated by swallow-return@W, which the adjacency rule allows.
     */
    private static void pearlRelay(List<Pattern> out) {
        family(out, "pearl-relay", "\uc9c4\uc8fc \uc774\ub3d9 \uc5f0\uacc4", 2, 14, Cue.RETREAT,
                "\ub3cc\uc544\uc624\ub294 \uc77c\uc12c | pearl@D quickdraw@P thunderclap@CR\n\uc9c4\uc8fc \uc544\ub798 \ub099\ud654 | pearl@D falling-petal@P thorn-drive@L\n\uc5c7\uac08\ub9b0 \ucd9c\ubc1c\uc810 | quickdraw@P pearl@R twin-horizon@CL\n\uc12c\uad11 \ub4a4 \uac80\ubb38 | pearl@D sixfold@P shearing-gate@R\n\ub450 \ubc88\uc758 \uada4\ub3c4 \uc774\ub3d9 | pearl@D sun-halo@L river-switch@CR final-horizon@P\n\ubc14\ub298\ube44\uc758 \ucc29\uc9c0 | pearl@D needle-weave@P crown-breaker@D\n\uac80\ubb34\uc758 \ube48\uc790\ub9ac | hinokami@P pearl@W crescent-rush@CR\n\ub5a8\uc5b4\uc9c0\ub294 \ubcc4\uc758 \uadc0\ud658 | falling-star@P pearl@R swallow-return@W\n\uc9c4\uc8fc\uc640 \uac80\uaca9\uc758 \uac08\ub9bc\uae38 | pearl@L zigzag@CR thorn-drive@P mountain-press@D\n\ub545\uc744 \uc2a4\uce58\ub294 \uc774\ub3d9 | pearl@D low-tide@P high-tide@R\n\ud68c\uc218 \uc9c0\uc810\uc744 \uac00\ub974\uae30 | battou@P pearl@W chasing-shadow@CL thunder-chisel@P\n\uc30d\uc218\ud3c9 \uc804\uc774 | twin-horizon@R pearl@D crosscut@P final-horizon@L\n\uc9c4\uc8fc \uc0ac\uc774 \ubd88\uaf43 | pearl@D flame-tiger@P sun-halo@CR rengoku@D\n\uc6d0\uc810\uc73c\ub85c \uc811\ub294 \uac80 | quickdraw@P pearl@L swallow-return@W pearl@D final-horizon@P\n");
    }
    /**
     * Family rift-pincer, band 2 to 14, cue LATERAL. Row 14 uses rift twice with fan-rake@CR
     * between them and has five beats.
     */
    private static void riftPincer(List<Pattern> out) {
        family(out, "rift-pincer", "\uade0\uc5f4 \ud611\uacf5", 2, 14, Cue.LATERAL,
                "\uade0\uc5f4 \uc606\uc758 \uac80 | rift@D shearing-gate@R thorn-drive@P\n\uadf8\ub9bc\uc790\ub97c \uac00\ub974\ub294 \ub2ec | rift@L split-moon@CR crown-breaker@D\n\uc5c7\uac08\ub9b0 \ud658\uc77c | sun-halo@R rift@D crescent-rush@CL\n\uade0\uc5f4 \uc55e\uc5d0 \uaca9\uc790 | rift@D iron-loom@P final-horizon@R\n\uc591\ucabd\uc758 \ubc14\ub298 | needle-weave@L rift@R thunder-chisel@P\n\ucd94\uc801\uc120 \ub04a\uae30 | chasing-shadow@CR rift@D swallow-return@W\n\uade0\uc5f4\uc744 \uac10\ub294 \uc6a9 | rift@D coiling-dragon@L high-tide@P\n\ub0ae\uc740 \ud2c8\uc758 \ubd88\uaf43 | low-tide@P rift@R flame-tiger@CL\n\uac80\ubb38 \ub4a4\uc758 \uc555\ub825 | shearing-gate@P rift@W mountain-press@P\n\ud68c\uc804 \ud611\uaca9 | rift@L wheelback@CR viper-loop@D falling-petal@P\n\uac70\uc6b8 \ubc16 \uac80\ubb34 | rift@D hinokami@L sun-halo@CR final-horizon@P\n\uac08\ub77c\uc9c4 \uac15\uc758 \uc774\uba74 | river-switch@CR rift@D needle@P crown-breaker@L\n\ud2c8\uc0c8 \uc77c\uc12c | rift@D thunderclap@P broken-rhythm@R\n\uc138 \ubc29\ud5a5\uc758 \ub2eb\ud798 | rift@L fan-rake@CR rift@D crosscut@P mountain-press@R\n");
    }
    /**
     * Family gate-assault, band 4 to 18, cue RETREAT. Row 14, gate@L river-switch@CR gate@D
     * thunderclap@P final-horizon@R, repeats gate non-adjacently and becomes gate-assault-14.
     */
    private static void gateAssault(List<Pattern> out) {
        family(out, "gate-assault", "\uac80\ubb38 \uc0ac\uaca9\uacfc \ub3cc\uc785", 4, 18, Cue.RETREAT,
                "\uc0ac\uaca9 \ub4a4 \uc77c\uc12c | gate@D thunderclap@P crown-breaker@L\n\uac80\ube44 \uc544\ub798\uc758 \ubc1c\ub3c4 | gate@R battou@P final-horizon@D\n\ubb38\uc744 \ub530\ub77c \ud718\ub3cc\uae30 | gate@D river-switch@CL shearing-gate@P\n\ub3c4\ub9dd\uae38\uc758 \ubc14\ub298 | gate@L needle-weave@P thorn-drive@D\n\ud0c4\ub9c9\uacfc \ub0ae\uc740 \ud30c\ub3c4 | gate@D low-tide@P high-tide@R\n\uc606\ubb38\uc5d0\uc11c \uc5ec\uc12f \uac80 | gate@R sixfold@P wheelback@CL\n\uc0ac\uaca9\uc120\uc744 \ubc97\uc5b4\ub09c \uc6a9 | gate@D coiling-dragon@L mountain-press@P\n\ub2eb\ud788\ub294 \uac80\uc758 \uaca9\uc790 | gate@L iron-loom@P crosscut@R\n\ubb38 \uc0ac\uc774 \uaf43\uc78e | gate@D falling-petal@P split-moon@L\n\uc5f0\uaca9 \ub4a4 \uac1c\ubb38 | quickdraw@P gate@W chasing-shadow@CR final-horizon@P\n\ud0c4\ub9c9\uc744 \uc55e\uc9c0\ub974\uae30 | gate@D thunder-chisel@P crescent-rush@R crown-breaker@D\n\ubd88\uaf43 \uc55e \uac80\ube44 | gate@L flame-tiger@P hinokami@D\n\uac78\uc74c\uc744 \ub04a\ub294 \ubb38 | broken-rhythm@R gate@W needle-weave@P mountain-press@D\n\ub450 \ubb38 \uc0ac\uc774\uc758 \uac80 | gate@L river-switch@CR gate@D thunderclap@P final-horizon@R\n");
    }
    /**
     * Family field-reclaim, band 2 to 16, cue PRESSURE. Row 13 places field second, as field@W
     * after crescent-rush@P, and row 14 has five beats.
     */
    private static void fieldReclaim(List<Pattern> out) {
        family(out, "field-reclaim", "\uac80\uc7a5 \ud68c\uc218 \ud6c4 \uc5f0\uacc4", 2, 16, Cue.PRESSURE,
                "\ud68c\uc218\uc120\uc758 \uccab \ubca0\uae30 | field@D quickdraw@P crown-breaker@R\n\ubc15\ud78c \uac80 \ub4a4\uc758 \ubc14\ub298 | field@L needle-weave@P final-horizon@D\n\ud68c\uc218 \uada4\ub3c4 \uac08\uc544\ud0c0\uae30 | field@D river-switch@CR shearing-gate@P\n\ub545\uacfc \uc218\ud3c9\uc120 | field@R low-tide@P twin-horizon@D\n\uaca9\uc790 \ub05d\uc758 \ubc1c\ub3c4 | field@D iron-loom@L battou@P\n\ud68c\uc218 \ud6c4 \ub098\uc120 | field@L rising-spiral@P falling-star@D\n\uadc0\ud658 \uce7c\ub0a0\uc758 \uc6a9 | field@D coiling-dragon@R thorn-drive@P\n\uac80\uc7a5 \uc678\uacfd \ub3cc\uc544\ubca0\uae30 | field@R wheelback@CL swallow-return@W\n\uac80\uc7a5\uc5d0 \uc9c0\ub294 \ub2ec | field@D split-moon@P falling-petal@L\n\ube48 \uac80\uc7a5\uc744 \uc9c8\uc8fc | field@D chasing-shadow@P thunder-chisel@R\n\uac80\uc744 \uac70\ub450\uace0 \ub0b4\ub9ac\uae30 | field@L high-tide@P mountain-press@D final-horizon@R\n\ubd88\uaf43\uc73c\ub85c \uc787\ub294 \ud68c\uc218 | field@D hinokami@P flame-tiger@CL\n\uac80\ubb34\uc5d0\uc11c \uac80\uc7a5\uc73c\ub85c | crescent-rush@P field@W sixfold@P crown-breaker@D\n\ud68c\uc218\uc120\uc758 \uad50\ub300 | field@R river-switch@CL needle-weave@P shearing-gate@D mountain-press@L\n");
    }
    /**
     * Family ring-cage, band 1 to 14, cue LATERAL. Row 14 starts with ring@D and uses ring@L again
     * as its fourth beat, five beats in all.
     */
    private static void ringCage(List<Pattern> out) {
        family(out, "ring-cage", "\uac80\ud658 \uc18d \uc555\ubc15", 1, 14, Cue.LATERAL,
                "\uc6d0 \uc548\uc758 \uc9c1\uc120 | ring@D thorn-drive@P shearing-gate@R\n\uac80\ud658\uacfc \uc218\ud3c9\uc120 | ring@L twin-horizon@P crown-breaker@D\n\uc6d0\uc744 \ube60\uc838\ub098\uac04 \ubc14\ub298 | ring@D needle-weave@CR final-horizon@P\n\uc548\ucabd\uc5d0\uc11c \ub3c4\ub294 \ud574 | ring@R sun-halo@CL hinokami@P\n\ub0ae\uc740 \uc6d0 \ub192\uc740 \ud30c\ub3c4 | ring@D low-tide@P high-tide@R\n\uac80\ud658\uc758 \ud2c8\uc0c8 | ring@L broken-rhythm@P thunder-chisel@D\n\uac10\uae30\ub294 \ub450 \uc6d0 | ring@D coiling-dragon@R viper-loop@P\n\uc6d0\uc758 \ub05d\uc5d0\uc11c \ub099\ud654 | ring@R falling-petal@P mountain-press@D\n\uac80\ud658 \uc678\uacfd \uc0ac\ub0e5 | ring@L chasing-shadow@CR crescent-rush@P\n\ub418\ub3cc\uc544\uc624\ub294 \ubb38 | ring@D swallow-return@W shearing-gate@P\n\uc6d0\uc744 \uc811\ub294 \uaca9\uc790 | ring@R iron-loom@CL crosscut@P\n\ud658 \uc548\uc73c\ub85c \uc77c\uc12c | thunderclap@P ring@D needle@R crown-breaker@P\n\uac80\ud658\uc744 \uc9c0\ub098\uac00\ub294 \uac15 | ring@L river-switch@CR flowing-dragon@P final-horizon@D\n\ub2eb\ud614\ub2e4 \uc5f4\ub9ac\ub294 \uc6d0 | ring@D hinge-riposte@R quickdraw@P ring@L mountain-press@P\n");
    }
    /**
     * Family fan-shear, band 3 to 16, cue RETREAT. Row 12 is the one row that places fan second,
     * as fan@W after shearing-gate@P; rows 12 to 14 have four beats.
     */
    private static void fanShear(List<Pattern> out) {
        family(out, "fan-shear", "\ubd80\ucc44\uac80\uacfc \ud6a1\ub2e8", 3, 16, Cue.RETREAT,
                "\ubd80\ucc44 \uc544\ub798\uc758 \ubc1c\ub3c4 | fan@D quickdraw@P shearing-gate@R\n\ub113\uac8c \ubfcc\ub9ac\uace0 \uad00\ud1b5 | fan@L thorn-drive@P thunder-chisel@D\n\ubd80\ucc44 \ub05d \ub3cc\uc544\ubca0\uae30 | fan@D wheelback@CR final-horizon@P\n\ub450 \ubd80\ucc44\uc758 \uad50\ucc28 | fan@R fan-rake@CL crosscut@P\n\uac80\ube44\uc758 \ub0ae\uc740 \ubc18\ub2ec | fan@D low-tide@P split-moon@R\n\ud3bc\uce5c \ub4a4 \ubaa8\uc73c\uae30 | fan@L needle-weave@P crown-breaker@D\n\ubd88\uaf43\uc758 \ubd80\ucc44 | fan@D flame-tiger@R rengoku@P\n\uc606\ub0a0\uc744 \ub530\ub77c \uc9c8\uc8fc | fan@R chasing-shadow@CL sixfold@P\n\ubd80\ucc44\uc0b4 \uc0ac\uc774\uc758 \ubb3c\uae38 | fan@L river-switch@CR high-tide@P\n\ub099\ud654\uc758 \ub108\ube44 | fan@D falling-petal@P twin-horizon@R\n\ud769\uc5b4\uc9c4 \uac80\uc758 \uc774\uba74 | fan@R swallow-return@W crescent-rush@P\n\uac80\uc744 \ub530\ub77c \uc811\ub294 \ubb38 | shearing-gate@P fan@W iron-loom@L mountain-press@P\n\uc0ac\uc120 \ub05d\uc758 \ub450 \uc810 | fan@D zigzag@CR needle@P thunder-chisel@D\n\ubd80\ucc44\uc640 \uac80\ubb34\uc758 \uad50\ub300 | fan@L hinokami@P fan-rake@R final-horizon@D\n");
    }
    /**
     * Family converging-blades, band 3 to 16, cue PRESSURE. Row 13 uses converge twice around
     * shearing-gate@P, and row 14 has five beats.
     */
    private static void convergingBlades(List<Pattern> out) {
        family(out, "converging-blades", "\uc218\ub834\ud558\ub294 \uce7c\ub0a0", 3, 16, Cue.PRESSURE,
                "\uad50\uc810\uc5d0 \ub0b4\ub9ac\ub294 \uac80 | converge@D crown-breaker@P final-horizon@R\n\ub2eb\ud788\ub294 \ud2c8 \uad00\ud1b5 | converge@L thorn-drive@P shearing-gate@D\n\uc218\ub834\uc810\uc758 \ubc14\ub298 | converge@D needle-weave@P thunder-chisel@R\n\ubaa8\uc774\ub294 \ub2ec\ube5b | converge@R split-moon@CL falling-petal@P\n\uad50\uc810 \ubc16\uc758 \uc6a9 | converge@L coiling-dragon@CR high-tide@P\n\uac80\ub05d\uc744 \ubb36\ub294 \uaca9\uc790 | converge@D iron-loom@P crosscut@R\n\ubaa8\uc600\ub2e4 \ub2e4\uc2dc \ud3bc\uce58\uae30 | converge@L fan-rake@P twin-horizon@D\n\uc218\ub834\uc120\uc744 \uac00\ub974\ub294 \ud574 | converge@D sun-halo@R hinokami@P\n\uad50\ucc28\uc810 \ub3cc\uc544\ubca0\uae30 | converge@R wheelback@CL mountain-press@P\n\ube48 \uad50\uc810\uc758 \uadf8\ub9bc\uc790 | converge@L chasing-shadow@CR quickdraw@P\n\uc815\uc810 \ub4a4\uc758 \uc218\uba74 | converge@D falling-star@P low-tide@R\n\ucc0c\ub974\uace0 \ubaa8\uc73c\uace0 \ucc0d\uae30 | needle@P converge@W thunder-chisel@P crown-breaker@D\n\ub450 \ubc88 \ub2eb\ub294 \uad50\uc810 | converge@L shearing-gate@P converge@R final-horizon@D\n\uad50\uc810\uc758 \uae34 \uacc4\ub2e8 | converge@D storm-ladder@P needle-weave@R mountain-press@D final-horizon@L\n");
    }
    /**
     * Family aegis-riposte, band 0 to 14, cue PROJECTILE, the only family with that cue. Row 13
     * has four beats and row 14 five.
     */
    private static void aegisRiposte(List<Pattern> out) {
        family(out, "aegis-riposte", "\uac80\ub9c9 \ubc18\uaca9", 0, 14, Cue.PROJECTILE,
                "\uac80\ub9c9\uc5d0\uc11c \ubc14\ub298\ub85c | aegis@D needle-weave@P crown-breaker@R\n\ub9c9\uace0 \uace7\uac8c \ub3cc\uc785 | aegis@D thunderclap@P shearing-gate@L\n\uac80\ub9c9\uc758 \uacbd\ucca9 | aegis@R hinge-riposte@P final-horizon@D\n\ub418\ub3cc\ub824\uc8fc\ub294 \ubb3c\uae38 | aegis@D river-switch@CL flowing-counter@P\n\uac80\ub9c9 \ubc16 \ub450 \uc218\ud3c9\uc120 | aegis@L twin-horizon@CR mountain-press@P\n\ub2eb\ud78c \ub9c9\uc758 \ub0ae\uc740 \uac80 | aegis@D low-tide@P high-tide@R\n\ub9c9\uc5d0\uc11c \ud53c\uc5b4\ub09c \ubd88\uaf43 | aegis@R flame-tiger@P hinokami@D\n\ube44\uaef4\ub098\uc628 \ubc18\ub2ec | aegis@L crescent-rush@CR thorn-drive@P\n\uac80\ub9c9\uc758 \ub4a4\uac78\uc74c | aegis@D reed-bend@W thunder-chisel@P\n\ubb3c\ub808\ub85c \ub3cc\ub824\uc8fc\uae30 | aegis@R water-wheel@CL falling-petal@P\n\ubc1b\uc544 \ubaa8\uc544 \ucc0c\ub974\uae30 | aegis@D iron-loom@P needle@R\n\uac80\ub9c9\uc744 \ub5a0\ub09c \uadf8\ub9bc\uc790 | aegis@L chasing-shadow@CR battou@P\n\ud758\ub9ac\uace0 \ub2e4\uc2dc \ub2eb\uae30 | flowing-counter@R aegis@D hinge-riposte@P crown-breaker@L\n\ubc1b\uc544\ub0b8 \uce7c\uc758 \uacbd\ub85c | aegis@D swallow-return@W quickdraw@P needle-weave@R final-horizon@D\n");
    }
    /**
     * Family rupture-drive, band 2 to 16, cue GUARD. Row 11 places rupture second after needle@P,
     * and row 14 has five beats ending on final-horizon@P.
     */
    private static void ruptureDrive(List<Pattern> out) {
        family(out, "rupture-drive", "\ubd95\uad34\uc640 \ub3cc\uc9c4", 2, 16, Cue.GUARD,
                "\ubb34\ub108\uc9c4 \uae38\uc758 \uc77c\uc12c | rupture@D thunderclap@P crown-breaker@R\n\ud30c\ud3b8 \uc0ac\uc774\uc758 \uac80\ubb38 | rupture@L shearing-gate@P mountain-press@D\n\uae08 \uac04 \ubc14\ub2e5\uc758 \ud30c\ub3c4 | rupture@D low-tide@P high-tide@R\n\uade0\uc5f4 \ub530\ub77c \ucc0c\ub974\uae30 | rupture@R thorn-drive@P final-horizon@D\n\ubb34\ub108\uc9c0\ub294 \uaca9\uc790 | rupture@D iron-loom@P split-moon@L\n\ubd95\uad34 \ub4a4 \ub099\ud654 | rupture@L falling-petal@P needle-weave@R\n\uaebe\uc778 \ub3cc\uc9c4\uc120 | rupture@D zigzag@P thunder-chisel@R\n\uc0b0 \uc544\ub798\uc758 \uc6a9 | rupture@R coiling-dragon@CL mountain-press@P\n\ud30c\ud3b8\uc744 \uac00\ub974\ub294 \ud574 | rupture@D sun-halo@L hinokami@P\n\ubd95\uad34 \ubc14\uae65 \uac80\uc758 \uadc0\ud658 | rupture@R swallow-return@W quickdraw@P\n\uac80\ub05d\uc5d0\uc11c \ubb34\ub108\uc9c0\uae30 | needle@P rupture@D crown-breaker@R final-horizon@P\n\ubd95\uad34\uc758 \uc591\uc606 | rupture@L twin-horizon@CR shearing-gate@P crosscut@D\n\ud30c\uad34 \ud6c4 \ub2e4\uc2dc \uac00\uc18d | rupture@D sixfold@P chasing-shadow@R falling-star@D\n\ub05d\uae4c\uc9c0 \uac00\ub974\ub294 \uc0b0 | rupture@R storm-ladder@P mountain-press@D thunder-chisel@L final-horizon@P\n");
    }
    /**
     * Family close-weave, band 0 to 3.5, cue CLOSE; 3.5 is the smallest upper bound among the 24
     * families. The action three opens rows 8 and 13.
     */
    private static void closeWeave(List<Pattern> out) {
        family(out, "close-weave", "\uadfc\uc811 \uac80\uc758 \uc9c1\uc870", 0, 3.5, Cue.CLOSE,
                "\uc548\ucabd\uc5d0\uc11c \uc138 \uc904 | iron-loom@D needle-weave@R shearing-gate@P\n\uc9e7\uc740 \uc0ac\uc120 \uae34 \ub05d | crosscut@L thorn-drive@D final-horizon@P\n\uc190\uc55e\uc744 \uc811\ub294 \uac80 | hinge-riposte@D reed-bend@W crown-breaker@P\n\uc5c7\ubc15\uacfc \ub450 \uc218\ud3c9\uc120 | broken-rhythm@R twin-horizon@D needle@P\n\ub0ae\uc740 \ubc40\uc758 \ud68c\uc804 | low-tide@D viper-loop@L falling-petal@P\n\uac00\uae4c\uc6b4 \uac80\ubb34 | hinokami@L iron-loom@D mountain-press@P\n\uac80\ub05d \ub9de\ubb3c\ub9bc | needle-weave@D hinge-riposte@R thunder-chisel@P\n\uc138 \uac80\uacfc \ud558\ub098\uc758 \ubb38 | three@P shearing-gate@L final-horizon@D\n\uc9e7\uac8c \uac10\ub294 \uac15 | river-switch@L coiling-dragon@D thorn-drive@P\n\ubc00\ub824\ub4e4\ub2e4 \ub418\ub3cc\ub9ac\uae30 | crescent-rush@P swallow-return@W crosscut@R\n\ud2c8\uc744 \ucc44\uc6b0\ub294 \uac80 | quickdraw@D broken-rhythm@L needle-weave@P crown-breaker@D\n\ubd99\uc5b4\uc11c \uc624\ub974\ub0b4\ub9ac\uae30 | high-tide@P falling-petal@D low-tide@R\n\uc138 \uac80 \ub4a4\uc758 \uc9c1\uc120 | three@L iron-loom@P thunder-chisel@D\n\uc811\uc810\uc5d0\uc11c \ub2e4\uc12f \uae38 | hinge-riposte@D twin-horizon@L needle-weave@P viper-loop@R final-horizon@D\n");
    }
    /**
     * Family long-hunt, band 5 to 18, cue RETREAT; 5 is the largest lower bound of any family. No
     * row has three beats: rows 1 to 12 have four and rows 13 and 14 five.
     */
    private static void longHunt(List<Pattern> out) {
        family(out, "long-hunt", "\uba3c \uac70\ub9ac \ud3ec\uc704", 5, 18, Cue.RETREAT,
                "\uac80\ubb38\uacfc \uc9c4\uc8fc \ucd94\uc801 | gate@D pearl@L thunderclap@P final-horizon@R\n\ubd80\ucc44 \ub4a4\uc758 \uadf8\ub9bc\uc790 | fan@R chasing-shadow@P needle-weave@D crown-breaker@L\n\uc6d0\uacfc \uade0\uc5f4\uc758 \ucd9c\uad6c | ring@L rift@R shearing-gate@P thorn-drive@D\n\uac80\uc7a5\uc73c\ub85c \uc881\ud788\uae30 | field@D sixfold@P river-switch@L mountain-press@D\n\ubaa8\uc774\ub294 \uac80 \ub4a4 \uc9c4\uc8fc | converge@D pearl@R quickdraw@P falling-petal@L\n\ubd95\uad34\ud55c \ud1f4\ub85c | rupture@L chasing-shadow@P thunder-chisel@D final-horizon@R\n\uc0ac\uaca9\uc5d0 \uc751\ud558\ub294 \uac80\ubb38 | aegis@D gate@L thunderclap@P crown-breaker@D\n\ubd80\ucc44\uc5d0\uc11c \uac80\uc7a5\uc73c\ub85c | fan@R field@L needle-weave@P mountain-press@D\n\uac80\ud658\uc758 \uc7a5\uac70\ub9ac \ucd94\uaca9 | ring@D pearl@L sixfold@P shearing-gate@R\n\uade0\uc5f4\uc744 \uc9c0\ub098 \ubaa8\uc774\uae30 | rift@R converge@L crescent-rush@P final-horizon@D\n\ud30c\ud3b8 \ub4a4 \ub450 \ubc88\uc758 \uc774\ub3d9 | rupture@D pearl@R river-switch@CL thorn-drive@P\n\uac80\ube44 \uc18d \ud658\uc77c | gate@L sun-halo@CR hinokami@P rengoku@D\n\ub113\uc740 \uc7a5\uc758 \ub9c8\uc9c0\ub9c9 \uc904 | field@R fan@L chasing-shadow@P crown-breaker@D final-horizon@R\n\ub9c9\ud78c \ub3c4\uc8fc\ub85c\uc758 \ub05d | converge@L ring@R thunderclap@P needle-weave@D mountain-press@P\n");
    }
    /**
     * Family master-cycle, band 1 to 16, cue PRESSURE. Rows 1 to 9 have five beats and rows 10 to
     * 14 six, the most the Pattern constructor accepts, so a seventh beat on any of them would
     * throw.
     */
    private static void masterCycle(List<Pattern> out) {
        family(out, "master-cycle", "\uc7a5\uac70\ub9ac \uac80\ubb34 \uc5f0\uc1c4", 1, 16, Cue.PRESSURE,
                "\uac80\ubb38\uc5d0\uc11c \ub05d\uc120\uae4c\uc9c0 | gate@D quickdraw@P river-switch@CL crown-breaker@D final-horizon@R\n\ud0dc\uc591\uacfc \uc9c4\uc8fc\uc758 \ud68c\uadc0 | hinokami@P pearl@R sun-halo@CL needle-weave@D rengoku@P\n\uac80\uc7a5\uc758 \uc138 \ubc29\ud5a5 | field@D crescent-rush@L thunder-chisel@P wheelback@CR mountain-press@D\n\uac80\ub9c9\uc5d0\uc11c \ud3ed\ud48d\uc73c\ub85c | aegis@D hinge-riposte@L storm-ladder@P falling-petal@D final-horizon@R\n\uade0\uc5f4\uc744 \uaff0\ub9e4\ub294 \uac80 | rift@L shearing-gate@P iron-loom@D thorn-drive@R crown-breaker@P\n\ud769\ubfcc\ub9bc\uacfc \uc218\ub834 | fan@R needle-weave@P converge@W crosscut@L mountain-press@P\n\uc6d0 \uc548\uc758 \uad50\ub300\uac80 | ring@D twin-horizon@R coiling-dragon@CL thunder-chisel@P final-horizon@D\n\ubb34\ub108\uc9c4 \uc0b0\uc758 \ubb3c\uae38 | rupture@L high-tide@P river-switch@CR low-tide@D falling-star@P\n\uc138 \uac80\uc758 \uc811\ud78c \uadf8\ub9bc\uc790 | three@P chasing-shadow@CR swallow-return@W quickdraw@L crown-breaker@P\n\ud1f4\ub85c \uc5c6\ub294 \uc12c\uad11 | gate@R sixfold@P pearl@L thunderclap@D shearing-gate@P final-horizon@R\n\ub0ae\uc740 \ubb3c\uc5d0\uc11c \ubd88\ub85c | low-tide@P high-tide@D coiling-dragon@L hinokami@P clear-sky@R rengoku@D\n\ubc1b\uc544\uce58\uba70 \uc881\ud788\ub294 \uc7a5 | aegis@D flowing-counter@L field@W needle-weave@P hinge-riposte@R mountain-press@D\n\ub04a\uc5b4\uc9c0\ub294 \ubc15\uc790\uc758 \ub2e4\uc12f \uc120 | broken-rhythm@D needle@P twin-horizon@L falling-petal@R thunder-chisel@D final-horizon@P\n\ud769\uc5b4\uc9c4 \uce7c\ub0a0\uc758 \uc885\ucc29\uc810 | fan@L river-switch@CR converge@D chasing-shadow@P crown-breaker@R final-horizon@D\n");
    }
}
