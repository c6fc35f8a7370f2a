package com.telsavex.testworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import altar.crafting.ItemBuilder;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.junit.jupiter.api.Test;

class GiveWeaponCommandTest extends PluginTest {

    @Test
    void listsEnabledIdsGivesItemsReplacesTheWeaponAndRefusesDisabledOnes() {
        // With no argument, only the enabled ids are listed.
        StandinPlayer alice = run("as Alice", "/testworld", "/giveweapon");
        String list = shown("Alice");
        assertTrue(list.contains("cutlass") && list.contains("copperpickaxe"), list);
        assertFalse(list.contains("palecrossbow"), "palecrossbow starts disabled");

        // Crazyslots replaces the cutlass and takes its freed slot 0. The copper pickaxe stays in
        // slot 1 and is a diamond pickaxe.
        run("/giveweapon cutlass", "/giveweapon copperpickaxe", "/giveweapon crazyslots");
        NamespacedKey weaponKey = new NamespacedKey(plugin, "altar_weapon");
        assertTrue(ItemBuilder.hasStringData(alice.getInventory().getItem(0), weaponKey, "crazyslots"),
                "the cutlass was replaced; the new weapon takes its freed slot");
        assertEquals(Material.DIAMOND_PICKAXE, alice.getInventory().getItem(1).getType());

        // A disabled item is not given, so slot 2 stays empty.
        run("/giveweapon palecrossbow");
        assertTrue(shown("Alice").contains("This item is currently disabled in the test world."));
        assertNull(alice.getInventory().getItem(2));
    }
}
