package com.telsavex.weapons;

import com.telsavex.TelsaVex;
import com.telsavex.vampire.VampireManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;

/** The Pale Crossbow, crafted at its altar (its crafter becomes the Pale King), and the "pale" state it stands for. */
public class PaleCrossbowWeapon extends BaseWeapon {

    public PaleCrossbowWeapon(TelsaVex plugin) {
        super(plugin);
    }

    @Override
    public String getWeaponId() {
        // Stored on the item as its identity. Changing it stops existing Pale Crossbows from being
        // recognised.
        return "palecrossbow";
    }

    @Override
    public String getWeaponName() {
        return "<gray>Pale Crossbow";
    }

    @Override
    public Material getBaseMaterial() {
        return Material.CROSSBOW;
    }

    @Override
    public int getCustomModelData() {
        return 2;
    }

    @Override
    protected String getTooltipStyleKey() {
        // Resolves to telsavex:palecrossbow/palecrossbow.
        return "palecrossbow/palecrossbow";
    }

    @Override
    public ItemStack createWeapon() {
        return buildWeapon(ItemRarity.EPIC, "<gray><italic>Cold to the touch.");
    }

    // The pale state is VampireManager's "pale" scoreboard tag.
    public static boolean hasPaleEffect(Player player) {
        return VampireManager.isPale(player);
    }

    public static void applyPaleEffect(Player player) {
        // Scoreboard tags form a set, so applying this to an already pale player changes nothing.
        player.addScoreboardTag("pale");
    }
}
