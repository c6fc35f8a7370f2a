package com.telsavex.weapons;

import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;

import java.util.List;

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
        return "vulcanscrossbow/vulcanscrossbow";
    }

    @Override
    public ItemStack createWeapon() {
        List<String> lore = List.of("<gray><italic>Forged in fire.");

        return new ItemBuilder(getBaseMaterial())
                .withDisplayName(nameWithTooltip())
                .withLore(withTooltip(lore))
                .withCustomModelData(getCustomModelData())
                .withTooltipStyle(resolveTooltipStyle())
                .withRarity(ItemRarity.EPIC)
                .withStringData(WEAPON_KEY, getWeaponId())
                .build();
    }
}
