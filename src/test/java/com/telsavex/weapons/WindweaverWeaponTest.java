package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
        // Amplifier 3 is Speed IV.
        assertEquals(3, alice.getPotionEffect(PotionEffectType.SPEED).getAmplifier());

        run("tick 10");
        assertTrue(alice.getLocation().getZ() > 5, "dashed along the look direction (+z)");
        // Yaw 0 faces +z, so the dash leaves x at 0.5.
        assertEquals(0.5, alice.getLocation().getX(), 1e-9);
    }

    @Test
    void aChargeLeftByStandingUpWithAnotherItemFiresNoGustLater() throws InterruptedException {
        run("as Alice", "/windweaver", "sneak", "hold 1", "sneak", "sneak", "hold 0");
        // Waits 300 ms of real time with no ticks, so a charge timed by the clock would be ready
        // at the last sneak.
        Thread.sleep(300);
        run("sneak");
        assertFalse(shown("Alice").contains("Windweaver Gust!"), shown("Alice"));
    }
}
