package com.telsavex.testworld;

import java.util.Random;

import org.bukkit.Material;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

/**
 * Lays the test world's flat arena floor: bedrock, a stone layer and a smooth top at y=64.
 */
public class TestWorldGenerator extends ChunkGenerator {

    private static final int FLOOR_Y = 64;

    @Override
    public void generateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
        int minY = chunkData.getMinHeight();
        // Upper bounds are exclusive. With minY -64 this gives bedrock at -64, stone from -63 to
        // 63 and grass at 64.
        chunkData.setRegion(0, minY, 0, 16, minY + 1, 16, Material.BEDROCK);
        chunkData.setRegion(0, minY + 1, 0, 16, FLOOR_Y, 16, Material.STONE);
        chunkData.setRegion(0, FLOOR_Y, 0, 16, FLOOR_Y + 1, 16, Material.GRASS_BLOCK);
    }
}
