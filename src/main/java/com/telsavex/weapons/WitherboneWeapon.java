/*
 * A custom netherite sword for a Bukkit/Paper plugin whose offhand-swap key fires one of two
 * abilities: a chained leap, or, while sneaking, a wither strike that throws out black
 * block-display sludge. Melee hits made while holding the blade raise a per-player charge counter.
 * A repeating task started by the constructor shows that charge as a boss bar and, once the charge
 * has stayed full for five seconds, deals 10 damage and resets it. All per-player state lives in
 * UUID-keyed maps that the event handlers, the scheduled runnables and that task share. Config
 * values are re-read on every getter call.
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
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * The plugin field, WEAPON_KEY, isThisWeapon, applyTrueDamage, skipDefaultActivation and the
 * tooltip helpers are used here but not declared here, so they come from BaseWeapon.
 */
public class WitherboneWeapon extends BaseWeapon {

    static final MiniMessage mm  = MiniMessage.miniMessage();
    /**
     * Keyed by "uuid:abilityKey", so a player holds at most one tracked cooldown bar per ability;
     * startCooldownBar detaches the previous one before adding a new one.
     */
    final Map<String, BossBar>  cooldownBars       = new HashMap<>();
    /**
     * Leaps left in the current chain. It is set to 3 on the first press, decremented after each
     * leap and removed by endLeapChain.
     */
    final Map<UUID, Integer>    leapsRemaining      = new HashMap<>();
    /**
     * Marks players in the middle of a chain, so later presses skip the cooldown check and don't
     * reset the leap count back to 3.
     */
    private final Set<UUID>     inLeap              = new HashSet<>();

    // Cleansing state
    final Map<UUID, Integer>    cleansingHits       = new HashMap<>();
    /**
     * Wall-clock milliseconds at which the charge was first seen full; the repeating task measures
     * the 5-second grace period from this value.
     */
    final Map<UUID, Long>       maxChargeReachedAt  = new HashMap<>();
    /**
     * One segmented boss bar per player holding the blade, created lazily by updateChargeBar and
     * detached when the blade leaves the main hand.
     */
    final Map<UUID, BossBar>    chargeBars          = new HashMap<>();

    // ── Config getters (read fresh on every use) ──────────────────────────────

    private int    getLeapCooldown()        { return plugin.getConfig().getInt("abilities.witherbone.leap_cooldown",          10); }
    private int    getStrikeCooldown()      { return plugin.getConfig().getInt("abilities.witherbone.strike_cooldown",         8); }
    private int    getHalfCharge()          { return plugin.getConfig().getInt("abilities.witherbone.half_charge",            15); }
    private int    getMidCharge()           { return plugin.getConfig().getInt("abilities.witherbone.mid_charge",             35); }
    int    getFullCharge()          { return plugin.getConfig().getInt("abilities.witherbone.full_charge",             50); }
    private double getLeapVelocity()        { return plugin.getConfig().getDouble("abilities.witherbone.leap_velocity",      1.4); }
    double getLeapDamage()          { return plugin.getConfig().getDouble("abilities.witherbone.leap_damage",          6.0); }
    double getLeapKnockback()       { return plugin.getConfig().getDouble("abilities.witherbone.leap_knockback",       0.9); }
    double getLeapRammerRadius()    { return plugin.getConfig().getDouble("abilities.witherbone.leap_rammer_radius",   1.5); }
    /**
     * Converts the configured seconds to ticks, so the default of 3 becomes 60 ticks.
     */
    int    getWitherDuration()      { return plugin.getConfig().getInt("abilities.witherbone.wither_duration",          3) * 20; }
    int    getWitherLevel()         { return plugin.getConfig().getInt("abilities.witherbone.wither_level",             1); }
    private int    getStrikeRange()         { return plugin.getConfig().getInt("abilities.witherbone.strike_range",           9); }
    private double getStrikeDamage()        { return plugin.getConfig().getDouble("abilities.witherbone.strike_damage",       4.0); }
    private int    getNearbyWitherRadius()  { return plugin.getConfig().getInt("abilities.witherbone.nearby_wither_radius",   4); }

