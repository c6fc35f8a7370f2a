// Stand-in server: a living entity (health, damage and death, potion effects, attributes, killer, eyes).
package com.telsavex.standin;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandinLivingEntity extends StandinEntity implements LivingEntity {
    private final double eyeHeight;
    private final Map<Attribute, StandinAttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health;
    private boolean dead;
    private Player killer;
    private int noDamageTicks;
    private boolean invisible;
    private boolean ai = true;

    public StandinLivingEntity(Location location, EntityType type, double maxHealth, double width, double height) {
        this(UUID.randomUUID(), location, type, maxHealth, width, height);
    }

    protected StandinLivingEntity(UUID uuid, Location location, EntityType type, double maxHealth, double width,
                                  double height) {
        super(uuid, location, type, width, height);
        this.eyeHeight = height * 0.85;
        attributes.put(Attribute.MAX_HEALTH, new StandinAttributeInstance(maxHealth));
        attributes.put(Attribute.SCALE, new StandinAttributeInstance(1.0));
        attributes.put(Attribute.STEP_HEIGHT, new StandinAttributeInstance(0.6));
        attributes.put(Attribute.JUMP_STRENGTH, new StandinAttributeInstance(0.42));
        attributes.put(Attribute.SAFE_FALL_DISTANCE, new StandinAttributeInstance(3.0));
        this.health = maxHealth;
    }

    // Players also have reach attributes; other entities answer null for them, as on a real server.
    protected void addAttribute(Attribute attribute, double base) {
        attributes.put(attribute, new StandinAttributeInstance(base));
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Entities here lack attributes a real server gives, such as armour and movement speed, so
        // asking for those returns null.
        return attributes.get(attribute);
    }

    // ---- health ----

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", was " + health);
        }
        this.health = health;
        if (health == 0 && !dead) {
            die();
        }
    }

    @Override
    public double getMaxHealth() {
        return attributes.get(Attribute.MAX_HEALTH).getValue();
    }

    @Override
    public void damage(double amount) {
        damage(amount, null);
    }

    // Lowers health (no armour model); the invulnerable and the dead take none. At 0 the entity dies.
    @Override
    public void damage(double amount, Entity source) {
        // Unlike Bukkit, no EntityDamageEvent is fired and noDamageTicks is never checked, so hits
        // in quick succession all land in full.
        if (dead || isInvulnerable() || !isValid() || amount <= 0) {
            return;
        }
        Player attacker = attackingPlayer(source);
        if (attacker != null && attacker != this) {
            killer = attacker;
        }
        noDamageTicks = 20;
        health = Math.max(0, health - amount);
        if (health == 0) {
            die();
        }
    }

    private static Player attackingPlayer(Entity source) {
        if (source instanceof Player p) {
            return p;
        }
        if (source instanceof Projectile projectile && projectile.getShooter() instanceof Player p) {
            return p;
        }
        return null;
    }

    // Fires EntityDamageEvent for an environmental cause and applies its damage if not cancelled.
    protected void environmentDamage(EntityDamageEvent.DamageCause cause, double amount) {
        if (dead || isInvulnerable()) {
            return;
        }
        EntityDamageEvent event = new EntityDamageEvent(this, cause, amount);
        callEvent(event);
        if (!event.isCancelled()) {
            damage(event.getDamage());
        }
    }

    // A non-player fires EntityDeathEvent and is removed (StandinPlayer overrides this).
    protected void die() {
        dead = true;
        health = 0;
        callEvent(new EntityDeathEvent(this, new ArrayList<>(drops())));
        // A real server removes a dead mob only after its death animation; here it goes at once.
        remove();
    }

    protected List<ItemStack> drops() {
        return new ArrayList<>();
    }

    protected void setDead(boolean dead) {
        this.dead = dead;
    }

    protected void restoreHealth() {
        health = getMaxHealth();
    }

    @Override
    public boolean isDead() {
        return dead || super.isDead();
    }

    @Override
    public boolean isValid() {
        return !dead && super.isValid();
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public void setKiller(Player killer) {
        this.killer = killer;
    }

    @Override
    public int getNoDamageTicks() {
        return noDamageTicks;
    }

    @Override
    public void setNoDamageTicks(int ticks) {
        noDamageTicks = ticks;
    }

    // ---- effects ----

    // A new effect replaces one of the same type.
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // Unlike Bukkit, a stronger existing effect is not kept, and the answer is always true.
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    protected void clearEffects() {
        effects.clear();
    }

    // ---- looking ----

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    public double getEyeHeight() {
        return eyeHeight;
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        RayTraceResult hit = getStandinWorld().rayTraceBlocks(eye, eye.getDirection(), maxDistance);
        return hit == null ? null : hit.getHitBlock();
    }

    // No solid block between the two pairs of eyes.
    @Override
    public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != getWorld()) {
            return false;
        }
        Location from = getEyeLocation();
        Location to = other instanceof LivingEntity living ? living.getEyeLocation() : other.getLocation();
        Vector between = to.toVector().subtract(from.toVector());
        double distance = between.length();
        if (distance == 0) {
            return true;
        }
        return getStandinWorld().rayTraceBlocks(from, between, distance, FluidCollisionMode.NEVER, true) == null;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    @Override
    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public boolean hasAI() {
        return ai;
    }

    @Override
    public void swingMainHand() {
    }

    // ---- projectiles ----

    @Override
    @SuppressWarnings("unchecked")
    public <T extends org.bukkit.entity.Projectile> T launchProjectile(Class<? extends T> projectile) {
        Location eye = getEyeLocation();
        Vector direction = eye.getDirection();
        StandinProjectile launched;
        // Bukkit launches most projectile types; this takes only two and adds no random spread.
        if (projectile == Snowball.class) {
            launched = new StandinSnowball(eye);
            launched.setVelocity(direction.multiply(1.5));
        } else if (projectile == Arrow.class) {
            launched = new StandinArrow(eye);
            launched.setVelocity(direction.multiply(3.0));
        } else {
            throw new IllegalArgumentException("cannot launch " + projectile.getSimpleName());
        }
        launched.setShooter(this);
        getStandinWorld().addEntity(launched);
        return (T) launched;
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        if (dead || !isValid()) {
            return;
        }
        if (noDamageTicks > 0) {
            noDamageTicks--;
        }
        for (PotionEffect effect : new ArrayList<>(effects.values())) {
            int left = effect.getDuration();
            if (left == -1) {
                continue;   // infinite
            }
            if (left <= 1) {
                effects.remove(effect.getType());
            } else {
                effects.put(effect.getType(), new PotionEffect(effect.getType(), left - 1, effect.getAmplifier(),
                        effect.isAmbient(), effect.hasParticles(), effect.hasIcon()));
            }
        }
        if (health > getMaxHealth()) {
            health = getMaxHealth();
        }
        if (getFireTicks() > 0 && getTicksLived() % 20 == 0) {
            environmentDamage(EntityDamageEvent.DamageCause.FIRE_TICK, 1.0);
        }
        if (isInLava() && getTicksLived() % 10 == 0) {
            environmentDamage(EntityDamageEvent.DamageCause.LAVA, 4.0);
        }
    }

    // Fall damage: one point per block beyond the safe fall distance.
    @Override
    protected void onLand(float distance) {
        double safe = attributes.get(Attribute.SAFE_FALL_DISTANCE).getValue();
        double amount = Math.ceil(distance - safe);
        if (amount > 0) {
            environmentDamage(EntityDamageEvent.DamageCause.FALL, amount);
        }
    }
}
