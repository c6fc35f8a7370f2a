// Stand-in for Paper's org.bukkit.entity.TNTPrimed: lit TNT with a fuse.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    int getFuseTicks();

    void setFuseTicks(int ticks);

    void setIsIncendiary(boolean incendiary);

    void setYield(float yield);

    void setSource(Entity source);
}
