/*
 * Serves an operator-only command that opens a paged 54-slot chest inventory listing toggleable
 * weapons and items, each shown green or red by its state in the plugin's test world manager.
 * Clicks in that inventory flip one entry, or every entry, through the manager and then reopen the
 * view so it shows the new state. The insertion order of displayNames fixes which slot each entry
 * lands in, and both openGUI and onInventoryClick depend on that order. The current page is
 * carried only in the inventory title, and the click handler parses it back to map a slot to an
 * entry.
 */
package com.telsavex.testworld;

import com.telsavex.TelsaVex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Acts as both the command handler and the click listener, so the slot layout built in openGUI and
 * the slot decoding in onInventoryClick share the same key map.
 */
public class WeaponSettingsGUI implements CommandExecutor, Listener {
    
    private final TelsaVex plugin;
    /**
     * The page suffix is appended after this prefix, and the click handler matches by prefix, so
     * every page counts as this GUI.
     */
    private static final String guiTitle = ChatColor.DARK_PURPLE + "Weapon & Item Settings";
    
    // Display names of all toggleable entries, and the keys that are weapons
    private final Map<String, String> displayNames = new LinkedHashMap<>();
    /**
     * Only selects the glass-pane icon and the "Weapon" lore label; keys missing from this set can
     * still be toggled like any other entry.
     */
    private final Set<String> weaponKeys = new HashSet<>();
    
    public WeaponSettingsGUI(TelsaVex plugin) {
        this.plugin = plugin;
        initItems();
    }
    
    /**
     * Registers 16 weapons, 5 copper pieces and 9 materials, 30 entries in all, so with 45 tiles
     * per page the whole list fits on one page and the next-page arrow does not appear.
     */
    private void initItems() {
        // Weapons
        weaponKeys.add("bloodlust");
        weaponKeys.add("boneblade");
        weaponKeys.add("vulcanscrossbow");
        weaponKeys.add("hyperion");
        weaponKeys.add("wandofillusion");
        weaponKeys.add("frostscythe");
        weaponKeys.add("crazyslots");
        weaponKeys.add("nightpiercer");
        weaponKeys.add("windweaver");
        weaponKeys.add("witherbone");
        weaponKeys.add("shadowblade");
        weaponKeys.add("pureblade");
        weaponKeys.add("earthgauntlet");
        weaponKeys.add("paladinbattleaxe");
        weaponKeys.add("cutlass");
        weaponKeys.add("palecrossbow");
        
        // Display names for weapons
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
        
        // Add Armor and tools
        displayNames.put("copperhelmet", "Copper Helmet");
        displayNames.put("copperchestplate", "Copper Chestplate");
        displayNames.put("copperleggings", "Copper Leggings");
        displayNames.put("copperboots", "Copper Boots");
        displayNames.put("copperpickaxe", "Copper Pickaxe");
        
        // Add Materials
        displayNames.put("wardenheart", "Warden Heart");
        displayNames.put("weaponhandle", "Weapon Handle");
        displayNames.put("illusioncore", "Illusion Core");
        displayNames.put("hyperionshard", "Hyperion Shard");
        displayNames.put("nightpiercershard", "Nightpiercer Shard");
        displayNames.put("vulkanhead", "Vulkan Head");
        displayNames.put("deityshard", "Deity Shard");
        displayNames.put("holyshard", "Holy Shard");
        displayNames.put("relicshard", "Relic Shard");
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (!player.isOp()) {
            player.sendMessage(ChatColor.RED + "You must be an operator to use this command.");
            return true;
        }
        
        openGUI(player, 0);
        return true;
    }
    
