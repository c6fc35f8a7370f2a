// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: a configuration read and written as YAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
        super();
    }

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }

    @Override
    public String saveToString() {
        Map<String, Object> plain = toPlainMap();
        if (plain.isEmpty()) {
            return "";
        }
        return yaml().dump(plain);
    }

    @Override
    public void loadFromString(String contents) throws IOException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException e) {
            // Bukkit throws InvalidConfigurationException for bad YAML; this stub wraps the parse
            // error in an IOException.
            throw new IOException("Invalid YAML: " + e.getMessage(), e);
        }
        if (loaded == null) {
            return;
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IOException("Top level of the YAML is not a map");
        }
        setFromPlainMap(map);
    }

    // An empty configuration when the file is missing or unreadable (the error is printed).
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException e) {
                System.err.println("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            config.loadFromString(text.toString());
        } catch (IOException e) {
            System.err.println("Cannot load configuration: " + e.getMessage());
        }
        return config;
    }
}
