// Stand-in for Paper's org.bukkit.projectiles.ProjectileSource: something that launches projectiles.
package org.bukkit.projectiles;

import org.bukkit.entity.Projectile;

public interface ProjectileSource {
    <T extends Projectile> T launchProjectile(Class<? extends T> projectile);
}
