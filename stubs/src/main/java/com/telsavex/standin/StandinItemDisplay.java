// Stand-in server: an item display entity.
package com.telsavex.standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

public class StandinItemDisplay extends StandinDisplay implements ItemDisplay {
    private ItemStack itemStack;
    private ItemDisplayTransform transform = ItemDisplayTransform.NONE;

    public StandinItemDisplay(Location location) {
        super(location, EntityType.ITEM_DISPLAY);
    }

    @Override
    public void setItemStack(ItemStack item) {
        itemStack = item == null ? null : item.clone();
    }

    public ItemStack getItemStack() {
        return itemStack == null ? null : itemStack.clone();
    }

    @Override
    public void setItemDisplayTransform(ItemDisplayTransform transform) {
        this.transform = transform;
    }

    public ItemDisplayTransform getItemDisplayTransform() {
        return transform;
    }
}
