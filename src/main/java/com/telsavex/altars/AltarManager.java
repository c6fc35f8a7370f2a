/*
 * Builds and maintains crafting altars: a structure block with a spinning item display above it,
 * an invisible armor stand holding the colored weapon name, and a stack of text-display holograms
 * higher up. createAltar places these pieces relative to the block the player looks at.
 * removeAltarNear and refreshHologram find them again later by distance, armor-stand name and
 * scoreboard tags. The instance keeps an in-memory set of display UUIDs that a per-tick task
 * spins, and cleanupOrphanedDisplays rebuilds that set from the "altar_display" tag. Static
 * helpers announce crafts and check or take items from player inventories.
 */
package com.telsavex.altars;

import altar.crafting.AltarLore;

import com.telsavex.TelsaVex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;

public class AltarManager {

    /**
     * Used to read the configuration every tick and to own the scheduled rotation task.
     */
    final TelsaVex plugin;
    /**
     * One shared MiniMessage parser used by broadcastWeaponCraft.
     */
    private static final MiniMessage mm = MiniMessage.miniMessage();

    // Rotating display tracker
    final Set<UUID> rotatingDisplays = new HashSet<>();
    private BukkitRunnable rotationTask;

    /**
     * Construction starts the rotation task at once, so each instance runs its own task spinning
     * its own set.
     */
    public AltarManager(TelsaVex plugin) {
        this.plugin = plugin;
        startRotationTask();
    }

    // No material specified: defaults to NETHERITE_SWORD
    public void createAltar(Player player, String weaponName, ChatColor color, int modelData, List<String> loreLines) {
        createAltar(player, weaponName, color, modelData, loreLines, Material.NETHERITE_SWORD);
    }

    // Material specified: defaults heightOffset to 0.0
    public void createAltar(Player player, String weaponName, ChatColor color, int modelData,
                            List<String> loreLines, Material material) {
        createAltar(player, weaponName, color, modelData, loreLines, material, 0.0);
    }

    // heightOffset: extra blocks the hologram text is raised above its default position
    public void createAltar(Player player, String weaponName, ChatColor color, int modelData,
                            List<String> loreLines, Material material, double heightOffset) {
        try {
            // Returns null when no block lies within 10 blocks along the line of sight. Air is
            // rejected as well, so the altar always sits on a non-air block.
            Block targetBlock = player.getTargetBlockExact(10);
            if (targetBlock == null || targetBlock.getType().isAir()) {
                player.sendMessage(ChatColor.RED + "Look at a block within 10 blocks to place the altar.");
                return;
            }

            Location baseLoc = targetBlock.getLocation();
            World world = baseLoc.getWorld();

            // Place Structure Block
            Block structureBlock = world.getBlockAt(baseLoc.add(0, 1, 0));
            // baseLoc.add moves baseLoc itself, so the block one above the target becomes a
            // structure block, replacing whatever was there.
            structureBlock.setType(Material.STRUCTURE_BLOCK);

            // Spawn Item Display
            Location displayLoc = structureBlock.getLocation().add(0.5, 2.5, 0.5);
            // Centred in x and z and 2.5 above the block's corner: a structure block at y=65 puts
            // the display at y=67.5.
            ItemDisplay display = (ItemDisplay) world.spawnEntity(displayLoc, EntityType.ITEM_DISPLAY);
            ItemStack mainItem = new ItemStack(material);
            ItemMeta meta = mainItem.getItemMeta();
            meta.setCustomModelData(modelData);
            mainItem.setItemMeta(meta);
            display.setItemStack(mainItem);
            display.setBrightness(new org.bukkit.entity.Display.Brightness(15, 15));
            // Both rotations start at zero angle and the scale at 1. The rotation task replaces
            // the left rotation each tick and keeps this scale.
            display.setTransformation(new Transformation(
                new org.joml.Vector3f(0, 0, 0),
                new org.joml.AxisAngle4f(0, 0, 1, 0),
                new org.joml.Vector3f(1, 1, 1),
                new org.joml.AxisAngle4f(0, 0, 0, 1)
            ));
            display.setPersistent(true);
            // removeAltarNear and cleanupOrphanedDisplays find displays by this tag. The second
            // tag carries the weapon name with spaces turned into underscores, so "Frost Scythe"
            // gives "altar_Frost_Scythe".
            display.addScoreboardTag("altar_display");
            display.addScoreboardTag("altar_" + weaponName.replace(" ", "_"));
            // Only displays whose UUID is in this set are spun by the rotation task.
            rotatingDisplays.add(display.getUniqueId());

            Location standLoc = structureBlock.getLocation().add(0.5, 0.5, 0.5);
            // This stand's stripped name is what removeAltarNear matches against the weapon name,
            // and its location is the anchor refreshHologram measures from.
            ArmorStand stand = (ArmorStand) world.spawnEntity(standLoc, EntityType.ARMOR_STAND);
            stand.setInvisible(true);
            stand.setCustomName(color + weaponName);
            stand.setCustomNameVisible(false);
            stand.setInvulnerable(false);
            stand.setGravity(false);
            stand.setMarker(false);
            stand.setPersistent(true);

            // heightOffset lifts the entire hologram group up
            Location hologramBase = standLoc.clone().add(0, 5.0 + heightOffset, 0);
            createHologramText(world, hologramBase.clone().add(0, 0.5, 0), color + weaponName, true);
            double lineY = 0.25;
            // An empty lore list leaves only the title line.
            for (String line : loreLines) {
                createHologramText(world, hologramBase.clone().add(0, lineY, 0), line, false);
                lineY -= 0.25;
            }

            player.sendMessage(ChatColor.GREEN + "Altar for " + weaponName + " created!");

        } catch (Exception e) {
            // Pieces spawned before the exception stay in the world; only the message and stack
            // trace are produced here.
            player.sendMessage(ChatColor.RED + "Error creating altar. Look at a block within 3 blocks.");
            e.printStackTrace();
        }
    }

