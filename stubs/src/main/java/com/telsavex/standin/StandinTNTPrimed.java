// Stand-in server: lit TNT; it falls, counts its fuse down and disappears at 0 (the blast does nothing).
package com.telsavex.standin;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TNTPrimed;

public class StandinTNTPrimed extends StandinEntity implements TNTPrimed {
    private int fuseTicks = 80;
    private boolean incendiary;
    private float yield = 4;
    private Entity source;

    public StandinTNTPrimed(Location location) {
        super(location, EntityType.TNT, 0.98, 0.98);
    }

    @Override
    public int getFuseTicks() {
        return fuseTicks;
    }

    @Override
    public void setFuseTicks(int ticks) {
        fuseTicks = ticks;
    }

    @Override
    public void setIsIncendiary(boolean incendiary) {
        this.incendiary = incendiary;
    }

    public boolean isIncendiary() {
        return incendiary;
    }

    @Override
    public void setYield(float yield) {
        this.yield = yield;
    }

    public float getYield() {
        return yield;
    }

    @Override
    public void setSource(Entity source) {
        this.source = source;
    }

    public Entity getSource() {
        return source;
    }

    @Override
    public void tick() {
        super.tick();
        if (!isValid()) {
            return;
        }
        fuseTicks--;
        if (fuseTicks <= 0) {
            remove();
        }
    }
}
