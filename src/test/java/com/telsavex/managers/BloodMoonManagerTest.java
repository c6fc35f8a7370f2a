package com.telsavex.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;

import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

class BloodMoonManagerTest extends PluginTest {

    /**
     * The team exists only during a Blood Moon and is null once it ends.
     */
    private Team paleTeam() {
        return server.getMainScoreboard().getTeam("bloodmoon_pale");
    }

    @Test
    void bloodMoonBringsNightTitlesAndFactionEffectsUntilDawn() {
        run("as Alice", "as Bob", "as Alice", "/tag Bob add vampire", "/bloodmoon");
        // Starting a Blood Moon forces night, with the time at 13000 or later.
        assertTrue(server.getWorld("world").getTime() >= 13000);
        assertTrue(shown("Bob").contains("[Bob title] BLOOD MOON"));
        assertTrue(plugin.getVampireManager().isPaleActivated());

        // Effects and team membership are applied on later ticks, hence the wait. Vampires get
        // Speed, pale players get Resistance, and only pale players join the team.
        run("/tag Alice add pale", "tick 30");
        assertTrue(player("Bob").hasPotionEffect(PotionEffectType.SPEED));
        assertTrue(player("Alice").hasPotionEffect(PotionEffectType.RESISTANCE));
        assertTrue(paleTeam().hasEntry("Alice"));
        assertFalse(paleTeam().hasEntry("Bob"));

        run("/bloodmoon");
        assertTrue(shown("Alice").contains("Blood Moon is already active!"));

        // At 23500 the manager ends the Blood Moon, removing the team and the vampire's Speed.
        run("/time set 23500", "tick 30");
        assertNull(paleTeam());
        assertFalse(player("Bob").hasPotionEffect(PotionEffectType.SPEED));
        assertTrue(shown("Bob").contains("The Blood Moon has faded."));
    }

    @Test
    void bloodMoonNeedsItsPermission() {
        run("as Alice", "as Bob", "/bloodmoon");
        assertTrue(shown("Bob").contains("You don't have permission to use this command."));
        // Dividing by 13000 gives 0 only while the time is below 13000, so no night was forced.
        assertEquals(0, server.getWorld("world").getTime() / 13000);
    }
}
