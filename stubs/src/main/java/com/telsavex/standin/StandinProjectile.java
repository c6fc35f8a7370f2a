// Stand-in server: a flying projectile; it fires ProjectileHitEvent on reaching a living entity or a solid block, then is removed.
package com.telsavex.standin;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import java.util.HashSet;
import java.util.Set;

public abstract class StandinProjectile extends StandinEntity implements Projectile {
    private static final int MAX_LIFE_TICKS = 1200;
    private final double gravity;
    private ProjectileSource shooter;
    private final Set<StandinEntity> passedThrough = new HashSet<>();

    protected StandinProjectile(Location location, EntityType type, double size, double gravity) {
        super(location, type, size, size);
        this.gravity = gravity;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    @Override
    public void setShooter(ProjectileSource shooter) {
        this.shooter = shooter;
    }

    // What the projectile does to the living entity it hit (after an uncancelled ProjectileHitEvent).
    protected void hitEntity(StandinLivingEntity target, double speed) {
    }

    @Override
    public void tick() {
        if (getTicksLived() >= MAX_LIFE_TICKS) {
            remove();
            return;
        }
        if (hasGravity()) {
            Vector v = getVelocity();
            setVelocity(v.setY(v.getY() - gravity));
        }
        Location from = getLocation();
        Vector step = getVelocity();
        double length = step.length();
        if (length > 0) {
            // the nearest of: the first solid block on the way, the first living entity on the way
            RayTraceResult blockHit = getStandinWorld().rayTraceBlocks(from, step, length,
                    FluidCollisionMode.NEVER, true);
            double blockDistance = blockHit == null ? Double.MAX_VALUE
                    : blockHit.getHitPosition().distance(from.toVector());
            StandinLivingEntity target = null;
            double targetDistance = Double.MAX_VALUE;
            for (StandinEntity e : getStandinWorld().getStandinEntities()) {
                // The shooter is never hit here, unlike the real server, where a projectile can
                // hit its shooter once it is clear of it.
                if (!(e instanceof StandinLivingEntity living) || e == shooter || passedThrough.contains(e)
                        || e.getWidth() == 0) {   // markers have no box to hit
                    continue;
                }
                double t = segmentHitsBox(from, step, e);
                if (t >= 0 && t * length < targetDistance) {
                    target = living;
                    targetDistance = t * length;
                }
            }
            if (target != null && targetDistance <= blockDistance) {
                moveTo(from.clone().add(step.clone().normalize().multiply(targetDistance)));
                ProjectileHitEvent event = new ProjectileHitEvent(this, target, null);
                callEvent(event);
                if (event.isCancelled()) {
                    passedThrough.add(target);
                } else {
                    hitEntity(target, length);
                    remove();
                    return;
                }
            } else if (blockHit != null) {
                Vector at = blockHit.getHitPosition();
                moveTo(new Location(getWorld(), at.getX(), at.getY(), at.getZ(), from.getYaw(), from.getPitch()));
                Block block = blockHit.getHitBlock();
                ProjectileHitEvent event = new ProjectileHitEvent(this, null, block);
                callEvent(event);
                // A cancelled block hit still removes the projectile here; in the real server a
                // cancelled hit is not applied.
                remove();
                return;
            }
            moveTo(from.clone().add(step));
            setVelocity(step.multiply(0.99));
        }
        super.tickCounters();
        if (getLocation().getY() < getWorld().getMinHeight() - 64) {
            remove();
        }
    }

    // Where along the segment from + t*step (t in 0..1) it meets the entity's box grown by this projectile's size; -1 if not.
    private double segmentHitsBox(Location from, Vector step, StandinEntity e) {
        Location at = e.getLocation();
        double grow = getWidth() / 2;
        double half = e.getWidth() / 2 + grow;
        double[] min = {at.getX() - half, at.getY() - grow, at.getZ() - half};
        double[] max = {at.getX() + half, at.getY() + e.getHeight() + grow, at.getZ() + half};
        double[] origin = {from.getX(), from.getY(), from.getZ()};
        double[] dir = {step.getX(), step.getY(), step.getZ()};
        double tMin = 0;
        double tMax = 1;
        for (int i = 0; i < 3; i++) {
            if (dir[i] == 0) {
                if (origin[i] < min[i] || origin[i] > max[i]) {
                    return -1;
                }
                continue;
            }
            double t1 = (min[i] - origin[i]) / dir[i];
            double t2 = (max[i] - origin[i]) / dir[i];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) {
                return -1;
            }
        }
        return tMin;
    }
}
