package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EclipseSwordWeaponTest extends PluginTest {

    private StandinPlayer bob;

    @BeforeEach
    void craftTheSwordWithBobAhead() {
        // Alice faces yaw 90 (-x) while the altar spawns and takes the nether star and diamond
        // sword; the last /tp turns her to yaw 0, facing +z, where placeBob puts Bob.
        run("as Alice", "as Bob", "as Alice", "/tp 0 65 0 0 90", "/altarspawn eclipsesword",
                "/give Alice NETHER_STAR 1", "/give Alice DIAMOND_SWORD 1", "hit Eclipse", "/tp 0 65 0 0 0");
        bob = player("Bob");
    }

    private void placeBob(double z) {
        bob.teleport(new Location(server.getWorld("world"), 0, 65, z));
    }

    @Test
    void solarInfernoByDayBurnsThoseNearAfterItsCharge() {
        placeBob(2);
        // The swap line runs one tick of its own, so Bob is still whole 56 ticks in and burnt by
        // tick 66: the charge lands in between.
        run("swap", "tick 55");
        assertEquals(20.0, bob.getHealth());
        run("tick 10");
        assertEquals(16.0, bob.getHealth());
        assertTrue(bob.getFireTicks() > 0);
    }

    @Test
    void solarLeapChargeEndsWhenAliceStandsUpHoldingAnotherItem() {
        run("sneak", "hold 5", "sneak");
        long bars = received("Alice").stream().filter(line -> line.contains("Solar Leap")).count();
        run("tick 20");
        assertEquals(bars, received("Alice").stream().filter(line -> line.contains("Solar Leap")).count(),
                "no charge bar once she stood up");
    }

    @Test
    void moonlitStarsByNightIsABeamWhenTheRevampIsOff() {
        plugin.getConfig().set("eclipse-revamp.enabled", false);
        placeBob(6);
        // Time 14000 is night, so F casts Moonlit Stars, not the daytime Solar Inferno.
        run("/time set 14000", "swap");
        assertEquals(14.0, bob.getHealth());
    }

    @Test
    void moonlitStarsByNightIsAStarfallWhenTheRevampIsOn() {
        plugin.getConfig().set("eclipse-revamp.starfall.impact-count", 1);
        plugin.getConfig().set("eclipse-revamp.starfall.center-crater-radius", 2);
        placeBob(6);
        run("/time set 14000", "swap");
        assertTrue(shown("Alice").contains("[Alice bossbar] Moonlit Stars Cooldown"));
        run("tick 45");
        assertEquals(12.0, bob.getHealth(), "inner-ring starfall damage");
        assertEquals(Material.AIR, server.getWorld("world").getBlockAt(0, 64, 0).getType(), "the centre crater");
    }

    @Test
    void moonlitStarsStarfallStrikesTheGroundUnderARoof() {
        plugin.getConfig().set("eclipse-revamp.starfall.impact-count", 1);
        plugin.getConfig().set("eclipse-revamp.starfall.center-crater-radius", 2);
        // The stone is 35 blocks above Alice: the strike must find the ground beneath it, not the
        // highest block.
        Block roof = server.getWorld("world").getBlockAt(0, 100, 0);
        roof.setType(Material.STONE);
        run("/time set 14000", "swap", "tick 45");
        assertEquals(Material.STONE, roof.getType(), "the roof high above is left");
        assertEquals(Material.AIR, server.getWorld("world").getBlockAt(0, 64, 0).getType(), "the crater in the ground");
    }
}
