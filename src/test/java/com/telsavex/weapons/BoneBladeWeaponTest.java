package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telsavex.PluginTest;

import org.junit.jupiter.api.Test;

class BoneBladeWeaponTest extends PluginTest {

    // Bob stands at spawn; Alice leaps (F) into him from a block behind.
    private void leapIntoBob() {
        // The 20 ticks let the leap land before health is checked.
        run("/boneblade", "/tp 0.5 65 -0.5 0 0", "swap", "tick 20");
    }

    @Test
    void skeletalLeapRamsTheNearbyPlayerForSevenTrueDamage() {
        run("as Alice", "as Bob", "as Alice");
        leapIntoBob();
        // 20 health minus 7 true damage leaves 13.
        assertEquals(13.0, player("Bob").getHealth());
    }

    @Test
    void aStunnedPlayerCannotLeap() {
        // Bob's Bone Cage (Shift+F) stuns Alice, who stands beside him.
        run("as Alice", "as Bob", "as Alice", "/op Bob", "as Bob", "/boneblade", "sneak", "swap", "tick 2", "as Alice");
        leapIntoBob();
        assertFalse(shown("Alice").contains("Used Skeletal Leap!"), shown("Alice"));
        assertEquals(20.0, player("Bob").getHealth());
    }

    @Test
    void aTrustedPlayerIsSparedByTheRam() {
        // Alice's trust in Bob is enough to spare him, with no trust needed the other way.
        run("as Alice", "as Bob", "as Alice", "/trust Bob");
        leapIntoBob();
        assertEquals(20.0, player("Bob").getHealth());
    }
}
