/*
 * Makes a stand named "Copper Pickaxe Upgrade" an altar that trades a well-used copper pickaxe
 * plus the "copperpickaxeupgrade" recipe for Copper Pickaxe II. A pickaxe qualifies when its
 * "altar_item" string data is "copper_pickaxe" and its "blocks_mined" integer reaches the
 * configured threshold. On a hit, the handler builds one missing list with the pickaxe line first
 * and the recipe lines after. Only when that list is empty does it consume the recipe, remove one
 * qualifying pickaxe, give the new item, broadcast a title and remove the altar.
 */
package com.telsavex.altars;

import altar.crafting.AltarCrafting;
import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;
import com.telsavex.items.CopperPickaxeII;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class CopperPickaxeUpgradeAltarInteract implements Listener {

    private final TelsaVex plugin;
    /**
     * Key for the string tag that marks altar items; this class checks it against
     * "copper_pickaxe".
     */
    private final NamespacedKey itemKey;
    /**
     * Integer counter kept in the pickaxe's persistent data; an absent value is read as 0.
     */
    private final NamespacedKey blocksMinedKey;

    /**
     * Read from the config on every call, so the threshold follows the current config and falls
     * back to 25000 when the path is unset.
     */
    private int getRequiredBlocks() {
        return plugin.getConfig().getInt("copper_pickaxe.blocks_required", 25000);
    }

    public CopperPickaxeUpgradeAltarInteract(TelsaVex plugin) {
        this.plugin = plugin;
        this.itemKey = new NamespacedKey(plugin, "altar_item");
        this.blocksMinedKey = new NamespacedKey(plugin, "blocks_mined");
    }

    @EventHandler
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        ArmorStand armorStand = event.getRightClicked();
        if (armorStand.getCustomName() == null) return;
        
        String name = ChatColor.stripColor(armorStand.getCustomName());
        if (!name.equals("Copper Pickaxe Upgrade")) return;

        if (event.getSlot() == EquipmentSlot.HAND) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onLeftClick(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof ArmorStand armorStand)) return;
        if (!(event.getDamager() instanceof Player player)) return;
        if (armorStand.getCustomName() == null) return;

        String altarName = ChatColor.stripColor(armorStand.getCustomName());
        if (!altarName.equals("Copper Pickaxe Upgrade")) return;

        event.setCancelled(true);

        List<String> missing = new ArrayList<>();

        // Null means no copper pickaxe in the inventory has reached the threshold.
        ItemStack oldPickaxe = findCopperPickaxeWithBlocks(player);
        if (oldPickaxe == null) {
            // Reports the progress of the best pickaxe held; 12,345 mined is shown as
            // 12.3k/25,000, and holding none shows 0.
            int bestBlocks = getHighestBlocksMined(player);
            missing.add(ChatColor.GRAY + "- " + ChatColor.GOLD + "Copper Pickaxe (25k mined): " + ChatColor.RED + formatNumber(bestBlocks) + "/25,000");
        }

        List<String> genericMissing = AltarCrafting.listMissing(plugin, player, "copperpickaxeupgrade");
        // Inserting at index 0 puts the pickaxe line ahead of the recipe lines. This requires the
        // list from listMissing to be modifiable.
        genericMissing.addAll(0, missing);

        if (!genericMissing.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Missing items to craft Copper Pickaxe Upgrade:");
            for (String line : genericMissing) {
                player.sendMessage(line);
            }
            return;
        }

        // The order is: consume the recipe, remove the qualifying pickaxe, then add the upgraded
        // one.
        AltarCrafting.consumeRecipe(plugin, player, "copperpickaxeupgrade");
        removeCopperPickaxe(player);

        CopperPickaxeII copperPickaxeII = plugin.getCopperPickaxeII();
        player.getInventory().addItem(copperPickaxeII.createItem());

        String playerName = player.getDisplayName();
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendTitle(
                ChatColor.GOLD + playerName,
                ChatColor.GRAY + " has upgraded their Copper Pickaxe!",
                10, 140, 20
            );
        }

        AltarManager.removeAltarNear(armorStand.getLocation(), "Copper Pickaxe Upgrade");
    }

    /**
     * Returns the first qualifying stack in slot order. Stacks without the tag or without meta are
     * skipped.
     */
    private ItemStack findCopperPickaxeWithBlocks(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null) continue;
            if (!ItemBuilder.hasStringData(item, itemKey, "copper_pickaxe")) continue;

            ItemMeta meta = item.getItemMeta();
            if (meta == null) continue;

            int mined = meta.getPersistentDataContainer().getOrDefault(blocksMinedKey, PersistentDataType.INTEGER, 0);
            // The comparison is inclusive: a pickaxe with exactly the required count qualifies.
            if (mined >= getRequiredBlocks()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Gives the largest blocks-mined count among tagged copper pickaxes, or 0 if there are none.
     */
    private int getHighestBlocksMined(Player player) {
        int highest = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null) continue;
            if (!ItemBuilder.hasStringData(item, itemKey, "copper_pickaxe")) continue;

            ItemMeta meta = item.getItemMeta();
            if (meta == null) continue;

            int mined = meta.getPersistentDataContainer().getOrDefault(blocksMinedKey, PersistentDataType.INTEGER, 0);
            if (mined > highest) {
                highest = mined;
            }
        }
        return highest;
    }

    /**
     * Uses the same test as findCopperPickaxeWithBlocks, so it clears the first qualifying slot in
     * slot order. It writes the whole array back with setContents and stops, leaving any other
     * qualifying pickaxes in place.
     */
    private void removeCopperPickaxe(Player player) {
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item == null) continue;
            if (!ItemBuilder.hasStringData(item, itemKey, "copper_pickaxe")) continue;

            ItemMeta meta = item.getItemMeta();
            if (meta == null) continue;

            int mined = meta.getPersistentDataContainer().getOrDefault(blocksMinedKey, PersistentDataType.INTEGER, 0);
            if (mined >= getRequiredBlocks()) {
                contents[i] = null;
                player.getInventory().setContents(contents);
                return;
            }
        }
    }

    /**
     * Totals the stack amounts of all non-null items of the given material.
     */
    private int countItems(Player player, Material material) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) count += item.getAmount();
        }
        return count;
    }

    /**
     * Integer division truncates before the decimal is added. 12,345 / 100 is 123, and 123 / 10.0
     * is 12.3, giving "12.3k". Values under 1000 print as plain digits. String.format uses the
     * default locale, so the decimal separator can vary.
     */
    private String formatNumber(int number) {
        if (number >= 1000) {
            return String.format("%.1fk", (number / 100) / 10.0);
        }
        return String.valueOf(number);
    }
}
