package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Bluedlust, Fire Slash and Striker: no command hands them out; their registered handlers act on the item. */
class UnlistedWeaponsTest extends PluginTest {

    private StandinPlayer alice;
    private StandinPlayer bob;

    @BeforeEach
    void aliceFacesBob() {
        alice = run("as Alice", "as Bob", "as Alice");
        bob = player("Bob");
    }

    /**
     * Puts the weapon in Alice's slot 0 and moves Bob to x 0.5 at the given z, on Alice's +z line
     * once she faces yaw 0.
     */
    private void hold(ItemStack weapon, double bobZ) {
        alice.getInventory().setItem(0, weapon);
        bob.teleport(new Location(server.getWorld("world"), 0.5, 65, bobZ));
    }

    @Test
    void bluedlustHitFreezesTheVictim() {
        // A chance of 1.0 makes every hit start the freeze.
        plugin.getConfig().set("abilities.bluedlust.bleed_chance", 1.0);
        hold(new BluedlustWeapon(plugin).createWeapon(), 1.5);
        run("/tp 0.5 65 0 0 0", "hit Bob");
        assertTrue(shown("Alice").contains("Bob is freezing."));
        double afterHit = bob.getHealth();
        // With a bleed every 15 ticks, 20 ticks hold one bleed: 1 health.
        run("tick 20");
        assertEquals(afterHit - 1, bob.getHealth(), "the bleed deals 1 every 15 ticks");
    }

    @Test
    void aBluedlustHitOnAPlayerInBlueTrailStartsNoFreeze() {
        plugin.getConfig().set("abilities.bluedlust.bleed_chance", 1.0);
        // Bob's three Bluedlust kills unlock Blue Trail (Shift+F); Alice then strikes him in it.
        hold(new BluedlustWeapon(plugin).createWeapon(), 0.5);
        bob.getInventory().setItem(0, new BluedlustWeapon(plugin).createWeapon());
        run("/op Bob", "as Carol", "as Dave", "as Eve", "as Bob", "hit Carol", "hit Carol", "hit Carol",
                "hit Dave", "hit Dave", "hit Dave", "hit Eve", "hit Eve", "hit Eve", "sneak", "swap",
                "as Alice", "hit Bob", "tick 20");
        assertTrue(shown("Bob").contains("Blue Trail activated!"), shown("Bob"));
        assertFalse(shown("Alice").contains("Bob is freezing."), shown("Alice"));
        // Bob keeps 20 health: neither Alice's hit nor any bleed reaches him in Blue Trail.
        assertEquals(20.0, bob.getHealth());
    }

    @Test
    void fireSlashFlameWaveBurnsThePlayerAhead() {
        hold(new FireSlashWeapon(plugin).createWeapon(), 5);
        run("/tp 0.5 65 0 0 0", "swap", "tick 5");
        // Bob, 5 blocks ahead, loses 8 health to the wave within the swap's tick and 5 more.
        assertEquals(12.0, bob.getHealth());
        assertTrue(bob.getFireTicks() > 0);
        run("swap");
        assertTrue(shown("Alice").contains("Flame Wave on cooldown!"));
    }

    @Test
    void fireSlashLavaCubesThatOverlapAllTurnBack() {
        run("as Carol", "as Alice");
        hold(new FireSlashWeapon(plugin).createWeapon(), 5);
        // Carol stands on Bob's spot, so the two players hit get lava cubes that share blocks.
        player("Carol").teleport(new Location(server.getWorld("world"), 0.5, 65, 5));
        run("/tp 0.5 65 0 0 0", "swap", "tick 5");
        Block inBothCubes = server.getWorld("world").getBlockAt(0, 65, 4);
        assertEquals(Material.LAVA, inBothCubes.getType());
        run("tick 30");
        assertEquals(Material.AIR, inBothCubes.getType(), "no lava is left once both cubes turned back");
    }

    @Test
    void fireSlashLavaLeavesAChestBesideThePlayerHit() {
        Block chest = server.getWorld("world").getBlockAt(0, 65, 4);
        chest.setType(Material.CHEST);
        hold(new FireSlashWeapon(plugin).createWeapon(), 5);
        run("/tp 0.5 65 0 0 0", "swap", "tick 5");
        // The block beside the chest turns to lava, so the cube reached here and spared only the
        // chest.
        assertEquals(Material.LAVA, server.getWorld("world").getBlockAt(1, 65, 4).getType(), "the lava cube");
        assertEquals(Material.CHEST, chest.getType());
    }

    @Test
    void strikerStrikeShotDetonatesUnderThePlayerLookedAt() {
        // With terrain destruction off, the blast leaves the ground as it is.
        plugin.getConfig().set("abilities.terrain_destruction", false);
        hold(new StrikerWeapon(plugin).createWeapon(), 3.5);
        run("/tp 0.5 65 0 0 45", "swap");
        assertTrue(shown("Alice").contains("Strike Shot!"));
        // No damage after 21 ticks, 8 by 41: the shot detonates in between.
        run("tick 20");
        assertEquals(20.0, bob.getHealth());
        run("tick 20");
        assertEquals(12.0, bob.getHealth());
    }
}
