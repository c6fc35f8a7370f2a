package com.telsavex.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class CopperPickaxeTest extends PluginTest {

    @Test
    void breakingBlocksWithItCountsBlocksMined() {
        // Each break with the pickaxe in hand adds one to blocks_mined in its data container, so
        // three breaks give 3.
        StandinPlayer alice = run("as Alice", "/testworld", "/giveweapon copperpickaxe", "/tp 0 65 0 0 90",
                "break", "break", "break");
        int mined = alice.getInventory().getItemInMainHand().getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey(plugin, "blocks_mined"), PersistentDataType.INTEGER);
        assertEquals(3, mined);
    }

    @Test
    void craftedFromADiamondPickaxeItIsNoWorseAndItsUpgradeIsBetter() {
        // Listed from lowest to highest tier; the checks below rank pickaxes by their index.
        List<Material> tiers = List.of(Material.IRON_PICKAXE, Material.DIAMOND_PICKAXE, Material.NETHERITE_PICKAXE);
        // With only one block required, the single "break" below is enough to allow the upgrade.
        plugin.getConfig().set("copper_pickaxe.blocks_required", 1);
        StandinPlayer steve = run("/tp 0 65 0 0 90", "/altarspawn copperpickaxe", "/give Steve DIAMOND_PICKAXE 1",
                "/give Steve COPPER_BLOCK 3", "/tp 0 65 2 180 0", "hit Copper Pickaxe");
        Material pickaxe = steve.getInventory().getItem(0).getType();
        // The second altar is at x 4. At x 8 the crafted pickaxe mines one block before the
        // upgrade is tried.
        run("/tp 4 65 0 0 90", "/altarspawn copperpickaxeupgrade", "/give Steve NETHERITE_INGOT 1",
                "/give Steve COPPER_BLOCK 16", "/tp 8 65 0 0 90", "break", "/tp 4 65 2 180 0", "hit Copper Pickaxe Upgrade");
        Material upgrade = steve.getInventory().getItem(0).getType();
        // indexOf gives -1 for a material not in the list, which also fails these checks.
        assertTrue(tiers.indexOf(pickaxe) >= tiers.indexOf(Material.DIAMOND_PICKAXE), pickaxe.name());
        assertTrue(tiers.indexOf(upgrade) > tiers.indexOf(pickaxe), pickaxe + " -> " + upgrade);
    }
}
