package com.telsavex.weapons;

import com.telsavex.TelsaVex;

import org.bukkit.Material;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;

/** The Cutlass, crafted at its altar. It has no abilities of its own yet. */
public class CutlassWeapon extends BaseWeapon {

    public CutlassWeapon(TelsaVex plugin) {
        super(plugin);
    }

    @Override
    public String getWeaponId() {
        // Stored on the item as its identity. Changing it stops existing Cutlass items from being
        // recognised.
        return "cutlass";
    }

    @Override
    public String getWeaponName() {
        return "<aqua>Cutlass";
    }

    @Override
    public Material getBaseMaterial() {
        return Material.NETHERITE_SWORD;
    }

    @Override
    public int getCustomModelData() {
        return 11;
    }

    @Override
    protected String getTooltipStyleKey() {
        // Resolves to telsavex:cutlass/cutlass.
        return "cutlass/cutlass";
    }

    @Override
    public ItemStack createWeapon() {
        return buildWeapon(ItemRarity.RARE, "<gray><italic>A curved blade from distant seas.");
    }
}
