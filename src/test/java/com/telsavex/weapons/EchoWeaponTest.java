package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class EchoWeaponTest extends PluginTest {

    @Test
    void sonicBlastHitsThePlayerAheadAfterItsChargeAndShriekSlowsThoseNear() {
        // Crafting at the Echo altar puts the weapon in Alice's hand.
        run("as Alice", "as Bob", "as Alice", "/tp 0 65 0 0 90", "/altarspawn echo",
                "/give Alice ECHO_SHARD 8", "/give Alice SCULK_CATALYST 1", "hit Echo");
        StandinPlayer bob = player("Bob");
        // Bob stands 6 blocks along +z, where Alice faces at yaw 0.
        bob.teleport(new Location(server.getWorld("world"), 0, 65, 6));

        // At 25 ticks the blast is still charging and Bob is untouched. By 35 ticks it has fired:
        // 20 minus 10 leaves 10.
        run("/tp 0 65 0 0 0", "swap", "tick 25");
        assertTrue(shown("Alice").contains("[Alice actionbar] ⚡ CHARGING..."));
        assertEquals(20.0, bob.getHealth());
        run("tick 10");
        assertEquals(10.0, bob.getHealth(), "Sonic Blast deals its 10 true damage");

        // Sneaking with swap uses Shriek. Amplifier 1 is Slowness II.
        run("/tp 0 65 0 0 0", "sneak", "swap");
        assertEquals(1, bob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertTrue(bob.hasPotionEffect(PotionEffectType.DARKNESS));
    }
}
