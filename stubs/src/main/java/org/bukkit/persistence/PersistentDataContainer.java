// Stand-in for Bukkit's PersistentDataContainer: values by key, read back only as the type they were stored as.
package org.bukkit.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import net.kyori.adventure.key.Key;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {
    private final Map<Key, Object> values = new ConcurrentSkipListMap<>();

    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) {
        return type.type().isInstance(values.get(key));
    }

    /** Null when nothing of this type is stored under the key. */
    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        Object value = values.get(key);
        return type.type().isInstance(value) ? type.type().cast(value) : null;
    }

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        values.put(key, type.type().cast(value));
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
