/*
 * Manages a separate flat test world, governing who may enter it, for how long, and what weapons
 * are allowed there. A player's location, inventories and stats are written to a per-player YAML
 * file before the inventories are wiped and the player is sent in. On leaving, the player is sent
 * back to that location, and the contents are restored a few ticks later, after which the file is
 * deleted. Non-op visits are limited by a repeating one-minute timer that expels the player and
 * starts a cooldown, and the world stays closed until startTestWorld runs. A separate YAML file
 * holds the disabled weapon ids.
 */
package com.telsavex.testworld;

import com.telsavex.TelsaVex;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class TestWorldManager {

    /**
     * Every world check in this class compares against this name, so a world with the same name
     * created elsewhere is treated as the test world.
     */
    private static final String TEST_WORLD_NAME = "telsavex_testworld";
    private final TelsaVex plugin;
    private final File dataFolder;
    private final File savedPlayersFolder;
    private final File weaponSettingsFile;
    /**
     * Holds lower-case weapon ids, matching the lower-casing done in isWeaponDisabled and
     * toggleWeapon; it mirrors the disabled_weapons list in weaponSettingsFile.
     */
    private final Set<String> disabledWeapons = new HashSet<>();
    private World testWorld;
    
    private static final int MAX_TIME_MINUTES = 30;
    private static final int COOLDOWN_MINUTES = 60;
    /**
     * Epoch milliseconds at which a non-op player entered, kept only while that player's kick
     * timer is running.
     */
    final Map<UUID, Long> playerEnterTime = new HashMap<>();
    /**
     * Epoch milliseconds until which a player may not re-enter; it lives only in memory, so it is
     * empty again after a restart.
     */
    final Map<UUID, Long> playerCooldowns = new HashMap<>();
    /**
     * One repeating timer per player, so that re-entering replaces the earlier timer instead of
     * stacking a second countdown.
     */
    private final Map<UUID, BukkitTask> kickTimers = new HashMap<>();
    
    // Shutdown management
    private boolean isShutdown = true;
    /**
     * Zero means closed with no scheduled reopen; otherwise it is the epoch millisecond time at
     * which reopenTask fires.
     */
    private long shutdownEndTime = 0;
    private BukkitTask reopenTask;
    
    // Default disabled weapons (new weapons start as disabled)
    private static final Set<String> DEFAULT_DISABLED_WEAPONS = Set.of(
        "riftkatana",
        "palecrossbow",
        "obsidianblade"
    );

    /**
     * Builds the file paths under the plugin data folder, creates both folders if absent, and
     * loads the weapon settings, which may write weapon_settings.yml on first run.
     */
    public TestWorldManager(TelsaVex plugin) {
        this.plugin = plugin;
        this.dataFolder = new File(plugin.getDataFolder(), "testworld_data");
        this.savedPlayersFolder = new File(dataFolder, "saved_players");
        this.weaponSettingsFile = new File(dataFolder, "weapon_settings.yml");
        
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        if (!savedPlayersFolder.exists()) {
            savedPlayersFolder.mkdirs();
        }
        
        loadWeaponSettings();
    }

    public World getOrCreateTestWorld() {
        // The cached reference is checked against the server as well, so a world that was unloaded
        // since the last call is not handed out.
        if (testWorld != null && Bukkit.getWorld(TEST_WORLD_NAME) != null) {
            return testWorld;
        }

        // Picks up a world with this name that is already loaded before falling back to generating
        // a new one.
        testWorld = Bukkit.getWorld(TEST_WORLD_NAME);
        if (testWorld != null) {
            return testWorld;
        }

        plugin.getLogger().info("Creating test world...");
        
        WorldCreator worldCreator = new WorldCreator(TEST_WORLD_NAME);
        worldCreator.generator(new TestWorldGenerator());
        worldCreator.environment(World.Environment.NORMAL);
        worldCreator.type(org.bukkit.WorldType.FLAT);
        worldCreator.generateStructures(false);
        
        testWorld = worldCreator.createWorld();
        
        // Game rules and time are set only when the world is created here, not when an already
        // loaded world is reused; with the daylight cycle off, time 6000 keeps it at midday.
        if (testWorld != null) {
            testWorld.setDifficulty(org.bukkit.Difficulty.NORMAL);
            testWorld.setPVP(true);
            testWorld.setGameRule(org.bukkit.GameRule.DO_MOB_SPAWNING, false);
            testWorld.setGameRule(org.bukkit.GameRule.DO_DAYLIGHT_CYCLE, false);
            testWorld.setGameRule(org.bukkit.GameRule.DO_WEATHER_CYCLE, false);
            testWorld.setGameRule(org.bukkit.GameRule.KEEP_INVENTORY, true);
            testWorld.setGameRule(org.bukkit.GameRule.ANNOUNCE_ADVANCEMENTS, false);
            testWorld.setTime(6000);
            plugin.getLogger().info("Test world created successfully!");
        }

        return testWorld;
    }

    public boolean isInTestWorld(Player player) {
        return player.getWorld().getName().equals(TEST_WORLD_NAME);
    }

    public boolean isTestWorld(World world) {
        return world.getName().equals(TEST_WORLD_NAME);
    }

    public String getTestWorldName() {
        return TEST_WORLD_NAME;
    }

    /**
     * Ops skip the shutdown check, the cooldown and the time limit; everyone else must pass both
     * checks before anything about the player is changed.
     */
    public void enterTestWorld(Player player) {
        if (isInTestWorld(player)) {
            player.sendMessage(ChatColor.RED + "You are already in the test world!");
            return;
        }

        // Check if test world is shutdown (ops can bypass)
        if (isShutdown && !player.isOp()) {
            if (shutdownEndTime > 0) {
                // Integer division truncates, so 90 seconds left shows as 1 minute and anything
                // under 60 seconds shows as 0.
                long remaining = (shutdownEndTime - System.currentTimeMillis()) / 1000 / 60;
                player.sendMessage(ChatColor.RED + "The test world is currently closed. It will reopen in " + remaining + " minutes.");
            } else {
                player.sendMessage(ChatColor.RED + "The test world is currently closed.");
            }
            return;
        }

        if (!player.isOp()) {
            long cooldownEnd = playerCooldowns.getOrDefault(player.getUniqueId(), 0L);
            if (System.currentTimeMillis() < cooldownEnd) {
                long remaining = (cooldownEnd - System.currentTimeMillis()) / 1000 / 60;
                player.sendMessage(ChatColor.RED + "You must wait " + remaining + " minutes before entering the test world again.");
                return;
            }
        }

        // Save player's REAL data before clearing
        savePlayerData(player);
        
        // IMPORTANT: Clear player's inventory and enderchest in main world
        player.getInventory().clear();
        player.getEnderChest().clear();
        
        // Reset player stats (they'll get kit via command)
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setSaturation(20);
        player.setFireTicks(0);
        
        // Remove all potion effects
        player.getActivePotionEffects().forEach(effect -> 
            player.removePotionEffect(effect.getType()));

        World world = getOrCreateTestWorld();
        if (world != null) {
            // Lands the player on top of the highest solid block in the spawn column rather than
            // at the raw spawn point.
            player.teleport(findSafeLocation(world.getSpawnLocation()));
            player.sendMessage(ChatColor.GREEN + "Welcome to the test world!");
            player.sendMessage(ChatColor.YELLOW + "Use /kit to get PvP gear, /giveweapon to get weapons.");
            player.sendMessage(ChatColor.YELLOW + "Use /leavetest to return to the main world.");
            
            if (!player.isOp()) {
                playerEnterTime.put(player.getUniqueId(), System.currentTimeMillis());
                player.sendMessage(ChatColor.GOLD + "You have " + MAX_TIME_MINUTES + " minutes in the test world.");
                startKickTimer(player);
            }
        }
    }

    /**
     * Counts down from MAX_TIME_MINUTES with a task that first fires after 1200 ticks (one minute
     * at 20 ticks per second) and then every minute, so the 30th run brings minutesLeft to 0 and
     * expels the player about 30 minutes after entry.
     */
    private void startKickTimer(Player player) {
        final UUID playerId = player.getUniqueId();
        BukkitTask oldTimer = kickTimers.get(playerId);
        if (oldTimer != null) oldTimer.cancel();
        kickTimers.put(playerId, new BukkitRunnable() {
            int minutesLeft = MAX_TIME_MINUTES;

            @Override
            public void run() {
                Player p = Bukkit.getPlayer(playerId);
                // A player who went offline, left by other means or became op stops the countdown
                // without getting a cooldown.
                if (p == null || !isInTestWorld(p) || p.isOp()) {
                    playerEnterTime.remove(playerId);
                    cancel();
                    return;
                }

                minutesLeft--;
                
                // Warnings go out after the 25th, 27th, 28th and 29th runs, when 5, 3, 2 and 1
                // minutes remain.
                if (minutesLeft == 5 || minutesLeft == 3 || minutesLeft == 2 || minutesLeft == 1) {
                    p.sendMessage(ChatColor.GOLD + "" + minutesLeft + " minute" + (minutesLeft == 1 ? "" : "s") + " remaining in the test world.");
                }
                
                if (minutesLeft <= 0) {
                    p.sendMessage(ChatColor.RED + "Your time in the test world has expired!");
                    // Leaving first restores the saved state; the cooldown is then 60 × 60 × 1000
                    // = 3,600,000 ms from now, which fits in an int.
                    leaveTestWorld(p);
                    playerCooldowns.put(playerId, System.currentTimeMillis() + (COOLDOWN_MINUTES * 60 * 1000));
                    p.sendMessage(ChatColor.YELLOW + "You can enter again in " + COOLDOWN_MINUTES + " minutes.");
                    playerEnterTime.remove(playerId);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 20 * 60, 20 * 60));
    }

    /**
     * Test world items are cleared before the teleport so they cannot be carried out; the saved
     * location decides the destination, and the first loaded world's spawn is used when no file
     * exists.
     */
    public void leaveTestWorld(Player player) {
        if (!isInTestWorld(player)) {
            player.sendMessage(ChatColor.RED + "You are not in the test world!");
            return;
        }

        // IMPORTANT: Clear test world items first
        player.getInventory().clear();
        player.getEnderChest().clear();
        
        File playerFile = new File(savedPlayersFolder, player.getUniqueId() + ".yml");

        // If no saved data, teleport to main world spawn
        if (!playerFile.exists()) {
            org.bukkit.Location mainLoc = Bukkit.getWorlds().get(0).getSpawnLocation();
            player.teleport(mainLoc);
        } else {
            // Load the saved location from file
            YamlConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
            
            org.bukkit.World world = Bukkit.getWorld(config.getString("location.world"));
            // Falls back to the first loaded world when the saved world is no longer loaded.
            if (world == null) world = Bukkit.getWorlds().get(0);
            
            org.bukkit.Location location = new org.bukkit.Location(world,
                    config.getDouble("location.x"),
                    config.getDouble("location.y"),
                    config.getDouble("location.z"),
                    (float) config.getDouble("location.yaw"),
                    (float) config.getDouble("location.pitch"));
            
            player.teleport(location);
        }

        // Restore inventory a few ticks after the teleport
        new BukkitRunnable() {
            @Override
            public void run() {
                restorePlayerInventory(player);
            }
        }.runTaskLater(plugin, 5L); // Wait 5 ticks

        player.sendMessage(ChatColor.GREEN + "Welcome back to the main world!");
    }

    /**
     * Rebuilds inventory, armor, offhand, ender chest and stats from the player's file, then
     * deletes it, so hasSavedData returns false afterwards and a second call does nothing.
     */
    void restorePlayerInventory(Player player) {
        File playerFile = new File(savedPlayersFolder, player.getUniqueId() + ".yml");
        if (!playerFile.exists()) return;
        
        YamlConfiguration config = YamlConfiguration.loadConfiguration(playerFile);
        
        // Restore inventory
        List<?> invList = config.getList("inventory");
        if (invList != null) {
            // The array is sized from the saved list, and any entry that did not load back as an
            // ItemStack, such as a saved empty slot, becomes null, which clears that slot.
            ItemStack[] contents = new ItemStack[invList.size()];
            for (int i = 0; i < invList.size(); i++) {
                Object entry = invList.get(i);
                if (entry instanceof ItemStack) {
                    contents[i] = (ItemStack) entry;
                } else {
                    contents[i] = null;
                }
            }
            player.getInventory().setContents(contents);
        }
        
        // Restore armor
        List<?> armorList = config.getList("armor");
        if (armorList != null) {
            ItemStack[] armor = new ItemStack[armorList.size()];
            for (int i = 0; i < armorList.size(); i++) {
                Object entry = armorList.get(i);
                if (entry instanceof ItemStack) {
                    armor[i] = (ItemStack) entry;
                } else {
                    armor[i] = null;
                }
            }
            player.getInventory().setArmorContents(armor);
        }
        
        // Restore offhand
        ItemStack offhand = config.getItemStack("offhand");
        if (offhand != null) {
            player.getInventory().setItemInOffHand(offhand);
        }
        
        // Restore enderchest
        List<?> enderList = config.getList("enderchest");
        if (enderList != null) {
            ItemStack[] ender = new ItemStack[enderList.size()];
            for (int i = 0; i < enderList.size(); i++) {
                Object entry = enderList.get(i);
                if (entry instanceof ItemStack) {
                    ender[i] = (ItemStack) entry;
                } else {
                    ender[i] = null;
                }
            }
            player.getEnderChest().setContents(ender);
        }
        
        // Health is capped at the current maximum so a saved value above it is not applied; the
        // other defaults cover a file that lacks a key.
        player.setHealth(Math.min(config.getDouble("health", 20), player.getMaxHealth()));
        player.setFoodLevel(config.getInt("food", 20));
        player.setSaturation((float) config.getDouble("saturation", 20));
        player.setExp((float) config.getDouble("exp", 0));
        player.setLevel(config.getInt("level", 0));
        
        // Delete the saved file after restoring
        playerFile.delete();
    }

    /**
     * Overwrites any earlier file for this player with a fresh snapshot; if saving fails, the
     * error is only logged and entry continues.
     */
    private void savePlayerData(Player player) {
        File playerFile = new File(savedPlayersFolder, player.getUniqueId() + ".yml");
        YamlConfiguration config = new YamlConfiguration();

        org.bukkit.Location loc = player.getLocation();
        config.set("location.world", loc.getWorld().getName());
        config.set("location.x", loc.getX());
        config.set("location.y", loc.getY());
        config.set("location.z", loc.getZ());
        config.set("location.yaw", loc.getYaw());
        config.set("location.pitch", loc.getPitch());

        // Arrays are stored as lists, and restorePlayerInventory and restorePlayerData read them
        // back with getList.
        config.set("inventory", player.getInventory().getContents());
        config.set("armor", player.getInventory().getArmorContents());
        config.set("offhand", player.getInventory().getItemInOffHand());
        config.set("enderchest", player.getEnderChest().getContents());

        config.set("health", player.getHealth());
        config.set("food", player.getFoodLevel());
        config.set("saturation", player.getSaturation());
        config.set("exp", player.getExp());
        config.set("level", player.getLevel());

        try {
            config.save(playerFile);
        } catch (java.io.IOException e) {
            plugin.getLogger().severe("Failed to save player data for " + player.getName());
            e.printStackTrace();
        }
    }

    /**
     * Same restore as restorePlayerInventory but it also teleports in the same tick, logs the
     * target block coordinates, and sends the player to the first world's spawn when no file
     * exists.
     */
    private void restorePlayerData(Player player) {
        File playerFile = new File(savedPlayersFolder, player.getUniqueId() + ".yml");
        
        if (!playerFile.exists()) {
            plugin.getLogger().warning("No saved data found for " + player.getName() + ", teleporting to spawn");
            player.teleport(Bukkit.getWorlds().get(0).getSpawnLocation());
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(playerFile);

        // The world name is looked up again because the saved world may have been unloaded; the
        // first loaded world is used instead.
        String worldName = config.getString("location.world");
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            plugin.getLogger().warning("Could not find world '" + worldName + "' for " + player.getName() + ", using main world");
            world = Bukkit.getWorlds().get(0);
        }

        org.bukkit.Location location = new org.bukkit.Location(world,
                config.getDouble("location.x"),
                config.getDouble("location.y"),
                config.getDouble("location.z"),
                (float) config.getDouble("location.yaw"),
                (float) config.getDouble("location.pitch"));

        plugin.getLogger().info("Restoring " + player.getName() + " to " + world.getName() + " at " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ());

        player.teleport(location);

        // Restore inventory
        List<?> invList = config.getList("inventory");
        if (invList != null) {
            ItemStack[] contents = new ItemStack[invList.size()];
            for (int i = 0; i < invList.size(); i++) {
                Object entry = invList.get(i);
                if (entry instanceof ItemStack) {
                    contents[i] = (ItemStack) entry;
                } else {
                    contents[i] = null;
                }
            }
            player.getInventory().setContents(contents);
        }

        // Restore armor
        List<?> armorList = config.getList("armor");
        if (armorList != null) {
            ItemStack[] armor = new ItemStack[armorList.size()];
            for (int i = 0; i < armorList.size(); i++) {
                Object entry = armorList.get(i);
                if (entry instanceof ItemStack) {
                    armor[i] = (ItemStack) entry;
                } else {
                    armor[i] = null;
                }
            }
            player.getInventory().setArmorContents(armor);
        }

        // Restore offhand
        ItemStack offhand = config.getItemStack("offhand");
        if (offhand != null) {
            player.getInventory().setItemInOffHand(offhand);
        }

        // Restore enderchest
        List<?> enderList = config.getList("enderchest");
        if (enderList != null) {
            ItemStack[] ender = new ItemStack[enderList.size()];
            for (int i = 0; i < enderList.size(); i++) {
                Object entry = enderList.get(i);
                if (entry instanceof ItemStack) {
                    ender[i] = (ItemStack) entry;
                } else {
                    ender[i] = null;
                }
            }
            player.getEnderChest().setContents(ender);
        }

        player.setHealth(Math.min(config.getDouble("health", 20), player.getMaxHealth()));
        player.setFoodLevel(config.getInt("food", 20));
        player.setSaturation((float) config.getDouble("saturation", 20));
        player.setExp((float) config.getDouble("exp", 0));
        player.setLevel(config.getInt("level", 0));

        // Delete saved data after restoration
        playerFile.delete();
    }
    
    /**
     * True between entering and the delayed restore after leaving, since the restore deletes the
     * file.
     */
    public boolean hasSavedData(Player player) {
        File playerFile = new File(savedPlayersFolder, player.getUniqueId() + ".yml");
        return playerFile.exists();
    }

    /**
     * Scans down the block column under the given location from the top build height and returns
     * the centre of the first solid block's column, one block above it; for a solid block at y =
     * -61 the result is (x + 0.5, -60, z + 0.5).
     */
    private org.bukkit.Location findSafeLocation(org.bukkit.Location location) {
        World world = location.getWorld();
        int x = location.getBlockX();
        int z = location.getBlockZ();

        // The loop stops above getMinHeight, so the lowest layer is never tested; with no solid
        // block found, the original location is returned.
        for (int y = world.getMaxHeight() - 1; y > world.getMinHeight(); y--) {
            Block block = world.getBlockAt(x, y, z);
            if (block.getType().isSolid()) {
                return new org.bukkit.Location(world, x + 0.5, y + 1, z + 0.5);
            }
        }

        return location;
    }

    // ========== SHUTDOWN MANAGEMENT ==========
    
    public void shutdownTestWorld(int minutes) {
        this.isShutdown = true;
        // Cancelling any earlier reopen task keeps an older, shorter shutdown from reopening the
        // world early.
        if (reopenTask != null) reopenTask.cancel();
        if (minutes > 0) {
            // For 15 minutes the end time is now + 900,000 ms and the task waits 15 × 60 × 20 =
            // 18,000 ticks, so both agree.
            shutdownEndTime = System.currentTimeMillis() + (minutes * 60 * 1000L);
            
            // Schedule auto-start
            reopenTask = new BukkitRunnable() {
                @Override
                public void run() {
                    startTestWorld();
                    Bukkit.broadcastMessage(ChatColor.GREEN + "The test world has reopened!");
                }
            }.runTaskLater(plugin, minutes * 60 * 20L);
        } else {
            shutdownEndTime = 0;
        }
        
        // Kick non-op players
        if (testWorld != null) {
            for (Player p : testWorld.getPlayers()) {
                if (!p.isOp()) {
                    p.sendMessage(ChatColor.RED + "The test world is being shut down!");
                    leaveTestWorld(p);
                }
            }
        }
    }

    /**
     * Opens the world and clears the end time; it is also what the scheduled reopen task calls.
     */
    public void startTestWorld() {
        this.isShutdown = false;
        this.shutdownEndTime = 0;
    }

    public boolean isTestWorldShutdown() {
        return isShutdown;
    }

    /**
     * Returns 0 when open or closed indefinitely, and never a negative value once the end time has
     * passed but the reopen task has not yet run.
     */
    public long getShutdownRemainingMinutes() {
        if (!isShutdown || shutdownEndTime == 0) return 0;
        return Math.max(0, (shutdownEndTime - System.currentTimeMillis()) / 1000 / 60);
    }

    // ========== WEAPON MANAGEMENT ==========
    
    private void loadWeaponSettings() {
        // The set is rebuilt from disk on each load, so ids toggled in memory but not saved would
        // be replaced.
        disabledWeapons.clear();
        
        if (!weaponSettingsFile.exists()) {
            // First run - set defaults
            disabledWeapons.addAll(DEFAULT_DISABLED_WEAPONS);
            saveWeaponSettings();
            return;
        }
        
        YamlConfiguration config = YamlConfiguration.loadConfiguration(weaponSettingsFile);
        List<String> list = config.getStringList("disabled_weapons");
        disabledWeapons.addAll(list);
        
        // Check for new weapons that need defaults
        boolean modified = false;
        // A default id that appears in neither list is one the file has never seen, so it starts
        // disabled; an id in enabled_new_weapons was turned on by toggling and stays enabled.
        for (String defaultDisabled : DEFAULT_DISABLED_WEAPONS) {
            if (!config.getStringList("disabled_weapons").contains(defaultDisabled) && 
                !config.getStringList("enabled_new_weapons").contains(defaultDisabled)) {
                disabledWeapons.add(defaultDisabled);
                modified = true;
            }
        }
        
        // The file is rewritten only when a new default was added, so an unchanged load does no
        // disk write.
        if (modified) {
            saveWeaponSettings();
        }
    }
    
    /**
     * Writes the disabled set plus every default id that is not disabled; that second list is what
     * lets loadWeaponSettings tell an enabled default apart from one it has never seen.
     */
    public void saveWeaponSettings() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("disabled_weapons", new ArrayList<>(disabledWeapons));
        
        List<String> enabledNew = new ArrayList<>();
        for (String s : DEFAULT_DISABLED_WEAPONS) {
            if (!disabledWeapons.contains(s)) {
                enabledNew.add(s);
            }
        }
        config.set("enabled_new_weapons", enabledNew);
        
        try {
            config.save(weaponSettingsFile);
        } catch (java.io.IOException e) {
            plugin.getLogger().severe("Failed to save weapon settings!");
            e.printStackTrace();
        }
    }
    
    /**
     * Lower-cases the id so lookups match the lower-case ids stored by toggleWeapon; a null id
     * throws.
     */
    public boolean isWeaponDisabled(String weaponId) {
        return disabledWeapons.contains(weaponId.toLowerCase());
    }
    
    /**
     * Flips the weapon's state and saves at once; returns true when the weapon is now enabled and
     * false when it is now disabled.
     */
    public boolean toggleWeapon(String weaponId) {
        String id = weaponId.toLowerCase();
        if (disabledWeapons.contains(id)) {
            disabledWeapons.remove(id);
            saveWeaponSettings();
            return true;
        } else {
            disabledWeapons.add(id);
            saveWeaponSettings();
            return false;
        }
    }
    
    /**
     * Returns a copy so callers cannot change the set without going through toggleWeapon.
     */
    public Set<String> getDisabledWeapons() {
        return new HashSet<>(disabledWeapons);
    }
    
    /**
     * A fixed list of 18 ids; Arrays.asList gives a fixed-size list, so callers cannot add or
     * remove entries.
     */
    public List<String> getAllWeaponIds() {
        return Arrays.asList(
            "bloodlust", "boneblade", "vulcanscrossbow", "hyperion", "hyperionlite",
            "wandofillusion", "frostscythe", "crazyslots", "nightpiercer",
            "windweaver", "witherbone", "shadowblade", "pureblade",
            "earthgauntlet", "paladinbattleaxe", "cutlass", "palecrossbow", "contagionsignal"
        );
    }
    
    /**
     * The 18 weapon ids followed by 14 further item ids, 32 in total, again as a fixed-size list.
     */
    public List<String> getAllItemIds() {
        return Arrays.asList(
            "bloodlust", "boneblade", "vulcanscrossbow", "hyperion", "hyperionlite",
            "wandofillusion", "frostscythe", "crazyslots", "nightpiercer",
            "windweaver", "witherbone", "shadowblade", "pureblade",
            "earthgauntlet", "paladinbattleaxe", "cutlass", "palecrossbow", "contagionsignal",
            "copperhelmet", "copperchestplate", "copperleggings", "copperboots", "copperpickaxe",
            "wardenheart", "weaponhandle", "illusioncore", "hyperionshard",
            "nightpiercershard", "vulkanhead", "deityshard", "holyshard", "relicshard"
        );
    }
}
