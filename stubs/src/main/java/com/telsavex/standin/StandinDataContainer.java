// Stand-in server: a PersistentDataContainer keeping typed values by key; copyable and saved as a plain map.
package com.telsavex.standin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandinDataContainer implements PersistentDataContainer {

    // Values are String, Integer or Byte (immutable), so a copy of the map is a full copy.
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public StandinDataContainer() {
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || value == null) {
            throw new IllegalArgumentException("key and value must not be null");
        }
        // Only a StandinDataType works here; any other PersistentDataType throws
        // ClassCastException, where Bukkit also takes custom types.
        Class<C> valueClass = ((StandinDataType<P, C>) type).getValueClass();
        if (!valueClass.isInstance(value)) {
            throw new IllegalArgumentException("Value " + value + " is not of type " + type);
        }
        values.put(key, value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return value != null && ((StandinDataType<P, C>) type).getValueClass().isInstance(value);
    }

    // null when absent; a value stored with another type is an error, as on the server.
    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        Class<C> valueClass = ((StandinDataType<P, C>) type).getValueClass();
        if (!valueClass.isInstance(value)) {
            throw new IllegalArgumentException("The value at " + key + " is a " + StandinDataType.of(value)
                    + ", not a " + type);
        }
        return valueClass.cast(value);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value == null ? defaultValue : value;
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public Set<NamespacedKey> getKeys() {
        // A live read-only view that follows later set and remove calls; Bukkit hands out a new
        // set.
        return Collections.unmodifiableSet(values.keySet());
    }

    public Object getRaw(NamespacedKey key) {
        return values.get(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public StandinDataContainer copy() {
        StandinDataContainer copy = new StandinDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    // "ns:key" -> {type: STRING, value: ...}
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("type", StandinDataType.of(e.getValue()).getName());
            entry.put("value", e.getValue() instanceof Byte b ? Integer.valueOf(b) : e.getValue());
            map.put(e.getKey().toString(), entry);
        }
        return map;
    }

    public static StandinDataContainer deserialize(Map<?, ?> map) {
        StandinDataContainer container = new StandinDataContainer();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            NamespacedKey key = NamespacedKey.fromString(String.valueOf(e.getKey()));
            if (key == null || !(e.getValue() instanceof Map<?, ?> entry)) {
                continue;
            }
            Object raw = entry.get("value");
            String type = String.valueOf(entry.get("type"));
            Object value = switch (type) {
                case "BYTE" -> ((Number) raw).byteValue();
                case "INTEGER" -> ((Number) raw).intValue();
                default -> String.valueOf(raw);
            };
            container.values.put(key, value);
        }
        return container;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinDataContainer other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
