// Stand-in for Paper's org.bukkit.generator.WorldInfo: what a generator knows of the world it fills.
package org.bukkit.generator;

public interface WorldInfo {
    String getName();

    int getMinHeight();

    int getMaxHeight();
}
