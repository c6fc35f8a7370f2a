package com.telsavex.items;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;

/** The Copper Fragment, an altar ingredient recognised by its name. */
public final class CopperFragment {

    private CopperFragment() {
    }

    // Matched by name, as altar crafting does
    public static boolean isCopperFragment(ItemStack item) {
        // Colour codes are stripped first; the remaining text must equal Copper Fragment exactly,
        // including case and spacing.
        return item != null && item.hasItemMeta() && "Copper Fragment".equals(ChatColor.stripColor(item.getItemMeta().getDisplayName()));
    }
}
