// Stand-in server: an armor stand (a living entity; a marker has no size).
package com.telsavex.standin;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

public class StandinArmorStand extends StandinLivingEntity implements ArmorStand {
    private boolean marker;

    public StandinArmorStand(Location location) {
        super(location, EntityType.ARMOR_STAND, 20, 0.5, 1.975);
    }

    @Override
    public boolean isMarker() {
        return marker;
    }

    @Override
    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    @Override
    public boolean isVisible() {
        return !isInvisible();
    }

    @Override
    public double getWidth() {
        return marker ? 0 : super.getWidth();
    }

    @Override
    public double getHeight() {
        return marker ? 0 : super.getHeight();
    }
}
