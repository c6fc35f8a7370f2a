package com.telsavex.commands;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.vampire.VampireManager;

import org.junit.jupiter.api.Test;

class GivePaleEffectCommandTest extends PluginTest {

    @Test
    void makesThePlayerPaleOnceForAdminsAndOps() {
        // Alice is the op here. Bob, with neither op nor the admin permission, is refused and
        // Alice stays unchanged.
        run("as Alice", "as Bob", "/givepaleeffect Alice");
        assertTrue(shown("Bob").contains("You don't have permission to use this command."));
        assertFalse(VampireManager.isPale(player("Alice")));

        // The second call must not apply the effect again; it reports that Bob is already pale.
        run("as Alice", "/givepaleeffect Bob", "/givepaleeffect Bob");
        assertTrue(player("Bob").getScoreboardTags().contains("pale"));
        assertTrue(VampireManager.isPale(player("Bob")), "the state the Blood Moon reads");
        assertTrue(shown("Bob").contains("You feel something cold seeping into your soul..."));
        assertTrue(shown("Alice").contains("Bob already has the Pale effect."));

        // The admin permission alone, without op, is enough to use the command.
        player("Bob").addPermission("telsavex.admin");
        run("as Bob", "/givepaleeffect Alice");
        assertTrue(VampireManager.isPale(player("Alice")));
    }
}
