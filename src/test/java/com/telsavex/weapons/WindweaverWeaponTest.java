package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class WindweaverWeaponTest extends PluginTest {

    @Test
    void windLeapDashesTheHolderForwardWithSpeedFour() {
        StandinPlayer alice = run("as Alice", "/windweaver", "/tp 0.5 65 0.5 0 0", "swap");
        assertTrue(shown("Alice").contains("[Alice actionbar] Wind Leap!"));
        assertEquals(3, alice.getPotionEffect(PotionEffectType.SPEED).getAmplifier());

        run("tick 10");
        assertTrue(alice.getLocation().getZ() > 5, "dashed along the look direction (+z)");
        assertEquals(0.5, alice.getLocation().getX(), 1e-9);
    }
}
