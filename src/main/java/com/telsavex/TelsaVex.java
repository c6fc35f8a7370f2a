package com.telsavex;

import altar.crafting.AltarModule;
import altar.crafting.BlueArmorKit;
import altar.crafting.CopperArmorPiece;
import altar.crafting.PlayerData;

import com.telsavex.altars.AltarSpawnCommand;
import com.telsavex.altars.BloodAltarInteract;
import com.telsavex.altars.BoneAltarInteract;
import com.telsavex.altars.ContagionSignalAltarInteract;
import com.telsavex.altars.CopperChestplateAltarInteract;
import com.telsavex.altars.CopperHelmetAltarInteract;
import com.telsavex.altars.CopperPickaxeAltarInteract;
import com.telsavex.altars.CopperPickaxeUpgradeAltarInteract;
import com.telsavex.altars.CraftingAltarInteract;
import com.telsavex.altars.CrazySlotsAltarInteract;
import com.telsavex.altars.CutlassAltarInteract;
import com.telsavex.altars.EarthGauntletAltarInteract;
import com.telsavex.altars.EchoAltarInteract;
import com.telsavex.altars.EclipseSwordAltarInteract;
import com.telsavex.altars.NightpiercerAltarInteract;
import com.telsavex.altars.NightpiercerShardAltarInteract;
import com.telsavex.altars.NukeLauncherAltarInteract;
import com.telsavex.altars.PaladinBattleAxeAltarInteract;
import com.telsavex.altars.PaleCrossbowAltarInteract;
import com.telsavex.altars.PaleShardAltarInteract;
import com.telsavex.altars.WindweaverAltarInteract;
import com.telsavex.altars.WitherboneAltarInteract;
import com.telsavex.armor.CopperDiamondArmor;
import com.telsavex.commands.DeathmatchCommand;
import com.telsavex.commands.DestroyAltarsCommand;
import com.telsavex.commands.GivePaleEffectCommand;
import com.telsavex.commands.LockAltarsCommand;
import com.telsavex.commands.MassWhitelistCommand;
import com.telsavex.commands.MorphLockCommand;
import com.telsavex.commands.TooltipDebugCommand;
import com.telsavex.commands.TrustCommand;
import com.telsavex.commands.WgDebugCommand;
import com.telsavex.items.CopperPickaxe;
import com.telsavex.items.CopperPickaxeII;
import com.telsavex.managers.AbilityImmunityManager;
import com.telsavex.managers.BloodMoonManager;
import com.telsavex.managers.ContagionSignalManager;
import com.telsavex.managers.CooldownManager;
import com.telsavex.managers.TrustManager;
import com.telsavex.sessions.Deathmatch;
import com.telsavex.testworld.GiveWeaponCommand;
import com.telsavex.testworld.KitCommand;
import com.telsavex.testworld.LeaveTestCommand;
import com.telsavex.testworld.TestWorldAdminCommand;
import com.telsavex.testworld.TestWorldCommand;
import com.telsavex.testworld.TestWorldManager;
import com.telsavex.testworld.WeaponSettingsGUI;
import com.telsavex.vampire.VampireManager;
import com.telsavex.weapons.BloodlustWeapon;
import com.telsavex.weapons.BluedlustWeapon;
import com.telsavex.weapons.BoneBladeWeapon;
import com.telsavex.weapons.BowOfDeceptionWeapon;
import com.telsavex.weapons.ContagionSignalWeapon;
import com.telsavex.weapons.CrazySlotsWeapon;
import com.telsavex.weapons.CutlassWeapon;
import com.telsavex.weapons.EarthGauntletWeapon;
import com.telsavex.weapons.EchoWeapon;
import com.telsavex.weapons.EclipseSwordWeapon;
import com.telsavex.weapons.FireSlashWeapon;
import com.telsavex.weapons.FrostScytheWeapon;
import com.telsavex.weapons.HyperionWeapon;
import com.telsavex.weapons.KnightfallWeapon;
import com.telsavex.weapons.NightpiercerWeapon;
import com.telsavex.weapons.NukeLauncherWeapon;
import com.telsavex.weapons.PaladinBattleAxeWeapon;
import com.telsavex.weapons.PaleCrossbowWeapon;
import com.telsavex.weapons.PureBladeWeapon;
import com.telsavex.weapons.ShadowBladeWeapon;
import com.telsavex.weapons.StrikerWeapon;
import com.telsavex.weapons.VulcansCrossbowWeapon;
import com.telsavex.weapons.WandOfIllusionWeapon;
import com.telsavex.weapons.WindweaverWeapon;
import com.telsavex.weapons.WitherboneWeapon;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * TelsaVex: altars that craft custom weapons, the weapons' abilities, a test world and admin commands.
 * Creates every manager and weapon once and joins them to their commands and events.
 */
