// Stand-in server: an InventoryView: the inventory a player has open, with its title.
package com.telsavex.standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class StandinInventoryView implements InventoryView {

    /**
     * Bukkit's view also has a bottom inventory.
     */
    private final Inventory top;
    private final HumanEntity player;
    private final String title;

    public StandinInventoryView(Inventory top, HumanEntity player, String title) {
        this.top = top;
        this.player = player;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
