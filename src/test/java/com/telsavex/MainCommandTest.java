package com.telsavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class MainCommandTest extends PluginTest {

    @Test
    void helpListsAndUnknownSubcommandIsAnswered() {
        // All three lines run as Steve, so every reply is read from his messages.
        run("/telsavex", "/telsavex weapons", "/telsavex nope");
        String shown = shown("Steve");
        assertTrue(shown.contains("=== TelsaVex Commands ==="));
        assertTrue(shown.contains("/windweaver - Windweaver (wind powers)"));
        assertTrue(shown.contains("Unknown subcommand. Use /telsavex help"));
    }

    @Test
    void reloadRereadsConfigFile() throws Exception {
        Path config = serverDir.resolve("plugins/TelsaVex/config.yml");
        assertEquals(4, plugin.getConfig().getInt("recipes.bloodlust.REDSTONE_BLOCK"));
        // Relies on the shipped config containing "REDSTONE_BLOCK: 4". The file is edited on disk,
        // so only a reread can pick up the 9.
        Files.writeString(config, Files.readString(config).replace("REDSTONE_BLOCK: 4", "REDSTONE_BLOCK: 9"));
        run("/telsavex reload");
        assertEquals(9, plugin.getConfig().getInt("recipes.bloodlust.REDSTONE_BLOCK"));
        assertTrue(shown("Steve").contains("Configuration reloaded!"));
    }
}
