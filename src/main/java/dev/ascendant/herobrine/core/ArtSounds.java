/*
 * Registers the mod's art sound events through a NeoForge DeferredRegister and also indexes each
 * by its bare key, so callers can use a typed field or a string lookup. Each public field is set
 * by add() during class initialization; add() registers the name art.<key> and stores the same
 * supplier in BY_KEY. register(bus) then hands the DeferredRegister to the event bus, which
 * carries out the actual registration.
 */
package dev.ascendant.herobrine.core;

import dev.ascendant.herobrine.HerobrineAscendant;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * The Arts' sounds. Each is a variable-range sound event registered as {@code art.<key>} and also kept in a map by
 * its bare key.
 */
public final class ArtSounds {

    private ArtSounds() {
    }

    /**
     * Must stay declared above the public fields, together with BY_KEY: static initializers run in
     * textual order, and add() would otherwise find these still null.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "herobrine_ascendant");

    /** Every art sound by its bare key (no namespace). */
    private static final Map<String, Supplier<SoundEvent>> BY_KEY = new LinkedHashMap<>();

    private static Supplier<SoundEvent> add(String key) {
        // The lambda defers creating the SoundEvent until the registry runs it; a variable-range
        // event's audible distance grows with playback volume instead of being fixed.
        Supplier<SoundEvent> holder = SOUNDS.register("art." + key,
                () -> SoundEvent.createVariableRangeEvent(HerobrineAscendant.id("art." + key)));
        // LinkedHashMap keeps keys in the order add() ran, so sword_swing comes first and
        // death_bell last.
        BY_KEY.put(key, holder);
        return holder;
    }

    /** Resolve a sound by its bare key, or null if no such sound is registered. */
    @Nullable
    public static SoundEvent byKey(String key) {
        // Keys are stored without the prefix, so byKey("sword_swing") finds the sound while
        // byKey("art.sword_swing") returns null.
        Supplier<SoundEvent> s = BY_KEY.get(key);
        return s == null ? null : s.get();
    }

    public static final Supplier<SoundEvent> SWORD_SWING = add("sword_swing");
    public static final Supplier<SoundEvent> SWORD_SWING_HEAVY = add("sword_swing_heavy");
    public static final Supplier<SoundEvent> SWORD_CLASH = add("sword_clash");
    public static final Supplier<SoundEvent> SWORD_DRAW = add("sword_draw");
    public static final Supplier<SoundEvent> SWORD_SHEATHE = add("sword_sheathe");

    public static final Supplier<SoundEvent> KNY_WATER_SLASH = add("kny_water_slash");
    public static final Supplier<SoundEvent> KNY_THUNDER_CHARGE = add("kny_thunder_charge");
    public static final Supplier<SoundEvent> KNY_THUNDER_STRIKE = add("kny_thunder_strike");

    public static final Supplier<SoundEvent> SWORD_HIT = add("sword_hit");

    public static final Supplier<SoundEvent> PUNCH_SWING = add("punch_swing");
    public static final Supplier<SoundEvent> PUNCH_SWING_HEAVY = add("punch_swing_heavy");
    public static final Supplier<SoundEvent> PUNCH_HIT = add("punch_hit");
    public static final Supplier<SoundEvent> PUNCH_HIT_HEAVY = add("punch_hit_heavy");

    public static final Supplier<SoundEvent> SOVEREIGN_WARD = add("sovereign_ward");
    public static final Supplier<SoundEvent> SOVEREIGN_PARRY = add("sovereign_parry");
    public static final Supplier<SoundEvent> SLASH_WAVE = add("slash_wave");
    public static final Supplier<SoundEvent> EXCALIBUR_CHARGE = add("excalibur_charge");
    public static final Supplier<SoundEvent> EXCALIBUR_FIRE = add("excalibur_fire");

    public static final Supplier<SoundEvent> GATE_OPEN = add("gate_open");
    public static final Supplier<SoundEvent> GATE_FIRE = add("gate_fire");
    public static final Supplier<SoundEvent> SHOCK_BOOM = add("shock_boom");
    public static final Supplier<SoundEvent> GATE_RELEASE = add("gate_release");

    public static final Supplier<SoundEvent> SPIRIT_SWING = add("spirit_swing");
    public static final Supplier<SoundEvent> WARD_BREAK = add("ward_break");

    public static final Supplier<SoundEvent> DEATH_BELL = add("death_bell");

    /**
     * Calling this static method initializes the class first, so every add() has already run and
     * all fields are registered before SOUNDS joins the bus.
     */
    public static void register(IEventBus bus) {
        SOUNDS.register(bus);
    }
}
