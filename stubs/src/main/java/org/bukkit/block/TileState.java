// Stand-in for Paper's org.bukkit.block.TileState: the state of a block that holds a block entity (contents, ...).
package org.bukkit.block;

public interface TileState extends BlockState {
}
