package com.telsavex;

import altar.crafting.PlayerData;

import com.telsavex.altars.AltarSpawnCommand;
import com.telsavex.armor.CopperDiamondArmor;
import com.telsavex.commands.DeathmatchCommand;
import com.telsavex.commands.DestroyAltarsCommand;
import com.telsavex.commands.LockAltarsCommand;
import com.telsavex.commands.MassWhitelistCommand;
import com.telsavex.commands.TooltipDebugCommand;
import com.telsavex.commands.TrustCommand;
import com.telsavex.commands.WgDebugCommand;
import com.telsavex.managers.AbilityImmunityManager;
import com.telsavex.managers.BloodMoonManager;
import com.telsavex.managers.ContagionSignalManager;
import com.telsavex.managers.CooldownManager;
import com.telsavex.managers.TrustManager;
import com.telsavex.sessions.Deathmatch;
import com.telsavex.testworld.KitCommand;
import com.telsavex.testworld.LeaveTestCommand;
import com.telsavex.testworld.TestWorldAdminCommand;
import com.telsavex.testworld.TestWorldCommand;
import com.telsavex.testworld.TestWorldManager;
import com.telsavex.vampire.VampireManager;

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

    private CooldownManager cooldownManager;
    private TrustManager trustManager;
    private AbilityImmunityManager abilityImmunityManager;
    private ContagionSignalManager contagionSignalManager;
    private VampireManager vampireManager;
    private PlayerData playerDataManager;
    private TestWorldManager testWorldManager;
    private BloodMoonManager bloodMoonManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        cooldownManager = new CooldownManager();
        trustManager = new TrustManager(this);
        abilityImmunityManager = new AbilityImmunityManager();
        contagionSignalManager = new ContagionSignalManager();
        vampireManager = new VampireManager();
        playerDataManager = new PlayerData(this);
        testWorldManager = new TestWorldManager(this);
        bloodMoonManager = new BloodMoonManager(this);

        setExecutor("telsavex", new MainCommand(this));
        setExecutor("altarspawn", new AltarSpawnCommand(this));
        setExecutor("destroyaltars", new DestroyAltarsCommand());
        setExecutor("lockaltars", new LockAltarsCommand());
        setExecutor("altartooltip", new TooltipDebugCommand(this));
        setExecutor("wgdebug", new WgDebugCommand());
        setExecutor("masswhitelist", new MassWhitelistCommand());
        setExecutor("copperdiamond", new CopperDiamondArmor(this));
        TrustCommand trustCommand = new TrustCommand(this);
        setExecutor("trust", trustCommand);
        setExecutor("untrust", trustCommand);
        setExecutor("trustlist", trustCommand);
        setExecutor("deathmatch", new DeathmatchCommand(new Deathmatch()));
        setExecutor("bloodmoon", bloodMoonManager);
        setExecutor("testworld", new TestWorldCommand(this));
        setExecutor("leavetest", new LeaveTestCommand(this));
        TestWorldAdminCommand testWorldAdminCommand = new TestWorldAdminCommand(this);
        setExecutor("shutdowntest", testWorldAdminCommand);
        setExecutor("starttest", testWorldAdminCommand);
        setExecutor("kit", new KitCommand(this));
    }

    @Override
    public void onDisable() {
        if (playerDataManager != null) {
            playerDataManager.saveAll();
        }
        if (bloodMoonManager != null) {
            bloodMoonManager.shutdown();
        }
    }

    public CooldownManager getCooldownManager() {
        return cooldownManager;
    }

    public TrustManager getTrustManager() {
        return trustManager;
    }

    public AbilityImmunityManager getAbilityImmunityManager() {
        return abilityImmunityManager;
    }

    public ContagionSignalManager getContagionSignalManager() {
        return contagionSignalManager;
    }

    public VampireManager getVampireManager() {
        return vampireManager;
    }

    public PlayerData getPlayerDataManager() {
        return playerDataManager;
    }

    public TestWorldManager getTestWorldManager() {
        return testWorldManager;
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
