// Stand-in server: the running server (worlds, players, plugins, commands, scheduler, boss bars, scoreboard, ticks).
package com.telsavex.standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;

public final class StandinServer implements Server {
    static final String NO_PERMISSION = "I'm sorry, but you do not have permission to perform this command.";
    static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";

    private static StandinServer current;

    private final File serverDir;
    private final PrintStream out;
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinConsoleSender console = new StandinConsoleSender(this);
    private final StandinScoreboard mainScoreboard = new StandinScoreboard();
    private final ScoreboardManager scoreboardManager = () -> mainScoreboard;
    private final HostCommands hostCommands = new HostCommands(this);
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandinPlayer> online = new LinkedHashMap<>();   // by lower-case name
    private final Map<UUID, StandinPlayer> known = new LinkedHashMap<>();      // everyone who joined since the start
    private final Map<UUID, String> userCache = new LinkedHashMap<>();         // names of all who ever joined, in usercache.txt
    private final Map<UUID, ItemStack[]> savedInventories = new HashMap<>(); // as saved when their players left
    private final Map<String, PluginCommand> commands = new HashMap<>();       // by lower-case name and alias
    private final Map<String, String> permissionDefaults = new HashMap<>();   // plugin.yml permissions: default
    private final Set<String> whitelist = new LinkedHashSet<>();
    private long currentTick;

    public StandinServer(File serverDir, PrintStream out) {
        this.serverDir = serverDir;
        this.out = out;
    }

    // The server started last (WorldCreator and other API classes reach the host through it).
    public static StandinServer get() {
        return current;
    }

    public void start() {
        current = this;
        Bukkit.setServer(this);
        worlds.put("world", new StandinWorld(this, "world", World.Environment.NORMAL, null));
        try {
            for (String line : Files.readAllLines(userCacheFile().toPath())) {
                String[] entry = line.split(" ", 2);
                userCache.put(UUID.fromString(entry[0]), entry[1]);
            }
        } catch (IOException e) {
            // no player has joined in this folder yet
        }
    }

    private File userCacheFile() {
        return new File(serverDir, "usercache.txt");
    }

    public void stop() {
        List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        for (int i = plugins.size() - 1; i >= 0; i--) {
            Plugin plugin = plugins.get(i);
            if (plugin instanceof JavaPlugin javaPlugin && javaPlugin.isEnabled()) {
                try {
                    javaPlugin.onDisable();
                } catch (Throwable t) {
                    printError("Error occurred while disabling " + plugin.getName(), t);
                }
                javaPlugin.setEnabled(false);
            }
            scheduler.cancelTasks(plugin);
            pluginManager.unregisterAll(plugin);
        }
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
        if (current == this) {
            current = null;
        }
    }

