// Stand-in server: a block display entity.
package com.telsavex.standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.EntityType;

public class StandinBlockDisplay extends StandinDisplay implements BlockDisplay {
    private BlockData block = new StandinBlockData(Material.AIR);

    public StandinBlockDisplay(Location location) {
        super(location, EntityType.BLOCK_DISPLAY);
    }

    @Override
    public void setBlock(BlockData block) {
        this.block = block.clone();
    }

    public BlockData getBlock() {
        return block.clone();
    }
}
