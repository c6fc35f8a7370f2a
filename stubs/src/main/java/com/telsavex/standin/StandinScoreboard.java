// Stand-in server: the main scoreboard and its teams (entries, colour, prefix).
package com.telsavex.standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class StandinScoreboard implements Scoreboard {
    private final Map<String, StandinTeam> teams = new LinkedHashMap<>();

    @Override
    public Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        StandinTeam team = new StandinTeam(name);
        teams.put(name, team);
        return team;
    }

    public final class StandinTeam implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private ChatColor color = ChatColor.RESET;
        private String prefix = "";

        private StandinTeam(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void addEntry(String entry) {
            checkRegistered();
            // An entry belongs to one team of a scoreboard at a time.
            for (StandinTeam other : teams.values()) {
                other.entries.remove(entry);
            }
            entries.add(entry);
        }

        @Override
        public boolean hasEntry(String entry) {
            checkRegistered();
            return entries.contains(entry);
        }

        @Override
        public boolean removeEntry(String entry) {
            checkRegistered();
            return entries.remove(entry);
        }

        @Override
        public void setColor(ChatColor color) {
            checkRegistered();
            // A null colour is stored here, unlike Bukkit, which rejects it with
            // IllegalArgumentException.
            this.color = color;
        }

        @Override
        public void setPrefix(String prefix) {
            checkRegistered();
            // A null prefix is stored here, unlike Bukkit, which rejects it with
            // IllegalArgumentException.
            this.prefix = prefix;
        }

        @Override
        public void unregister() {
            checkRegistered();
            teams.remove(name);
        }

        public Set<String> getEntries() {
            return entries;
        }

        public ChatColor getColor() {
            return color;
        }

        public String getPrefix() {
            return prefix;
        }

        private void checkRegistered() {
            if (teams.get(name) != this) {
                throw new IllegalStateException("Unregistered scoreboard component");
            }
        }
    }
}
