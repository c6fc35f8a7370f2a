// Stand-in for Paper's org.bukkit.inventory.meta.PotionMeta: the meta of a potion, with its base type.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {

    void setBasePotionType(PotionType type);
}
