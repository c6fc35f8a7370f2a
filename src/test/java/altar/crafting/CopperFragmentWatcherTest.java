package altar.crafting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class CopperFragmentWatcherTest extends PluginTest {

    @Test
    void copperFragmentHolderGlowsAndIsAnnounced() {
        // Bob joins so a second player can be checked for glowing and for the broadcast. The last
        // "as Alice" makes Alice run the teleport and the give.
        run("as Alice", "as Bob", "as Alice", "/tp 12 65 -7", "/give Alice COPPER_INGOT 1 Copper Fragment");

        // After 40 ticks Alice should glow, and Bob, who holds no fragment, should not.
        run("tick 40");
        assertTrue(player("Alice").hasPotionEffect(PotionEffectType.GLOWING));
        assertFalse(player("Bob").hasPotionEffect(PotionEffectType.GLOWING));

        // A further 3600 ticks later the broadcast must have reached Bob, and Alice has been told.
        run("tick 3600");
        assertTrue(shown("Bob").contains("[broadcast] [Copper Fragment] Alice is at X: 12, Y: 65, Z: -7 in world"));
        assertTrue(shown("Alice").contains("Your location has been broadcast due to holding a Copper Fragment!"));
    }
}