public class TelsaVex extends JavaPlugin implements Listener {

    private CooldownManager cooldownManager;
    private TrustManager trustManager;
    private AbilityImmunityManager abilityImmunityManager;
    private ContagionSignalManager contagionSignalManager;
    private VampireManager vampireManager;
    private PlayerData playerDataManager;
    private TestWorldManager testWorldManager;
    private BloodMoonManager bloodMoonManager;
    private BloodlustWeapon bloodlustWeapon;
    private BoneBladeWeapon boneBladeWeapon;
    private HyperionWeapon hyperionWeapon;
    private FrostScytheWeapon frostScytheWeapon;
    private NightpiercerWeapon nightpiercerWeapon;
    private WindweaverWeapon windweaverWeapon;
    private WitherboneWeapon witherboneWeapon;
    private ShadowBladeWeapon shadowBladeWeapon;
    private PureBladeWeapon pureBladeWeapon;
    private EarthGauntletWeapon earthGauntletWeapon;
    private EclipseSwordWeapon eclipseSwordWeapon;
    private VulcansCrossbowWeapon vulcansCrossbowWeapon;
    private WandOfIllusionWeapon wandOfIllusionWeapon;
    private CrazySlotsWeapon crazySlotsWeapon;
    private PaladinBattleAxeWeapon paladinBattleAxeWeapon;
    private CutlassWeapon cutlassWeapon;
    private PaleCrossbowWeapon paleCrossbowWeapon;
    private CopperArmorPiece copperHelmet;
    private CopperArmorPiece copperChestplate;
    private CopperArmorPiece copperLeggings;
    private CopperArmorPiece copperBoots;
    private CopperPickaxe copperPickaxe;
    private CopperPickaxeII copperPickaxeII;

