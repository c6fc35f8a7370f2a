/*
 * Serves two operator-only commands through one executor and tells them apart by the command's
 * registered name, not the typed label. shutdowntest closes the test world, optionally for a
 * number of minutes, and starttest reopens it. Both pass the state change to the test world
 * manager.
 */
package com.telsavex.testworld;

import com.telsavex.TelsaVex;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class TestWorldAdminCommand implements CommandExecutor {
    private final TelsaVex plugin;

    public TestWorldAdminCommand(TelsaVex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check for op
        if (!sender.isOp()) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        String cmdName = command.getName().toLowerCase();

        if (cmdName.equals("shutdowntest")) {
            // When no duration is given, 0 is passed. The reply treats any value of zero or below
            // as indefinite, so "/shutdowntest -5" passes -5 and reports an indefinite shutdown.
            int minutes = 0; // infinite by default

            if (args.length > 0) {
                try {
                    // Only the first argument is read. Non-numeric text such as "ten", or a number
                    // too large for an int, throws NumberFormatException and is rejected with the
                    // usage hint.
                    minutes = Integer.parseInt(args[0]);
                } catch (NumberFormatException e) {
                    sender.sendMessage(ChatColor.RED + "Invalid duration. Usage: /shutdowntest [minutes]");
                    return true;
                }
            }

            plugin.getTestWorldManager().shutdownTestWorld(minutes);

            if (minutes > 0) {
                sender.sendMessage(ChatColor.GREEN + "Test world has been shut down for " + minutes + " minutes.");
            } else {
                sender.sendMessage(ChatColor.GREEN + "Test world has been shut down indefinitely. Use /starttest to reopen.");
            }
            return true;
        }

        if (cmdName.equals("starttest")) {
            // Reopening requires the world to be shut down; otherwise the sender is told it is
            // already open and nothing is called.
            if (!plugin.getTestWorldManager().isTestWorldShutdown()) {
                sender.sendMessage(ChatColor.YELLOW + "The test world is already open.");
                return true;
            }

            plugin.getTestWorldManager().startTestWorld();
            sender.sendMessage(ChatColor.GREEN + "Test world has been reopened!");
            return true;
        }

        // Returning false for any other command name makes Bukkit send that command's usage
        // message.
        return false;
    }
}