    /**
     * Spawns a centred, billboarded text display that always faces the viewer, with a shadow and
     * no default background. Titles are scaled to 1.2 and lore lines to 0.8. The "altar_hologram"
     * tag is how removeAltarNear and refreshHologram find every line.
     */
    private static TextDisplay createHologramText(World world, Location loc, String text, boolean isTitle) {
        TextDisplay display = (TextDisplay) world.spawnEntity(loc, EntityType.TEXT_DISPLAY);
        display.setText(text);
        display.setAlignment(TextDisplay.TextAlignment.CENTER);
        display.setBillboard(org.bukkit.entity.Display.Billboard.CENTER);
        display.setSeeThrough(false);
        display.setDefaultBackground(false);
        display.setShadowed(true);
        display.setPersistent(true);

        if (isTitle) {
            display.setTransformation(new Transformation(
                new org.joml.Vector3f(0, 0, 0),
                new org.joml.AxisAngle4f(0, 0, 0, 1),
                new org.joml.Vector3f(1.2f, 1.2f, 1.2f),
                new org.joml.AxisAngle4f(0, 0, 0, 1)
            ));
        } else {
            display.setTransformation(new Transformation(
                new org.joml.Vector3f(0, 0, 0),
                new org.joml.AxisAngle4f(0, 0, 0, 1),
                new org.joml.Vector3f(0.8f, 0.8f, 0.8f),
                new org.joml.AxisAngle4f(0, 0, 0, 1)
            ));
        }
        display.addScoreboardTag("altar_hologram");
        return display;
    }

    /**
     * Makes an invisible marker armor stand with a visible name. Such marker stands, if their name
     * contains one of the keywords checked in removeAltarNear, are removed there.
     */
    private ArmorStand createTextStand(World world, Location loc, String name) {
        ArmorStand stand = (ArmorStand) world.spawnEntity(loc, EntityType.ARMOR_STAND);
        stand.setInvisible(true);
        stand.setCustomNameVisible(true);
        stand.setCustomName(name);
        stand.setMarker(true);
        stand.setGravity(false);
        return stand;
    }

