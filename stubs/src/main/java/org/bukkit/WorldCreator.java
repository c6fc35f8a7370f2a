// Stand-in for Paper's org.bukkit.WorldCreator: settings for a new world, created by the stand-in server.
package org.bukkit;

import com.telsavex.standin.StandinServer;
import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private ChunkGenerator generator;
    private WorldType type = WorldType.NORMAL;
    private boolean generateStructures = true;

    public WorldCreator(String name) {
        // A null name is kept here; Bukkit throws IllegalArgumentException.
        this.name = name;
    }

    public String name() {
        return name;
    }

    public World.Environment environment() {
        return environment;
    }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public WorldType type() {
        return type;
    }

    public WorldCreator type(WorldType type) {
        this.type = type;
        return this;
    }

    public boolean generateStructures() {
        return generateStructures;
    }

    public WorldCreator generateStructures(boolean generate) {
        this.generateStructures = generate;
        return this;
    }

    public World createWorld() {
        return StandinServer.get().createWorld(this);
    }
}
