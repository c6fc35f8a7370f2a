/*
 * Implements a sword whose abilities scale with the holder's stored Bloodlust kill count, read
 * from the player data manager. Each kill made while holding it raises that count, up to 5, and
 * rewrites the lore of the held sword. The constructor starts two timers: one grants Speed and
 * Strength, the other draws tracker lines to nearby players. Sneak+left-click fires the blood hook
 * and sneak+offhand-swap starts the blood trail. The trail is marked by the invisiblePlayers set
 * and per-player maps of saved attribute values, and endBloodTrail alone clears them; a separate
 * per-victim timer runs bleed. Every tunable getter reads the plugin config on each call rather
 * than caching.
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
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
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
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class BloodlustWeapon extends BaseWeapon {

    /**
     * One MiniMessage parser, shared by every message and bar label built in this class.
     */
    private static final MiniMessage mm = MiniMessage.miniMessage();
    /**
     * The config stores seconds, and multiplying by 1000L gives milliseconds for the cooldown
     * manager in long arithmetic. For example, the default 30 becomes 30000 ms.
     */
    private long getHookCooldownMs() { return plugin.getConfig().getInt("abilities.bloodlust.hook_cooldown", 30) * 1000L; }
    private double getHookDistance() { return plugin.getConfig().getDouble("abilities.bloodlust.hook_distance", 20.0); }
    private double getHookDamage() { return plugin.getConfig().getDouble("abilities.bloodlust.hook_damage", 4.0); }
    private double getHookVelocity() { return plugin.getConfig().getDouble("abilities.bloodlust.hook_velocity", 2.2); }
    double getHookPullSpeed() { return plugin.getConfig().getDouble("abilities.bloodlust.hook_pull_speed", 0.65); }
    double getHookPullArc() { return plugin.getConfig().getDouble("abilities.bloodlust.hook_pull_arc", 0.08); }
    double getHookEntityRadius() { return plugin.getConfig().getDouble("abilities.bloodlust.hook_entity_radius", 1.9); }
    int getCobwebClearRadius() { return plugin.getConfig().getInt("abilities.bloodlust.cobweb_clear_radius", 3); }
    private long getTrailCooldownMs() { return plugin.getConfig().getInt("abilities.bloodlust.trail_cooldown", 60) * 1000L; }
    /**
     * The config holds seconds and the result is in ticks at 20 per second, so the default 10
     * gives 200 ticks. That value sets both the trail's potion-effect length and its timer limit.
     */
    int getTrailDuration() { return plugin.getConfig().getInt("abilities.bloodlust.trail_duration", 10) * 20; }
    private double getTrailScale() { return plugin.getConfig().getDouble("abilities.bloodlust.trail_scale", 0.5); }
    private double getTrailStepHeight() { return plugin.getConfig().getDouble("abilities.bloodlust.trail_step_height", 1.0); }
    private int getTrailSpeedLevel() { return plugin.getConfig().getInt("abilities.bloodlust.trail_speed_level", 2); }
    private int getTrailResistanceLevel() { return plugin.getConfig().getInt("abilities.bloodlust.trail_resistance_level", 9); }
    private int getTrailMiningFatigueLevel() { return plugin.getConfig().getInt("abilities.bloodlust.trail_mining_fatigue_level", 2); }
    private boolean getTrailInvisibility() { return plugin.getConfig().getBoolean("abilities.bloodlust.trail_invisibility", true); }
    private double getTrailSafeFallDistance() { return plugin.getConfig().getDouble("abilities.bloodlust.trail_safe_fall_distance", 20.0); }
    private double getTrailJumpStrength() { return plugin.getConfig().getDouble("abilities.bloodlust.trail_jump_strength", 0.05); }
    private boolean getTrailDisableInteraction() { return plugin.getConfig().getBoolean("abilities.bloodlust.trail_disable_interaction", true); }
    private boolean getTrailExitOnJump() { return plugin.getConfig().getBoolean("abilities.bloodlust.trail_exit_on_jump", true); }
    private double getTrailExitLeapVelocity() { return plugin.getConfig().getDouble("abilities.bloodlust.trail_exit_leap_velocity", 0.5); }
    private double getTrailExitYVelocity() { return plugin.getConfig().getDouble("abilities.bloodlust.trail_exit_y_velocity", 0.8); }
    private int getTrailExitPauseTicks() { return plugin.getConfig().getInt("abilities.bloodlust.trail_exit_pause_ticks", 5); }
    double getBleedDamage() { return plugin.getConfig().getDouble("abilities.bloodlust.bleed_damage", 1.0); }
    /**
     * Unlike the other durations, this key is already in ticks. With the default 91 and a 15-tick
     * interval, damage lands on ticks 0, 15, 30, 45, 60, 75 and 90, seven hits in all.
     */
    private int getBleedDuration() { return plugin.getConfig().getInt("abilities.bloodlust.bleed_duration_ticks", 91); }
    private int getBleedTickInterval() { return plugin.getConfig().getInt("abilities.bloodlust.bleed_tick_interval", 15); }
    private int getBleedRegenDuration() { return plugin.getConfig().getInt("abilities.bloodlust.bleed_regen_duration", 5); }
    int getHookPullCount() { return plugin.getConfig().getInt("abilities.bloodlust.hook_pull_count", 5); }
    /**
     * The bleed cooldown is counted from when a bleed ends, because applyBleed stamps
     * bleedCooldowns only when it finishes or exits early.
     */
    private long getBleedCooldownMs() { return plugin.getConfig().getInt("abilities.bloodlust.bleed_cooldown", 10) * 1000L; }
    private double getBleedChance() { return plugin.getConfig().getDouble("abilities.bloodlust.bleed_chance", 0.15); }
    double getTrackerRange() { return plugin.getConfig().getDouble("abilities.bloodlust.tracker_range", 30.0); }
    /**
     * These are zero-based potion amplifiers, so the default 1 gives Speed II and the default 0
     * gives Strength I.
     */
    int getSpeedLevel() { return plugin.getConfig().getInt("bloodlust.speed_level", 1); }
    int getStrengthLevel() { return plugin.getConfig().getInt("bloodlust.strength_level", 0); }

    /**
     * UUIDs of players with an active blood trail. The damage, interaction, move, jump, death and
     * quit handlers all check this set. endBloodTrail removes the entry first, so its restore runs
     * only once per activation.
     */
    final Set<UUID> invisiblePlayers = new HashSet<>();
    /**
     * Victims with a bleed timer running. onPlayerHit skips them so bleeds don't stack, and the
     * bleeding bar closes once its victim leaves this set.
     */
    final Set<UUID> bleedingPlayers = new HashSet<>();
    /**
     * Epoch milliseconds at which each victim's last bleed ended.
     */
    final Map<UUID, Long> bleedCooldowns = new HashMap<>();
    /**
     * Live cooldown bars, keyed by player UUID and cooldown name joined with a colon, so a new bar
     * for the same ability takes over the old bar's key.
     */
    final Map<String, BossBar> cooldownBars = new HashMap<>();
    /**
     * Start time of each active trail in epoch milliseconds. Both input-driven exits require at
     * least 1000 ms to have passed since this value.
     */
    private final Map<UUID, Long> bloodTrailActivationTime = new HashMap<>();
    /**
     * This map and the five below hold base attribute values captured before the trail overwrote
     * them; endBloodTrail restores them and removes the entries.
     */
    private final Map<UUID, Double> bloodTrailOriginalScale = new HashMap<>();
    private final Map<UUID, Double> bloodTrailOriginalStep = new HashMap<>();
    private final Map<UUID, Double> bloodTrailOriginalSafeFall = new HashMap<>();
    private final Map<UUID, Double> bloodTrailOriginalJumpStrength = new HashMap<>();
    private final Map<UUID, Double> bloodTrailOriginalEntityRange = new HashMap<>();
    private final Map<UUID, Double> bloodTrailOriginalBlockRange = new HashMap<>();
    final Map<UUID, BossBar> bloodTrailBars = new HashMap<>();

    /**
     * Both repeating tasks are scheduled here, so each constructed instance adds its own pair of
     * timers.
     */
    public BloodlustWeapon(TelsaVex plugin) {
        super(plugin);
        startPassiveEffects();
        startBloodTracker();
    }

    @Override
    public String getWeaponId() { return "bloodlust"; }

    @Override
    public String getWeaponName() { return "<gradient:#8B0000:#FF0000:#8B0000>Bloodlust</gradient>"; }

    @Override
    public Material getBaseMaterial() { return Material.NETHERITE_SWORD; }

    @Override
    public int getCustomModelData() { return 3; }
    @Override
    protected String getTooltipStyleKey() { return "bloodlust/bloodlust"; }

    @Override
    public ItemStack createWeapon() {
        return buildSword(0);
    }

    /**
     * Builds a full sword for a given kill count. Only the "Kills: n/5" lore line depends on
     * kills; the rest comes from config and BaseWeapon helpers.
     */
    private ItemStack buildSword(int kills) {
        // These are read in seconds so the lore shows the same numbers the cooldown getters use,
        // for example "⏱60s" for the trail by default.
        final int trailCd = plugin.getConfig().getInt("abilities.bloodlust.trail_cooldown", 60);
        final int hookCd = plugin.getConfig().getInt("abilities.bloodlust.hook_cooldown", 30);
        List<String> lore = Arrays.asList(
                "<white>Bloodlust",
                "",
                "<dark_red>Kills: <red>" + kills + "<dark_gray>/5",
                "",
                "<gray>Grows stronger with kills (max 5).",
                "",
                "<gold>0 Kills <gray>- 15% bleed chance on hit.",
                "<gold>1 Kill <gray>- Permanent Speed II.",
                "<gold>2 Kills <gray>- Track nearby players (30 blocks).",
                "<gold>3 Kills <gray>- <yellow>Shift+Offhand <dark_gray>⏱" + trailCd + "s",
                "<gray>  Invisibility 10s. Can't attack/be hit.",
                "<gold>4 Kills <gray>- Permanent Strength I.",
                "<gold>5 Kills <gray>- <yellow>Shift-LMB <dark_gray>⏱" + hookCd + "s",
                "<gray>  Throw blood chain that pulls enemies."
        );
        return new ItemBuilder(getBaseMaterial())
                .withDisplayName(nameWithTooltip())
                .withLore(withTooltip(lore))
                .withCustomModelData(getCustomModelData())
                .withTooltipStyle(resolveTooltipStyle())
                .withEnchant(Enchantment.SHARPNESS, plugin.getConfig().getInt("enchants.bloodlust.sharpness", 5))
                .withEnchant(Enchantment.LOOTING, plugin.getConfig().getInt("enchants.bloodlust.looting", 5))
                .withEnchant(Enchantment.SWEEPING_EDGE, plugin.getConfig().getInt("enchants.bloodlust.sweeping_edge", 3))
                .withEnchant(Enchantment.UNBREAKING, plugin.getConfig().getInt("enchants.bloodlust.unbreaking", 10))
                .withEnchant(Enchantment.MENDING, plugin.getConfig().getInt("enchants.bloodlust.mending", 1))
                .withGlint(true).withRarity(ItemRarity.UNCOMMON)
                .withStringData(WEAPON_KEY, getWeaponId())
                .build();
    }

    /**
     * Every 20 ticks, each online player for whom isHoldingThisWeapon is true gets effects lasting
     * 40 ticks. Because the effects outlast the interval, they stay unbroken while the check keeps
     * passing and lapse within about two seconds after it stops.
     */
    private void startPassiveEffects() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!isHoldingThisWeapon(player)) continue;
                    PlayerData.KillCounter data = plugin.getPlayerDataManager().getData(player);
                    int kills = data.getBloodlustKills();
                    // Speed applies from 1 kill and Strength from 4. The trailing false, false,
                    // true arguments mean not ambient, no particles, icon shown.
                    if (kills >= 1) player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 40, getSpeedLevel(), false, false, true));
                    if (kills >= 4) player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 40, getStrengthLevel(), false, false, true));
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * Every 100 ticks (5 seconds), starting at once, a holder with 2 or more kills gets a particle
     * line to each other player within getTrackerRange blocks.
     */
    private void startBloodTracker() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!isHoldingThisWeapon(player)) continue;
                    PlayerData.KillCounter data = plugin.getPlayerDataManager().getData(player);
                    if (data.getBloodlustKills() >= 2) {
                        for (Player nearby : getNearbyPlayers(player, getTrackerRange())) {
                            drawParticleLine(player, nearby);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 100L);
    }

    /**
     * Returns every online player in the same world, other than the given player, whose location
     * lies within range blocks. Squared distances are compared, so range 30 accepts
     * distanceSquared up to 900.
     */
    List<Player> getNearbyPlayers(Player player, double range) {
        List<Player> nearby = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.getWorld().equals(player.getWorld())) continue;
            if (p.equals(player)) continue;
            if (p.getLocation().distanceSquared(player.getLocation()) <= range * range) nearby.add(p);
        }
        return nearby;
    }

    /**
     * The world check comes first because Location rejects distance measurements across worlds.
     */
    void drawParticleLine(Player from, Player to) {
        if (!from.getWorld().equals(to.getWorld())) return;
        Location start = from.getEyeLocation(), end = to.getEyeLocation();
        Vector dir = end.toVector().subtract(start.toVector()).normalize();
        // Points are placed every half block, two per block. Eyes 10 blocks apart give steps = 20,
        // so the loop places 21 points from the start to the end.
        int steps = (int)(start.distance(end) * 2);
        for (int i = 0; i <= steps; i++) {
            Location point = start.clone().add(dir.clone().multiply(i * 0.5));
            from.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, point, 5, 0, 0, 0, 0);
        }
    }

    /**
     * Handles main-hand clicks with this sword while sneaking; clicks made without sneaking fall
     * through untouched. During a trail, right-click can end the trail. Left-click fires the hook
     * at 5 kills and otherwise prints the kill summary.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || !isThisWeapon(held)) return;
        if (!player.isSneaking()) return; // abilities require sneaking

        int kills = plugin.getPlayerDataManager().getData(player).getBloodlustKills();
        Action action = event.getAction();
        if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
            // Sneak + right-click ends an active blood trail once it has run for a second
            if (invisiblePlayers.contains(player.getUniqueId())) {
                event.setCancelled(true);
                Long activated = bloodTrailActivationTime.get(player.getUniqueId());
                // Right-clicks in the first 1000 ms after activation are cancelled but do nothing.
                // For example, a click 600 ms in is swallowed, while one at 1200 ms ends the
                // trail.
                if (activated != null && System.currentTimeMillis() - activated >= 1000L) {
                    endBloodTrail(player);
                }
            }
        } else if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            // The cancel comes before the kill check, so in every branch, including a hook refused
            // for cooldown, the click's default action is blocked.
            event.setCancelled(true); // always cancel left-click even if ability is on cooldown
            if (kills >= 5) {
                useBloodHook(player);
            } else {
                showKillsInfo(player, kills);
            }
        }
    }

    /**
     * Sneak+swap with this sword in the main hand starts the trail at 3 or more kills. Cancelling
     * the swap keeps the sword in the main hand. With ignoreCancelled, swaps another handler
     * already cancelled never reach this method.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        // If skipDefaultActivation reports true, the method returns before any other check and
        // leaves the event alone.
        if (skipDefaultActivation(player)) return;
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || !isThisWeapon(held)) return;
        if (!player.isSneaking()) return;
        event.setCancelled(true);

        int kills = plugin.getPlayerDataManager().getData(player).getBloodlustKills();
        if (kills >= 3) useBloodTrail(player);
        else showKillsInfo(player, kills);
    }

    /**
     * The Infection line is shown as unlocked at every kill count; each other line compares kills
     * against its threshold.
     */
    private void showKillsInfo(Player player, int kills) {
        player.sendMessage(mm.deserialize("<dark_red><bold>===== BLOODLUST KILLS ====="));
        player.sendMessage(mm.deserialize("<gray>Total Kills: <red>" + kills));
        player.sendMessage(Component.empty());
        player.sendMessage(mm.deserialize("<gray>Unlocked Abilities:"));
        player.sendMessage(mm.deserialize("<green>✓ Infection (0+ kills)"));
        player.sendMessage(mm.deserialize(kills >= 1 ? "<green>✓ Speed II (1+ kill)" : "<gray>✗ Speed II (1+ kill)"));
        player.sendMessage(mm.deserialize(kills >= 2 ? "<green>✓ Blood Tracker (2+ kills)" : "<gray>✗ Blood Tracker (2+ kills)"));
        player.sendMessage(mm.deserialize(kills >= 3 ? "<green>✓ Blood Trail (3+ kills)" : "<gray>✗ Blood Trail (3+ kills)"));
        player.sendMessage(mm.deserialize(kills >= 4 ? "<green>✓ Strength I (4+ kills)" : "<gray>✗ Strength I (4+ kills)"));
        player.sendMessage(mm.deserialize(kills >= 5 ? "<green>✓ Blood Hook (5+ kills)" : "<gray>✗ Blood Hook (5+ kills)"));
        player.sendMessage(mm.deserialize("<dark_red><bold>==========================="));
    }

    /**
     * The cooldown is set before launch, so it runs even if the chain misses.
     */
    private void useBloodHook(Player player) {
        String cd = "bloodlust_hook";
        if (plugin.getCooldownManager().isOnCooldown(player, cd)) {
            player.sendActionBar(mm.deserialize("<red>Blood Hook on cooldown! <yellow>(" + plugin.getCooldownManager().getRemainingCooldownFormatted(player, cd) + " remaining)"));
            return;
        }
        plugin.getCooldownManager().setCooldown(player, cd, getHookCooldownMs());
        // The bar length is the cooldown in whole seconds, for example 30 for the default 30000
        // ms.
        startCooldownBar(player, (int)(getHookCooldownMs() / 1000L), "<red>Blood Hook", BarColor.RED, cd);
        shootBloodChain(player);
    }

    /**
     * Launches a snowball as the hook's carrier, and a per-tick task keeps a spinning
     * redstone-block display on it. The task ends on whichever comes first: the snowball becomes
     * invalid, tick 60 passes, the snowball goes beyond getHookDistance from the launch eye
     * location, or a valid target enters the scan box.
     */
    private void shootBloodChain(Player player) {
        Location start = player.getEyeLocation();
        Vector dir = start.getDirection().normalize();
        Snowball chain = player.launchProjectile(Snowball.class);
        // The launch velocity is replaced with the normalized look direction times getHookVelocity
        // (2.2 blocks per tick by default). Gravity stays on, so the throw arcs.
        chain.setVelocity(dir.clone().multiply(getHookVelocity()));
        chain.setGravity(true);

        // Spinning block display that follows the hook
        BlockData bloodData = Bukkit.createBlockData(Material.REDSTONE_BLOCK);
        BlockDisplay hookDisplay = (BlockDisplay) player.getWorld().spawnEntity(chain.getLocation(), EntityType.BLOCK_DISPLAY);
        hookDisplay.setBlock(bloodData);
        // A translation of -0.7 on each axis with a scale of 1.4 centres the block model, which
        // spans 0 to 1, on the display's position.
        hookDisplay.setTransformation(new org.bukkit.util.Transformation(
                new Vector3f(-0.7f, -0.7f, -0.7f),
                new Quaternionf(),
                new Vector3f(1.4f, 1.4f, 1.4f),
                new Quaternionf()
        ));
        hookDisplay.setBrightness(new Display.Brightness(15, 15));
        // One-tick interpolation and teleport durations let the client smooth the per-tick
        // rotation and movement.
        hookDisplay.setInterpolationDuration(1);
        hookDisplay.setInterpolationDelay(0);
        hookDisplay.setTeleportDuration(1);

        // Both maxDist and start are fixed at launch, so range is measured from where the throw
        // began even if the thrower moves.
        double maxDist = getHookDistance();
        new BukkitRunnable() {
            int tick = 0;
            float rot = 0;
            boolean hit = false;
            @Override
            public void run() {
                // Every exit removes the display. The snowball is also removed unless a hit
                // already removed it.
                if (!chain.isValid() || tick > 60 || hit) { hookDisplay.remove(); if (!hit) chain.remove(); cancel(); return; }
                Location loc = chain.getLocation();
                // At 25 degrees per tick about Z, one full turn takes about 14.4 ticks.
                rot += 25f;
                Quaternionf quat = new Quaternionf(new AxisAngle4f((float) Math.toRadians(rot), 0, 0, 1));
                hookDisplay.teleport(loc);
                hookDisplay.setTransformation(new org.bukkit.util.Transformation(
                        new Vector3f(-0.7f, -0.7f, -0.7f),
                        quat,
                        new Vector3f(1.4f, 1.4f, 1.4f),
                        new Quaternionf()
                ));
                player.getWorld().spawnParticle(Particle.DUST, loc, 6, 0.1, 0.1, 0.1, 0, new Particle.DustOptions(Color.fromRGB(180, 0, 0), 1.2f));
                player.getWorld().spawnParticle(Particle.DUST, loc, 3, 0.05, 0.05, 0.05, 0, new Particle.DustOptions(Color.fromRGB(255, 50, 50), 0.8f));
                // With the default range of 20 blocks, distanceSquared may reach 400 before the
                // hook is dropped.
                if (loc.distanceSquared(start) > maxDist * maxDist) { hookDisplay.remove(); chain.remove(); cancel(); return; }
                double entityRadius = getHookEntityRadius();
                // The scan box reaches getHookEntityRadius in each direction from the snowball.
                // The first living entity found that is neither the thrower nor the snowball is
                // hooked.
                for (Entity e : loc.getWorld().getNearbyEntities(loc, entityRadius, entityRadius, entityRadius)) {
                    if (e instanceof LivingEntity target && !e.equals(player) && !e.equals(chain)) {
                        // Players the thrower trusts are skipped, and the scan moves on to other
                        // entities in the box.
                        if (target instanceof Player tp && plugin.getTrustManager().isTrusted(player, tp)) continue;
                        hit = true; chain.remove(); hookDisplay.remove();
                        cancel(); pullEntityToPlayer(player, target, loc); return;
                    }
                }
                tick++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Applies getHookDamage through applyTrueDamage. A per-tick task then, for up to 40 ticks,
     * sets the target's velocity toward the thrower, clears nearby cobwebs and spins a large
     * display above the target.
     */
    void pullEntityToPlayer(Player player, LivingEntity target, Location chainLoc) {
        applyTrueDamage(target, getHookDamage());
        player.getWorld().playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_INFECT, 1f, 0.8f);

        // Blood chain block display on the target
        BlockData chainBlood = Bukkit.createBlockData(Material.REDSTONE_BLOCK);
        BlockDisplay chainDisplay = (BlockDisplay) target.getWorld().spawnEntity(target.getLocation().add(0, 1, 0), EntityType.BLOCK_DISPLAY);
        chainDisplay.setBlock(chainBlood);
        chainDisplay.setTransformation(new org.bukkit.util.Transformation(
                new Vector3f(-1.2f, -1.2f, -1.2f),
                new Quaternionf(),
                new Vector3f(2.4f, 2.4f, 2.4f),
                new Quaternionf()
        ));
        chainDisplay.setBrightness(new Display.Brightness(15, 15));

        new BukkitRunnable() {
            int tick = 0; float rot = 0;
            @Override
            public void run() {
                // Stops at tick 40, when the target is no longer valid, or when the thrower goes
                // offline, removing the display each time.
                if (tick >= 40 || !target.isValid() || !player.isOnline()) { chainDisplay.remove(); cancel(); return; }
                Location playerLoc = player.getLocation(), targetLoc = target.getLocation();
                // The pull also ends once the target's feet are within 2 blocks of the thrower's.
                if (playerLoc.distance(targetLoc) < 2) { chainDisplay.remove(); cancel(); return; }
                int pullCount = getHookPullCount();
                // The first getHookPullCount ticks pull at double strength. With the defaults,
                // ticks 0 to 4 use 0.65 × 2 = 1.3 and later ticks use 0.65.
                double strength = tick < pullCount ? 2.0 : 1.0;
                Vector vel = playerLoc.toVector().subtract(targetLoc.toVector()).normalize().multiply(getHookPullSpeed() * strength);
                // The arc is added after normalizing, so every tick gets the same fixed upward
                // push (0.08 by default), whatever the pull speed.
                vel.setY(vel.getY() + getHookPullArc());
                target.setVelocity(vel);
                // Cobwebs near the target are cleared every tick so they can't stop the pull.
                clearCobwebsNear(targetLoc, getCobwebClearRadius());

                Location displayLoc = targetLoc.clone().add(0, 1, 0);
                chainDisplay.teleport(displayLoc);
                rot += 20f;
                Quaternionf quat = new Quaternionf(new AxisAngle4f((float) Math.toRadians(rot), 0, 1, 0));
                chainDisplay.setTransformation(new org.bukkit.util.Transformation(
                        new Vector3f(-1.2f, -1.2f, -1.2f),
                        quat,
                        new Vector3f(2.4f, 2.4f, 2.4f),
                        new Quaternionf()
                ));

                target.getWorld().spawnParticle(Particle.DUST, targetLoc.clone().add(0, 1, 0), 8, 0.2, 0.2, 0.2, 0, new Particle.DustOptions(Color.fromRGB(180, 0, 0), 1.2f));
                target.getWorld().spawnParticle(Particle.DUST, targetLoc.clone().add(0, 1, 0), 4, 0.1, 0.1, 0.1, 0, new Particle.DustOptions(Color.fromRGB(255, 80, 80), 0.7f));
                tick++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Turns cobwebs into air inside a cube of side 2·radius+1 centred on loc's block. Radius 3
     * checks 7 × 7 × 7 = 343 blocks, radius 0 checks only the centre, and a negative radius checks
     * nothing.
     */
    void clearCobwebsNear(Location loc, int radius) {
        org.bukkit.World world = loc.getWorld();
        int cx = loc.getBlockX(), cy = loc.getBlockY(), cz = loc.getBlockZ();
        for (int x = -radius; x <= radius; x++)
            for (int y = -radius; y <= radius; y++)
                for (int z = -radius; z <= radius; z++) {
                    org.bukkit.block.Block b = world.getBlockAt(cx+x, cy+y, cz+z);
                    if (b.getType() == Material.COBWEB) b.setType(Material.AIR);
                }
    }

    /**
     * Setting the cooldown at activation means it keeps running through the trail itself.
     */
    private void useBloodTrail(Player player) {
        String cd = "bloodlust_trail";
        if (plugin.getCooldownManager().isOnCooldown(player, cd)) {
            player.sendActionBar(mm.deserialize("<red>Blood Trail on cooldown! <yellow>(" + plugin.getCooldownManager().getRemainingCooldownFormatted(player, cd) + " remaining)"));
            return;
        }
        plugin.getCooldownManager().setCooldown(player, cd, getTrailCooldownMs());
        makePlayerCompletelyInvisible(player);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_MAGMA_CUBE_DEATH, 1f, 1f);
    }

    /**
     * Starts the blood trail. The player is added to invisiblePlayers, and each attribute is saved
     * to its map before being overwritten. Potion effects then run for getTrailDuration ticks, and
     * a per-tick task drives the bar and particles.
     */
    private void makePlayerCompletelyInvisible(Player player) {
        UUID uuid = player.getUniqueId();
        invisiblePlayers.add(uuid);
        bloodTrailActivationTime.put(uuid, System.currentTimeMillis());
        int duration = getTrailDuration();

        AttributeInstance scaleAttr = player.getAttribute(Attribute.SCALE);
        // Scale and step height save a fallback (1.0 and 0.6) when the attribute is missing. The
        // others are saved only when present, and endBloodTrail restores those only if a value was
        // saved.
        double originalScale = scaleAttr != null ? scaleAttr.getBaseValue() : 1.0;
        bloodTrailOriginalScale.put(uuid, originalScale);
        if (scaleAttr != null) scaleAttr.setBaseValue(getTrailScale());
        AttributeInstance stepAttr = player.getAttribute(Attribute.STEP_HEIGHT);
        double originalStep = stepAttr != null ? stepAttr.getBaseValue() : 0.6;
        bloodTrailOriginalStep.put(uuid, originalStep);
        if (stepAttr != null) stepAttr.setBaseValue(getTrailStepHeight());
        AttributeInstance safeFallAttr = player.getAttribute(Attribute.SAFE_FALL_DISTANCE);
        if (safeFallAttr != null) { bloodTrailOriginalSafeFall.put(uuid, safeFallAttr.getBaseValue()); safeFallAttr.setBaseValue(getTrailSafeFallDistance()); }
        AttributeInstance jumpAttr = player.getAttribute(Attribute.JUMP_STRENGTH);
        if (jumpAttr != null) { bloodTrailOriginalJumpStrength.put(uuid, jumpAttr.getBaseValue()); jumpAttr.setBaseValue(getTrailJumpStrength()); }

        // When enabled, both reach attributes are set to 0.0 on top of the event cancels in onHit
        // and onInteractEntity.
        if (getTrailDisableInteraction()) {
            AttributeInstance entRange = player.getAttribute(Attribute.ENTITY_INTERACTION_RANGE);
            if (entRange != null) { bloodTrailOriginalEntityRange.put(uuid, entRange.getBaseValue()); entRange.setBaseValue(0.0); }
            AttributeInstance blockRange = player.getAttribute(Attribute.BLOCK_INTERACTION_RANGE);
            if (blockRange != null) { bloodTrailOriginalBlockRange.put(uuid, blockRange.getBaseValue()); blockRange.setBaseValue(0.0); }
        }

        // The effects share the timer's duration, so they run out when the trail ends on time. An
        // early end removes them in endBloodTrail.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, duration, getTrailSpeedLevel(), false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, duration, getTrailResistanceLevel(), false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, duration, getTrailMiningFatigueLevel(), false, false));
        if (getTrailInvisibility()) player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, duration, 0, false, false));

        player.sendMessage(mm.deserialize("<dark_red>[Bloodlust] <gray>Blood Trail activated! <yellow>(Shift-RMB to cancel)"));

        // The bar is kept in bloodTrailBars so endBloodTrail can close it when the trail ends
        // early.
        BossBar bar = Bukkit.createBossBar(ChatColor.DARK_RED + "Blood Trail", BarColor.RED, BarStyle.SOLID);
        bar.addPlayer(player);
        bloodTrailBars.put(uuid, bar);

        new BukkitRunnable() {
            int tick = 0; final int maxTicks = getTrailDuration();
            @Override
            public void run() {
                // The task exits when the trail was ended elsewhere, time ran out, or the player
                // left. It calls endBloodTrail only if the player is still marked, as on a
                // time-out.
                if (!invisiblePlayers.contains(uuid) || tick >= maxTicks || !player.isOnline()) {
                    bar.removeAll(); bloodTrailBars.remove(uuid);
                    if (invisiblePlayers.contains(uuid)) endBloodTrail(player);
                    cancel(); return;
                }
                // Progress falls linearly from 1.0. With 200 ticks, tick 50 shows 0.75.
                bar.setProgress(1.0 - (double) tick / maxTicks);
                tick++;
                Location trailLoc = player.getLocation().add(0, 0.5, 0);
                player.getWorld().spawnParticle(Particle.DUST, trailLoc, 15, 0.3, 0.5, 0.3, 0, new Particle.DustOptions(Color.fromRGB(139, 0, 0), 1.2f));
                player.getWorld().spawnParticle(Particle.DUST, trailLoc, 10, 0.2, 0.4, 0.2, 0, new Particle.DustOptions(Color.fromRGB(80, 0, 0), 1.0f));
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Undoes makePlayerCompletelyInvisible: restores the saved attributes and removes the four
     * trail effects. It then plays an exit burst, schedules a delayed leap, closes the trail bar
     * and shows the trail cooldown still left. The right-click and jump handlers, the trail timer,
     * and the death and quit handlers all call it.
     */
    void endBloodTrail(Player player) {
        UUID uuid = player.getUniqueId();
        // Set.remove returns false when no trail is active, so any call after the first does
        // nothing.
        if (!invisiblePlayers.remove(uuid)) return; // already ended
        bloodTrailActivationTime.remove(uuid);

        AttributeInstance scaleAttr = player.getAttribute(Attribute.SCALE);
        // These defaults match the fallbacks saved at activation.
        if (scaleAttr != null) scaleAttr.setBaseValue(bloodTrailOriginalScale.getOrDefault(uuid, 1.0));
        bloodTrailOriginalScale.remove(uuid);
        AttributeInstance stepAttr = player.getAttribute(Attribute.STEP_HEIGHT);
        if (stepAttr != null) stepAttr.setBaseValue(bloodTrailOriginalStep.getOrDefault(uuid, 0.6));
        bloodTrailOriginalStep.remove(uuid);
        AttributeInstance safeFallAttr = player.getAttribute(Attribute.SAFE_FALL_DISTANCE);
        // The value is restored only if one was saved, and the entry is dropped either way, so
        // nothing carries into the next activation.
        if (safeFallAttr != null && bloodTrailOriginalSafeFall.containsKey(uuid)) safeFallAttr.setBaseValue(bloodTrailOriginalSafeFall.get(uuid));
        bloodTrailOriginalSafeFall.remove(uuid);
        AttributeInstance jumpAttr = player.getAttribute(Attribute.JUMP_STRENGTH);
        if (jumpAttr != null && bloodTrailOriginalJumpStrength.containsKey(uuid)) jumpAttr.setBaseValue(bloodTrailOriginalJumpStrength.get(uuid));
        bloodTrailOriginalJumpStrength.remove(uuid);
        AttributeInstance entRange = player.getAttribute(Attribute.ENTITY_INTERACTION_RANGE);
        if (entRange != null && bloodTrailOriginalEntityRange.containsKey(uuid)) entRange.setBaseValue(bloodTrailOriginalEntityRange.get(uuid));
        bloodTrailOriginalEntityRange.remove(uuid);
        AttributeInstance blockRange = player.getAttribute(Attribute.BLOCK_INTERACTION_RANGE);
        if (blockRange != null && bloodTrailOriginalBlockRange.containsKey(uuid)) blockRange.setBaseValue(bloodTrailOriginalBlockRange.get(uuid));
        bloodTrailOriginalBlockRange.remove(uuid);

        // These effects are removed by type, including Speed from the passive task, which
        // reapplies its own Speed on its next run.
        player.removePotionEffect(PotionEffectType.SPEED);
        player.removePotionEffect(PotionEffectType.RESISTANCE);
        player.removePotionEffect(PotionEffectType.MINING_FATIGUE);
        player.removePotionEffect(PotionEffectType.INVISIBILITY);

        // The direction is captured now, so the leap follows where the player faced at the end of
        // the trail, not when the leap fires.
        Location loc = player.getLocation();
        org.bukkit.util.Vector forward = loc.getDirection().normalize();
        double leapVel = getTrailExitLeapVelocity();
        double yVel = getTrailExitYVelocity();
        // Negative pauses are clamped to 0.
        int pauseTicks = Math.max(0, getTrailExitPauseTicks());

        loc.getWorld().playSound(loc, Sound.ENTITY_MAGMA_CUBE_SQUISH, 1.5f, 0.5f);
        loc.getWorld().spawnParticle(Particle.DUST, loc.clone().add(0, 0.2, 0), 60, 0.6, 0.1, 0.6, 0, new Particle.DustOptions(Color.fromRGB(120, 0, 0), 2.0f));

        // The delayed step checks again that the player is online and alive, since death and quit
        // also end the trail.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline() || player.isDead()) return;
            Location now = player.getLocation();
            now.getWorld().spawnParticle(Particle.DUST, now.clone().add(0, 1, 0), 250, 0.8, 1.0, 0.8, 0,
                    new Particle.DustOptions(Color.fromRGB(180, 0, 0), 2.5f));
            now.getWorld().spawnParticle(Particle.LAVA, now.clone().add(0, 0.5, 0), 10, 0.4, 0.4, 0.4, 0);
            now.getWorld().playSound(now, Sound.ENTITY_MAGMA_CUBE_DEATH, 2f, 0.6f);
            now.getWorld().playSound(now, Sound.ENTITY_PLAYER_SPLASH_HIGH_SPEED, 1.5f, 0.7f);
            // The horizontal part is forward's X and Z scaled by the leap velocity, and Y is set
            // directly. Facing +X with the defaults gives (0.5, 0.8, 0).
            player.setVelocity(new org.bukkit.util.Vector(forward.getX() * leapVel, yVel, forward.getZ() * leapVel));
        }, pauseTicks);

        BossBar bar = bloodTrailBars.remove(uuid);
        if (bar != null) bar.removeAll();
        player.sendMessage(mm.deserialize("<dark_red>[Bloodlust] <gray>Blood Trail ended."));
        // The bar shows what is left of the cooldown set at activation, truncated to whole
        // seconds. A 60 s cooldown ended after 10 s gives about a 50 s bar.
        startCooldownBar(player, (int)(plugin.getCooldownManager().getRemainingCooldown(player, "bloodlust_trail") / 1000L), "<red>Blood Trail", BarColor.RED, "bloodlust_trail");
    }

    /**
     * Cancels every damage event on a trail player, fall damage included.
     */
    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (invisiblePlayers.contains(player.getUniqueId())) event.setCancelled(true);
    }

    /**
     * Cancels damage dealt by a trail player. onPlayerHit runs at MONITOR with ignoreCancelled, so
     * it skips hits cancelled here.
     */
    @EventHandler
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (invisiblePlayers.contains(player.getUniqueId())) event.setCancelled(true);
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        if (invisiblePlayers.contains(player.getUniqueId())) event.setCancelled(true);
    }

    /**
     * Runs on every move event a trail player triggers, so the spores appear as often as the
     * player moves.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (invisiblePlayers.contains(player.getUniqueId()))
            player.getWorld().spawnParticle(Particle.CRIMSON_SPORE, player.getLocation(), 20);
    }

    /**
     * Because of MONITOR priority and ignoreCancelled, this handler sees only hits that no other
     * handler cancelled. Only player victims of a holder can bleed.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!isHoldingThisWeapon(attacker)) return;
        if (!(event.getEntity() instanceof Player victim)) return;

        UUID uuid = victim.getUniqueId();
        // A victim is refused while already bleeding, or until getBleedCooldownMs after the
        // previous bleed ended: one ending at time t blocks new bleeds until t + 10000 ms by
        // default.
        if (bleedingPlayers.contains(uuid)) return;
        Long lastBleed = bleedCooldowns.get(uuid);
        if (lastBleed != null && System.currentTimeMillis() - lastBleed < getBleedCooldownMs()) return;

        // Math.random is uniform in [0, 1), so 0.15 succeeds on about 15 percent of qualifying
        // hits, 0 never does, and 1 or more always does.
        if (Math.random() < getBleedChance()) {
            victim.getWorld().spawnParticle(Particle.CRIMSON_SPORE, victim.getLocation().add(0, 1, 0), 100, 0.5, 0.5, 0.5, 0);
            applyBleed(victim);
            attacker.sendMessage(mm.deserialize("<red>" + victim.getName() + " <red>is bleeding."));
        }
    }

    /**
     * Deals getBleedDamage every tickInterval ticks, starting on tick 0, for getBleedDuration
     * ticks. When it finishes, or the victim leaves or dies, it clears bleedingPlayers and stamps
     * bleedCooldowns.
     */
    private void applyBleed(Player player) {
        UUID uuid = player.getUniqueId();
        bleedingPlayers.add(uuid);
        int duration = getBleedDuration();
        // Both values are clamped to at least 1; an interval of 0 would make the modulo below
        // divide by zero.
        int tickInterval = Math.max(1, getBleedTickInterval());
        int regenDuration = Math.max(1, getBleedRegenDuration());
        // This is integer division, so the default 91 ticks gives a 4-second bar, which closes at
        // tick 80, before the last hit at tick 90. Durations under 20 ticks give 0 seconds, and
        // the bar closes at once.
        startBleedingBar(player, duration / 20);
        new BukkitRunnable() {
            int tick = 0; final int maxTicks = duration;
            @Override
            public void run() {
                if (player == null || !player.isOnline() || player.isDead()) {
                    bleedingPlayers.remove(uuid); bleedCooldowns.put(uuid, System.currentTimeMillis()); cancel(); return;
                }
                if (tick % tickInterval == 0) {
                    player.getWorld().spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0, new Particle.DustOptions(Color.fromRGB(139, 0, 0), 1.0f));
                    player.getWorld().playSound(player.getLocation(), Sound.BLOCK_WET_SPONGE_STEP, 0.5f, 0.8f);
                    player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_HURT, 0.6f, 0.8f);
                    // No-damage ticks are cleared only around the damage call and then put back. A
                    // recent hit's invulnerability doesn't hold back the bleed, and the earlier
                    // count stays in place.
                    int prevIFrames = player.getNoDamageTicks();
                    player.setNoDamageTicks(0);
                    applyTrueDamage(player, getBleedDamage(), null, true);
                    player.setNoDamageTicks(prevIFrames);
                    player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, regenDuration, 0, false, false, false));
                }
                tick++;
                // The check comes after the increment, so with maxTicks 91 the last run handles
                // tick index 90.
                if (tick >= maxTicks) { bleedingPlayers.remove(uuid); bleedCooldowns.put(uuid, System.currentTimeMillis()); cancel(); }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Drains a bar over durationSeconds. It takes 0.1 s off every 2 ticks, which matches real time
     * at 20 ticks per second, and closes early once the player leaves bleedingPlayers.
     */
    private void startBleedingBar(Player player, int durationSeconds) {
        BossBar bar = Bukkit.createBossBar(ChatColor.RED + "!BLEEDING!", BarColor.RED, BarStyle.SOLID);
        bar.addPlayer(player);
        new BukkitRunnable() {
            double remaining = durationSeconds;
            @Override
            public void run() {
                if (remaining <= 0 || !bleedingPlayers.contains(player.getUniqueId())) { bar.removeAll(); cancel(); return; }
                bar.setProgress(remaining / durationSeconds); remaining -= 0.1;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * A kill counts only when the killer is holding this sword and has fewer than 5 kills, so the
     * count stops at 5.
     */
    @EventHandler
    public void onPlayerKill(PlayerDeathEvent event) {
        Player victim = event.getPlayer();
        Player killer = victim.getKiller();
        if (killer == null) return;
        if (!isHoldingThisWeapon(killer)) return;
        PlayerData.KillCounter data = plugin.getPlayerDataManager().getData(killer);
        if (data.getBloodlustKills() >= 5) return;
        data.incrementBloodlustKills();
        killer.sendMessage(mm.deserialize("<dark_red>[Bloodlust] <red>Kill count: " + data.getBloodlustKills()));
        killer.playSound(killer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 2f);
        // Only the item now in the main hand gets new lore; other copies keep their old kill line.
        refreshHeldSwordLore(killer, data.getBloodlustKills());
        if (data.getBloodlustKills() >= 5) killer.sendMessage(mm.deserialize("<dark_red>[Bloodlust] <gold><bold>MAX KILLS REACHED! All abilities unlocked!"));
    }

    private void refreshHeldSwordLore(Player player, int kills) {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || !isThisWeapon(held)) return;
        // A whole new sword is built just to take its lore, so the held item keeps its
        // enchantments, name and other metadata.
        ItemMeta newMeta = buildSword(kills).getItemMeta();
        ItemMeta heldMeta = held.getItemMeta();
        if (newMeta == null || heldMeta == null) return;
        heldMeta.lore(newMeta.lore());
        held.setItemMeta(heldMeta);
    }

    /**
     * When enabled, a jump 1000 ms or more after activation is cancelled and ends the trail, and
     * the exit leap replaces the jump. Earlier jumps go ahead with jump strength already lowered.
     */
    @EventHandler
    public void onBloodTrailJump(PlayerJumpEvent event) {
        if (!getTrailExitOnJump()) return;
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        if (!invisiblePlayers.contains(uuid)) return;
        Long activated = bloodTrailActivationTime.get(uuid);
        if (activated == null || System.currentTimeMillis() - activated < 1000L) return;
        event.setCancelled(true);
        endBloodTrail(player);
    }

    /**
     * Ends the trail on death so the saved attributes are restored. This runs alongside
     * onPlayerKill on the same event.
     */
    @EventHandler
    public void onBloodTrailPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (invisiblePlayers.contains(player.getUniqueId())) endBloodTrail(player);
    }

    /**
     * Ends the trail on quit so the changed attributes are restored before the player leaves.
     */
    @EventHandler
    public void onBloodTrailPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (invisiblePlayers.contains(player.getUniqueId())) endBloodTrail(player);
    }

    /**
     * The label is parsed as MiniMessage and flattened to plain text, because createBossBar takes
     * a string title. Any bar already stored under this key loses its viewers first.
     */
    private void startCooldownBar(Player player, int seconds, String label, BarColor color, String cooldownName) {
        String key = player.getUniqueId() + ":" + cooldownName;
        if (cooldownBars.containsKey(key)) cooldownBars.get(key).removeAll();
        BossBar bar = Bukkit.createBossBar(PlainTextComponentSerializer.plainText().serialize(mm.deserialize(label)), color, BarStyle.SOLID);
        bar.addPlayer(player); cooldownBars.put(key, bar);
        new BukkitRunnable() {
            double remaining = seconds;
            @Override
            public void run() {
                // With seconds 0, the first run closes the bar before any division happens.
                if (remaining <= 0) { bar.removeAll(); cooldownBars.remove(key); cancel(); return; }
                bar.setProgress(remaining / seconds); remaining -= 0.1;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }
}
