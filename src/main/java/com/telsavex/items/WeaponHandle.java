package com.telsavex.items;

import altar.crafting.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** The Weapon Handle: an altar ingredient. Altars recognise it by its name. */
public final class WeaponHandle {

    private WeaponHandle() {
    }

    public static ItemStack createWeaponHandle() {
        // Shares CLAY_BALL with VulkanHead; model data 2 against 3 tells them apart.
        return new ItemBuilder(Material.CLAY_BALL).withDisplayName("<red>Weapon Handle").withCustomModelData(2).build();
    }
}
