package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinItem;
import com.telsavex.standin.StandinPlayer;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class FrostScytheWeaponTest extends PluginTest {

    @Test
    void scytheThrowHitsFreezesAndComesBackThenIsRefusedOnCooldown() {
        // Alice stands at z -5.5 facing +z; the throw lands within the swap's tick and 5 more.
        StandinPlayer alice = run("as Alice", "as Bob", "as Alice", "/tp 0.5 65 -5.5 0 0", "/frostscythe", "swap", "tick 5");
        StandinPlayer bob = player("Bob");
        assertEquals(14.0, bob.getHealth());
        // Amplifier 1 is Slowness II.
        assertEquals(1, bob.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());

        // After 60 more ticks the scythe is back in hand, with 20 to 39.9 s of cooldown left, so
        // this swap is refused.
        run("tick 60", "swap");
        assertEquals(Material.NETHERITE_SWORD, alice.getInventory().getItemInMainHand().getType(), "back in hand, not thrown");
        assertTrue(shown("Alice").matches("(?s).*Scythe Throw on cooldown! \\([23]\\d\\.\\ds remaining\\).*"), shown("Alice"));
        run("tick 5");
        // No new damage: the refused throw hits nothing.
        assertEquals(14.0, bob.getHealth());
    }

    @Test
    void whenTheOwnerLeavesTheHoveringIceGoesAndTheThrownScytheIsKept() {
        run("as Alice", "/frostscythe", "sneak", "swap", "sneak", "tick 2");
        World world = server.getWorld("world");
        // Sneak, swap, sneak raises three hovering ice displays.
        assertEquals(3, world.getEntities().stream().filter(e -> e instanceof ItemDisplay).count());

        // Alice throws the scythe and quits while it flies; 400 ticks later she rejoins.
        run("/tp 0.5 65 0.5 0 90", "swap", "quit", "tick 400", "as Alice");
        assertEquals(0, world.getEntities().stream().filter(e -> e instanceof ItemDisplay).count());
        boolean held = player("Alice").getInventory().getItemInMainHand().getType() == Material.NETHERITE_SWORD;
        boolean dropped = world.getEntities().stream()
                .anyMatch(e -> e instanceof StandinItem item && item.getItemStack().getType() == Material.NETHERITE_SWORD);
        assertTrue(held || dropped, "the scythe is in the inventory or on the ground");
    }

    @Test
    void iceProjectilesSpareAnImmunePlayer() {
        run("as Alice", "as Bob", "as Alice", "/tp 0.5 65 -5.5 0 0", "/frostscythe");
        player("Bob").setInvulnerable(true);
        run("sneak", "swap", "sneak", "left", "tick 10");
        StandinPlayer bob = player("Bob");
        assertEquals(20.0, bob.getHealth());
        assertFalse(bob.hasPotionEffect(PotionEffectType.SLOWNESS));
    }
}
