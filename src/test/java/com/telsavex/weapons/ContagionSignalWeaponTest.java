package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class ContagionSignalWeaponTest extends PluginTest {

    @Test
    void theCraftedSignalIsPlacedOnAnAltarBlockAndASecondIsRefused() {
        StandinPlayer alice = run("as Alice", "as Bob", "as Alice", "/hyperion", "/nightpiercer");
        alice.getInventory().addItem(plugin.getPaleCrossbowWeapon().createWeapon());
        // The crafted signal lands in slot 3, after the three weapons in slots 0 to 2. The altar
        // block at 0 65 0 is a structure block.
        run("/tp 0 65 0 0 90", "/altarspawn contagionsignal", "hit Contagion Signal", "hold 3");
        assertEquals(Material.STRIPPED_CRIMSON_HYPHAE, alice.getInventory().getItemInMainHand().getType());
        assertEquals(Material.STRUCTURE_BLOCK, server.getWorld("world").getBlockAt(0, 65, 0).getType());

        run("right");
        // The broadcast gives the position one block above the altar block, y 66.
        assertTrue(shown("Bob").contains("[broadcast] Alice placed a Contagion Signal (human) at 0, 66, 0"));
        assertTrue(plugin.getContagionSignalManager().isSignalActive());
        assertEquals(Material.AIR, alice.getInventory().getItemInMainHand().getType());

        // While a signal is active a second one is refused and stays in hand.
        run("/tp 5 65 0 0 90", "/altarspawn contagionsignal", "hit Contagion Signal", "hold 3", "right");
        assertTrue(shown("Alice").contains("A Contagion Signal is already active!"));
        assertEquals(Material.STRIPPED_CRIMSON_HYPHAE, alice.getInventory().getItemInMainHand().getType());
    }

    @Test
    void theSignalIsKeptWhenUsedOnAnOrdinaryBlock() {
        StandinPlayer alice = run("as Alice", "/tp 0.5 65 -1.5 0 45");
        alice.getInventory().addItem(new ContagionSignalWeapon(plugin).createWeapon());

        // On a block that is not an altar, the signal stays in hand and nothing is placed at 0 65
        // 0.
        run("right");
        assertTrue(shown("Alice").contains("You must place this on an altar block."));
        assertEquals(Material.STRIPPED_CRIMSON_HYPHAE, alice.getInventory().getItemInMainHand().getType());
        assertEquals(Material.AIR, server.getWorld("world").getBlockAt(0, 65, 0).getType());
    }
}
