// Stand-in for Paper's org.bukkit.entity.Warden.
package org.bukkit.entity;

public interface Warden extends Mob {
}
