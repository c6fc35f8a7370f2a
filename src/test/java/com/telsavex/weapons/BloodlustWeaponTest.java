package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class BloodlustWeaponTest extends PluginTest {

    // Alice (op) kills Bob with three Bloodlust hits of 8.
    private void aliceKillsBob() {
        run("as Alice", "as Bob", "as Alice", "/bloodlust", "hit Bob", "hit Bob", "hit Bob");
    }

    @Test
    void aKillIsCountedAndUnlocksSpeedWhileHeld() {
        aliceKillsBob();
        assertTrue(shown("Alice").contains("[Alice] [Bloodlust] Kill count: 1"), shown("Alice"));
        run("tick 20");
        assertEquals(1, player("Alice").getPotionEffect(PotionEffectType.SPEED).getAmplifier());
    }

    @Test
    void theKillCountIsKeptInPlayerDataAcrossARestartAndWhenTheKillerLeavesFirst() {
        aliceKillsBob();
        String uuid = player("Alice").getUniqueId().toString();
        // Bob, made op, kills Carol and leaves before the stop.
        run("/op Bob", "as Bob", "/bloodlust", "as Carol", "as Bob", "hit Carol", "hit Carol", "hit Carol", "quit", "as Alice");
        server.stop();
        File file = serverDir.resolve("plugins/TelsaVex/playerdata/" + uuid + ".yml").toFile();
        assertEquals(1, YamlConfiguration.loadConfiguration(file).getInt("bloodlust.kills"));

        startServer();
        run("as Bob", "/bloodlust", "sneak", "left");
        assertTrue(shown("Bob").contains("[Bob] Total Kills: 1"), shown("Bob"));
    }
}
