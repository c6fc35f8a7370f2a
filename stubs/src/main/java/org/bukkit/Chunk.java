// Stand-in for Paper's org.bukkit.Chunk: a 16x16 column of blocks.
package org.bukkit;

import org.bukkit.block.Block;

public interface Chunk {
    // x and z are chunk-relative (0..15), y is absolute.
    Block getBlock(int x, int y, int z);

    boolean load();
}
