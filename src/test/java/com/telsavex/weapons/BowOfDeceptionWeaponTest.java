package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinItem;
import com.telsavex.standin.StandinPlayer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class BowOfDeceptionWeaponTest extends PluginTest {

    @Test
    void anyoneTypingTheSecretGetsTheBowWhoseHitMakesTheVictimDropWhatHeHolds() {
        // Bob is not op, yet the command still gives him the bow in his main hand.
        run("as Alice", "as Bob", "/iwasnthereiswear");
        StandinPlayer bob = player("Bob");
        assertTrue(shown("Bob").contains("...have fun Bob."));
        assertEquals(Material.BOW, bob.getInventory().getItemInMainHand().getType());
        // Bob stands 8 blocks along +z, the direction Alice faces at yaw 0 below.
        bob.teleport(new Location(server.getWorld("world"), 0, 65, 8));

        // The 5 ticks let the arrow reach Bob.
        run("as Alice", "/iwasnthereiswear", "/tp 0 65 0 0 0", "shoot", "tick 5");
        assertTrue(bob.getHealth() < 20.0);
        assertEquals(Material.AIR, bob.getInventory().getItemInMainHand().getType());
        // The knocked-out bow lies as an item within 2 blocks of Bob.
        StandinItem dropped = (StandinItem) bob.getNearbyEntities(2, 2, 2).stream().filter(StandinItem.class::isInstance)
                .findFirst().orElseThrow();
        assertEquals(Material.BOW, dropped.getItemStack().getType());
    }
}
