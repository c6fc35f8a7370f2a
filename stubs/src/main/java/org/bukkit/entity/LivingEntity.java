// Stand-in for Paper's org.bukkit.entity.LivingEntity: a damageable entity with effects, attributes and eyes.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

import java.util.Collection;

public interface LivingEntity extends Damageable, Attributable, ProjectileSource {
    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    Location getEyeLocation();

    Player getKiller();

    void setKiller(Player killer);

    int getNoDamageTicks();

    void setNoDamageTicks(int ticks);

    Block getTargetBlockExact(int maxDistance);

    boolean hasLineOfSight(Entity other);

    boolean isInvisible();

    void setInvisible(boolean invisible);

    void setAI(boolean ai);

    void swingMainHand();
}
