package com.telsavex.altars;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telsavex.PluginTest;

import org.bukkit.entity.ItemDisplay;
import org.joml.AxisAngle4f;
import org.junit.jupiter.api.Test;

class AltarDisplayTest extends PluginTest {

    /**
     * Takes the first ItemDisplay in the world, so this assumes the altar's display is the only
     * one. The angle is returned in degrees.
     */
    private double displayAngle() {
        ItemDisplay display = (ItemDisplay) server.getWorld("world").getEntities().stream()
                .filter(e -> e instanceof ItemDisplay).findFirst().orElseThrow();
        return Math.toDegrees(new AxisAngle4f(display.getTransformation().getLeftRotation()).angle);
    }

    @Test
    void altarDisplayTurnsByTheRotationSpeedEachTick() {
        // At 10 degrees per tick, the three ticks below should add 30 degrees, for example from 0
        // to 30.
        plugin.getConfig().set("altar.rotation_speed", 10.0);
        run("/tp 0 65 0 0 90", "/altarspawn bloodlust");
        double before = displayAngle();
        run("tick 3");
        assertEquals(before + 30, displayAngle(), 0.01);
    }
}
