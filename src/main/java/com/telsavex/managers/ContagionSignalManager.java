package com.telsavex.managers;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Holds the one active Contagion Signal: where it stands, who placed it and for which role.
 */
public class ContagionSignalManager {

    private static final MiniMessage miniMessage = MiniMessage.miniMessage();
    private Location signalLocation;
    private Player placer;
    private String role;

    /**
     * No method here clears the signal, so once one is placed this stays true.
     */
    public boolean isSignalActive() {
        return signalLocation != null;
    }

    /**
     * Placing again replaces the previous signal; only one location, placer and role are held.
     */
    public void placeSignal(Player player, Location location, String role) {
        this.signalLocation = location;
        this.placer = player;
        this.role = role;
        // The broadcast shows block coordinates, which are rounded down from the exact location.
        Bukkit.broadcast(miniMessage.deserialize("<dark_red>" + player.getName() + " <red>placed a Contagion Signal <gray>(" + role + ") <red>at <yellow>"
                + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ()));
    }
}
