// Stand-in for Paper's org.bukkit.boss.BarColor: the colours of a legacy boss bar.
package org.bukkit.boss;

public enum BarColor {
    PINK,
    BLUE,
    RED,
    GREEN,
    YELLOW,
    PURPLE,
    WHITE
}
