// Stand-in for Paper's org.bukkit.entity.Spider.
package org.bukkit.entity;

public interface Spider extends Mob {
}
