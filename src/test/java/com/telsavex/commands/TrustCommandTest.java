package com.telsavex.commands;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;

import org.junit.jupiter.api.Test;

class TrustCommandTest extends PluginTest {

    @Test
    void trustIsListedOneWayAndCanBeTakenBack() {
        // Trust is one-way: Alice trusting Bob gives Bob no trust in Alice.
        run("as Alice", "as Bob", "as Alice", "/trust Bob", "/trustlist");
        assertTrue(shown("Alice").contains("- Bob (online)"));
        assertTrue(shown("Bob").contains("Alice now trusts you!"));
        assertTrue(plugin.getTrustManager().isTrusted(player("Alice"), player("Bob")));
        assertFalse(plugin.getTrustManager().isTrusted(player("Bob"), player("Alice")));

        // After removing the only entry, the list reports that Alice trusts no one.
        run("/untrust Bob", "/trustlist");
        assertFalse(plugin.getTrustManager().isTrusted(player("Alice"), player("Bob")));
        assertTrue(shown("Alice").contains("You don't trust anyone."));
    }

    @Test
    void trustRefusesSelfUnknownAndRepeats() {
        // Each refusal gets its own message: self, unknown name, the repeated /trust Bob, and
        // /untrust without a name.
        run("as Alice", "as Bob", "as Alice", "/trust Alice", "/trust Nobody", "/trust Bob", "/trust Bob", "/untrust");
        String shown = shown("Alice");
        assertTrue(shown.contains("You cannot trust yourself!"));
        assertTrue(shown.contains("Player not found: Nobody"));
        assertTrue(shown.contains("Bob is already trusted!"));
        assertTrue(shown.contains("Usage: /untrust <player>"));
    }

    @Test
    void trustListsOfflinePlayersAndOutlivesARestart() {
        // A trusted player who has quit is still listed, marked offline.
        run("as Alice", "as Bob", "as Alice", "/trust Bob", "as Bob", "quit", "as Alice", "/trustlist");
        assertTrue(shown("Alice").contains("- Bob (offline)"));
        // The restart checks that trust is saved and loaded again.
        server.stop();
        startServer();
        // Both rejoin so that player() can hand isTrusted their online players.
        run("as Alice", "as Bob");
        assertTrue(plugin.getTrustManager().isTrusted(player("Alice"), player("Bob")));
    }
}