    /**
     * Searches a box reaching 3 blocks in x and z and 7 in y on each side of center. Every tagged
     * display and hologram inside it is removed, whichever weapon it belongs to.
     */
    public static void removeAltarNear(Location center, String weaponName) {
        double radius = 3.0;
        World world = center.getWorld();

        for (Entity entity : world.getNearbyEntities(center, radius, radius + 4.0, radius)) {
            if (entity instanceof ArmorStand stand) {
                String name = stand.getCustomName();
                if (name != null) {
                    String cleanName = org.bukkit.ChatColor.stripColor(name);
                    // && binds tighter than ||. A stand named like the weapon, ignoring case and
                    // colors, is removed whether or not it is a marker; keyword names only count
                    // on marker stands. A non-marker "Heart Core" stays, while a marker one goes.
                    if (cleanName.equalsIgnoreCase(weaponName) ||
                        stand.isMarker() && (cleanName.contains("Block") ||
                        cleanName.contains("Star") ||
                        cleanName.contains("Head") ||
                        cleanName.contains("Heart") ||
                        cleanName.contains("Handle") ||
                        cleanName.contains("Shard") ||
                        cleanName.contains("Core"))) {
                        stand.remove();
                    }
                }
            }
            // Dropped item entities are also removed when their custom name contains "_DISPLAY".
            if (entity instanceof org.bukkit.entity.Item item) {
                String itemName = item.getCustomName();
                if (itemName != null && itemName.contains("_DISPLAY")) {
                    item.remove();
                }
            }
            if (entity instanceof ItemDisplay display) {
                if (display.getScoreboardTags().contains("altar_display")) {
                    display.remove();
                }
            }
            if (entity instanceof org.bukkit.entity.TextDisplay textDisplay) {
                if (textDisplay.getScoreboardTags().contains("altar_hologram")) {
                    textDisplay.remove();
                }
            }
        }
    }

    /**
     * Coordinates are appended only when "announce-craft-coords" is true, and it defaults to
     * false. getBlockX floors the value, so x=10.7, z=-3.2 shows as X: 10, Z: -4. Every online
     * player receives the same parsed component.
     */
    public static void broadcastWeaponCraft(TelsaVex plugin, Player player, String weaponName, Location location) {
        boolean showCoords = plugin.getConfig().getBoolean("announce-craft-coords", false);

        String msg = "<gold>" + player.getName() + " <yellow>has crafted the " + weaponName + "!";

        if (showCoords) {
            msg += " <gray>(X: <yellow>" + location.getBlockX()
                + "<gray>, Y: <yellow>" + location.getBlockY()
                + "<gray>, Z: <yellow>" + location.getBlockZ() + "<gray>)";
        }

        Component announcement = mm.deserialize(msg);

        for (Player online : Bukkit.getOnlinePlayers()) {
            online.sendMessage(announcement);
        }
    }

    /**
     * Deletes every "altar_hologram" text display within 3, 12, 3 of the stand, then respawns the
     * title and the AltarLore.describeRecipe lines at the same offsets createAltar uses. Passing
     * the same stand and heightOffset as at creation therefore puts the lines back where they
     * were.
     */
    public static void refreshHologram(TelsaVex plugin, ArmorStand stand, String weaponName,
                                       ChatColor color, String weaponKey, double heightOffset) {
        Location standLoc = stand.getLocation();
        World world = standLoc.getWorld();

        for (Entity entity : world.getNearbyEntities(standLoc, 3.0, 12.0, 3.0)) {
            if (entity instanceof TextDisplay display && display.getScoreboardTags().contains("altar_hologram")) {
                display.remove();
            }
        }

        Location base = standLoc.clone().add(0, 5.0 + heightOffset, 0);
        List<String> lines = AltarLore.describeRecipe(plugin, weaponKey);

        createHologramText(world, base.clone().add(0, 0.5, 0), color + weaponName, true);

        double y = 0.25;
        for (String line : lines) {
            createHologramText(world, base.clone().add(0, y, 0), line, false);
            y -= 0.25;
        }
    }

