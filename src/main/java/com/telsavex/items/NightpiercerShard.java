package com.telsavex.items;

import altar.crafting.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** The Nightpiercer Shard: crafted at its altar, an ingredient of the Nightpiercer. Altars recognise it by its name. */
public final class NightpiercerShard {

    private NightpiercerShard() {
    }

    public static ItemStack createNightpiercerShard() {
        // Only the name and model data 16 set this nugget apart; no persistent data is written.
        return new ItemBuilder(Material.IRON_NUGGET).withDisplayName("<dark_red>Nightpiercer Shard").withCustomModelData(16).build();
    }
}
