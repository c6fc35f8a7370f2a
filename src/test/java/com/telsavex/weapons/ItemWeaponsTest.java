package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import altar.crafting.ItemBuilder;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Cutlass, Crazy Slots, Paladin's Battle Axe, Vulcan's Crossbow and Pale Crossbow: items with their ids. */
class ItemWeaponsTest extends PluginTest {

    /**
     * Checks both the material and the altar_weapon tag, so an untagged item of the right material
     * fails.
     */
    private void assertWeapon(ItemStack item, Material material, String id) {
        assertEquals(material, item.getType());
        assertTrue(ItemBuilder.hasStringData(item, new NamespacedKey(plugin, "altar_weapon"), id), id);
    }

    @Test
    void givenByTheirCommandsAndGiveWeaponWithTheirIds() {
        // The two commands fill slots 0 and 1 in order.
        StandinPlayer alice = run("as Alice", "/vulcanscrossbow", "/crazyslots");
        assertWeapon(alice.getInventory().getItem(0), Material.CROSSBOW, "vulcanscrossbow");
        assertWeapon(alice.getInventory().getItem(1), Material.CLAY_BALL, "crazyslots");

        run("/testworld", "/weaponsettings", "slot 15");
        // Each /giveweapon is read back from slot 0, so the new weapon must take that slot over
        // the earlier one.
        run("/giveweapon cutlass");
        assertWeapon(alice.getInventory().getItem(0), Material.NETHERITE_SWORD, "cutlass");
        run("/giveweapon paladinbattleaxe");
        assertWeapon(alice.getInventory().getItem(0), Material.NETHERITE_AXE, "paladinbattleaxe");
        run("/giveweapon palecrossbow");
        assertWeapon(alice.getInventory().getItem(0), Material.CROSSBOW, "palecrossbow");
    }
}
