// Stand-in server: mobs (they stand still: no AI), one small class per mob type.
package com.telsavex.standin;

import org.bukkit.Location;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Warden;
import org.bukkit.entity.Zombie;

public class StandinMob extends StandinLivingEntity implements Mob {
    public StandinMob(Location location, EntityType type, double maxHealth, double width, double height) {
        super(location, type, maxHealth, width, height);
    }

    public static class StandinZombie extends StandinMob implements Zombie {
        public StandinZombie(Location location) {
            super(location, EntityType.ZOMBIE, 20, 0.6, 1.95);
        }
    }

    public static class StandinSkeleton extends StandinMob implements Skeleton {
        public StandinSkeleton(Location location) {
            super(location, EntityType.SKELETON, 20, 0.6, 1.99);
        }
    }

    public static class StandinSpider extends StandinMob implements Spider {
        public StandinSpider(Location location) {
            super(location, EntityType.SPIDER, 16, 1.4, 0.9);
        }
    }

    public static class StandinCreeper extends StandinMob implements Creeper {
        public StandinCreeper(Location location) {
            super(location, EntityType.CREEPER, 20, 0.6, 1.7);
        }
    }

    public static class StandinCow extends StandinMob implements Cow {
        public StandinCow(Location location) {
            super(location, EntityType.COW, 10, 0.9, 1.4);
        }
    }

    public static class StandinPig extends StandinMob implements Pig {
        public StandinPig(Location location) {
            super(location, EntityType.PIG, 10, 0.9, 0.9);
        }
    }

    public static class StandinWarden extends StandinMob implements Warden {
        public StandinWarden(Location location) {
            super(location, EntityType.WARDEN, 500, 0.9, 2.9);
        }
    }

    // A bat hangs still while asleep and does not fall.
    public static class StandinBat extends StandinMob implements Bat {
        private boolean awake = true;

        public StandinBat(Location location) {
            super(location, EntityType.BAT, 6, 0.5, 0.9);
            setGravity(false);
        }

        @Override
        public void setAwake(boolean awake) {
            // Unlike a real bat, waking it neither makes it fly nor turns gravity back on; only
            // isAwake changes.
            this.awake = awake;
        }

        public boolean isAwake() {
            return awake;
        }
    }
}
