package com.telsavex.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CooldownManagerTest extends PluginTest {

    @Test
    void cooldownRunsOutAndIsKeptPerPlayerAndKey() throws InterruptedException {
        CooldownManager cooldowns = plugin.getCooldownManager();
        Player alice = run("as Alice");
        Player bob = run("as Bob");
        // Durations are in milliseconds, so 150 runs out during the 200 ms sleep below.
        cooldowns.setCooldown(alice, "leap", 150);
        assertTrue(cooldowns.isOnCooldown(alice, "leap"));
        assertFalse(cooldowns.isOnCooldown(alice, "gust"));
        assertFalse(cooldowns.isOnCooldown(bob, "leap"));
        // Remaining time is shown in seconds with one decimal, for example "0.1s".
        assertTrue(cooldowns.getRemainingCooldownFormatted(alice, "leap").matches("0\\.\\ds"));
        Thread.sleep(200);
        assertFalse(cooldowns.isOnCooldown(alice, "leap"));
        assertEquals(0, cooldowns.getRemainingCooldown(alice, "leap"));

        cooldowns.setCooldown(alice, "leap", 10_000);
        // Setting 0 replaces the running 10 s cooldown and ends it at once.
        cooldowns.setCooldown(alice, "leap", 0L);
        assertFalse(cooldowns.isOnCooldown(alice, "leap"));
    }
}
