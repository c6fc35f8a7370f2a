package com.telsavex.testworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import altar.crafting.ItemBuilder;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class TestWorldTest extends PluginTest {

    @Test
    void enterEmptiesKitFillsAndLeaveRestoresTheSavedInventory() {
        StandinPlayer alice = run("as Alice");
        NamespacedKey key = new NamespacedKey(plugin, "altar_weapon");
        // Name, enchantment and data tag make the later equality check cover the whole item, not
        // just its material.
        ItemStack sword = new ItemBuilder(Material.NETHERITE_SWORD).withDisplayName("<red>Bloodlust")
                .withEnchant(Enchantment.SHARPNESS, 5).withStringData(key, "bloodlust").build();
        alice.getInventory().setItem(4, sword);
        alice.getInventory().setHelmet(new ItemStack(Material.DIAMOND_HELMET));
        // The ender chest is saved and emptied on entry too.
        alice.getEnderChest().setItem(0, new ItemStack(Material.DIAMOND, 3));

        run("/testworld");
        assertEquals("telsavex_testworld", alice.getWorld().getName());
        assertNull(alice.getInventory().getItem(4));
        assertNull(alice.getEnderChest().getItem(0));

        run("/kit");
        assertEquals(Material.DIAMOND_SWORD, alice.getInventory().getItem(0).getType());
        assertEquals(Material.TOTEM_OF_UNDYING, alice.getInventory().getItemInOffHand().getType());

        // The return completes over the following ticks, so the checks wait 10 ticks.
        run("/leavetest", "tick 10");
        assertEquals("world", alice.getWorld().getName());
        ItemStack back = alice.getInventory().getItem(4);
        assertEquals(sword, back);
        assertTrue(ItemBuilder.hasStringData(back, key, "bloodlust"));
        assertEquals(Material.DIAMOND_HELMET, alice.getInventory().getHelmet().getType());
        assertEquals(3, alice.getEnderChest().getItem(0).getAmount());
        // Kit items do not come back: slot 0, which held the kit sword, is empty again.
        assertNull(alice.getInventory().getItem(0));
    }

    @Test
    void kitOnlyInTheTestWorld() {
        // Steve is in the main world, so the kit is refused and nothing is given.
        run("/kit");
        assertTrue(shown("Steve").contains("test world"));
        assertNull(player("Steve").getInventory().getItem(0));
    }

    @Test
    void shutdownRefusesNonOpsWithMinutesLeftUntilReopened() {
        // Non-ops cannot enter until an op runs /starttest.
        run("as Alice", "as Bob", "/testworld");
        assertTrue(shown("Bob").contains("closed"), "the test world starts closed to non-ops");
        run("as Alice", "/starttest", "as Bob", "/testworld");
        assertEquals("telsavex_testworld", player("Bob").getWorld().getName());

        // Shutdown sends non-ops back to the main world and closes it for the given number of
        // minutes.
        run("as Alice", "/shutdowntest 5", "tick 10");
        assertEquals("world", player("Bob").getWorld().getName());
        run("as Bob", "/testworld", "/shutdowntest");
        // After 5 minutes minus 10 ticks the reply says 4, so part-minutes are dropped.
        assertTrue(shown("Bob").contains("It will reopen in 4 minutes."), shown("Bob"));

        // /starttest reopens the world before the timer runs out.
        run("as Alice", "/starttest", "as Bob", "/testworld");
        assertEquals("telsavex_testworld", player("Bob").getWorld().getName());
    }

    @Test
    void reenteringWithinAMinuteGivesTheFullThirtyMinutesOnce() {
        // The visit is 30 minutes, 36000 ticks. Bob leaves for 200 ticks, under a minute. Counted
        // from his first entry he would have had 600 + 200 + 35300 = 36100 ticks, past the limit.
        run("as Alice", "as Bob", "as Alice", "/starttest", "as Bob", "/testworld", "tick 600", "/leavetest", "tick 200",
                "/testworld", "tick 35300");
        // 35300 ticks after re-entry he is still inside. The next 800 ticks bring it to 36100,
        // past 36000, so he is sent back.
        assertEquals("telsavex_testworld", player("Bob").getWorld().getName(), "the first visit's timer no longer counts");
        run("tick 800");
        assertEquals("world", player("Bob").getWorld().getName());
        assertTrue(shown("Bob").contains("Your time in the test world has expired!"));
    }
}
