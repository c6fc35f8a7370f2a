// Stand-in for Paper's org.bukkit.generator.ChunkGenerator: fills a chunk's blocks when it is first used.
package org.bukkit.generator;

import org.bukkit.Material;

import java.util.Random;

public abstract class ChunkGenerator {
    public void generateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    // Chunk-relative x and z (0..15), absolute y; region maxima are exclusive.
    public interface ChunkData {
        int getMinHeight();

        int getMaxHeight();

        void setBlock(int x, int y, int z, Material material);

        void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material);

        Material getType(int x, int y, int z);
    }
}
