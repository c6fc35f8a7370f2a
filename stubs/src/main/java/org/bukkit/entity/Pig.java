// Stand-in for Paper's org.bukkit.entity.Pig.
package org.bukkit.entity;

public interface Pig extends Mob {
}