    @Override
    public void onEnable() {
        // Writes config.yml only when none exists, so an edited config is never overwritten.
        saveDefaultConfig();

        // Managers are created first so their getters no longer return null by the time the
        // weapons, commands and altars below are built with this plugin.
        cooldownManager = new CooldownManager();
        trustManager = new TrustManager(this);
        abilityImmunityManager = new AbilityImmunityManager();
        contagionSignalManager = new ContagionSignalManager();
        vampireManager = new VampireManager();
        playerDataManager = new PlayerData(this);
        testWorldManager = new TestWorldManager(this);
        bloodMoonManager = new BloodMoonManager(this);
        bloodlustWeapon = new BloodlustWeapon(this);
        boneBladeWeapon = new BoneBladeWeapon(this);
        hyperionWeapon = new HyperionWeapon(this);
        frostScytheWeapon = new FrostScytheWeapon(this);
        nightpiercerWeapon = new NightpiercerWeapon(this);
        windweaverWeapon = new WindweaverWeapon(this);
        witherboneWeapon = new WitherboneWeapon(this);
        shadowBladeWeapon = new ShadowBladeWeapon(this);
        pureBladeWeapon = new PureBladeWeapon(this);
        earthGauntletWeapon = new EarthGauntletWeapon(this);
        eclipseSwordWeapon = new EclipseSwordWeapon(this);
        vulcansCrossbowWeapon = new VulcansCrossbowWeapon(this);
        wandOfIllusionWeapon = new WandOfIllusionWeapon(this);
        crazySlotsWeapon = new CrazySlotsWeapon(this);
        paladinBattleAxeWeapon = new PaladinBattleAxeWeapon(this);
        cutlassWeapon = new CutlassWeapon(this);
        paleCrossbowWeapon = new PaleCrossbowWeapon(this);
        // The armour pieces come from BlueArmorKit factory methods rather than constructors. They
        // are kept here so the getters below can hand them to altars.
        copperHelmet = BlueArmorKit.helmet(this);
        copperChestplate = BlueArmorKit.chestplate(this);
        copperLeggings = BlueArmorKit.leggings(this);
        copperBoots = BlueArmorKit.boots(this);
        copperPickaxe = new CopperPickaxe(this);
        copperPickaxeII = new CopperPickaxeII(this);

        // Every name passed to setExecutor must be declared in plugin.yml. getCommand returns null
        // for an undeclared name, and the call on it then throws and stops onEnable.
        setExecutor(new MainCommand(this), "telsavex");
        setExecutor(new AltarSpawnCommand(this), "altarspawn");
        setExecutor(new DestroyAltarsCommand(), "destroyaltars");
        setExecutor(new LockAltarsCommand(), "lockaltars");
        setExecutor(new TooltipDebugCommand(this), "altartooltip");
        setExecutor(new WgDebugCommand(), "wgdebug");
        setExecutor(new MassWhitelistCommand(), "masswhitelist");
        setExecutor(new CopperDiamondArmor(this), "copperdiamond");
        // One executor instance serves all three names, so they share its state.
        setExecutor(new TrustCommand(this), "trust", "untrust", "trustlist");
        setExecutor(new DeathmatchCommand(new Deathmatch()), "deathmatch");
        // The blood moon manager is kept in a field because onDisable must shut it down.
        setExecutor(bloodMoonManager, "bloodmoon");
        setExecutor(new TestWorldCommand(this), "testworld");
        setExecutor(new LeaveTestCommand(this), "leavetest");
        setExecutor(new TestWorldAdminCommand(this), "shutdowntest", "starttest");
        setExecutor(new KitCommand(this), "kit");

        // These weapons go through setExecutor, which also registers them as listeners when they
        // implement Listener. Calling registerEvents for them as well would register their
        // handlers twice.
        setExecutor(bloodlustWeapon, "bloodlust");
        setExecutor(boneBladeWeapon, "boneblade");
        setExecutor(hyperionWeapon, "hyperion");
        setExecutor(frostScytheWeapon, "frostscythe");
        setExecutor(nightpiercerWeapon, "nightpiercer");
        setExecutor(windweaverWeapon, "windweaver");
        setExecutor(witherboneWeapon, "witherbone");
        // Weapons without a command are registered as listeners directly.
        registerEvents(shadowBladeWeapon);
        registerEvents(pureBladeWeapon);
        registerEvents(earthGauntletWeapon);
        setExecutor(vulcansCrossbowWeapon, "vulcanscrossbow");
        setExecutor(wandOfIllusionWeapon, "wandofillusion");
        setExecutor(crazySlotsWeapon, "crazyslots");
        registerEvents(paladinBattleAxeWeapon);
        registerEvents(cutlassWeapon);
        registerEvents(paleCrossbowWeapon);
        registerEvents(copperPickaxe);
        // Created inline and not kept, so no getter can reach these instances.
        registerEvents(new EchoWeapon(this));
        registerEvents(eclipseSwordWeapon);
        registerEvents(new NukeLauncherWeapon(this));
        registerEvents(new ContagionSignalWeapon(this));
        registerEvents(new FireSlashWeapon(this));
        registerEvents(new StrikerWeapon(this));
        registerEvents(new BluedlustWeapon(this));
        // Three commands share this one instance.
        setExecutor(new KnightfallWeapon(this), "knightfall", "knightfallmax", "knightfallsetkills");
        registerEvents(new BowOfDeceptionWeapon(this));

        setExecutor(new GiveWeaponCommand(this), "giveweapon");
        setExecutor(new WeaponSettingsGUI(this), "weaponsettings");
        setExecutor(new GivePaleEffectCommand(this), "givepaleeffect");
        setExecutor(new MorphLockCommand(this), "lock", "unlock");

        // Each altar listens for its own interactions; the order of registration does not matter
        // between them.
        registerEvents(new BloodAltarInteract(this));
        registerEvents(new BoneAltarInteract(this));
        registerEvents(new ContagionSignalAltarInteract(this));
        registerEvents(new CopperChestplateAltarInteract(this));
        registerEvents(new CopperHelmetAltarInteract(this));
        registerEvents(new CopperPickaxeAltarInteract(this));
        registerEvents(new CopperPickaxeUpgradeAltarInteract(this));
        registerEvents(new CraftingAltarInteract(this));
        registerEvents(new CrazySlotsAltarInteract(this));
        registerEvents(new CutlassAltarInteract(this));
        registerEvents(new EarthGauntletAltarInteract(this));
        registerEvents(new EchoAltarInteract(this));
        registerEvents(new EclipseSwordAltarInteract(this));
        registerEvents(new NightpiercerAltarInteract(this));
        registerEvents(new NightpiercerShardAltarInteract(this));
        registerEvents(new NukeLauncherAltarInteract(this));
        registerEvents(new PaladinBattleAxeAltarInteract(this));
        registerEvents(new PaleCrossbowAltarInteract(this));
        registerEvents(new PaleShardAltarInteract(this));
        registerEvents(new WindweaverAltarInteract(this));
        registerEvents(new WitherboneAltarInteract(this));
        // The instance is not kept, so whatever it wires up must happen in its constructor.
        new AltarModule(this);
        // Registered last, after playerDataManager exists, so onQuit never sees it null.
        registerEvents(this);
    }

