// Stand-in for Paper's org.bukkit.boss.BarFlag: extra effects of a legacy boss bar (none have an effect here).
package org.bukkit.boss;

public enum BarFlag {
    DARKEN_SKY,
    PLAY_BOSS_MUSIC,
    CREATE_FOG
}
