// Stand-in for Paper's org.bukkit.block.BlockState: a copy of a block's data at one moment, put back by update.
package org.bukkit.block;

public interface BlockState {
    boolean update(boolean force);
}
