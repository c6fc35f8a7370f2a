package com.telsavex.vampire;

import org.bukkit.entity.Player;

/**
 * Faction roles, read from the scoreboard tags vampire, vampire_king, pale and pale_king,
 * and whether the pale system has been switched on.
 */
public class VampireManager {

    /**
     * Held only in memory, so it is false again after a restart; no method here switches it off.
     */
    private boolean paleActivated = false;

    /**
     * A vampire king counts as a vampire too.
     */
    public static boolean isVampire(Player player) {
        return player.getScoreboardTags().contains("vampire") || isVampireKing(player);
    }

    public static boolean isVampireKing(Player player) {
        return player.getScoreboardTags().contains("vampire_king");
    }

    /**
     * A pale king counts as pale too.
     */
    public static boolean isPale(Player player) {
        return player.getScoreboardTags().contains("pale") || isPaleKing(player);
    }

    public static boolean isPaleKing(Player player) {
        return player.getScoreboardTags().contains("pale_king");
    }

    /**
     * Adds the tag only, leaving any existing pale or vampire tags in place.
     */
    public void setPaleKing(Player player) {
        player.addScoreboardTag("pale_king");
    }

    public boolean isPaleActivated() {
        return paleActivated;
    }

    public void activatePaleSystem() {
        paleActivated = true;
    }
}
