// Stand-in server: an arrow; on hitting a living entity it deals damage by its speed (EntityDamageByEntityEvent, PROJECTILE).
package com.telsavex.standin;

import org.bukkit.Location;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

public class StandinArrow extends StandinProjectile implements Arrow {
    public StandinArrow(Location location) {
        super(location, EntityType.ARROW, 0.5, 0.05);
    }

    @Override
    protected void hitEntity(StandinLivingEntity target, double speed) {
        // Vanilla arrows add a critical-hit bonus; none here.
        double damage = Math.ceil(speed * 2.0);
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(this, target,
                EntityDamageEvent.DamageCause.PROJECTILE, damage);
        callEvent(event);
        if (!event.isCancelled()) {
            target.damage(event.getDamage(), this);
        }
    }
}
