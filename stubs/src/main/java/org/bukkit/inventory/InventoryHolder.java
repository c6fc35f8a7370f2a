// Stand-in for Paper's org.bukkit.inventory.InventoryHolder: whatever owns an inventory (a marker here).
package org.bukkit.inventory;

public interface InventoryHolder {
}
