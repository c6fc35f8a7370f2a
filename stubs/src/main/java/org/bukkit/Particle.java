// Stand-in for Paper's org.bukkit.Particle: the particle kinds the plugin spawns (spawning them does nothing).
package org.bukkit;

public enum Particle {
    ASH, BLOCK, BLOCK_CRUMBLE, CAMPFIRE_COSY_SMOKE, CLOUD, CRIMSON_SPORE, CRIT, DAMAGE_INDICATOR, DUST,
    DUST_COLOR_TRANSITION, ELECTRIC_SPARK, ENCHANTED_HIT, END_ROD, EXPLOSION, EXPLOSION_EMITTER, FIREWORK, FLAME,
    FLASH, GUST, LARGE_SMOKE, LAVA, POOF, SCULK_CHARGE_POP, SCULK_SOUL, SMALL_FLAME, SMOKE, SNOWFLAKE, SONIC_BOOM,
    SOUL, SOUL_FIRE_FLAME, SQUID_INK, SWEEP_ATTACK, TRIAL_OMEN, WARPED_SPORE, WITCH;

    // Colour and size of a DUST particle.
    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * A null colour is accepted here; Bukkit rejects it.
         */
        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }

    // Start and end colour of a DUST_COLOR_TRANSITION particle.
    public static class DustTransition extends DustOptions {
        private final Color toColor;

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            this.toColor = toColor;
        }

        public Color getToColor() {
            return toColor;
        }
    }
}
