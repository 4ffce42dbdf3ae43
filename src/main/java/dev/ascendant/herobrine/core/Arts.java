/*
 * Builds and indexes the catalogue of arts. bootstrap runs once: it registers two standalone
 * sovereign moves, then passes every art through the add overloads. Those overloads fill in
 * defaults (pass offset 0, radius 0, the OPENER trait, no offhand) and all end in addFull. addFull
 * registers the art's moves with Moves and stores an immutable Art record by id, in insertion
 * order, and by move, for reverse lookup. The id lookups call Moves.all() before reading ARTS,
 * while of and next read BY_MOVE directly. Art derives its reach window and duration from its
 * traits, offsets and moves.
 */
package dev.ascendant.herobrine.core;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The registry of composed arts. Moves are registered into {@link Moves} and
 * assembled into named {@link Art}s.
 */
public final class Arts {
    /**
     * No instances; every member is static.
     */
    private Arts() {}

    public enum Pillar { ANIME, SWORD, MARTIAL, ITEM }

    public enum Tempo { DISCIPLINED, FAST, HEAVY }

    /** The visual element of an art. */
    public enum Effect { SPARKS, WATER, THUNDER, FLAME, SUN, DOMINION }

    /**
     * Combat traits an art may carry.
     *  STATIONARY — planted; its reach is its radius.
     *  GAP_CLOSER — steps forward into range.
     *  OPENER     — default trait of plain single-target arts.
     *  RANGED     — used at distance (4.5 to 18 blocks).
     */
    public enum Trait { AOE, STATIONARY, GAP_CLOSER, FINISHER, OPENER, RANGED, LINE, ULTIMATE, FINALE, EXECUTION, STYLE }

    /** Which weapon class an art answers to. */
    public enum Hands {
        SWORD,
        FISTS,
        TRIDENT,
        BOW,
        CROSSBOW,
        ROD
    }

    /** A named, ordered chain of moves performed with one weapon class. */
    public record Art(String id, String name, Pillar pillar, String school, Hands hands, Tempo tempo,
                      Effect effect, List<Move> moves, float range, float passOffset,
                      Set<Trait> traits, float radius, @Nullable Item offhand) {
        /**
         * getFirst throws NoSuchElementException on an empty move list, and reachMax reaches this
         * call for arts that are not STATIONARY, RANGED, GAP_CLOSER or offset.
         */
        public Move first() {
            return moves.getFirst();
        }

        /**
         * traits is either an EnumSet or an empty Set.of() built in addFull, so this is a plain
         * set lookup.
         */
        public boolean has(Trait trait) {
            return traits.contains(trait);
        }

        /** The farthest distance at which the art connects. */
        public float reachMax() {
            // The checks run in priority order and STATIONARY wins over everything: kaiten with
            // radius 2.3 reaches 2.3, and finale-release with radius 0 reaches 0.
            if (has(Trait.STATIONARY)) return radius;
            // RANGED ignores range: archery-volley with range 8 still reaches 18. rod-cast-reel is
            // both RANGED and GAP_CLOSER, and this check comes first, so it also gets 18.
            if (has(Trait.RANGED)) return 18.0f;
            // A gap closer with no pass offset reaches at least 9. For ender-step, range 1.3 gives
            // max(2.7, 9) = 9.
            if (has(Trait.GAP_CLOSER) && passOffset == 0f) return Math.max(range + 1.4f, 9.0f);
            // A nonzero pass offset adds a flat 1.4. amakakeru (range 6, offset 8) skips the
            // previous line and gets 7.4, and kny-thunder-1 (range 4, offset 11) gets 5.4.
            if (passOffset != 0f) return range + 1.4f;
            // A negative hitFrom is treated as 10. The bonus is 0.14 per tick beyond 2, capped at
            // 1.6. For hitFrom 6 and range 1.3: 1.3 + 0.14 × 4 = 1.86. The default of 10 adds
            // 1.12, and the cap is reached from hitFrom 14.
            int hit = first().hitFrom >= 0 ? first().hitFrom : 10;
            return range + Math.min(1.6f, 0.14f * Math.max(0, hit - 2));
        }

        /** The closest distance the art is used from. */
        public float reachMin() {
            // Range 1.15 gives 0.7, while range 1.0 gives 0.55, which is raised to the 0.6 floor.
            // RANGED arts use 4.5 whatever their range.
            return has(Trait.STATIONARY) ? 0f : has(Trait.RANGED) ? 4.5f : Math.max(0.6f, range - 0.45f);
        }

        /** Ticks from the start of the chain to the last move's cancel point. */
        public int duration() {
            int total = 0;
            // Every move except the last adds its full length, and the last adds only its
            // cancelFrom. Lengths 20 and 18 plus a final cancelFrom of 15 give 53, and an empty
            // list gives 0.
            for (int i = 0; i < moves.size(); i++) total += i == moves.size() - 1 ? moves.get(i).cancelFrom : moves.get(i).length;
            return total;
        }

        /** The item held in the offhand for this art, or null. */
        @Nullable public Item offhand() { return offhand; }
    }