    /**
     * This id is written into the item's string data under WEAPON_KEY when the item is built,
     * which is presumably how held items are recognised as this weapon.
     */
    @Override public String getWeaponId()           { return "witherbone"; }
    @Override public String getWeaponName()         { return "<gradient:#4B0082:#2F0040:#4B0082>Withered Bone Blade</gradient>"; }
    @Override public Material getBaseMaterial()      { return Material.NETHERITE_SWORD; }
    @Override public int getCustomModelData()       { return 9; }
    @Override protected String getTooltipStyleKey() { return "witherbone/witherbone"; }

    /**
     * The charge task starts here, so a single repeating task serves every online player for as
     * long as this instance exists.
     */
    public WitherboneWeapon(TelsaVex plugin) {
        super(plugin);
        startActionBarTask();
    }

    @Override
    public ItemStack createWeapon() {
        // The leap cooldown is read once and baked into the lore, so later config changes don't
        // update the text on items already created.
        int leapCd = getLeapCooldown();
        List<String> tooltip = Arrays.asList(
                "<gold>WITHER LEAP <yellow>[Offhand] <dark_gray>- <white>⏱" + leapCd + "s",
                "<gray>Leap in the direction you're looking up to 3x,",
                "<gray>gaining Speed III for a few seconds.",
                "<gray>You can ram into enemies and deal Wither damage.",
                "",
                "<gold>WITHER CLEANSING <yellow>[Offhand + Crouch]",
                "<gray>As you deal damage, your wither meter builds up",
                "<gray>and you need to expel it once it gets full.",
                "<gray>Expelling your wither meter will shoot out",
                "<gray>a black sludge, slowing down enemies.",
                "<gray>If you don't cleanse yourself when the meter",
                "<gray>is full, you will become punished.",
                "<gray>Defeating enemies will also spawn wither sludge,",
                "<gray>as well as further increase your wither meter."
        );
        return new ItemBuilder(getBaseMaterial())
                .withDisplayName(nameWithTooltip())
                .withLore(withTooltip(tooltip))
                .withCustomModelData(getCustomModelData())
                .withTooltipStyle(resolveTooltipStyle())
                .withRarity(ItemRarity.EPIC)
                .withEnchant(Enchantment.SHARPNESS, 5)
                .withEnchant(Enchantment.SWEEPING_EDGE, 3)
                .withEnchant(Enchantment.LOOTING, 3)
                .withUnbreakable(true)
                .withStringData(WEAPON_KEY, getWeaponId())
                .build();
    }

