// Stand-in for the host (Minecraft 1.21.1): net.minecraft.network.syncher.SynchedEntityData, an entity's store of synched values.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    private final SyncedDataHolder holder;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder holder, DataItem<?>[] items) {
        this.holder = holder;
        this.items = items;
    }

    // Ids continue from the nearest superclass that defined any, so each class hierarchy numbers its values uniquely.
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer last = LAST_ID.get(c);
            if (last != null) {
                id = last + 1;
                break;
            }
        }
        // No upper bound here; the host throws once an id passes 254.
        LAST_ID.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        if (key.id() >= items.length || items[key.id()] == null)
            throw new IllegalArgumentException("Data value id " + key.id() + " is not defined for " + holder);
        return (DataItem<T>) items[key.id()];
    }

    public <T> T get(EntityDataAccessor<T> key) {
        return item(key).value;
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        set(key, value, false);
    }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = item(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            holder.onSyncedDataUpdated(key);
        }
    }

    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items) {
            if (item != null && item.dirty) {
                item.dirty = false;
                out.add(item.pack());
            }
        }
        dirty = false;
        return out;
    }

    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        // Gives an empty list when every value is at its default; the host gives null then.
        for (DataItem<?> item : items) if (item != null && !Objects.equals(item.value, item.initial)) out.add(item.pack());
        return out;
    }

    @SuppressWarnings("unchecked")
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            // No serializer check here; the host throws IllegalStateException when the value's
            // serializer differs from the defined one.
            DataItem<Object> item = (DataItem<Object>) items[value.id()];
            item.value = item.accessor.serializer().copy(value.value());
            holder.onSyncedDataUpdated(item.accessor);
        }
        holder.onSyncedDataUpdated(values);
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initial = value;
            this.value = value;
        }

        DataValue<T> pack() {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final List<DataItem<?>> items = new ArrayList<>();

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            while (items.size() <= key.id()) items.add(null);
            if (items.get(key.id()) != null) throw new IllegalArgumentException("Duplicate id value for " + key.id());
            items.set(key.id(), new DataItem<>(key, value));
            return this;
        }

        public SynchedEntityData build() {
            // Gaps stay null and fail only on access; the host's build throws if any id the class
            // defined was left out.
            return new SynchedEntityData(holder, items.toArray(new DataItem<?>[0]));
        }
    }
}