    // Saves a leaving player's counters, which saveAll no longer reaches.
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        playerDataManager.savePlayerData(event.getPlayer());
    }

    @Override
    public void onDisable() {
        // onDisable can run when onEnable stopped before these were created, so each is checked
        // for null.
        if (playerDataManager != null) {
            // Player data is saved before the blood moon shuts down.
            playerDataManager.saveAll();
        }
        if (bloodMoonManager != null) {
            bloodMoonManager.shutdown();
        }
    }

    /**
     * Each getter returns null until onEnable has assigned its field.
     */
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

    public BloodlustWeapon getBloodlustWeapon() {
        return bloodlustWeapon;
    }

    public BoneBladeWeapon getBoneBladeWeapon() {
        return boneBladeWeapon;
    }

    public HyperionWeapon getHyperionWeapon() {
        return hyperionWeapon;
    }

    public FrostScytheWeapon getFrostScytheWeapon() {
        return frostScytheWeapon;
    }

    public NightpiercerWeapon getNightpiercerWeapon() {
        return nightpiercerWeapon;
    }

    public WindweaverWeapon getWindweaverWeapon() {
        return windweaverWeapon;
    }

    public WitherboneWeapon getWitherboneWeapon() {
        return witherboneWeapon;
    }

    public ShadowBladeWeapon getShadowBladeWeapon() {
        return shadowBladeWeapon;
    }

    public PureBladeWeapon getPureBladeWeapon() {
        return pureBladeWeapon;
    }

    public EarthGauntletWeapon getEarthGauntletWeapon() {
        return earthGauntletWeapon;
    }

    public VulcansCrossbowWeapon getVulcansCrossbowWeapon() {
        return vulcansCrossbowWeapon;
    }

    public WandOfIllusionWeapon getWandOfIllusionWeapon() {
        return wandOfIllusionWeapon;
    }

    public CrazySlotsWeapon getCrazySlotsWeapon() {
        return crazySlotsWeapon;
    }

    public PaladinBattleAxeWeapon getPaladinBattleAxeWeapon() {
        return paladinBattleAxeWeapon;
    }

    public CutlassWeapon getCutlassWeapon() {
        return cutlassWeapon;
    }

    public PaleCrossbowWeapon getPaleCrossbowWeapon() {
        return paleCrossbowWeapon;
    }

    public EclipseSwordWeapon getEclipseSwordWeapon() {
        return eclipseSwordWeapon;
    }

    public CopperArmorPiece getCopperHelmet() {
        return copperHelmet;
    }

    public CopperArmorPiece getCopperChestplate() {
        return copperChestplate;
    }

    public CopperArmorPiece getCopperLeggings() {
        return copperLeggings;
    }

    public CopperArmorPiece getCopperBoots() {
        return copperBoots;
    }

    public CopperPickaxe getCopperPickaxe() {
        return copperPickaxe;
    }

    public CopperPickaxeII getCopperPickaxeII() {
        return copperPickaxeII;
    }

    // Sets the executor of plugin.yml commands, and their tab completer and the listener when it is one.
    private void setExecutor(CommandExecutor executor, String... names) {
        // Each name is bound separately, so one executor can answer several commands.
        for (String name : names) {
            PluginCommand command = getCommand(name);
            command.setExecutor(executor);
            if (executor instanceof TabCompleter completer) {
                command.setTabCompleter(completer);
            }
        }
        // The listener is registered once per executor, not once per name, so its handlers fire
        // only once per event.
        if (executor instanceof Listener listener) {
            registerEvents(listener);
        }
    }

    /**
     * Every listener is registered with this plugin as owner, so the server drops them all when
     * the plugin is disabled.
     */
    private void registerEvents(Listener listener) {
        getServer().getPluginManager().registerEvents(listener, this);
    }
}
