// Stand-in server: a world border (centre, size, warning distance); it only keeps its settings.
package com.telsavex.standin;

import org.bukkit.Location;
import org.bukkit.WorldBorder;

public class StandinWorldBorder implements WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 59999968;
    private int warningDistance = 5;

    public StandinWorldBorder() {
    }

    @Override
    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    @Override
    public void setCenter(Location location) {
        setCenter(location.getX(), location.getZ());
    }

    @Override
    public void setSize(double size) {
        this.size = size;
    }

    @Override
    public void setWarningDistance(int distance) {
        warningDistance = distance;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public double getSize() {
        return size;
    }

    public int getWarningDistance() {
        return warningDistance;
    }

    public boolean isInside(Location location) {
        double half = size / 2;
        return Math.abs(location.getX() - centerX) <= half && Math.abs(location.getZ() - centerZ) <= half;
    }
}
