package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import altar.crafting.ItemBuilder;

import com.telsavex.PluginTest;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class WeaponGiveCommandsTest extends PluginTest {

    /**
     * Map.of takes at most ten pairs and this holds ten; another weapon needs Map.ofEntries. Ids
     * are not always the command name: /frostscythe gives frost_scythe.
     */
    private static final Map<String, String> COMMAND_TO_ID = Map.of(
            "/bloodlust", "bloodlust", "/boneblade", "boneblade", "/hyperion", "hyperion",
            "/frostscythe", "frost_scythe", "/nightpiercer", "nightpiercer", "/windweaver", "windweaver",
            "/witherbone", "witherbone", "/vulcanscrossbow", "vulcanscrossbow", "/crazyslots", "crazyslots",
            "/wandofillusion", "wandofillusion");

    @Test
    void anOpGetsEachWeaponAndOthersAreRefused() {
        NamespacedKey key = new NamespacedKey(plugin, "altar_weapon");
        run("as Alice", "as Bob", "/bloodlust", "as Alice");
        assertTrue(shown("Bob").contains("You don't have permission to use this command."));
        assertEquals(0, Arrays.stream(player("Bob").getInventory().getContents()).filter(Objects::nonNull).count());

        // Map.of iterates in no set order; each check searches the whole inventory, so order does
        // not matter.
        COMMAND_TO_ID.forEach((command, id) -> {
            run(command);
            ItemStack[] contents = player("Alice").getInventory().getContents();
            assertTrue(Arrays.stream(contents).anyMatch(item -> ItemBuilder.hasStringData(item, key, id)),
                    command + " gives an item tagged altar_weapon=" + id);
        });
    }
}
