// Stand-in for the host (Minecraft 1.21.1): net.minecraft.locale.Language, the en_us table read from assets/<namespace>/lang.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds English text by trying each dot-separated part of the key as a namespace, reading that
 * namespace's en_us table from the classpath once and caching it; the host instead loads one
 * language up front with a full JSON parser.
 */
public final class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, Map<String, String>> byNamespace = new ConcurrentHashMap<>();

    public static Language getInstance() {
        return INSTANCE;
    }

    // A key names its namespace in one of its dot-separated parts (item.<ns>.x, key.categories.<ns>, ...).
    public String getOrDefault(String key, String fallback) {
        for (String part : key.split("\\.")) {
            if (part.isEmpty()) continue;
            String value = byNamespace.computeIfAbsent(part, Language::load).get(key);
            if (value != null) return value;
        }
        return fallback;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    private static Map<String, String> load(String namespace) {
        if (!namespace.matches("[a-z0-9_.-]+")) return Map.of();
        try (InputStream in = Language.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            return in == null ? Map.of() : parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return Map.of();
        }
    }

    // Reads a flat JSON object of string values.
    private static Map<String, String> parse(String json) {
        Map<String, String> out = new HashMap<>();
        int[] at = {json.indexOf('{') + 1};
        while (true) {
            String key = string(json, at);
            if (key == null) return out;
            at[0] = json.indexOf(':', at[0]) + 1;
            String value = string(json, at);
            if (value == null) return out;
            out.put(key, value);
        }
    }

    private static String string(String s, int[] at) {
        int i = s.indexOf('"', at[0]);
        if (i < 0) return null;
        StringBuilder b = new StringBuilder();
        for (i++; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') break;
            if (c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(++i);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> {
                        b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                    default -> b.append(e);
                }
            } else b.append(c);
        }
        at[0] = i + 1;
        return b.toString();
    }
}
