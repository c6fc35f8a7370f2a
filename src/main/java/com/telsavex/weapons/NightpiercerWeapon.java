/*
 * Builds a custom netherite sword and runs its two abilities, which the swap-hands key triggers:
 * sneaking starts a bat dash that also hides the player from others, and otherwise it arms a
 * Crimson Bite. The next melee hit with the sword uses up a live bite, dealing true damage and
 * moving max health from victim to attacker through attribute modifiers for 200 ticks. Three maps
 * and sets hold per-player state across the scheduled tasks: cooldown boss bars, hidden players
 * and bite charge times. The death, quit and join handlers clear that state. A repeating task
 * grants night-time regeneration while the sword is held.
 */
package com.telsavex.weapons;

import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;
import com.telsavex.utils.AbilityTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class NightpiercerWeapon extends BaseWeapon {

    static final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Holds one boss bar per player and ability, keyed as "<uuid>:<abilityName>", so a new bar for
     * the same pair can replace the old one.
     */
    final Map<String, BossBar> cooldownBars = new HashMap<String, BossBar>();

    /**
     * Cooldown lengths are in seconds and come from config. Callers multiply by 1000L for the
     * millisecond cooldown manager, so the product is a long.
     */
    private int getTransformCooldown() {
        return plugin.getConfig().getInt("abilities.nightpiercer.transform_cooldown", 60);
    }

    private int getBiteCooldown() {
        return plugin.getConfig().getInt("abilities.nightpiercer.bite_cooldown", 30);
    }

    // Track invisible players for cleanup
    private final Set<UUID> invisiblePlayers = new HashSet<UUID>();

    // Track crimson bite activation
    final Map<UUID, Long> crimsonBiteCharged = new HashMap<UUID, Long>();

    /**
     * Both names are prefixes of the modifier keys, and the victim's or attacker's UUID is
     * appended. removeModifierByName matches them by substring, and neither name contains the
     * other, so one kind can be removed without touching the other.
     */
    private static final String CRIMSON_BITE_VICTIM_MODIFIER = "crimson_bite_victim";
    private static final String CRIMSON_BITE_ATTACKER_MODIFIER = "crimson_bite_attacker";

    /**
     * The timeout is in seconds. It is used as milliseconds in the time comparisons and as ticks
     * (×20) in the particle task.
     */
    int getBiteChargeTimeout() {
        return plugin.getConfig().getInt("abilities.nightpiercer.bite_charge_timeout", 5);
    }

    private double getCrimsonBiteDamage() {
        return plugin.getConfig().getDouble("abilities.nightpiercer.crimson_bite_damage", 4.0);
    }

    private double getHealthSteal() {
        return plugin.getConfig().getDouble("abilities.nightpiercer.health_steal", 4.0);
    }

    /**
     * This is a potion amplifier, so the default 0 means Regeneration I.
     */
    int getPassiveRegenLevel() {
        return plugin.getConfig().getInt("abilities.nightpiercer.passive_regen_level", 0);
    }

    public NightpiercerWeapon(TelsaVex plugin) {
        super(plugin);
        // The passive timer starts once per instance, so building more than one instance would run
        // the regen check more than once.
        startPassiveEffects();
    }

    @Override
    public String getWeaponId() {
        return "nightpiercer";
    }

    @Override
    public String getWeaponName() {
        return "<gradient:#8B0000:#FF0000:#8B0000>Nightpiercer</gradient>";
    }

    @Override
    public Material getBaseMaterial() {
        return Material.NETHERITE_SWORD;
    }

    @Override
    public int getCustomModelData() {
        return 5;
    }

    @Override
    protected String getTooltipStyleKey() {
        return "nightpiercer/nightpiercer";
    }

    @Override
    public ItemStack createWeapon() {
        // These read the same config keys as getTransformCooldown and getBiteCooldown, so the
        // tooltip shows whatever values are configured when the item is built.
        int transformCooldown = plugin.getConfig().getInt("abilities.nightpiercer.transform_cooldown", 60);
        int biteCooldown = plugin.getConfig().getInt("abilities.nightpiercer.bite_cooldown", 30);
        List<String> tooltip = Arrays.asList(
                "<dark_gray><italic>Vampiri sunt praedatores noctis ultimi.",
                "",
                "<gold>Crimson Bite <yellow>(F) <dark_gray>- <white>⏱" + biteCooldown + "s",
                "<gray>Slash in bite form. Non-vampires lose",
                "<gray>2 hearts, you gain 2 hearts.",
                "",
                "<gold>Transformation <yellow>(Crouch-F) <dark_gray>- <white>⏱" + transformCooldown + "s",
                "<gray>Turn into a cloud of bats that flies",
                "<gray>in the direction you look.",
                "",
                "<gold>Passive",
                "<gray>Regen I during nighttime while holding."
        );

        return new ItemBuilder(getBaseMaterial())
                .withDisplayName(nameWithTooltip())
                .withLore(withTooltip(tooltip))
                .withCustomModelData(getCustomModelData())
                .withTooltipStyle(resolveTooltipStyle())
                .withEnchant(Enchantment.SHARPNESS, plugin.getConfig().getInt("enchants.nightpiercer.sharpness", 5))
                .withEnchant(Enchantment.LOOTING, plugin.getConfig().getInt("enchants.nightpiercer.looting", 5))
                .withEnchant(Enchantment.SWEEPING_EDGE, plugin.getConfig().getInt("enchants.nightpiercer.sweeping_edge", 3))
                .withEnchant(Enchantment.UNBREAKING, plugin.getConfig().getInt("enchants.nightpiercer.unbreaking", 10))
                .withEnchant(Enchantment.MENDING, plugin.getConfig().getInt("enchants.nightpiercer.mending", 1))
                .withGlint(true)
                .withRarity(ItemRarity.EPIC)
                .withStringData(WEAPON_KEY, getWeaponId())
                .build();
    }

    /**
     * The task runs every 20 ticks after a 20-tick delay. The night window is world time 13000 to
     * 23000, inclusive. Each run applies a 180-tick effect with no ambient flag or particles.
     * Because it is refreshed every second, regen keeps going while the sword is held at night and
     * fades out within about 9 seconds after.
     */
    private void startPassiveEffects() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (isHoldingThisWeapon(player)) {
                        long time = player.getWorld().getTime();
                        if (time >= 13000 && time <= 23000) {
                            player.addPotionEffect(new PotionEffect(
                                    PotionEffectType.REGENERATION,
                                    180,
                                    getPassiveRegenLevel(),
                                    false,
                                    false
                            ));
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * The bar counts down through a per-bar task that runs every 2 ticks, one tenth of a second at
     * 20 TPS, and subtracts 0.1 each run. So a 30-second cooldown takes about 300 updates. If
     * cooldownSeconds is zero or less, the first run ends the bar at once, and the division never
     * runs.
     */
    private void startCooldownBar(final Player player, final String abilityName,
                                  final int cooldownSeconds, BarColor color) {
        final String barKey = player.getUniqueId() + ":" + abilityName;

        // Any earlier bar under the same key is hidden first, so the player does not see two bars
        // for one ability.
        if (cooldownBars.containsKey(barKey)) {
            cooldownBars.get(barKey).removeAll();
        }

        final BossBar bar = Bukkit.createBossBar(
                ChatColor.DARK_RED + abilityName,
                color,
                BarStyle.SOLID
        );
        bar.addPlayer(player);
        cooldownBars.put(barKey, bar);

        new BukkitRunnable() {
            double remaining = cooldownSeconds;

            @Override
            public void run() {
                if (remaining <= 0) {
                    bar.removeAll();
                    cooldownBars.remove(barKey);
                    player.sendMessage(miniMessage.deserialize(
                            "<dark_red>[Nightpiercer] <green>" + abilityName + " is ready!"
                    ));
                    player.playSound(player.getLocation(), Sound.ENTITY_BAT_AMBIENT, 1f, 1f);
                    cancel();
                    return;
                }
                // Progress is only set while remaining is above zero, so it stays within (0, 1] as
                // the boss bar API requires.
                bar.setProgress(remaining / cooldownSeconds);
                remaining -= 0.1;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        // Returning before the weapon check leaves the event untouched, so a normal hand swap
        // still happens.
        if (skipDefaultActivation(player)) return;

        ItemStack main = player.getInventory().getItemInMainHand();
        if (main == null || !isThisWeapon(main)) return;

        // Cancelling stops the sword from moving to the off hand, so the F key works only as an
        // ability trigger while it is held.
        event.setCancelled(true);

        if (player.isSneaking()) {
            useTransformation(player);
        } else {
            useCrimsonBite(player);
        }
    }

    private void useTransformation(Player player) {
        if (plugin.getCooldownManager().isOnCooldown(player, "nightpiercer_transform")) {
            player.sendActionBar(miniMessage.deserialize(
                    "<red>Transformation on cooldown! <yellow>(" +
                            plugin.getCooldownManager().getRemainingCooldownFormatted(player, "nightpiercer_transform") +
                            " remaining)"
            ));
            return;
        }

        // The cooldown is set before any effect runs, so a second press during the dash is refused
        // by the check above.
        plugin.getCooldownManager().setCooldown(player, "nightpiercer_transform",
                getTransformCooldown() * 1000L);
        startCooldownBar(player, "Transformation", getTransformCooldown(), BarColor.RED);

        player.sendMessage(miniMessage.deserialize(
                "<dark_red>[Nightpiercer] <gray>Transformation!"
        ));
        player.playSound(player.getLocation(), Sound.ENTITY_BAT_LOOP, 1f, 1f);

        // Track ability use
        AbilityTracker.recordAbilityUse(player);

        // Hiding lasts a fixed 60 ticks, set in makePlayerInvisible. It does not follow the
        // bat_duration config that sets how long the dash lasts.
        makePlayerInvisible(player);

        batDash(player,
                plugin.getConfig().getInt("abilities.nightpiercer.bat_duration", 3),
                plugin.getConfig().getDouble("abilities.nightpiercer.bat_speed", 0.8));
    }

    /**
     * The dash is driven by a task that runs every tick for durationSeconds × 20 ticks. With the
     * default 3 seconds, that is 60 ticks. The bat has its AI off and is invulnerable and silent,
     * so it is only a visual that the task moves. It is removed when the count runs out or the
     * player goes offline.
     */
    private void batDash(final Player player, final int durationSeconds, final double speed) {
        final int ticks = durationSeconds * 20;
        final Bat bat = player.getWorld().spawn(
                player.getLocation().add(0, 2.5, 0), Bat.class);

        bat.setAI(false);
        bat.setInvulnerable(true);
        bat.setSilent(true);
        bat.setAwake(true);

        new BukkitRunnable() {
            int remaining = ticks;
            int tick = 0;

            @Override
            public void run() {
                if (remaining <= 0 || !player.isOnline()) {
                    bat.remove();
                    cancel();
                    return;
                }

                Vector direction = player.getLocation().getDirection();
                // multiply changes direction in place, which leaves it 2 blocks long. The bat is
                // placed 2 blocks ahead along the look direction and 1.5 blocks up.
                bat.teleport(player.getLocation().add(direction.multiply(2)).add(0, 1.5, 0));

                // Within each 10-tick cycle the bat is awake for 5 ticks and asleep for 5, which
                // makes its pose flicker. The takeoff sound plays once per cycle.
                if (tick % 10 < 5) {
                    bat.setAwake(true);
                } else {
                    bat.setAwake(false);
                }

                if (tick % 10 == 0) {
                    player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BAT_TAKEOFF, 1f, 1f);
                }

                // normalize is needed because multiply(2) above stretched the vector. The vertical
                // part is halved and then raised by 0.1. Looking level at speed 0.8 gives y = 0.1.
                // Looking 45° up gives about 0.566 × 0.5 + 0.1 ≈ 0.38.
                Vector velocity = direction.normalize().multiply(speed);
                velocity.setY(velocity.getY() * 0.5 + 0.1);
                player.setVelocity(velocity);

                // Both values are reset every tick, so the dash never builds up fall damage and
                // the player stays briefly immune to damage all the way through it.
                player.setFallDistance(0);
                player.setNoDamageTicks(5);

                player.getWorld().spawnParticle(Particle.DUST,
                        player.getLocation().subtract(0, 0.3, 0), 15,
                        0.4, 0.2, 0.4, 0.01,
                        new Particle.DustOptions(Color.BLACK, 1.5f));

                remaining--;
                tick++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * The UUID is recorded so that onPlayerQuit can show the player again if they leave while
     * hidden. Only players online right now are hidden, and the delayed task shows the player to
     * everyone online at that moment.
     */
    private void makePlayerInvisible(Player player) {
        invisiblePlayers.add(player.getUniqueId());

        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(player)) continue;
            other.hidePlayer(plugin, player);
        }

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            invisiblePlayers.remove(player.getUniqueId());
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other.equals(player)) continue;
                other.showPlayer(plugin, player);
            }
        }, 60L);
    }

    private void useCrimsonBite(Player player) {
        if (plugin.getCooldownManager().isOnCooldown(player, "nightpiercer_bite")) {
            player.sendActionBar(miniMessage.deserialize(
                    "<red>Crimson Bite on cooldown! <yellow>(" +
                            plugin.getCooldownManager().getRemainingCooldownFormatted(player, "nightpiercer_bite") +
                            " remaining)"
            ));
            return;
        }

        // A live charge blocks arming again. An expired timestamp that is still in the map is
        // overwritten below.
        if (crimsonBiteCharged.containsKey(player.getUniqueId())) {
            long chargeTime = crimsonBiteCharged.get(player.getUniqueId());
            if (System.currentTimeMillis() - chargeTime < getBiteChargeTimeout() * 1000L) {
                player.sendActionBar(miniMessage.deserialize("<red>Crimson Bite already charged! Hit an enemy!"));
                return;
            }
        }

        // Just charge up - no cooldown yet, cooldown starts on HIT
        crimsonBiteCharged.put(player.getUniqueId(), System.currentTimeMillis());

        player.sendMessage(miniMessage.deserialize(
                "<dark_red>[Nightpiercer] <gray>Crimson Bite charged! <red>Hit an enemy within 5 seconds!"
        ));
        player.playSound(player.getLocation(), Sound.ENTITY_BAT_AMBIENT, 1f, 1f);
        player.swingMainHand();

        // The task runs every tick and draws red dust just in front of the player's chest. It
        // stops when onDamage has used up the charge (the entry is gone) or when timeout × 20
        // ticks have passed. In the second case it also removes the entry and reports that the
        // bite expired.
        new BukkitRunnable() {
            int elapsed = 0;

            @Override
            public void run() {
                if (!crimsonBiteCharged.containsKey(player.getUniqueId()) || elapsed >= getBiteChargeTimeout() * 20) {
                    if (crimsonBiteCharged.containsKey(player.getUniqueId())) {
                        crimsonBiteCharged.remove(player.getUniqueId());
                        player.sendActionBar(miniMessage.deserialize("<gray>Crimson Bite expired."));
                    }
                    cancel();
                    return;
                }

                Location bitePos = player.getLocation()
                        .add(player.getLocation().getDirection().multiply(0.5))
                        .add(0, 1.0, 0);

                player.getWorld().spawnParticle(Particle.DUST, bitePos, 3,
                        0.15, 0.15, 0.15, 0,
                        new Particle.DustOptions(Color.RED, 1f));

                elapsed++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * This runs at MONITOR priority and skips cancelled events, so a bite fires only on a hit that
     * other handlers let through.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity victim)) return;

        if (!isHoldingThisWeapon(player)) return;

        if (victim instanceof Player victimPlayer) {
            // A trusted target returns before the charge is used, so the bite stays armed for
            // another target.
            if (plugin.getTrustManager().isTrusted(player, victimPlayer)) {
                return;
            }
        }

        if (!crimsonBiteCharged.containsKey(player.getUniqueId())) return;

        // The charge is removed before the expiry check. Even a stale hit clears it, and the
        // return below then skips every effect.
        long chargeTime = crimsonBiteCharged.remove(player.getUniqueId());

        if (System.currentTimeMillis() - chargeTime > getBiteChargeTimeout() * 1000L) return;

        // Cooldown starts on hit, not on charge
        plugin.getCooldownManager().setCooldown(player, "nightpiercer_bite",
                getBiteCooldown() * 1000L);
        startCooldownBar(player, "Crimson Bite", getBiteCooldown(), BarColor.RED);

        // Extra true damage is dealt on top of the normal hit, before the max-health changes
        // below.
        applyTrueDamage(victim, getCrimsonBiteDamage(), player);

        double stealAmount = getHealthSteal();

        // VICTIM LOSES HEARTS
        AttributeInstance victimMaxHealth = victim.getAttribute(Attribute.MAX_HEALTH);
        if (victimMaxHealth != null) {
            // Any earlier victim modifier is removed first, so repeated bites replace the loss
            // rather than stack it. The default 4.0 health is two hearts.
            removeModifierByName(victimMaxHealth, CRIMSON_BITE_VICTIM_MODIFIER);
            NamespacedKey victimKey = new NamespacedKey(plugin,
                    CRIMSON_BITE_VICTIM_MODIFIER + "_" + victim.getUniqueId());
            AttributeModifier modifier = new AttributeModifier(
                    victimKey,
                    -stealAmount,
                    AttributeModifier.Operation.ADD_NUMBER
            );
            victimMaxHealth.addModifier(modifier);

            // This clamps current health to the lowered maximum. For example, with a victim at 18
            // health and a maximum of 20, a steal of 4 lowers the maximum to 16 and sets health to
            // 16.
            if (victim.getHealth() > victimMaxHealth.getValue()) {
                victim.setHealth(Math.max(1, victimMaxHealth.getValue()));
            }
        }

        // ATTACKER GAINS HEARTS
        AttributeInstance attackerMaxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (attackerMaxHealth != null) {
            // The attacker's maximum goes up by the same amount, with the same replace-not-stack
            // rule, but current health is not raised. The extra room has to be healed into.
            removeModifierByName(attackerMaxHealth, CRIMSON_BITE_ATTACKER_MODIFIER);
            NamespacedKey attackerKey = new NamespacedKey(plugin,
                    CRIMSON_BITE_ATTACKER_MODIFIER + "_" + player.getUniqueId());
            AttributeModifier modifier = new AttributeModifier(
                    attackerKey,
                    stealAmount,
                    AttributeModifier.Operation.ADD_NUMBER
            );
            attackerMaxHealth.addModifier(modifier);
        }

        Location bitePos = victim.getLocation().add(0, 1.0, 0);
        victim.getWorld().playSound(bitePos, Sound.BLOCK_SWEET_BERRY_BUSH_BREAK, 1f, 1f);

        victim.getWorld().spawnParticle(Particle.BLOCK, bitePos, 50, 0.5, 0.8, 0.5, 0.1,
                Material.REDSTONE_BLOCK.createBlockData());
        victim.getWorld().spawnParticle(Particle.DUST, bitePos, 30,
                0.3, 0.5, 0.3, 0.1,
                new Particle.DustOptions(Color.RED, 2f));

        player.sendActionBar(miniMessage.deserialize("<dark_red>Crimson Bite! <red>+2 hearts stolen!"));
        if (victim instanceof Player victimPlayer) {
            victimPlayer.sendActionBar(miniMessage.deserialize("<dark_red>Your life force was stolen!"));
        }

        // REMOVER - 10 SECONDS (200 TICKS)
        final UUID attackerId = player.getUniqueId();
        // After 200 ticks both modifiers are removed by name, looked up again from live objects.
        // The victim's is removed only if it is still valid and alive, and the attacker's only if
        // the attacker is online. Other cases are left to the death, quit and join cleanup.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (victim.isValid() && !victim.isDead()) {
                    AttributeInstance maxHealth = victim.getAttribute(Attribute.MAX_HEALTH);
                    if (maxHealth != null) {
                        removeModifierByName(maxHealth, CRIMSON_BITE_VICTIM_MODIFIER);
                    }
                }
                Player attacker = Bukkit.getPlayer(attackerId);
                if (attacker != null && attacker.isOnline()) {
                    AttributeInstance attackerMax = attacker.getAttribute(Attribute.MAX_HEALTH);
                    if (attackerMax != null) {
                        removeModifierByName(attackerMax, CRIMSON_BITE_ATTACKER_MODIFIER);
                    }
                }
            }
        }.runTaskLater(plugin, 200L);
    }

    /**
     * The match is on the key's path text, using contains. So it catches the UUID-suffixed keys
     * added in onDamage, along with any other modifier whose key path contains the identifier.
     */
    void removeModifierByName(AttributeInstance instance, String identifier) {
        for (AttributeModifier mod : instance.getModifiers()) {
            if (mod.getKey().getKey().contains(identifier)) {
                instance.removeModifier(mod);
            }
        }
    }

    /**
     * The loop draws about 21 points as i goes from -1.2 to 1.2 in steps of 0.12. Each point is
     * the look direction turned i radians around the vertical axis, pushed 2 blocks out and raised
     * i × 1.2 blocks. Together they make a slanted arc.
     */
    private void spawnSlash(Player player) {
        Location start = player.getEyeLocation();
        Vector direction = start.getDirection().normalize();

        for (double i = -1.2; i <= 1.2; i += 0.12) {
            Vector offset = direction.clone().rotateAroundY(i).multiply(2);
            Location particleLoc = start.clone().add(offset).add(0, i * 1.2, 0);
            player.getWorld().spawnParticle(Particle.BLOCK, particleLoc, 10,
                    0.1, 0.1, 0.1, Material.REDSTONE_BLOCK.createBlockData());
        }
    }

    /**
     * First the entities in a cube of half-size range are collected. Then players are kept only if
     * they lie within a cone, where the dot product of at least 0.7 means about 45° off the look
     * direction. They must also be no farther than range from the eye location, measured to their
     * feet.
     */
    private List<Player> getPlayersInFront(Player attacker, double range) {
        List<Player> hits = new ArrayList<Player>();
        Location start = attacker.getEyeLocation();
        Vector dir = start.getDirection().normalize();

        for (Entity entity : attacker.getWorld().getNearbyEntities(start, range, range, range)) {
            if (!(entity instanceof Player target)) continue;
            if (target.equals(attacker)) continue;

            Vector toTarget = target.getLocation().toVector().subtract(start.toVector());
            if (toTarget.clone().normalize().dot(dir) < 0.7) continue;
            if (toTarget.length() > range) continue;

            hits.add(target);
        }

        return hits;
    }

    /**
     * Both modifier kinds are removed, because one entity may have been victim and attacker.
     * Health is then clamped to the restored maximum, so it never sits above it.
     */
    private void clearCrimsonBiteModifiers(LivingEntity entity) {
        AttributeInstance maxHealth = entity.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth != null) {
            removeModifierByName(maxHealth, CRIMSON_BITE_VICTIM_MODIFIER);
            removeModifierByName(maxHealth, CRIMSON_BITE_ATTACKER_MODIFIER);

            if (entity.getHealth() > maxHealth.getValue()) {
                entity.setHealth(maxHealth.getValue());
            }
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        
        // Mark if killed by nightpiercer (but not in test world)
        if (killer != null && isHoldingThisWeapon(killer)) {
            // If no test-world manager is present, the kill is tagged anyway. Only a victim known
            // to be in the test world is left untagged.
            if (plugin.getTestWorldManager() == null || !plugin.getTestWorldManager().isInTestWorld(victim)) {
                markKilledByNightpiercer(victim);
            }
        }
        
        // Cleanup runs on every player death, whoever the killer was.
        clearCrimsonBiteModifiers(victim);
        crimsonBiteCharged.remove(victim.getUniqueId());
        invisiblePlayers.remove(victim.getUniqueId());
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // This clears modifiers still stored on the player from an earlier session. That covers
        // cases where the 200-tick remover never got to run.
        clearCrimsonBiteModifiers(event.getPlayer());
    }
    
    // Tag management for Nightpiercer kills
    private static final String KILLED_BY_NIGHTPIERCER_TAG = "killed_by_nightpiercer";
    
    /**
     * A scoreboard tag stays on the player entity until clearKilledByNightpiercer removes it. The
     * tag can be read by static calls with no weapon instance.
     */
    public static void markKilledByNightpiercer(Player player) {
        player.addScoreboardTag(KILLED_BY_NIGHTPIERCER_TAG);
    }
    
    public static boolean wasKilledByNightpiercer(Player player) {
        return player.getScoreboardTags().contains(KILLED_BY_NIGHTPIERCER_TAG);
    }
    
    public static void clearKilledByNightpiercer(Player player) {
        player.removeScoreboardTag(KILLED_BY_NIGHTPIERCER_TAG);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        clearCrimsonBiteModifiers(player);
        crimsonBiteCharged.remove(player.getUniqueId());

        // remove returns true only if the player was hidden. In that case they are shown to
        // everyone again before leaving.
        if (invisiblePlayers.remove(player.getUniqueId())) {
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other.equals(player)) continue;
                other.showPlayer(plugin, player);
            }
        }
    }

    @Override
    protected boolean isThisWeapon(ItemStack item) {
        // Null and air are refused before the tag lookup. The match rests only on the stored
        // weapon-id string, not on material or model data.
        if (item == null || item.getType() == Material.AIR) return false;
        return ItemBuilder.hasStringData(item, WEAPON_KEY, getWeaponId());
    }
}
