// Stand-in for Paper's org.bukkit.NamespacedKey: a "namespace:key" pair with value equality.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {

    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    /**
     * Only null or empty parts are rejected here; Bukkit also throws for characters outside its
     * allowed set, such as uppercase letters.
     */
    public NamespacedKey(String namespace, String key) {
        if (namespace == null || namespace.isEmpty() || key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    // The plugin's name, lowercased, is the namespace.
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    // "ns:key" or "key" (namespace minecraft); null when the text is not a key.
    public static NamespacedKey fromString(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        int colon = text.indexOf(':');
        if (colon < 0) {
            return minecraft(text);
        }
        String ns = colon == 0 ? MINECRAFT : text.substring(0, colon);
        String k = text.substring(colon + 1);
        if (k.isEmpty() || k.indexOf(':') >= 0) {
            return null;
        }
        return new NamespacedKey(ns, k);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
