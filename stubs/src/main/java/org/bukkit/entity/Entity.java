// Stand-in for Paper's org.bukkit.entity.Entity: anything in a world with a position, velocity, tags and data.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface Entity extends CommandSender, PersistentDataHolder {
    UUID getUniqueId();

    EntityType getType();

    World getWorld();

    Location getLocation();

    boolean teleport(Location location);

    void setRotation(float yaw, float pitch);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    boolean isOnGround();

    boolean isInWater();

    boolean isInLava();

    List<Entity> getNearbyEntities(double x, double y, double z);

    boolean isDead();

    boolean isValid();

    void remove();

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    boolean removeScoreboardTag(String tag);

    String getCustomName();

    void setCustomName(String name);

    void setCustomNameVisible(boolean visible);

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);

    void setFallDistance(float distance);

    void setFireTicks(int ticks);

    void setFreezeTicks(int ticks);

    void setGlowing(boolean glowing);

    void setGravity(boolean gravity);

    boolean isInvulnerable();

    void setInvulnerable(boolean invulnerable);

    void setPersistent(boolean persistent);

    void setSilent(boolean silent);
}
