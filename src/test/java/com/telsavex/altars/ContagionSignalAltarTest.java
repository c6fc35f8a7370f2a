package com.telsavex.altars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.entity.ArmorStand;
import org.junit.jupiter.api.Test;

class ContagionSignalAltarTest extends PluginTest {

    /**
     * Colour-stripped display names of the non-empty slots, in slot order, so list comparisons
     * also check item order.
     */
    private List<String> inventory() {
        return Arrays.stream(player("Steve").getInventory().getContents()).filter(Objects::nonNull)
                .map(i -> ChatColor.stripColor(i.getItemMeta().getDisplayName())).collect(Collectors.toList());
    }

    @Test
    void signalNeedsTheThreeWeaponsAndTakesNone() {
        // Bob joins only to receive the craft broadcast. Steve ends two blocks south of the altar
        // at z 2, facing back at it.
        run("as Steve", "as Bob", "as Steve", "/tp 0 65 0 0 90", "/altarspawn contagionsignal",
                "/hyperion", "/nightpiercer", "/tp 0 65 2 180 0", "hit Contagion Signal");
        assertTrue(shown("Steve").endsWith("Missing items to craft Contagion Signal:\n"
                + "[Steve] - Pale Crossbow: 0/1\n[Steve] (Items will NOT be consumed)"));
        // The failed attempt takes nothing; both weapons are still there.
        assertEquals(List.of("Hyperion", "Nightpiercer"), inventory());

        player("Steve").getInventory().addItem(plugin.getPaleCrossbowWeapon().createWeapon());
        run("hit Contagion Signal");
        // All three weapons remain and the signal comes after them, so the craft consumes none of
        // them.
        assertEquals(List.of("Hyperion", "Nightpiercer", "Pale Crossbow", "Contagion Signal"), inventory());
        assertTrue(shown("Bob").contains("[Bob] Steve has crafted the Contagion Signal!"));
        // A successful craft leaves no armor stand anywhere in the world.
        assertTrue(server.getWorld("world").getEntities().stream().noneMatch(e -> e instanceof ArmorStand));
    }
}
