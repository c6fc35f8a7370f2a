// Stand-in for Paper's org.bukkit.entity.ThrowableProjectile: a thrown projectile showing an item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ThrowableProjectile extends Projectile {
    void setItem(ItemStack item);
}
