// Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta: the meta of a player head.
package org.bukkit.inventory.meta;

public interface SkullMeta extends ItemMeta {
}
