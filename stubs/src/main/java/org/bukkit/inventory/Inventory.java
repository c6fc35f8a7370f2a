// Stand-in for Paper's org.bukkit.inventory.Inventory: numbered slots of item stacks.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    // Merges into similar stacks, then fills empty slots; returns what did not fit (argument index -> stack).
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    void clear();

    // A new array holding the live stacks (null for empty slots).
    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    int getSize();
}
