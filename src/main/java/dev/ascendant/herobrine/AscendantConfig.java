/*
 * Defines two NeoForge config specs in one static initializer: a server spec holding every combat
 * switch and tuning value, and a client spec holding only camera shake. The spec fields are built
 * once when the class loads and are registered with the mod container elsewhere. The static
 * accessors read them at run time. Each accessor catches the IllegalStateException a config value
 * throws while its spec is not yet loaded and returns a hard-coded fallback equal to the default
 * of the matching define call, so a caller can ask at any time and gets the default before the
 * config arrives.
 */
package dev.ascendant.herobrine;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Server-side combat settings and client-side camera settings of the mod. */
public final class AscendantConfig {
    /**
     * Server spec built from builder b; it holds every value below except CAMERA_SHAKE.
     */
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue COMMAND_DEFIANCE;
    public static final ModConfigSpec.BooleanValue COMMAND_DECREE;
    public static final ModConfigSpec.BooleanValue SOVEREIGN;
    public static final ModConfigSpec.DoubleValue CROWD_RESILIENCE;
    public static final ModConfigSpec.BooleanValue WEAPON_MASTER;
    public static final ModConfigSpec.BooleanValue TARGET_ALL_MOBS;
    public static final ModConfigSpec.BooleanValue LAST_STAND;
    public static final ModConfigSpec.DoubleValue LAST_STAND_THRESHOLD;
    public static final ModConfigSpec.BooleanValue LAST_STAND_TERRAIN;
    public static final ModConfigSpec.BooleanValue EXECUTION;
    public static final ModConfigSpec.BooleanValue ADAPTIVE_STYLE;
    public static final ModConfigSpec.BooleanValue RECOVER_ON_KILL;
    public static final ModConfigSpec.DoubleValue BOSS_DAMAGE;
    public static final ModConfigSpec.BooleanValue RETRIBUTION;
    /**
     * Client spec built from a separate builder c, so camera shake sits in the client's own config
     * file and not in the world's server config.
     */
    public static final ModConfigSpec CLIENT_SPEC;
    public static final ModConfigSpec.DoubleValue CAMERA_SHAKE;

    /** Invulnerable or fully warded giants are executed (the ward breaking along with the blow). */
    public static boolean execution() {
        // The fallback true matches the define default; if a default in the static block changes,
        // its fallback must change with it, or behaviour before and after loading will differ.
        try { return EXECUTION.get(); } catch (IllegalStateException e) { return true; }
    }

    /** Once a player has turned his blade aside a time or two, he puts it up and fights barehanded. */
    public static boolean adaptiveStyle() {
        try { return ADAPTIVE_STYLE.get(); } catch (IllegalStateException e) { return true; }
    }

    /** He is whole again once the last player who stood against him has fallen. */
    public static boolean recoverOnKill() {
        try { return RECOVER_ON_KILL.get(); } catch (IllegalStateException e) { return true; }
    }

    /** Multiplier on the player damage of his blows. */
    public static double bossDamage() {
        // Example: a blow authored at 10 damage hits a player for 13.5 under this default; the
        // spec bounds the setting to 0.25 through 4.0.
        try { return BOSS_DAMAGE.get(); } catch (IllegalStateException e) { return 1.35; }
    }

    /** Attempts on him from out of reach are answered in front of whoever made them. */
    public static boolean retribution() {
        try { return RETRIBUTION.get(); } catch (IllegalStateException e) { return true; }
    }

    /** He can only be killed in a fight. */
    public static boolean sovereign() {
        try { return SOVEREIGN.get(); } catch (IllegalStateException e) { return true; } // not loaded yet
    }

    /** Crowd homogenisation exponent: 0 none, 1 a crowd deals no more than one fighter. */
    public static double crowdResilience() {
        // With x = 0.5 and four distinct attackers, each blow is scaled by 4^-0.5 = 0.5, so the
        // four together deal 4 × 0.5 = 2 times one attacker's damage; with x = 0 they deal 4
        // times, with x = 1 once.
        try { return CROWD_RESILIENCE.get(); } catch (IllegalStateException e) { return 0.5; }
    }

    /** The armed strategist brain (off = plain duel brain). */
    public static boolean weaponMaster() {
        try { return WEAPON_MASTER.get(); } catch (IllegalStateException e) { return true; }
    }

    /** After the window of a kill command typed against him is destroyed, he cuts its player once. */
    public static boolean commandDecree() {
        try { return COMMAND_DECREE.get(); } catch (IllegalStateException e) { return true; }
    }

    /** Every living mob is a valid opponent, not only players. */
    public static boolean targetAllMobs() {
        try { return TARGET_ALL_MOBS.get(); } catch (IllegalStateException e) { return true; }
    }

    /** Whether he makes a last stand at low health. */
    public static boolean lastStand() {
        try { return LAST_STAND.get(); } catch (IllegalStateException e) { return true; }
    }

    /** The share of his maximum health at or below which the last stand begins. */
    public static double lastStandThreshold() {
        // With 0.1 and a maximum health of 200, the last stand begins at 20 health or less; the
        // spec bounds the share to 0.02 through 0.5.
        try { return LAST_STAND_THRESHOLD.get(); } catch (IllegalStateException e) { return 0.1; }
    }

    /**
     * Whether the last-stand firework barrage may break blocks; even when true, the mobGriefing
     * game rule can still stop it, as the spec comment states.
     */
    public static boolean lastStandTerrain() {
        try { return LAST_STAND_TERRAIN.get(); } catch (IllegalStateException e) { return true; }
    }