    /**
     * Runs every tick from the first tick. It rereads altar.rotation_speed each time (default 2.0
     * degrees per tick), so a config reload changes the speed on the next tick.
     */
    private void startRotationTask() {
        rotationTask = new BukkitRunnable() {
            float angle = 0;

            @Override
            public void run() {
                float speed = (float) plugin.getConfig().getDouble("altar.rotation_speed", 2.0);
                angle += speed;
                // Resets to 0 rather than wrapping. At speed 2 a full turn takes 180 ticks; at
                // speed 7, the step from 357 to 364 lands on 0, losing 4 degrees.
                if (angle >= 360) angle = 0;

                // Walks every entity in every world on each tick; the set lookup picks out the
                // registered displays.
                for (World world : Bukkit.getWorlds()) {
                    for (Entity entity : world.getEntities()) {
                        if (entity instanceof ItemDisplay display) {
                            if (rotatingDisplays.contains(display.getUniqueId())) {
                                Transformation currentTransform = display.getTransformation();
                                org.joml.Vector3f scale = currentTransform.getScale();
                                // Keeps the translation, sets the left rotation to the current
                                // angle about the y axis, and rebuilds a uniform scale from the x
                                // component.
                                display.setTransformation(new Transformation(
                                    currentTransform.getTranslation(),
                                    new org.joml.AxisAngle4f((float) Math.toRadians(angle), 0, 1, 0),
                                    new org.joml.Vector3f(scale.x, scale.x, scale.x),
                                    new org.joml.AxisAngle4f(0, 0, 0, 1)
                                ));
                            }
                        }
                    }
                }
            }
        };
        rotationTask.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Stops a display from spinning; the entity itself stays in the world.
     */
    public void unregisterRotatingDisplay(UUID uuid) {
        rotatingDisplays.remove(uuid);
    }

    /**
     * Clears the set, then re-adds every ItemDisplay returned by getEntities that carries
     * "altar_display". IDs of vanished displays drop out, and tagged displays spawned in earlier
     * runs start spinning again.
     */
    public void cleanupOrphanedDisplays() {
        rotatingDisplays.clear();
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof ItemDisplay display) {
                    if (display.getScoreboardTags().contains("altar_display")) {
                        rotatingDisplays.add(display.getUniqueId());
                    }
                }
            }
        }
    }

    /**
     * Both the material and the exact display name, color codes included, must match the same
     * stack.
     */
    public static boolean hasCustomItem(Player player, String customName, Material material) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null && meta.hasDisplayName() && meta.getDisplayName().equals(customName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches by display name only, of any material, walking slots in index order. For amount 5
     * with stacks of 3 and 10, the first slot is cleared and the second set to 8. If too few
     * match, all matching stacks are taken.
     */
    public static void removeCustomItem(Player player, String customName, int amount) {
        int remaining = amount;
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item != null && item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                if (meta.hasDisplayName() && meta.getDisplayName().equals(customName)) {
                    int itemAmount = item.getAmount();
                    if (itemAmount <= remaining) {
                        player.getInventory().setItem(i, null);
                        remaining -= itemAmount;
                    } else {
                        item.setAmount(itemAmount - remaining);
                        remaining = 0;
                    }
                    if (remaining <= 0) break;
                }
            }
        }
    }

    /**
     * Matches by material only, whatever the meta. It edits a copy of the contents and writes it
     * back with setContents. For amount 10 with stacks of 4 and 64, the first is cleared and the
     * second set to 58.
     */
    public static void removeItems(Player p, Material mat, int amount) {
        int toRemove = amount;
        ItemStack[] contents = p.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null && contents[i].getType() == mat) {
                int stackSize = contents[i].getAmount();
                if (stackSize > toRemove) {
                    contents[i].setAmount(stackSize - toRemove);
                    break;
                } else {
                    toRemove -= stackSize;
                    contents[i] = null;
                    if (toRemove <= 0) break;
                }
            }
        }
        p.getInventory().setContents(contents);
    }
}
