/*
 * Handles three commands in one executor, chosen by the registered command name: trust adds a
 * trust link, untrust removes one, and trustlist lists the sender's links. A trust with no
 * arguments also lists. The links live in the plugin's trust manager, keyed by the sender and the
 * target; this class only checks them, changes them and reports back. Targets are looked up by
 * name among online players, and tab completion offers online names for the first argument only.
 */
package com.telsavex.commands;

import com.telsavex.TelsaVex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TrustCommand implements CommandExecutor, TabCompleter {

    private final TelsaVex plugin;
    /**
     * One shared parser turns the MiniMessage tags in each reply string into a component.
     */
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();

    public TrustCommand(TelsaVex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        // Branching on the registered name rather than the typed label sends aliases down the same
        // branch.
        String cmdName = command.getName().toLowerCase();

        if (cmdName.equals("trust")) {
            if (args.length == 0) {
                // Show trusted players
                listTrusted(player);
                return true;
            }

            // Only online players resolve here, so naming an offline player gives the not-found
            // reply even if they are already trusted.
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                player.sendMessage(miniMessage.deserialize("<red>Player not found: " + args[0]));
                return true;
            }

            // This check comes before the trust lookup, so a player can never add themselves.
            if (target.equals(player)) {
                player.sendMessage(miniMessage.deserialize("<red>You cannot trust yourself!"));
                return true;
            }

            // A repeat trust stops here, so the target is not told a second time.
            if (plugin.getTrustManager().isTrusted(player, target)) {
                player.sendMessage(miniMessage.deserialize("<yellow>" + target.getName() + " <red>is already trusted!"));
                return true;
            }

            plugin.getTrustManager().addTrust(player, target);
            player.sendMessage(miniMessage.deserialize("<green>You now trust <yellow>" + target.getName() + "<green>! Your weapon abilities won't hit them."));
            target.sendMessage(miniMessage.deserialize("<green>" + player.getName() + " <yellow>now trusts you! Their weapon abilities won't hit you."));

        } else if (cmdName.equals("untrust")) {
            if (args.length == 0) {
                player.sendMessage(miniMessage.deserialize("<red>Usage: /untrust <player>"));
                return true;
            }

            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                player.sendMessage(miniMessage.deserialize("<red>Player not found: " + args[0]));
                return true;
            }

            // An untrust of someone not trusted exits before removeTrust, and neither side gets a
            // message.
            if (!plugin.getTrustManager().isTrusted(player, target)) {
                player.sendMessage(miniMessage.deserialize("<yellow>" + target.getName() + " <red>is not trusted!"));
                return true;
            }

            plugin.getTrustManager().removeTrust(player, target);
            player.sendMessage(miniMessage.deserialize("<red>You no longer trust <yellow>" + target.getName() + "<red>. Your weapon abilities can now hit them."));
            target.sendMessage(miniMessage.deserialize("<red>" + player.getName() + " <yellow>no longer trusts you."));

        } else if (cmdName.equals("trustlist")) {
            // Any other command name routed here falls through and returns true with no reply.
            listTrusted(player);
        }

        return true;
    }

    private void listTrusted(Player player) {
        Set<UUID> trusted = plugin.getTrustManager().getTrustedPlayers(player);

        if (trusted.isEmpty()) {
            player.sendMessage(miniMessage.deserialize("<gray>You don't trust anyone. Use <yellow>/trust <player><gray> to add someone."));
            return;
        }

        player.sendMessage(miniMessage.deserialize("<gold><bold>===== Trusted Players =====</bold></gold>"));
        for (UUID uuid : trusted) {
            Player trustedPlayer = Bukkit.getPlayer(uuid);
            // An offline UUID is named through getOfflinePlayer; for a player the server has never
            // seen, getName returns null and the line shows null.
            String name = trustedPlayer != null ? trustedPlayer.getName() : Bukkit.getOfflinePlayer(uuid).getName();
            String status = trustedPlayer != null ? "<green>(online)" : "<gray>(offline)";
            player.sendMessage(miniMessage.deserialize("<yellow>- " + name + " " + status));
        }
        player.sendMessage(miniMessage.deserialize("<gray>Use <red>/untrust <player><gray> to remove someone."));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument gets suggestions.
        if (args.length == 1) {
            // Matching ignores case, so "st" offers "Steve".
            String prefix = args[0].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(prefix))
                .collect(Collectors.toList());
        }
        // An empty list, unlike null, stops Bukkit from falling back to its own player-name
        // completion.
        return new ArrayList<>();
    }
}
