// Stand-in for Paper's org.bukkit.event.player.PlayerInteractAtEntityEvent: a right-click at a point on an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    public PlayerInteractAtEntityEvent(Player who, Entity clicked) {
        super(who, clicked);
    }
}
