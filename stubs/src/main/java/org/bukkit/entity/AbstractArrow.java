// Stand-in for Paper's org.bukkit.entity.AbstractArrow.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
}
