// Stand-in for Paper's org.bukkit.entity.Bat.
package org.bukkit.entity;

public interface Bat extends Mob {
    void setAwake(boolean awake);
}
