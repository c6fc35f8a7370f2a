// Stand-in for Paper's org.bukkit.boss.BossBar: a legacy boss bar shown to some players.
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

public interface BossBar {
    void addPlayer(Player player);

    void removeAll();

    void setTitle(String title);

    void setColor(BarColor color);

    void setProgress(double progress);

    List<Player> getPlayers();
}
