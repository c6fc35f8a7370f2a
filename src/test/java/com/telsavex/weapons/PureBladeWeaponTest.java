package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telsavex.PluginTest;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class PureBladeWeaponTest extends PluginTest {

    @Test
    void cycloneSlashSpeedsTheHolderAndCutsTheNearbyPlayerFourTimes() {
        run("as Alice", "as Bob", "as Alice", "/tp 0.5 65 -1.5 0 0");
        // No command gives this blade here; it goes straight into the inventory.
        player("Alice").getInventory().addItem(plugin.getPureBladeWeapon().createWeapon());

        run("swap");
        // Amplifier 9 is Speed X.
        assertEquals(9, player("Alice").getPotionEffect(PotionEffectType.SPEED).getAmplifier());

        run("tick 40");
        // 30 ticks of cyclone, a 1.8 true-damage cut every 6 ticks while Bob is within 3 blocks
        assertEquals(20.0 - 4 * 1.8, player("Bob").getHealth(), 1e-9);
    }
}
