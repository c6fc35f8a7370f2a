package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class NukeLauncherWeaponTest extends PluginTest {

    @Test
    void nuclearStrikeCountsDownThenCarvesAndDamagesTheOuterRing() {
        plugin.getConfig().set("abilities.nukelauncher.crater_radius", 10);
        run("as Alice", "as Bob", "as Alice", "/tp 0 65 0 0 90", "/altarspawn nukelauncher",
                "/give Alice AMETHYST_SHARD 16", "/give Alice NETHERITE_INGOT 1", "hit Nuke Launcher");
        StandinPlayer bob = player("Bob");
        // Bob stands 70 blocks short of the target at z 200, in the outer ring.
        bob.teleport(new Location(server.getWorld("world"), 0, 65, 130));

        // Yaw 0 from the origin aims the strike along +z, to 0, 200.
        run("/tp 0 65 0 0 0", "swap");
        assertTrue(shown("Bob").contains("[broadcast] ☢ NUCLEAR STRIKE LAUNCHED by Alice → targeting 0, 200"));
        // 590 ticks after the launch tick the 5-second warning is out but nothing has hit yet.
        run("tick 590");
        assertTrue(shown("Bob").contains("☢ NUKE impact in 5s @ 0, 200"));
        assertEquals(20.0, bob.getHealth());

        run("tick 40");
        assertTrue(shown("Bob").contains("☢ NUCLEAR IMPACT at 0, 200"));
        assertEquals(10.0, bob.getHealth(), "outer_damage between kill_radius and damage_radius");
        assertEquals(Material.AIR, server.getWorld("world").getBlockAt(0, 64, 200).getType());
    }
}
