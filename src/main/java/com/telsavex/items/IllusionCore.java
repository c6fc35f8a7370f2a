package com.telsavex.items;

import altar.crafting.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** The Illusion Core: an altar ingredient. Altars recognise it by its name. */
public final class IllusionCore {

    private IllusionCore() {
    }

    public static ItemStack createIllusionCore() {
        // Only the name and model data 17 set this core apart; no persistent data is written.
        return new ItemBuilder(Material.HEAVY_CORE).withDisplayName("<dark_purple>Illusion Core").withCustomModelData(17).build();
    }
}
