/*
 * Sends a player into the test world by handing them to the test world manager's enterTestWorld,
 * while non-player senders only get a message.
 */
package com.telsavex.testworld;

import com.telsavex.TelsaVex;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TestWorldCommand implements CommandExecutor {
    private final TelsaVex plugin;

    public TestWorldCommand(TelsaVex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;
        // No shutdown or current-world check is made here; the call runs for every player sender.
        plugin.getTestWorldManager().enterTestWorld(player);

        return true;
    }
}
