package com.telsavex.items;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;

/** The Chestplate Shard, an altar ingredient recognised by its name. */
public final class CopperChestplateFragment {

    private CopperChestplateFragment() {
    }

    // Matched by name, as altar crafting does
    public static boolean isShard(ItemStack item) {
        // Colour codes are stripped first; the remaining text must equal Chestplate Shard exactly,
        // including case and spacing.
        return item != null && item.hasItemMeta() && "Chestplate Shard".equals(ChatColor.stripColor(item.getItemMeta().getDisplayName()));
    }
}