    /**
     * These move fields stay null until bootstrap runs. They are registered directly rather than
     * through addFull, so bootstrap itself puts no BY_MOVE entry for them.
     */
    public static Move SOVEREIGN_PARRY;
    public static Move SOVEREIGN_DECREE;
    /**
     * Copied only after sovereignDecree() has been called on the line above.
     */
    public static int DECREE_CONTACT;

    /** Registers every move into {@link Moves} and assembles the arts; runs once. */
    static void bootstrap() {
        // The flag is set before any registration, so a repeated or re-entrant call during
        // bootstrap returns immediately.
        if (initialized) return;
        initialized = true;
        SOVEREIGN_PARRY = Moves.register(ArtKenjutsu.sovereignParry());
        SOVEREIGN_DECREE = Moves.register(ArtKenjutsu.sovereignDecree());
        DECREE_CONTACT = ArtKenjutsu.decreeContact;

        // kenjutsu
        add("kenjutsu-kesa", "袈裟斬り \u00b7 逆袈裟", Pillar.SWORD, "kenjutsu", Hands.SWORD, Tempo.DISCIPLINED, Effect.SPARKS, ArtKenjutsu.kesaGaeshi(), 1.3f);
        // The range-only overload gives pass offset 0, radius 0 and the single trait OPENER.
        add("kenjutsu-shomen", "正面斬り", Pillar.SWORD, "kenjutsu", Hands.SWORD, Tempo.HEAVY, Effect.SPARKS, ArtKenjutsu.shomen(), 1.3f);
        add("kenjutsu-nukitsuke", "抜き付け \u00b7 切り下ろし", Pillar.SWORD, "kenjutsu", Hands.SWORD, Tempo.DISCIPLINED, Effect.SPARKS, ArtKenjutsu.nukitsuke(), 1.3f);

        // demon-slayer
        add("kny-water-1", "水の呼吸 壱ノ型 水面斬り", Pillar.ANIME, "demon-slayer", Hands.SWORD, Tempo.HEAVY, Effect.WATER, ArtDemonSlayer.waterSurfaceSlash(), 2.0f);
        // A pass offset of 11 sends reachMax down the offset branch: 4.0 + 1.4 = 5.4.
        add("kny-thunder-1", "雷の呼吸 壱ノ型 霹靂一閃", Pillar.ANIME, "demon-slayer", Hands.SWORD, Tempo.HEAVY, Effect.THUNDER, ArtDemonSlayer.thunderclapFlash(), 4.0f, 11.0f);

        // HEMA longsword
        add("hema-longsword", "Zornhau · Zwerchhau · Stoß", Pillar.SWORD, "hema", Hands.SWORD, Tempo.DISCIPLINED, Effect.SPARKS, ArtSchools.longswordThree(), 1.35f);
        // korean
        add("korean-bonguk", "본국검법 · 표두세 → 진전살적세", Pillar.SWORD, "korean", Hands.SWORD, Tempo.DISCIPLINED, Effect.SPARKS, ArtSchools.bongukGeom(), 1.35f);
        // jian
        add("jian-flow", "撩 · 刺 · 点", Pillar.SWORD, "jian", Hands.SWORD, Tempo.FAST, Effect.SPARKS, ArtSchools.jianFlow(), 1.3f);

        // item — bow, crossbow and trident
        addFull("archery-volley", "連射 · 오연사", Pillar.ITEM, "bow", Hands.BOW, Tempo.FAST, Effect.SPARKS, ArtArchery.volley(), 8.0f, 0f, 0f, null, Trait.RANGED);
        // RANGED sets reachMin to 4.5 and reachMax to 18, whatever the range of 8.
        addFull("archery-hammer", "鉄槌 · 철퇴 사격", Pillar.ITEM, "crossbow", Hands.CROSSBOW, Tempo.HEAVY, Effect.SPARKS, ArtArchery.hammerBolt(), 8.0f, 0f, 0f, null, Trait.RANGED);
        add("trident-tempest", "雷槍 · 뇌창", Pillar.ITEM, "trident", Hands.TRIDENT, Tempo.HEAVY, Effect.SPARKS, ArtTrident.tempest(), 2.2f);

        // multi-target
        add("kenjutsu-kaiten", "回転斬り", Pillar.SWORD, "kenjutsu", Hands.SWORD, Tempo.FAST, Effect.SPARKS, ArtCrowd.kaiten(), 0f, 0f, 2.3f, Trait.AOE, Trait.STATIONARY);
        // An explicit trait list replaces the default OPENER. With range 0 and radius 2.6 the
        // reach window is 0 to 2.6.
        add("kny-water-6", "水の呼吸 陸ノ型 ねじれ渦", Pillar.ANIME, "demon-slayer", Hands.SWORD, Tempo.HEAVY, Effect.WATER, ArtCrowd.waterWhirlpool(), 0f, 0f, 2.6f, Trait.AOE, Trait.STATIONARY);
        // sovereign
        add("sovereign-dominion", "覇 · 地裂", Pillar.SWORD, "sovereign", Hands.SWORD, Tempo.HEAVY, Effect.DOMINION, ArtCrowd.dominion(),
                0f, 0f, 5.0f, Trait.AOE, Trait.STATIONARY);

        // ender-step holds an ender pearl in the offhand.
        addFull("ender-step", "閃 · 三連斬", Pillar.ITEM, "ender-pearl", Hands.SWORD, Tempo.FAST, Effect.SPARKS, ArtEnder.enderStep(), 1.3f, 0f, 0f, Items.ENDER_PEARL, Trait.GAP_CLOSER, Trait.OPENER);
        // bleach
        addFull("bleach-getsuga", "月牙天衝", Pillar.ANIME, "bleach", Hands.SWORD, Tempo.HEAVY, Effect.SPARKS, ArtWave.getsuga(), 9.0f, 0f, 0f, null, Trait.RANGED, Trait.LINE);
        // one-piece
        addFull("wind-cross-waves", "飛ぶ斬撃 · 十字", Pillar.ANIME, "one-piece", Hands.SWORD, Tempo.FAST, Effect.SPARKS, ArtWave.crossingWaves(), 8.0f, 0f, 0f, null, Trait.RANGED, Trait.LINE);
        // flame-5
        addFull("kny-flame-5", "炎の呼吸 伍ノ型 炎虎", Pillar.ANIME, "demon-slayer", Hands.SWORD, Tempo.HEAVY, Effect.FLAME, ArtDemonSlayer.flameTiger(), 9.0f, 0f, 0f, null, Trait.RANGED, Trait.LINE);

        // kenshin
        add("kenshin-dragon-flash", "九頭龍閃", Pillar.ANIME, "rurouni-kenshin", Hands.SWORD, Tempo.FAST, Effect.SPARKS, ArtKenshin.dragonFlash(), 1.35f);
        // sao
        add("sao-horizontal-square", "ホリゾンタル・スクエア", Pillar.ANIME, "sao", Hands.SWORD, Tempo.FAST, Effect.SPARKS, ArtSao.horizontalSquare(), 1.35f);
        // fate
        addFull("ultimate-excalibur", "聖剣 · 約束された勝利の剣", Pillar.ANIME, "fate", Hands.SWORD, Tempo.HEAVY, Effect.SPARKS, ArtUltimate.excalibur(), 10.0f, 0f, 0f, null, Trait.RANGED, Trait.ULTIMATE);
        // Both fate ultimates pass range 10, but RANGED makes them reach 18.
        addFull("ultimate-babylon", "王の財宝", Pillar.ANIME, "fate", Hands.SWORD, Tempo.HEAVY, Effect.SPARKS, ArtUltimate.babylon(), 10.0f, 0f, 0f, null, Trait.RANGED, Trait.ULTIMATE);
        // kenshin ultimate
        addFull("ultimate-amakakeru", "天翔龍閃", Pillar.ANIME, "rurouni-kenshin", Hands.SWORD, Tempo.HEAVY, Effect.SPARKS, ArtUltimate.amakakeru(), 6.0f, 8.0f, 0f, null, Trait.GAP_CLOSER, Trait.ULTIMATE);

        // ── finales ────────────────────────────────────────────────────────
        addFull("finale-release", "八門遁甲 · 開門", Pillar.MARTIAL, "eight-gates", Hands.FISTS, Tempo.HEAVY, Effect.FLAME, ArtFinale.release(), 0f, 0f, 0f, null, Trait.STATIONARY, Trait.FINALE);
        // With only FINALE, reachMax falls through to the hitFrom formula on the first move.
        addFull("finale-peacock", "朝孔雀", Pillar.MARTIAL, "eight-gates", Hands.FISTS, Tempo.FAST, Effect.FLAME, ArtFinale.peacock(), 1.3f, 0f, 0f, null, Trait.FINALE);
        addFull("finale-tiger", "昼虎", Pillar.MARTIAL, "eight-gates", Hands.FISTS, Tempo.HEAVY, Effect.FLAME, ArtFinale.tiger(), 8.0f, 0f, 0f, null, Trait.RANGED, Trait.LINE, Trait.FINALE);
        addFull("finale-night-guy", "夜ガイ", Pillar.MARTIAL, "eight-gates", Hands.FISTS, Tempo.HEAVY, Effect.FLAME, ArtFinale.nightGuy(), 4.5f, 0f, 0f, null, Trait.GAP_CLOSER, Trait.ULTIMATE, Trait.FINALE);
        // STATIONARY with radius 0 gives a reach window of 0 to 0.
        addFull("finale-crossbow", "花火 · 天弩", Pillar.ITEM, "crossbow", Hands.CROSSBOW, Tempo.HEAVY, Effect.SPARKS, ArtArchery.skyCall(), 0f, 0f, 0f, null, Trait.STATIONARY, Trait.FINALE);
        // With only FINALE and no pass offset, this also falls through to the hitFrom formula,
        // from range 2.2.
        addFull("finale-trident", "三叉槍 · 六霊槍", Pillar.ITEM, "trident", Hands.TRIDENT, Tempo.HEAVY, Effect.THUNDER, ArtTrident.tempestFinale(), 2.2f, 0f, 0f, null, Trait.FINALE);

        // fishing rod
        addFull("rod-cast-reel", "釣り · 巻き上げ", Pillar.ITEM, "fishing-rod", Hands.ROD, Tempo.FAST, Effect.SPARKS, ArtRod.castAndReel(), 6.0f, 0f, 0f, null, Trait.RANGED, Trait.GAP_CLOSER);

        // combat sports
        add("judo-carrying-throw", "担ぎ投げ", Pillar.MARTIAL, "judo", Hands.FISTS, Tempo.HEAVY, Effect.SPARKS, ArtJudo.carryingThrow(), 1.0f);
        // muay thai
        add("muaythai-teep-low-knee", "Teep · Low Kick · Knee", Pillar.MARTIAL, "muay-thai", Hands.FISTS, Tempo.FAST, Effect.SPARKS, ArtKicks.teepLowKnee(), 1.25f);
        // taekwondo — a planted spinning kick (AOE + STATIONARY)
        add("taekwondo-whirlwind-kick", "旋風脚 · 회전 후려차기", Pillar.MARTIAL, "taekwondo", Hands.FISTS, Tempo.FAST, Effect.SPARKS, ArtKicks.whirlwind(), 0f, 0f, 1.5f, Trait.AOE, Trait.STATIONARY);
        // karate
        add("karate-mae-gyaku-mawashi", "前蹴り · 逆突き · 回し蹴り", Pillar.MARTIAL, "karate", Hands.FISTS, Tempo.FAST, Effect.SPARKS, ArtKicks.maeGyakuMawashi(), 1.15f);
        // boxing
        add("boxing-one-two-hook", "Jab · Cross · Lead Hook", Pillar.MARTIAL, "boxing", Hands.FISTS, Tempo.FAST, Effect.SPARKS, ArtBoxing.oneTwoHook(), 1.15f);
        // This art is distinguished from boxing-one-two-hook above only by its tempo and moves.
        // Its range, 1.15, is the same.
        add("boxing-slip-uppercut", "Slip · Uppercut · Hook", Pillar.MARTIAL, "boxing", Hands.FISTS, Tempo.HEAVY, Effect.SPARKS, ArtBoxing.slipUppercut(), 1.15f);

        // ── executions ────────────────────────────────────────────────────
        addFull("execution-hundred-fists", "百裂拳 · 秘孔", Pillar.MARTIAL, "hokuto", Hands.FISTS, Tempo.HEAVY, Effect.SPARKS, ArtExecution.hundredFists(), 1.3f, 0f, 0f, null, Trait.GAP_CLOSER, Trait.EXECUTION);

        // ── style ─────────────────────────────────────────────────────────
        addFull("style-sheathe", "納刀", Pillar.SWORD, "style", Hands.SWORD, Tempo.FAST, Effect.SPARKS, List.of(ArtStyle.sheathe()), 0f, 0f, 0f, null, Trait.STATIONARY, Trait.STYLE);
        // The STYLE-only arts take the default reach path, like the plain OPENER arts.
        addFull("taijutsu-barrage", "拳連打", Pillar.MARTIAL, "taijutsu", Hands.FISTS, Tempo.FAST, Effect.SPARKS, ArtStyle.barrage(), 1.2f, 0f, 0f, null, Trait.STYLE);
        addFull("taijutsu-breaker", "崩し · 掌底", Pillar.MARTIAL, "taijutsu", Hands.FISTS, Tempo.HEAVY, Effect.SPARKS, ArtStyle.breaker(), 1.25f, 0f, 0f, null, Trait.STYLE);
    }

