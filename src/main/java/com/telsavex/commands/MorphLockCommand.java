/*
 * Handles two commands, lock and unlock, that pin or release the morph stored in a player's Wand
 * of Illusion. All state lives in the wand weapon object reached through the plugin. Locking picks
 * a use count from the stored mob's name: 15 for a set of large bosses, 3 for a set of common mobs
 * and 5 for anything else.
 */
package com.telsavex.commands;

import com.telsavex.TelsaVex;

import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MorphLockCommand implements CommandExecutor {
    
    private final TelsaVex plugin;
    /**
     * Mob names are compared as exact, case-sensitive strings against the value the wand stores.
     */
    private static final Set<String> longLockMobs = Set.of(
        "WARDEN", "ENDER_DRAGON", "WITHER", "ELDER_GUARDIAN", "RAVAGER"
    );
    private static final Set<String> shortLockMobs = Set.of(
        "ZOMBIE", "SKELETON", "SPIDER", "CREEPER", "BEE", "PHANTOM"
    );
    
    public MorphLockCommand(TelsaVex plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
        
        Player player = (Player) sender;
        // One executor serves both commands and tells them apart by the registered command name
        // rather than the typed label; any other name does nothing and still returns true.
        String commandName = command.getName().toLowerCase();
        
        if (commandName.equals("lock")) {
            return lockMorph(player);
        } else if (commandName.equals("unlock")) {
            return unlockMorph(player);
        }
        
        return true;
    }
    
    /**
     * Lock the stored morph so it doesn't change when capturing new mobs
     */
    private boolean lockMorph(Player player) {
        // A lock needs something to pin, so a wand with no stored morph is refused first.
        if (!plugin.getWandOfIllusionWeapon().hasStoredMorph(player)) {
            player.sendMessage(ChatColor.RED + "You don't have a morph stored in your wand!");
            return true;
        }
        
        // An existing lock is kept as it is; its remaining uses are shown rather than reset.
        if (plugin.getWandOfIllusionWeapon().isMorphLocked(player)) {
            int remainingUses = plugin.getWandOfIllusionWeapon().getRemainingLockUses(player);
            player.sendMessage(ChatColor.YELLOW + "Your morph is already locked! " + remainingUses + " uses remaining.");
            return true;
        }
        
        String storedMob = plugin.getWandOfIllusionWeapon().getStoredMob(player);
        int uses;
        // For example, a stored WARDEN gets 15 uses, a ZOMBIE 3 and a COW 5.
        if (longLockMobs.contains(storedMob)) {
            uses = 15;
        } else if (shortLockMobs.contains(storedMob)) {
            uses = 3;
        } else {
            uses = 5;
        }
        
        plugin.getWandOfIllusionWeapon().lockMorph(player, uses);
        player.sendMessage(ChatColor.GREEN + "Morph locked for " + uses + " uses! Your stored mob won't change until you use it " + uses + " times or /unlock.");
        return true;
    }
    
    /**
     * Unlock the stored morph so it can be changed again
     */
    private boolean unlockMorph(Player player) {
        // Only a locked morph can be unlocked; otherwise the wand is left untouched.
        if (!plugin.getWandOfIllusionWeapon().isMorphLocked(player)) {
            player.sendMessage(ChatColor.RED + "Your morph is not locked!");
            return true;
        }
        
        plugin.getWandOfIllusionWeapon().unlockMorph(player);
        player.sendMessage(ChatColor.GREEN + "Morph unlocked! You can now capture new mobs.");
        return true;
    }
}
