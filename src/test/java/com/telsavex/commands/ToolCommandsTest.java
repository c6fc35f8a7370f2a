package com.telsavex.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ToolCommandsTest extends PluginTest {

    @Test
    void altarTooltipShowsAndSetsTheHeldItemsStyle() {
        // A style given without a namespace gets "telsavex:", so "foo/bar" is stored as
        // "telsavex:foo/bar".
        run("/copperdiamond helmet", "/altartooltip set foo/bar", "/altartooltip");
        String shown = shown("Steve");
        assertTrue(shown.contains("Material: DIAMOND_HELMET"));
        // The two spaces after the colon are part of the expected output.
        assertTrue(shown.contains("altar_armor PDC:  copper_diamond_helmet"));
        assertTrue(shown.contains("Current tooltip_style: telsavex:foo/bar"));
    }

    @Test
    void wgDebugAllowsWithoutWorldGuard() {
        // When WorldGuard is absent, the build check allows the action.
        run("/wgdebug");
        String shown = shown("Steve");
        assertTrue(shown.contains("Plugin loaded: false"));
        assertTrue(shown.contains("canBuild: true"));
    }

    @Test
    void massWhitelistIsForOpsOnly() {
        run("/masswhitelist", "as Bob", "/masswhitelist");
        // Only Steve's run whitelists anyone; Bob's refused run leaves the count at 93.
        assertEquals(93, server.getWhitelist().size());
        assertTrue(shown("Steve").contains("Successfully whitelisted 93 players!"));
        assertTrue(shown("Bob").contains("You don't have permission"));
    }

    @Test
    void copperDiamondGivesEveryPiece() {
        // "all" adds helmet to boots into slots 0 to 3 as diamond items named as copper. With no
        // argument the command prints its usage.
        run("/copperdiamond all", "/copperdiamond");
        ItemStack[] contents = player("Steve").getInventory().getContents();
        assertEquals(Material.DIAMOND_HELMET, contents[0].getType());
        assertEquals(Material.DIAMOND_BOOTS, contents[3].getType());
        assertEquals("Copper Boots", org.bukkit.ChatColor.stripColor(contents[3].getItemMeta().getDisplayName()));
        assertTrue(shown("Steve").contains("Usage: /copperdiamond"));
    }
}
