/*
 * Lets a sender start, stop or query the single Deathmatch session passed in at construction, and
 * offers tab completion for those three subcommands. Every branch reports back in
 * MiniMessage-formatted chat and returns true, so the server never prints the command's usage text
 * itself.
 */
package com.telsavex.commands;

import com.telsavex.sessions.Deathmatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class DeathmatchCommand implements CommandExecutor, TabCompleter {
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final Deathmatch deathmatch;

    public DeathmatchCommand(Deathmatch deathmatch) {
        this.deathmatch = deathmatch;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /deathmatch only prints usage and changes nothing.
        if (args.length == 0) {
            sender.sendMessage(miniMessage.deserialize("<gold>Usage: /deathmatch <start|stop|status>"));
            return true;
        }
        // The subcommand is lower-cased first, so START and Start behave as start.
        switch (args[0].toLowerCase()) {
            case "start":
                // Starting needs a player because the session starts in that player's current
                // world; console senders get an error. The running check comes first, so start is
                // never called on a session that is already live.
                if (sender instanceof Player player) {
                    if (deathmatch.isRunning()) {
                        sender.sendMessage(miniMessage.deserialize("<red>Deathmatch is already running!"));
                        return true;
                    }
                    deathmatch.start(player.getWorld());
                    sender.sendMessage(miniMessage.deserialize("<green>Deathmatch started!"));
                } else {
                    sender.sendMessage(miniMessage.deserialize("<red>Must be a player to start deathmatch."));
                }
                break;
            // Stop and status work from any sender, console included.
            case "stop":
                if (!deathmatch.isRunning()) {
                    sender.sendMessage(miniMessage.deserialize("<red>No deathmatch is running."));
                    return true;
                }
                deathmatch.stop();
                sender.sendMessage(miniMessage.deserialize("<red>Deathmatch stopped!"));
                break;
            case "status":
                if (deathmatch.isRunning()) {
                    sender.sendMessage(miniMessage.deserialize("<yellow>Deathmatch is running!"));
                } else {
                    sender.sendMessage(miniMessage.deserialize("<gray>No deathmatch is running."));
                }
                break;
            default:
                sender.sendMessage(miniMessage.deserialize("<red>Unknown subcommand."));
                break;
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>(Arrays.asList("start", "stop", "status"));
            // Keeps the options that begin with the typed text, ignoring case: an empty argument
            // or "st" keeps all three, while "sto" keeps only stop.
            options.removeIf(opt -> !opt.startsWith(args[0].toLowerCase()));
            return options;
        }
        // No suggestions are offered past the first argument.
        return List.of();
    }
}
