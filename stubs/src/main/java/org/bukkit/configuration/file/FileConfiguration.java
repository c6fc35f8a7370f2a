// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: a configuration kept in a text file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.telsavex.standin.StandinConfigSection;

public abstract class FileConfiguration extends StandinConfigSection {

    protected FileConfiguration() {
        super();
    }

    public abstract String saveToString();

    // Sets the values read from the text over what this configuration holds.
    public abstract void loadFromString(String contents) throws IOException;

    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    // Writes the file, creating its parent folders.
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
