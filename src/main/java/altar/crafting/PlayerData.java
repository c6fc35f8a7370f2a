package altar.crafting;

import com.telsavex.TelsaVex;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Persists and caches per-player relic progress (Bloodlust, Bone Blade, Knightfall)
 * in the plugin's playerdata YAML files.
 */
public class PlayerData {
    
    // Owning plugin, used for the data folder, logger and server access.
    private final TelsaVex plugin;
    
    // Per-player data folder resolved from the plugin data directory.
    private final File dataFolder;
    
    /**
     * Tracks the progress counters for one player's combat relics.
     */
    public static class KillCounter {
        // Owner identity.
        private final UUID playerId;

        // Bloodlust kill counter, capped at 8.
        private int bloodlustKills = 0;
        
        // Bloodlust crit hit counter.
        private int critHits = 0;
        
        // In-memory flag, not persisted.
        private boolean flagged = false;
        
        // Bone Blade hit counter.
        private int boneBladeHits = 0;
        
        // In-memory tally, not persisted.
        private int tally = 0;
        
        // Knightfall counter, capped at 10, persisted to storage.
        private int knightfallKills = 0;
        
        // Generic reserved counter A.
        private int extraA = 0;

        // Generic reserved counter B.
        private int extraB = 0;
        
        /**
         * Creates an empty kill counter bound to the given owner.
         *
         * @param playerId the owning player's UUID
         */
        public KillCounter(UUID playerId) {
            // All counters start at zero. loadData overwrites only the four persisted ones.
            this.playerId = playerId;
        }
        
        /**
         * @return the Bloodlust kill counter
         */
        public int getBloodlustKills() { return bloodlustKills; }

        /**
         * @param kills sets the Bloodlust kill counter, capped at 8
         */
        public void setBloodlustKills(int kills) { this.bloodlustKills = Math.min(8, kills); }

        /** Increments the Bloodlust kill counter by one, capped at 8. */
        public void incrementBloodlustKills() {
            // The counter is capped only from above, so a negative value given to the setter stays
            // negative. The same holds for knightfall's cap of 10.
            this.bloodlustKills = Math.min(8, this.bloodlustKills + 1);
        }
        
        /**
         * @return the Bloodlust crit hit counter
         */
        public int getCritHits() { return critHits; }

        /**
         * @param hits sets the Bloodlust crit hit counter
         */
        public void setCritHits(int hits) { this.critHits = hits; }
        
        /**
         * @return the in-memory flag
         */
        public boolean isFlagged() { return flagged; }

        /**
         * @param flagged the new value of the in-memory flag
         */
        public void setFlagged(boolean flagged) { this.flagged = flagged; }
        
        /**
         * @return the Bone Blade hit counter
         */
        public int getBoneBladeHits() { return boneBladeHits; }

        /**
         * @param hits sets the Bone Blade hit counter
         */
        public void setBoneBladeHits(int hits) { this.boneBladeHits = hits; }
        
        /**
         * @return the in-memory tally
         */
        public int getTally() { return tally; }

        /**
         * @param tally sets the in-memory tally
         */
        public void setTally(int tally) { this.tally = tally; }
        
        /**
         * @return the Knightfall kill counter
         */
        public int getKnightfallKills() { return knightfallKills; }

        /**
         * @param kills sets the Knightfall kill counter, capped at 10
         */
        public void setKnightfallKills(int kills) { this.knightfallKills = Math.min(10, kills); }

        /** Increments the Knightfall kill counter by one, capped at 10. */
        public void incrementKnightfallKills() {
            this.knightfallKills = Math.min(10, this.knightfallKills + 1);
        }
        
        /**
         * @return the generic slot A counter
         */
        public int getExtraA() { return extraA; }

        /**
         * @param value sets the generic slot A counter
         */
        public void setExtraA(int value) { this.extraA = value; }

        /**
         * @return the generic slot B counter
         */
        public int getExtraB() { return extraB; }

