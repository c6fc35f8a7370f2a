// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: a plugin's main class, set up by the stand-in loader.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.telsavex.standin.StandinPluginLoader;
import com.telsavex.standin.StandinServer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin, CommandExecutor {
    private StandinServer server;
    private String name;
    private File dataFolder;
    private URLClassLoader classLoader;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    // The stand-in loader sets the plugin up while its main class is being constructed.
    protected JavaPlugin() {
        StandinPluginLoader.initPending(this);
    }

    // Called once by the stand-in loader (through the constructor), before onEnable.
    public final void init(StandinServer server, String name, File dataFolder, URLClassLoader classLoader) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ";
                String message = record.getMessage();
                if (record.getParameters() != null) {
                    message = java.text.MessageFormat.format(message, record.getParameters());
                }
                JavaPlugin.this.server.print("[" + JavaPlugin.this.name + "] " + level + message);
                // Only the exception's text is printed, without the stack trace that Paper's
                // logger writes.
                if (record.getThrown() != null) {
                    JavaPlugin.this.server.print("[" + JavaPlugin.this.name + "] " + record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    // The host adds the plugin.yml commands after init.
    public final void addCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(), command);
    }

    // The host flips this around onEnable/onDisable.
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String commandName) {
        return commands.get(commandName.toLowerCase());
    }

    // A file from the plugin's own jar or classes directory (not from the server's classpath).
    public InputStream getResource(String path) {
        URL url = classLoader.findResource(path);
        if (url == null) {
            return null;
        }
        try {
            return url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    // The bundled config.yml (if any) gives the defaults; the data folder's config.yml is laid over it.
    @Override
    public void reloadConfig() {
        YamlConfiguration loaded = new YamlConfiguration();
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                loaded.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read the bundled config.yml", e);
        }
        File file = new File(dataFolder, "config.yml");
        if (file.isFile()) {
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(file);
            for (String key : saved.getKeys(true)) {
                Object value = saved.get(key);
                if (!(value instanceof ConfigurationSection)) {
                    loaded.set(key, value);
                }
            }
        }
        config = loaded;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    /**
     * With no bundled config.yml this does nothing; Paper throws because the resource cannot be
     * found.
     */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                dataFolder.mkdirs();
                Files.copy(in, file.toPath());
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save the default config.yml", e);
        }
    }
}
