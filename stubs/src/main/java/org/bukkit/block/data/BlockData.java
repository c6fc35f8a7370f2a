// Stand-in for Paper's org.bukkit.block.data.BlockData: the state of a block (here only its material).
package org.bukkit.block.data;

public interface BlockData extends Cloneable {
    BlockData clone();
}
