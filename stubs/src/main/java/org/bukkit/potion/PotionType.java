// Stand-in for Paper's org.bukkit.potion.PotionType: the base potion types the plugin names.
package org.bukkit.potion;

public enum PotionType {
    WATER,
    LONG_FIRE_RESISTANCE,
    LONG_STRENGTH,
    STRONG_HEALING,
    STRONG_SWIFTNESS,
    STRONG_TURTLE_MASTER
}
