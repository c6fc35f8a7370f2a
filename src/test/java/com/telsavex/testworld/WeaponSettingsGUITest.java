package com.telsavex.testworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class WeaponSettingsGUITest extends PluginTest {

    @Test
    void slotsToggleWhatGiveWeaponOffersWithEnableAndDisableAll() {
        // Bob is not op, so the command is refused and no view opens.
        run("as Alice", "as Bob", "/weaponsettings");
        assertTrue(shown("Bob").contains("You must be an operator to use this command."));
        assertNull(player("Bob").getOpenView());

        StandinPlayer alice = run("as Alice", "/testworld", "/weaponsettings");
        assertEquals("Weapon & Item Settings (Page 1)", ChatColor.stripColor(alice.getOpenView().getTitle()));
        Inventory gui = alice.getOpenView().getTopInventory();
        // In slot 15, the Pale Crossbow's toggle, a red pane means disabled and a lime pane means
        // enabled.
        assertEquals(Material.RED_STAINED_GLASS_PANE, gui.getItem(15).getType(), "Pale Crossbow starts disabled");
        assertEquals("Page 1 of 1", ChatColor.stripColor(gui.getItem(49).getItemMeta().getDisplayName()));
        // Slot 49 shows the page number; slot 53 holds a next-page button only when there is a
        // further page.
        assertNull(gui.getItem(53), "30 entries fit on one page: no next page");

        // A toggle takes effect for /giveweapon at once, without reopening the GUI.
        run("slot 15", "/giveweapon palecrossbow");
        assertTrue(shown("Alice").contains("Pale Crossbow is now ENABLED."));
        assertEquals(Material.LIME_STAINED_GLASS_PANE, alice.getOpenView().getTopInventory().getItem(15).getType());
        assertTrue(shown("Alice").contains("You received: Pale Crossbow"));

        // Slot 52 disables every entry, which turns slot 20 into red concrete; slot 46 enables
        // them all again.
        run("/weaponsettings", "slot 52", "/giveweapon cutlass");
        assertEquals(Material.RED_CONCRETE, alice.getOpenView().getTopInventory().getItem(20).getType());
        assertTrue(shown("Alice").contains("This item is currently disabled in the test world."));
        run("slot 46", "/giveweapon cutlass");
        assertTrue(shown("Alice").contains("You received: Cutlass"));
    }
}
