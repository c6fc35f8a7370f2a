// Stand-in for Paper's org.bukkit.entity.Mob: a living entity with its own behaviour.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
}
