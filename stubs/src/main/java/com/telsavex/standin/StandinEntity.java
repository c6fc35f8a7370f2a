// Stand-in server: the base entity (uuid, location, velocity, tags, custom name, PDC, passengers, flags, physics).
package com.telsavex.standin;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class StandinEntity implements Entity {
    protected static final double GRAVITY = 0.08;

    private final UUID uuid;
    private final EntityType type;
    private final double width;
    private final double height;
    private StandinWorld world;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean onGround;
    private boolean removed;
    private final Set<String> tags = new LinkedHashSet<>();
    private String customName;
    private boolean customNameVisible;
    private final PersistentDataContainer data = new StandinDataContainer();
    private final List<StandinEntity> passengers = new ArrayList<>();
    private StandinEntity vehicle;
    private boolean gravity = true;
    private boolean glowing;
    private boolean invulnerable;
    private boolean silent;
    private boolean persistent = true;
    private int fireTicks;
    private int freezeTicks;
    private float fallDistance;
    private int ticksLived;

    public StandinEntity(Location location, EntityType type, double width, double height) {
        this(UUID.randomUUID(), location, type, width, height);
    }

    protected StandinEntity(UUID uuid, Location location, EntityType type, double width, double height) {
        this.uuid = uuid;
        this.type = type;
        this.width = width;
        this.height = height;
        this.world = (StandinWorld) location.getWorld();
        this.location = location.clone();
    }

    public StandinServer getServer() {
        return world.getServer();
    }

    protected void callEvent(Event event) {
        getServer().getPluginManager().callEvent(event);
    }

    // ---- identity ----

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    // The custom name when set, else the type's name ("Armor Stand").
    @Override
    public String getName() {
        if (customName != null) {
            return customName;
        }
        StringBuilder sb = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    // Non-player entities are shown nothing and hold no permissions.
    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String node) {
        return isOp();
    }

    @Override
    public boolean isOp() {
        return false;
    }

    public void setOp(boolean op) {
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    // ---- position and movement ----

    @Override
    public World getWorld() {
        return world;
    }

    public StandinWorld getStandinWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    // Moves the entity (and its passengers), changing world lists when the world differs.
    @Override
    public boolean teleport(Location target) {
        // Always true, passengers go along, and a removed entity still moves; Bukkit refuses an
        // entity that has passengers or is removed, and dismounts a passenger first.
        StandinWorld to = target.getWorld() == null ? world : (StandinWorld) target.getWorld();
        if (to != world) {
            world.removeEntity(this);
            world = to;
            if (!removed) {
                to.addEntity(this);
            }
        }
        location = target.clone();
        location.setWorld(to);
        fallDistance = 0;
        for (StandinEntity p : passengers) {
            p.teleport(location.clone().add(0, getHeight(), 0));
        }
        return true;
    }

    // Moves without the teleport side effects (used by physics).
    protected void moveTo(Location target) {
        location = target;
        for (StandinEntity p : passengers) {
            p.location = target.clone().add(0, getHeight(), 0);
        }
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
        if (velocity.getY() > 0) {
            onGround = false;
        }
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    @Override
    public boolean isInWater() {
        return location.getBlock().getType() == Material.WATER;
    }

    @Override
    public boolean isInLava() {
        return location.getBlock().getType() == Material.LAVA;
    }

    // True when this entity's box meets the given box.
    public boolean overlaps(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double half = getWidth() / 2;
        return location.getX() + half >= minX && location.getX() - half <= maxX
                && location.getY() + getHeight() >= minY && location.getY() <= maxY
                && location.getZ() + half >= minZ && location.getZ() - half <= maxZ;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> found = new ArrayList<>(world.getNearbyEntities(location, x, y, z));
        found.remove(this);
        return found;
    }

    // ---- life ----

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public boolean isValid() {
        return !removed;
    }

    @Override
    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        for (StandinEntity p : new ArrayList<>(passengers)) {
            removePassenger(p);
        }
        if (vehicle != null) {
            vehicle.removePassenger(this);
        }
        world.removeEntity(this);
    }

    public int getTicksLived() {
        return ticksLived;
    }

    // ---- tags, names, passengers ----

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        // No limit here; the server refuses a new tag once an entity has 1024.
        return tags.add(tag);
    }

    @Override
    public boolean removeScoreboardTag(String tag) {
        return tags.remove(tag);
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        customName = name;
    }

    public String getStrippedCustomName() {
        return customName == null ? null : ChatColor.stripColor(customName);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        StandinEntity p = (StandinEntity) passenger;
        // Riding itself gives false here, where Bukkit throws IllegalArgumentException.
        if (p == this || passengers.contains(p)) {
            return false;
        }
        if (p.vehicle != null) {
            p.vehicle.removePassenger(p);
        }
        passengers.add(p);
        p.vehicle = this;
        p.location = location.clone().add(0, getHeight(), 0);
        return true;
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        StandinEntity p = (StandinEntity) passenger;
        if (!passengers.remove(p)) {
            return false;
        }
        p.vehicle = null;
        return true;
    }

    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    public Entity getVehicle() {
        return vehicle;
    }

    // ---- flags ----

    @Override
    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFreezeTicks(int ticks) {
        freezeTicks = ticks;
    }

    public int getFreezeTicks() {
        return freezeTicks;
    }

    @Override
    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean hasGravity() {
        return gravity;
    }

    @Override
    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSilent() {
        return silent;
    }

    // ---- ticking ----

    public void tick() {
        tickCounters();
        if (vehicle == null) {
            physics();
        }
    }

    protected void tickCounters() {
        ticksLived++;
        if (fireTicks > 0) {
            fireTicks--;
        }
        if (freezeTicks > 0) {
            freezeTicks--;
        }
    }

    protected boolean solidAt(double x, double y, double z) {
        return world.getType((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).isSolid();
    }

    // Gravity (when on), then movement by velocity: lands on solid ground, stops at walls and ceilings, drag.
    protected void physics() {
        if (gravity) {
            velocity.setY(velocity.getY() - GRAVITY);
        }
        if (velocity.lengthSquared() == 0) {
            return;
        }
        Location from = location;
        Location to = from.clone().add(velocity);
        boolean landed = false;
        if (velocity.getY() < 0) {
            for (int y = (int) Math.floor(from.getY() - 1e-9); y >= (int) Math.floor(to.getY()); y--) {
                if (from.getY() >= y + 1 - 1e-9 && solidAt(to.getX(), y, to.getZ())) {
                    to.setY(y + 1);
                    velocity.setY(0);
                    landed = true;
                    break;
                }
            }
        } else if (velocity.getY() > 0 && solidAt(to.getX(), to.getY() + getHeight(), to.getZ())) {
            to.setY(from.getY());
            velocity.setY(0);
        }
        if (solidAt(to.getX(), to.getY() + 0.01, to.getZ())) {
            to.setX(from.getX());
            to.setZ(from.getZ());
            velocity.setX(0);
            velocity.setZ(0);
        }
        double drop = from.getY() - to.getY();
        fallDistance = drop > 0 ? fallDistance + (float) drop : (landed ? fallDistance : 0);
        onGround = landed || (velocity.getY() == 0 && to.getY() == Math.floor(to.getY())
                && solidAt(to.getX(), to.getY() - 1, to.getZ()));
        double friction = onGround ? 0.546 : 0.91;
        velocity.setX(Math.abs(velocity.getX() * friction) < 0.003 ? 0 : velocity.getX() * friction);
        velocity.setZ(Math.abs(velocity.getZ() * friction) < 0.003 ? 0 : velocity.getZ() * friction);
        velocity.setY(velocity.getY() * 0.98);
        boolean moved = to.getX() != from.getX() || to.getY() != from.getY() || to.getZ() != from.getZ();
        if (moved && !applyMove(from, to)) {
            return;
        }
        if (landed) {
            onLand(fallDistance);
            fallDistance = 0;
        }
        if (to.getY() < world.getMinHeight() - 64) {
            remove();
        }
    }

    // Commits a physics move; players fire PlayerMoveEvent here. False when the move was refused.
    protected boolean applyMove(Location from, Location to) {
        moveTo(to);
        return true;
    }

    // Called when the entity lands after falling the given distance.
    protected void onLand(float distance) {
    }

    @Override
    public String toString() {
        return type + "{" + (customName == null ? "" : getStrippedCustomName() + " ") + uuid + "}";
    }
}
