// Stand-in for the host (NeoForge 21.1): the loaded mods by id.
package net.neoforged.fml;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    /** Host: adds a constructed mod. */
    public void add(ModContainer container) { mods.put(container.getModId(), container); }

    public Collection<ModContainer> getMods() { return mods.values(); }
}