        /**
         * @param value sets the generic slot B counter
         */
        public void setExtraB(int value) { this.extraB = value; }
    }
    
    // In-memory cache of every loaded player's counters.
    private final Map<UUID, KillCounter> playerData = new HashMap<>();
    
    /**
     * Creates the store and ensures the playerdata folder exists.
     *
     * @param plugin the plugin instance owning the data folder
     */
    public PlayerData(TelsaVex plugin) {
        this.plugin = plugin;
        // Each player's file is playerdata/<uuid>.yml under the plugin data folder.
        this.dataFolder = new File(plugin.getDataFolder(), "playerdata");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
    }
    
    /**
     * Fetches a player's kill counters, loading them from storage on first access.
     *
     * @param player the player whose data to fetch
     * @return the player's kill counter
     */
    public KillCounter getData(Player player) {
        // The file is read only the first time a UUID is requested. After that the cached object
        // is returned and later file edits are not re-read.
        return playerData.computeIfAbsent(player.getUniqueId(), 
            uuid -> loadData(uuid));
    }
    
    /**
     * Fetches a player's kill counters by UUID, loading them from storage on first access.
     *
     * @param uuid the player's UUID
     * @return the player's kill counter
     */
    public KillCounter getData(UUID uuid) {
        // Shares the cache with the Player overload, so both return the same object for one
        // player.
        return playerData.computeIfAbsent(uuid, this::loadData);
    }
    
    /**
     * Loads one player's counters from their playerdata YAML file, seeding defaults.
     *
     * @param playerId the UUID identifying the player's file
     * @return the loaded, default-seeded kill counter
     */
    private KillCounter loadData(UUID playerId) {
        File file = new File(dataFolder, playerId.toString() + ".yml");
        
        // A player with no file gets all-zero counters, and no file is written until a save.
        if (!file.exists()) {
            return new KillCounter(playerId);
        }
        
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        KillCounter data = new KillCounter(playerId);
        
        // The setters apply the caps, so a stored 12 loads as 8 for bloodlust and as 10 for
        // knightfall. The flag, tally and extra counters are not read and start at zero.
        data.setBloodlustKills(config.getInt("bloodlust.kills", 0));
        data.setCritHits(config.getInt("bloodlust.critHits", 0));
        data.setBoneBladeHits(config.getInt("boneblade.hits", 0));
        data.setKnightfallKills(config.getInt("knightfall.kills", 0));
        
        return data;
    }
    
    /**
     * Persists one player's counters to their playerdata YAML file.
     *
     * @param player the player whose data to save
     */
    public void savePlayerData(Player player) {
        savePlayerData(player.getUniqueId());
    }
    
    /**
     * Persists one player's cached counters to YAML; does nothing if the player isn't cached.
     *
     * @param playerId the UUID identifying the player whose data to save
     */
    public void savePlayerData(UUID playerId) {
        KillCounter data = playerData.get(playerId);
        if (data == null) return;
        
        File file = new File(dataFolder, playerId.toString() + ".yml");
        // The existing file is loaded first, so any keys other than the four written below are
        // kept. A missing file gives an empty config.
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        
        config.set("bloodlust.kills", data.getBloodlustKills());
        config.set("bloodlust.critHits", data.getCritHits());
        config.set("boneblade.hits", data.getBoneBladeHits());
        config.set("knightfall.kills", data.getKnightfallKills());
        
        try {
            // A failed save is only logged; the cached values stay in memory and the caller is not
            // told.
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save player data for " + playerId);
            e.printStackTrace();
        }
    }
    
    /** Saves counters for every cached player who is currently online. */
    public void saveAll() {
        // Only online players are saved, and cached entries for offline players are skipped.
        // savePlayerData only reads the map, so iterating keySet here does not modify it.
        for (UUID playerId : playerData.keySet()) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null) {
                savePlayerData(player);
            }
        }
    }
}
