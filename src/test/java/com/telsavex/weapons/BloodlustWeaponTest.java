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
    void theKillCountIsKeptInPlayerDataAcrossARestart() {
        aliceKillsBob();
        String uuid = player("Alice").getUniqueId().toString();
        server.stop();
        File file = serverDir.resolve("plugins/TelsaVex/playerdata/" + uuid + ".yml").toFile();
        assertEquals(1, YamlConfiguration.loadConfiguration(file).getInt("bloodlust.kills"));

        startServer();
        run("as Alice", "/bloodlust", "sneak", "left");
        assertTrue(shown("Alice").contains("[Alice] Total Kills: 1"), shown("Alice"));
    }
}
