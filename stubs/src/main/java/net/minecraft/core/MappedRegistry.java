// Stand-in for the host (Minecraft 1.21.1): net.minecraft.core.MappedRegistry, a registry held in insertion-ordered maps.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final String bootstrapClass;
    private boolean bootstrapped;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<ResourceKey<T>>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null, null);
    }

    /**
     * defaultId: the entry {@code get} answers for unknown ids (air, pig), as the host's defaulted registries do.
     * bootstrapClass: the class whose loading registers the vanilla entries; loaded before the first lookup.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId, String bootstrapClass) {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrapClass = bootstrapClass;
    }

    private void bootstrap() {
        if (bootstrapped || bootstrapClass == null) return;
        bootstrapped = true;
        try {
            Class.forName(bootstrapClass, true, MappedRegistry.class.getClassLoader());
        } catch (ClassNotFoundException ignored) {
            // that area has no vanilla entries yet
        }
    }

    /**
     * No frozen state or duplicate-value check here, unlike the game, which throws on both; a
     * value registered twice maps in byValue to its latest holder.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (byId.containsKey(entryKey.location()))
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key);
        Holder.Reference<T> holder = new Holder.Reference<>(this, entryKey, value);
        byId.put(entryKey.location(), holder);
        byValue.put(value, holder);
        return holder;
    }

    public synchronized void addToTag(TagKey<T> tag, ResourceKey<T> entryKey) {
        tags.computeIfAbsent(tag, t -> new HashSet<>()).add(entryKey);
    }

    synchronized boolean isTagged(TagKey<T> tag, ResourceKey<T> entryKey) {
        bootstrap();
        return tags.getOrDefault(tag, Set.of()).contains(entryKey);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized T get(ResourceLocation id) {
        bootstrap();
        Holder.Reference<T> holder = byId.get(id);
        if (holder == null && defaultId != null) holder = byId.get(defaultId);
        return holder == null ? null : holder.value();
    }

    @Override
    public T get(ResourceKey<T> entryKey) {
        return get(entryKey.location());
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        bootstrap();
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().location() : defaultId;
    }

    @Override
    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        bootstrap();
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public synchronized Optional<T> getOptional(ResourceLocation id) {
        bootstrap();
        return Optional.ofNullable(byId.get(id)).map(Holder.Reference::value);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation id) {
        bootstrap();
        return byId.containsKey(id);
    }

    @Override
    public synchronized Set<ResourceLocation> keySet() {
        bootstrap();
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }

    private synchronized List<T> values() {
        bootstrap();
        List<T> values = new ArrayList<>(byId.size());
        for (Holder.Reference<T> holder : byId.values()) values.add(holder.value());
        return values;
    }

    @Override
    public Stream<T> stream() {
        return values().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return values().iterator();
    }

    @Override
    public synchronized Holder<T> wrapAsHolder(T value) {
        bootstrap();
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        bootstrap();
        return Optional.ofNullable(byId.get(entryKey.location()));
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
