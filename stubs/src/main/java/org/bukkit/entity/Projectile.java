// Stand-in for Paper's org.bukkit.entity.Projectile: an entity that flies and hits things.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();

    void setShooter(ProjectileSource shooter);
}
