package com.telsavex;

import com.telsavex.altars.AltarSpawnCommand;
import com.telsavex.armor.CopperDiamondArmor;
import com.telsavex.commands.DestroyAltarsCommand;
import com.telsavex.commands.LockAltarsCommand;
import com.telsavex.commands.MassWhitelistCommand;
import com.telsavex.commands.TooltipDebugCommand;
import com.telsavex.commands.WgDebugCommand;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * TelsaVex: altars that craft custom weapons, the weapons' abilities, a test world and admin commands.
 * Creates every manager and weapon once and joins them to their commands and events.
 */
public class TelsaVex extends JavaPlugin {

    @Override
    public void onEnable() {
        saveDefaultConfig();

        setExecutor("telsavex", new MainCommand(this));
        setExecutor("altarspawn", new AltarSpawnCommand(this));
        setExecutor("destroyaltars", new DestroyAltarsCommand());
        setExecutor("lockaltars", new LockAltarsCommand());
        setExecutor("altartooltip", new TooltipDebugCommand(this));
        setExecutor("wgdebug", new WgDebugCommand());
        setExecutor("masswhitelist", new MassWhitelistCommand());
        setExecutor("copperdiamond", new CopperDiamondArmor(this));
    }

    // Sets the executor of a plugin.yml command, and its tab completer and listener when it is one.
    private void setExecutor(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        command.setExecutor(executor);
        if (executor instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
        if (executor instanceof Listener listener) {
            getServer().getPluginManager().registerEvents(listener, this);
        }
    }
}
