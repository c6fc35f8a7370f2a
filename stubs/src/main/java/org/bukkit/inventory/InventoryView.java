// Stand-in for Paper's org.bukkit.inventory.InventoryView: an open inventory window with its title.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();

    String getTitle();
}
