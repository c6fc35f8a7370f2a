// Stand-in for Paper's org.bukkit.OfflinePlayer: a player known by name, online or not.
package org.bukkit;

import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
    String getName();

    boolean isOnline();
}
