/*
 * Handles the /telsavex command and its tab suggestions. onCommand picks a branch from the first
 * argument. Most branches only send fixed, color-coded chat lines to the sender; reload asks the
 * plugin to reread its configuration. The plugin reference from the constructor is used only for
 * that reload.
 */
package com.telsavex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Implements both Bukkit interfaces, so one instance can serve as the command's executor and its
 * tab completer.
 */
public class MainCommand implements CommandExecutor, TabCompleter {

    private final TelsaVex plugin;

    public MainCommand(TelsaVex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /telsavex shows the help list instead of an error, so it behaves like /telsavex
        // help.
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        // Lowercasing means RELOAD, Reload and reload all match, and every branch ignores
        // arguments after the first.
        switch (args[0].toLowerCase()) {
            case "reload":
                // Values read later through getConfig pick up the reloaded file, for example the
                // altar rotation speed that AltarManager reads every tick.
                plugin.reloadConfig();
                sender.sendMessage(ChatColor.GREEN + "[TelsaVex] Configuration reloaded!");
                break;
            case "help":
                showHelp(sender);
                break;
            case "weapons":
                showWeapons(sender);
                break;
            case "armor":
                showArmor(sender);
                break;
            case "items":
                showItems(sender);
                break;
            // Any other first argument, including a misspelt one, ends up here.
            default:
                sender.sendMessage(ChatColor.RED + "Unknown subcommand. Use /telsavex help");
                break;
        }
        // Every path returns true, including unknown subcommands, so Bukkit never adds the
        // command's usage text on top of these messages.
        return true;
    }

    /**
     * These lines are static text; the /bingo and /hotpotato lines only advertise those commands
     * and do not route through this class.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== TelsaVex Commands ===");
        sender.sendMessage(ChatColor.YELLOW + "/telsavex reload" + ChatColor.GRAY + " - Reload configuration");
        sender.sendMessage(ChatColor.YELLOW + "/telsavex weapons" + ChatColor.GRAY + " - List all weapons");
        sender.sendMessage(ChatColor.YELLOW + "/telsavex armor" + ChatColor.GRAY + " - List all armor");
        sender.sendMessage(ChatColor.YELLOW + "/telsavex items" + ChatColor.GRAY + " - List all items");
        sender.sendMessage(ChatColor.YELLOW + "/bingo <start|stop|status>" + ChatColor.GRAY + " - Bingo event");
        sender.sendMessage(ChatColor.YELLOW + "/hotpotato <start|stop|status>" + ChatColor.GRAY + " - Hot Potato event");
    }

    private void showWeapons(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== TelsaVex Weapons ===");
        sender.sendMessage(ChatColor.DARK_RED + "/bloodlust" + ChatColor.GRAY + " - Bloodlust (grows with kills)");
        sender.sendMessage(ChatColor.WHITE + "/boneblade" + ChatColor.GRAY + " - Bone Blade (bone cage ability)");
        sender.sendMessage(ChatColor.GOLD + "/vulcanscrossbow" + ChatColor.GRAY + " - Vulcan's Crossbow (explosive arrows)");
        sender.sendMessage(ChatColor.GOLD + "/hyperion" + ChatColor.GRAY + " - Hyperion (divine powers)");
        sender.sendMessage(ChatColor.AQUA + "/frostscythe" + ChatColor.GRAY + " - Frost Scythe (ice projectile)");
        sender.sendMessage(ChatColor.DARK_RED + "/nightpiercer" + ChatColor.GRAY + " - Nightpiercer (vampire blade)");
        sender.sendMessage(ChatColor.GREEN + "/windweaver" + ChatColor.GRAY + " - Windweaver (wind powers)");
        sender.sendMessage(ChatColor.DARK_GRAY + "/witherbone" + ChatColor.GRAY + " - Witherbone (wither abilities)");
        sender.sendMessage(ChatColor.GOLD + "/crazyslots" + ChatColor.GRAY + " - Crazy Slots (random effects)");
        sender.sendMessage(ChatColor.LIGHT_PURPLE + "/wandofillusion" + ChatColor.GRAY + " - Wand of Illusion (illusion magic)");
    }

    private void showArmor(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== TelsaVex Armor ===");
        sender.sendMessage(ChatColor.GOLD + "/copperhelmet" + ChatColor.GRAY + " - Copper Helmet (water breathing)");
        sender.sendMessage(ChatColor.GOLD + "/copperchestplate" + ChatColor.GRAY + " - Copper Chestplate (lightning strikes)");
        sender.sendMessage(ChatColor.GOLD + "/copperleggings" + ChatColor.GRAY + " - Copper Leggings (mace strikes)");
        sender.sendMessage(ChatColor.GOLD + "/copperboots" + ChatColor.GRAY + " - Copper Boots (speed + fire res)");
    }

    private void showItems(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== TelsaVex Items ===");
        sender.sendMessage(ChatColor.GOLD + "/copperpickaxe" + ChatColor.GRAY + " - Copper Pickaxe");
        sender.sendMessage(ChatColor.DARK_AQUA + "/wardenheart" + ChatColor.GRAY + " - Warden Heart");
    }

    /**
     * Suggestions exist only for the first argument. All five names come back whatever has been
     * typed so far, and later positions get an empty list rather than null.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            return Arrays.asList("reload", "help", "weapons", "armor", "items");
        }
        return new ArrayList<>();
    }
}
