package com.telsavex.weapons;

import com.telsavex.TelsaVex;

import org.bukkit.Material;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;

/** The Paladin's Battle Axe, crafted at its altar. It has no abilities of its own yet. */
public class PaladinBattleAxeWeapon extends BaseWeapon {

    public PaladinBattleAxeWeapon(TelsaVex plugin) {
        super(plugin);
    }

    @Override
    public String getWeaponId() {
        // Stored on the item as its identity. Changing it stops existing battle axes from being
        // recognised.
        return "paladinbattleaxe";
    }

    @Override
    public String getWeaponName() {
        return "<gold>Paladin's Battle Axe";
    }

    @Override
    public Material getBaseMaterial() {
        return Material.NETHERITE_AXE;
    }

    @Override
    public int getCustomModelData() {
        return 2;
    }

    @Override
    protected String getTooltipStyleKey() {
        // Resolves to telsavex:paladinbattleaxe/paladinbattleaxe.
        return "paladinbattleaxe/paladinbattleaxe";
    }

    @Override
    public ItemStack createWeapon() {
        return buildWeapon(ItemRarity.RARE, "<gray><italic>Carried by the paladins of old.");
    }
}
