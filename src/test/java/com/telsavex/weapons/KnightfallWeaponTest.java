package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class KnightfallWeaponTest extends PluginTest {

    /**
     * Unboxing throws NullPointerException when the held item has no knightfall_kills entry.
     */
    private int kills(StandinPlayer player) {
        return player.getInventory().getItemInMainHand().getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey(plugin, "knightfall_kills"), PersistentDataType.INTEGER);
    }

    @Test
    void setKillsChangesTheHeldKnightfallWhoseGrappleThenPulls() {
        run("as Alice", "as Bob", "/knightfall");
        assertTrue(shown("Bob").contains("You don't have permission to use this command."));
        assertTrue(player("Bob").getInventory().getItemInMainHand().getType().isAir());
        StandinPlayer alice = run("as Alice", "/knightfall");
        ItemStack knightfall = alice.getInventory().getItemInMainHand();
        assertTrue(shown("Alice").contains("You received Knightfall"), shown("Alice"));

        // Pitch 30 at yaw 0 looks at a block ahead on +z, the way the grapple must pull.
        run("/tp 0 65 0 0 30", "swap");
        assertTrue(shown("Alice").contains("Grapple requires 4 kills!"));

        run("/knightfallsetkills 4");
        assertTrue(shown("Alice").contains("[Knightfall] Kill count set to 4"));
        assertEquals(4, kills(alice));
        run("swap");
        // Four kills unlock the grapple; using it spends one of three charges.
        assertTrue(shown("Alice").contains("[Knightfall] Grapple! (2/3 charges)"));
        assertTrue(alice.getVelocity().getZ() > 0, "pulled toward the block looked at");

        // Bob's slot 0 is his held slot, where /knightfallmax must find the sword.
        player("Bob").getInventory().setItem(0, knightfall.clone());
        run("/knightfallmax Bob");
        assertTrue(shown("Alice").contains("Set Bob's Knightfall kills to 10."));
        assertEquals(10, kills(player("Bob")));

        // Alice moves off the sword to slot 1, so setting kills is refused.
        run("hold 1", "/knightfallsetkills 4");
        assertTrue(shown("Alice").contains("Target must be holding Knightfall!"));
    }

    @Test
    void aKillWithKnightfallCountsOnce() {
        StandinPlayer alice = run("as Alice", "as Bob", "as Alice", "/knightfall");
        // Bob at 1 health dies to a single hit, which must count exactly once.
        player("Bob").setHealth(1);
        run("hit Bob");
        assertEquals(1, kills(alice));
        assertTrue(shown("Alice").contains("Kill count: 1"));
    }
}
