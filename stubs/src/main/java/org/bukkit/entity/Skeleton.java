// Stand-in for Paper's org.bukkit.entity.Skeleton.
package org.bukkit.entity;

public interface Skeleton extends Mob {
}
