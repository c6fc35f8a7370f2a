// Stand-in server: a block position in a StandinWorld; reads and writes the world's block store.
package com.telsavex.standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    public StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public StandinWorld getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public Material getType() {
        return world.getType(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // applyPhysics is ignored here; Bukkit also updates neighbouring blocks when it is true.
        world.setType(x, y, z, type);
    }

    @Override
    public BlockData getBlockData() {
        return new StandinBlockData(getType(), world.getProperties(x, y, z));
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setBlockData(x, y, z, (StandinBlockData) data);
    }

    @Override
    public BlockState getState() {
        return StandinBlockState.of(this);
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return getType() + "@" + world.getName() + "(" + x + "," + y + "," + z + ")";
    }
}
