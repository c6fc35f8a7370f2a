package com.telsavex.items;

import altar.crafting.ItemBuilder;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** The Pale Shard: crafted at its altar, an ingredient of the Pale Crossbow. Altars recognise it by its name. */
public final class PaleShard {

    private PaleShard() {
    }

    public static ItemStack createPaleShard() {
        // The text of this display name must stay Pale Shard for isPaleShard below to match it.
        return new ItemBuilder(Material.ECHO_SHARD).withDisplayName("<gray>Pale Shard").withCustomModelData(25).build();
    }

    // Matched by name, as altar crafting does
    public static boolean isPaleShard(ItemStack item) {
        // Colour codes are stripped before comparing, so the gray colour does not matter.
        return item != null && item.hasItemMeta() && "Pale Shard".equals(ChatColor.stripColor(item.getItemMeta().getDisplayName()));
    }
}
