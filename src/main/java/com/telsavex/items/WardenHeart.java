package com.telsavex.items;

import altar.crafting.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** The Warden's Heart: an altar ingredient. Altars recognise it by its name. */
public final class WardenHeart {

    private WardenHeart() {
    }

    public static ItemStack createWardenHeart() {
        // Model data 1 is also the Copper Pickaxe's, told apart here by the FEATHER material.
        return new ItemBuilder(Material.FEATHER).withDisplayName("<dark_green>Warden's Heart").withCustomModelData(1).build();
    }
}
