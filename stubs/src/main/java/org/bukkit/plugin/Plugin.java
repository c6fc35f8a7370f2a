// Stand-in for Paper's org.bukkit.plugin.Plugin: a loaded plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();

    FileConfiguration getConfig();

    void reloadConfig();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();
}
