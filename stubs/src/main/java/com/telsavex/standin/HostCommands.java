// Stand-in server: the host's own commands (/give, /tp, /time, /tag, /whitelist, /summon, /op).
package com.telsavex.standin;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class HostCommands {
    private static final Set<String> NAMES = Set.of("give", "tp", "time", "tag", "whitelist", "summon", "op");

    private final StandinServer server;

    HostCommands(StandinServer server) {
        this.server = server;
    }

    boolean handles(String label) {
        return NAMES.contains(label);
    }

    void run(CommandSender sender, String label, String[] args) {
        try {
            switch (label) {
                case "give" -> give(sender, args);
                case "tp" -> teleport(sender, args);
                case "time" -> time(sender, args);
                case "tag" -> tag(sender, args);
                case "whitelist" -> whitelist(sender, args);
                case "summon" -> summon(sender, args);
                case "op" -> op(sender, args);
                default -> sender.sendMessage(StandinServer.UNKNOWN_COMMAND);
            }
        } catch (NumberFormatException e) {
            sender.sendMessage("Invalid number: " + e.getMessage());
        }
    }

    // /give <player> <material> [amount] [name...]: the rest of the line names the items
    private void give(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("Usage: /give <player> <material> [amount] [name...]");
            return;
        }
        StandinPlayer target = server.getOnline(args[0]);
        if (target == null) {
            sender.sendMessage("No player was found");
            return;
        }
        Material material = Material.matchMaterial(args[1]);
        if (material == null) {
            sender.sendMessage("Unknown item '" + args[1] + "'");
            return;
        }
        int amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        ItemStack item = new ItemStack(material, amount);
        if (args.length > 3) {
            ItemMeta meta = item.getItemMeta();
            // Unlike vanilla /give, words after the amount become the item's display name.
            meta.setDisplayName(String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
            item.setItemMeta(meta);
        }
        target.getInventory().addItem(item);
        sender.sendMessage("Gave " + amount + " [" + material.name() + "] to " + target.getName());
    }

    // /tp <x> <y> <z> [yaw] [pitch]: moves the sender
    private void teleport(CommandSender sender, String[] args) {
        if (!(sender instanceof Entity entity)) {
            sender.sendMessage("Only a player can be teleported with /tp <x> <y> <z>");
            return;
        }
        if (args.length < 3) {
            sender.sendMessage("Usage: /tp <x> <y> <z> [yaw] [pitch]");
            return;
        }
        Location here = entity.getLocation();
        float yaw = args.length > 3 ? Float.parseFloat(args[3]) : here.getYaw();
        float pitch = args.length > 4 ? Float.parseFloat(args[4]) : here.getPitch();
        // Unlike vanilla /tp, no target can be named: a player name first is parsed as a number
        // and fails.
        Location to = new Location(here.getWorld(), Double.parseDouble(args[0]), Double.parseDouble(args[1]),
                Double.parseDouble(args[2]), yaw, pitch);
        entity.teleport(to);
        sender.sendMessage("Teleported " + sender.getName() + " to " + to.getX() + ", " + to.getY() + ", " + to.getZ());
    }

    // /time set <ticks>: every world
    private void time(CommandSender sender, String[] args) {
        if (args.length < 2 || !args[0].equalsIgnoreCase("set")) {
            sender.sendMessage("Usage: /time set <ticks>");
            return;
        }
        // Only numbers are read; vanilla's day, night, noon and midnight end in "Invalid number"
        // here.
        long time = Long.parseLong(args[1]);
        for (World world : server.getWorlds()) {
            world.setTime(time);
        }
        sender.sendMessage("Set the time to " + time);
    }

    // /tag <player> add|remove <tag>
    private void tag(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("Usage: /tag <player> add|remove <tag>");
            return;
        }
        StandinPlayer target = server.getOnline(args[0]);
        if (target == null) {
            sender.sendMessage("No player was found");
            return;
        }
        if (args[1].equalsIgnoreCase("add")) {
            target.addScoreboardTag(args[2]);
            sender.sendMessage("Added tag '" + args[2] + "' to " + target.getName());
        } else if (args[1].equalsIgnoreCase("remove")) {
            target.removeScoreboardTag(args[2]);
            sender.sendMessage("Removed tag '" + args[2] + "' from " + target.getName());
        } else {
            sender.sendMessage("Usage: /tag <player> add|remove <tag>");
        }
    }

    // /whitelist add <name>
    private void whitelist(CommandSender sender, String[] args) {
        if (args.length < 2 || !args[0].equalsIgnoreCase("add")) {
            sender.sendMessage("Usage: /whitelist add <name>");
            return;
        }
        if (server.getWhitelist().add(args[1])) {
            sender.sendMessage("Added " + args[1] + " to the whitelist");
        } else {
            sender.sendMessage("Player is already whitelisted");
        }
    }

    // /summon <entitytype>: at the sender (the default world's spawn for the console)
    private void summon(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage("Usage: /summon <entitytype>");
            return;
        }
        EntityType type;
        try {
            type = EntityType.valueOf(args[0].toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            sender.sendMessage("Unknown entity type '" + args[0] + "'");
            return;
        }
        // Vanilla /summon also takes a position; extra arguments are ignored here and the entity
        // appears at the sender.
        Location at = sender instanceof Entity entity ? entity.getLocation()
                : server.getDefaultWorld().getSpawnLocation();
        Entity spawned = at.getWorld().spawnEntity(at, type);
        sender.sendMessage("Summoned new " + spawned.getType().name());
    }

    // /op <player>
    private void op(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage("Usage: /op <player>");
            return;
        }
        StandinPlayer target = server.getOnline(args[0]);
        if (target == null) {
            sender.sendMessage("No player was found");
            return;
        }
        target.setOp(true);
        sender.sendMessage("Made " + target.getName() + " a server operator");
    }
}
