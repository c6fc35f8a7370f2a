package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class WitherboneWeaponTest extends PluginTest {

    @Test
    void witherStrikeWithersNearbyPlayersButSparesTrustedOnes() {
        // Bob and Carol stand at spawn, two blocks from Alice; Alice trusts Carol only.
        run("as Alice", "as Bob", "as Carol", "as Alice", "/trust Carol", "/tp 2.5 65 0.5", "/witherbone");

        // Sneak then swap fires Wither Strike at everyone in range but trusted players.
        run("sneak", "swap");
        assertEquals(16.0, player("Bob").getHealth());
        assertTrue(player("Bob").hasPotionEffect(PotionEffectType.WITHER));
        assertEquals(20.0, player("Carol").getHealth());
        assertFalse(player("Carol").hasPotionEffect(PotionEffectType.WITHER));
    }

    @Test
    void witherStrikeExpelsAFullMeterSoNoPunishmentFollows() throws InterruptedException {
        // A full_charge of 1 fills the meter with the single zombie hit.
        plugin.getConfig().set("abilities.witherbone.full_charge", 1);
        run("as Alice", "/witherbone", "/summon zombie", "hit zombie", "tick 2", "sneak", "swap", "sneak");
        // Over five seconds of real time pass, then a tick, so a delayed curse would have struck
        // by now.
        Thread.sleep(5100);
        run("tick 2");
        assertEquals(20.0, player("Alice").getHealth());
        assertFalse(shown("Alice").contains("The curse consumed you!"), shown("Alice"));
    }
}