    /**
     * Fills in pass offset 0 and delegates.
     */
    private static void add(String id, String name, Pillar pillar, String school,
                            Hands hands, Tempo tempo, Effect effect, List<Move> moves, float range) {
        add(id, name, pillar, school, hands, tempo, effect, moves, range, 0f);
    }

    /**
     * Fills in radius 0 and the single trait OPENER.
     */
    private static void add(String id, String name, Pillar pillar, String school,
                            Hands hands, Tempo tempo, Effect effect, List<Move> moves, float range, float passOffset) {
        add(id, name, pillar, school, hands, tempo, effect, moves, range, passOffset, 0f, Trait.OPENER);
    }

    /**
     * Passes the given traits as they are. With no traits the art ends up with an empty set, not
     * with OPENER.
     */
    private static void add(String id, String name, Pillar pillar, String school,
                            Hands hands, Tempo tempo, Effect effect, List<Move> moves, float range,
                            float passOffset, float radius, Trait... traits) {
        addFull(id, name, pillar, school, hands, tempo, effect, moves, range, passOffset, radius, null, traits);
    }

    /**
     * EnumSet.copyOf on a plain collection throws when it is empty, which is why zero traits map
     * to Set.of(). A repeated id replaces the stored Art, but LinkedHashMap keeps the key's first
     * position in ids().
     */
    private static void addFull(String id, String name, Pillar pillar, String school,
                                Hands hands, Tempo tempo, Effect effect, List<Move> moves, float range,
                                float passOffset, float radius, @Nullable Item offhand, Trait... traits) {
        // The return values of Moves.register are discarded, so the Art holds the same instances
        // passed in.
        for (Move m : moves) Moves.register(m);
        // List.copyOf makes the stored chain unmodifiable and rejects null moves.
        Art art = new Art(id, name, pillar, school, hands, tempo, effect, List.copyOf(moves), range, passOffset,
                traits.length == 0 ? Set.of() : EnumSet.copyOf(List.of(traits)), radius, offhand);
        ARTS.put(id, art);
        // Last write wins, so a move shared by two arts maps to the one added later.
        for (Move m : moves) BY_MOVE.put(m, art);
    }

