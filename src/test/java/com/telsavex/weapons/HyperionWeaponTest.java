package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import org.junit.jupiter.api.Test;

class HyperionWeaponTest extends PluginTest {

    @Test
    void holyLanceStrikesWhereAliceLooksAfterItsCharge() {
        run("as Alice", "as Bob", "as Alice", "/tp 0.5 65 -2.5 0 60", "/hyperion", "swap");
        StandinPlayer bob = player("Bob");
        assertEquals(20.0, bob.getHealth(), "nothing before the charge");
        run("tick 19");
        assertEquals(16.0, bob.getHealth());
        assertTrue(bob.getFireTicks() > 0);
        assertTrue(shown("Bob").contains("[Bob bossbar] ✦ Hallowed Flames"));
    }
}
