// Stand-in for Paper's org.bukkit.scoreboard.Team: a scoreboard team with entries, colour and prefix.
package org.bukkit.scoreboard;

import org.bukkit.ChatColor;

public interface Team {
    String getName();

    void addEntry(String entry);

    boolean hasEntry(String entry);

    boolean removeEntry(String entry);

    void setColor(ChatColor color);

    void setPrefix(String prefix);

    void unregister();
}
