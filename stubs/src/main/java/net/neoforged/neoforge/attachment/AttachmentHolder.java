// Stand-in for the host (NeoForge 21.1): the data attachments of one object (an entity); none until first read or write.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

public abstract class AttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }

    /** The attached value, made from the type's default (and kept) when there is none yet. */
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        T value = (T) attachments.get(type);
        if (value == null) {
            value = Objects.requireNonNull(type.defaultValue.get(), "default attachment value");
            attachments.put(type, value);
        }
        return value;
    }

    /** Attaches the value and answers the one it replaced, or null. */
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        return (T) attachments.put(type, Objects.requireNonNull(data));
    }
}
