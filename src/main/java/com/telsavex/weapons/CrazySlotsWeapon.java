package com.telsavex.weapons;

import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;

import java.util.List;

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
        return "crazyslots/crazyslots";
    }

    @Override
    public ItemStack createWeapon() {
        List<String> lore = List.of("<gray><italic>Every pull is a gamble.");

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
