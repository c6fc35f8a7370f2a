// Stand-in for Paper's org.bukkit.entity.ArmorStand.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    boolean isMarker();

    void setMarker(boolean marker);

    boolean isVisible();
}