    /**
     * page is zero-based; the title and the page label show page + 1, which the click handler
     * converts back.
     */
    private void openGUI(Player player, int page) {
        Inventory inv = Bukkit.createInventory(null, 54, guiTitle + " (Page " + (page + 1) + ")");
        
        List<String> allKeys = new ArrayList<>(displayNames.keySet());
        int itemsPerPage = 45; // 5 rows of 9, leaving bottom row for controls
        int startIndex = page * itemsPerPage;
        // Math.min stops the last page at the end of the list; with 30 keys, page 0 covers indices
        // 0 to 29 and slots 30 to 44 stay empty.
        int endIndex = Math.min(startIndex + itemsPerPage, allKeys.size());
        
        // Add items for this page
        for (int i = startIndex; i < endIndex; i++) {
            String weaponKey = allKeys.get(i);
            String displayName = displayNames.get(weaponKey);
            
            // State is read fresh on every open, so a reopened view always reflects the manager
            // after a toggle.
            boolean isEnabled = !plugin.getTestWorldManager().isWeaponDisabled(weaponKey);
            boolean isWeapon = weaponKeys.contains(weaponKey);
            
            // Concrete for non-weapon items, glass pane for weapons
            Material material;
            if (isEnabled) {
                material = isWeapon ? Material.LIME_STAINED_GLASS_PANE : Material.LIME_CONCRETE;
            } else {
                material = isWeapon ? Material.RED_STAINED_GLASS_PANE : Material.RED_CONCRETE;
            }
            
            ItemStack itemStack = new ItemStack(material);
            ItemMeta meta = itemStack.getItemMeta();
            
            meta.setDisplayName((isEnabled ? ChatColor.GREEN : ChatColor.RED) + displayName);
            
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + (isWeapon ? "Weapon" : "Item"));
            lore.add("");
            lore.add(isEnabled ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED");
            lore.add("");
            lore.add(ChatColor.YELLOW + "Click to toggle");
            meta.setLore(lore);
            
            itemStack.setItemMeta(meta);
            // Tile slot is the index relative to the page start, so entries only ever occupy slots
            // 0 to 44; onInventoryClick reverses this as page * 45 + slot.
            inv.setItem(i - startIndex, itemStack);
        }
        
        // Add navigation controls
        int totalPages = (int) Math.ceil((double) allKeys.size() / itemsPerPage);
        
        // Previous page button (bottom left)
        if (page > 0) {
            ItemStack prevPage = new ItemStack(Material.ARROW);
            ItemMeta prevMeta = prevPage.getItemMeta();
            prevMeta.setDisplayName(ChatColor.YELLOW + "<< Previous Page");
            prevPage.setItemMeta(prevMeta);
            inv.setItem(45, prevPage);
        }
        
        // Page info (bottom center)
        ItemStack pageInfo = new ItemStack(Material.PAPER);
        ItemMeta infoMeta = pageInfo.getItemMeta();
        infoMeta.setDisplayName(ChatColor.WHITE + "Page " + (page + 1) + " of " + totalPages);
        pageInfo.setItemMeta(infoMeta);
        inv.setItem(49, pageInfo);
        
        // Next page button (bottom right)
        if (page < totalPages - 1) {
            ItemStack nextPage = new ItemStack(Material.ARROW);
            ItemMeta nextMeta = nextPage.getItemMeta();
            nextMeta.setDisplayName(ChatColor.YELLOW + "Next Page >>");
            nextPage.setItemMeta(nextMeta);
            inv.setItem(53, nextPage);
        }
        
        // Enable all button
        ItemStack enableAll = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta enableMeta = enableAll.getItemMeta();
        enableMeta.setDisplayName(ChatColor.GREEN + "Enable All");
        enableAll.setItemMeta(enableMeta);
        inv.setItem(46, enableAll);
        
        // Disable all button
        ItemStack disableAll = new ItemStack(Material.REDSTONE_BLOCK);
        ItemMeta disableMeta = disableAll.getItemMeta();
        disableMeta.setDisplayName(ChatColor.RED + "Disable All");
        disableAll.setItemMeta(disableMeta);
        inv.setItem(52, disableAll);
        
        player.openInventory(inv);
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        // Title prefix is the only test that this inventory belongs to the GUI.
        if (!title.startsWith(guiTitle)) return;
        
        // Cancelled before the other checks, so clicks anywhere in the view, including the
        // player's own inventory below, cannot move items in or out.
        event.setCancelled(true);
        
        // Slot numbers below refer to the chest, so clicks in the player's inventory are ignored
        // after cancellation.
        if (event.getClickedInventory() != event.getView().getTopInventory()) return;
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        
        if (!player.isOp()) return;
        
        ItemStack clicked = event.getCurrentItem();
        // Empty slots, such as unused tiles on the last page, are ignored here.
        if (clicked == null || clicked.getType() == Material.AIR) return;
        
        int slot = event.getSlot();
        
        // Extract current page from title
        int currentPage = 0;
        try {
            // Takes the text between "(Page " and the first ")", e.g. "... (Page 2)" gives 2,
            // stored as page index 1; if parsing fails the page stays 0.
            String pageStr = title.substring(title.indexOf("(Page ") + 6, title.indexOf(")"));
            currentPage = Integer.parseInt(pageStr) - 1;
        } catch (Exception e) {}
        // A final copy is needed for capture in the lambdas below; each reopen is scheduled for a
        // later tick through runTask instead of opening a new inventory inside the click event.
        final int page = currentPage;
        
        // Handle navigation buttons
        if (slot == 45 && clicked.getType() == Material.ARROW) {
            // Previous page
            Bukkit.getScheduler().runTask(plugin, () -> openGUI(player, page - 1));
            return;
        }
        
        if (slot == 53 && clicked.getType() == Material.ARROW) {
            // Next page
            Bukkit.getScheduler().runTask(plugin, () -> openGUI(player, page + 1));
            return;
        }
        
        if (slot == 46 && clicked.getType() == Material.EMERALD_BLOCK) {
            // Enable all
            for (String key : displayNames.keySet()) {
                // Only disabled entries are toggled, because toggleWeapon flips state and calling
                // it on every key would disable the enabled ones.
                if (plugin.getTestWorldManager().isWeaponDisabled(key)) {
                    plugin.getTestWorldManager().toggleWeapon(key);
                }
            }
            player.sendMessage(ChatColor.GREEN + "All weapons and items have been enabled.");
            Bukkit.getScheduler().runTask(plugin, () -> openGUI(player, page));
            return;
        }
        
        if (slot == 52 && clicked.getType() == Material.REDSTONE_BLOCK) {
            // Disable all
            for (String key : displayNames.keySet()) {
                // Mirror of Enable All: only enabled entries are flipped, so already disabled ones
                // stay disabled.
                if (!plugin.getTestWorldManager().isWeaponDisabled(key)) {
                    plugin.getTestWorldManager().toggleWeapon(key);
                }
            }
            player.sendMessage(ChatColor.RED + "All weapons and items have been disabled.");
            Bukkit.getScheduler().runTask(plugin, () -> openGUI(player, page));
            return;
        }
        
        // Handle weapon/item toggle
        if (slot < 45) {
            List<String> allKeys = new ArrayList<>(displayNames.keySet());
            // Reverses the layout in openGUI: page index 1, slot 3 gives entry 48.
            int itemIndex = currentPage * 45 + slot;
            
            // The bounds check stops slot positions past the end of the list from reading beyond
            // allKeys.
            if (itemIndex < allKeys.size()) {
                String weaponKey = allKeys.get(itemIndex);
                // The boolean returned by toggleWeapon is treated as the entry's new enabled state
                // and chooses the message below.
                boolean isEnabled = plugin.getTestWorldManager().toggleWeapon(weaponKey);
                String displayName = displayNames.get(weaponKey);
                
                if (isEnabled) {
                    player.sendMessage(ChatColor.GREEN + displayName + " is now ENABLED.");
                } else {
                    player.sendMessage(ChatColor.RED + displayName + " is now DISABLED.");
                }
                
                // Refresh the GUI
                Bukkit.getScheduler().runTask(plugin, () -> openGUI(player, page));
            }
        }
    }
    
    // Returns a copy of all keys and their display names
    public Map<String, String> getAllItems() {
        // A new LinkedHashMap keeps the display order, and callers who change it do not alter the
        // GUI's own map.
        return new LinkedHashMap<>(displayNames);
    }
}