    public File getServerDir() {
        return serverDir;
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    // Prints an error and the first lines of its stack trace (and of its causes).
    public void printError(String header, Throwable error) {
        print(header);
        Throwable cause = error;
        String prefix = "";
        while (cause != null) {
            print(prefix + cause);
            int shown = 0;
            for (StackTraceElement frame : cause.getStackTrace()) {
                String className = frame.getClassName();
                if (className.startsWith("jdk.internal.reflect.") || className.startsWith("java.lang.reflect.")) {
                    continue;   // the event bus's reflective call
                }
                print("    at " + frame);
                if (++shown == 8) {
                    break;
                }
            }
            cause = cause.getCause();
            prefix = "Caused by: ";
        }
    }

    // ---- ticks ----

    public long getCurrentTick() {
        return currentTick;
    }

    // One tick: due tasks, then every world (time and entities).
    public void tick() {
        currentTick++;
        scheduler.runDue(currentTick);
        for (World world : new ArrayList<>(worlds.values())) {
            ((StandinWorld) world).tick();
        }
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    // ---- players ----

    // The online player of that name, else a returning or new player at the default world's spawn.
    public StandinPlayer join(String name) {
        StandinPlayer player = getOnline(name);
        if (player != null) {
            return player;
        }
        for (StandinPlayer old : known.values()) {
            if (old.getName().equalsIgnoreCase(name)) {
                player = old;
            }
        }
        if (player == null) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            StandinWorld world = (StandinWorld) getDefaultWorld();
            player = new StandinPlayer(this, name, id, world.getSpawnLocation());
            // Here the first player ever to join is made op; a real server makes no player op just
            // for joining.
            if (known.isEmpty()) {
                player.setOp(true);
            }
            known.put(id, player);
            userCache.put(id, name);
            saveUserCache();
        }
        ItemStack[] saved = savedInventories.remove(player.getUniqueId());
        if (saved != null) {
            player.getInventory().setContents(saved);
        }
        online.put(player.getName().toLowerCase(), player);
        ((StandinWorld) player.getWorld()).addEntity(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    private void saveUserCache() {
        List<String> lines = new ArrayList<>();
        userCache.forEach((id, name) -> lines.add(id + " " + name));
        try {
            Files.write(userCacheFile().toPath(), lines);
        } catch (IOException e) {
            printError("Could not save " + userCacheFile(), e);
        }
    }

    public void quit(StandinPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        // The server saves a leaving player's data; what reaches their inventory while they are away is not kept.
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            contents[i] = contents[i] == null ? null : contents[i].clone();
        }
        savedInventories.put(player.getUniqueId(), contents);
        online.remove(player.getName().toLowerCase());
        ((StandinWorld) player.getWorld()).removeEntity(player);
    }

    public StandinPlayer getOnline(String name) {
        return online.get(name.toLowerCase());
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This is a snapshot, so later joins and quits do not show in it, unlike Bukkit, whose
        // collection is a live view.
        return List.copyOf(online.values());
    }

    // Exact name first (any case), else the online player whose name starts with it (shortest name wins).
    @Override
    public Player getPlayer(String name) {
        StandinPlayer exact = getOnline(name);
        if (exact != null) {
            return exact;
        }
        StandinPlayer found = null;
        for (StandinPlayer player : online.values()) {
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())
                    && (found == null || player.getName().length() < found.getName().length())) {
                found = player;
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        StandinPlayer player = known.get(id);
        return player != null && online.containsValue(player) ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandinPlayer player = known.get(id);
        return player != null ? player : new UnknownPlayer(userCache.get(id));
    }

    public boolean isOnline(StandinPlayer player) {
        return online.get(player.getName().toLowerCase()) == player;
    }

    // ---- worlds ----

    public World getDefaultWorld() {
        return worlds.get("world");
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public World createWorld(WorldCreator creator) {
        World world = worlds.get(creator.name());
        if (world == null) {
            world = new StandinWorld(this, creator.name(), creator.environment(), creator.generator());
            worlds.put(creator.name(), world);
        }
        return world;
    }

    @Override
    public WorldBorder createWorldBorder() {
        return new StandinWorldBorder();
    }

    @Override
    public BlockData createBlockData(Material material) {
        return new StandinBlockData(material);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new StandinInventory(holder, size, title);
    }

    // ---- plugins ----

    public JavaPlugin loadPlugin(File jarOrClassesDir) {
        JavaPlugin plugin = StandinPluginLoader.load(this, jarOrClassesDir);
        pluginManager.addPlugin(plugin);
        print("[" + plugin.getName() + "] Enabling " + plugin.getName());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            printError("Error occurred while enabling " + plugin.getName(), t);
            plugin.setEnabled(false);
        }
        return plugin;
    }

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandinScheduler getScheduler() {
        return scheduler;
    }

    void registerCommand(PluginCommand command) {
        commands.putIfAbsent(command.getName().toLowerCase(), command);
        for (String alias : command.getAliases()) {
            commands.putIfAbsent(alias.toLowerCase(), command);
        }
    }

    void setPermissionDefault(String node, String value) {
        permissionDefaults.put(node, value.toLowerCase());
    }

    // True when a plugin.yml declares the node with `default: true` (or `not op`, for a non-op).
    public boolean isGrantedByDefault(String node, boolean op) {
        String value = permissionDefaults.get(node);
        return "true".equals(value) || (!op && ("not op".equals(value) || "notop".equals(value)));
    }

    // ---- commands ----

    // A command line without the leading '/': plugin commands first, then the host's own.
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        if (parts[0].isEmpty()) {
            return false;
        }
        String label = parts[0].toLowerCase();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commands.get(label);
        if (command != null) {
            runPluginCommand(sender, command, label, args);
            return true;
        }
        if (hostCommands.handles(label)) {
            if (sender instanceof Player && !sender.isOp()) {
                sender.sendMessage(NO_PERMISSION);
            } else {
                hostCommands.run(sender, label, args);
            }
            return true;
        }
        sender.sendMessage(UNKNOWN_COMMAND);
        return false;
    }

    // A line typed by a player ("/x y"): PlayerCommandPreprocessEvent, then the command unless cancelled.
    public void playerCommand(StandinPlayer player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line.startsWith("/") ? line : "/" + line);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        String message = event.getMessage();
        dispatchCommand(player, message.startsWith("/") ? message.substring(1) : message);
    }

    private void runPluginCommand(CommandSender sender, PluginCommand command, String label, String[] args) {
        String permission = command.getPermission();
        if (permission != null && !permission.isEmpty() && !mayUse(sender, permission)) {
            sender.sendMessage(NO_PERMISSION);
            return;
        }
        try {
            boolean done = command.getExecutor() != null
                    && command.getExecutor().onCommand(sender, command, label, args);
            if (!done && !command.getUsage().isEmpty()) {
                for (String line : command.getUsage().replace("<command>", label).split("\n")) {
                    sender.sendMessage(line);
                }
            }
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            printError("Unhandled exception executing command '" + label + "' in plugin "
                    + command.getPlugin().getName(), t);
        }
    }

    // A command's permission may list several nodes separated by ';': any one is enough.
    private boolean mayUse(CommandSender sender, String permission) {
        for (String node : permission.split(";")) {
            if (sender.hasPermission(node) || isGrantedByDefault(node, sender.isOp())) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getWhitelist() {
        return whitelist;
    }

    @Override
    public StandinConsoleSender getConsoleSender() {
        return console;
    }

    // ---- broadcasts, boss bars, scoreboard ----

    @Override
    public int broadcast(Component message) {
        return broadcastLine(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public int broadcastMessage(String message) {
        return broadcastLine(ChatColor.stripColor(message));
    }

    private int broadcastLine(String text) {
        // Players here get the text with colours stripped and a "[broadcast] " prefix, unlike
        // Bukkit, which sends the message as given.
        String line = "[broadcast] " + text;
        print(line);
        for (StandinPlayer player : online.values()) {
            player.record(line);
        }
        return online.size();
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // The flags are ignored here, unlike Bukkit, which sets them on the bar.
        return new StandinBossBar(this, title, color, style);
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public StandinScoreboard getMainScoreboard() {
        return mainScoreboard;
    }

    // What getOfflinePlayer answers for a UUID that has not joined since the start: the cached name, if any.
    private static final class UnknownPlayer implements OfflinePlayer {
        private final String name;

        UnknownPlayer(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOnline() {
            return false;
        }

        @Override
        public boolean isOp() {
            return false;
        }
    }
}
