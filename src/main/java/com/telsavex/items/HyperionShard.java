package com.telsavex.items;

import altar.crafting.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** The Hyperion Shard: an altar ingredient. Altars recognise it by its name. */
public final class HyperionShard {

    private HyperionShard() {
    }

    public static ItemStack createHyperionShard() {
        // Only the name and model data 15 set this nugget apart; no persistent data is written.
        return new ItemBuilder(Material.GOLD_NUGGET).withDisplayName("<gold>Hyperion Shard").withCustomModelData(15).build();
    }
}
