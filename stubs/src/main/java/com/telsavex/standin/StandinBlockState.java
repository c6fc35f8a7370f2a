// Stand-in server: a copy of a block's data taken by Block.getState(); a block that holds a block entity
// (containers, skulls, the sculk catalyst, ...) gives a TileState.
package com.telsavex.standin;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;

import java.util.EnumSet;
import java.util.Set;

public class StandinBlockState implements BlockState {
    /**
     * Only these give a TileState here; on a real server so do signs, banners, beds and other
     * block-entity blocks.
     */
    private static final Set<Material> BLOCK_ENTITIES = EnumSet.of(Material.CHEST, Material.TRAPPED_CHEST,
            Material.ENDER_CHEST, Material.BARREL, Material.HOPPER, Material.DROPPER, Material.DISPENSER,
            Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER, Material.STRUCTURE_BLOCK,
            Material.SHULKER_BOX, Material.WHITE_SHULKER_BOX, Material.ORANGE_SHULKER_BOX,
            Material.MAGENTA_SHULKER_BOX, Material.LIGHT_BLUE_SHULKER_BOX, Material.YELLOW_SHULKER_BOX,
            Material.LIME_SHULKER_BOX, Material.PINK_SHULKER_BOX, Material.GRAY_SHULKER_BOX,
            Material.LIGHT_GRAY_SHULKER_BOX, Material.CYAN_SHULKER_BOX, Material.PURPLE_SHULKER_BOX,
            Material.BLUE_SHULKER_BOX, Material.BROWN_SHULKER_BOX, Material.GREEN_SHULKER_BOX,
            Material.RED_SHULKER_BOX, Material.BLACK_SHULKER_BOX, Material.PLAYER_HEAD,
            Material.WITHER_SKELETON_SKULL, Material.SCULK_CATALYST);

    private final StandinBlock block;
    private final StandinBlockData data;

    StandinBlockState(StandinBlock block) {
        this.block = block;
        this.data = (StandinBlockData) block.getBlockData();
    }

    static StandinBlockState of(StandinBlock block) {
        return BLOCK_ENTITIES.contains(block.getType()) ? new Tile(block) : new StandinBlockState(block);
    }

    // Puts the copied data back; unless forced, only while the block still has the copied type.
    @Override
    public boolean update(boolean force) {
        if (!force && block.getType() != data.getMaterial()) {
            return false;
        }
        block.setBlockData(data, true);
        return true;
    }

    static class Tile extends StandinBlockState implements TileState {
        Tile(StandinBlock block) {
            super(block);
        }
    }
}
