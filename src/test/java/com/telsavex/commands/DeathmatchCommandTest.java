package com.telsavex.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;

import org.junit.jupiter.api.Test;

class DeathmatchCommandTest extends PluginTest {

    @Test
    void startStatusStopAnswerInTurn() {
        run("as Alice", "as Bob", "as Alice", "/deathmatch status", "/deathmatch start", "/deathmatch start",
                "/deathmatch status", "/deathmatch stop", "/deathmatch stop");
        String shown = shown("Alice");
        // The replies must come in this order: status, start, repeated start, status, stop,
        // repeated stop. (?s) lets .* span the newlines between them.
        assertTrue(shown.matches("(?s).*No deathmatch is running\\..*Deathmatch started!.*already running.*"
                + "Deathmatch is running!.*Deathmatch stopped!.*No deathmatch is running\\..*"), shown);
        assertTrue(shown("Bob").contains("DEATHMATCH has begun!"));
        assertTrue(shown("Bob").contains("The deathmatch has ended."));
    }
}
