package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class ShadowBladeWeaponTest extends PluginTest {

    @Test
    void shadowDaggersStrikeThePlayerAheadWithSlownessAndBlindness() {
        // Alice at z -5.5 faces +z toward the player ahead.
        run("as Alice", "as Bob", "as Alice", "/tp 0.5 65 -5.5 0 0");
        player("Alice").getInventory().addItem(plugin.getShadowBladeWeapon().createWeapon());

        run("swap", "tick 20");
        StandinPlayer bob = player("Bob");
        // three daggers a block apart all reach Bob: 3 true damage each
        assertEquals(11.0, bob.getHealth());
        // Amplifier 1 is Slowness II.
        assertEquals(1, bob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertTrue(bob.hasPotionEffect(PotionEffectType.BLINDNESS));
    }

    @Test
    void aPlayerWhoLeavesMidLeapIsSeenAgainWhenBack() {
        run("as Alice", "as Bob", "as Alice");
        player("Alice").getInventory().addItem(plugin.getShadowBladeWeapon().createWeapon());

        run("sneak", "swap", "tick 3");
        assertFalse(player("Bob").canSee(player("Alice")), "hidden while leaping");
        // Alice quits while hidden and rejoins; 40 ticks on, Bob must see her again, so the leap
        // still ends while she is away.
        run("quit", "as Alice", "tick 40");
        assertTrue(player("Bob").canSee(player("Alice")));
    }
}
