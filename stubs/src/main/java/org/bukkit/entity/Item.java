// Stand-in for Paper's org.bukkit.entity.Item: a dropped item stack.
package org.bukkit.entity;

public interface Item extends Entity {
    void setPickupDelay(int ticks);
}
