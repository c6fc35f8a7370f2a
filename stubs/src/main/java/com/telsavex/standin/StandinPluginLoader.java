// Stand-in server: the plugin loader, reading plugin.yml from a jar or a classes directory and creating the main class.
package com.telsavex.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandinPluginLoader {
    // What the main class's constructor picks up (JavaPlugin's constructor calls initPending), as on a real server
    // where a plugin can use its name, data folder and logger in field initializers.
    private static Pending pending;

    private StandinPluginLoader() {
    }

    public static void initPending(JavaPlugin plugin) {
        if (pending != null) {
            plugin.init(pending.server, pending.name, pending.dataFolder, pending.classLoader);
            pending = null;
        }
    }

    @SuppressWarnings("unchecked")
    static JavaPlugin load(StandinServer server, File source) {
        // Only name, main, command usage, permission and aliases, and permission defaults are
        // read, while Bukkit also reads keys such as depend, softdepend and permission children.
        Map<String, Object> description = new Yaml().load(readPluginYml(source));
        String name = String.valueOf(description.get("name"));
        String main = String.valueOf(description.get("main"));
        JavaPlugin plugin;
        try {
            URLClassLoader classLoader = new URLClassLoader(new URL[] {source.toURI().toURL()},
                    StandinPluginLoader.class.getClassLoader());
            Class<?> mainClass = Class.forName(main, true, classLoader);
            pending = new Pending(server, name, new File(server.getServerDir(), "plugins/" + name), classLoader);
            plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalArgumentException("Cannot load plugin " + name + " (main " + main + ") from " + source, e);
        } finally {
            pending = null;
        }

        Object commands = description.get("commands");
        if (commands instanceof Map<?, ?> commandMap) {
            for (Map.Entry<?, ?> entry : commandMap.entrySet()) {
                PluginCommand command = new PluginCommand(String.valueOf(entry.getKey()), plugin);
                if (entry.getValue() instanceof Map<?, ?> settings) {
                    if (settings.get("usage") != null) {
                        command.setUsage(String.valueOf(settings.get("usage")));
                    }
                    if (settings.get("permission") != null) {
                        command.setPermission(String.valueOf(settings.get("permission")));
                    }
                    Object aliases = settings.get("aliases");
                    if (aliases instanceof List<?> list) {
                        list.forEach(alias -> command.getAliases().add(String.valueOf(alias)));
                    } else if (aliases != null) {
                        command.getAliases().add(String.valueOf(aliases));
                    }
                }
                plugin.addCommand(command);
                server.registerCommand(command);
            }
        }

        // permissions: node -> {default: true|false|op|not op}; undeclared nodes are op-only.
        Object permissions = description.get("permissions");
        if (permissions instanceof Map<?, ?> permissionMap) {
            for (Map.Entry<?, ?> entry : permissionMap.entrySet()) {
                if (entry.getValue() instanceof Map<?, ?> settings && settings.get("default") != null) {
                    server.setPermissionDefault(String.valueOf(entry.getKey()), String.valueOf(settings.get("default")));
                }
            }
        }
        return plugin;
    }

    private static String readPluginYml(File source) {
        try {
            if (source.isDirectory()) {
                File yml = new File(source, "plugin.yml");
                if (!yml.isFile()) {
                    throw new IllegalArgumentException("No plugin.yml in " + source);
                }
                return Files.readString(yml.toPath(), StandardCharsets.UTF_8);
            }
            try (JarFile jar = new JarFile(source)) {
                JarEntry entry = jar.getJarEntry("plugin.yml");
                if (entry == null) {
                    throw new IllegalArgumentException("No plugin.yml in " + source);
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read plugin.yml from " + source, e);
        }
    }

    private record Pending(StandinServer server, String name, File dataFolder, URLClassLoader classLoader) {
    }
}
