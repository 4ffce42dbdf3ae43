// Stand-in for the host (NeoForge 21.1): a config's entries with defaults and ranges; values read live once loaded.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a flat file of "name = value" lines with "#" comment lines, not the TOML that NeoForge's
 * configs use, so sections, quoting and nested paths are not understood. An existing file is never
 * rewritten: an entry that is missing, invalid or out of range stays at its default in memory
 * only, whereas NeoForge corrects such values and saves the file again.
 */
public class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> value : values.values()) value.spec = this;
    }

    /**
     * Host: loads the config, every entry at its default unless the file holds a valid {@code name = value}
     * line for it; the file is written with the defaults when absent. A null file loads the defaults.
     */
    public void load(Path file) {
        for (ConfigValue<?> value : values.values()) value.reset();
        try {
            if (file != null && Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    int eq = line.indexOf('=');
                    if (line.isBlank() || line.strip().startsWith("#") || eq < 0) continue;
                    ConfigValue<?> value = values.get(line.substring(0, eq).strip());
                    if (value != null) value.read(line.substring(eq + 1).strip());
                }
            } else if (file != null) {
                List<String> lines = new ArrayList<>();
                for (ConfigValue<?> value : values.values()) {
                    for (String comment : value.comment) lines.add("#" + comment);
                    lines.add(value.path + " = " + value.value);
                    lines.add("");
                }
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.write(file, lines);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        loaded = true;
    }

    /** Host: unloads the config (a server config when its world closes). */
    public void unload() { loaded = false; }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private String[] comment = new String[0];

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, defaultValue, min, max));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            ConfigValue<?> entry = value;
            entry.comment = comment;
            comment = new String[0];
            values.put(entry.path, entry);
            return value;
        }

        public ModConfigSpec build() { return new ModConfigSpec(new LinkedHashMap<>(values)); }
    }

    public abstract static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private String[] comment;
        private ModConfigSpec spec;
        T value;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public T get() {
            if (spec == null || !spec.loaded) throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            return value;
        }

        void reset() { value = defaultValue; }

        /** Takes the value from its text in a config file; text that is invalid or out of range keeps the default. */
        abstract void read(String text);
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) { super(path, defaultValue); }

        @Override
        void read(String text) {
            if (text.equals("true") || text.equals("false")) value = Boolean.parseBoolean(text);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        void read(String text) {
            try {
                double read = Double.parseDouble(text);
                if (read >= min && read <= max) value = read;
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
