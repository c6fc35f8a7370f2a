/*
 * Turns a netherite sword into a weapon with two swap-hands abilities and a cosmetic slash arc on
 * each melee hit. onSwapHands cancels the swap and sends the caster to useShadeSoul (when
 * sneaking) or useCycloneSlash; both check and set a cooldown, show a countdown boss bar through
 * startCooldownBar, and drive their effects with repeating Bukkit tasks. Shade Soul charges for 30
 * ticks, then performShadeSoulDash launches a snowball carrying an item display that damages the
 * first eligible entity it reaches. Per-player state lives in UUID-keyed maps and sets, and onQuit
 * clears them. Most tunables are read from the plugin config on every use.
 */
package com.telsavex.weapons;

import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;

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
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class PureBladeWeapon extends BaseWeapon {

    /**
     * One shared MiniMessage parser turns the tag strings used in action bars and chat messages
     * into components.
     */
    static final MiniMessage mm = MiniMessage.miniMessage();

    // Default config values
    private static final int DEFAULT_SHADE_SOUL_COOLDOWN = 30;
    /**
     * Cooldown defaults are in seconds and are multiplied by 1000 where the cooldown manager is
     * called; the damage default is in health points.
     */
    private static final int DEFAULT_CYCLONE_SLASH_COOLDOWN = 60;
    private static final double DEFAULT_CYCLONE_SLASH_DAMAGE = 1.8;

    // Config getters
    private int getShadeSoulCooldown() {
        // Each getter reads the config again on every call, so new values apply from the next use
        // onward. The second argument is the fallback when the key is missing.
        return plugin.getConfig().getInt("abilities.pureblade.shade_soul_cooldown", DEFAULT_SHADE_SOUL_COOLDOWN);
    }
    private int getCycloneSlashCooldown() {
        return plugin.getConfig().getInt("abilities.pureblade.cyclone_cooldown", DEFAULT_CYCLONE_SLASH_COOLDOWN);
    }
    int getSoulSlowDuration() {
        // Duration in ticks, so the default 100 is 5 seconds of slowness on a Shade Soul hit.
        return plugin.getConfig().getInt("abilities.pureblade.soul_slow_duration", 100);
    }
    private int getCycloneSpeedLevel() {
        // This is a potion amplifier, which counts from zero: the default 9 gives Speed level 10.
        return plugin.getConfig().getInt("abilities.pureblade.cyclone_speed_level", 9);
    }
    int getCycloneDuration() {
        // Length of the cyclone task in ticks; at one run per tick, the default 30 is 1.5 seconds.
        return plugin.getConfig().getInt("abilities.pureblade.cyclone_duration", 30);
    }
    int getCycloneRadius() {
        // Used both as the horizontal half-width of the cyclone's hit box and as the radius of its
        // particle circle.
        return plugin.getConfig().getInt("abilities.pureblade.cyclone_radius", 3);
    }
    double getCycloneSlashDamage() {
        return plugin.getConfig().getDouble("abilities.pureblade.cyclone_damage", DEFAULT_CYCLONE_SLASH_DAMAGE);
    }
    private double getShadeSoulVelocity() {
        return plugin.getConfig().getDouble("abilities.pureblade.shade_soul_velocity", 2.5);
    }
    int getShadeSoulMaxTicks() {
        return plugin.getConfig().getInt("abilities.pureblade.shade_soul_max_ticks", 60);
    }
    double getShadeSoulHitRadius() {
        return plugin.getConfig().getDouble("abilities.pureblade.shade_soul_hit_radius", 3.0);
    }
    int getShadeSoulSlownessLevel() {
        return plugin.getConfig().getInt("abilities.pureblade.shade_soul_slowness_level", 1);
    }
    int getCycloneHitInterval() {
        // Used as a modulus on the tick counter (every 6 ticks by default), so it must be positive
        // or the modulo throws.
        return plugin.getConfig().getInt("abilities.pureblade.cyclone_hit_interval", 6);
    }
    int getCycloneCobwebRadius() {
        return plugin.getConfig().getInt("abilities.pureblade.cyclone_cobweb_radius", 3);
    }
    /**
     * Keyed by "<player uuid>:<ability name>", which lets onQuit drop all of a player's bars by
     * prefix and lets a recast of the same ability replace its bar.
     */
    final Map<String, BossBar> cooldownBars = new HashMap<>();

    /**
     * Per-player slash pattern index, kept in 0..3 by incrementHitPattern.
     */
    private final Map<UUID, Integer> hitCounter = new HashMap<>();
    /**
     * Time in milliseconds of each player's last weapon hit, which getHitPattern uses to reset the
     * pattern after a pause.
     */
    private final Map<UUID, Long> lastHitTime = new HashMap<>();
    /**
     * Holds players inside the 30-tick Shade Soul charge, so a second cast cannot start until the
     * launch task removes them.
     */
    final Set<UUID> chargingShadeSoul = new HashSet<>();
    /**
     * Maps a caster to the hit set of the cyclone they are running; the entry is added when the
     * cast starts and removed when its task ends or the player quits.
     */
    final Map<UUID, Set<UUID>> cyclonePlayerHits = new HashMap<>();

    public PureBladeWeapon(TelsaVex plugin) {
        super(plugin);
    }

    @Override public String getWeaponId() { return "pureblade"; }
    @Override public String getWeaponName() { return "<gradient:#708090:#C0C0C0:#708090>Pure Blade</gradient>"; }
    @Override public Material getBaseMaterial() { return Material.NETHERITE_SWORD; }
    @Override public int getCustomModelData() { return 7; }

    @Override
    protected String getTooltipStyleKey() {
        return "pure_blade/pure_blade";
    }

    @Override
    public ItemStack createWeapon() {
        // Cooldowns are read here only to print them in the lore, so items that already exist keep
        // the numbers from when they were made.
        int shadeCd = plugin.getConfig().getInt("abilities.pureblade.shade_soul_cooldown", DEFAULT_SHADE_SOUL_COOLDOWN);
        int cycloneCd = plugin.getConfig().getInt("abilities.pureblade.cyclone_cooldown", DEFAULT_CYCLONE_SLASH_COOLDOWN);

        List<String> tooltip = Arrays.asList(
                "<gray>Crafted in the outskirts of the City of Tears,",
                "<gray>this weapon grants the wielder the power of the void",
                "<gray>and unmatched swordsmanship.",
                "",
                "<gold>SHADE SOUL <yellow>[Offhand + Crouch] <dark_gray>- <white>⏱" + shadeCd + "s",
                "<gray>Conjure a shadow that will fly forward and destroy foes",
                "<gray>in its path. Pierces through enemies and walls.",
                "<gray>Enemies hit will receive Glowing & Slowness II for 5s.",
                "",
                "<gold>CYCLONE SLASH <yellow>[Offhand] <dark_gray>- <white>⏱" + cycloneCd + "s",
                "<gray>Unleash a spinning attack that damages enemies",
                "<gray>from all sides, cutting webs & granting you",
                "<gray>immense speed for a brief moment."
        );
        // The WEAPON_KEY string data written here is what isThisWeapon checks later, so the
        // display name and lore do not decide whether an item counts as this weapon.
        return new ItemBuilder(getBaseMaterial())
                .withDisplayName(nameWithTooltip())
                .withLore(withTooltip(tooltip))
                .withCustomModelData(getCustomModelData())
                .withTooltipStyle(resolveTooltipStyle())
                .withEnchant(Enchantment.SHARPNESS, plugin.getConfig().getInt("enchants.pureblade.sharpness", 5))
                .withEnchant(Enchantment.LOOTING,   plugin.getConfig().getInt("enchants.pureblade.looting", 5))
                .withEnchant(Enchantment.SWEEPING_EDGE, plugin.getConfig().getInt("enchants.pureblade.sweeping_edge", 3))
                .withEnchant(Enchantment.UNBREAKING, plugin.getConfig().getInt("enchants.pureblade.unbreaking", 10))
                .withEnchant(Enchantment.MENDING, plugin.getConfig().getInt("enchants.pureblade.mending", 1))
                .withUnbreakable(true)
                .withRarity(ItemRarity.RARE)
                .withStringData(WEAPON_KEY, getWeaponId())
                .build();
    }

    private ItemStack createCycloneSlashItem() {
        ItemStack item = new ItemStack(Material.CLAY_BALL);
        ItemMeta meta = item.getItemMeta();
        // A clay ball given model data 7 through setItemCmd; it is only used as the visual of the
        // cyclone ring display.
        setItemCmd(meta, 7);
        item.setItemMeta(meta);
        return item;
    }

    // ── Swap hands → Abilities ────────────────────────────────────────────────
    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent e) {
        Player player = e.getPlayer();
        // skipDefaultActivation can stop activation before any other check, and nothing is
        // cancelled in that case.
        if (this.skipDefaultActivation(player)) return;
        ItemStack mainItem = player.getInventory().getItemInMainHand();
        if (mainItem == null || !isThisWeapon(mainItem)) return;

        // Cancelling keeps the sword in the main hand; without it the key press would also move
        // the sword to the offhand.
        e.setCancelled(true);

        // Sneaking decides the ability: crouch plus swap casts Shade Soul, a plain swap casts
        // Cyclone Slash.
        if (player.isSneaking()) {
            useShadeSoul(player);
        } else {
            useCycloneSlash(player);
        }
    }

    // ── Shade Soul ────────────────────────────────────────────────────────────
    private void useShadeSoul(Player player) {
        String cdKey = "pureblade_shadesoul";
        // Returns with no message while a charge is running. This also matters when the configured
        // cooldown is shorter than the 1.5-second charge.
        if (chargingShadeSoul.contains(player.getUniqueId())) return;
        if (plugin.getCooldownManager().isOnCooldown(player, cdKey)) {
            player.sendActionBar(mm.deserialize("<red>Shade Soul on cooldown! <yellow>(" +
                    plugin.getCooldownManager().getRemainingCooldownFormatted(player, cdKey) + " remaining)"));
            return;
        }

        // Find target: player the caster is looking at within 30 blocks
        Player target = null;
        // Scans a 30-block box around the caster. The candidate must be another player, must not
        // be reported trusted by the trust manager, and must be in line of sight.
        for (Entity e : player.getNearbyEntities(30, 30, 30)) {
            if (!(e instanceof Player p)) continue;
            if (p.equals(player)) continue;

            // Skip trusted players
            if (plugin.getTrustManager().isTrusted(player, p)) continue;

            if (!player.hasLineOfSight(p)) continue; // check if player can see them

            Vector toPlayer = p.getLocation().add(0, 1, 0).toVector()
                    .subtract(player.getEyeLocation().toVector()).normalize();
            // Dot product of two unit vectors: the aim vector goes from the caster's eyes to one
            // block above the candidate's feet. A value above 0.90 means the candidate lies within
            // about 25.8 degrees of where the caster is looking.
            double dot = toPlayer.dot(player.getEyeLocation().getDirection().normalize());
            // The first candidate to pass wins, in the order getNearbyEntities returns them, which
            // is not necessarily the closest player.
            if (dot > 0.90) {
                target = p;
                break;
            }
        }

        if (target == null) {
            player.sendActionBar(mm.deserialize("<red>No player target in sight!"));
            return;
        }

        // The cooldown starts here, before the charge, so a failed launch because the caster went
        // offline still uses it up. With no target found earlier, no cooldown is spent.
        plugin.getCooldownManager().setCooldown(player, cdKey, getShadeSoulCooldown() * 1000L);
        startCooldownBar(player, "Shade Soul", getShadeSoulCooldown(), BarColor.PURPLE);

        chargingShadeSoul.add(player.getUniqueId());

        final Player dashTarget = target;
        player.getWorld().playSound(player, Sound.ENTITY_WARDEN_SONIC_CHARGE, 1f, 1.5f);
        player.swingMainHand(); // Single animation overlapping the charge

        // 30 ticks of Slowness I, the same length as the charge delay below, slows the caster for
        // as long as the charge lasts.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 0, false, false));

        // Staged charge displays while charging
        List<ItemDisplay> stages = new ArrayList<>();
        java.util.Random rng = new java.util.Random();
        
        boolean[] isCharging = {true}; // cleared once the projectile launches

        // The spawner gets the same isCharging array and stages list, so the flag cleared by the
        // launch task and the list cleared on impact are what it sees. A one-element array is used
        // so the anonymous task below can change a value captured by this method.
        PureBladeShardSpawner spawnStage = new PureBladeShardSpawner(this, isCharging, player, rng, stages);

        // Schedule 9 stages, 3 ticks apart
        for (int i = 0; i < 9; i++) {
            // Delays are 0, 3, 6 … 24 ticks, so all nine runs fall before the launch at tick 30.
            Bukkit.getScheduler().runTaskLater(plugin, spawnStage, i * 3);
        }

        // Runs once after 30 ticks. It ends the charge and then either launches toward the target
        // picked at cast time, or, if the caster left, removes any valid charge displays under the
        // same lock the impact cleanup uses.
        new BukkitRunnable() {
            @Override public void run() {
                isCharging[0] = false;
                chargingShadeSoul.remove(player.getUniqueId());
                
                if (player.isOnline()) {
                    performShadeSoulDash(player, stages, dashTarget);
                } else {
                    synchronized (stages) {
                        stages.forEach(d -> { if (d.isValid()) d.remove(); });
                    }
                }
            }
        }.runTaskLater(plugin, 30L);
    }

    void performShadeSoulDash(Player caster, List<ItemDisplay> stages, Player target) {
        caster.getWorld().playSound(caster.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 1f, 1.5f);

        double damage = plugin.getConfig().getDouble("abilities.pureblade.shade_soul_damage", 6.0);
        Location startLoc = caster.getEyeLocation();
        
        // Aim is taken again at launch, toward one block above the target's feet at that moment,
        // so a target that moved during the charge is still aimed at.
        Vector direction = target.getLocation().add(0, 1, 0).toVector()
                .subtract(startLoc.toVector()).normalize();

        // Snowball projectile carrying the soul ItemDisplay as a passenger
        Location spawnLoc = startLoc.clone().add(direction.clone().multiply(1.2D));
        // The projectile starts 1.2 blocks ahead of the eyes along the aim, so it does not begin
        // inside the caster. It moves at the configured speed (2.5 blocks per tick by default) and
        // is affected by gravity.
        Snowball soul = caster.getWorld().spawn(spawnLoc, Snowball.class, (p) -> {
            p.setShooter(caster);
            p.setGravity(true);
            p.setVelocity(direction.clone().multiply(getShadeSoulVelocity()));
        });
        
        ItemStack soulItem = new ItemStack(Material.CLAY_BALL);
        ItemMeta meta = soulItem.getItemMeta();
        setItemCmd(meta, 6);
        soulItem.setItemMeta(meta);

        final ItemDisplay[] soulDisplay = new ItemDisplay[1];
        // The visible soul is an item display riding the snowball as a passenger. It moves with
        // the projectile and is faded out separately once the flight ends.
        ItemDisplay disp = caster.getWorld().spawn(spawnLoc, ItemDisplay.class, d -> {
            d.setItemStack(soulItem);
            var t = d.getTransformation();
            t.getScale().set(1.1f, 1.1f, 1.1f);
            d.setTransformation(t);
        });
        soul.addPassenger(disp);
        soulDisplay[0] = disp;

        // Holds the UUIDs of entities already struck by this projectile.
        Set<UUID> hit = new HashSet<>();
        java.util.Random rng = new java.util.Random();

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Flight ends after the configured number of ticks (60 by default), when the
                // snowball is dead, or when the caster goes offline. Impact and solid-block checks
                // below can also end it within the same tick.
                boolean stopMoving = ticks >= getShadeSoulMaxTicks() || soul.isDead() || !caster.isOnline();
                // If the snowball is no longer valid, the caster's position is used instead, so
                // the cleanup below still has a place to gather the charge displays.
                Location cur = soul.isValid() ? soul.getLocation() : caster.getLocation();

                if (!stopMoving) {
                    cur = cur.clone();
                    
                    // Scattered Reverse Flash Particles / Leaving trail
                    ItemStack item = new ItemStack(Material.CLAY_BALL);
                    ItemMeta meta = item.getItemMeta();
                    setItemCmd(meta, 6);
                    item.setItemMeta(meta);
                    
                    // Each tick of flight leaves one trail display at the soul's position. Its own
                    // task shrinks it from 1.1 in three steps of about 0.367 (0.733, 0.367, about
                    // 0) and removes it on the fourth run.
                    ItemDisplay reverseFlash = cur.getWorld().spawn(cur, ItemDisplay.class, d -> {
                        d.setItemStack(item);
                        var t = d.getTransformation();
                        t.getScale().set(1.1f, 1.1f, 1.1f);
                        d.setTransformation(t);
                    });
                    
                    new BukkitRunnable() {
                        float size = 1.1f;
                        int tick = 0;
                        @Override public void run() {
                            if (tick < 3 && reverseFlash.isValid()) {
                                size -= (1.1f / 3f);
                                if (size < 0f) size = 0f;
                                var t = reverseFlash.getTransformation();
                                t.getScale().set(size, size, size);
                                reverseFlash.setInterpolationDuration(1);
                                reverseFlash.setInterpolationDelay(0);
                                reverseFlash.setTransformation(t);
                                tick++;
                            } else {
                                if (reverseFlash.isValid()) {
                                    reverseFlash.remove();
                                }
                                cancel();
                            }
                        }
                    }.runTaskTimer(plugin, 0L, 1L);

                    // Every other tick adds a burst of eight small displays: each scale is between
                    // 0.15 and 0.7, and each axis is offset by up to 0.9 blocks either way.
                    if (ticks % 2 == 0) {
                        for (int i=0; i<8; i++) {
                            float originalScale = 0.15f + rng.nextFloat() * 0.55f; // Varied sizes (0.15 to 0.7)
                            double offX = (rng.nextDouble() - 0.5) * 1.8; // wide dispersion
                            double offY = (rng.nextDouble() - 0.5) * 1.8;
                            double offZ = (rng.nextDouble() - 0.5) * 1.8;
                            Location pLoc = cur.clone().add(offX, offY, offZ);
                            
                            ItemStack pItem = new ItemStack(Material.CLAY_BALL);
                            ItemMeta pMeta = pItem.getItemMeta();
                            setItemCmd(pMeta, 6);
                            pItem.setItemMeta(pMeta);
                            
                            ItemDisplay particle = cur.getWorld().spawn(pLoc, ItemDisplay.class, d -> {
                                d.setItemStack(pItem);
                                var t = d.getTransformation();
                                t.getScale().set(originalScale, originalScale, originalScale);
                                d.setTransformation(t);
                            });
                            
                            new BukkitRunnable() {
                                float size = originalScale;
                                int tick = 0;
                                @Override public void run() {
                                    // Shrinks by a fifth of its starting scale every 2 ticks. A
                                    // 0.5 display goes 0.4, 0.3, 0.2, 0.1, 0 and is removed on the
                                    // sixth run, about 10 ticks after spawning.
                                    if (tick < 5 && particle.isValid()) {
                                        size -= (originalScale / 5f);
                                        if (size < 0f) size = 0f;
                                        var t = particle.getTransformation();
                                        t.getScale().set(size, size, size);
                                        particle.setInterpolationDuration(2);
                                        particle.setInterpolationDelay(0);
                                        particle.setTransformation(t);
                                        tick++;
                                    } else {
                                        if (particle.isValid()) {
                                            particle.remove();
                                        }
                                        cancel();
                                    }
                                }
                            }.runTaskTimer(plugin, 0L, 2L);
                        }
                    }

                    double hitRadius = getShadeSoulHitRadius();
                    // getNearbyEntities takes half-extents, so the hit area is a box reaching
                    // hitRadius blocks from the soul on each axis, 6 blocks wide by default.
                    for (Entity en : cur.getWorld().getNearbyEntities(cur, hitRadius, hitRadius, hitRadius)) {
                        // Skips anything that is not a living entity, the caster, armor stands,
                        // and entities already hit. It then skips players the trust manager
                        // reports trusted, and players the immunity manager says cannot be
                        // affected.
                        if (!(en instanceof LivingEntity le) || en.equals(caster) || en instanceof ArmorStand || hit.contains(en.getUniqueId())) continue;
                        if (le instanceof Player pAlly && plugin.getTrustManager().isTrusted(caster, pAlly)) continue;
                        if (le instanceof Player pPlayer && !plugin.getAbilityImmunityManager().canBeAffected(pPlayer)) continue;
                        
                        hit.add(en.getUniqueId());
                        applyTrueDamage(le, damage, caster, true);
                        // Slowness uses the configured amplifier, so the default 1 is Slowness II.
                        // Glowing is fixed at 100 ticks.
                        le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, getSoulSlowDuration(), getShadeSoulSlownessLevel(), false, false, true));
                        le.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 100, 0, false, false, true));
                        cur.getWorld().playSound(cur, Sound.ENTITY_WARDEN_DEATH, 0.7f, 1.5f);

                        // The first entity that passes the filters ends the flight, so each cast
                        // damages at most one entity.
                        stopMoving = true;
                        break;
                    }

                    // Flight also ends when the soul's current block is solid. This is checked
                    // only when no entity was hit this tick.
                    if (!stopMoving && cur.getBlock().getType().isSolid()) {
                        stopMoving = true; 
                    }
                }

                if (stopMoving) {
                    // Locked on the stages list, like the offline cleanup in useShadeSoul. Each
                    // remaining charge display is teleported to the end point and shrinks there.
                    synchronized(stages) {
                        for (ItemDisplay d : stages) {
                            if (!d.isValid()) continue;
                            d.teleport(cur);
                            
                            // Pull leftover charge displays to the impact point and shrink them away
                            new BukkitRunnable() {
                                float size = d.getTransformation().getScale().x;
                                int tick = 0;
                                @Override public void run() {
                                    if (tick < 10 && d.isValid()) {
                                        // Each run multiplies the scale by 0.9, so after the ten
                                        // runs a display of scale 1.0 is about 0.35 (0.9^10). It
                                        // is then removed on the eleventh run.
                                        size -= (size / 10f);
                                        if (size < 0.01f) size = 0;
                                        var t = d.getTransformation();
                                        t.getScale().set(size, size, size);
                                        d.setInterpolationDuration(2);
                                        d.setInterpolationDelay(0); 
                                        d.setTransformation(t);
                                        tick++;
                                    } else {
                                        if (d.isValid()) {
                                            d.remove();
                                        }
                                        cancel();
                                    }
                                }
                            }.runTaskTimer(plugin, 0L, 2L);
                        }
                        // Emptying the list inside the lock means no later cleanup will try to
                        // move or remove these displays again.
                        stages.clear();
                    }
                    
                    // soulDisplay is a one-element array so the display spawned above can be read
                    // inside this anonymous task. If it is missing, only the snowball is removed.
                    ItemDisplay mainSoulDisplay = soulDisplay[0];
                    if (mainSoulDisplay != null) {
                        fadeOutAndRemove(mainSoulDisplay, soul);
                    } else {
                        soul.remove();
                    }
                        
                    cancel();
                    return;
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * The projectile is removed right away and the display is shrunk on its own task. It loses 0.2
     * of scale every 2 ticks from a start of 1.5, reaches 0 by the eighth run, and is removed on
     * the next run or as soon as it becomes invalid.
     */
    void fadeOutAndRemove(ItemDisplay d, Snowball soulProjectileToKill) {
        soulProjectileToKill.remove();
        new BukkitRunnable() {
            int ticks = 0; float size = 1.5f;
            @Override public void run() {
                if (ticks >= 8 || !d.isValid()) { d.remove(); cancel(); return; }
                size -= 0.2f; if (size < 0) size = 0;
                var t = d.getTransformation();
                t.getScale().set(size, size, size);
                d.setInterpolationDuration(2);
                d.setInterpolationDelay(0); 
                d.setTransformation(t);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // ── Cyclone Slash ─────────────────────────────────────────────────────────
    private void useCycloneSlash(Player player) {
        String cdKey = "pureblade_cyclone";
        // Unlike Shade Soul, this ability needs no target, so once the cooldown check passes the
        // cooldown is always set and the effect always runs.
        if (plugin.getCooldownManager().isOnCooldown(player, cdKey)) {
            player.sendActionBar(mm.deserialize("<red>Cyclone Slash on cooldown! <yellow>(" +
                    plugin.getCooldownManager().getRemainingCooldownFormatted(player, cdKey) + " remaining)"));
            return;
        }
        // After the bar starts, the caster gets 25 ticks of Speed at the configured amplifier and
        // a push of 0.5 along their look direction, with the vertical part set to 0.2.
        plugin.getCooldownManager().setCooldown(player, cdKey, getCycloneSlashCooldown() * 1000L);
        startCooldownBar(player, "Cyclone Slash", getCycloneSlashCooldown(), BarColor.WHITE);

        // Speed
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 25, getCycloneSpeedLevel(), false, false, true));
        player.getWorld().playSound(player, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1f, 1.5f);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BREEZE_WHIRL, 1f, 1f);

        // Move forward slightly
        player.setVelocity(player.getLocation().getDirection().multiply(0.5).setY(0.2));

        // Track hits
        Set<UUID> hit = new HashSet<>();
        // A fresh hit set is registered for this cast, replacing any set left by an earlier cast
        // from the same player.
        cyclonePlayerHits.put(player.getUniqueId(), hit);

        // Spawn the spinning custom item ring
        Location baseLoc = player.getLocation();
        // The ring is a flat display 7.5 blocks wide, shifted one block down and mounted on the
        // caster so it follows them while it spins.
        ItemDisplay cycloneDisplay = player.getWorld().spawn(baseLoc, ItemDisplay.class, d -> {
            d.setItemStack(createCycloneSlashItem());
            d.setInterpolationDelay(0);
            d.setInterpolationDuration(5);
            var t = d.getTransformation();
            t.getScale().set(7.5f, 1.0f, 7.5f); // Wide, flat ring
            t.getTranslation().set(0f, -1.0f, 0f); // Drop it down closer to the floor
            d.setTransformation(t);
            d.setRotation(0f, 0f); // Start completely flat
        });

        // Mount the ring on the player so it follows them while spinning
        player.addPassenger(cycloneDisplay);

        // Runs every tick for the configured duration. The display's rotation, scale, damage
        // pulses, web clearing and particles all step off the same ticks counter.
        new BukkitRunnable() {
            int ticks = 0;
            float currentScale = 7.5f;
            float rotation = 0f;

            @Override
            public void run() {
                // The task ends when its time is up or when the ring display stops being valid. In
                // both cases the hit-set entry is removed, and the ring is unmounted and removed
                // if it still exists.
                if (ticks >= getCycloneDuration() || !cycloneDisplay.isValid()) {
                    if (cycloneDisplay.isValid()) {
                        player.removePassenger(cycloneDisplay);
                        cycloneDisplay.remove();
                    }
                    cyclonePlayerHits.remove(player.getUniqueId());
                    cancel();
                    return;
                }

                // Rotate continuously
                rotation += 45f; // Rotate 45 degrees per tick
                // At 45 degrees per tick the ring completes a full turn every 8 ticks.
                cycloneDisplay.setRotation(rotation, 0f);

                // Shrink after the first 10 ticks
                if (ticks >= 10 && currentScale > 0.1f) {
                    // From tick 10 the width drops by 0.35 per tick with a floor of 0.1. With the
                    // default 30-tick duration that is 20 steps, ending at 7.5 − 7.0 = 0.5.
                    currentScale -= 0.35f;
                    if (currentScale < 0.1f) currentScale = 0.1f;
                    var t = cycloneDisplay.getTransformation();
                    t.getScale().set(currentScale, 1.0f, currentScale);
                    cycloneDisplay.setInterpolationDuration(2);
                    cycloneDisplay.setTransformation(t);
                }

                // Hit entities and cut webs every X ticks
                if (ticks % getCycloneHitInterval() == 0 && ticks > 0) {
                    // Pulses fire when ticks is a positive multiple of the interval. With defaults
                    // of 6 and 30 that is ticks 6, 12, 18 and 24, because the task ends at tick 30
                    // before pulsing.
                    Location playerLoc = player.getLocation();

                    // Hit entities
                    for (Entity e : playerLoc.getWorld().getNearbyEntities(playerLoc, getCycloneRadius(), 1, getCycloneRadius())) {
                        // The box reaches getCycloneRadius blocks horizontally but only 1 block up
                        // and down, so entities well above or below the caster are not struck.
                        if (!(e instanceof LivingEntity le) || e.equals(player) || e instanceof ArmorStand) continue;

                        if (le instanceof Player pTarget && plugin.getTrustManager().isTrusted(player, pTarget)) continue;
                        // Each pulse deals the configured damage to every entity in the box, so
                        // the defaults give 4 × 1.8 = 7.2 damage to one that stays in range for
                        // the whole spin.
                        applyTrueDamage(le, getCycloneSlashDamage(), player, true);
                    }
                    player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 2f, 1.0f);
                    
                    // Cut web radius
                    int webRadius = getCycloneCobwebRadius();
                    // Cobwebs are cleared in a sphere around the caster's block. With radius 3 the
                    // loop visits a 7×7×7 cube of 343 blocks and keeps those where dx² + dy² + dz²
                    // ≤ 9.
                    int ox = playerLoc.getBlockX(), oy = playerLoc.getBlockY(), oz = playerLoc.getBlockZ();
                    for (int dx = -webRadius; dx <= webRadius; dx++) {
                        for (int dy = -webRadius; dy <= webRadius; dy++) {
                            for (int dz = -webRadius; dz <= webRadius; dz++) {
                                if (dx*dx + dy*dy + dz*dz <= webRadius*webRadius) {
                                    Block b = playerLoc.getWorld().getBlockAt(ox+dx, oy+dy, oz+dz);
                                    if (b.getType() == Material.COBWEB) {
                                        b.setType(Material.AIR);
                                    }
                                }
                            }
                        }
                    }
                }

                // Every other tick, crit and poof particles appear at eight points 45 degrees
                // apart, on a circle of the cyclone radius one block above the caster's feet.
                if (ticks % 2 == 0) {
                    Location center = player.getLocation().add(0, 1.0, 0);
                    for (int d = 0; d < 360; d += 45) {
                        double rad = Math.toRadians(d);
                        double x = Math.cos(rad) * getCycloneRadius();
                        double z = Math.sin(rad) * getCycloneRadius();
                        Location fxLoc = center.clone().add(x, 0, z);
                        player.getWorld().spawnParticle(Particle.CRIT, fxLoc, 1, 0,0,0, 0);
                        player.getWorld().spawnParticle(Particle.POOF, fxLoc, 1, 0,0,0, 0);
                    }
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // ── Slash damage effect + hit pattern tracking ────────────────────────────
    @EventHandler
    public void onDamage(EntityDamageByEntityEvent e) {
        // Reacts only to a player hitting a living entity while holding this weapon. It only adds
        // an effect and a sound; it does not change the event's damage.
        if (!(e.getDamager() instanceof Player player)) return;
        if (!(e.getEntity() instanceof LivingEntity target)) return;
        if (!isHoldingThisWeapon(player)) return;

        Location targetLoc = target.getLocation().add(0, 1, 0);
        // The pattern is read before it is advanced, so the first hit, or the first after a long
        // pause, uses pattern 0.
        int pattern = getHitPattern(player);
        spawnSlashEffect(targetLoc, Math.toRadians(player.getLocation().getYaw()), pattern);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1f, 1f);

        incrementHitPattern(player);
    }

    /**
     * Draws a 2.2-block arc of 35 points sideways across the player's view, centred one block
     * above the target's feet. The pattern sets which end the arc starts from and how it rises or
     * falls.
     */
    private void spawnSlashEffect(Location center, double playerYaw, int pattern) {
        int steps       = 35;
        double radius   = 2.2;
        
        for (int j = 0; j < steps; j++) {
            // t runs from 0 up to 34/35 and never reaches exactly 1.0.
            double t = j / (double) steps;
            
            boolean isLR = (pattern == 0 || pattern == 2); // Left -> Right is 0 and 2
            boolean isDown = (pattern == 2 || pattern == 3); // Down is 2 and 3
            
            // Patterns 1 and 3 run t from 1 down, so their first point is on the opposite side
            // from patterns 0 and 2.
            if (!isLR) t = 1.0 - t; // Reverse for Right -> Left patterns
            
            // localX goes from −1.1 to +1.1 blocks. For pattern 0 the first point is at x −1.1 and
            // height 1.76 (1.0 × 2.2 × 0.8), and the height drops toward 0 at the far end. Pattern
            // 1 starts at x +1.1 and height 0, and ends near −1.1 with a height near −1.76.
            double localX = (t - 0.5) * radius;
            
            double localY;
            if (isDown) localY = (1.0 - t) * radius * 0.8;
            else        localY = (isLR ? (1.0 - t) : (t - 1.0)) * radius * 0.8;
            
            // Bukkit faces a yaw along (−sin, cos), so (cos, sin) is the horizontal direction at
            // right angles to the view, and the arc runs across it.
            double worldX = Math.cos(playerYaw) * localX;
            double worldZ = Math.sin(playerYaw) * localX;
            
            Location pt = center.clone().add(worldX, localY, worldZ);
            center.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, pt, 2, 0, 0, 0, 0);
            center.getWorld().spawnParticle(Particle.DUST, pt, 2, 0, 0, 0, 0, new Particle.DustOptions(Color.WHITE, 0.5f));
        }
    }

    /**
     * If more than 2.5 seconds have passed since the last hit, the counter is reset. For example,
     * hits at 0 ms and 1000 ms use patterns 0 and 1, but a hit at 4000 ms is 3000 ms after the
     * last one and uses 0 again.
     */
    private int getHitPattern(Player player) {
        long now        = System.currentTimeMillis();
        UUID uuid       = player.getUniqueId();
        if (lastHitTime.containsKey(uuid) && now - lastHitTime.get(uuid) > 2500L) {
            hitCounter.put(uuid, 0);
        }
        return hitCounter.getOrDefault(uuid, 0);
    }

    private void incrementHitPattern(Player player) {
        UUID uuid = player.getUniqueId();
        int count = hitCounter.getOrDefault(uuid, 0);
        // The modulo cycles the pattern 0, 1, 2, 3, 0. The time recorded here is what the next
        // getHitPattern call compares against.
        hitCounter.put(uuid, (count + 1) % 4);
        lastHitTime.put(uuid, System.currentTimeMillis());
    }

    // ── Cooldown bar ──────────────────────────────────────────────────────────
    private void startCooldownBar(Player player, String abilityName, int totalSeconds, BarColor color) {
        // If this player already has a bar for this ability, it is hidden from all viewers before
        // the new one takes its map slot.
        String barKey = player.getUniqueId() + ":" + abilityName;
        if (cooldownBars.containsKey(barKey)) {
            cooldownBars.get(barKey).removeAll();
        }

        BossBar bar = Bukkit.createBossBar(ChatColor.LIGHT_PURPLE + abilityName, color, BarStyle.SOLID);
        bar.addPlayer(player);
        cooldownBars.put(barKey, bar);

        // Runs every 2 ticks (0.1 s at 20 ticks per second) and subtracts 0.1, so a 30-second
        // cooldown drains over about 300 runs, or 600 ticks. The bar has its own timer and does
        // not read the cooldown manager.
        new BukkitRunnable() {
            double remaining = totalSeconds;
            @Override
            public void run() {
                // With a total of 0 or less this branch runs on the first pass, so the ready
                // message is sent at once and the division below never sees a zero total.
                if (remaining <= 0) {
                    bar.removeAll();
                    cooldownBars.remove(barKey);
                    player.sendMessage(mm.deserialize("<light_purple>[Pure Blade] <green>" + abilityName + " is ready!"));
                    player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.5f, 1.5f);
                    cancel();
                    return;
                }
                // Progress is the remaining fraction. For example, 15 of 30 seconds left shows a
                // half-full bar.
                bar.setProgress(remaining / totalSeconds);
                remaining -= 0.1;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    @Override
    protected boolean isThisWeapon(ItemStack item) {
        // Null and air items are rejected first. After that, only the WEAPON_KEY string data
        // written by createWeapon decides the match.
        if (item == null || item.getType() == Material.AIR) return false;
        return ItemBuilder.hasStringData(item, WEAPON_KEY, getWeaponId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Clears every per-player entry this class keeps. Boss bars are matched by the "<uuid>:"
        // key prefix and hidden from all viewers before they are dropped.
        UUID uuid = e.getPlayer().getUniqueId();
        hitCounter.remove(uuid);
        lastHitTime.remove(uuid);
        chargingShadeSoul.remove(uuid);
        cyclonePlayerHits.remove(uuid);
        cooldownBars.entrySet().removeIf(en -> {
            if (en.getKey().startsWith(uuid + ":")) {
                en.getValue().removeAll();
                return true;
            }
            return false;
        });
    }
}
