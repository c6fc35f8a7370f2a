package com.telsavex.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsavex.PluginTest;
import com.telsavex.standin.StandinPlayer;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Warden;
import org.junit.jupiter.api.Test;

class HyperionWeaponTest extends PluginTest {

    @Test
    void holyLanceStrikesWhereAliceLooksAfterItsCharge() {
        // Pitch 60 aims Alice down at the ground ahead; the swap's own tick must deal no damage.
        run("as Alice", "as Bob", "as Alice", "/tp 0.5 65 -2.5 0 60", "/hyperion", "swap");
        StandinPlayer bob = player("Bob");
        assertEquals(20.0, bob.getHealth(), "nothing before the charge");
        run("tick 19");
        assertEquals(16.0, bob.getHealth());
        assertTrue(bob.getFireTicks() > 0);
        assertTrue(shown("Bob").contains("[Bob bossbar] ✦ Hallowed Flames"));
    }

    @Test
    void hallowedFlamesOnAMobBurnOnceASecondThoughTheScorchingBladeAppliesThemTwice() {
        // The warden stands 6.5 blocks ahead of Alice on +z.
        run("as Alice", "/tp 0.5 65 6.5 0 0", "/summon warden", "/tp 0.5 65 0 0 0", "/hyperion",
                "sneak", "swap", "sneak", "hit warden");
        LivingEntity warden = (LivingEntity) server.getWorld("world").getEntities().stream()
                .filter(e -> e instanceof Warden).findFirst().orElseThrow();
        double afterHit = warden.getHealth();
        run("tick 20");
        assertEquals(afterHit - 3, warden.getHealth(), "hallowed flames' 2 a second and the fire's 1");
        // 80 ticks are four seconds: 12 more health, 3 a second, the same rate as the first
        // second.
        run("tick 80");
        assertEquals(afterHit - 15, warden.getHealth(), "six stacks still burning, one a second");
    }
}
