// Stand-in for the host (NeoForge 21.1): a config spec registered by a mod, with the kind that decides when it loads.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() { return type; }

    public ModConfigSpec getSpec() { return spec; }

    /** The file name the config is kept under, e.g. <modid>-server.toml. */
    public String getFileName() { return modId + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml"; }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}
