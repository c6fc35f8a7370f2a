// Stand-in for Paper's org.bukkit.WorldBorder: centre, size and warning distance of a border.
package org.bukkit;

public interface WorldBorder {
    void setCenter(double x, double z);

    void setCenter(Location location);

    void setSize(double size);

    void setWarningDistance(int distance);
}
