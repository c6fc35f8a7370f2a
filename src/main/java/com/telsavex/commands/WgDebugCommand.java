/*
 * Prints WorldGuard diagnostics: whether the plugin is present and enabled, then the state the
 * static WorldGuardHook reports. For a player it adds the PVP and BUILD states and the build check
 * at their current location. The console gets only the global lines and the legend.
 */
package com.telsavex.commands;

import altar.crafting.WorldGuardHook;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Reports the state of the WorldGuard hook and what it sees at the player's position. */
public class WgDebugCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // getPlugin returns null when WorldGuard is not installed, which splits "loaded" from
        // "enabled" below.
        Plugin wgPlugin = Bukkit.getPluginManager().getPlugin("WorldGuard");
        sender.sendMessage("§7§l===== WorldGuard Hook =====");
        sender.sendMessage("§7Plugin loaded: §f" + (wgPlugin != null));
        sender.sendMessage("§7Plugin enabled: §f" + (wgPlugin != null && wgPlugin.isEnabled()));
        sender.sendMessage("§7Hook initialized: §f" + WorldGuardHook.isInitAttempted());
        sender.sendMessage("§7Hook enabled: §f" + WorldGuardHook.isAvailable());
        sender.sendMessage("§7Init error: §f" + WorldGuardHook.getStatus());
        // Location checks need a Player, so other senders skip straight to the legend.
        if (sender instanceof Player p) {
            sender.sendMessage("§7At your location:");
            sender.sendMessage("§7  PVP state: §f" + WorldGuardHook.describePvp(p));
            sender.sendMessage("§7  BUILD state: §f" + WorldGuardHook.describeBuild(p));
            sender.sendMessage("§7  canBuild: §f" + WorldGuardHook.isBuildAllowed(p, p.getLocation()));
        }
        // The legend reads the DEFAULT, ALLOW and DENY values shown in the state lines above.
        sender.sendMessage("§8(DEFAULT = no override, ALLOW = allowed, DENY = blocked)");
        return true;
    }
}
