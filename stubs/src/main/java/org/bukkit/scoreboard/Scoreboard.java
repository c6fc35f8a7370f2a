// Stand-in for Paper's org.bukkit.scoreboard.Scoreboard: a scoreboard's teams.
package org.bukkit.scoreboard;

public interface Scoreboard {
    Team getTeam(String name);

    Team registerNewTeam(String name);
}
