// Stand-in for Paper's org.bukkit.inventory.AnvilInventory: the anvil's inventory (left, right, result).
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
}
