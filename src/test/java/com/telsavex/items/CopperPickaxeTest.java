package com.telsavex.items;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class CopperPickaxeTest extends PluginTest {

    @Test
    void breakingBlocksWithItCountsBlocksMined() {
        StandinPlayer alice = run("as Alice", "/testworld", "/giveweapon copperpickaxe", "/tp 0 65 0 0 90",
                "break", "break", "break");
        int mined = alice.getInventory().getItemInMainHand().getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey(plugin, "blocks_mined"), PersistentDataType.INTEGER);
        assertEquals(3, mined);
    }
}
