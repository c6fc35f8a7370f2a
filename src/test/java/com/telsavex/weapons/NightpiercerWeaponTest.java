package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import org.junit.jupiter.api.Test;

class NightpiercerWeaponTest extends PluginTest {

    @Test
    void crimsonBiteChargedByFStealsTwoHeartsOnTheNextHit() {
        StandinPlayer alice = run("as Alice", "as Bob", "as Alice", "/nightpiercer", "swap", "hit Bob");
        StandinPlayer bob = player("Bob");
        // Two hearts are 4 health: Bob's max drops from 20 to 16 and Alice's rises to 24.
        assertEquals(16.0, bob.getMaxHealth());
        assertEquals(8.0, bob.getHealth(), "4 true damage and the 8 of the hit");
        assertEquals(24.0, alice.getMaxHealth());
    }

    @Test
    void aChargedHitThatAStunCancelsStealsNothing() {
        // Bob's Bone Cage (Shift+F) stuns Alice, who stands beside him, after she charged the bite.
        StandinPlayer alice = run("as Alice", "as Bob", "as Alice", "/op Bob", "/nightpiercer", "swap",
                "as Bob", "/boneblade", "sneak", "swap", "tick 2", "as Alice", "hit Bob");
        StandinPlayer bob = player("Bob");
        // Every value stays at 20: the cancelled hit takes no health and moves no max health.
        assertTrue(shown("Alice").contains("You are stunned!"), shown("Alice"));
        assertEquals(20.0, bob.getMaxHealth());
        assertEquals(20.0, bob.getHealth());
        assertEquals(20.0, alice.getMaxHealth());
    }
}
