package com.telsavex.managers;

import org.bukkit.entity.Player;

/**
 * Answers whether a player may be hit by weapon abilities: dead or invulnerable players are immune.
 */
public class AbilityImmunityManager {

    /**
     * canBeTargeted and isVulnerable both return this, so changing it changes all three.
     */
    public boolean canBeAffected(Player player) {
        return !player.isDead() && !player.isInvulnerable();
    }

    public boolean canBeTargeted(Player player) {
        return canBeAffected(player);
    }

    public boolean isVulnerable(Player player) {
        return canBeAffected(player);
    }
}
