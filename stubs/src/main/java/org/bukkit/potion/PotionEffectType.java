// Stand-in for Paper's org.bukkit.potion.PotionEffectType: the effects the plugin applies.
package org.bukkit.potion;

public enum PotionEffectType {
    BLINDNESS, DARKNESS, GLOWING, INVISIBILITY, MINING_FATIGUE, NAUSEA, REGENERATION, RESISTANCE, SLOWNESS, SPEED,
    STRENGTH, WITHER
}
