package com.telsavex.items;

import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The Copper Pickaxe. It counts the blocks its holder breaks with it (blocks_mined),
 * which the Copper Pickaxe Upgrade altar reads.
 */
public class CopperPickaxe implements Listener {

    private final NamespacedKey itemKey;
    private final NamespacedKey blocksMinedKey;

    public CopperPickaxe(TelsaVex plugin) {
        // The key name altar_item is shared with CopperPickaxeII, whose stored value differs. Only
        // the value copper_pickaxe makes the counter run.
        this.itemKey = new NamespacedKey(plugin, "altar_item");
        this.blocksMinedKey = new NamespacedKey(plugin, "blocks_mined");
    }

    /**
     * A new pickaxe starts at 0 blocks mined.
     */
    public ItemStack createItem() {
        return new ItemBuilder(Material.DIAMOND_PICKAXE)
                .withDisplayName("<gold>Copper Pickaxe")
                .withCustomModelData(1)
                .withStringData(itemKey, "copper_pickaxe")
                .withIntData(blocksMinedKey, 0)
                .build();
    }

    /**
     * Cancelled breaks, such as protected blocks, are not counted.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        ItemStack tool = player.getInventory().getItemInMainHand();
        // Only the main hand is checked, so a pickaxe in the off hand never counts.
        if (!ItemBuilder.hasStringData(tool, itemKey, "copper_pickaxe")) return;

        ItemMeta meta = tool.getItemMeta();
        // A pickaxe without the counter is treated as having 0, so its first break stores 1.
        int mined = meta.getPersistentDataContainer().getOrDefault(blocksMinedKey, PersistentDataType.INTEGER, 0);
        meta.getPersistentDataContainer().set(blocksMinedKey, PersistentDataType.INTEGER, mined + 1);
        // getItemMeta returns a copy, so the changed meta must be written back and the stack put
        // back into the hand.
        tool.setItemMeta(meta);
        player.getInventory().setItemInMainHand(tool);
    }
}
