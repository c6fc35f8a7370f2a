package com.telsavex.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;
import com.telsavex.weapons.WandOfIllusionWeapon;

import org.junit.jupiter.api.Test;

class MorphLockCommandTest extends PluginTest {

    @Test
    void wandHitStoresTheMorphThatLockAndUnlockActOn() {
        WandOfIllusionWeapon wand = plugin.getWandOfIllusionWeapon();
        // Locking before any wand hit fails and leaves nothing locked.
        StandinPlayer alice = run("as Alice", "/lock");
        assertTrue(shown("Alice").contains("You don't have a morph stored in your wand!"));
        assertFalse(wand.isMorphLocked(alice));

        // A wand hit stores the victim's entity type name, here "ZOMBIE".
        run("/wandofillusion", "/summon zombie", "hit zombie");
        assertEquals("ZOMBIE", wand.getStoredMob(alice));

        run("/lock");
        // Each lock grants 3 uses.
        assertEquals(3, wand.getRemainingLockUses(alice));
        assertTrue(shown("Alice").contains("Morph locked for 3 uses!"));

        run("/unlock");
        assertFalse(wand.isMorphLocked(alice));
        assertTrue(shown("Alice").contains("Morph unlocked!"));
    }
}
