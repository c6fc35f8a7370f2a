package com.telsavex.managers;

import com.telsavex.TelsaVex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Who trusts whom: an owner's weapon abilities skip the players the owner trusts.
 * Kept in trust.yml so offline entries survive a restart.
 */
public class TrustManager {

    private final TelsaVex plugin;
    private final File file;
    private final Map<UUID, Set<UUID>> trusted = new HashMap<>();

    public TrustManager(TelsaVex plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "trust.yml");
        // A missing trust.yml loads as an empty configuration, so nobody trusts anyone at first
        // start.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (String owner : config.getKeys(false)) {
            Set<UUID> set = new LinkedHashSet<>();
            for (String id : config.getStringList(owner)) {
                // UUID.fromString throws on a malformed entry, which fails the constructor and so
                // onEnable.
                set.add(UUID.fromString(id));
            }
            trusted.put(UUID.fromString(owner), set);
        }
    }

    /** True when owner trusts other. */
    public boolean isTrusted(Player owner, Player other) {
        return getTrustedPlayers(owner).contains(other.getUniqueId());
    }

    public void addTrust(Player owner, Player other) {
        // The LinkedHashSet keeps trust in the order it was given and ignores a repeated add.
        trusted.computeIfAbsent(owner.getUniqueId(), id -> new LinkedHashSet<>()).add(other.getUniqueId());
        save();
    }

    public void removeTrust(Player owner, Player other) {
        // For an owner with no entry, this removes from a throwaway empty set; the file is still
        // rewritten.
        getTrustedPlayers(owner).remove(other.getUniqueId());
        save();
    }

    public Set<UUID> getTrustedPlayers(Player owner) {
        // The default set is new on each call and is not stored, so changes made to it are lost.
        return trusted.getOrDefault(owner.getUniqueId(), new LinkedHashSet<>());
    }

    private void save() {
        YamlConfiguration config = new YamlConfiguration();
        // The whole file is rewritten on every change. An owner whose set has become empty is
        // still saved, with an empty list.
        for (Map.Entry<UUID, Set<UUID>> entry : trusted.entrySet()) {
            List<String> ids = new ArrayList<>();
            for (UUID id : entry.getValue()) {
                ids.add(id.toString());
            }
            config.set(entry.getKey().toString(), ids);
        }
        try {
            config.save(file);
        } catch (IOException e) {
            // On failure the change stays in memory only and is lost on restart.
            plugin.getLogger().warning("Could not save trust.yml: " + e.getMessage());
        }
    }
}
