/*
 * Hands a player a named weapon, armor piece or crafting item while they are in the test world,
 * and offers tab completion over the same names. The constructor fills two registries once:
 * displayNames holds every giveable id in registration order with its chat name, and weaponIds
 * marks the ids treated as weapons. onCommand checks the sender, the world, the id and the
 * test-world disable list. For a weapon id it first clears tagged items from the inventory, then
 * createWeaponById builds the stack, which is added with any overflow dropped at the player's
 * feet. The two getters hand out copies of the registries.
 */
package com.telsavex.testworld;

import com.telsavex.TelsaVex;
import com.telsavex.items.HyperionShard;
import com.telsavex.items.IllusionCore;
import com.telsavex.items.NightpiercerShard;
import com.telsavex.items.VulkanHead;
import com.telsavex.items.WardenHeart;
import com.telsavex.items.WeaponHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class GiveWeaponCommand implements CommandExecutor, TabCompleter {
    private final TelsaVex plugin;
    /**
     * Registration order is kept, so the item list and tab completion follow the order of
     * registerWeapons. Every weapon id is also put here, which makes containsKey the single test
     * for a known id.
     */
    private final Map<String, String> displayNames = new LinkedHashMap<>(); // id -> display name
    /**
     * A HashSet keeps no order, so the weapon line of the usage output need not match registration
     * order.
     */
    private final Set<String> weaponIds = new HashSet<>(); // Track which entries are weapons (not items)

    public GiveWeaponCommand(TelsaVex plugin) {
        this.plugin = plugin;
        // Both registries are filled here and nowhere else; the getters return copies, so the sets
        // of ids never change after construction.
        registerWeapons();
    }

    /**
     * Each id registered here needs a matching case in createWeaponById. Without one, the id
     * passes validation and the player gets the "Failed to create item" message, because the
     * switch falls to its null default.
     */
    private void registerWeapons() {
        // Weapons are tracked so only 1 can be held at a time
        weaponIds.add("bloodlust");
        weaponIds.add("boneblade");
        weaponIds.add("vulcanscrossbow");
        weaponIds.add("hyperion");
        weaponIds.add("wandofillusion");
        weaponIds.add("frostscythe");
        weaponIds.add("crazyslots");
        weaponIds.add("nightpiercer");
        weaponIds.add("windweaver");
        weaponIds.add("witherbone");
        weaponIds.add("shadowblade");
        weaponIds.add("pureblade");
        weaponIds.add("earthgauntlet");
        weaponIds.add("paladinbattleaxe");
        weaponIds.add("cutlass");
        weaponIds.add("palecrossbow");

        // Weapon display names
        displayNames.put("bloodlust", "Bloodlust");
        displayNames.put("boneblade", "Bone Blade");
        displayNames.put("vulcanscrossbow", "Vulcan's Crossbow");
        displayNames.put("hyperion", "Hyperion");
        displayNames.put("wandofillusion", "Wand of Illusion");
        displayNames.put("frostscythe", "Frost Scythe");
        displayNames.put("crazyslots", "Crazy Slots");
        displayNames.put("nightpiercer", "Nightpiercer");
        displayNames.put("windweaver", "Windweaver");
        displayNames.put("witherbone", "Witherbone");
        displayNames.put("shadowblade", "Shadow Blade");
        displayNames.put("pureblade", "Pure Blade");
        displayNames.put("earthgauntlet", "Earth Gauntlet");
        displayNames.put("paladinbattleaxe", "Paladin Battle Axe");
        displayNames.put("cutlass", "Cutlass");
        displayNames.put("palecrossbow", "Pale Crossbow");

        // Armor and gear (can have multiple)
        displayNames.put("copperhelmet", "Copper Helmet");
        displayNames.put("copperchestplate", "Copper Chestplate");
        displayNames.put("copperleggings", "Copper Leggings");
        displayNames.put("copperboots", "Copper Boots");
        displayNames.put("copperpickaxe", "Copper Pickaxe");

        // Misc items (can have multiple)
        displayNames.put("wardenheart", "Warden Heart");
        displayNames.put("weaponhandle", "Weapon Handle");
        displayNames.put("illusioncore", "Illusion Core");
        displayNames.put("hyperionshard", "Hyperion Shard");
        displayNames.put("nightpiercershard", "Nightpiercer Shard");
        displayNames.put("vulkanhead", "Vulkan Head");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players qualify, since the result goes into a player inventory; console and other
        // senders get a plain message and true, so no usage text is shown.
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;

        // Check if player is in test world
        if (!plugin.getTestWorldManager().isInTestWorld(player)) {
            player.sendMessage(ChatColor.RED + "This command can only be used in the test world!");
            player.sendMessage(ChatColor.YELLOW + "Use /testworld to enter the test world first.");
            return true;
        }

        // With no argument nothing is given; the command prints two lists, both filtered through
        // the test-world disable list.
        if (args.length == 0) {
            // List all available items
            player.sendMessage(ChatColor.GOLD + "=== Available Weapons & Items ===");
            player.sendMessage(ChatColor.YELLOW + "Usage: /giveweapon <name>");
            player.sendMessage("");

            // Group by type
            player.sendMessage(ChatColor.RED + "Weapons (1 at a time):");
            StringBuilder weapons = new StringBuilder();
            for (String id : weaponIds) {
                if (!plugin.getTestWorldManager().isWeaponDisabled(id)) {
                    if (weapons.length() > 0) weapons.append(ChatColor.GRAY + ", ");
                    weapons.append(ChatColor.WHITE + id);
                }
            }
            player.sendMessage(weapons.toString());
            player.sendMessage("");

            player.sendMessage(ChatColor.AQUA + "Items:");
            StringBuilder items = new StringBuilder();
            // The item list is derived rather than stored: any registered id outside weaponIds, so
            // armor, the pickaxe and the misc items all appear under "Items".
            for (String id : displayNames.keySet()) {
                if (!weaponIds.contains(id) && !plugin.getTestWorldManager().isWeaponDisabled(id)) {
                    if (items.length() > 0) items.append(ChatColor.GRAY + ", ");
                    items.append(ChatColor.WHITE + id);
                }
            }
            player.sendMessage(items.toString());

            return true;
        }

        // Lower-casing makes ids case-insensitive, e.g. "/giveweapon FrostScythe" resolves to
        // "frostscythe". Any arguments after the first are ignored.
        String weaponId = args[0].toLowerCase();

        if (!displayNames.containsKey(weaponId)) {
            player.sendMessage(ChatColor.RED + "Unknown item: " + weaponId);
            player.sendMessage(ChatColor.YELLOW + "Use /giveweapon to see available items.");
            return true;
        }

        // Check if weapon is disabled in test world
        if (plugin.getTestWorldManager().isWeaponDisabled(weaponId)) {
            player.sendMessage(ChatColor.RED + "This item is currently disabled in the test world.");
            return true;
        }

        // If it's a weapon, remove any other weapons first
        if (weaponIds.contains(weaponId)) {
            // Removal runs before the new stack is created, so the item being given is never
            // cleared by it. Tagged items are already gone by the time createWeaponById runs, even
            // if it returns null.
            removeWeaponItems(player);
        }

        // Create and give the item
        ItemStack item = createWeaponById(weaponId);
        if (item != null) {
            // addItem returns the stacks that did not fit, keyed by argument index, and each
            // leftover is dropped at the player's location, so a full inventory still yields the
            // item.
            player.getInventory().addItem(item).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));

            // Special handling for Bloodlust
            if (weaponId.equals("bloodlust")) {
                // Only Bloodlust changes stored player data: the kill count is set to 5 and saved
                // at once. No other id touches the data manager.
                plugin.getPlayerDataManager().getData(player).setBloodlustKills(5);
                plugin.getPlayerDataManager().savePlayerData(player);
            }

            player.sendMessage(ChatColor.GREEN + "You received: " + ChatColor.GOLD + displayNames.get(weaponId));
        } else {
            player.sendMessage(ChatColor.RED + "Failed to create item: " + weaponId);
        }

        return true;
    }

    /**
     * Maps a registered id to a newly built stack. Weapons come from the plugin's weapon
     * providers, armor and the pickaxe from its gear providers, and misc items from static
     * factories. Any other id returns null, which onCommand reports as a failure.
     */
    private ItemStack createWeaponById(String id) {
        switch (id) {
            // Weapons
            case "bloodlust": return plugin.getBloodlustWeapon().createWeapon();
            case "boneblade": return plugin.getBoneBladeWeapon().createWeapon();
            case "vulcanscrossbow": return plugin.getVulcansCrossbowWeapon().createWeapon();
            case "hyperion": return plugin.getHyperionWeapon().createWeapon();
            case "wandofillusion": return plugin.getWandOfIllusionWeapon().createWeapon();
            case "frostscythe": return plugin.getFrostScytheWeapon().createWeapon();
            case "crazyslots": return plugin.getCrazySlotsWeapon().createWeapon();
            case "nightpiercer": return plugin.getNightpiercerWeapon().createWeapon();
            case "windweaver": return plugin.getWindweaverWeapon().createWeapon();
            case "witherbone": return plugin.getWitherboneWeapon().createWeapon();
            case "shadowblade": return plugin.getShadowBladeWeapon().createWeapon();
            case "pureblade": return plugin.getPureBladeWeapon().createWeapon();
            case "earthgauntlet": return plugin.getEarthGauntletWeapon().createWeapon();
            case "paladinbattleaxe": return plugin.getPaladinBattleAxeWeapon().createWeapon();
            case "cutlass": return plugin.getCutlassWeapon().createWeapon();
            case "palecrossbow": return plugin.getPaleCrossbowWeapon().createWeapon();
            // Armor and gear
            case "copperhelmet": return plugin.getCopperHelmet().createArmor();
            case "copperchestplate": return plugin.getCopperChestplate().createArmor();
            case "copperleggings": return plugin.getCopperLeggings().createArmor();
            case "copperboots": return plugin.getCopperBoots().createArmor();
            case "copperpickaxe": return plugin.getCopperPickaxe().createItem();
            // Misc items
            case "wardenheart": return WardenHeart.createWardenHeart();
            case "weaponhandle": return WeaponHandle.createWeaponHandle();
            case "illusioncore": return IllusionCore.createIllusionCore();
            case "hyperionshard": return HyperionShard.createHyperionShard();
            case "nightpiercershard": return NightpiercerShard.createNightpiercerShard();
            case "vulkanhead": return VulkanHead.createVulkanHead();
            default: return null;
        }
    }

    /**
     * The key is rebuilt on each call from this plugin's namespace and the name "altar_weapon", so
     * only items tagged under that exact key match. Untagged items, including ordinary weapons,
     * are left alone.
     */
    private void removeWeaponItems(Player player) {
        // Only remove items with the weapon tag - other items are kept
        NamespacedKey key = new NamespacedKey(plugin, "altar_weapon");

        // Check all inventory slots
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (isWeaponItem(item, key)) {
                player.getInventory().setItem(i, null);
            }
        }

        // Check off-hand
        ItemStack offhand = player.getInventory().getItemInOffHand();
        if (isWeaponItem(offhand, key)) {
            player.getInventory().setItemInOffHand(null);
        }
    }

    /**
     * Null and AIR stacks are rejected before getItemMeta is called. A stack matches only if its
     * persistent data holds a STRING under the key, so a value stored under the same key with
     * another type does not count.
     */
    private boolean isWeaponItem(ItemStack item, NamespacedKey key) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        return meta.getPersistentDataContainer().has(key, PersistentDataType.STRING);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, by prefix on the lower-cased input. For example,
        // "fr" yields "frostscythe", and an empty argument yields every enabled id. There is no
        // test-world check here, unlike onCommand.
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            List<String> completions = new ArrayList<>();

            for (String id : displayNames.keySet()) {
                if (id.startsWith(input) && !plugin.getTestWorldManager().isWeaponDisabled(id)) {
                    completions.add(id);
                }
            }

            return completions;
        }
        return Collections.emptyList();
    }

    /**
     * Callers get a fresh ordered copy, so changes they make to it do not reach the registry.
     */
    public Map<String, String> getAllItems() {
        return new LinkedHashMap<>(displayNames);
    }

    /**
     * Also a copy, with the same unordered iteration as the field.
     */
    public Set<String> getWeaponIds() {
        return new HashSet<>(weaponIds);
    }
}
