package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinBlockData;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class EarthGauntletWeaponTest extends PluginTest {

    @Test
    void mudslideMuddiesThePlayerAheadAndTurnsItsPathToMudForASecond() {
        // Alice stands 5.5 blocks north of Bob at spawn and faces +z toward him.
        run("as Alice", "as Bob", "as Alice", "/tp 0.5 65 -5.5 0 0");
        player("Alice").getInventory().addItem(plugin.getEarthGauntletWeapon().createWeapon());
        Block groundUnderBob = server.getWorld("world").getBlockAt(0, 64, 0);
        // The original material is kept to check the restore below.
        Material ground = groundUnderBob.getType();

        run("swap", "tick 2");
        // 20 minus 2 leaves 18. Slowness amplifier 2 is Slowness III.
        assertEquals(18.0, player("Bob").getHealth());
        assertEquals(2, player("Bob").getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertEquals(Material.MUD, groundUnderBob.getType());
        assertTrue(shown("Alice").contains("Target muddied!"));

        // By 32 ticks in total, past the one second (20 ticks) the mud lasts, the ground is
        // restored.
        run("tick 30");
        assertEquals(ground, groundUnderBob.getType());
    }

    @Test
    void mudslideAndMuddiedPutBackTheBlockDataTheyTook() {
        run("as Alice", "as Bob", "as Alice", "/tp 0.5 65 -5.5 0 0");
        player("Alice").getInventory().addItem(plugin.getEarthGauntletWeapon().createWeapon());
        // An oriented log checks that the whole block data, axis included, is put back, not just
        // the material.
        BlockData log = new StandinBlockData(Material.OAK_LOG, "axis=x");
        // 0 64 -2 lies on the slide's path between Alice and Bob; 1 65 1 is next to Bob.
        Block onThePath = server.getWorld("world").getBlockAt(0, 64, -2);
        Block besideBob = server.getWorld("world").getBlockAt(1, 65, 1);
        // Passing false skips physics updates, so the log stays exactly as set.
        onThePath.setBlockData(log, false);
        besideBob.setBlockData(log, false);

        run("swap", "tick 2");
        assertEquals(Material.MUD, onThePath.getType());
        assertEquals(Material.MUD, besideBob.getType());
        run("tick 30");
        assertEquals(log, onThePath.getBlockData(), "the mudslide's path");
        assertEquals(log, besideBob.getBlockData(), "the muddied hit's ground");
    }
}