    static {
        // Each define call adds one key to the server spec in call order; several strings passed
        // to comment become separate comment lines in the generated config file.
        var b = new ModConfigSpec.Builder();
        // Unlike the other server keys it has no guarded accessor in this class, so a direct get()
        // on it before the config loads throws.
        COMMAND_DEFIANCE = b.comment("Player commands targeting the nearby boss trigger the command-crush scene. Console and /herobrine dismiss remain administrative exits.").define("commandDefiance", true);
        COMMAND_DECREE = b.comment("After the command window of a kill command typed against him is destroyed, he steps in front of the player and cuts once.",
                "A player in creative is put in survival by that cut. false leaves the player's game mode alone (the cut is still made).")
                .define("commandDecree", true);
        SOVEREIGN = b.comment("Herobrine can only be killed in a fight. Instant-kill weapons, kill() calls, direct health writes, forced deaths,",
                        "discards and max-health cuts from other mods or commands are refused: he parries the attempt if its user stands",
                        "within reach, otherwise a ward flares and swallows it. /herobrine dismiss always works.")
                .define("sovereign", true);
        CROWD_RESILIENCE = b.comment("How strongly a crowd's damage is shared out. Each blow is scaled by (distinct attackers in the last 3 s)^-x,",
                        "so N attackers deal N^(1-x) times one attacker's damage. 0 = no scaling, 1 = a crowd deals no more than one fighter.")
                .defineInRange("crowdResilience", 0.5, 0.0, 1.0);
        WEAPON_MASTER = b.comment("Herobrine fights as a weapon master: he reads the whole battlefield, chooses among every art (swords, fists,",
                "the anime techniques) and fights one opponent or a thousand. false restores the earlier duel brain.").define("weaponMaster", true);
        TARGET_ALL_MOBS = b.comment("Herobrine's opponents are every living monster and animal near him, not only players. A player within his reach always comes",
                        "first; with none about he turns on whatever else is closest. Needs weaponMaster (the earlier duel brain fights players only).")
                .define("targetAllMobs", true);
        LAST_STAND = b.comment("Below a tenth of his health Herobrine makes his last stand: he lays his sword down and six blades fight for him, every blow aimed at him",
                        "is turned aside by itself (at a cost in posture, so he can still be broken), his combinations run without a breath and while he moves,",
                        "his ultimates are unlimited, and each weapon has its finale (firework crossbow, six spear spirits with lightning, Eight Gates fists).",
                        "Needs weaponMaster.")
                .define("lastStand", true);
        LAST_STAND_THRESHOLD = b.comment("The share of his maximum health at or below which the last stand begins.")
                .defineInRange("lastStandThreshold", 0.1, 0.02, 0.5);
        LAST_STAND_TERRAIN = b.comment("The firework barrage of his last stand breaks blocks where it lands (as a creeper's blast would). The mobGriefing game rule",
                        "still applies: with it off nothing is broken. false keeps the terrain whole whatever the rule says.")
                .define("lastStandTerrain", true);
        EXECUTION = b.comment("Invulnerability is no refuge from him: against a hostile creature or a giant that is invulnerable, warded (Resistance V, another mod's sun-block or shield),",
                        "or that refuses every blow, he breaks the ward as he strikes, and a creature nothing can hurt meets the hundred fists and is ended by them.",
                        "Never done to a player. false leaves wards and invulnerable creatures alone (he does not fight what he cannot hurt). Needs weaponMaster.")
                .define("execution", true);
        ADAPTIVE_STYLE = b.comment("A player who turns his sword aside once or twice, or hides behind a shield, is not answered with the same sword: he puts it up and",
                        "goes in with his hands (a flurry, a guard-breaking kick and a palm that throws the player clear), and when the shield is broken, the player",
                        "is reeling or has been thrown off, he draws in one cut and carries on with the sword. false keeps him to whatever art he chooses. Needs weaponMaster.")
                .define("adaptiveStyle", true);
        RECOVER_ON_KILL = b.comment("When the last player who stood against him has fallen he draws breath and is whole again: a fight is won in one life,",
                        "not worn down across several. false leaves him as he was.")
                .define("recoverOnKill", true);
        BOSS_DAMAGE = b.comment("What the damage of his blows against a player is multiplied by: 1 is the numbers the techniques were authored with, and a netherite player's",
                        "armour takes four fifths of those. It changes nothing about what he does to creatures. Raise it for a harder fight, lower it for an easier one.")
                .defineInRange("bossDamage", 1.35, 0.25, 4.0);
        RETRIBUTION = b.comment("An attempt on his life made from out of his reach (a beam that erases what stands in it, a strike called down from orbit, a spell cast from the",
                        "horizon) is answered: he steps out of the air in front of whoever made it, cuts once (a player in creative is put in survival by it, unless",
                        "commandDecree is off) and the fight is on. A blow with nobody's hand on it is put to the player who last used an item of the same mod.",
                        "false leaves the ward to swallow the attempt and nothing more. Needs sovereign.")
                .define("retribution", true);
        // build() has to follow the last define on b; the spec is fixed at this point and the
        // static final fields above are all assigned before it.
        SPEC = b.build();
        var c = new ModConfigSpec.Builder();
        // The only client value, bounded to 0 through 1 with 0.35 as default; it too has no
        // accessor with a fallback.
        CAMERA_SHAKE = c.comment("Combat camera shake strength from 0 (off) to 1. Also respects Minecraft's screen effects setting.").defineInRange("cameraShake", 0.35, 0.0, 1.0);
        CLIENT_SPEC = c.build();
    }
}
