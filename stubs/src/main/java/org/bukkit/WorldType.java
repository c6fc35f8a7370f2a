// Stand-in for Paper's org.bukkit.WorldType.
package org.bukkit;

public enum WorldType {
    NORMAL, FLAT
}
