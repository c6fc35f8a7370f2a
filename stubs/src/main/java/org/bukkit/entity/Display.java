// Stand-in for Paper's org.bukkit.entity.Display: a display entity's shared settings.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    void setBillboard(Billboard billboard);

    void setBrightness(Brightness brightness);

    void setInterpolationDelay(int ticks);

    void setInterpolationDuration(int ticks);

    void setTeleportDuration(int ticks);

    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    // Block and sky light levels (0..15) a display is drawn with.
    class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
                throw new IllegalArgumentException("light level out of 0..15");
            }
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() {
            return blockLight;
        }

        public int getSkyLight() {
            return skyLight;
        }
    }
}
