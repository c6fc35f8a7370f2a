/*
 * Runs an operator-only command that places a crafting altar on the block the player is looking
 * at, and completes its single argument. onCommand lowercases the argument and looks it up in a
 * static, ordered table of AltarInfo records. On a hit it builds the requirement lore from
 * AltarLore and hands display name, color, model data and material to a new AltarManager. On a
 * miss it falls back first to the AltarSMPS2 plugin, probed by reflection, then to MythicWeapons,
 * in each case by dispatching that plugin's own command as the player. Tab completion merges
 * prefix matches from the same three sources in the same order, and other classes read the table
 * through getAltarNames and getAltarInfo.
 */
package com.telsavex.altars;

import altar.crafting.AltarLore;

import com.telsavex.TelsaVex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AltarSpawnCommand implements CommandExecutor, TabCompleter {
    private final TelsaVex plugin;

    /**
     * A LinkedHashMap keeps insertion order, so the usage message and tab completion list keys in
     * the order registered below. Keys must be lowercase, because onCommand lowercases the
     * argument before lookup; a key with capitals could never be reached.
     */
    private static final Map<String, AltarInfo> altars = new LinkedHashMap<>();

    static {
        // Each entry maps a command key to display name, color, model data number and the recipe
        // key given to AltarLore. The four-argument form uses NETHERITE_SWORD as the material. The
        // same number can appear under different materials, for example 1 for boneblade (sword)
        // and vulcanscrossbow (crossbow).
        altars.put("bloodlust", new AltarInfo("Bloodlust", ChatColor.RED, 3, "bloodlust"));
        altars.put("boneblade", new AltarInfo("Bone Blade", ChatColor.WHITE, 1, "boneblade"));
        altars.put("hyperion", new AltarInfo("Hyperion", ChatColor.GOLD, 6, "hyperion"));
        altars.put("nightpiercer", new AltarInfo("Nightpiercer", ChatColor.DARK_RED, 5, "nightpiercer"));
        // This is the only entry whose recipe key ("vulcan") differs from its command key, so
        // recipe lookups for it use "vulcan", not "vulcanscrossbow".
        altars.put("vulcanscrossbow", new AltarInfo("Vulcan's Crossbow", ChatColor.DARK_RED, 1, "vulcan", Material.CROSSBOW));
        altars.put("wandofillusion", new AltarInfo("Wand of Illusion", ChatColor.DARK_PURPLE, 2, "wandofillusion"));
        altars.put("frostscythe", new AltarInfo("Frost Scythe", ChatColor.AQUA, 4, "frostscythe"));
        altars.put("contagionsignal", new AltarInfo("Contagion Signal", ChatColor.DARK_GRAY, 0, "contagionsignal", Material.STRIPPED_CRIMSON_HYPHAE));
        altars.put("witherbone", new AltarInfo("Withered Blade", ChatColor.DARK_GRAY, 9, "witherbone"));
        altars.put("windweaver", new AltarInfo("Windweaver", ChatColor.AQUA, 12, "windweaver"));
        altars.put("vulkanhead", new AltarInfo("Vulkan Head", ChatColor.DARK_RED, 3, "vulkanhead", Material.CLAY_BALL));
        altars.put("pureblade", new AltarInfo("Pure Blade", ChatColor.DARK_AQUA, 7, "pureblade"));
        altars.put("earthgauntlet", new AltarInfo("Earth Gauntlet", ChatColor.GOLD, 8, "earthgauntlet"));
        altars.put("cutlass", new AltarInfo("Cutlass", ChatColor.AQUA, 11, "cutlass"));
        altars.put("paladinbattleaxe", new AltarInfo("Paladin's Battle Axe", ChatColor.GOLD, 2, "paladinbattleaxe", Material.NETHERITE_AXE));
        altars.put("shadowblade", new AltarInfo("Shadow Blade", ChatColor.DARK_GRAY, 10, "shadowblade"));
        altars.put("crazyslots", new AltarInfo("Crazy Slots", ChatColor.LIGHT_PURPLE, 4, "crazyslots", Material.CLAY_BALL));
        altars.put("weaponhandle", new AltarInfo("Weapon Handle", ChatColor.RED, 2, "weaponhandle", Material.CLAY_BALL));
        altars.put("hyperionshard", new AltarInfo("Hyperion Shard", ChatColor.GOLD, 15, "hyperionshard", Material.GOLD_NUGGET));
        altars.put("nightpiercershard", new AltarInfo("Nightpiercer Shard", ChatColor.DARK_RED, 16, "nightpiercershard", Material.IRON_NUGGET));
        altars.put("illusioncore", new AltarInfo("Illusion Core", ChatColor.DARK_PURPLE, 17, "illusioncore", Material.HEAVY_CORE));
        altars.put("palecrossbow", new AltarInfo("Pale Crossbow", ChatColor.GRAY, 2, "palecrossbow", Material.CROSSBOW));
        altars.put("playertracker", new AltarInfo("Player Tracker", ChatColor.RED, 21, "playertracker", Material.COMPASS));
        altars.put("copperhelmet", new AltarInfo("Copper Helmet", ChatColor.GOLD, 22, "copperhelmet", Material.LEATHER_HELMET));
        altars.put("copperchestplate", new AltarInfo("Copper Chestplate", ChatColor.GOLD, 23, "copperchestplate", Material.LEATHER_CHESTPLATE));
        altars.put("copperpickaxe", new AltarInfo("Copper Pickaxe", ChatColor.GOLD, 1, "copperpickaxe", Material.NETHERITE_PICKAXE));
        altars.put("copperpickaxeupgrade", new AltarInfo("Copper Pickaxe Upgrade", ChatColor.GOLD, 24, "copperpickaxeupgrade", Material.IRON_PICKAXE));
        altars.put("paleshard", new AltarInfo("Pale Shard", ChatColor.GRAY, 25, "paleshard", Material.ECHO_SHARD));
        altars.put("eclipsesword", new AltarInfo("Eclipse", ChatColor.DARK_PURPLE, 14, "eclipsesword"));
        altars.put("wardenheart", new AltarInfo("Warden's Heart", ChatColor.DARK_GREEN, 1, "wardenheart", Material.FEATHER));
        altars.put("knightfall", new AltarInfo("Knightfall", ChatColor.DARK_GRAY, 15, "knightfall", Material.MACE));
        altars.put("striker", new AltarInfo("Striker", ChatColor.AQUA, 1, "striker", Material.BOW));
        altars.put("nukelauncher", new AltarInfo("Nuke Launcher", ChatColor.RED, 4, "nukelauncher", Material.AMETHYST_SHARD));
        altars.put("echo", new AltarInfo("Echo", ChatColor.DARK_PURPLE, 13, "echo"));
        altars.put("fireslash", new AltarInfo("Fire Slash", ChatColor.RED, 0, "fireslash"));
    }

    public AltarSpawnCommand(TelsaVex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Placement depends on the player's line of sight, so console and other senders are
        // refused; returning true stops Bukkit from also printing the command's usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;

        // Only operator status is checked here; no permission node is consulted.
        if (!player.isOp()) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        if (args.length < 1) {
            player.sendMessage(ChatColor.RED + "Usage: /altarspawn <altar_name>");
            player.sendMessage(ChatColor.GRAY + "Available altars: " + ChatColor.YELLOW +
                    String.join(", ", altars.keySet()));
            return true;
        }

        String altarName = args[0].toLowerCase();
        AltarInfo info = altars.get(altarName);

        // The order of fallbacks decides ownership: a name known to AltarSMPS2 goes there even if
        // MythicWeapons also has it. tryMythicWeapons accepts any name while that plugin is
        // enabled, so "Unknown altar" is shown only when MythicWeapons is absent or disabled.
        if (info == null) {
            // Not one of our local altars — delegate to AltarSMPS2 or MythicWeapons
            if (tryAltarsPlugin(player, altarName)) return true;
            if (tryMythicWeapons(player, altarName)) return true;
            player.sendMessage(ChatColor.RED + "Unknown altar: " + altarName);
            player.sendMessage(ChatColor.GRAY + "Available altars: " + ChatColor.YELLOW +
                    String.join(", ", altars.keySet()));
            return true;
        }

        // Requirements come from the recipe key, not the command key. The add below relies on
        // describeRecipe returning a modifiable list.
        List<String> requirements = AltarLore.describeRecipe(plugin, info.key);

        // Special case for Contagion Signal - items are NOT consumed
        if (info.key.equals("contagionsignal")) {
            requirements.add(ChatColor.GREEN + "(Items NOT consumed)");
        }

        // getTargetBlockExact(10) returns null when no block lies within 10 blocks, and the air
        // check covers the remaining case. The block itself is not passed on; createAltar receives
        // the player and works out placement from there.
        Block targetBlock = player.getTargetBlockExact(10);
        if (targetBlock != null && !targetBlock.getType().isAir()) {
            AltarManager altarManager = new AltarManager(plugin);
            altarManager.createAltar(player, info.displayName, info.color, info.modelData, requirements, info.material);
            player.sendMessage(ChatColor.GREEN + "Spawned " + info.color + info.displayName + ChatColor.GREEN + " altar!");
        } else {
            player.sendMessage(ChatColor.RED + "Look at a block within 10 blocks to place the altar.");
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument completes; any later position gets an empty list.
        if (args.length == 1) {
            // Local keys are already lowercase and compare directly. AltarSMPS2 and MythicWeapons
            // names are lowercased only for the comparison and are returned in their own case.
            String partial = args[0].toLowerCase();
            List<String> completions = new ArrayList<>();

            // Local altars
            for (String name : altars.keySet()) {
                if (name.startsWith(partial)) completions.add(name);
            }

            // AltarSMPS2 altar names
            completions.addAll(suggestAltarsPluginNames(partial));

            // MythicWeapons names
            completions.addAll(suggestMythicWeaponNames(partial));

            // No duplicates are removed, so a name offered by several sources appears once per
            // source.
            return completions;
        }
        return Collections.emptyList();
    }

    /**
     * Uses reflection so that AltarSMPS2 is not needed at compile time. Any failure, such as a
     * missing class, a missing static get(String), or an exception inside it, is swallowed and
     * yields false, which lets MythicWeapons try next.
     */
    private boolean tryAltarsPlugin(Player player, String altarName) {
        try {
            org.bukkit.plugin.Plugin altarsPlugin = Bukkit.getPluginManager().getPlugin("AltarSMPS2");
            if (altarsPlugin == null || !altarsPlugin.isEnabled()) return false;
            Class<?> registryClass = Class.forName("com.altarsmps2.altars.AltarRegistry");
            java.lang.reflect.Method getter = registryClass.getMethod("get", String.class);
            // The null receiver requires get to be static; an instance method would throw here and
            // end in false.
            Object altar = getter.invoke(null, altarName);
            if (altar == null) return false;
            // Altar exists → run its own spawn command
            Bukkit.dispatchCommand(player, "altars2 " + altarName);
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Unlike the AltarSMPS2 path, this one does not check that the name exists. It returns true
     * whenever the plugin is enabled and dispatch does not throw, and the boolean from
     * dispatchCommand is ignored.
     */
    private boolean tryMythicWeapons(Player player, String altarName) {
        try {
            org.bukkit.plugin.Plugin mythicPlugin = Bukkit.getPluginManager().getPlugin("MythicWeapons");
            if (mythicPlugin == null || !mythicPlugin.isEnabled()) return false;
            Bukkit.dispatchCommand(player, "altar " + altarName);
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    @SuppressWarnings("unchecked")
    private List<String> suggestAltarsPluginNames(String partial) {
        try {
            org.bukkit.plugin.Plugin altarsPlugin = Bukkit.getPluginManager().getPlugin("AltarSMPS2");
            if (altarsPlugin == null || !altarsPlugin.isEnabled()) return Collections.emptyList();
            Class<?> registryClass = Class.forName("com.altarsmps2.altars.AltarRegistry");
            java.util.Set<String> names = (java.util.Set<String>) registryClass.getMethod("names").invoke(null);
            List<String> result = new ArrayList<>();
            for (String name : names) {
                if (name.toLowerCase().startsWith(partial)) result.add(name);
            }
            return result;
        } catch (Exception ignored) {}
        return Collections.emptyList();
    }

    /**
     * Reads top-level keys under "weapons" in MythicWeapons' config and suggests only those whose
     * "<key>.enabled" is true; a missing flag counts as false. For example, weapons.striker with
     * enabled: true is offered, while one without the flag is not.
     */
    private List<String> suggestMythicWeaponNames(String partial) {
        try {
            org.bukkit.plugin.Plugin mythicPlugin = Bukkit.getPluginManager().getPlugin("MythicWeapons");
            if (mythicPlugin == null || !mythicPlugin.isEnabled()) return Collections.emptyList();
            var cfg = mythicPlugin.getConfig();
            var section = cfg.getConfigurationSection("weapons");
            if (section == null) return Collections.emptyList();
            List<String> result = new ArrayList<>();
            for (String key : section.getKeys(false)) {
                if (!key.toLowerCase().startsWith(partial)) continue;
                if (section.getBoolean(key + ".enabled", false)) result.add(key);
            }
            return result;
        } catch (Exception ignored) {}
        return Collections.emptyList();
    }

    /**
     * This is the map's live key view, not a copy, so a caller removing from it removes the altar
     * from the table.
     */
    public static Set<String> getAltarNames() {
        return altars.keySet();
    }

    /**
     * Exact match with no lowercasing, unlike onCommand; an unknown name returns null.
     */
    public static AltarInfo getAltarInfo(String name) {
        return altars.get(name);
    }

    /**
     * Immutable description of one altar. Its constructors are package-private, so entries are
     * only created inside this package.
     */
    public static class AltarInfo {
        public final String displayName;
        public final ChatColor color;
        public final int modelData;
        public final String key;
        public final Material material;

        AltarInfo(String displayName, ChatColor color, int modelData, String key) {
            this(displayName, color, modelData, key, Material.NETHERITE_SWORD);
        }

        AltarInfo(String displayName, ChatColor color, int modelData, String key, Material material) {
            this.displayName = displayName;
            this.color = color;
            this.modelData = modelData;
            this.key = key;
            this.material = material;
        }
    }
}
