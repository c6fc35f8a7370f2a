// Stand-in server: a 16x16 column of a StandinWorld holding its blocks; also the ChunkData a generator fills.
package com.telsavex.standin;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.generator.ChunkGenerator;

public class StandinChunk implements Chunk, ChunkGenerator.ChunkData {
    private final StandinWorld world;
    private final int chunkX;
    private final int chunkZ;
    private final int minHeight;
    private final int maxHeight;
    private final Material[] blocks;

    public StandinChunk(StandinWorld world, int chunkX, int chunkZ) {
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.minHeight = world.getMinHeight();
        this.maxHeight = world.getMaxHeight();
        this.blocks = new Material[16 * 16 * (maxHeight - minHeight)];
        java.util.Arrays.fill(blocks, Material.AIR);
    }

    public int getX() {
        return chunkX;
    }

    public int getZ() {
        return chunkZ;
    }

    @Override
    public Block getBlock(int x, int y, int z) {
        return world.getBlockAt(chunkX * 16 + x, y, chunkZ * 16 + z);
    }

    @Override
    public boolean load() {
        return true;
    }

    @Override
    public int getMinHeight() {
        return minHeight;
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    private int index(int x, int y, int z) {
        return ((y - minHeight) * 16 + z) * 16 + x;
    }

    private boolean inside(int x, int y, int z) {
        return x >= 0 && x < 16 && z >= 0 && z < 16 && y >= minHeight && y < maxHeight;
    }

    // x and z chunk-relative.
    @Override
    public Material getType(int x, int y, int z) {
        return inside(x, y, z) ? blocks[index(x, y, z)] : Material.VOID_AIR;
    }

    @Override
    public void setBlock(int x, int y, int z, Material material) {
        if (inside(x, y, z)) {
            blocks[index(x, y, z)] = material;
        }
    }

    @Override
    public void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material) {
        for (int y = Math.max(yMin, minHeight); y < Math.min(yMax, maxHeight); y++) {
            for (int z = Math.max(zMin, 0); z < Math.min(zMax, 16); z++) {
                for (int x = Math.max(xMin, 0); x < Math.min(xMax, 16); x++) {
                    blocks[index(x, y, z)] = material;
                }
            }
        }
    }
}