    // ── Swap Hands ────────────────────────────────────────────────────────────

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent e) {
        Player player = e.getPlayer();
        // Handing control to BaseWeapon's check first lets it veto activation before the held item
        // is even inspected.
        if (skipDefaultActivation(player)) return;
        if (!isThisWeapon(player.getInventory().getItemInMainHand())) return;
        // Cancelling the swap keeps the sword in the main hand; otherwise the key press would move
        // it to the offhand.
        e.setCancelled(true);
        // Sneaking selects the strike and standing selects the leap, both on the same key.
        if (player.isSneaking()) activateWitherStrike(player);
        else                     activateWitherLeap(player);
    }

    // ── Wither Leap ───────────────────────────────────────────────────────────

    private void activateWitherLeap(Player player) {
        UUID uuid    = player.getUniqueId();
        String abKey = "witherbone_leap";

        // Only the first press of a chain checks the cooldown, grants Speed and refills three
        // leaps; presses made during the chain go straight to the next leap.
        if (!inLeap.contains(uuid)) {
            if (plugin.getCooldownManager().isOnCooldown(player, abKey)) {
                long rem = plugin.getCooldownManager().getRemainingCooldown(player, abKey);
                player.sendActionBar(mm.deserialize("<red>Wither Leap on cooldown! <yellow>" + String.format("%.1f", rem / 1000.0) + "s"));
                return;
            }
            leapsRemaining.put(uuid, 3);
            inLeap.add(uuid);
            // Amplifier 2 is Speed III, lasting 60 ticks (3 seconds), with both the ambient flag
            // and particles turned off.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 60, 2, false, false));
        }

        int leaps = leapsRemaining.getOrDefault(uuid, 0);
        // Fallback for a player flagged in a leap who has no leaps left: the flag is cleared and
        // nothing happens.
        if (leaps <= 0) { inLeap.remove(uuid); return; }

        player.swingMainHand();
        AbilityTracker.recordLeap(player);
        int nearRad = getNearbyWitherRadius();
        // Only untrusted, non-immune players inside a cube of half-size getNearbyWitherRadius (4
        // by default) get Wither at launch; mobs are left alone here.
        for (Entity e : player.getNearbyEntities(nearRad, nearRad, nearRad)) {
            if (e instanceof Player target && target != player
                    && !plugin.getTrustManager().isTrusted(player, target)
                    && plugin.getAbilityImmunityManager().canBeAffected(target)) {
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.WITHER, getWitherDuration(), getWitherLevel(), false, false));
            }
        }

        Location launchLoc = player.getLocation();
        // Three ash rings run at ticks 0, 2 and 4, rising by 0.5 each and widening from 1.5 to 1.8
        // to 2.1. launchLoc is cloned so these offsets never move the shared location.
        for (int i = 0; i < 3; i++) {
            final int ring = i;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                spawnAshRing(launchLoc.clone().add(0, ring * 0.5, 0), 1.5 + ring * 0.3, 12);
            }, i * 2L);
        }
        player.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, launchLoc, 16, 0.5, 0.3, 0.5, 0.05);
        player.getWorld().spawnParticle(Particle.SOUL, launchLoc.clone().add(0, 0.5, 0), 8, 0.4, 0.3, 0.4, 0.04);
        player.getWorld().spawnParticle(Particle.ASH, launchLoc.clone().add(0, 1.0, 0), 25, 0.5, 0.5, 0.5, 0.02);
        player.getWorld().playSound(launchLoc, Sound.ENTITY_SKELETON_HURT, 1.0f, 0.8f);
        player.getWorld().playSound(launchLoc, Sound.ENTITY_WITHER_SHOOT, 0.6f, 1.6f);

        // Multiplies the look direction by the leap velocity and never lets the vertical part fall
        // below 0.3, so looking down still lifts the player; looking straight down gives (0, -1.4,
        // 0), which becomes (0, 0.3, 0).
        Vector dir = player.getLocation().getDirection().normalize().multiply(getLeapVelocity());
        if (dir.getY() < 0.3) dir.setY(0.3);
        player.setVelocity(dir);

        // A fresh set per leap, so each entity can be rammed once per leap but again on the next
        // leap of the chain.
        HashSet<UUID> hitSet = new HashSet<>();

        // Checks for ram contacts each tick for 15 ticks after launch, stopping early if the
        // player goes offline.
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= 15 || !player.isOnline()) { this.cancel(); return; }
                Location pos = player.getLocation();
                player.getWorld().spawnParticle(Particle.ASH, pos, 6, 0.2, 0.2, 0.2, 0);
                if (ticks % 3 == 0)
                    player.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, pos, 3, 0.1, 0.1, 0.1, 0.02);
                double rad = getLeapRammerRadius();
                for (Entity entity : player.getNearbyEntities(rad, rad, rad)) {
                    if (!(entity instanceof LivingEntity le)) continue;
                    if (le == player || hitSet.contains(le.getUniqueId())) continue;
                    // Trusted players are skipped before they reach hitSet, so they are re-checked
                    // every tick. Immune players are added first and then skipped, so they are not
                    // checked again during this leap.
                    if (le instanceof Player tp && plugin.getTrustManager().isTrusted(player, tp)) continue;
                    hitSet.add(le.getUniqueId());
                    if (le instanceof Player tp && !plugin.getAbilityImmunityManager().canBeAffected(tp)) continue;

                    applyTrueDamage(le, getLeapDamage(), player);
                    le.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, getWitherDuration(), getWitherLevel()));
                    // Knockback points horizontally away from the rammer, scaled by
                    // getLeapKnockback, with a fixed upward component of 0.35.
                    Vector away = le.getLocation().toVector().subtract(player.getLocation().toVector())
                            .normalize().multiply(getLeapKnockback()).setY(0.35);
                    le.setVelocity(away);
                    spawnAshRing(le.getLocation().add(0, 1.0, 0), 1.5, 8);
                    le.getWorld().playSound(le.getLocation(), Sound.ENTITY_SKELETON_DEATH, 0.8f, 1.2f);
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0, 1);

        // After each leap, a 30-tick timer ends the chain only if the count is unchanged. For
        // example, press 1 leaves 2 and its timer captures 2; if press 2 comes within 1.5 s the
        // count drops to 1, so the first timer finds 1 ≠ 2 and does nothing.
        leaps--;
        leapsRemaining.put(uuid, leaps);
        if (leaps > 0) {
            final int capturedLeaps = leaps;
            new BukkitRunnable() {
                @Override public void run() {
                    if (leapsRemaining.getOrDefault(uuid, 0) == capturedLeaps) endLeapChain(player);
                }
            }.runTaskLater(plugin, 30L);
        } else {
            // The third leap ends the chain right away, which starts the cooldown and its bar.
            endLeapChain(player);
        }
    }

    // Spawn a ring of Ash particles around a center point at given radius.
    void spawnAshRing(Location center, double radius, int points) {
        // Points are spaced evenly around the circle; with 12 points, each is 30° from the next.
        double step = (2 * Math.PI) / points;
        for (int i = 0; i < points; i++) {
            double angle = i * step;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            Location p = center.clone().add(x, 0, z);
            center.getWorld().spawnParticle(Particle.ASH, p, 2, 0, 0, 0, 0);
        }
    }

    // Rotating ring effect (flat) — spawns Ash particles around `center` for `duration` ticks.
    private void spawnSpinningAshRing(Location center, int duration) {
        new BukkitRunnable() {
            double angle = 0;
            int timer = 0;

            @Override
            public void run() {
                if (timer++ >= duration) { cancel(); return; }
                double particles = 8;
                double radius = 1.5;
                double step = Math.PI / 4;
                for (int i = 0; i < particles; i++) {
                    double a = angle + i * step;
                    double x = radius * Math.cos(a);
                    double z = radius * Math.sin(a);
                    Location loc = center.clone().add(x, 0, z);
                    center.getWorld().spawnParticle(Particle.ASH, loc, 1, 0, 0, 0, 0);
                }
                angle += 0.2;
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Clears both chain markers so the next press counts as a new chain, then starts the cooldown
     * in milliseconds and its matching bar.
     */
    void endLeapChain(Player player) {
        UUID uuid = player.getUniqueId();
        inLeap.remove(uuid);
        leapsRemaining.remove(uuid);
        String abKey = "witherbone_leap";
        plugin.getCooldownManager().setCooldown(player, abKey, getLeapCooldown() * 1000L);
        startCooldownBar(player, "Wither Leap", getLeapCooldown(), BarColor.PURPLE, abKey);
    }

    // ── Wither Strike ─────────────────────────────────────────────────────────

    private void activateWitherStrike(Player player) {
        String abKey = "witherbone_strike";
        if (plugin.getCooldownManager().isOnCooldown(player, abKey)) {
            long rem = plugin.getCooldownManager().getRemainingCooldown(player, abKey);
            player.sendActionBar(mm.deserialize("<red>Wither Strike on cooldown! <yellow>" + String.format("%.1f", rem / 1000.0) + "s"));
            return;
        }
        // The cooldown is set before any effect runs, so a second press during the same activation
        // is refused.
        plugin.getCooldownManager().setCooldown(player, abKey, getStrikeCooldown() * 1000L);

        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_SLIME_BLOCK_BREAK, 1.0f, 1.5f);
        Location center = player.getLocation();
        player.getWorld().spawnParticle(Particle.ASH,                center.clone().add(0, 1.0, 0), 30, 1.2, 0.8, 1.2, 0.03);
        player.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, center.clone().add(0, 1.0, 0), 8,  0.8, 0.5, 0.8, 0.02);
        player.swingMainHand();

        boolean hit   = false;
        int     range = getStrikeRange();
        // The search box has half-extents of range horizontally and 3 vertically; the default of 9
        // gives an 18 × 6 × 18 box centred on the player's feet.
        for (Entity e : center.getWorld().getNearbyEntities(center, range, 3, range)) {
            if (!(e instanceof LivingEntity le)) continue;
            if (e.equals(player)) continue;
            if (le instanceof Player tp && plugin.getTrustManager().isTrusted(player, tp)) continue;
            if (le instanceof Player tp && !plugin.getAbilityImmunityManager().canBeAffected(tp)) continue;
            applyTrueDamage(le, getStrikeDamage(), player);
            // 40 ticks of Wither at amplifier 1, the same as the sludge applies later.
            le.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 40, 1, false, false));
            spawnBoneCage(le.getLocation(), 40);
            le.getWorld().playSound(le.getLocation(), Sound.ENTITY_SKELETON_DEATH, 0.8f, 0.9f);
            le.getWorld().playSound(le.getLocation(), Sound.ENTITY_WITHER_HURT,    0.6f, 1.3f);
            hit = true;
        }
        if (!hit) player.sendActionBar(mm.deserialize("<gray>No targets in range."));

        // The strike clears the charge counter whatever its level, which also stops the
        // full-charge countdown at the task's next run.
        cleansingHits.remove(player.getUniqueId());
        spawnCleansingEffect(player, center);
        startCooldownBar(player, "Wither Strike", getStrikeCooldown(), BarColor.PURPLE, abKey);
    }

    // ── Cleansing effect ──────────────────────────────────────────────────────

    private void spawnCleansingEffect(Player player, Location center) {
        BlockData concreteData = Material.BLACK_CONCRETE.createBlockData();
        BlockData glassData  = Bukkit.createBlockData(Material.BLACK_STAINED_GLASS);

        // The facing vector is flattened to the horizontal plane; right is facing × up, which
        // points to the player's right, perpendicular to facing.
        Vector facing = player.getLocation().getDirection().setY(0).normalize();
        Vector right  = facing.clone().crossProduct(new Vector(0, 1, 0)).normalize();
        final Location playerChest = center.clone().add(0, 1.0, 0);

        // Picks 90 landing spots. 40 form a ring 4 to 7 blocks from the player, and 50 lie in a
        // field ahead, 2 to 20 blocks forward and up to 7 blocks to either side.
        List<double[]> positions = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            double angle = (2 * Math.PI * i) / 40  ;
            double dist  = 4.0 + Math.random() * 3.0;
            positions.add(new double[]{center.getX() + Math.cos(angle) * dist,
                    center.getZ() + Math.sin(angle) * dist});
        }
        for (int i = 0; i < 50; i++) {
            double lateral = (Math.random() - 0.5) * 14.0;
            double forward  = 2.0 + Math.random() * 18.0;
            double x = center.getX() + facing.getX() * forward + right.getX() * lateral;
            double z = center.getZ() + facing.getZ() * forward + right.getZ() * lateral;
            positions.add(new double[]{x, z});
        }

        // Shared by all 90 sludge runnables of this strike, so any one entity gets the sludge's
        // Wither at most once per strike.
        final Set<UUID> hitEntities = new HashSet<>();
        final int FLY_TIME  = 12;
        final int LIFE_TIME = 20;

        for (double[] pos : positions) {
            // A random start of 0 to 7 ticks staggers the launches so the sludge doesn't leave in
            // a single frame.
            int delay = (int)(Math.random() * 8);
            final double TX = pos[0], TZ = pos[1];

            new BukkitRunnable() {
                int tick  = 0;
                boolean landed = false;
                Location finalPos = null;
                BlockDisplay block = null;
                BlockDisplay glass = null;

                @Override
                public void run() {
                    // Both displays are spawned on the runnable's first run at chest height,
                    // rather than when it is scheduled.
                    if (tick == 0) {
                        block = spawnCleansingBlock(playerChest.clone(), concreteData);
                        glass = spawnCleansingGlass(playerChest.clone(), glassData);
                    }
                    // If the concrete display is gone, for example removed externally, this sludge
                    // stops.
                    if (block == null || !block.isValid()) { this.cancel(); return; }

                    // A landed sludge lives until its tick count passes FLY_TIME + LIFE_TIME (32),
                    // then both displays are removed.
                    if (landed && tick > FLY_TIME + LIFE_TIME) {
                        if (block.isValid()) block.remove();
                        if (glass != null && glass.isValid()) glass.remove();
                        this.cancel();
                        return;
                    }

                    if (!landed) {
                        // If no ground is met within 12 ticks, the sludge settles wherever it is,
                        // even in mid-air.
                        if (tick >= FLY_TIME) {
                            landed = true;
                            finalPos = block.getLocation();
                        } else {
                            double progress  = (double) tick / FLY_TIME;

                            // Ease-out curve: progress 0.5 gives 0.75 of the horizontal distance,
                            // so the sludge slows as it nears its target.
                            double eased    = progress * (2.0 - progress);
                            double x        = playerChest.getX() + (TX - playerChest.getX()) * eased;
                            double z        = playerChest.getZ() + (TZ - playerChest.getZ()) * eased;

                            // Height follows a tent shape that peaks 3 blocks up at half flight
                            // and is lowered by 1, but never drops below a floor that sinks 4
                            // blocks over the flight. At progress 0 the floor wins (chest height);
                            // at 0.25 the result is chest + 0.5.
                            double rise     = progress < 0.5
                                    ? progress * 6.0
                                    : (1.0 - progress) * 6.0;
                            double arcFloor = playerChest.getY() - (progress * 4.0);
                            double y        = Math.max(playerChest.getY() + rise - 1.0, arcFloor);
                            Location loc    = new Location(playerChest.getWorld(), x, y, z);

                            // If the flight point is inside a solid block, the sludge lands one
                            // block higher. If there is a solid block just 0.4 below, it lands
                            // where it is. Otherwise it simply moves along the arc.
                            if (loc.getBlock().getType().isSolid()) {
                                loc.add(0, 1, 0);
                                landed   = true;
                                finalPos = loc;
                                block.teleport(finalPos);
                                if (glass != null && glass.isValid()) glass.teleport(finalPos);
                                playImpactEffect(finalPos, playerChest.getWorld());
                            } else if (loc.clone().subtract(0, 0.4, 0).getBlock().getType().isSolid()) {
                                landed   = true;
                                finalPos = loc;
                                block.teleport(finalPos);
                                if (glass != null && glass.isValid()) glass.teleport(finalPos);
                                playImpactEffect(finalPos, playerChest.getWorld());
                            } else {
                                block.teleport(loc);
                                if (glass != null && glass.isValid()) glass.teleport(loc);
                            }
                        }
                    }

                    // On every tick after landing, living entities within a 1 × 0.6 × 1 box of the
                    // rest spot are checked, so something walking in later is still caught.
                    if (landed && finalPos != null) {
                        for (Entity entity : finalPos.getWorld().getNearbyEntities(finalPos, 1.0, 0.6, 1.0)) {
                            if (!(entity instanceof LivingEntity target)) continue;
                            if (entity.equals(player)) continue;
                            if (hitEntities.contains(target.getUniqueId())) continue;
                            if (target instanceof Player tp && plugin.getTrustManager().isTrusted(player, tp)) continue;
                            if (target instanceof Player tp && !plugin.getAbilityImmunityManager().canBeAffected(tp)) continue;
                            hitEntities.add(target.getUniqueId());
                            target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 40, 1, false, false));
                            target.getWorld().spawnParticle(Particle.ASH,
                                    target.getLocation().add(0, 1.0, 0), 10, 0.3, 0.3, 0.3, 0.02);
                        }
                    }
                    tick++;
                }

                private void playImpactEffect(Location loc, World world) {
                    world.playSound(loc, Sound.BLOCK_SLIME_BLOCK_BREAK, 0.6f, 1.4f);
                    world.spawnParticle(Particle.ASH, loc.clone().add(0, 0.2, 0), 6, 0.3, 0.1, 0.3, 0.02);
                }
            }.runTaskTimer(plugin, delay, 1L);
        }
    }

    private Location findGroundLevel(Location loc) {
        Location check = loc.clone();
        for (int i = 0; i < 30; i++) {
            if (check.getBlock().getType().isSolid())
                return check.clone().add(0, 1, 0);
            check.subtract(0, 1, 0);
        }
        Location up = loc.clone();
        for (int i = 0; i < 30; i++) {
            if (!up.getBlock().getType().isSolid()
                    && !up.clone().add(0, 1, 0).getBlock().getType().isSolid())
                return up;
            up.add(0, 1, 0);
        }
        return loc;
    }

    BlockDisplay spawnCleansingBlock(Location loc, BlockData blockData) {
        float size    = 0.8f;
        float inWidth = 0.4f;

        // Scale 0.8 × 0.3 × 0.8 makes a thin slab, and the −0.4 offset centres it horizontally on
        // the spawn point. Both rotations have angle 0, so no rotation is applied.
        Vector3f translation       = new Vector3f(-inWidth, 0, -inWidth);
        Vector3f scale             = new Vector3f(size,  size * 0.375f, size);
        AxisAngle4f left           = new AxisAngle4f(0f, 0f, 1f, 0f);
        AxisAngle4f right          = new AxisAngle4f(0f, 0f, 1f, 0f);

        return loc.getWorld().spawn(loc, BlockDisplay.class, display -> {
            display.setBlock(blockData);
            display.setTransformation(new Transformation(translation, left, scale, right));
            // Brightness 15 for both block and sky light keeps the display fully lit in any
            // surroundings.
            display.setBrightness(new Display.Brightness(15, 15));
        });
    }

    BlockDisplay spawnCleansingGlass(Location loc, BlockData glassData) {
        float size   = 1.05f;
        float offset = -0.525f;

        // The glass spans y −0.125 to 0.425 and is 1.05 wide, so it wraps the 0.3-high concrete
        // slab on every side.
        Vector3f translation = new Vector3f(offset, -0.125f, offset);
        Vector3f scale       = new Vector3f(size, 0.55f, size);
        AxisAngle4f left     = new AxisAngle4f(0f, 0f, 1f, 0f);
        AxisAngle4f right    = new AxisAngle4f(0f, 0f, 1f, 0f);

        return loc.getWorld().spawn(loc, BlockDisplay.class, display -> {
            display.setBlock(glassData);
            display.setTransformation(new Transformation(translation, left, scale, right));
            display.setBrightness(new Display.Brightness(15, 15));
        });
    }

    // ── Melee hit > cleansing charge ──────────────────────────────────────────

    @EventHandler
    public void onHit(EntityDamageByEntityEvent e) {
        // Each damage event caused by the holder adds exactly one charge, whatever the damage
        // dealt; the count stops at getFullCharge().
        if (!(e.getDamager() instanceof Player player)) return;
        if (!isThisWeapon(player.getInventory().getItemInMainHand())) return;
        if (!(e.getEntity() instanceof LivingEntity)) return;
        UUID uuid    = player.getUniqueId();
        int  current = cleansingHits.getOrDefault(uuid, 0);
        if (current < getFullCharge()) cleansingHits.put(uuid, current + 1);
    }

    // ── Action bar + charge bar task ──────────────────────────────────────────

    private void startActionBarTask() {
        // Runs every 2 ticks for all online players.
        new BukkitRunnable() {
            @Override public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    UUID uuid = player.getUniqueId();
                    // Taking the blade out of the main hand clears the charge, the full-charge
                    // timer and the boss bar.
                    if (!isThisWeapon(player.getInventory().getItemInMainHand())) {
                        maxChargeReachedAt.remove(uuid);
                        cleansingHits.remove(uuid);
                        BossBar b = chargeBars.remove(uuid);
                        if (b != null) b.removeAll();
                        continue;
                    }

                    int charge = cleansingHits.getOrDefault(uuid, 0);
                    updateChargeBar(player, charge);

                    if (charge >= getFullCharge()) {
                        long now      = System.currentTimeMillis();
                        // computeIfAbsent keeps the first moment the charge was seen full, so
                        // elapsed time grows across later runs.
                        long reachedAt = maxChargeReachedAt.computeIfAbsent(uuid, k -> now);
                        long elapsed  = now - reachedAt;

                        // After 5 seconds at full charge the holder takes 10 damage and the charge
                        // restarts at 0.
                        if (elapsed >= 5000) {
                            player.damage(10.0);
                            cleansingHits.put(uuid, 0);
                            maxChargeReachedAt.remove(uuid);
                            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WITHER_HURT, 1.0f, 0.5f);
                            player.getWorld().spawnParticle(Particle.SOUL,
                                    player.getLocation().add(0, 1.0, 0), 30, 0.5, 0.5, 0.5, 0.05);
                            player.sendActionBar(mm.deserialize("<dark_red>⚠ The curse consumed you!"));
                        } else if (elapsed >= 2000) {
                            // Whole seconds left, rounded down by integer division: an elapsed
                            // time of 2000–2999 ms shows 3, and 4000–4999 ms shows 1.
                            long rem = 5 - elapsed / 1000;
                            player.sendActionBar(mm.deserialize("<red>⚠ Release the charge! <dark_red>(" + rem + "s)"));
                        }
                    } else {
                        // Dropping below full charge cancels the countdown, so reaching full again
                        // starts a fresh 5 seconds.
                        maxChargeReachedAt.remove(uuid);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    void updateChargeBar(Player player, int hits) {
        UUID uuid = player.getUniqueId();

        BarColor color  = BarColor.WHITE;
        String   barLabel = "Wither Strike";

        // The bar turns purple from the mid threshold upward, and only a full charge changes its
        // title to READY.
        if      (hits >= getFullCharge()) { color = BarColor.PURPLE;  barLabel = "✦ Wither Strike ✦  READY"; }
        else if (hits >= getMidCharge())  { color = BarColor.PURPLE;  barLabel = "Wither Strike";           }
        else if (hits >= getHalfCharge()) { color = BarColor.WHITE;   barLabel = "Wither Strike";           }
        else                          { color = BarColor.WHITE;   barLabel = "Wither Strike";           }

        BossBar bar = chargeBars.get(uuid);
        // A new bar is created when none is stored or when the player is no longer attached to the
        // stored one.
        if (bar == null || !bar.getPlayers().contains(player)) {
            bar = Bukkit.createBossBar(barLabel, color, BarStyle.SEGMENTED_10);
            bar.addPlayer(player);
            chargeBars.put(uuid, bar);
        }
        bar.setTitle(barLabel);
        bar.setColor(color);

        // Progress is the charge as a fraction of full, capped at 1; with the default full charge
        // of 50, 25 hits gives 0.5.
        bar.setProgress(Math.min(1.0, (double) hits / getFullCharge()));
    }

    // ── Cooldown bar ──────────────────────────────────────────────────────────

    private void startCooldownBar(Player player, String label, int seconds, BarColor color, String key) {
        String barId = player.getUniqueId() + ":" + key;
        // Detaching the old bar's players hides it at once before the replacement is shown.
        if (cooldownBars.containsKey(barId)) cooldownBars.get(barId).removeAll();
        BossBar bar = Bukkit.createBossBar(label, color, BarStyle.SOLID);
        bar.addPlayer(player);
        cooldownBars.put(barId, bar);
        // The timer subtracts 0.1 every 2 ticks, which is one unit per 20 ticks, so the bar drains
        // from full to empty over roughly the given number of seconds at 20 TPS.
        new BukkitRunnable() {
            double time = seconds;
            @Override public void run() {
                if (time <= 0) { bar.removeAll(); cooldownBars.remove(barId); this.cancel(); return; }
                bar.setProgress(time / seconds);
                time -= 0.1;
            }
        }.runTaskTimer(plugin, 0, 2L);
    }

    // ── Bone Cage prison effect ───────────────────────────────────────────────

    private void spawnBoneCage(Location center, int duration) {
        // Three static rings of radius 2.5 are drawn at 1.0, 1.6 and 2.2 above the target. A ring
        // of 8 points, each 45° apart, then turns by 0.25 rad per tick for duration ticks, with
        // smoke at 0.8 of the radius and 0.7 higher.
        Location cage      = center.clone().add(0, 1.0, 0);
        double   radius    = 2.5;
        int      particles = 8;

        for (int i = 0; i < 3; i++) spawnAshRing(cage.clone().add(0, i * 0.6, 0), radius, particles);

        cage.getWorld().playSound(cage, Sound.ENTITY_SKELETON_STEP, 1.0f, 0.8f);
        cage.getWorld().playSound(cage, Sound.ENTITY_SKELETON_DEATH, 0.7f, 1.2f);

        new BukkitRunnable() {
            double angle = 0;
            int    timer = 0;
            @Override public void run() {
                if (timer++ >= duration) { cancel(); return; }
                double step = Math.PI / 4;
                for (int i = 0; i < 8; i++) {
                    double a = angle + i * step;
                    double x = radius * Math.cos(a);
                    double z = radius * Math.sin(a);
                    cage.getWorld().spawnParticle(Particle.ASH, cage.clone().add(x, 0, z), 1, 0, 0, 0, 0);
                    cage.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE,
                            cage.clone().add(x * 0.8, 0.7, z * 0.8), 1, 0, 0, 0, 0);
                }
                angle += 0.25;
            }
        }.runTaskTimer(plugin, 0, 1);
    }

}
