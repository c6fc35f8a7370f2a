// Stand-in server: an anvil's AnvilInventory: slot 0 left input, 1 right input, 2 result.
package com.telsavex.standin;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryHolder;

public class StandinAnvilInventory extends StandinInventory implements AnvilInventory {

    public StandinAnvilInventory(InventoryHolder holder) {
        // Holds only floats, unlike Bukkit's, which adds flags, strings, colors.
        super(holder, 3, "Repair & Name");
    }
}
