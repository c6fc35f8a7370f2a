/*
 * Implements a netherite sword whose swap-hands key and crouch input trigger different abilities
 * depending on the holder's world time. A repeating one-second task checks every online player's
 * two hands and sets the item's custom model data to the day or night value. Swap-hand presses are
 * cancelled and routed: by day to a charged fire explosion, by night to a starlight strike or
 * timed invisibility, chosen by sneaking. Crouch toggles by day charge and release a leap. All
 * abilities share the plugin's cooldown manager and one boss-bar countdown per player and ability,
 * and invisibility state in shadowedPlayers is cleared by a scheduled reveal and by the join,
 * respawn, death and quit handlers.
 */
package com.telsavex.weapons;

import altar.crafting.ItemBuilder;
import altar.crafting.StarfallEffects;

import com.telsavex.TelsaVex;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class EclipseSwordWeapon extends BaseWeapon {

    /**
     * One shared MiniMessage parser, used for every action bar and chat message so tags such as
     * <gold> and <bold> are turned into components.
     */
    static final MiniMessage mm = MiniMessage.miniMessage();

    // Custom model data values.
    private static final int CMD_DAY   = 14;
    /**
     * The item is built with CMD_DAY, and updateModel later swaps between these two values
     * whenever the world time crosses NIGHT_START or NIGHT_END.
     */
    private static final int CMD_NIGHT = 14;

    /**
     * World time runs 0 to 23999 per day; ticks 13000 through 23999 inclusive count as night,
     * everything else as day, both here and in isNight.
     */
    private static final long NIGHT_START = 13000L;
    private static final long NIGHT_END   = 23999L;

    // State tracking
    final Set<UUID> shadowedPlayers = new HashSet<>();
    /**
     * Players with a Solar Inferno charge in progress; the charge task stops itself once the
     * player's id leaves this set.
     */
    final Set<UUID> solarInfernoCharging = new HashSet<>();
    /**
     * Holds the wall-clock start of each Solar Leap charge; its presence alone means a charge is
     * active, and removing the entry ends the charge animation on its next tick.
     */
    final Map<UUID, Long> leapChargeStart = new HashMap<>(); // timestamp when charging started
    /**
     * Charge animation tasks keyed by player id, so a release or a quit can cancel them at once.
     */
    private final Map<UUID, BukkitRunnable> leapChargeTasks = new HashMap<>();
    /**
     * Active countdown bars keyed by "uuid:ability name", letting a new cooldown for the same
     * ability replace the old bar.
     */
    final Map<String, BossBar> cooldownBars = new HashMap<>();

    /**
     * Starting the poll task here means each constructed instance runs its own one-second timer
     * for the life of the plugin.
     */
    public EclipseSwordWeapon(TelsaVex plugin) {
        super(plugin);
        startDayNightTask();
    }

    @Override public String getWeaponId() { return "eclipsesword"; }
    @Override public String getWeaponName() {
        return "<gradient:#f5a623:#c0392b:#8e44ad>Eclipse Sword</gradient>";
    }
    @Override public Material getBaseMaterial() { return Material.NETHERITE_SWORD; }
    /**
     * Reports the day value; the night value only appears after updateModel changes an item
     * already in a hand.
     */
    @Override public int getCustomModelData() { return CMD_DAY; }
    @Override protected String getTooltipStyleKey() { return "eclipse_sword/eclipse_sword"; }

    @Override
    public ItemStack createWeapon() {
        // Lore lines are MiniMessage strings; the empty strings become blank spacer lines between
        // the day and night ability blocks.
        List<String> lore = Arrays.asList(
            "<dark_gray>---- [ <white>Daytime<dark_gray> ] ----",
            "",
            "<gold><bold>SOLAR INFERNO</bold>",
            "<gold>[Offhand]",
            "",
            "<gray>Unleash a sphere of fire around yourself,",
            "<gray>creating a real explosion.",
            "<yellow>35s cooldown.",
            "",
            "<gold><bold>SOLAR LEAP</bold>",
            "<gold>[Offhand + Crouch]",
            "",
            "<gray>Launch yourself in the direction you're looking.",
            "<gray>Deals AoE damage on landing.",
            "<yellow>15-30s cooldown.",
            "",
            "<dark_gray>---- [ <white>Nighttime<dark_gray> ] ----",
            "",
            "<gold><bold>MOONLIT STARS</bold>",
            "<gold>[Offhand]",
            "",
            "<gray>Fire a piercing ray of starlight forward,",
            "<gray>dealing true damage to the first entity hit.",
            "<yellow>40s cooldown.",
            "",
            "<gold><bold>MOONLIT SHADOWS</bold>",
            "<gold>[Offhand + Crouch]",
            "",
            "<gray>Cloak yourself in the shadows, giving yourself",
            "<gray><white>True Invisibility<gray> for <white>4 seconds<gray>.",
            "<yellow>30s cooldown.",
            "",
            "<white>When in Main Hand:",
            "<green> 8 Attack Damage",
            "<green> 1.6 Attack Speed",
            "<blue>Unbreakable"
        );

        // The weapon id is stored as string data under WEAPON_KEY, which is what ties an item
        // stack back to this weapon rather than its display name.
        return new ItemBuilder(Material.NETHERITE_SWORD)
            .withDisplayName(nameWithTooltip())
            .withLore(withTooltip(lore))
            .withEnchant(Enchantment.SHARPNESS, 5)
            .withEnchant(Enchantment.UNBREAKING, 10)
            .withEnchant(Enchantment.MENDING, 1)
            .withCustomModelData(CMD_DAY)
            .withTooltipStyle(resolveTooltipStyle())
            .withUnbreakable(true)
            .withStringData(WEAPON_KEY, getWeaponId())
            .withAllItemFlags()
            .build();
    }

    /* 
     * Day/Night Poll Task 
     */

    private void startDayNightTask() {
        // Runs every 20 ticks, so a model change can trail the actual day or night boundary by up
        // to one second; items in other inventory slots are left alone until held.
        new BukkitRunnable() {
            @Override public void run() {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // Each player's own world time is used, so players in different worlds can see
                    // different models at the same moment.
                    long time = p.getWorld().getTime();
                    ItemStack main = p.getInventory().getItemInMainHand();
                    ItemStack off  = p.getInventory().getItemInOffHand();
                    if (isThisWeapon(main)) updateModel(main, time);
                    if (isThisWeapon(off))  updateModel(off,  time);
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Edits the stack's meta in place; for example at time 14000 night is true and newCMD is
     * CMD_NIGHT, while at 12999 or 0 it is CMD_DAY.
     */
    void updateModel(ItemStack item, long time) {
        boolean night = time >= NIGHT_START && time <= NIGHT_END;
        int newCMD = night ? CMD_NIGHT : CMD_DAY;
        ItemMeta meta = item.getItemMeta();
        // A stack without meta has nothing to update.
        if (meta == null) return;
        // Returning when the value already matches avoids rewriting the meta every second for
        // every held sword.
        if (meta.getCustomModelData() == newCMD) return;
        // Set custom model data using helper
        setItemCmd(meta, newCMD);
        // Meta is a copy, so the change only reaches the stack when written back here.
        item.setItemMeta(meta);
    }

    /**
     * Same inclusive night window as updateModel, checked against the player's current world.
     */
    private boolean isNight(Player p) {
        long t = p.getWorld().getTime();
        return t >= NIGHT_START && t <= NIGHT_END;
    }

    /* 
     * Abilities - All on Offhand Swap key
     */

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        // The ability is only chosen here; each use method runs its own cooldown check.
        Player p = event.getPlayer();
        if (skipDefaultActivation(p)) return;
        if (!isHoldingThisWeapon(p)) return;
        
        // Cancelling keeps the sword in the main hand instead of moving it to the offhand.
        event.setCancelled(true);
        // At night sneaking picks Moonlit Shadows and standing picks Moonlit Stars; by day the
        // sneak state is ignored.
        if (isNight(p)) {
            if (p.isSneaking()) useMoonlitShadows(p);
            else useMoonlitStars(p);
        } else {
            // Solar ability: always Solar Inferno (Swap Key).
            // Solar Leap is crouch-to-charge and should NOT trigger Inferno.
            useSolarInferno(p);
        }
    }

    /* 
     * Solar Inferno - Charge-up explosion centered on player (Daytime)
     * Spinning fire particles during charge-up, then a fiery burst
     */
    private void useSolarInferno(Player player) {
        // The ability key is shared with the cooldown manager, so the same string must be used for
        // checking and setting.
        String ability = "eclipse_solar_inferno";
        if (plugin.getCooldownManager().isOnCooldown(player, ability)) {
            player.sendActionBar(mm.deserialize("<red>Solar Inferno on cooldown! <yellow>("
                + plugin.getCooldownManager().getRemainingCooldownFormatted(player, ability) + " remaining)"));
            return;
        }

        // Blocks a second press from starting a parallel charge for the same player.
        if (solarInfernoCharging.contains(player.getUniqueId())) return;

        // Start 3-second charge
        solarInfernoCharging.add(player.getUniqueId());
        int cooldownSeconds = 35;
        int chargeDuration = 3;
        
        // The cooldown and its bar begin when charging starts, not at the blast, so a charge cut
        // short by logout still leaves the full 35 seconds running.
        plugin.getCooldownManager().setCooldown(player, ability, cooldownSeconds * 1000L);
        startCooldownBar(player, "Solar Inferno", cooldownSeconds, BarColor.YELLOW);

        player.sendActionBar(mm.deserialize("<gold><bold>\u2600 Solar Inferno charging..."));
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.5f);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.8f, 0.5f);

        // Charge-up animation with spinning particles
        new BukkitRunnable() {
            // The task runs every tick; ticks 0 to 59 draw the charge and the call that sees ticks
            // equal to 60 releases, about three seconds after the press.
            int ticks = 0;
            final int chargeTicks = chargeDuration * 20; // 60 ticks
            double spin = 0;
            
            @Override
            public void run() {
                // Stops the charge if the player left or their id was cleared, for instance by
                // onPlayerQuit.
                if (!player.isOnline() || !solarInfernoCharging.contains(player.getUniqueId())) {
                    solarInfernoCharging.remove(player.getUniqueId());
                    cancel();
                    return;
                }
                
                // Recomputed each tick from the player's position, so the effects follow a moving
                // player and the blast goes off wherever they stand at release.
                Location loc = player.getLocation().add(0, 1.2, 0);
                
                // For example at tick 30 the ring radius is 1.5 + 0.5 * 0.5 = 1.75 blocks, growing
                // toward 2.0 near the end.
                if (ticks < chargeTicks) {
                    spin += 0.3;
                    
                    // Spiraling fire around player
                    double radius = 1.5 + (ticks / (double)chargeTicks) * 0.5;
                    
                    // Main spinning flame ring
                    for (int i = 0; i < 4; i++) {
                        // Four flames spaced a quarter turn apart; spin adds 0.3 radians per tick
                        // so the ring rotates.
                        double angle = spin + (Math.PI * 2 / 4) * i;
                        double x = Math.cos(angle) * radius;
                        double z = Math.sin(angle) * radius;
                        // The vertical sine offset makes each flame bob by up to 0.4 blocks,
                        // phase-shifted by its index.
                        Location particleLoc = loc.clone().add(x, Math.sin(ticks * 0.15 + i) * 0.4, z);
                        
                        loc.getWorld().spawnParticle(Particle.FLAME, particleLoc, 2, 0.05, 0.05, 0.05, 0.01);
                        
                        // Counter-spinning soul fire
                        double angle2 = spin + (Math.PI * 2 / 4) * i + Math.PI / 4;
                        double x2 = Math.cos(angle2) * (radius * 0.7);
                        double z2 = Math.sin(angle2) * (radius * 0.7);
                        Location particleLoc2 = loc.clone().add(x2, Math.sin(ticks * 0.2 + i + 1) * 0.3, z2);
                        loc.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, particleLoc2, 1, 0.04, 0.04, 0.04, 0.005);
                    }
                    
                    // Random embers around the player every third tick
                    if (ticks % 3 == 0) {
                        for (int i = 0; i < 3; i++) {
                            Location emberLoc = player.getLocation().add(
                                (Math.random() - 0.5) * 2.0, Math.random() * 2.5, (Math.random() - 0.5) * 2.0);
                            loc.getWorld().spawnParticle(Particle.FLAME, emberLoc, 1, 0, 0, 0, 0.02);
                            loc.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, emberLoc, 1, 0, 0, 0, 0.01);
                        }
                    }
                    
                    // Action bar charge progress
                    double progress = ticks / (double)chargeTicks;
                    // Twenty bar characters in total; at tick 30 progress is 0.5, giving 10 gold
                    // and 10 dark gray.
                    int bars = (int)(progress * 20);
                    String progressBar = "<gold>" + "█".repeat(bars) + "<dark_gray>" + "█".repeat(20 - bars);
                    player.sendActionBar(mm.deserialize("<gold>☀ Solar Inferno " + progressBar));
                    
                    ticks++;
                } else {
                    // Release!
                    solarInfernoCharging.remove(player.getUniqueId());
                    // The charging id is cleared before releasing so the cancel guard above and a
                    // new press both see the charge as finished.
                    releaseSolarInferno(player, loc);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Runs a 30-tick blast that draws particles and damages nearby living entities every tick,
     * centred on the release point at chest height.
     */
    void releaseSolarInferno(Player player, Location origin) {
        World world = origin.getWorld();
        
        player.sendActionBar(mm.deserialize("<gold><bold>\u2600 SOLAR INFERNO!"));
        
        // Massive explosion sounds
        world.playSound(origin, Sound.ENTITY_GENERIC_EXPLODE, 2f, 0.5f);
        world.playSound(origin, Sound.ENTITY_BLAZE_SHOOT, 1.5f, 0.4f);
        world.playSound(origin, Sound.BLOCK_BEACON_DEACTIVATE, 1f, 0.3f);
        
        // Track damaged entities to avoid hitting same one multiple times
        Set<UUID> damagedEntities = new HashSet<>();
        // One generator reused by every tick of the animation.
        Random rand = new Random();
        
        // Extended fiery orange explosion animation
        new BukkitRunnable() {
            int ticks = 0;
            final int durationTicks = 30; // 1.5 seconds explosion (flashing length)
            final double radius = 3.0;
            
            @Override
            public void run() {
                // Ends after 30 calls, ticks 0 through 29, which is 1.5 seconds.
                if (ticks >= durationTicks) {
                    cancel();
                    return;
                }
                
                // Progress runs from 0 toward 1 and drives both the particle count and the chance
                // of each extra particle type.
                float progress = ticks / (float)durationTicks;
                
                // Spawn intense fiery particles in sphere
                int particleCount = 30 + (int)(20 * (1 - progress)); // Starts intense, fades
                
                for (int i = 0; i < particleCount; i++) {
                    // Random position in sphere
                    double theta = rand.nextDouble() * 2 * Math.PI;
                    // Points are placed on a disk of radius 3 around the origin, from 0.75 below
                    // to 1.75 above it.
                    double r = rand.nextDouble() * radius;
                    double x = Math.cos(theta) * r;
                    double z = Math.sin(theta) * r;
                    double y = (rand.nextDouble() - 0.3) * 2.5;
                    
                    Location particleLoc = origin.clone().add(x, y, z);
                    
                    // Fiery orange particles
                    world.spawnParticle(Particle.FLAME, particleLoc, 1, 0.1, 0.15, 0.1, 0.03);
                    
                    // Mix in some soul fire
                    if (rand.nextFloat() < 0.6f) {
                        world.spawnParticle(Particle.SOUL_FIRE_FLAME, particleLoc, 1, 0.1, 0.15, 0.1, 0.02);
                    }
                    
                    // Occasional heat distortion
                    if (rand.nextFloat() > progress * 1.5) {
                        world.spawnParticle(Particle.GUST, particleLoc, 1, 0.1, 0.2, 0.1, 0.05);
                    }
                    
                    // Dark smoke at the end
                    if (rand.nextFloat() > progress * 2) {
                        world.spawnParticle(Particle.SMOKE, particleLoc, 1, 0.1, 0.1, 0.1, 0.02);
                    }
                    
                    // Occasional explosion particles for impact
                    if (rand.nextFloat() > progress * 3) {
                        world.spawnParticle(Particle.EXPLOSION, particleLoc, 1, 0.1, 0.1, 0.1, 0.0);
                    }
                }
                
                // Central core flash
                if (ticks < 5) {
                    world.spawnParticle(Particle.FLAME, origin, 15, 0.5, 0.5, 0.5, 0.15);
                    world.spawnParticle(Particle.SOUL_FIRE_FLAME, origin, 10, 0.4, 0.4, 0.4, 0.1);
                    world.spawnParticle(Particle.GUST, origin, 8, 0.6, 0.6, 0.6, 0.2);
                }
                
                // Damage entities (each entity at most once)
                for (Entity e : world.getNearbyEntities(origin, 4.0, 4.0, 4.0)) {
                    if (e.equals(player)) continue;
                    if (!(e instanceof LivingEntity target)) continue;
                    // Players the trust manager reports as trusted by the caster are skipped; if
                    // there is no trust manager no one is skipped.
                    if (target instanceof Player tp && plugin.getTrustManager() != null && plugin.getTrustManager().isTrusted(player, tp)) continue;
                    if (damagedEntities.contains(e.getUniqueId())) continue;
                    
                    damagedEntities.add(e.getUniqueId());
                    // Deals 4 damage through applyTrueDamage and sets the target burning for 120
                    // ticks, six seconds.
                    applyTrueDamage(target, 4.0, player);
                    
                    // Set on fire
                    target.setFireTicks(120);
                    
                    // Launch outward
                    Vector dir = target.getLocation().toVector().subtract(origin.toVector()).normalize();
                    dir.multiply(2.5);
                    dir.setY(0.8);
                    target.setVelocity(dir);
                    
                    if (target instanceof Player pp) {
                        pp.sendActionBar(mm.deserialize("<gold><bold>\u2600 SOLAR INFERNO! -4 damage!"));
                    }
                }
                
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /* 
     * Solar Leap - Rocket jump in look direction with fire trail (Daytime)
     * The charge-up time controls launch force
     */

    /**
     * Listen for crouch toggle to handle Solar Leap charge
     * Crouching starts charging, un-crouching releases
     */
    @EventHandler
    public void onToggleSneak(PlayerToggleSneakEvent event) {
        // The default-activation check runs first so nothing is tracked or cleared when it says to
        // skip.
        Player player = event.getPlayer();
        if (skipDefaultActivation(player)) return;
        // Standing up where no leap is released ends the charge (its task stops with it)
        if (!event.isSneaking() && (!isHoldingThisWeapon(player) || isNight(player))) {
            // When the player stands while not holding the sword or at night, no leap is released;
            // dropping the start time is enough, as the charge task cancels itself on its next
            // tick.
            leapChargeStart.remove(player.getUniqueId());
        }
        // Only sword holders in daytime go on to charge or release.
        if (!isHoldingThisWeapon(player)) return;

        // Only during daytime (Solar Leap)
        if (isNight(player)) return;

        if (event.isSneaking()) {
            // Started crouching - begin charging
            startSolarLeapCharge(player);
        } else {
            // Stopped crouching - release the leap
            releaseSolarLeap(player);
        }
    }

    /**
     * Starts a leap charge only when off cooldown and no charge is already stored; the charge time
     * itself is read later in releaseSolarLeap.
     */
    private void startSolarLeapCharge(Player player) {
        String ability = "eclipse_solar_leap";
        if (plugin.getCooldownManager().isOnCooldown(player, ability)) {
            player.sendActionBar(mm.deserialize("<red>Solar Leap on cooldown! <yellow>("
                + plugin.getCooldownManager().getRemainingCooldownFormatted(player, ability) + " remaining)"));
            return;
        }

        // Repeated sneak events while already charging keep the original start time.
        if (leapChargeStart.containsKey(player.getUniqueId())) return; // Already charging

        // Start charging - track start time
        leapChargeStart.put(player.getUniqueId(), System.currentTimeMillis());
        
        // Show visual effect while charging with charge bar (max 3 seconds)
        BukkitRunnable chargeTask = new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 60; // 3 seconds max
            
            @Override
            public void run() {
                if (!player.isOnline() || !leapChargeStart.containsKey(player.getUniqueId())) {
                    cancel();
                    return;
                }
                
                // Capped at 60, so once three seconds pass the bar stays full while the player
                // keeps crouching.
                ticks++;
                if (ticks > maxTicks) ticks = maxTicks;
                
                // Action bar showing charge progress
                double progress = ticks / (double)maxTicks;
                int bars = (int)(progress * 20);
                String progressBar = "<gold>" + "█".repeat(bars) + "<dark_gray>" + "█".repeat(20 - bars);
                player.sendActionBar(mm.deserialize("<gold>☀ Solar Leap " + progressBar));
                
                // Spinning flame ring at feet
                Location loc = player.getLocation().add(0, 0.2, 0);
                World world = player.getWorld();
                
                // Three flames at random angles on a ring that widens from 0.5 to 1.0 blocks as
                // the charge fills.
                double radius = 0.5 + progress * 0.5;
                for (int i = 0; i < 3; i++) {
                    double angle = Math.random() * Math.PI * 2;
                    double x = Math.cos(angle) * radius;
                    double z = Math.sin(angle) * radius;
                    Location particleLoc = loc.clone().add(x, 0, z);
                    world.spawnParticle(Particle.FLAME, particleLoc, 1, 0, 0.05, 0, 0.01);
                }
            }
        };
        chargeTask.runTaskTimer(plugin, 0L, 1L);
        leapChargeTasks.put(player.getUniqueId(), chargeTask);
    }

    /**
     * Turns the stored charge time into cooldown and launch strength, launches the player, then
     * watches each tick for the landing to deal area damage.
     */
    private void releaseSolarLeap(Player player) {
        UUID uid = player.getUniqueId();
        // Standing up with no charge stored, for example after a cooldown refusal, does nothing.
        if (!leapChargeStart.containsKey(uid)) return; // Not charging
        
        long chargeStart = leapChargeStart.remove(uid);
        BukkitRunnable chargeTask = leapChargeTasks.remove(uid);
        if (chargeTask != null) chargeTask.cancel();
        
        // Calculate charge time (max 3 seconds)
        long chargeMs = System.currentTimeMillis() - chargeStart;
        // Milliseconds become game ticks at 50 ms each; for example a 1.5 second crouch gives 30
        // ticks and chargePercent 0.5.
        int ticks = (int) (chargeMs / 50); // Convert ms to ticks
        if (ticks > 60) ticks = 60; // Cap at 3 seconds
        
        // Charge time affects cooldown and power
        double chargePercent = ticks / 60.0;
        // With chargePercent 0.5 this is (int)22.5 = 22 seconds; an instant release gives 15 and a
        // full charge 30.
        int cooldownSeconds = (int)(15 + (chargePercent * 15)); // 15-30s
        String ability = "eclipse_solar_leap";
        
        plugin.getCooldownManager().setCooldown(player, ability, cooldownSeconds * 1000L);
        startCooldownBar(player, "Solar Leap", cooldownSeconds, BarColor.YELLOW);
    
        Vector dir = player.getLocation().getDirection().normalize();
        // Never launch downward; keep at least a slight upward component.
        if (dir.getY() < 0.15) dir.setY(0.15);

        // The multiplier runs from 1 at no charge to 4 at full charge; at half charge it is 2.5.
        player.setVelocity(dir.multiply(1 + chargePercent * 3)); // Scale by charge percent

        player.getWorld().playSound(player.getLocation(), Sound.ITEM_TRIDENT_RIPTIDE_1, 2f, 1f);
        player.sendActionBar(mm.deserialize("<gold><bold>\u2600 SOLAR LEAP!"));

        player.getWorld().spawnParticle(Particle.GUST, player.getLocation(), 60, 2, 0.5, 2, 0.3);

        new BukkitRunnable() {
            int ticks = 0;
            boolean landed = false;

            @Override
            public void run() {
                // The landing watch gives up after 100 ticks, five seconds, and then deals no
                // landing damage.
                ticks++;
                if (!player.isOnline() || ticks > 100) {
                    cancel();
                    return;
                }

                if (!landed) {
                    Location loc = player.getLocation();
                    World world = player.getWorld();

                    // Flame trail with particles underneath player
                    world.spawnParticle(Particle.FLAME, loc, 5, 0.2, 0.1, 0.2, 0.02);
                    world.spawnParticle(Particle.LAVA, loc, 1, 0.1, 0.1, 0.1, 0);
                    
                    // Check for landing
                    if (ticks > 5 && (player.isOnGround() || player.isInWater() || player.isInLava())) {
                        landed = true;
                        Location landLoc = player.getLocation();
                        
                        world.playSound(landLoc, Sound.ENTITY_GENERIC_EXPLODE, 1f, 1f);
                        world.spawnParticle(Particle.FLAME, landLoc, 30, 1, 0.5, 1, 0.1);
                        world.spawnParticle(Particle.LAVA, landLoc, 10, 1, 0.5, 1, 0);
                        world.spawnParticle(Particle.EXPLOSION, landLoc, 3, 0.5, 0.5, 0.5, 0);
                        
                        // Enhanced gust particles on landing
                        world.spawnParticle(Particle.GUST, landLoc, 40, 0.8, 0.8, 0.8, 0.15);
                        world.spawnParticle(Particle.GUST, landLoc, 20, 0.4, 0.4, 0.4, 0.25);

                        // Entities within 3 blocks each way of the landing point take 4 damage and
                        // are pushed away with strength 1.2 and a fixed 0.4 upward.
                        double radius = 3.0;
                        for (Entity entity : world.getNearbyEntities(landLoc, radius, radius, radius)) {
                            if (!(entity instanceof LivingEntity target)) continue;
                            if (entity.equals(player)) continue;
                            // Display and armor stand entities are skipped so decorative entities
                            // are not damaged or moved.
                            if (entity instanceof org.bukkit.entity.Display) continue;
                            if (entity instanceof org.bukkit.entity.ArmorStand) continue;
                            if (entity instanceof Player pp) {
                                if (plugin.getTrustManager() != null && plugin.getTrustManager().isTrusted(player, pp)) continue;
                            }

                            applyTrueDamage(target, 4.0, player);
                            Vector knockback = entity.getLocation().toVector().subtract(landLoc.toVector()).normalize().multiply(1.2);
                            knockback.setY(0.4);
                            entity.setVelocity(knockback);
                        }

                        // Landing happens once; the task ends right after the damage pass.
                        cancel();
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /* 
     * Moonlit Stars - Lance of starlight beam (Nighttime)
     * Beam goes straight out along the look direction from eye position, damage on first hit
     * 
     * REVAMP (when enabled):
     * - Launches a starfall at the player's crosshair position
     * - Cooldown from config (default 60 seconds)
     */
    private void useMoonlitStars(Player player) {
        // The config flag defaults to true, so the starfall path runs unless
        // "eclipse-revamp.enabled" is set to false.
        if (plugin.getConfig().getBoolean("eclipse-revamp.enabled", true)) {
            useMoonlitStarsRevamp(player);
            return;
        }
        
        // Original implementation
        useMoonlitStarsOriginal(player);
    }
    
    private void useMoonlitStarsRevamp(Player player) {
        String ability = "eclipse_moonlit_stars";
        if (plugin.getCooldownManager().isOnCooldown(player, ability)) {
            player.sendActionBar(mm.deserialize("<red>Moonlit Stars on cooldown! <yellow>("
                + plugin.getCooldownManager().getRemainingCooldownFormatted(player, ability) + " remaining)"));
            return;
        }

        // Read on each use, so config changes apply to the next cast; default 60 seconds.
        int cooldownSeconds = plugin.getConfig().getInt("eclipse-revamp.starfall.cooldown", 60);
        
        // Get the player's crosshair target location (where they're looking)
        Location eyeLoc = player.getEyeLocation();
        // Traces up to 100 blocks of blocks only; entities in the way do not stop the trace.
        RayTraceResult rayResult = player.getWorld().rayTraceBlocks(eyeLoc, eyeLoc.getDirection(), 100);
        
        Location targetLoc;
        if (rayResult != null && rayResult.getHitBlock() != null) {
            // Aims at the top centre of the hit block, so a hit on block (10, 64, 5) targets
            // (10.5, 65, 5.5).
            targetLoc = rayResult.getHitBlock().getLocation().add(0.5, 1, 0.5);
        } else {
            // If looking at sky or nothing, target the player's own position
            targetLoc = player.getLocation().clone();
        }
        
        // The cooldown is set before launching, and the bar here comes from StarfallEffects rather
        // than startCooldownBar, so it is not tracked in cooldownBars.
        plugin.getCooldownManager().setCooldown(player, ability, cooldownSeconds * 1000L);
        
        // Launch the starfall
        StarfallEffects.launchStarfall(plugin, player, targetLoc);
        
        // Show cooldown bar
        StarfallEffects.showCooldownBar(plugin, player, ability, cooldownSeconds, "Moonlit Stars");
    }
    
    /**
     * Beam variant used when the config flag is false: it walks a line from the eye and damages
     * the first valid living entity it meets.
     */
    private void useMoonlitStarsOriginal(Player player) {
        // Original implementation - straight beam
        String ability = "eclipse_moonlit_stars";
        if (plugin.getCooldownManager().isOnCooldown(player, ability)) {
            player.sendActionBar(mm.deserialize("<red>Moonlit Stars on cooldown! <yellow>("
                + plugin.getCooldownManager().getRemainingCooldownFormatted(player, ability) + " remaining)"));
            return;
        }

        // Each value is read per cast from config, with defaults of 30 seconds, 50 blocks and 6
        // damage.
        int cooldownSeconds = plugin.getConfig().getInt("abilities.eclipse.moonlit_stars.cooldown", 30);
        int range = plugin.getConfig().getInt("abilities.eclipse.moonlit_stars.range", 50);
        double damage = plugin.getConfig().getDouble("abilities.eclipse.moonlit_stars.damage", 6.0); // 3 hearts

        plugin.getCooldownManager().setCooldown(player, ability, cooldownSeconds * 1000L);
        startCooldownBar(player, "Moonlit Stars", cooldownSeconds, BarColor.PURPLE);

        player.sendActionBar(mm.deserialize("<white><bold>\u2605 Moonlit Stars!"));

        Location eyeLoc = player.getEyeLocation();
        Vector direction = eyeLoc.getDirection().normalize();
        World world = eyeLoc.getWorld();

        // Epic sounds
        world.playSound(eyeLoc, Sound.ENTITY_GENERIC_EXPLODE, 1f, 1f);
        world.playSound(eyeLoc, Sound.ENTITY_WARDEN_SONIC_BOOM, 1f, 2f);
        world.playSound(eyeLoc, Sound.ENTITY_BLAZE_SHOOT, 1f, 1f);

        // Ray trace to check for blocks (so beam doesn't go through or around blocks)
        RayTraceResult blockResult = world.rayTraceBlocks(eyeLoc, direction, range);
        // The beam stops at the first solid block, or at the full range if none is hit.
        double maxDistance = range;
        
        // If we hit a block, stop the beam there
        if (blockResult != null && blockResult.getHitPosition() != null) {
            maxDistance = eyeLoc.toVector().distance(blockResult.getHitPosition());
        }

        boolean hit = false;
        // Starts 1.5 blocks ahead so the caster's own area is passed over, and advances in
        // half-block steps, all within a single tick.
        double distance = 1.5;

        // Single beam path
        while (distance <= maxDistance && !hit) {
            Location current = eyeLoc.clone().add(direction.clone().multiply(distance));
            
            // Dense beam particles
            world.spawnParticle(Particle.DUST, current, 1, 0, 0, 0, 0,
                new Particle.DustOptions(Color.YELLOW, 1.5f));
            
            // Trailing lighter particles
            if (distance % 1 < 0.5) {
                world.spawnParticle(Particle.DUST_COLOR_TRANSITION, current, 1, 0, 0, 0, 0,
                    new Particle.DustTransition(Color.YELLOW, Color.WHITE, 1.0f));
            }

            // Star effects every 3 blocks
            if (distance % 3 < 0.5) {
                // Each star is a text display scaled to 0.5 that always faces the viewer at full
                // brightness.
                TextDisplay star = world.spawn(current, TextDisplay.class, td -> {
                    td.text(Component.text("\u2b50").color(NamedTextColor.YELLOW));
                    td.setBillboard(Display.Billboard.CENTER);
                    td.setBrightness(new Display.Brightness(15, 15));
                    td.setTransformation(new Transformation(
                        new Vector3f(0, 0, 0), new AxisAngle4f(0, 0, 0, 1),
                        new Vector3f(0.5f, 0.5f, 0.5f), new AxisAngle4f(0, 0, 0, 1)
                    ));
                    td.setInterpolationDelay(0);
                    // With a 10-tick interpolation, the scale change one tick later grows the star
                    // from 0.5 to 2.0 over half a second.
                    td.setInterpolationDuration(10);
                });

                // Burst outward
                new BukkitRunnable() {
                    @Override public void run() {
                        if (!star.isValid()) return;
                        star.setTransformation(new Transformation(
                            new Vector3f(0, 0, 0), new AxisAngle4f(0, 0, 0, 1),
                            new Vector3f(2f, 2f, 2f), new AxisAngle4f(0, 0, 0, 1)
                        ));
                    }
                }.runTaskLater(plugin, 1L);

                // Stars are removed after 20 ticks; the validity check skips stars already gone,
                // for example with an unloaded chunk.
                new BukkitRunnable() {
                    @Override public void run() { if (star.isValid()) star.remove(); }
                }.runTaskLater(plugin, 20L);
            }

            // Check for entities
            for (Entity e : world.getNearbyEntities(current, 1, 1.5, 1)) {
                if (!(e instanceof LivingEntity target)) continue;
                if (e.equals(player)) continue;
                if (e instanceof ArmorStand) continue;
                if (e instanceof org.bukkit.entity.Display) continue;
                if (e instanceof Player pp) {
                    if (plugin.getTrustManager() != null && plugin.getTrustManager().isTrusted(player, pp)) continue;
                }
                // Found target! Apply damage
                target.setNoDamageTicks(0); // Reset i-frames
                applyTrueDamage(target, damage, player);
                // Setting hit stops both this loop and the beam walk, so at most one entity is
                // damaged per cast.
                hit = true;
                break;
            }

            distance += 0.5;
        }
    }

    /* 
     * Moonlit Shadows - True Invisibility with potion effect (Nighttime)
     * Makes player completely invisible with no particles for a configured duration
     */

    private void useMoonlitShadows(Player player) {
        // Makes the player invisible for a configured time by potion effect, by hiding them from
        // other online players, and by giving them a personal world border, then schedules the
        // reveal.
        String ability = "eclipse_moonlit_shadows";
        if (plugin.getCooldownManager().isOnCooldown(player, ability)) {
            player.sendActionBar(mm.deserialize("<red>Moonlit Shadows on cooldown! <yellow>("
                + plugin.getCooldownManager().getRemainingCooldownFormatted(player, ability) + " remaining)"));
            return;
        }

        int cooldownSeconds = plugin.getConfig().getInt("abilities.eclipse.moonlit_shadows.cooldown", 30);
        int durationSeconds = plugin.getConfig().getInt("abilities.eclipse.moonlit_shadows.duration", 4);
        // The default duration of 4 seconds becomes 80 ticks, used for both the potion and the
        // scheduled reveal.
        int durationTicks = durationSeconds * 20;

        plugin.getCooldownManager().setCooldown(player, ability, cooldownSeconds * 1000L);
        startCooldownBar(player, "Moonlit Shadows", cooldownSeconds, BarColor.PURPLE);

        // Set player as shadowed for tracking
        shadowedPlayers.add(player.getUniqueId());
        
        // Apply potion invisibility effect
        player.removePotionEffect(PotionEffectType.INVISIBILITY);
        // Amplifier 0, with ambient, particles and icon all turned off.
        player.addPotionEffect(new PotionEffect(
            PotionEffectType.INVISIBILITY,
            durationTicks,
            0,
            false,
            false,
            false
        ));

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 0.5f);
        player.getWorld().spawnParticle(Particle.SQUID_INK, player.getLocation(), 20, 0, 0, 0, 0);
        
        player.getWorld().getWorldBorder();
        
        // Temporary per-player world border whose warning distance spans the whole border
        WorldBorder tempBorder = Bukkit.createWorldBorder();
        tempBorder.setCenter(player.getLocation());
        tempBorder.setSize(59999968);
        tempBorder.setWarningDistance(59999968);
        player.setWorldBorder(tempBorder);
        
        // Hide from other players using Bukkit's hidePlayer
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(player)) {
                other.hidePlayer(plugin, player);
            }
        }
        
        player.sendActionBar(mm.deserialize("<dark_purple><bold>Moonlit Shadows!"));

        // Keep an INVISIBLE indicator on the action bar while shadowed
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline() || !shadowedPlayers.contains(player.getUniqueId())) {
                    cancel();
                    return;
                }
                player.sendActionBar(mm.deserialize("<red><bold>INVISIBLE"));
            }
        }.runTaskTimer(plugin, 0L, 5L);

        // Schedule reveal - use player UUID to survive logout
        final UUID playerUUID = player.getUniqueId();
        
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            revealPlayerById(playerUUID);
        }, durationTicks);
    }
    
    /**
     * Reveal player by UUID - survives logout as player object becomes invalid
     */
    private void revealPlayerById(UUID playerUUID) {
        // Always resets potion, border and visibility for an online player, but plays the reveal
        // effects only when the id was still in the set; a reveal that already ran through death
        // or quit stays silent.
        boolean wasShadowed = shadowedPlayers.remove(playerUUID);
        
        Player player = Bukkit.getPlayer(playerUUID);
        if (player != null) {
            // Remove potion effect
            player.removePotionEffect(PotionEffectType.INVISIBILITY);
            
            // Remove world border
            player.setWorldBorder(null);
            
            // Show to all players
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (!other.equals(player)) {
                    other.showPlayer(plugin, player);
                }
            }
            
            if (wasShadowed) {
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 0.5f);
                player.getWorld().spawnParticle(Particle.SQUID_INK, player.getLocation(), 20, 0, 0, 0, 0);
            }
        }
    }
    
    /**
     * Listen for player joining - if they were invisible, they're no longer
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Handles both sides of a join: the joining player may be shadowed, or others may be.
        Player player = event.getPlayer();
        // If they were shadowed before (they probably logged out while invisible)
        if (shadowedPlayers.contains(player.getUniqueId())) {
            revealPlayerById(player.getUniqueId());
        }
        
        // Also hide any shadowed players from this joining player
        for (UUID uuid : shadowedPlayers) {
            Player shadowed = Bukkit.getPlayer(uuid);
            if (shadowed != null && !shadowed.equals(player)) {
                player.hidePlayer(plugin, shadowed);
            }
        }
    }
    
    /**
     * Handle respawn during shadows
     */
    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        if (shadowedPlayers.contains(player.getUniqueId())) {
            // Reveal after respawn tick
            Bukkit.getScheduler().runTask(plugin, () -> {
                revealPlayerById(player.getUniqueId());
            });
        }
    }

    /**
     * Reveal for an online player object; it does nothing unless the player's id was still
     * shadowed, so repeated calls are harmless.
     */
    private void revealPlayer(Player player) {
        if (!shadowedPlayers.remove(player.getUniqueId())) return;

        // Remove potion effect
        player.removePotionEffect(PotionEffectType.INVISIBILITY);
        
        // Show to all players again
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(player)) {
                other.showPlayer(plugin, player);
            }
        }

        // Passing null gives the player back the border of their world.
        player.setWorldBorder(null);

        if (player.isOnline()) {
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 0.5f);
            player.getWorld().spawnParticle(Particle.SQUID_INK, player.getLocation(), 20, 0, 0, 0, 0);
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Dying while shadowed ends the invisibility at once instead of waiting for the scheduled
        // reveal.
        Player player = event.getEntity();
        if (shadowedPlayers.contains(player.getUniqueId())) {
            revealPlayer(player);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clears every per-player record so no charge or invisibility carries past the logout.
        Player player = event.getPlayer();
        if (shadowedPlayers.contains(player.getUniqueId())) {
            revealPlayer(player);
        }
        // Removing these entries makes any running inferno or leap charge task cancel itself on
        // its next tick.
        solarInfernoCharging.remove(player.getUniqueId());
        leapChargeStart.remove(player.getUniqueId());
        // The leap charge task is also cancelled directly, so it does not wait for its own check.
        BukkitRunnable chargeTask = leapChargeTasks.remove(player.getUniqueId());
        if (chargeTask != null) chargeTask.cancel();
    }

    /* 
     * Cooldown Bar Utility 
     */

    private void startCooldownBar(Player player, String abilityName, int cooldownSeconds, BarColor color) {
        // One bar per player and ability name; a new cooldown for the same pair removes the old
        // bar from its viewers.
        String key = player.getUniqueId() + ":" + abilityName;
        if (cooldownBars.containsKey(key)) cooldownBars.get(key).removeAll();

        // The title uses legacy color codes rather than MiniMessage, since boss bars take a plain
        // string.
        BossBar bar = Bukkit.createBossBar(
            ChatColor.DARK_GRAY + abilityName,
            color, BarStyle.SOLID);
        bar.addPlayer(player);
        cooldownBars.put(key, bar);

        new BukkitRunnable() {
            double remaining = cooldownSeconds;
            @Override public void run() {
                // The old task sees it no longer owns the key and stops, so only the newest bar
                // counts down.
                if (cooldownBars.get(key) != bar) { cancel(); return; } // a newer bar took its place
                // With a cooldown of 0 this is true on the first run, so the bar ends at once and
                // no division by zero happens.
                if (remaining <= 0) {
                    bar.removeAll();
                    cooldownBars.remove(key);
                    player.sendMessage(mm.deserialize(
                        "<dark_gray>[Eclipse Sword] <green>" + abilityName + " is ready!"));
                    player.playSound(player.getLocation(), Sound.BLOCK_SCULK_SENSOR_CLICKING, 0.5f, 1.5f);
                    cancel();
                    return;
                }
                // Progress runs from 1.0 toward 0; for a 35-second cooldown, 0.1 seconds per
                // 2-tick run takes 350 runs, 700 ticks, matching 35 seconds at 20 ticks per
                // second.
                bar.setProgress(remaining / cooldownSeconds);
                remaining -= 0.1;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }
}
