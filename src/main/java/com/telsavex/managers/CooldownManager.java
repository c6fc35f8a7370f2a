package com.telsavex.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Keeps every ability cooldown per player and key, in milliseconds.
 */
public class CooldownManager {

    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();

    /** Starts a cooldown of the given length; 0 clears it. */
    public void setCooldown(Player player, String key, long millis) {
        // The per-player map is created even when only clearing.
        Map<String, Long> playerCooldowns = cooldowns.computeIfAbsent(player.getUniqueId(), id -> new HashMap<>());
        // Negative lengths clear the cooldown as well as 0.
        if (millis <= 0) {
            playerCooldowns.remove(key);
        } else {
            // Stores the expiry time, not the length. For example, 3000 ms set at time T expires
            // at T+3000.
            playerCooldowns.put(key, System.currentTimeMillis() + millis);
        }
    }

    public boolean isOnCooldown(Player player, String key) {
        return getRemainingCooldown(player, key) > 0;
    }

    /** Milliseconds left, or 0 when the ability is ready. */
    public long getRemainingCooldown(Player player, String key) {
        Map<String, Long> playerCooldowns = cooldowns.get(player.getUniqueId());
        if (playerCooldowns == null || !playerCooldowns.containsKey(key)) return 0;
        // Expired entries stay in the map; the max turns their negative remainder into 0.
        return Math.max(0, playerCooldowns.get(key) - System.currentTimeMillis());
    }

    /** Time left as seconds with one decimal, e.g. "4.5s". */
    public String getRemainingCooldownFormatted(Player player, String key) {
        // Locale.ROOT keeps the decimal point a dot; for example, 4549 ms gives "4.5s".
        return String.format(java.util.Locale.ROOT, "%.1fs", getRemainingCooldown(player, key) / 1000.0);
    }
}
