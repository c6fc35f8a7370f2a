package com.telsavex;

import com.telsavex.standin.Console;
import com.telsavex.standin.StandinPlayer;
import com.telsavex.standin.StandinServer;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a fresh folder, enables TelsaVex from target/classes as the console does,
 * and drives it through console lines.
 */
public abstract class PluginTest {

    /**
     * JUnit makes a fresh folder for each test, so config and worlds never carry over between
     * tests.
     */
    @TempDir
    protected Path serverDir;
    protected StandinServer server;
    protected TelsaVex plugin;
    protected Console console;

    @BeforeEach
    protected void startServer() {
        server = new StandinServer(serverDir.toFile(), System.out);
        server.start();
        // Loads from target/classes, so the main code must be compiled before the tests run.
        plugin = (TelsaVex) server.loadPlugin(new File("target/classes"));
        console = new Console(server);
    }

    @AfterEach
    void stopServer() {
        // A line run in the test may already have stopped the console. Only a server still running
        // is stopped.
        if (!console.isStopped()) {
            server.stop();
        }
    }

    /** Runs console lines in order and returns the player acting last. */
    protected StandinPlayer run(String... lines) {
        for (String line : lines) {
            console.run(line);
        }
        // "as <name>" lines change who acts, so the actor after the last line is returned.
        return console.actor();
    }

    protected StandinPlayer player(String name) {
        return server.getOnline(name);
    }

    /** What the player has been shown, joined in one string. */
    protected String shown(String name) {
        // Lines are joined with "\n", so a contains check can span two consecutive messages.
        return String.join("\n", player(name).getReceived());
    }

    protected List<String> received(String name) {
        return player(name).getReceived();
    }
}
