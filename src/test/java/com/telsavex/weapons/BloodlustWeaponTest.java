package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class BloodlustWeaponTest extends PluginTest {

    // Alice (op) kills Bob with three Bloodlust hits of 8.
    private void aliceKillsBob() {
        // Three hits of 8 deal 24, more than Bob's 20 health.
        run("as Alice", "as Bob", "as Alice", "/bloodlust", "hit Bob", "hit Bob", "hit Bob");
    }

    @Test
    void aKillIsCountedAndUnlocksSpeedWhileHeld() {
        aliceKillsBob();
        assertTrue(shown("Alice").contains("[Alice] [Bloodlust] Kill count: 1"), shown("Alice"));
        // Speed is applied on a later tick while the weapon is held; amplifier 1 is Speed II.
        run("tick 20");
        assertEquals(1, player("Alice").getPotionEffect(PotionEffectType.SPEED).getAmplifier());
    }

    @Test
    void theKillCountIsKeptInPlayerDataAcrossARestartAndWhenTheKillerLeavesFirst() {
        aliceKillsBob();
        String uuid = player("Alice").getUniqueId().toString();
        // Bob, made op, kills Carol and leaves before the stop.
        run("/op Bob", "as Bob", "/bloodlust", "as Carol", "as Bob", "hit Carol", "hit Carol", "hit Carol", "quit", "as Alice");
        // Bob quit before the stop, so his count must have been saved when he left.
        server.stop();
        // Kills are stored per player in playerdata/<uuid>.yml under bloodlust.kills.
        File file = serverDir.resolve("plugins/TelsaVex/playerdata/" + uuid + ".yml").toFile();
        assertEquals(1, YamlConfiguration.loadConfiguration(file).getInt("bloodlust.kills"));

        startServer();
        // Sneaking with a left click shows the total. Bob's 1 after the restart proves his
        // quit-time save was loaded.
        run("as Bob", "/bloodlust", "sneak", "left");
        assertTrue(shown("Bob").contains("[Bob] Total Kills: 1"), shown("Bob"));
    }

    @Test
    void aHitOnAPlayerInBloodTrailStartsNoBleed() {
        // With a bleed chance of 1.0 any ordinary hit would bleed, so no bleed can only come from
        // Blood Trail.
        plugin.getConfig().set("abilities.bloodlust.bleed_chance", 1.0);
        // Alice's three kills unlock Blood Trail (Shift+F); Bob then strikes her in it.
        run("as Alice", "as Bob", "as Carol", "as Dave", "as Eve", "as Alice", "/bloodlust",
                "hit Carol", "hit Carol", "hit Carol", "hit Dave", "hit Dave", "hit Dave", "hit Eve", "hit Eve", "hit Eve",
                "sneak", "swap", "/op Bob", "as Bob", "/bloodlust", "hit Alice", "tick 20");
        assertTrue(shown("Alice").contains("Blood Trail activated!"), shown("Alice"));
        assertFalse(shown("Bob").contains("Alice is bleeding."), shown("Bob"));
        assertEquals(20.0, player("Alice").getHealth());
    }
}
