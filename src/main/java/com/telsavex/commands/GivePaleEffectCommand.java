/*
 * Admin command that applies the Pale effect from PaleCrossbowWeapon to a named online player,
 * declining when the target already has it, and completes online player names.
 */
package com.telsavex.commands;

import com.telsavex.TelsaVex;
import com.telsavex.weapons.PaleCrossbowWeapon;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Admin command to give Pale effect to a player
 */
public class GivePaleEffectCommand implements CommandExecutor, TabCompleter {
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final TelsaVex plugin;
    
    public GivePaleEffectCommand(TelsaVex plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Either the telsavex.admin permission or operator status is enough to pass.
        if (!sender.hasPermission("telsavex.admin") && !sender.isOp()) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /givepaleeffect <player>");
            return true;
        }
        
        // Bukkit.getPlayer only finds players who are online, so offline names fall into the
        // not-found branch.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player not found: " + args[0]);
            return true;
        }
        
        // The check comes first, so the effect is not applied a second time and the sender is told
        // instead.
        if (PaleCrossbowWeapon.hasPaleEffect(target)) {
            sender.sendMessage(ChatColor.YELLOW + target.getName() + " already has the Pale effect.");
            return true;
        }
        
        PaleCrossbowWeapon.applyPaleEffect(target);
        sender.sendMessage(ChatColor.DARK_GRAY + "Applied Pale effect to " + target.getName());
        // The sender and the target get separate messages: the sender's uses legacy colour codes,
        // the target's uses MiniMessage.
        target.sendMessage(miniMessage.deserialize("<dark_gray>You feel something cold seeping into your soul..."));
        
        return true;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Only the first argument gets suggestions. Matching ignores case on both sides, so "st"
        // offers a player named Steve, and an empty argument lists everyone online.
        if (args.length == 1) {
            // Suggest online player names
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
        }
        
        return completions;
    }
}
