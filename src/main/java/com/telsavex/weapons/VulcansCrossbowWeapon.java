package com.telsavex.weapons;

import com.telsavex.TelsaVex;

import org.bukkit.Material;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;

/** Vulcan's Crossbow, given by /vulcanscrossbow. It has no abilities of its own yet. */
public class VulcansCrossbowWeapon extends BaseWeapon {

    public VulcansCrossbowWeapon(TelsaVex plugin) {
        super(plugin);
    }

    @Override
    public String getWeaponId() {
        // Stored on the item as its identity. Changing it stops existing Vulcan's Crossbows from
        // being recognised.
        return "vulcanscrossbow";
    }

    @Override
    public String getWeaponName() {
        return "<dark_red>Vulcan's Crossbow";
    }

    @Override
    public Material getBaseMaterial() {
        return Material.CROSSBOW;
    }

    @Override
    public int getCustomModelData() {
        return 1;
    }

    @Override
    protected String getTooltipStyleKey() {
        // Resolves to telsavex:vulcanscrossbow/vulcanscrossbow.
        return "vulcanscrossbow/vulcanscrossbow";
    }

    @Override
    public ItemStack createWeapon() {
        return buildWeapon(ItemRarity.EPIC, "<gray><italic>Forged in fire.");
    }
}
