/*
 * Builds and runs a sword with two movement abilities: swapping hands while holding it launches
 * the player forward, and crouching charges a radial knockback burst that fires when the player
 * stands up. The sneak handler starts a repeating charge task that stores the crouch start time in
 * chargeStartTime, and the stand-up handler reads and removes that time to scale the burst's
 * power, range, damage and cooldown. Both abilities set a cooldown through the plugin's cooldown
 * manager and show a draining boss bar tracked in cooldownBars. Every tuning value is read from
 * the plugin config on each use, so config edits apply to the next activation.
 */
package com.telsavex.weapons;

import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;
import com.telsavex.utils.AbilityTracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class WindweaverWeapon extends BaseWeapon {

    static final MiniMessage mm = MiniMessage.miniMessage();

    /**
     * Active cooldown bars, keyed by the player's UUID plus ":" plus the ability name, so each
     * player has at most one bar per ability.
     */
    final Map<String, BossBar> cooldownBars = new HashMap<>();
    /**
     * Wall-clock millisecond time at which each player began charging the gust; a present entry
     * means a charge is in progress.
     */
    final Map<UUID, Long> chargeStartTime = new HashMap<>();

    private int getLeapCooldown() {
        return plugin.getConfig().getInt("abilities.windweaver.leap_cooldown", 15);
    }

    private int getGustCooldownMin() {
        return plugin.getConfig().getInt("abilities.windweaver.gust_cooldown_min", 15);
    }

    private int getGustCooldownMax() {
        return plugin.getConfig().getInt("abilities.windweaver.gust_cooldown_max", 30);
    }

    /**
     * Full charge is measured in ticks but compared against milliseconds, at 50 ms per tick; the
     * default 100 ticks is 5000 ms.
     */
    int getMaxChargeTicks() {
        return plugin.getConfig().getInt("abilities.windweaver.max_charge_ticks", 100);
    }

    private double getLeapMinY() {
        return plugin.getConfig().getDouble("abilities.windweaver.leap_min_y", 0.3);
    }

    /**
     * Converts the configured seconds to ticks at 20 per second, so the default 5 becomes 100
     * ticks.
     */
    private int getLeapSpeedDuration() {
        return plugin.getConfig().getInt("abilities.windweaver.leap_speed_duration", 5) * 20;
    }

    private double getGustYKnockbackBase() {
        return plugin.getConfig().getDouble("abilities.windweaver.gust_y_knockback_base", 0.7);
    }

    private double getGustYKnockbackBonus() {
        return plugin.getConfig().getDouble("abilities.windweaver.gust_y_knockback_bonus", 0.8);
    }

    public WindweaverWeapon(TelsaVex plugin) {
        super(plugin);
    }

    @Override
    public String getWeaponId() {
        return "windweaver";
    }

    @Override
    public String getWeaponName() {
        return "<gradient:#87CEEB:#C0C0C0:#87CEEB>Windweaver</gradient>";
    }

    @Override
    public Material getBaseMaterial() {
        return Material.NETHERITE_SWORD;
    }

    @Override
    public int getCustomModelData() {
        return 12;
    }

    @Override protected String getTooltipStyleKey() { return "windweaver/windweaver"; }

    /**
     * Reads the cooldown settings once so the lore shows the current config values.
     */
    @Override
    public ItemStack createWeapon() {
        int leapCd = getLeapCooldown();
        int gustMin = getGustCooldownMin();
        int gustMax = getGustCooldownMax();

        List<String> lore = Arrays.asList(
                "<gold>WIND LEAP <yellow>[Offhand] <dark_gray>- <white>\u23f1" + leapCd + "s",
                "<gray>Dash in the direction you're looking.",
                "<gray>Gain Speed IV for 5 seconds.",
                "",
                "<gold>WINDWEAVER GUST <yellow>[Shift + Offhand] <dark_gray>- <white>\u23f1" + gustMin + "-" + gustMax + "s",
                "<gray>Hold crouch to charge a powerful",
                "<gray>knockback burst. The longer you stay",
                "<gray>crouched, the more powerful it gets."
        );

        return new ItemBuilder(getBaseMaterial())
                .withDisplayName(nameWithTooltip())
                .withLore(withTooltip(lore))
                .withCustomModelData(getCustomModelData())
                .withTooltipStyle(resolveTooltipStyle())
                .withRarity(ItemRarity.RARE)
                .withEnchant(Enchantment.SHARPNESS, plugin.getConfig().getInt("enchants.windweaver.sharpness", 5))
                .withEnchant(Enchantment.LOOTING, plugin.getConfig().getInt("enchants.windweaver.looting", 5))
                .withEnchant(Enchantment.SWEEPING_EDGE, plugin.getConfig().getInt("enchants.windweaver.sweeping_edge", 3))
                .withEnchant(Enchantment.UNBREAKING, plugin.getConfig().getInt("enchants.windweaver.unbreaking", 10))
                .withEnchant(Enchantment.MENDING, plugin.getConfig().getInt("enchants.windweaver.mending", 1))
                .withGlint(true)
                .withStringData(WEAPON_KEY, getWeaponId())
                .build();
    }

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (skipDefaultActivation(player)) return;
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (mainHand == null || !isThisWeapon(mainHand)) return;

        // Cancelling the event keeps the sword in the main hand instead of moving it to the
        // offhand.
        event.setCancelled(true);
        useWindLeap(player);
    }

    private void useWindLeap(Player player) {
        String cooldownKey = "windweaver_leap";
        if (plugin.getCooldownManager().isOnCooldown(player, cooldownKey)) {
            player.sendActionBar(mm.deserialize("<red>Wind Leap on cooldown! <yellow>(" +
                    plugin.getCooldownManager().getRemainingCooldownFormatted(player, cooldownKey) + " remaining)"));
            return;
        }

        // The cooldown manager takes milliseconds, so the configured seconds are multiplied by
        // 1000.
        plugin.getCooldownManager().setCooldown(player, cooldownKey, getLeapCooldown() * 1000L);
        startCooldownBar(player, getLeapCooldown(), "Wind Leap", BarColor.GREEN);
        player.sendActionBar(mm.deserialize("<green>Wind Leap!"));
        AbilityTracker.recordLeap(player);

        player.playSound(player.getLocation(), Sound.ENTITY_BREEZE_JUMP, 1.0f, 1.0f);
        player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 30, 0.5, 0.5, 0.5, 0.1);
        player.getWorld().spawnParticle(Particle.SWEEP_ATTACK, player.getLocation().add(0, 1, 0), 5, 0.3, 0.3, 0.3, 0);

        double leapVel = plugin.getConfig().getDouble("abilities.windweaver.leap_velocity", 1.4);
        // Normalising before scaling makes the horizontal speed depend only on the configured
        // velocity, not on the look vector's length.
        Vector leapVector = player.getLocation().getDirection().normalize().multiply(leapVel);
        // Ensure a minimum upward velocity
        leapVector.setY(Math.max(leapVector.getY(), getLeapMinY()));
        player.setVelocity(leapVector);

        // Amplifier 3 is Speed level IV; particles and the icon are hidden.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, getLeapSpeedDuration(), 3, false, false));
    }

    @EventHandler
    public void onToggleSneak(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();
        if (skipDefaultActivation(player)) return;
        // Standing up while no longer holding the sword drops any pending charge, so switching
        // items mid-charge cannot fire a gust later.
        if (!event.isSneaking() && !isHoldingThisWeapon(player)) chargeStartTime.remove(player.getUniqueId());
        if (!isHoldingThisWeapon(player)) return;

        if (event.isSneaking()) {
            startCharging(player);
        } else {
            releaseGust(player);
        }
    }

    /**
     * Records the start time and starts a display task that runs every 2 ticks until the charge
     * ends; the gust itself is fired by releaseGust, not by this task.
     */
    private void startCharging(Player player) {
        String cooldownKey = "windweaver_gust";
        if (plugin.getCooldownManager().isOnCooldown(player, cooldownKey)) {
            player.sendActionBar(mm.deserialize("<red>Windweaver Gust on cooldown! <yellow>(" +
                    plugin.getCooldownManager().getRemainingCooldownFormatted(player, cooldownKey) + " remaining)"));
            return;
        }

        chargeStartTime.put(player.getUniqueId(), System.currentTimeMillis());

        new BukkitRunnable() {
            int ticks = 0;
            // Captured so the task can tell whether the stored charge is still its own or was
            // replaced by a newer crouch or removed on release.
            final Long start = chargeStartTime.get(player.getUniqueId());

            @Override
            public void run() {
                // A missing entry makes equals return false, so the task also stops once
                // releaseGust has removed the start time.
                if (!start.equals(chargeStartTime.get(player.getUniqueId())) || !player.isSneaking() || !player.isOnline()) {
                    // The two-argument remove only deletes the entry if it still holds this task's
                    // start time, so a newer charge is left intact.
                    chargeStartTime.remove(player.getUniqueId(), start);
                    cancel();
                    return;
                }

                long elapsed = System.currentTimeMillis() - chargeStartTime.get(player.getUniqueId());
                // The fraction is capped at 1.0; with the default 5000 ms full charge, 2500 ms
                // elapsed gives 0.5 and shows "Charging Gust... 50%".
                double chargePercent = Math.min(1.0, (double) elapsed / (getMaxChargeTicks() * 50.0));

                String status = chargePercent >= 1.0 ? "FULLY CHARGED!" : "Charging Gust... " + (int)(chargePercent * 100) + "%";
                player.sendActionBar(mm.deserialize("<green>" + status));

                if (isHoldingThisWeapon(player)) {
                    // Fibonacci sphere particle indicator around the player
                    Location center = player.getLocation().add(0, 1, 0);
                    // The sphere grows from 0.5 blocks at no charge to 3.5 blocks at full charge.
                    double radius = 0.5 + (chargePercent * 3.0);
                    int points = 12;
                    for (int i = 0; i < points; i++) {
                        // Spreads the 12 points evenly over the sphere: phi steps the height from
                        // top to bottom, and theta advances by the golden angle for each point so
                        // they do not line up.
                        double phi = Math.acos(1 - 2.0 * i / points);
                        double theta = Math.PI * (1 + Math.sqrt(5)) * i;
                        double ox = radius * Math.sin(phi) * Math.cos(theta);
                        double oy = radius * Math.cos(phi);
                        double oz = radius * Math.sin(phi) * Math.sin(theta);
                        player.getWorld().spawnParticle(Particle.TRIAL_OMEN,
                                center.clone().add(ox, oy, oz), 1, 0, 0, 0, 0);
                    }
                    player.getWorld().spawnParticle(Particle.CLOUD, center, 2, 0.2, 0.2, 0.2, 0.01);

                    // Charging sounds (roughly every 500ms)
                    if (elapsed % 500 < 100) {
                        player.playSound(player.getLocation(), Sound.ENTITY_BREEZE_INHALE, 0.5f, 1.0f + (float) chargePercent);
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void releaseGust(Player player) {
        if (!chargeStartTime.containsKey(player.getUniqueId())) return;

        // The start time is removed before the short-charge check, so releasing too early cancels
        // the charge without setting any cooldown.
        long elapsed = System.currentTimeMillis() - chargeStartTime.get(player.getUniqueId());
        chargeStartTime.remove(player.getUniqueId());

        double chargePercent = Math.min(1.0, (double) elapsed / (getMaxChargeTicks() * 50.0));
        if (elapsed < 200) {
            player.sendActionBar(mm.deserialize("<red>Charge longer for Windweaver Gust!"));
            return;
        }

        double knockback = plugin.getConfig().getDouble("abilities.windweaver.gust_knockback_base", 2.0)
                + (chargePercent * plugin.getConfig().getDouble("abilities.windweaver.gust_knockback_bonus", 4.0));
        // Cooldown scales linearly between min and max and is truncated to whole seconds; at 50%
        // charge with the defaults it is 15 + (int)7.5 = 22 seconds.
        int cooldown = getGustCooldownMin() + (int)(chargePercent * (getGustCooldownMax() - getGustCooldownMin()));

        plugin.getCooldownManager().setCooldown(player, "windweaver_gust", cooldown * 1000L);
        startCooldownBar(player, cooldown, "Windweaver Gust", BarColor.GREEN);

        player.sendActionBar(mm.deserialize("<green>Windweaver Gust! <gray>(Power: " +
                String.format("%.0f", chargePercent * 100) + "%)"));

        player.playSound(player.getLocation(), Sound.ENTITY_BREEZE_SHOOT, 1.0f, 0.8f);
        player.playSound(player.getLocation(), Sound.ENTITY_WIND_CHARGE_WIND_BURST, 1.0f, 1.0f);

        // With the default base and bonus of 4, a 50% charge reaches 6 blocks; the same value is
        // the half-size of the search box on each axis.
        double range = plugin.getConfig().getInt("abilities.windweaver.gust_radius_base", 4)
                + (chargePercent * plugin.getConfig().getInt("abilities.windweaver.gust_radius_bonus", 4));
        Location center = player.getLocation();

        for (Entity entity : player.getWorld().getNearbyEntities(center, range, range, range)) {
            if (!(entity instanceof LivingEntity target) || entity.equals(player)) continue;

            Vector direction = target.getLocation().toVector().subtract(center.toVector());
            direction.normalize();
            Vector velocity = direction.multiply(knockback);
            // The horizontal push scales from 2 to 6 by default, and the upward push is set
            // separately from 0.7 to 1.5, replacing the Y part of the outward direction.
            velocity.setY(getGustYKnockbackBase() + (chargePercent * getGustYKnockbackBonus()));

            // Knockback is applied to every living entity in range, while the damage below is
            // skipped for players the immunity manager marks as not vulnerable.
            target.setVelocity(velocity);

            if (target instanceof Player targetPlayer) {
                if (plugin.getAbilityImmunityManager().isVulnerable(targetPlayer)) {
                    // Damage scales with charge up to the configured maximum, for example 3.0 at
                    // 50% charge with the default 6.0.
                    applyTrueDamage(targetPlayer, chargePercent * plugin.getConfig().getDouble("abilities.windweaver.gust_max_damage", 6.0));
                }
            } else {
                applyTrueDamage(target, chargePercent * plugin.getConfig().getDouble("abilities.windweaver.gust_max_damage", 6.0));
            }
        }

        // Location.add changes center itself, so the explosion and the ring below are placed one
        // block above the player's feet.
        player.getWorld().spawnParticle(Particle.EXPLOSION, center.add(0, 1, 0), 5, 0.5, 0.5, 0.5, 0);
        // Draws 24 spokes, one every 15 degrees, with a cloud particle at each whole block out to
        // the gust range.
        for (double angle = 0; angle < 360; angle += 15) {
            double rad = Math.toRadians(angle);
            for (double i = 1; i <= range; i += 1.0) {
                Location particleLoc = center.clone().add(Math.cos(rad) * i, 0.5, Math.sin(rad) * i);
                player.getWorld().spawnParticle(Particle.CLOUD, particleLoc, 1, 0, 0, 0, 0.05);
            }
        }
    }

    /**
     * Replaces any existing bar for the same player and ability, then drains the new bar from full
     * to empty over the given number of seconds.
     */
    private void startCooldownBar(Player player, int seconds, String abilityName, BarColor color) {
        String key = player.getUniqueId() + ":" + abilityName;

        if (cooldownBars.containsKey(key)) {
            // Removes the old bar from its viewers so two bars for the same ability are never
            // shown at once.
            cooldownBars.get(key).removeAll();
        }

        BossBar bar = Bukkit.createBossBar(ChatColor.GREEN + abilityName, color, BarStyle.SOLID);
        bar.addPlayer(player);
        cooldownBars.put(key, bar);

        new BukkitRunnable() {
            double remaining = seconds;

            @Override
            public void run() {
                if (remaining <= 0) {
                    bar.removeAll();
                    cooldownBars.remove(key);
                    cancel();
                    return;
                }
                bar.setProgress(remaining / seconds);
                // The task runs every 2 ticks, which is 0.1 seconds at 20 ticks per second, so the
                // bar drains in real time; a seconds value of 0 removes the bar on the first run.
                remaining -= 0.1;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    @Override
    protected boolean isThisWeapon(ItemStack item) {
        // Empty slots and null items are rejected before the stored weapon id is compared.
        if (item == null || item.getType() == Material.AIR) return false;
        return ItemBuilder.hasStringData(item, WEAPON_KEY, getWeaponId());
    }
}
