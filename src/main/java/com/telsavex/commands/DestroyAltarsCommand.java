/*
 * Removes altar pieces for a player who is an operator, in one of three scopes: a cube around the
 * player, every loaded chunk and entity of the player's world, or the same across all server
 * worlds. Each scope runs the same matching. Armor stands, dropped items, item displays and text
 * displays are judged by custom name or scoreboard tag, and structure blocks are turned to air.
 * Every removal bumps a field of a fresh AltarCounts, which sendReport then prints as five lines
 * and a total.
 */
package com.telsavex.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;

public class DestroyAltarsCommand implements CommandExecutor, TabCompleter {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only a player can run this, since the radius scope needs the sender's location and the
        // all scope the sender's world.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            return true;
        }

        // Only operators may use this command
        if (!player.isOp()) {
            player.sendMessage(ChatColor.RED + "You must be an operator to use this command.");
            return true;
        }

        // Check for "all" or "allworlds" flag
        if (args.length > 0) {
            // The keywords are compared ignoring case and are checked before the numeric parse
            // below; otherwise all and allworlds would land in the NumberFormatException branch.
            if (args[0].equalsIgnoreCase("all")) {
                clearWorld(player, player.getWorld());
                return true;
            } else if (args[0].equalsIgnoreCase("allworlds")) {
                clearAllWorlds(player);
                return true;
            }
        }

        // Default radius
        int radius = 10;

        // Allow custom radius via command argument
        if (args.length > 0) {
            // With no argument the radius stays 10. Any other argument must parse as an int in
            // 1..1000; for example 0, 1001 or "abc" each end the command with a message, and
            // nothing is removed.
            try {
                radius = Integer.parseInt(args[0]);
                
                if (radius < 1 || radius > 1000) {
                    player.sendMessage(ChatColor.RED + "Radius must be between 1 and 1000.");
                    return true;
                }
            } catch (NumberFormatException e) {
                player.sendMessage(ChatColor.RED + "Invalid argument. Usage: /destroyaltars [radius|all|allworlds]");
                return true;
            }
        }

        // The radius scope touches only the player's current world but reports with the same
        // counters as the wider scopes.
        AltarCounts counts = clearAroundLocation(player.getLocation(), radius);
        player.sendMessage(ChatColor.GREEN + "Destroyed altars in " + radius + " block radius:");
        sendReport(player, counts);
        return true;
    }

    /**
     * Clear ALL altars in the entire world
     */
    private void clearWorld(Player player, World world) {
        player.sendMessage(ChatColor.YELLOW + "Scanning world '" + world.getName() + "' for altars...");
        AltarCounts counts = new AltarCounts();

        // Remove altar entities in the world
        for (Entity entity : world.getEntities()) {
            // Armor stands qualify by name or invisibility through isAltarStand, or by carrying
            // either of two scoreboard tags.
            if (entity instanceof ArmorStand stand) {
                if (isAltarStand(stand) || stand.getScoreboardTags().contains("altarsmps2_stand") || stand.getScoreboardTags().contains("mythic_altar")) {
                    stand.remove();
                    counts.armorStands++;
                }
            }
            // Dropped item entities qualify only by a custom name containing one of two markers;
            // unnamed items are left alone.
            if (entity instanceof Item item) {
                String customName = item.getCustomName();
                if (customName != null && (customName.contains("_DISPLAY") || customName.contains("_ALTAR_ITEM"))) {
                    item.remove();
                    counts.floatingItems++;
                }
            }
            // Display entities qualify only by scoreboard tag, with two accepted tags for item
            // displays and two for text displays.
            if (entity instanceof ItemDisplay display) {
                if (display.getScoreboardTags().contains("altar_display") || display.getScoreboardTags().contains("altarsmps2_display")) {
                    display.remove();
                    counts.itemDisplays++;
                }
            }
            if (entity instanceof TextDisplay textDisplay) {
                if (textDisplay.getScoreboardTags().contains("altar_hologram") || textDisplay.getScoreboardTags().contains("altarsmps2_hologram")) {
                    textDisplay.remove();
                    counts.hologramTexts++;
                }
            }
        }

        // Clear all altar blocks in loaded chunks
        org.bukkit.Chunk[] chunks = world.getLoadedChunks();
        // Blocks are scanned only in chunks that are already loaded, so altar blocks in unloaded
        // chunks stay. Each chunk costs 16 x 16 x (max minus min height) lookups; for heights -64
        // to 320 that is 98,304 blocks per chunk.
        for (org.bukkit.Chunk chunk : chunks) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
                        // Chunk.getBlock takes coordinates local to the chunk, so x and z run
                        // 0..15, while y uses the world's absolute range with the max height
                        // excluded.
                        Block block = chunk.getBlock(x, y, z);
                        if (isAltarBlock(block)) {
                            block.setType(Material.AIR);
                            counts.altarBlocks++;
                        }
                    }
                }
            }
        }

        player.sendMessage(ChatColor.GREEN + "Destroyed ALL altars in world '" + world.getName() + "':");
        sendReport(player, counts);
    }

    /**
     * Clear ALL altars in ALL worlds
     */
    private void clearAllWorlds(Player player) {
        player.sendMessage(ChatColor.YELLOW + "Scanning ALL worlds for altars...");
        // One tally is shared by every world, so the report shows sums rather than per-world
        // figures.
        AltarCounts totalCounts = new AltarCounts();
        int worldCount = 0;

        for (World world : Bukkit.getWorlds()) {
            // Counted for every world visited, whether or not anything was removed there.
            worldCount++;
            
            // Clear entities
            for (Entity entity : world.getEntities()) {
                // Same entity tests as clearWorld, repeated for each world.
                if (entity instanceof ArmorStand stand) {
                    if (isAltarStand(stand) || stand.getScoreboardTags().contains("altarsmps2_stand") || stand.getScoreboardTags().contains("mythic_altar")) {
                        stand.remove();
                        totalCounts.armorStands++;
                    }
                }
                if (entity instanceof Item item) {
                    String customName = item.getCustomName();
                    if (customName != null && (customName.contains("_DISPLAY") || customName.contains("_ALTAR_ITEM"))) {
                        item.remove();
                        totalCounts.floatingItems++;
                    }
                }
                if (entity instanceof ItemDisplay display) {
                    if (display.getScoreboardTags().contains("altar_display") || display.getScoreboardTags().contains("altarsmps2_display")) {
                        display.remove();
                        totalCounts.itemDisplays++;
                    }
                }
                if (entity instanceof TextDisplay textDisplay) {
                    if (textDisplay.getScoreboardTags().contains("altar_hologram") || textDisplay.getScoreboardTags().contains("altarsmps2_hologram")) {
                        textDisplay.remove();
                        totalCounts.hologramTexts++;
                    }
                }
            }

            // Clear blocks in loaded chunks
            org.bukkit.Chunk[] chunks = world.getLoadedChunks();
            // As in clearWorld, only the loaded chunks of each world are scanned for blocks.
            for (org.bukkit.Chunk chunk : chunks) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
                            Block block = chunk.getBlock(x, y, z);
                            if (isAltarBlock(block)) {
                                block.setType(Material.AIR);
                                totalCounts.altarBlocks++;
                            }
                        }
                    }
                }
            }
        }

        player.sendMessage(ChatColor.GREEN + "Destroyed ALL altars across " + worldCount + " worlds:");
        sendReport(player, totalCounts);
    }

    /**
     * Clears a cube centred on the given location, not a sphere. getNearbyEntities takes
     * half-sizes, and the block loop runs offsets -radius..radius on each axis, so a radius of 10
     * covers a 21 x 21 x 21 block region.
     */
    private AltarCounts clearAroundLocation(org.bukkit.Location center, int radius) {
        AltarCounts counts = new AltarCounts();

        // Clear armor stands, items, and holograms in radius
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (entity instanceof ArmorStand stand) {
                if (isAltarStand(stand) || stand.getScoreboardTags().contains("altarsmps2_stand") || stand.getScoreboardTags().contains("mythic_altar")) {
                    stand.remove();
                    counts.armorStands++;
                }
            }
            if (entity instanceof Item item) {
                String customName = item.getCustomName();
                if (customName != null && (customName.contains("_DISPLAY") || customName.contains("_ALTAR_ITEM"))) {
                    item.remove();
                    counts.floatingItems++;
                }
            }
            if (entity instanceof ItemDisplay display) {
                if (display.getScoreboardTags().contains("altar_display") || display.getScoreboardTags().contains("altarsmps2_display")) {
                    display.remove();
                    counts.itemDisplays++;
                }
            }
            if (entity instanceof TextDisplay textDisplay) {
                if (textDisplay.getScoreboardTags().contains("altar_hologram") || textDisplay.getScoreboardTags().contains("altarsmps2_hologram")) {
                    textDisplay.remove();
                    counts.hologramTexts++;
                }
            }
        }

        // Clear blocks in radius (in loaded chunks and within the world's height, as clearWorld does)
        World world = center.getWorld();
        // x and z are offsets from the centre block, not absolute coordinates.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Shifting a block coordinate right by 4 gives its chunk coordinate, a floor
                // division by 16 that also holds for negatives: block -1 lies in chunk -1. Columns
                // in unloaded chunks are skipped without reading any of their blocks.
                if (!world.isChunkLoaded((center.getBlockX() + x) >> 4, (center.getBlockZ() + z) >> 4)) continue;
                // The y offset is clamped to the world's build range. With the centre at y 70,
                // radius 10 and heights -64 to 320 it runs -10..10; with the centre at y -60 the
                // lower bound becomes max(-10, -4) = -4, which is absolute y -64.
                for (int y = Math.max(-radius, world.getMinHeight() - center.getBlockY()); y <= Math.min(radius, world.getMaxHeight() - 1 - center.getBlockY()); y++) {
                    Block block = center.getBlock().getRelative(x, y, z);
                    if (isAltarBlock(block)) {
                        block.setType(Material.AIR);
                        counts.altarBlocks++;
                    }
                }
            }
        }

        return counts;
    }

    /**
     * One test shared by all three scopes, so any structure block counts as an altar block.
     */
    private boolean isAltarBlock(Block block) {
        // Only structure blocks mark altar locations
        return block.getType() == Material.STRUCTURE_BLOCK;
    }

    private boolean isAltarStand(ArmorStand stand) {
        // Check if this armor stand is part of an altar structure
        String customName = stand.getCustomName();
        // Unnamed stands skip the name test and are judged by visibility alone.
        if (customName != null) {
            // Colour codes are stripped first so formatting cannot split a keyword. The matching
            // is a case-sensitive substring search: "Altar" matches "Ender Altar" but not "altar",
            // and the last entry, "x ", matches any name with an x followed by a space, such as
            // "2x Iron".
            String cleanName = ChatColor.stripColor(customName);
            // Check for common altar item names OR altar text elements
            if (cleanName.contains("Altar") || 
                cleanName.contains("Block") || 
                cleanName.contains("Star") || 
                cleanName.contains("Head") ||
                cleanName.contains("Heart") || 
                cleanName.contains("Handle") || 
                cleanName.contains("Shard") || 
                cleanName.contains("Core") || 
                cleanName.contains("Bloodlust") || 
                cleanName.contains("Bone Blade") || 
                cleanName.contains("Hyperion") || 
                cleanName.contains("Nightpiercer") || 
                cleanName.contains("Vulcan") || 
                cleanName.contains("Vulkan") || 
                cleanName.contains("Wand of Illusion") || 
                cleanName.contains("Frost Scythe") || 
                cleanName.contains("Crafting") || 
                cleanName.contains("Pure Blade") || 
                cleanName.contains("Earth Gauntlet") || 
                cleanName.contains("Paladin") || 
                cleanName.contains("Cutlass") || 
                cleanName.contains("Crazy Slots") || 
                cleanName.contains("Ice Shard") || 
                cleanName.contains("Fire Shard") || 
                cleanName.contains("Pale Shard") || 
                cleanName.contains("Weapon Handle") || 
                cleanName.contains("Warden Head") || 
                cleanName.contains("Illusion Core") ||
                cleanName.contains("Left-click") ||
                cleanName.contains("Right-click") ||
                cleanName.contains("x ")) {
                return true;
            }
        }

        // Otherwise, treat invisible armor stands as altar stands
        return stand.isInvisible();
    }

    /**
     * Prints the five counters in a fixed order and then their sum; when nothing was removed it
     * still prints all six lines, showing 0.
     */
    private void sendReport(Player player, AltarCounts counts) {
        player.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + counts.armorStands + ChatColor.GRAY + " armor stands");
        player.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + counts.floatingItems + ChatColor.GRAY + " floating items (legacy)");
        player.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + counts.itemDisplays + ChatColor.GRAY + " item displays");
        player.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + counts.hologramTexts + ChatColor.GRAY + " hologram texts");
        player.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + counts.altarBlocks + ChatColor.GRAY + " altar blocks");

        int total = counts.armorStands + counts.floatingItems + counts.itemDisplays + counts.hologramTexts + counts.altarBlocks;
        player.sendMessage(ChatColor.GREEN + "Total removed: " + ChatColor.YELLOW + total);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-operators get no suggestions, in line with the operator check in onCommand.
        if (!sender.isOp()) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            // The input is lower-cased once, so "ALL" still offers all; the numeric suggestions
            // are unaffected by case.
            String input = args[0].toLowerCase();
            
            // Suggest common radius values
            String[] radiusSuggestions = {"5", "10", "20", "50", "100", "500", "1000"};
            for (String suggestion : radiusSuggestions) {
                if (suggestion.startsWith(input)) {
                    completions.add(suggestion);
                }
            }
            
            // Add "all" and "allworlds" options if they match
            if ("all".startsWith(input)) {
                completions.add("all");
            }
            if ("allworlds".startsWith(input)) {
                completions.add("allworlds");
            }
            
            return completions;
        }
        return Collections.emptyList();
    }

    /**
     * Per-run tallies of removed objects, one field per kind. Each scope creates a fresh instance,
     * so counts never carry over between runs.
     */
    static class AltarCounts {
        int armorStands = 0;
        int floatingItems = 0;
        int itemDisplays = 0;
        int hologramTexts = 0;
        int altarBlocks = 0;
    }
}