    /**
     * Insertion order is what ids() reports as registration order.
     */
    private static final Map<String, Art> ARTS = new LinkedHashMap<>();
    private static final Map<Move, Art> BY_MOVE = new HashMap<>();
    private static boolean initialized;

    /** All art ids, in registration order. */
    public static List<String> ids() {
        // The result of Moves.all() is discarded, and the method returns a snapshot copy of the
        // keys.
        Moves.all();
        return List.copyOf(ARTS.keySet());
    }

    /**
     * Returns null for an unknown id.
     */
    public static @Nullable Art get(String id) {
        Moves.all();
        return ARTS.get(id);
    }

    /** True if an art is registered under {@code id}. */
    public static boolean contains(String id) {
        Moves.all();
        return ARTS.containsKey(id);
    }

    /** The art a move belongs to, or null for un-arted moves. */
    public static @Nullable Art of(@Nullable Move move) {
        // A null move yields null instead of a map lookup.
        return move == null ? null : BY_MOVE.get(move);
    }

    /** Next move in move's art's chain, or null (chain-end / un-arted move). */
    public static @Nullable Move next(Move move) {
        Art art = of(move);
        if (art == null) return null;
        // indexOf uses equals and returns the first occurrence, so a move repeated within a chain
        // always continues from its first position.
        int i = art.moves().indexOf(move);
        // The last move, or a move missing from its own art's list, yields null.
        return i >= 0 && i + 1 < art.moves().size() ? art.moves().get(i + 1) : null;
    }
}
