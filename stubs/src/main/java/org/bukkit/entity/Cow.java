// Stand-in for Paper's org.bukkit.entity.Cow.
package org.bukkit.entity;

public interface Cow extends Mob {
}
