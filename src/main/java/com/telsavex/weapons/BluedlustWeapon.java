/*
 * Implements a sword whose powers grow with the holder's stored kill count, capped at 5. Kills
 * unlock, in order, passive Speed, a periodic particle line to nearby players, a timed shrunken
 * invisible state, passive Strength, and a projectile that drags the first living entity it nears
 * back toward the thrower; every hit on a player can also start a damage-over-time. Two repeating
 * tasks started in the constructor drive the passives and the tracker, while event handlers
 * trigger the two active abilities on sneak plus left-click or sneak plus offhand swap. The
 * invisible state is kept in invisiblePlayers and several UUID-keyed maps of the player's
 * attribute values from before activation; makePlayerCompletelyInvisible must fill them before
 * endBloodTrail reads and clears them. Ability cooldowns, the trail duration and the freezing
 * effect are each shown through a boss bar driven by its own scheduler task.
 */
package com.telsavex.weapons;

import altar.crafting.ItemBuilder;
import altar.crafting.PlayerData;

import com.telsavex.TelsaVex;
import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class BluedlustWeapon extends BaseWeapon {

    /**
     * One shared MiniMessage parser turns the tag-formatted strings used throughout this class
     * into chat components.
     */
    private static final MiniMessage mm = MiniMessage.miniMessage();

    // Config accessors for abilities
    private long getHookCooldownMs() {
        // Every accessor rereads the plugin config on each call, so edited values apply at their
        // next use without rebuilding this object; cooldowns are configured in seconds and
        // converted here to milliseconds as a long, so the default 30 becomes 30000.
        return plugin.getConfig().getInt("abilities.bluedlust.hook_cooldown", 30) * 1000L;
    }

    private double getHookDistance() {
        return plugin.getConfig().getDouble("abilities.bluedlust.hook_distance", 20.0);
    }

    private double getHookDamage() {
        return plugin.getConfig().getDouble("abilities.bluedlust.hook_damage", 4.0);
    }

    private double getHookVelocity() {
        return plugin.getConfig().getDouble("abilities.bluedlust.hook_velocity", 2.2);
    }

    double getHookPullSpeed() {
        return plugin.getConfig().getDouble("abilities.bluedlust.hook_pull_speed", 0.65);
    }

    double getHookPullArc() {
        return plugin.getConfig().getDouble("abilities.bluedlust.hook_pull_arc", 0.08);
    }

    double getHookEntityRadius() {
        // Half-size of the box searched around the hook projectile each tick; with 1.9 the box
        // spans 3.8 blocks along each axis.
        return plugin.getConfig().getDouble("abilities.bluedlust.hook_entity_radius", 1.9);
    }

    int getCobwebClearRadius() {
        // Half-width of the cube of blocks cleared of cobwebs around a pulled target; the default
        // 3 covers a 7 by 7 by 7 cube.
        return plugin.getConfig().getInt("abilities.bluedlust.cobweb_clear_radius", 3);
    }

    private long getTrailCooldownMs() {
        return plugin.getConfig().getInt("abilities.bluedlust.trail_cooldown", 60) * 1000L;
    }

    int getTrailDuration() {
        // Converts configured seconds to server ticks at 20 per second, so the default 10 yields
        // 200 ticks; both the trail's potion durations and its timer use this tick count.
        return plugin.getConfig().getInt("abilities.bluedlust.trail_duration", 10) * 20;
    }

    private double getTrailScale() {
        return plugin.getConfig().getDouble("abilities.bluedlust.trail_scale", 0.5);
    }

    private double getTrailStepHeight() {
        return plugin.getConfig().getDouble("abilities.bluedlust.trail_step_height", 1.0);
    }

    private int getTrailSpeedLevel() {
        return plugin.getConfig().getInt("abilities.bluedlust.trail_speed_level", 2);
    }

    private int getTrailResistanceLevel() {
        return plugin.getConfig().getInt("abilities.bluedlust.trail_resistance_level", 9);
    }

    private int getTrailMiningFatigueLevel() {
        return plugin.getConfig().getInt("abilities.bluedlust.trail_mining_fatigue_level", 2);
    }

    private boolean getTrailInvisibility() {
        return plugin.getConfig().getBoolean("abilities.bluedlust.trail_invisibility", true);
    }

    private double getTrailSafeFallDistance() {
        // Replaces the player's base safe fall distance while the trail lasts; the value from
        // before activation is saved and put back by endBloodTrail.
        return plugin.getConfig().getDouble("abilities.bluedlust.trail_safe_fall_distance", 20.0);
    }

    private double getTrailJumpStrength() {
        // Set as the base jump strength while the trail lasts; the saved value is restored on
        // exit.
        return plugin.getConfig().getDouble("abilities.bluedlust.trail_jump_strength", 0.05);
    }

    private boolean getTrailDisableInteraction() {
        return plugin.getConfig().getBoolean("abilities.bluedlust.trail_disable_interaction", true);
    }

    private boolean getTrailExitOnJump() {
        return plugin.getConfig().getBoolean("abilities.bluedlust.trail_exit_on_jump", true);
    }

    private double getTrailExitLeapVelocity() {
        return plugin.getConfig().getDouble("abilities.bluedlust.trail_exit_leap_velocity", 0.55);
    }

    private double getTrailExitYVelocity() {
        return plugin.getConfig().getDouble("abilities.bluedlust.trail_exit_y_velocity", 0.85);
    }

    private int getTrailExitPauseTicks() {
        // Ticks between leaving the trail and the exit leap; negative values are clamped to zero
        // where this is read.
        return plugin.getConfig().getInt("abilities.bluedlust.trail_exit_pause_ticks", 5);
    }

    double getBleedDamage() {
        return plugin.getConfig().getDouble("abilities.bluedlust.bleed_damage", 1.0);
    }

    private int getBleedDuration() {
        // Total length of a bleed in ticks; with the default interval of 15 the damage pulses land
        // on ticks 0, 15, 30, 45, 60, 75 and 90, seven pulses in all.
        return plugin.getConfig().getInt("abilities.bluedlust.bleed_duration_ticks", 91);
    }

    private int getBleedTickInterval() {
        return plugin.getConfig().getInt("abilities.bluedlust.bleed_tick_interval", 15);
    }

    private int getBleedRegenDuration() {
        return plugin.getConfig().getInt("abilities.bluedlust.bleed_regen_duration", 5);
    }

    int getHookPullCount() {
        // Number of opening ticks of the hook pull that run at double speed.
        return plugin.getConfig().getInt("abilities.bluedlust.hook_pull_count", 5);
    }

    private long getBleedCooldownMs() {
        // Measured from the moment a target's previous bleed ended, not from when it began,
        // because applyBleed stamps the time only on completion or interruption.
        return plugin.getConfig().getInt("abilities.bluedlust.bleed_cooldown", 10) * 1000L;
    }

    private double getBleedChance() {
        // Probability per eligible hit, compared against Math.random(), so 0.15 means roughly 15
        // of every 100 eligible hits start a bleed.
        return plugin.getConfig().getDouble("abilities.bluedlust.bleed_chance", 0.15);
    }

    double getTrackerRange() {
        return plugin.getConfig().getDouble("abilities.bluedlust.tracker_range", 30.0);
    }

    int getSpeedLevel() {
        // A zero-based potion amplifier, so 1 gives Speed II; this key sits outside the abilities
        // section.
        return plugin.getConfig().getInt("bluedlust.speed_level", 1);
    }

    int getStrengthLevel() {
        // Also a zero-based amplifier, so the default 0 gives Strength I.
        return plugin.getConfig().getInt("bluedlust.strength_level", 0);
    }

    /**
     * UUIDs of players currently in the trail state; the protection, move and jump handlers all
     * key off this set, and endBloodTrail relies on its removal result to do its work only once.
     */
    final Set<UUID> invisiblePlayers = new HashSet<>();
    /**
     * Targets with a bleed in progress; a player in this set cannot be given a second, overlapping
     * bleed, and the freezing boss bar closes as soon as the UUID leaves it.
     */
    final Set<UUID> freezingPlayers = new HashSet<>();
    /**
     * Maps a bleed target to the wall-clock millisecond time their last bleed ended, spacing out
     * bleeds on the same victim no matter which attacker lands them.
     */
    final Map<UUID, Long> bleedCooldowns = new HashMap<>();
    /**
     * Keys are the player's UUID, a colon and an ability suffix, so the map holds at most one
     * cooldown bar per player per ability.
     */
    final Map<String, BossBar> cooldownBars = new HashMap<>(); // barKey -> BossBar

    // Blood Trail state tracking
    private final Map<UUID, Long> bloodTrailActivationTime = new HashMap<>();
    /**
     * The original-value maps are filled by makePlayerCompletelyInvisible before each attribute is
     * overwritten and emptied by endBloodTrail; for the four optional attributes, an absent key
     * means that attribute was not changed and is not restored.
     */
    private final Map<UUID, Double> bloodTrailOriginalScale = new HashMap<>();
    private final Map<UUID, Double> bloodTrailOriginalStep = new HashMap<>();
    private final Map<UUID, Double> bloodTrailOriginalSafeFall = new HashMap<>();
    private final Map<UUID, Double> bloodTrailOriginalJumpStrength = new HashMap<>();
    private final Map<UUID, Double> bloodTrailOriginalEntityRange = new HashMap<>();
    private final Map<UUID, Double> bloodTrailOriginalBlockRange = new HashMap<>();
    /**
     * Boss bars showing the remaining trail time, removed by the trail timer or by endBloodTrail,
     * whichever runs first.
     */
    final Map<UUID, BossBar> bloodTrailBars = new HashMap<>();

    /**
     * Starting the two repeating tasks here ties them to this object, so each instance constructed
     * runs its own pair for as long as the plugin does.
     */
    public BluedlustWeapon(TelsaVex plugin) {
        super(plugin);
        startPassiveEffects();
        startBloodTracker();
    }

    @Override
    public String getWeaponId() {
        return "bluedlust";
    }

    @Override
    public String getWeaponName() {
        return "<gradient:#1E90FF:#00BFFF:#1E90FF>Bluedlust</gradient>";
    }

    @Override
    public Material getBaseMaterial() {
        return Material.NETHERITE_SWORD;
    }

    @Override
    public int getCustomModelData() {
        return 15;
    }

    @Override
    protected String getTooltipStyleKey() {
        return "bluedlust/bluedlust";
    }

    @Override
    public ItemStack createWeapon() {
        // New swords show zero kills in their lore; the count shown later comes from the holder's
        // stored data through refreshHeldSwordLore.
        return buildSword(0);
    }

    /**
     * Builds the item with lore that embeds the kill count and the current cooldown values read
     * from config in seconds, and tags it with the weapon id under WEAPON_KEY.
     */
    private ItemStack buildSword(int kills) {
        int trailCd = plugin.getConfig().getInt("abilities.bluedlust.trail_cooldown", 60);
        int hookCd = plugin.getConfig().getInt("abilities.bluedlust.hook_cooldown", 30);
        // Arrays.asList gives a fixed-size list of MiniMessage strings, passed through withTooltip
        // before reaching the builder.
        List<String> lore = Arrays.asList(
                "<white>Bluedlust",
                "",
                "<dark_red>Kills: <red>" + kills + "<dark_gray>/5",
                "",
                "<gray>Grows stronger with kills (max 5).",
                "",
                "<gold>0 Kills <gray>- 15% bleed chance on hit.",
                "<gold>1 Kill <gray>- Permanent Speed II.",
                "<gold>2 Kills <gray>- Track nearby players (30 blocks).",
                "<gold>3 Kills <gray>- <yellow>Shift+Offhand <dark_gray>\u23F1" + trailCd + "s",
                "<gray>  Invisibility 10s. Can't attack/be hit.",
                "<gold>4 Kills <gray>- Permanent Strength I.",
                "<gold>5 Kills <gray>- <yellow>Shift-LMB <dark_gray>\u23F1" + hookCd + "s",
                "<gray>  Throw blood chain that pulls enemies.");
        return new ItemBuilder(getBaseMaterial())
                .withDisplayName(nameWithTooltip())
                .withLore(withTooltip(lore))
                .withCustomModelData(getCustomModelData())
                .withTooltipStyle(resolveTooltipStyle())
                .withEnchant(Enchantment.SHARPNESS, plugin.getConfig().getInt("enchants.bluedlust.sharpness", 5))
                .withEnchant(Enchantment.LOOTING, plugin.getConfig().getInt("enchants.bluedlust.looting", 5))
                .withEnchant(Enchantment.SWEEPING_EDGE, plugin.getConfig().getInt("enchants.bluedlust.sweeping_edge", 3))
                .withEnchant(Enchantment.UNBREAKING, plugin.getConfig().getInt("enchants.bluedlust.unbreaking", 10))
                .withEnchant(Enchantment.MENDING, plugin.getConfig().getInt("enchants.bluedlust.mending", 1))
                .withGlint(true)
                .withRarity(ItemRarity.UNCOMMON)
                .withStringData(WEAPON_KEY, getWeaponId())
                .build();
    }

    // ==================== PASSIVE EFFECTS ====================

    private void startPassiveEffects() {
        // Runs once a second after a one-second delay and grants 40-tick effects, so each grant
        // outlasts the gap to the next run; the buffs stay unbroken while the sword is held and
        // lapse within about two seconds after it is put away.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (isHoldingThisWeapon(player)) {
                        PlayerData.KillCounter counter = plugin.getPlayerDataManager().getData(player);
                        int kills = counter.getBloodlustKills();

                        // Thresholds are cumulative: a holder with 4 or 5 kills gets both Speed
                        // and Strength.
                        if (kills >= 1) {
                            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 40, getSpeedLevel(), false,
                                    false, true));
                        }
                        if (kills >= 4) {
                            player.addPotionEffect(
                                    new PotionEffect(PotionEffectType.STRENGTH, 40, getStrengthLevel(), false, false,
                                            true));
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    // ==================== BLOOD TRACKER (2 kills) ====================

    private void startBloodTracker() {
        // Every 100 ticks, starting at once, each holder with at least 2 kills gets a line drawn
        // to every other player within tracker range; the list is not filtered by trust or by the
        // trail state.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!isHoldingThisWeapon(player))
                        continue;

                    PlayerData.KillCounter counter = plugin.getPlayerDataManager().getData(player);
                    if (counter.getBloodlustKills() < 2)
                        continue;

                    List<Player> nearbyPlayers = getNearbyPlayers(player, getTrackerRange());
                    for (Player target : nearbyPlayers) {
                        drawParticleLine(player, target);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 100L);
    }

    /**
     * The same-world test comes first because Location.distanceSquared throws when the two
     * locations are in different worlds; comparing squared values skips a square root, so a range
     * of 30 accepts squared distances up to 900.
     */
    List<Player> getNearbyPlayers(Player player, double range) {
        List<Player> nearby = new ArrayList<>();
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.getWorld().equals(player.getWorld()) &&
                    !other.equals(player) &&
                    other.getLocation().distanceSquared(player.getLocation()) <= range * range) {
                nearby.add(other);
            }
        }
        return nearby;
    }

    /**
     * Steps from eye to eye in half-block increments: at a distance of 10 the loop runs i from 0
     * to 20, placing 21 bursts of five particles, the last at or just short of the target's eyes.
     * World.spawnParticle shows the line to every nearby player, not only the holder.
     */
    void drawParticleLine(Player from, Player to) {
        if (!from.getWorld().equals(to.getWorld()))
            return;

        Location start = from.getEyeLocation();
        Location end = to.getEyeLocation();

        Vector direction = end.toVector().subtract(start.toVector()).normalize();
        double distance = start.distance(end);

        for (int i = 0; i <= (int) (distance * 2); i++) { // Every 0.5 blocks
            Location point = start.clone().add(direction.clone().multiply(i * 0.5));
            from.getWorld().spawnParticle(
                    Particle.DAMAGE_INDICATOR,
                    point,
                    5,
                    0, 0, 0, 0);
        }
    }

    // ==================== INTERACT ====================

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Only the main-hand item counts, and nothing happens unless the player is sneaking, so
        // plain clicks with the sword behave normally.
        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();

        if (item == null || !isThisWeapon(item))
            return;
        if (!player.isSneaking())
            return;

        PlayerData.KillCounter counter = plugin.getPlayerDataManager().getData(player);
        int kills = counter.getBloodlustKills();

        Action action = event.getAction();
        // Physical actions such as stepping on pressure plates are in neither group and fall
        // through untouched.
        boolean rightClick = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
        boolean leftClick = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;

        // Shift + LMB - Blood Hook (5 kills)
        if (leftClick) {
            // The left click is cancelled whether or not the hook is unlocked; below 5 kills it
            // prints the unlock list instead.
            event.setCancelled(true);
            if (kills >= 5) {
                useBloodHook(player);
            } else {
                showKillsInfo(player, kills);
            }
            return;
        }

        // Shift + RMB - cancel an active Blood Trail
        if (rightClick) {
            // Sneak right-click only matters during the trail; otherwise it keeps its normal
            // effect.
            if (invisiblePlayers.contains(player.getUniqueId())) {
                event.setCancelled(true);
                // During the first 1000 ms the event is still cancelled, so the click then does
                // nothing at all; a missing activation time is handled the same way.
                Long activationTime = bloodTrailActivationTime.get(player.getUniqueId());
                // Allow 1 second grace period for cancellation
                if (activationTime == null || System.currentTimeMillis() - activationTime < 1000) {
                    return; // Too early to cancel, ignore
                }
                endBloodTrail(player);
            }
        }
    }

    /**
     * With ignoreCancelled, a swap already cancelled by another listener never reaches this
     * handler.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        // skipDefaultActivation is defined outside this class; when it returns true this handler
        // leaves the swap alone entirely.
        if (skipDefaultActivation(player))
            return;

        ItemStack item = player.getInventory().getItemInMainHand();

        if (item == null || !isThisWeapon(item))
            return;
        if (!player.isSneaking())
            return;

        // Cancelling keeps the sword in the main hand instead of moving it to the offhand, even
        // when the trail is still locked and only the info is shown.
        event.setCancelled(true);

        PlayerData.KillCounter counter = plugin.getPlayerDataManager().getData(player);
        int kills = counter.getBloodlustKills();

        // There is no check here for an already active trail; the trail cooldown, set at
        // activation, blocks a second activation while the trail runs as long as the configured
        // cooldown outlasts the trail, as the defaults of 60 and 10 seconds do.
        if (kills >= 3) {
            useBloodTrail(player);
        } else {
            showKillsInfo(player, kills);
        }
    }

    /**
     * Prints the unlock list, marking each line with a tick or a cross by comparing kills against
     * the same thresholds the handlers use.
     */
    private void showKillsInfo(Player player, int kills) {
        player.sendMessage(mm.deserialize("<dark_red><bold>===== BLUEDLUST KILLS ====="));
        player.sendMessage(mm.deserialize("<gray>Total Kills: <red>" + kills));
        player.sendMessage(Component.empty());
        player.sendMessage(mm.deserialize("<gray>Unlocked Abilities:"));

        player.sendMessage(mm.deserialize("<green>\u2713 Infection (0+ kills)"));
        player.sendMessage(
                mm.deserialize(kills >= 1 ? "<green>\u2713 Speed II (1+ kill)" : "<gray>\u2717 Speed II (1+ kill)"));
        player.sendMessage(mm.deserialize(
                kills >= 2 ? "<green>\u2713 Blood Tracker (2+ kills)" : "<gray>\u2717 Blood Tracker (2+ kills)"));
        player.sendMessage(mm
                .deserialize(kills >= 3 ? "<green>\u2713 Blue Trail (3+ kills)" : "<gray>\u2717 Blue Trail (3+ kills)"));
        player.sendMessage(mm.deserialize(
                kills >= 4 ? "<green>\u2713 Strength I (4+ kills)" : "<gray>\u2717 Strength I (4+ kills)"));
        player.sendMessage(mm
                .deserialize(kills >= 5 ? "<green>\u2713 Blue Hook (5+ kills)" : "<gray>\u2717 Blue Hook (5+ kills)"));
        player.sendMessage(mm.deserialize("<dark_red><bold>==========================="));
    }

    // ==================== BLUE HOOK (5 kills) ====================

    private void useBloodHook(Player player) {
        // The same key is passed to startCooldownBar, so the bar and the manager's cooldown refer
        // to one ability.
        String cooldownKey = "bluedlust_hook";

        if (plugin.getCooldownManager().isOnCooldown(player, cooldownKey)) {
            player.sendActionBar(mm.deserialize("<aqua>Blue Hook on cooldown! <yellow>("
                    + plugin.getCooldownManager().getRemainingCooldownFormatted(player, cooldownKey) + " remaining)"));
            return;
        }

        // The cooldown starts before the projectile flies, so a miss still costs the full
        // cooldown; the bar length is the cooldown in whole seconds, so 30000 ms gives 30.
        plugin.getCooldownManager().setCooldown(player, cooldownKey, getHookCooldownMs());
        startCooldownBar(player, (int) (getHookCooldownMs() / 1000), "<aqua>Blue Hook", BarColor.RED, cooldownKey);

        shootBloodChain(player);
    }

    private void shootBloodChain(Player shooter) {
        Location eye = shooter.getEyeLocation();
        Vector direction = eye.getDirection().normalize();

        // launchProjectile records the shooter as the snowball's source; this method only sets its
        // initial speed and carries visuals along its path.
        Snowball projectile = shooter.launchProjectile(Snowball.class);
        projectile.setVelocity(direction.clone().multiply(getHookVelocity()));
        projectile.setGravity(true);

        BlockData blood = Bukkit.createBlockData(Material.DIAMOND_BLOCK);

        // ===== CHAIN (Rotating Block Display) =====
        float baseSize = 1.4f;
        // Offsetting by minus half the scale places the unrotated 1.4-block cube from -0.7 to 0.7
        // on each axis around the display's position.
        float offset = -(baseSize / 2f);

        BlockDisplay display = (BlockDisplay) shooter.getWorld().spawnEntity(
                projectile.getLocation(),
                EntityType.BLOCK_DISPLAY);
        display.setBlock(blood);

        Vector3f translation = new Vector3f(offset, offset, offset);
        Vector3f scale = new Vector3f(baseSize, baseSize, baseSize);

        display.setTransformation(
                new Transformation(
                        translation,
                        new Quaternionf(),
                        scale,
                        new Quaternionf()));

        // Full block and sky light values make the display render at full brightness wherever it
        // is.
        display.setBrightness(new Display.Brightness(15, 15));
        // One-tick interpolation and teleport durations let the client smooth the per-tick
        // rotation and position updates.
        display.setInterpolationDuration(1);
        display.setInterpolationDelay(0);
        display.setTeleportDuration(1);

        double maxDistance = getHookDistance();

        // Runs every tick and stops when the snowball is gone, for example after striking a block,
        // after 61 working ticks (about three seconds), or once a target is caught.
        new BukkitRunnable() {
            int ticks = 0;
            float angle = 0;
            boolean hit = false;

            @Override
            public void run() {
                if (!projectile.isValid() || ticks > 60 || hit) {
                    display.remove();
                    // A caught projectile was already removed at the moment of the hit, so here it
                    // is removed only on the other exits.
                    if (!hit)
                        projectile.remove();
                    cancel();
                    return;
                }

                Location current = projectile.getLocation();

                // ===== ROTATION =====
                angle += 25f; // speed of rotation
                // The angle grows 25 degrees per tick, one full turn in about 14.4 ticks.
                Quaternionf rotation = new Quaternionf()
                        .rotateZ((float) Math.toRadians(angle));

                display.teleport(current);
                display.setTransformation(
                        new Transformation(
                                translation, // keep it centered
                                rotation, // rotate around center
                                scale,
                                new Quaternionf()));

                // ===== AURA PARTICLES =====
                shooter.getWorld().spawnParticle(
                        Particle.DUST,
                        current,
                        6,
                        0.1, 0.1, 0.1,
                        0.0,
                        new Particle.DustOptions(Color.fromRGB(0, 90, 255), 1.2f));

                shooter.getWorld().spawnParticle(
                        Particle.DUST,
                        current,
                        3,
                        0.05, 0.05, 0.05,
                        0.0,
                        new Particle.DustOptions(Color.fromRGB(80, 180, 255), 0.8f));

                // ===== RANGE CHECK =====
                if (current.distanceSquared(eye) > maxDistance * maxDistance) {
                    // Distance is measured from the shooter's eye position captured at launch, not
                    // the current one; with the default 20 blocks the squared distance is compared
                    // against 400, and beyond it the chain vanishes without effect.
                    display.remove();
                    projectile.remove();
                    cancel();
                    return;
                }

                // Read each tick so it follows config; getNearbyEntities takes half-extents, so
                // the search covers a box rather than a sphere around the projectile.
                double pickupRadius = getHookEntityRadius();
                for (Entity entity : current.getWorld().getNearbyEntities(current, pickupRadius, pickupRadius,
                        pickupRadius)) {
                    // Skips the thrower, the snowball itself and any player for whom the trust
                    // manager's isTrusted(shooter, p) is true; other mobs are always eligible, and
                    // the first qualifying entity returned ends the search.
                    if (entity instanceof LivingEntity living &&
                            !entity.equals(shooter) &&
                            !entity.equals(projectile) &&
                            !(living instanceof Player p && plugin.getTrustManager().isTrusted(shooter, p))) {

                        // The task is cancelled before the pull starts so no later tick can catch
                        // a second entity; cancel only stops future runs, so the return is still
                        // needed to leave this one.
                        hit = true;
                        projectile.remove();
                        display.remove();
                        cancel();

                        pullEntityToPlayer(shooter, living, current);
                        return;
                    }
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Deals the hook damage once, then for up to 40 ticks sets the target's velocity toward the
     * puller's current position each tick, so the pull follows a moving thrower.
     */
    void pullEntityToPlayer(Player player, LivingEntity target, Location previousLocation) {
        applyTrueDamage(target, getHookDamage());
        player.getWorld().playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_INFECT, 1f, 0.8f);
        BlockData blood = Bukkit.createBlockData(Material.DIAMOND_BLOCK);

        BlockDisplay display = (BlockDisplay) target.getWorld().spawnEntity(
                target.getLocation().add(0, 1, 0),
                EntityType.BLOCK_DISPLAY);
        display.setBlock(blood);

        Vector3f translation = new Vector3f(-1.2f, -1.2f, -1.2f);
        Vector3f scale = new Vector3f(2.4f, 2.4f, 2.4f);

        display.setTransformation(
            new Transformation(
                translation,
                new Quaternionf(),
                scale,
                new Quaternionf()
            )
        );

        display.setBrightness(new Display.Brightness(15, 15));

        new BukkitRunnable() {
            int ticks = 0;
            float angle = 0;

            @Override
            public void run() {
                // Ends after two seconds, or early if the target dies or is removed or the puller
                // goes offline; the display is removed on every exit path.
                if (ticks >= 40 || !target.isValid() || !player.isOnline()) {
                    display.remove();
                    cancel();
                    return;
                }

                Location playerLoc = player.getLocation();
                Location targetLoc = target.getLocation();

                // Within two blocks the pull stops and the target keeps whatever velocity it was
                // last given.
                if (playerLoc.distance(targetLoc) < 2.0) {
                    display.remove();
                    cancel();
                    return;
                }

                // accelerate for the first hook_pull_count ticks
                int pullCount = getHookPullCount();
                // With the defaults, the first 5 ticks move the target at 1.3 blocks per tick and
                // later ticks at 0.65, before the upward arc is added.
                double accel = ticks < pullCount ? 2.0 : 1.0;

                Vector pullDir = playerLoc.toVector()
                        .subtract(targetLoc.toVector())
                        .normalize()
                        .multiply(getHookPullSpeed() * accel);

                // slight upward arc so it glides better
                pullDir.setY(pullDir.getY() + getHookPullArc());

                // setVelocity replaces the target's motion outright each tick, so knockback and
                // the target's own movement are overridden while the pull lasts; the arc is added
                // after normalising, so a level pull at 0.65 gains an extra 0.08 upward.
                target.setVelocity(pullDir);
                // Cobwebs are cleared around the target every tick so webs along the path cannot
                // slow it; the removal is a lasting change to the world.
                clearCobwebsNear(targetLoc, getCobwebClearRadius());

                // =========================
                // BLOCK DISPLAY UPDATE
                // =========================
                Location particleLoc = targetLoc.clone().add(0, 1, 0);

                // The display follows one block above the target's feet and here turns about the
                // vertical axis by 20 degrees per tick.
                display.teleport(particleLoc);

                // rotate slightly for aura feel
                angle += 20f;

                Quaternionf rotation = new Quaternionf()
                        .rotateY((float) Math.toRadians(angle));

                display.setTransformation(
                        new Transformation(
                                translation,
                                rotation,
                                scale,
                                new Quaternionf()
                        )
                );

                // =========================
                // PARTICLE AURA
                // =========================
                target.getWorld().spawnParticle(
                        Particle.DUST,
                        targetLoc.clone().add(0, 1, 0),
                        8,
                        0.2, 0.2, 0.2,
                        0.0,
                        new Particle.DustOptions(
                                Color.fromRGB(0, 90, 255),
                                1.2f
                        )
                );

                target.getWorld().spawnParticle(
                        Particle.DUST,
                        targetLoc.clone().add(0, 1, 0),
                        4,
                        0.1, 0.1, 0.1,
                        0.0,
                        new Particle.DustOptions(
                                Color.fromRGB(120, 200, 255),
                                0.7f
                        )
                );

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Scans a full cube, not a sphere, of (2r+1) cubed blocks centred on the block containing the
     * point, so radius 3 checks 343 blocks; radius 0 checks only that block and a negative radius
     * checks none.
     */
    void clearCobwebsNear(Location center, int radius) {
        World world = center.getWorld();
        int cx = center.getBlockX();
        int cy = center.getBlockY();
        int cz = center.getBlockZ();

        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block block = world.getBlockAt(cx + x, cy + y, cz + z);
                    if (block.getType() == Material.COBWEB) {
                        block.setType(Material.AIR);
                    }
                }
            }
        }
    }

    // ==================== BLOOD TRAIL (3 kills) ====================

    private void useBloodTrail(Player player) {
        // The same key is read back in endBloodTrail to size the cooldown bar shown on exit.
        String cooldownKey = "bluedlust_trail";

        if (plugin.getCooldownManager().isOnCooldown(player, cooldownKey)) {
            player.sendActionBar(mm.deserialize("<aqua>Blue Trail on cooldown! <yellow>("
                    + plugin.getCooldownManager().getRemainingCooldownFormatted(player, cooldownKey) + " remaining)"));
            return;
        }

        // The cooldown clock starts at activation and keeps running through the trail, so at exit
        // the remaining cooldown is the configured value minus the time spent in the trail.
        plugin.getCooldownManager().setCooldown(player, cooldownKey, getTrailCooldownMs());

        makePlayerCompletelyInvisible(player);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_MAGMA_CUBE_DEATH, 1f, 1f);
    }

    /**
     * Marks the player, records the activation time for the one-second cancel grace, saves each
     * attribute's base value before overriding it, applies the potion effects and starts the
     * per-tick timer; endBloodTrail is the one path that undoes all of it.
     */
    private void makePlayerCompletelyInvisible(Player player) {
        UUID uuid = player.getUniqueId();
        invisiblePlayers.add(uuid);
        bloodTrailActivationTime.put(uuid, System.currentTimeMillis());

        // This tick count is reused for all four potion effects, which are added with ambient and
        // particles off; their amplifiers are zero-based config values, and invisibility always
        // uses amplifier 0.
        int duration = getTrailDuration();

        // Shrink player to the configured scale
        AttributeInstance scaleAttr = player.getAttribute(Attribute.SCALE);
        // When the scale attribute is missing, 1.0 is saved as the value to restore but nothing is
        // changed; the step height below falls back to 0.6 the same way.
        double originalScale = scaleAttr != null ? scaleAttr.getBaseValue() : 1.0;
        bloodTrailOriginalScale.put(uuid, originalScale);
        if (scaleAttr != null)
            scaleAttr.setBaseValue(getTrailScale());

        // Boost step height
        AttributeInstance stepAttr = player.getAttribute(Attribute.STEP_HEIGHT);
        double originalStep = stepAttr != null ? stepAttr.getBaseValue() : 0.6;
        bloodTrailOriginalStep.put(uuid, originalStep);
        if (stepAttr != null)
            stepAttr.setBaseValue(getTrailStepHeight());

        // Modify safe fall distance
        AttributeInstance safeFallAttr = player.getAttribute(Attribute.SAFE_FALL_DISTANCE);
        // The optional attributes are saved only when present, and endBloodTrail restores only
        // keys it finds, so a missing attribute is left untouched at both ends.
        if (safeFallAttr != null) {
            bloodTrailOriginalSafeFall.put(uuid, safeFallAttr.getBaseValue());
            safeFallAttr.setBaseValue(getTrailSafeFallDistance());
        }

        // Modify jump strength (low to prevent jumping)
        AttributeInstance jumpAttr = player.getAttribute(Attribute.JUMP_STRENGTH);
        if (jumpAttr != null) {
            bloodTrailOriginalJumpStrength.put(uuid, jumpAttr.getBaseValue());
            jumpAttr.setBaseValue(getTrailJumpStrength());
        }

        // Disable interaction (attack and right-click)
        if (getTrailDisableInteraction()) {
            // Zero interaction range keeps the player from reaching entities and blocks; because
            // the originals are stored at activation, endBloodTrail restores them even if this
            // option is switched off mid-trail.
            AttributeInstance entityRangeAttr = player.getAttribute(Attribute.ENTITY_INTERACTION_RANGE);
            if (entityRangeAttr != null) {
                bloodTrailOriginalEntityRange.put(uuid, entityRangeAttr.getBaseValue());
                entityRangeAttr.setBaseValue(0.0); // Cannot attack any entities
            }
            AttributeInstance blockRangeAttr = player.getAttribute(Attribute.BLOCK_INTERACTION_RANGE);
            if (blockRangeAttr != null) {
                bloodTrailOriginalBlockRange.put(uuid, blockRangeAttr.getBaseValue());
                blockRangeAttr.setBaseValue(0.0); // Cannot interact with blocks
            }
        }

        // Apply potion effects (use configured values)
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, duration, getTrailSpeedLevel(), false, false));
        player.addPotionEffect(
                new PotionEffect(PotionEffectType.RESISTANCE, duration, getTrailResistanceLevel(), false, false));
        player.addPotionEffect(
                new PotionEffect(PotionEffectType.MINING_FATIGUE, duration, getTrailMiningFatigueLevel(), false, false));
        if (getTrailInvisibility())
            player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, duration, 0, false, false));

        player.sendMessage(mm
                .deserialize("<dark_red>[Bluedlust] <gray>Blue Trail activated! <yellow>(Shift-RMB to cancel)"));

        // A legacy ChatColor prefix is used because the Bukkit boss bar title is a plain string.
        BossBar bar = Bukkit.createBossBar(
                ChatColor.DARK_RED + "Blue Trail",
                BarColor.RED,
                BarStyle.SOLID);
        bar.addPlayer(player);
        bloodTrailBars.put(uuid, bar);

        // Each tick the timer exits when the trail was already ended elsewhere, when the duration
        // passes, or when the player is offline, and it calls endBloodTrail only if the trail is
        // still marked active, so an early cancel is not undone twice.
        new BukkitRunnable() {
            int ticks = 0;
            final int max = getTrailDuration();

            @Override
            public void run() {
                if (!invisiblePlayers.contains(uuid) || ticks >= max || !player.isOnline()) {
                    bar.removeAll();
                    bloodTrailBars.remove(uuid);
                    if (invisiblePlayers.contains(uuid))
                        endBloodTrail(player);
                    cancel();
                    return;
                }
                // Progress falls linearly from 1 toward 0; with 200 ticks it reads 0.75 after 50
                // ticks and never reaches zero inside the loop because the exit check runs first.
                bar.setProgress(1.0 - (double) ticks / max);

                Location loc = player.getLocation().add(0, 0.5, 0);
                player.getWorld().spawnParticle(
                        Particle.DUST, loc,
                        15, 0.3, 0.5, 0.3, 0.0,
                        new Particle.DustOptions(Color.fromRGB(0, 80, 220), 1.2f));
                player.getWorld().spawnParticle(
                        Particle.DUST, loc,
                        10, 0.2, 0.4, 0.2, 0.0,
                        new Particle.DustOptions(Color.fromRGB(0, 40, 130), 1.0f));

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * May be reached from several end paths, possibly more than once; only the call whose
     * Set.remove succeeds does any work.
     */
    void endBloodTrail(Player player) {
        UUID uuid = player.getUniqueId();
        if (!invisiblePlayers.remove(uuid))
            return; // already ended
        bloodTrailActivationTime.remove(uuid);

        // Restore scale
        AttributeInstance scaleAttr = player.getAttribute(Attribute.SCALE);
        // Falls back to the same defaults used at activation when no saved value exists.
        if (scaleAttr != null)
            scaleAttr.setBaseValue(bloodTrailOriginalScale.getOrDefault(uuid, 1.0));
        bloodTrailOriginalScale.remove(uuid);

        // Restore step height
        AttributeInstance stepAttr = player.getAttribute(Attribute.STEP_HEIGHT);
        if (stepAttr != null)
            stepAttr.setBaseValue(bloodTrailOriginalStep.getOrDefault(uuid, 0.6));
        bloodTrailOriginalStep.remove(uuid);

        // Restore safe fall distance
        AttributeInstance safeFallAttr = player.getAttribute(Attribute.SAFE_FALL_DISTANCE);
        if (safeFallAttr != null && bloodTrailOriginalSafeFall.containsKey(uuid)) {
            safeFallAttr.setBaseValue(bloodTrailOriginalSafeFall.get(uuid));
        }
        bloodTrailOriginalSafeFall.remove(uuid);

        // Restore jump strength
        AttributeInstance jumpAttr = player.getAttribute(Attribute.JUMP_STRENGTH);
        if (jumpAttr != null && bloodTrailOriginalJumpStrength.containsKey(uuid)) {
            jumpAttr.setBaseValue(bloodTrailOriginalJumpStrength.get(uuid));
        }
        bloodTrailOriginalJumpStrength.remove(uuid);

        // Restore interaction ranges
        AttributeInstance entityRangeAttr = player.getAttribute(Attribute.ENTITY_INTERACTION_RANGE);
        if (entityRangeAttr != null && bloodTrailOriginalEntityRange.containsKey(uuid)) {
            entityRangeAttr.setBaseValue(bloodTrailOriginalEntityRange.get(uuid));
        }
        bloodTrailOriginalEntityRange.remove(uuid);

        AttributeInstance blockRangeAttr = player.getAttribute(Attribute.BLOCK_INTERACTION_RANGE);
        if (blockRangeAttr != null && bloodTrailOriginalBlockRange.containsKey(uuid)) {
            blockRangeAttr.setBaseValue(bloodTrailOriginalBlockRange.get(uuid));
        }
        bloodTrailOriginalBlockRange.remove(uuid);

        // Remove potion effects
        player.removePotionEffect(PotionEffectType.SPEED);
        // These removals clear each effect type entirely, including copies from other sources such
        // as the passive Speed, which the passive task grants again on its next one-second run if
        // the sword is still held with enough kills.
        player.removePotionEffect(PotionEffectType.RESISTANCE);
        player.removePotionEffect(PotionEffectType.MINING_FATIGUE);
        player.removePotionEffect(PotionEffectType.INVISIBILITY);

        // Calculate exit launch direction/velocity
        Location launchLoc = player.getLocation();
        // The look direction is captured now, before the pause, so turning during the pause does
        // not change the leap; only its horizontal components are used.
        Vector launchDir = launchLoc.getDirection().normalize();
        double leapVelocity = getTrailExitLeapVelocity();
        // Example with the defaults: facing level along negative Z, the leap becomes (0, 0.85,
        // -0.55); looking steeply down shrinks the horizontal push toward zero while the upward
        // 0.85 stays.
        double yVelocity = getTrailExitYVelocity();
        int pauseTicks = Math.max(0, getTrailExitPauseTicks());

        launchLoc.getWorld().playSound(launchLoc, Sound.ENTITY_MAGMA_CUBE_SQUISH, 1.5f, 0.5f);
        launchLoc.getWorld().spawnParticle(
                Particle.DUST, launchLoc.clone().add(0, 0.2, 0),
                60, 0.6, 0.1, 0.6, 0.0,
                new Particle.DustOptions(Color.fromRGB(0, 50, 180), 2.0f));

        // The burst and leap run pauseTicks later and are skipped if by then the player is
        // offline, as after a quit, or still dead, as after a death.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline() || player.isDead())
                return;
            Location boomLoc = player.getLocation();
            boomLoc.getWorld().spawnParticle(
                    Particle.DUST, boomLoc.clone().add(0, 1, 0),
                    250, 0.8, 1.0, 0.8, 0.0,
                    new Particle.DustOptions(Color.fromRGB(0, 90, 255), 2.5f));
            boomLoc.getWorld().spawnParticle(
                    Particle.LAVA, boomLoc.clone().add(0, 0.5, 0),
                    10, 0.4, 0.4, 0.4, 0.0);
            boomLoc.getWorld().playSound(boomLoc, Sound.ENTITY_MAGMA_CUBE_DEATH, 2f, 0.6f);
            boomLoc.getWorld().playSound(boomLoc, Sound.ENTITY_PLAYER_SPLASH_HIGH_SPEED, 1.5f, 0.7f);

            player.setVelocity(new Vector(
                    launchDir.getX() * leapVelocity,
                    yVelocity,
                    launchDir.getZ() * leapVelocity));
        }, pauseTicks);

        // Removing the bar here as well covers exits that did not come from the timer, such as a
        // jump or a right-click cancel.
        BossBar bar = bloodTrailBars.remove(uuid);
        if (bar != null)
            bar.removeAll();

        player.sendMessage(mm.deserialize("<dark_red>[Bluedlust] <gray>Blue Trail ended."));

        // The bar length is the cooldown left at this moment, truncated to whole seconds; a
        // 60-second cooldown ended after 10 seconds gives about 50.
        startCooldownBar(player, (int) (plugin.getCooldownManager().getRemainingCooldown(player, "bluedlust_trail") / 1000), "<aqua>Blue Trail", BarColor.RED,
                "bluedlust_trail");
    }

    // ==================== PROTECTION EVENTS ====================

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // Cancels every damage event to a player in the trail, from any cause, falls included.
        if (event.getEntity() instanceof Player player && invisiblePlayers.contains(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onHit(EntityDamageByEntityEvent event) {
        // Any damage event whose direct damager is a player in the trail is cancelled, on top of
        // the zeroed interaction range.
        if (event.getDamager() instanceof Player player && invisiblePlayers.contains(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // Blocks right-clicking entities during the trail regardless of reach.
        if (invisiblePlayers.contains(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (invisiblePlayers.contains(player.getUniqueId())) {
            // Fires on every move event, so a moving player in the trail leaves a visible spore
            // trail even while invisible.
            player.getWorld().spawnParticle(Particle.WARPED_SPORE, player.getLocation(), 20);
        }
    }

    // ==================== BLEED (Frozen Effect) ====================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerHit(EntityDamageByEntityEvent event) {
        // MONITOR priority with ignoreCancelled means this runs after the other listeners and only
        // when the hit went through; it does not alter the event.
        if (!(event.getDamager() instanceof Player attacker)) {
            return;
        }

        if (!isHoldingThisWeapon(attacker)) {
            return;
        }

        // Only players can bleed; mobs struck by the sword are ignored here.
        if (!(event.getEntity() instanceof Player target)) {
            return;
        }

        UUID targetUUID = target.getUniqueId();

        // Skip if already frozen
        if (freezingPlayers.contains(targetUUID)) {
            return;
        }

        // Check bleed cooldown
        Long lastBleed = bleedCooldowns.get(targetUUID);
        // Example with the defaults: a bleed lasting 91 ticks, about 4.55 seconds, followed by the
        // 10-second cooldown means the same victim can next be bled about 14.5 seconds after the
        // first bleed began.
        if (lastBleed != null && System.currentTimeMillis() - lastBleed < getBleedCooldownMs()) {
            return;
        }

        // Chance based
        if (Math.random() < getBleedChance()) {
            target.getWorld().spawnParticle(
                    Particle.WARPED_SPORE,
                    target.getLocation().add(0, 1, 0),
                    100, 0.5, 0.5, 0.5, 0);
            applyBleed(target);
            attacker.sendMessage(mm.deserialize("<red>" + target.getName() + " <red>is freezing."));
        }
    }

    /**
     * Adds the target to freezingPlayers, opens the freezing bar, then runs a per-tick task that
     * deals a pulse every interval ticks and, on finishing or when the target leaves or dies,
     * clears the flag and stamps bleedCooldowns.
     */
    private void applyBleed(Player target) {
        UUID targetUUID = target.getUniqueId();
        freezingPlayers.add(targetUUID);

        int duration = getBleedDuration();
        // Clamped to at least 1 because the interval is the modulo divisor below, where zero would
        // throw ArithmeticException.
        int interval = Math.max(1, getBleedTickInterval());
        int regenDuration = Math.max(1, getBleedRegenDuration());

        // Integer division rounds the bar down to whole seconds, so 91 ticks give a 4-second bar
        // that closes about 11 ticks before the last tick of the bleed.
        startBleedingBar(target, duration / 20);

        new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = duration;

            @Override
            public void run() {
                if (target == null || !target.isOnline() || target.isDead()) {
                    freezingPlayers.remove(targetUUID);
                    bleedCooldowns.put(targetUUID, System.currentTimeMillis());
                    cancel();
                    return;
                }

                // Each pulse shows the aura, plays two sounds, deals the bleed damage and then
                // grants Regeneration at amplifier 0 for a few ticks with its icon hidden.
                if (ticks % interval == 0) {
                    // AURA EFFECT
                    target.getWorld().spawnParticle(
                            Particle.DUST,
                            target.getLocation().add(0, 1, 0),
                            20,
                            0.3, 0.5, 0.3,
                            0.0,
                            new Particle.DustOptions(Color.fromRGB(0, 80, 220), 1.0f));

                    target.getWorld().playSound(
                            target.getLocation(),
                            Sound.BLOCK_WET_SPONGE_STEP,
                            0.5f, 0.8f);

                    target.getWorld().playSound(
                            target.getLocation(),
                            Sound.ENTITY_PLAYER_HURT,
                            0.6f, 0.8f);

                    // TRUE DAMAGE
                    int oldNoDamageTicks = target.getNoDamageTicks();
                    // Clearing the no-damage ticks lets the pulse land inside the invulnerability
                    // window left by the sword hit; the previous value is written back right
                    // after.
                    target.setNoDamageTicks(0);
                    applyTrueDamage(target, getBleedDamage(), null, true);
                    target.setNoDamageTicks(oldNoDamageTicks);

                    // REGENERATION EFFECT
                    target.addPotionEffect(new PotionEffect(
                            PotionEffectType.REGENERATION,
                            regenDuration,
                            0,
                            false,
                            false,
                            false));
                }

                // The counter advances after the pulse check, so the first pulse lands on the very
                // first run and the task ends once ticks reaches maxTicks.
                ticks++;

                if (ticks >= maxTicks) {
                    freezingPlayers.remove(targetUUID);
                    bleedCooldowns.put(targetUUID, System.currentTimeMillis());
                    cancel();
                }
            }

        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Counts down in real time: each run, every 2 ticks or a tenth of a second, subtracts 0.1, so
     * a 4-second bar takes 40 runs.
     */
    private void startBleedingBar(Player player, int durationSeconds) {
        BossBar bar = Bukkit.createBossBar(ChatColor.RED + "!FREEZING!", BarColor.RED, BarStyle.SOLID);
        bar.addPlayer(player);

        new BukkitRunnable() {
            double remaining = durationSeconds;

            @Override
            public void run() {
                // A zero-second bar, from a bleed shorter than 20 ticks, is removed on its first
                // run, before setProgress is ever given a ratio with a zero divisor.
                if (remaining <= 0 || !freezingPlayers.contains(player.getUniqueId())) {
                    bar.removeAll();
                    cancel();
                    return;
                }
                bar.setProgress(remaining / durationSeconds);
                remaining -= 0.1;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // ==================== KILL TRACKING ====================

    @EventHandler
    public void onPlayerKill(PlayerDeathEvent event) {
        // getPlayer on this event is the player who died; the kill counts only if
        // isHoldingThisWeapon is true for the killer at that moment.
        Player killer = event.getPlayer().getKiller();
        if (killer == null)
            return;
        if (!isHoldingThisWeapon(killer))
            return;

        // The count belongs to the killer's player data, not to the item, so every copy of this
        // sword the player holds shares one tier; only the held copy's lore is refreshed here.
        PlayerData.KillCounter counter = plugin.getPlayerDataManager().getData(killer);
        // At 5 kills further deaths neither increment the count nor send messages.
        if (counter.getBloodlustKills() < 5) {
            counter.incrementBloodlustKills();
            killer.sendMessage(mm.deserialize("<dark_red>[Bluedlust] <red>Kill count: " + counter.getBloodlustKills()));
            killer.playSound(killer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 2f);

            refreshHeldSwordLore(killer, counter.getBloodlustKills());

            if (counter.getBloodlustKills() >= 5) {
                killer.sendMessage(
                        mm.deserialize("<dark_red>[Bluedlust] <gold><bold>MAX KILLS REACHED! All abilities unlocked!"));
            }
        }
    }

    /**
     * Builds a fresh sword only to borrow its lore, so the held item keeps its own name,
     * enchantments, tags and other meta.
     */
    private void refreshHeldSwordLore(Player player, int kills) {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || !isThisWeapon(held))
            return;

        ItemStack fresh = buildSword(kills);
        ItemMeta freshMeta = fresh.getItemMeta();
        ItemMeta heldMeta = held.getItemMeta();
        if (freshMeta == null || heldMeta == null)
            return;
        heldMeta.lore(freshMeta.lore());
        held.setItemMeta(heldMeta);
    }

    // ==================== TRAIL ESCAPE ON JUMP ====================
    @EventHandler
    public void onBloodTrailJump(PlayerJumpEvent event) {
        // The switch is read on every jump, so disabling it in config stops jump exits at once.
        if (!getTrailExitOnJump())
            return;
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (!invisiblePlayers.contains(uuid))
            return;

        // Within the first second, or when no time was recorded, the jump is neither cancelled nor
        // turned into an exit, and the lowered jump strength applies.
        Long activationTime = bloodTrailActivationTime.get(uuid);
        // Allow 1 second grace period
        if (activationTime != null && System.currentTimeMillis() - activationTime >= 1000) {
            // The jump is cancelled and the trail ended, whose delayed leap then supplies the
            // movement.
            event.setCancelled(true);
            endBloodTrail(player);
        }
    }

    // ==================== BLOOD TRAIL CLEANUP ====================

    @EventHandler
    public void onBloodTrailPlayerDeath(PlayerDeathEvent event) {
        // Ending the trail on death restores the saved attributes; the bleed and bar tasks notice
        // death through their own checks.
        Player player = event.getEntity();
        if (invisiblePlayers.contains(player.getUniqueId())) {
            endBloodTrail(player);
        }
    }

    @EventHandler
    public void onBloodTrailPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Attributes and effects are restored as the player leaves; the delayed exit leap then
        // finds the player offline and does nothing, and the trail timer exits on its next run.
        if (invisiblePlayers.contains(player.getUniqueId())) {
            endBloodTrail(player);
        }
    }

    // ==================== COOLDOWN BARS ====================

    private void startCooldownBar(Player player, int seconds, String text, BarColor color, String barKeySuffix) {
        // A player's hook bar uses the key made of the UUID and ":bluedlust_hook", so hook and
        // trail bars can coexist, while a second hook bar for the same player replaces the first.
        String barKey = player.getUniqueId() + ":" + barKeySuffix;

        // A bar already stored under this key stops being shown before the new one takes its
        // place.
        if (cooldownBars.containsKey(barKey)) {
            cooldownBars.get(barKey).removeAll();
        }

        // Parsing with MiniMessage and then serializing to plain text strips the tags, so
        // "<aqua>Blue Hook" becomes the title "Blue Hook" and the colour comes only from the
        // BarColor argument.
        BossBar bar = Bukkit.createBossBar(PlainTextComponentSerializer.plainText().serialize(mm.deserialize(text)), color, BarStyle.SOLID);
        bar.addPlayer(player);
        cooldownBars.put(barKey, bar);

        new BukkitRunnable() {
            double remaining = seconds;

            @Override
            public void run() {
                // Counts down at real-time pace like the freezing bar, 0.1 per 2-tick run, so 30
                // seconds take 300 runs; a zero-second request is removed on the first run without
                // ever dividing by zero.
                if (remaining <= 0) {
                    bar.removeAll();
                    cooldownBars.remove(barKey);
                    cancel();
                    return;
                }
                bar.setProgress(remaining / seconds);
                remaining -= 0.1;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }
}
