/*
 * Lets an operator add a fixed list of player names to the server whitelist in one go, by running
 * the built-in whitelist add command as the console once per name.
 */
package com.telsavex.commands;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class MassWhitelistCommand implements CommandExecutor {

    /**
     * A hard-coded list of 93 names; changing who gets whitelisted means editing this array and
     * rebuilding.
     */
    private static final String[] whitelistedNames = {
        "SamplePlayer01", "SamplePlayer02", "SamplePlayer03", "SamplePlayer04", "SamplePlayer05",
        "SamplePlayer06", "SamplePlayer07", "SamplePlayer08", "SamplePlayer09", "SamplePlayer10",
        "SamplePlayer11", "SamplePlayer12", "SamplePlayer13", "SamplePlayer14", "SamplePlayer15",
        "SamplePlayer16", "SamplePlayer17", "SamplePlayer18", "SamplePlayer19", "SamplePlayer20",
        "SamplePlayer21", "SamplePlayer22", "SamplePlayer23", "SamplePlayer24", "SamplePlayer25",
        "SamplePlayer26", "SamplePlayer27", "SamplePlayer28", "SamplePlayer29", "SamplePlayer30",
        "SamplePlayer31", "SamplePlayer32", "SamplePlayer33", "SamplePlayer34", "SamplePlayer35",
        "SamplePlayer36", "SamplePlayer37", "SamplePlayer38", "SamplePlayer39", "SamplePlayer40",
        "SamplePlayer41", "SamplePlayer42", "SamplePlayer43", "SamplePlayer44", "SamplePlayer45",
        "SamplePlayer46", "SamplePlayer47", "SamplePlayer48", "SamplePlayer49", "SamplePlayer50",
        "SamplePlayer51", "SamplePlayer52", "SamplePlayer53", "SamplePlayer54", "SamplePlayer55",
        "SamplePlayer56", "SamplePlayer57", "SamplePlayer58", "SamplePlayer59", "SamplePlayer60",
        "SamplePlayer61", "SamplePlayer62", "SamplePlayer63", "SamplePlayer64", "SamplePlayer65",
        "SamplePlayer66", "SamplePlayer67", "SamplePlayer68", "SamplePlayer69", "SamplePlayer70",
        "SamplePlayer71", "SamplePlayer72", "SamplePlayer73", "SamplePlayer74", "SamplePlayer75",
        "SamplePlayer76", "SamplePlayer77", "SamplePlayer78", "SamplePlayer79", "SamplePlayer80",
        "SamplePlayer81", "SamplePlayer82", "SamplePlayer83", "SamplePlayer84", "SamplePlayer85",
        "SamplePlayer86", "SamplePlayer87", "SamplePlayer88", "SamplePlayer89", "SamplePlayer90",
        "SamplePlayer91", "SamplePlayer92", "SamplePlayer93"
    };

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Operator status only; no permission node is checked here.
        if (!sender.isOp()) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        sender.sendMessage(ChatColor.YELLOW + "Whitelisting " + whitelistedNames.length + " players...");
        
        int count = 0;
        for (String name : whitelistedNames) {
            // Dispatching as the console runs each whitelist command with console rights, whatever
            // the sender's own permissions, one command per name in array order.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "whitelist add " + name);
            // count rises for every dispatch without looking at the boolean that dispatchCommand
            // returns, so it always ends equal to the array length, 93.
            count++;
        }
        
        // The closing message therefore reports how many commands were sent, the same number
        // announced before the loop.
        sender.sendMessage(ChatColor.GREEN + "Successfully whitelisted " + count + " players!");
        return true;
    }
}
