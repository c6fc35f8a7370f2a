package com.telsavex.sessions;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * A deathmatch in one world: started and stopped by /deathmatch, told to that world's players.
 */
public class Deathmatch {

    private static final MiniMessage miniMessage = MiniMessage.miniMessage();
    private World world;

    public boolean isRunning() {
        return world != null;
    }

    /**
     * Starting while a match runs switches to the new world without telling the old world's
     * players.
     */
    public void start(World world) {
        this.world = world;
        for (Player player : world.getPlayers()) {
            player.sendMessage(miniMessage.deserialize("<dark_red><bold>DEATHMATCH</bold> <red>has begun! Fight to the last one standing."));
        }
    }

    /**
     * Call only while running: the world is read before it is cleared.
     */
    public void stop() {
        for (Player player : world.getPlayers()) {
            player.sendMessage(miniMessage.deserialize("<gray>The deathmatch has ended."));
        }
        world = null;
    }
}
