package com.telsavex.items;

import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/** The upgraded Copper Pickaxe that the Copper Pickaxe Upgrade altar gives. */
public class CopperPickaxeII {

    private final NamespacedKey itemKey;

    public CopperPickaxeII(TelsaVex plugin) {
        // The key name matches CopperPickaxe's, but the value copper_pickaxe_ii keeps
        // CopperPickaxe's break counter from running on this item.
        this.itemKey = new NamespacedKey(plugin, "altar_item");
    }

    /**
     * Unlike CopperPickaxe, this item has no blocks_mined counter.
     */
    public ItemStack createItem() {
        return new ItemBuilder(Material.NETHERITE_PICKAXE)
                .withDisplayName("<gold>Copper Pickaxe II")
                .withCustomModelData(24)
                .withStringData(itemKey, "copper_pickaxe_ii")
                .build();
    }
}
