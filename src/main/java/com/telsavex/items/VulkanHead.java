package com.telsavex.items;

import altar.crafting.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** The Vulkan Head: an altar ingredient. Altars recognise it by its name. */
public final class VulkanHead {

    private VulkanHead() {
    }

    public static ItemStack createVulkanHead() {
        // Shares CLAY_BALL with WeaponHandle; model data 3 against 2 tells them apart.
        return new ItemBuilder(Material.CLAY_BALL).withDisplayName("<dark_red>Vulkan Head").withCustomModelData(3).build();
    }
}
