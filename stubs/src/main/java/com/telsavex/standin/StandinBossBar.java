// Stand-in server: a legacy boss bar kept by the server; adding a player shows it (`[Name bossbar] title`).
package com.telsavex.standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public final class StandinBossBar implements BossBar {
    private final StandinServer server;
    private final BarStyle style;
    private final List<Player> players = new ArrayList<>();
    private String title;
    private BarColor color;
    private double progress = 1.0;

    public StandinBossBar(StandinServer server, String title, BarColor color, BarStyle style) {
        this.server = server;
        this.title = title;
        this.color = color;
        this.style = style;
    }

    @Override
    public void addPlayer(Player player) {
        if (players.contains(player)) {
            return;
        }
        players.add(player);
        String line = "[" + player.getName() + " bossbar] " + ChatColor.stripColor(title);
        server.print(line);
        if (player instanceof StandinPlayer standinPlayer) {
            standinPlayer.record(line);
        }
    }

    @Override
    public void removeAll() {
        players.clear();
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setColor(BarColor color) {
        this.color = color;
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
    }

    public String getTitle() {
        return title;
    }

    public BarColor getColor() {
        return color;
    }

    public BarStyle getStyle() {
        return style;
    }

    public double getProgress() {
        return progress;
    }

    // The players the bar is shown to.
    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }
}
