// Stand-in server: a snowball (hurts nobody; the hit event is what matters).
package com.telsavex.standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Snowball;
import org.bukkit.inventory.ItemStack;

public class StandinSnowball extends StandinProjectile implements Snowball {
    /**
     * Air here; Paper reports a snowball item.
     */
    private ItemStack item = new ItemStack(Material.AIR);

    public StandinSnowball(Location location) {
        super(location, EntityType.SNOWBALL, 0.25, 0.03);
    }

    @Override
    public void setItem(ItemStack item) {
        this.item = item == null ? null : item.clone();
    }

    public ItemStack getItem() {
        return item;
    }
}
