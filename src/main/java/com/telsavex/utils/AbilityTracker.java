package com.telsavex.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Records when each player last leapt and last used an ability.
 */
public final class AbilityTracker {

    /**
     * The static maps are shared by every caller. Each player has one entry that is overwritten
     * and never removed.
     */
    private static final Map<UUID, Long> lastLeap = new HashMap<>();
    private static final Map<UUID, Long> lastAbilityUse = new HashMap<>();

    private AbilityTracker() {
    }

    public static void recordLeap(Player player) {
        lastLeap.put(player.getUniqueId(), System.currentTimeMillis());
    }

    public static void recordAbilityUse(Player player) {
        lastAbilityUse.put(player.getUniqueId(), System.currentTimeMillis());
    }
}
