package com.telsavex.altars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;

class AltarCommandsTest extends PluginTest {

    private World world() {
        return server.getWorld("world");
    }

    private List<Entity> entities(Class<?> type) {
        return world().getEntities().stream().filter(type::isInstance).collect(Collectors.toList());
    }

    @Test
    void altarSpawnBuildsStandDisplayHologramsAndBlock() {
        // Pitch 90 looks straight down, and the altar block lands at 0 65 0.
        run("/tp 0 65 0 0 90", "/altarspawn bloodlust");
        assertEquals(Material.STRUCTURE_BLOCK, world().getBlockAt(0, 65, 0).getType());
        List<Entity> stands = entities(ArmorStand.class);
        assertEquals(1, stands.size());
        assertTrue(stands.get(0).getCustomName().endsWith("Bloodlust"));
        assertTrue(entities(ItemDisplay.class).get(0).getScoreboardTags().contains("altar_display"));
        // title line plus one line per recipe ingredient
        assertEquals(3, entities(TextDisplay.class).size());
    }

    @Test
    void altarSpawnRefusesUnknownNameMissingArgumentAndSky() {
        // Pitch -90 looks at the sky, so no block is in reach and the last /altarspawn is refused.
        run("/tp 0 65 0 0 90", "/altarspawn nope", "/altarspawn", "/tp 0 65 0 0 -90", "/altarspawn bloodlust");
        String shown = shown("Steve");
        assertTrue(shown.contains("Unknown altar: nope"));
        assertTrue(shown.contains("Usage: /altarspawn <altar_name>"));
        assertTrue(shown.contains("Look at a block within 10 blocks"));
        // None of the three refused attempts may leave a stand behind.
        assertTrue(entities(ArmorStand.class).isEmpty());
    }

    @Test
    void destroyAltarsRemovesEverythingAndCounts() {
        run("/tp 0 65 0 0 90", "/altarspawn bloodlust", "/destroyaltars 10");
        // 6 is the stand, the item display, the three text displays and the altar block.
        assertTrue(shown("Steve").contains("Total removed: 6"));
        assertTrue(world().getEntities().stream().noneMatch(e -> e instanceof ArmorStand || e instanceof TextDisplay));
        assertEquals(Material.AIR, world().getBlockAt(0, 65, 0).getType());
    }

    @Test
    void destroyAltarsWithALargeRadiusLoadsNoChunks() {
        run("/tp 0 65 0 0 90", "/altarspawn bloodlust");
        // Counted before the destroy; a radius of 100 must not load any chunk that was not already
        // loaded.
        int loaded = world().getLoadedChunks().length;
        run("/destroyaltars 100");
        assertEquals(loaded, world().getLoadedChunks().length);
        assertTrue(shown("Steve").contains("- 1 altar blocks"));
        assertEquals(Material.AIR, world().getBlockAt(0, 65, 0).getType());
    }

    @Test
    void lockedAltarRefusesRightClickUntilUnlocked() {
        run("/tp 0 65 0 0 90", "/altarspawn bloodlust", "/lockaltars", "use Bloodlust");
        assertTrue(shown("Steve").contains("Altars are locked"));
        // Bob is not an operator, so he cannot toggle the lock.
        run("as Bob", "/lockaltars");
        assertTrue(shown("Bob").contains("No permission."));
        run("as Steve", "/lockaltars");
        // Only messages after this mark are checked, so the earlier "locked" reply does not count.
        int before = received("Steve").size();
        run("use Bloodlust");
        assertFalse(String.join("\n", received("Steve").subList(before, received("Steve").size())).contains("locked"));
    }
}
