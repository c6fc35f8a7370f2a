package com.telsavex.weapons;

import com.telsavex.TelsaVex;

import org.bukkit.Material;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;

/** Crazy Slots, crafted at its altar. It has no abilities of its own yet. */
public class CrazySlotsWeapon extends BaseWeapon {

    public CrazySlotsWeapon(TelsaVex plugin) {
        super(plugin);
    }

    @Override
    public String getWeaponId() {
        // BaseWeapon.isCrazySlotsWeapon checks this exact literal. Change both together.
        return "crazyslots";
    }

    @Override
    public String getWeaponName() {
        return "<light_purple>Crazy Slots";
    }

    @Override
    public Material getBaseMaterial() {
        return Material.CLAY_BALL;
    }

    @Override
    public int getCustomModelData() {
        return 4;
    }

    @Override
    protected String getTooltipStyleKey() {
        // Resolves to telsavex:crazyslots/crazyslots.
        return "crazyslots/crazyslots";
    }

    @Override
    public ItemStack createWeapon() {
        return buildWeapon(ItemRarity.EPIC, "<gray><italic>Every pull is a gamble.");
    }
}
