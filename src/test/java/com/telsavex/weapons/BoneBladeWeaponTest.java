package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telsavex.PluginTest;

import org.junit.jupiter.api.Test;

class BoneBladeWeaponTest extends PluginTest {

    // Bob stands at spawn; Alice leaps (F) into him from a block behind.
    private void leapIntoBob() {
        run("/boneblade", "/tp 0.5 65 -0.5 0 0", "swap", "tick 20");
    }

    @Test
    void skeletalLeapRamsTheNearbyPlayerForSevenTrueDamage() {
        run("as Alice", "as Bob", "as Alice");
        leapIntoBob();
        assertEquals(13.0, player("Bob").getHealth());
    }

    @Test
    void aTrustedPlayerIsSparedByTheRam() {
        run("as Alice", "as Bob", "as Alice", "/trust Bob");
        leapIntoBob();
        assertEquals(20.0, player("Bob").getHealth());
    }
}
