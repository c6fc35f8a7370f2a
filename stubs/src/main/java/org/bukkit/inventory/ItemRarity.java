// Stand-in for Paper's org.bukkit.inventory.ItemRarity: the item rarities.
package org.bukkit.inventory;

public enum ItemRarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
