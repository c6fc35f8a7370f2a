// Stand-in server: a dropped item entity holding a stack (nobody picks it up).
package com.telsavex.standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandinItem extends StandinEntity implements Item {
    private final ItemStack itemStack;
    private int pickupDelay = 10;

    public StandinItem(Location location, ItemStack itemStack) {
        // Falls 0.08 a tick; server items fall 0.04.
        super(location, EntityType.ITEM, 0.25, 0.25);
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    @Override
    public void setPickupDelay(int ticks) {
        pickupDelay = ticks;
    }

    public int getPickupDelay() {
        return pickupDelay;
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) {
            pickupDelay--;
        }
    }
}
