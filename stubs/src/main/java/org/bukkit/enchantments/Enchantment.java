// Stand-in for Paper's org.bukkit.enchantments.Enchantment: an enum of the enchantments the plugin names.
package org.bukkit.enchantments;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/**
 * An enum only in this stub; Paper's Enchantment is not.
 */
public enum Enchantment {
    AQUA_AFFINITY,
    DEPTH_STRIDER,
    EFFICIENCY,
    FEATHER_FALLING,
    FIRE_ASPECT,
    FLAME,
    INFINITY,
    LOOTING,
    MENDING,
    POWER,
    PROTECTION,
    PUNCH,
    RESPIRATION,
    SHARPNESS,
    SWEEPING_EDGE,
    UNBREAKING,
    WIND_BURST;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    public NamespacedKey getKey() {
        return key;
    }
}
