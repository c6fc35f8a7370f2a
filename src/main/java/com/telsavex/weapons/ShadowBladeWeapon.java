/*
 * Builds a custom sword and implements its abilities for a Bukkit plugin. Two repeating tasks give
 * Speed and spawn ink particles to anyone holding it. Pressing the swap-hands key with it fires
 * three daggers, or, while sneaking, starts or ends an early Shadow Leap. Melee hits may pull a
 * target struck from behind. Leap state lives in three UUID-keyed collections that the travel
 * task, the early-landing path and the quit handler each clear together. Cooldown boss bars are
 * keyed "uuid:ability" so a new bar replaces an old one and quitting removes them.
 */
package com.telsavex.weapons;

import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;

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
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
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
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ShadowBladeWeapon extends BaseWeapon {

    /**
     * Used both as the held sword's model data and for the thrown dagger displays, so both render
     * the same model.
     */
    private static final int DAGGER_CMD = 10;
    /**
     * One shared parser for the action-bar and chat texts built below.
     */
    static        final MiniMessage mm = MiniMessage.miniMessage();

    /**
     * Each getter reads the config on every call, so edited values apply on the next use.
     * Cooldowns are in seconds (callers multiply by 1000 for milliseconds). Durations are in
     * ticks, e.g. 60 ticks of slowness is 3 s at 20 TPS. Levels are potion amplifiers, so 1 means
     * level II.
     */
    private int getLeapCooldown() { return plugin.getConfig().getInt("abilities.shadowblade.leap_cooldown", 30); }
    private int getDaggerCooldown() { return plugin.getConfig().getInt("abilities.shadowblade.dagger_cooldown", 15); }
    int getPassiveSpeedLevel() { return plugin.getConfig().getInt("abilities.shadowblade.passive_speed_level", 1); }
    private double getLeapDistance() { return plugin.getConfig().getDouble("abilities.shadowblade.leap_distance", 25.0); }
    private int getLeapInvisDuration() { return plugin.getConfig().getInt("abilities.shadowblade.leap_invis_duration", 36); }
    double getDaggerDistance() { return plugin.getConfig().getDouble("abilities.shadowblade.dagger_distance", 100.0); }
    private double getDaggerDamage() { return plugin.getConfig().getDouble("abilities.shadowblade.dagger_damage", 3.0); }
    double getDaggerVelocity() { return plugin.getConfig().getDouble("abilities.shadowblade.dagger_velocity", 1.5); }
    double getDaggerHitbox() { return plugin.getConfig().getDouble("abilities.shadowblade.dagger_hitbox", 0.8); }
    private int getDaggerSlowDuration() { return plugin.getConfig().getInt("abilities.shadowblade.dagger_slow_duration", 60); }
    private int getDaggerSlowLevel() { return plugin.getConfig().getInt("abilities.shadowblade.dagger_slow_level", 1); }
    private int getDaggerBlindDuration() { return plugin.getConfig().getInt("abilities.shadowblade.dagger_blind_duration", 60); }
    private double getBackstabPullChance() { return plugin.getConfig().getDouble("abilities.shadowblade.backstab_pull_chance", 0.3); }
    double getBackstabPullStrength() { return plugin.getConfig().getDouble("abilities.shadowblade.backstab_pull_strength", 0.35); }

    /**
     * Keyed by "<uuid>:<ability name>", so each player has at most one bar per ability.
     */
    final Map<String, BossBar> cooldownBars = new HashMap<>();
    /**
     * Holds the UUIDs of players mid-leap; the travel task stops itself once its player is no
     * longer here.
     */
    final Set<UUID> leapInProgress = new HashSet<>();
    /**
     * The travel task updates this each tick with its latest virtual position, which an early
     * landing teleports to.
     */
    final Map<UUID, Location> leapCurrentPos = new HashMap<>();
    /**
     * Lets the early-landing path and onQuit cancel a running travel task.
     */
    final Map<UUID, BukkitRunnable> leapTasks = new HashMap<>();

    public ShadowBladeWeapon(TelsaVex plugin) {
        super(plugin);
        // Each instance starts its own two timers, which run for as long as the plugin runs.
        startPassiveEffects();
        startAuraEffect();
    }

    @Override public String getWeaponId() { return "shadowblade"; }
    @Override public String getWeaponName() { return "<gradient:#1a1a1a:#424242:#6a6a6a>Shadow Blade</gradient>"; }
    @Override public Material getBaseMaterial() { return Material.NETHERITE_SWORD; }
    @Override public int getCustomModelData() { return DAGGER_CMD; }
    @Override protected String getTooltipStyleKey() { return "shadow_blade/shadow_blade"; }

    @Override
    public ItemStack createWeapon() {
        // Cooldown seconds are written into the lore when the item is built, so later config
        // changes do not update items that already exist.
        int leapCd = getLeapCooldown();
        int daggerCd = getDaggerCooldown();
        List<String> lore = Arrays.asList(
                "<gold>Shadow Daggers <yellow>(F) <dark_gray>- <white>⏱" + daggerCd + "s",
                "<gray>Throw three Shadow Daggers where you look,",
                "<gray>inflicting Slowness II and Blindness for a short duration.",
                "",
                "<gold>Shadow Leap <yellow>(Crouch-F) <dark_gray>- <white>⏱" + leapCd + "s",
                "<gray>Plunge into the shadows for 1s, controlling where",
                "<gray>you teleport to by looking. Press F again to",
                "<gray>teleport early.",
                "",
                "<gold>Passives",
                "<gray>- When backstabbing, you have a 30% chance to pull enemies.",
                "<gray>- When held, gain permanent Speed II."
        );
        // The string tag WEAPON_KEY = "shadowblade" is what isThisWeapon checks. Enchant levels
        // come from the config, and the given defaults apply when a key is missing.
        return new ItemBuilder(getBaseMaterial()).withDisplayName(nameWithTooltip()).withLore(withTooltip(lore))
                .withCustomModelData(getCustomModelData())
                .withTooltipStyle(resolveTooltipStyle())
                .withEnchant(Enchantment.SHARPNESS, plugin.getConfig().getInt("enchants.shadowblade.sharpness", 5))
                .withEnchant(Enchantment.LOOTING, plugin.getConfig().getInt("enchants.shadowblade.looting", 3))
                .withEnchant(Enchantment.SWEEPING_EDGE, plugin.getConfig().getInt("enchants.shadowblade.sweeping_edge", 3))
                .withEnchant(Enchantment.UNBREAKING, plugin.getConfig().getInt("enchants.shadowblade.unbreaking", 10))
                .withEnchant(Enchantment.MENDING, plugin.getConfig().getInt("enchants.shadowblade.mending", 1))
                .withGlint(true)
                .withRarity(ItemRarity.EPIC)
                .withStringData(WEAPON_KEY, getWeaponId())
                .build();
    }

    /**
     * Every 20 ticks it applies a 40-tick Speed effect, so the effect overlaps and never runs out
     * while the sword is held. It lapses within about two seconds of switching away.
     */
    private void startPassiveEffects() {
        new BukkitRunnable() {
            @Override public void run() {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (!isHoldingThisWeapon(p)) continue;
                    // ambient and particles are both false, so the buff shows no swirl particles.
                    p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 40, getPassiveSpeedLevel(), false, false));
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    private void startAuraEffect() {
        new BukkitRunnable() {
            @Override public void run() {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (!isHoldingThisWeapon(p)) continue;
                    // One or two particles, each with a 50% chance.
                    int count = 1 + (Math.random() < 0.5 ? 1 : 0);
                    p.getWorld().spawnParticle(Particle.SQUID_INK,
                            p.getLocation().add((Math.random() - 0.5) * 0.4, 0.05, (Math.random() - 0.5) * 0.4),
                            count, 0.1, 0.0, 0.1, 0.01);
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * The swap-hands key (F by default) triggers both abilities. Only the main-hand item counts.
     */
    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent e) {
        Player p = e.getPlayer();
        if (skipDefaultActivation(p)) return;
        ItemStack held = p.getInventory().getItemInMainHand();
        if (held == null || !isThisWeapon(held)) return;

        // Cancelled so the sword is not actually moved to the off hand.
        e.setCancelled(true);

        // Sneaking picks the leap and standing picks the daggers. A leap already in progress is
        // handled inside useShadowLeap, whatever the cooldown.
        if (p.isSneaking()) {
            useShadowLeap(p);
        } else {
            useShadowDagger(p);
        }
    }

    /**
     * Read once when a leap starts, so toggling it does not affect a leap already in flight.
     */
    boolean canPhaseThrough() {
        return plugin.getConfig().getBoolean("abilities.shadowblade.leap_phase_through", false);
    }

    /**
     * A first press starts the leap. A press while the leap runs lands early at the travel task's
     * latest position. Only the first case checks and sets the cooldown, so an early landing costs
     * no extra cooldown.
     */
    private void useShadowLeap(Player p) {
        // If already in leap, teleport to current position (abort travel, land early)
        if (leapInProgress.contains(p.getUniqueId())) {
            // This is still null if the key is pressed again before the travel task's first run.
            // In that case the leap just ends in place with no teleport.
            Location earlyPos = leapCurrentPos.get(p.getUniqueId());
            if (earlyPos != null) {
                // Cloned because findSafeLanding moves the Location it is given.
                earlyPos = findSafeLanding(earlyPos.clone());
                earlyPos.setPitch(p.getLocation().getPitch());
                earlyPos.setYaw(p.getLocation().getYaw());
                p.teleport(earlyPos);
                p.playSound(earlyPos, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 0.8f);
                p.getWorld().spawnParticle(Particle.SQUID_INK,
                        earlyPos.clone().add(0, 1, 0), 50, 1, 1, 1, 0.03);
            }
            // End the leap state and stop the travel task
            p.setWorldBorder(null);
            p.removePotionEffect(PotionEffectType.INVISIBILITY);
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (!other.equals(p)) other.showPlayer(plugin, p);
            }
            leapInProgress.remove(p.getUniqueId());
            leapCurrentPos.remove(p.getUniqueId());
            // Removing the UUID from leapInProgress above also makes a still-scheduled run end
            // itself. Cancelling here stops it at once.
            BukkitRunnable task = leapTasks.remove(p.getUniqueId());
            if (task != null) task.cancel();
            return;
        }

        if (plugin.getCooldownManager().isOnCooldown(p, "shadowblade_leap")) {
            String remaining = plugin.getCooldownManager().getRemainingCooldownFormatted(p, "shadowblade_leap");
            p.sendActionBar(mm.deserialize("<red>Shadow Leap on cooldown! <yellow>(" + remaining + " remaining)"));
            return;
        }

        // The cooldown and its bar start before the leap begins, so aborting early does not refund
        // time.
        plugin.getCooldownManager().setCooldown(p, "shadowblade_leap", getLeapCooldown() * 1000L);
        startCooldownBar(p, "Shadow Leap", getLeapCooldown(), BarColor.PURPLE);

        leapInProgress.add(p.getUniqueId());
        p.sendActionBar(mm.deserialize("<dark_gray>Shadow Leap!"));
        p.playSound(p.getLocation(), Sound.BLOCK_SCULK_SENSOR_CLICKING, 1.0f, 0.5f);
        p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.6f, 0.5f);
        // With defaults, the 36 ticks cover the roughly 27 task runs of travel plus landing. The
        // effect is removed explicitly when the leap ends in any case.
        p.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, getLeapInvisDuration(), 0, false, false, false));

        // Hide from other players
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(p)) {
                // Invisibility alone still lets other players see held items and armor. hidePlayer
                // removes the player from their view completely until showPlayer is called.
                other.hidePlayer(plugin, p);
            }
        }

        // Per-player world border set far away with maximum warning distance
        WorldBorder hiddenBorder = Bukkit.createWorldBorder();
        // The border is centered 100000 blocks away and is 1 block wide. With a maximum warning
        // distance, the client is always inside the warning zone and shows its border-warning
        // tint. This only affects how things look and limits no movement nearby.
        hiddenBorder.setCenter(p.getLocation().getX() + 100000, p.getLocation().getZ() + 100000);
        hiddenBorder.setSize(1);
        hiddenBorder.setWarningDistance(Integer.MAX_VALUE);
        p.setWorldBorder(hiddenBorder);

        // Circular ink burst on charge
        Location burstOrigin = p.getLocation().clone();
        World burstWorld = burstOrigin.getWorld();
        // Runs for 10 ticks. Each tick places 16 points at 22.5° steps, with a random radius
        // between 0.6 and 2.0 blocks (2 × 0.3 to 2 × 1.0).
        new BukkitRunnable() {
            int circles = 0;
            @Override public void run() {
                if (circles >= 10) { cancel(); return; }
                for (int i = 0; i < 16; i++) {
                    double angle = (2 * Math.PI / 16) * i;
                    double dist = 2.0 * (0.3 + Math.random() * 0.7);
                    double px = Math.cos(angle) * dist;
                    double pz = Math.sin(angle) * dist;
                    Location pLoc = burstOrigin.clone().add(px, 0.05, pz);
                    burstWorld.spawnParticle(Particle.SQUID_INK, pLoc, 1, 0.1, 0.0, 0.1, 0.005);
                    burstWorld.spawnParticle(Particle.SMOKE, pLoc, 1, 0.05, 0.0, 0.05, 0.002);
                }
                circles++;
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Forward travel: 16 ticks forward, then auto-landing
        final boolean phaseThrough = canPhaseThrough();
        // The player's body is not moved during travel. A virtual point starts here and is steered
        // by where the player looks, and the player is teleported only at landing.
        final Location startLoc = p.getLocation().clone();
        final World startWorld = startLoc.getWorld();
        BukkitRunnable task = new BukkitRunnable() {
            int ticks = 0;
            final double totalDist = getLeapDistance();
            final int totalSteps = 16;
            // With the default distance, 25 / 16 = 1.5625 blocks per tick.
            final double stepSize = totalDist / totalSteps;
            Location currentPos = startLoc.clone();
            boolean inLandingPhase = false;
            Location landingPos = null;
            @Override public void run() {
                // Ends when the player logs off or leapInProgress was cleared by an early landing
                // or by onQuit.
                if (!p.isOnline() || !leapInProgress.contains(p.getUniqueId())) {
                    endLeap();
                    cancel();
                    return;
                }

                // Recorded before this tick's move, so an early landing uses the last position
                // already reached.
                leapCurrentPos.put(p.getUniqueId(), currentPos.clone());

                // The landing phase holds for 10 ticks, marking the spot with ink, then teleports
                // the player there.
                if (inLandingPhase) {
                    ticks++;

                    startWorld.spawnParticle(Particle.SQUID_INK,
                            landingPos.clone().add(0, 1, 0),
                            3, 0.3, 0.5, 0.3, 0.01);

                    if (ticks >= 10) {
                        Location finalLanding = findSafeLanding(landingPos.clone());
                        // Keeps the player's current view instead of the stored location's yaw and
                        // pitch.
                        finalLanding.setPitch(p.getLocation().getPitch());
                        finalLanding.setYaw(p.getLocation().getYaw());
                        p.teleport(finalLanding);

                        // Y is overwritten with 0.2 after scaling, so the push is a small hop plus
                        // up to 1.5 along the horizontal look. Looking steeply up or down leaves
                        // less horizontal push.
                        Vector momentum = p.getLocation().getDirection().normalize().multiply(1.5);
                        momentum.setY(0.2);
                        p.setVelocity(momentum);

                        startWorld.spawnParticle(Particle.SQUID_INK,
                                finalLanding.clone().add(0, 1, 0),
                                80, 1.5, 1.5, 1.5, 0.05);
                        startWorld.spawnParticle(Particle.SMOKE,
                                finalLanding.clone().add(0, 1, 0),
                                40, 1.0, 1.0, 1.0, 0.04);
                        startWorld.spawnParticle(Particle.LARGE_SMOKE,
                                finalLanding.clone().add(0, 1, 0),
                                20, 0.8, 0.8, 0.8, 0.03);

                        p.playSound(finalLanding, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 0.8f);
                        p.playSound(finalLanding, Sound.ENTITY_WITHER_SHOOT, 0.5f, 0.5f);

                        endLeap();
                        cancel();
                    }
                    return;
                }

                // After 16 move steps the path is frozen. ticks is reset and reused as the landing
                // counter.
                if (ticks >= totalSteps) {
                    inLandingPhase = true;
                    landingPos = currentPos.clone();
                    ticks = 0;
                    return;
                }

                Vector baseDir = p.getLocation().getDirection().normalize();
                // Downward looks are clamped to Y = -0.3 and then renormalized, e.g. (0.6, -0.8,
                // 0) becomes about (0.894, -0.447, 0), so the path dives less steeply. A look
                // straight down still normalizes back to (0, -1, 0).
                if (baseDir.getY() < -0.3) baseDir.setY(-0.3);
                Vector direction = baseDir.normalize();
                Location nextPos = currentPos.clone().add(direction.clone().multiply(stepSize));

                // With phasing, solid blocks are passed through, except bedrock, which ends travel
                // at the last open position. Without phasing, the step rises one block if that
                // block is free; otherwise it stays at its original height.
                if (nextPos.getBlock().getType().isSolid()) {
                    if (phaseThrough) {
                        // Phase through blocks until hitting bedrock landing
                        if (nextPos.getBlock().getType() == Material.BEDROCK) {
                            inLandingPhase = true;
                            landingPos = currentPos.clone();
                            ticks = 0;
                            return;
                        }
                    } else {
                        nextPos.add(0, 1, 0);
                        if (nextPos.getBlock().getType().isSolid()) {
                            nextPos.subtract(0, 1, 0);
                        }
                    }
                }

                // Drawn at the position before the move, so the trail lags one step behind the
                // virtual point.
                startWorld.spawnParticle(Particle.SQUID_INK,
                        currentPos.clone().add(0, 1, 0),
                        5, 0.15, 0.3, 0.15, 0.01);
                startWorld.spawnParticle(Particle.SMOKE,
                        currentPos.clone().add(0, 1, 0),
                        3, 0.1, 0.2, 0.1, 0.01);

                currentPos = nextPos;
                ticks++;
            }

            // A shared teardown for normal and aborted endings. It does not cancel the task, so
            // each caller does that right after.
            private void endLeap() {
                p.setWorldBorder(null);
                p.removePotionEffect(PotionEffectType.INVISIBILITY);
                for (Player other : Bukkit.getOnlinePlayers()) {
                    if (!other.equals(p)) other.showPlayer(plugin, p);
                }
                leapInProgress.remove(p.getUniqueId());
                leapCurrentPos.remove(p.getUniqueId());
                leapTasks.remove(p.getUniqueId());
            }
        };
        // Registered before scheduling so the early-landing path and onQuit can find and cancel
        // it.
        leapTasks.put(p.getUniqueId(), task);
        task.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Looks for a spot where the block at loc and the block above it are both non-solid, i.e. room
     * for a standing player. It changes and returns the given Location, so callers pass a clone.
     */
    Location findSafeLanding(Location loc) {
        // First it scans upward, checking the start and the 9 blocks above it.
        for (int i = 0; i < 10; i++) {
            Block below = loc.getBlock();
            if (!below.getType().isSolid() && !loc.clone().add(0, 1, 0).getBlock().getType().isSolid()) {
                return loc;
            }
            loc.add(0, 1, 0);
        }
        // Undoes the 10 upward steps, returning to the start height.
        loc.subtract(0, 10, 0);
        // Then it scans down from the start (checking it again) through 14 blocks below it.
        for (int i = 0; i < 15; i++) {
            Block below = loc.getBlock();
            if (!below.getType().isSolid() && !loc.clone().add(0, 1, 0).getBlock().getType().isSolid()) {
                return loc;
            }
            loc.subtract(0, 1, 0);
        }
        // If no gap is found, it returns the position 15 blocks below the start without any check.
        return loc;
    }

    /**
     * Fires three daggers side by side. Each is its own per-tick task with its own position,
     * display and hit set.
     */
    private void useShadowDagger(Player p) {
        if (plugin.getCooldownManager().isOnCooldown(p, "shadowblade_daggers")) {
            String remaining = plugin.getCooldownManager().getRemainingCooldownFormatted(p, "shadowblade_daggers");
            p.sendActionBar(mm.deserialize("<red>Shadow Dagger on cooldown! <yellow>(" + remaining + " remaining)"));
            return;
        }

        // The cooldown is set before firing, so it applies even if no dagger hits.
        plugin.getCooldownManager().setCooldown(p, "shadowblade_daggers", getDaggerCooldown() * 1000L);
        startCooldownBar(p, "Shadow Dagger", getDaggerCooldown(), BarColor.PURPLE);
        p.playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 0.8f, 1.5f);
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1f, 0.5f);
        p.swingMainHand();

        Location eyeLoc = p.getEyeLocation();
        Vector dir = eyeLoc.getDirection().normalize();
        // dir × world-up is horizontal and points to the player's right, and it sets the side
        // offsets of the three daggers.
        Vector right = dir.clone().crossProduct(new Vector(0, 1, 0)).normalize();
        double spacing = 1.0;
        double damage = getDaggerDamage();
        int slowDuration = getDaggerSlowDuration();
        int slowLevel = getDaggerSlowLevel();
        int blindDuration = getDaggerBlindDuration();

        // i = -1, 0, 1 places the daggers 1 block left, centered and 1 block right, all starting 1
        // block ahead of the eyes.
        for (int i = -1; i <= 1; i++) {
            Location startBase = eyeLoc.clone().add(dir.clone().multiply(1.0));
            Location start = startBase.add(right.clone().multiply(i * spacing));
            // Each dagger has its own set, so separate daggers can each hit the same entity once.
            Set<UUID> hit = new HashSet<>();

            new BukkitRunnable() {
                double traveled = 0;
                // Read once per dagger. At the default 1.5 blocks per tick, 100 blocks takes about
                // 67 ticks.
                final double maxDist = getDaggerDistance();
                Location cur = start.clone();
                ItemDisplay daggerDisplay = null;
                @Override public void run() {
                    // Running out of range or the thrower going offline ends the dagger with an X
                    // mark where it stopped.
                    if (traveled >= maxDist || !p.isOnline()) {
                        spawnXShape(p, cur);
                        if (daggerDisplay != null) daggerDisplay.remove();
                        cancel();
                        return;
                    }

                    // Spawn dagger display lazily
                    if (daggerDisplay == null) {
                        daggerDisplay = spawnDaggerDisplay(p, cur, dir);
                    }

                    // Tip moves at dagger velocity
                    double velocity = getDaggerVelocity();

                    // The ray covers this tick's whole step before moving, so a dagger cannot skip
                    // over a thin block between ticks. Fluids are ignored, and the final true
                    // ignores passable blocks.
                    RayTraceResult blockHit = p.getWorld().rayTraceBlocks(cur, dir, velocity,
                            FluidCollisionMode.NEVER, true);

                    // If hit a block, land it there
                    if (blockHit != null && blockHit.getHitBlock() != null) {
                        Location hitLoc = blockHit.getHitPosition().toLocation(p.getWorld());
                        // Pulled back 0.1 along the path so the impact point sits just in front of
                        // the block face.
                        hitLoc.subtract(dir.clone().multiply(0.1));
                        if (daggerDisplay != null && daggerDisplay.isValid()) {
                            daggerDisplay.teleport(hitLoc);
                        }
                        spawnXShape(p, hitLoc);
                        // The display is removed on the same tick, so after a block hit only the
                        // ink X is left.
                        if (daggerDisplay != null) daggerDisplay.remove();
                        cancel();
                        return;
                    }

                    // Move dagger forward
                    cur.add(dir.clone().multiply(velocity));
                    traveled += velocity;

                    // Update display position
                    if (daggerDisplay != null && daggerDisplay.isValid()) {
                        daggerDisplay.teleport(cur);
                    }

                    // Faint trail behind dagger
                    for (int t = 1; t <= 6; t++) {
                        // Six points every 0.5 blocks draw a trail 3 blocks long behind the tip.
                        Location trail = cur.clone().subtract(dir.clone().multiply(t * 0.5));
                        p.getWorld().spawnParticle(Particle.FIREWORK, trail, 1, 0.03, 0.03, 0.03, 0.01);
                        p.getWorld().spawnParticle(Particle.END_ROD, trail, 1, 0.03, 0.03, 0.03, 0.0);
                    }

                    // getNearbyEntities takes half-extents, so the default 0.8 checks a 1.6-block
                    // box around the dagger's new position.
                    double hb = getDaggerHitbox();
                    for (Entity e : p.getWorld().getNearbyEntities(cur, hb, hb, hb)) {
                        if (!(e instanceof LivingEntity le)) continue;
                        if (le.equals(p) || le instanceof ArmorStand) continue;
                        if (hit.contains(le.getUniqueId())) continue;
                        // Players the thrower trusts, according to the trust manager, are passed
                        // over as well.
                        if (le instanceof Player target && plugin.getTrustManager().isTrusted(p, target)) continue;

                        hit.add(le.getUniqueId());
                        // Damage and effects use the values read when the daggers were thrown.
                        // With defaults, slowness amplifier 1 gives Slowness II for 60 ticks.
                        applyTrueDamage(le, damage, p);
                        le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, slowDuration, slowLevel));
                        le.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, blindDuration, 0));

                        // Impact particles
                        le.getWorld().spawnParticle(Particle.DUST, le.getLocation().add(0, 1, 0),
                                20, 0.3, 0.3, 0.3, 0, new Particle.DustOptions(Color.WHITE, 0.8f));
                        le.getWorld().spawnParticle(Particle.END_ROD, le.getLocation().add(0, 1, 0),
                                10, 0.3, 0.3, 0.3, 0.02);
                        le.getWorld().playSound(le.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG, 0.8f, 1.2f);
                        spawnXShape(p, le.getLocation().clone().add(0, 1, 0));

                        // Remove dagger display on hit
                        if (daggerDisplay != null) daggerDisplay.remove();
                        // A dagger stops at the first entity it damages, so each one hits at most
                        // one target.
                        cancel();
                        return;
                    }
                }
            }.runTaskTimer(plugin, 0L, 1L);
        }
        p.sendActionBar(mm.deserialize("<dark_gray>Shadow Daggers fired!"));
    }

    /** Spawn an ItemDisplay showing the dagger model, oriented along the throw direction. */
    ItemDisplay spawnDaggerDisplay(Player owner, Location loc, Vector dir) {
        // This plain sword carries only the dagger model data, with no weapon tag or enchants.
        ItemStack daggerItem = new ItemStack(Material.NETHERITE_SWORD);
        ItemMeta meta = daggerItem.getItemMeta();
        if (meta != null) {
            setItemCmd(meta, DAGGER_CMD);
            daggerItem.setItemMeta(meta);
        }

        ItemDisplay display = (ItemDisplay) owner.getWorld().spawnEntity(loc, EntityType.ITEM_DISPLAY);
        display.setItemStack(daggerItem);
        display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);

        // Orient tip (+Z, toward blade end) forward along dir, pommel behind
        // Compose yaw (around Y) then pitch (around X)
        double yaw = Math.atan2(-dir.getX(), dir.getZ()) + Math.PI;
        // yaw = atan2(-x, z) + π and pitch = asin(-y) come from the unit direction. In the product
        // the pitch turns the model first and the yaw second.
        double pitch = Math.asin(-dir.getY());
        Quaternionf rot = new Quaternionf(
                new AxisAngle4f((float) yaw, 0, 1, 0))
                .mul(new Quaternionf(new AxisAngle4f((float) pitch, 1, 0, 0)));

        // Center the mesh on the entity and keep it slim
        display.setTransformation(new Transformation(
                new Vector3f(-0.1f, -0.1f, -0.5f),
                rot,
                new Vector3f(0.2f, 0.2f, 1.0f),
                new Quaternionf()
        ));
        // Block and sky light fixed at 15 keep the dagger fully lit in dark places.
        display.setBrightness(new Display.Brightness(15, 15));

        return display;
    }

    /**
     * Orients the X by the player's current look, not the dagger's path, so the mark always faces
     * the player wherever it is drawn.
     */
    void spawnXShape(Player p, Location center) {
        Vector dir = p.getLocation().getDirection().normalize();
        Location eye = p.getEyeLocation();
        Location xCenter = center.clone();
        Vector right = dir.clone().crossProduct(new Vector(0, 1, 0)).normalize();
        // right and up are both perpendicular to the look, so the X lies in a plane facing the
        // viewer.
        Vector up = right.clone().crossProduct(dir).normalize();

        World w = p.getWorld();

        // Ink X-shape at the impact point, facing the player: two diagonal lines forming an X
        for (double t = -1; t <= 1; t += 0.1) {
            Location point = xCenter.clone().add(right.clone().multiply(t)).add(up.clone().multiply(t));
            w.spawnParticle(Particle.SQUID_INK, point, 1, 0, 0, 0, 0);
        }
        for (double t = -1; t <= 1; t += 0.1) {
            Location point = xCenter.clone().add(right.clone().multiply(t)).add(up.clone().multiply(-t));
            w.spawnParticle(Particle.SQUID_INK, point, 1, 0, 0, 0, 0);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent e) {
        // Any damage where the damager is a player holding the sword triggers the slash visuals
        // and the pull roll.
        if (!(e.getDamager() instanceof Player p)) return;
        if (!(e.getEntity() instanceof LivingEntity target)) return;
        if (!isHoldingThisWeapon(p)) return;

        spawnSidewaysSlash(p, target.getLocation().add(0, 1, 0));
        p.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1f, 0.6f);

        // The chance roll comes first. The pull happens only if the roll passes and the hit also
        // comes from behind.
        if (Math.random() < getBackstabPullChance()) {
            // toMe points from the target to the attacker. A negative dot with the target's facing
            // means the attacker is behind it. For example, a target facing +Z hit from the -Z
            // side gives (0, 0, -1)·(0, 0, 1) = -1, so it is pulled.
            Vector toMe = p.getLocation().toVector().subtract(target.getLocation().toVector()).normalize();
            Vector targetForward = target.getLocation().getDirection().normalize();
            if (toMe.dot(targetForward) < 0) {
                target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.8f);
                // For 8 ticks the target's velocity is reset toward the attacker's current
                // position, so the pull follows the attacker if they move.
                new BukkitRunnable() {
                    int ticks = 0;
                    final int maxTicks = 8;
                    @Override public void run() {
                        if (ticks >= maxTicks || !target.isValid() || target.isDead()) { cancel(); return; }
                        Vector pullDir = p.getLocation().toVector().subtract(target.getLocation().toVector()).normalize();
                        // Strength grows by 0.03 per tick, from 0.35 up to 0.56 on the last tick
                        // with defaults. Y is forced to 0.1 to lift the target slightly off the
                        // ground.
                        pullDir.multiply(getBackstabPullStrength() + (ticks * 0.03)).setY(0.1);
                        target.setVelocity(pullDir);
                        target.getWorld().spawnParticle(Particle.SQUID_INK,
                                target.getLocation().add(0, 1, 0), 3, 0.2, 0.3, 0.2, 0.01);
                        ticks++;
                    }
                }.runTaskTimer(plugin, 0L, 1L);
            }
        }
    }

    private void spawnSidewaysSlash(Player p, Location center) {
        Vector dir = p.getLocation().getDirection().normalize();
        Vector right = dir.clone().crossProduct(new Vector(0, 1, 0)).normalize();
        // The tilt is random within ±60°. It rotates the slash line between the horizontal right
        // vector and world up.
        double tilt = (Math.random() * 2 - 1) * (Math.PI / 3);
        double cosT = Math.cos(tilt);
        double sinT = Math.sin(tilt);
        Vector arcUp = new Vector(0, 1, 0);
        Vector slashDir = right.clone().multiply(cosT).add(arcUp.clone().multiply(sinT)).normalize();
        // The line runs 1.4 blocks each side of the center, about 29 points.
        for (double t = -1.4; t <= 1.4; t += 0.1) {
            Location point = center.clone().add(slashDir.clone().multiply(t));
            center.getWorld().spawnParticle(Particle.SQUID_INK, point, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Each run on a 2-tick period takes off 0.1 s, which matches real seconds at 20 TPS. For
     * example, 15 s takes about 150 runs, or 300 ticks.
     */
    private void startCooldownBar(Player p, String ability, int seconds, BarColor color) {
        String key = p.getUniqueId() + ":" + ability;
        // An older bar for the same key is hidden from its players before being replaced in the
        // map.
        if (cooldownBars.containsKey(key)) {
            cooldownBars.get(key).removeAll();
        }
        BossBar bar = Bukkit.createBossBar(ChatColor.DARK_GRAY + ability, color, BarStyle.SOLID);
        bar.addPlayer(p);
        cooldownBars.put(key, bar);

        new BukkitRunnable() {
            double remaining = seconds;
            @Override public void run() {
                // When seconds is 0 or less, the first run finishes at once, so setProgress never
                // divides by zero.
                if (remaining <= 0) {
                    bar.removeAll();
                    cooldownBars.remove(key);
                    p.sendMessage(mm.deserialize("<dark_gray>[Shadow Blade] <green>" + ability + " is ready!"));
                    p.playSound(p.getLocation(), Sound.BLOCK_SCULK_SENSOR_CLICKING, 0.5f, 1.5f);
                    cancel();
                    return;
                }
                // The value is only set while remaining is above 0, so progress stays within 0 to
                // 1 as the boss bar API requires.
                bar.setProgress(remaining / seconds);
                remaining -= 0.1;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    @Override
    protected boolean isThisWeapon(ItemStack item) {
        // Guards against null and air before reading the tag that createWeapon writes.
        if (item == null || item.getType() == Material.AIR) return false;
        return ItemBuilder.hasStringData(item, WEAPON_KEY, getWeaponId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        // Clearing leapInProgress also makes any travel task still scheduled end on its next run.
        leapInProgress.remove(uuid);
        leapCurrentPos.remove(uuid);
        BukkitRunnable task = leapTasks.remove(uuid);
        // BukkitRunnable.cancel throws IllegalStateException if the task was never scheduled, and
        // it is ignored here.
        if (task != null) try { task.cancel(); } catch (IllegalStateException ignored) {}
        // Visibility for others is restored only when the player quit during a leap, since only a
        // leap hides them.
        if (task != null) {
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (!other.equals(e.getPlayer())) other.showPlayer(plugin, e.getPlayer());
            }
        }
        // Removes every bar for this player by matching the "<uuid>:" key prefix and hides each
        // bar before dropping it.
        cooldownBars.entrySet().removeIf(entry -> {
            if (entry.getKey().startsWith(uuid + ":")) {
                entry.getValue().removeAll();
                return true;
            }
            return false;
        });
    }
}
