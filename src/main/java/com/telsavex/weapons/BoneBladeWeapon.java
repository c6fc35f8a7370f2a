/*
 * Builds and runs a sword with two activated abilities, a stun, and fall-damage immunity, all
 * handled by Bukkit event handlers on one listener instance. Swapping hands while holding the
 * sword leaps forward, or throws a tagged snowball if the player is sneaking; a sneaking
 * right-click also throws the snowball. The leap starts a short proximity strike that flings and
 * damages each nearby untrusted living entity at most once. The snowball stuns the first untrusted
 * player it passes near or hits directly. Stuns are stored in stunnedPlayers as expiry timestamps,
 * which the move, attack, interact and swap handlers read to block horizontal movement and most
 * actions until that time passes.
 */
package com.telsavex.weapons;

import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;
import com.telsavex.utils.AbilityTracker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class BoneBladeWeapon extends BaseWeapon {

    /**
     * One shared MiniMessage parser turns every action-bar, chat and title string in this class
     * into components.
     */
    static final MiniMessage mm = MiniMessage.miniMessage();
    /**
     * Active boss bars keyed by "<uuid>:<ability name>" or "<uuid>:stunned", so a player's leap,
     * cage and stun bars can coexist while a repeat of the same one replaces the old bar.
     */
    final Map<String, BossBar> cooldownBars = new HashMap<>();
    /**
     * Maps a stunned player's UUID to the epoch millisecond at which the stun ends. Stale entries
     * are not swept; they are removed lazily when onPlayerMove or isStunned sees that the time has
     * passed.
     */
    private final Map<UUID, Long> stunnedPlayers = new HashMap<>();

    public BoneBladeWeapon(TelsaVex plugin) {
        super(plugin);
    }

    @Override
    public String getWeaponId() {
        return "boneblade";
    }

    @Override
    public String getWeaponName() {
        return "<gradient:#FFD700:#FFA500:#FFD700>Bone Blade</gradient>";
    }

    @Override
    public Material getBaseMaterial() {
        return Material.NETHERITE_SWORD;
    }

    @Override
    public int getCustomModelData() {
        return 1;
    }

    @Override
    protected String getTooltipStyleKey() {
        return "bone_blade/bone_blade";
    }

    @Override
    public ItemStack createWeapon() {
        // Config values are read on every call, so the lore shows the cooldowns and stun length
        // that are in effect when the item is built, not later edits.
        int leapCooldown = getLeapCooldown();
        int cageCooldown = getCageCooldown();
        // The same key and default of 4 seconds are used by useBoneCage and the stun bar, so the
        // lore matches the real stun unless the config changes after the item is made.
        int stunDuration = plugin.getConfig().getInt("abilities.boneblade.stun_duration", 4);
        List<String> lore = Arrays.asList(
                "<white>Bone Blade",
                "",
                "<gold>Skeletal Leap <yellow>(Offhand) <dark_gray>- <white>⏱" + leapCooldown + "s",
                "<gray>Leap in direction you're looking,",
                "<gray>gaining <white>Speed III <gray>briefly.",
                "",
                "<gold>Bone Cage <yellow>(Crouch+Offhand) <dark_gray>- <white>⏱" + cageCooldown + "s",
                "<gray>Throw a fast projectile that stuns",
                "<gray>any player hit for <white>" + stunDuration + "s<gray>."
        );

        // Every enchant level comes from config with a default, and WEAPON_KEY is tagged with the
        // weapon id, which is presumably what isThisWeapon matches on.
        return new ItemBuilder(getBaseMaterial())
                .withDisplayName(nameWithTooltip())
                .withLore(withTooltip(lore))
                .withCustomModelData(getCustomModelData())
                .withTooltipStyle(resolveTooltipStyle())
                .withEnchant(Enchantment.SHARPNESS, plugin.getConfig().getInt("enchants.boneblade.sharpness", 5))
                .withEnchant(Enchantment.LOOTING, plugin.getConfig().getInt("enchants.boneblade.looting", 5))
                .withEnchant(Enchantment.SWEEPING_EDGE, plugin.getConfig().getInt("enchants.boneblade.sweeping_edge", 3))
                .withEnchant(Enchantment.UNBREAKING, plugin.getConfig().getInt("enchants.boneblade.unbreaking", 10))
                .withEnchant(Enchantment.MENDING, plugin.getConfig().getInt("enchants.boneblade.mending", 1))
                .withGlint(true)
                .withRarity(ItemRarity.UNCOMMON)
                .withStringData(WEAPON_KEY, getWeaponId())
                .build();
    }

    /**
     * Cooldowns are in seconds here; callers multiply by 1000 for the cooldown manager and pass
     * the raw seconds to the boss bar.
     */
    private int getLeapCooldown() {
        return plugin.getConfig().getInt("abilities.boneblade.leap_cooldown", 30);
    }

    private int getCageCooldown() {
        return plugin.getConfig().getInt("abilities.boneblade.cage_cooldown", 60);
    }

    private double getLeapDamage() {
        return plugin.getConfig().getDouble("abilities.boneblade.leap_damage", 6.0);
    }

    private double getLeapKnockback() {
        return plugin.getConfig().getDouble("abilities.boneblade.leap_knockback", 0.9);
    }

    // ========================================
    // LEFT HAND - Skeletal Leap
    // ========================================

    @EventHandler(ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        // Handles both abilities from the offhand key; sneaking picks Bone Cage, otherwise
        // Skeletal Leap. Because ignoreCancelled is set, a swap already cancelled by
        // onStunnedSwapHands at LOWEST priority never reaches this handler.
        Player player = event.getPlayer();
        // Returns without acting or cancelling when skipDefaultActivation reports true for this
        // player.
        if (skipDefaultActivation(player)) {
            return;
        }
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!isThisWeapon(item)) return;

        // Cancelling stops the sword from actually moving to the offhand, so it stays in the main
        // hand for the next check.
        event.setCancelled(true);
        if (player.isSneaking()) {
            useBoneCage(player);
        } else {
            useSkeletalLeap(player);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!isThisWeapon(item)) return;

        // Only sneaking right-clicks are taken here; plain right-clicks with the sword keep their
        // normal behaviour.
        if (!player.isSneaking()) return;

        Action action = event.getAction();
        if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            useBoneCage(player);
        }
    }

    private void useSkeletalLeap(Player player) {
        String cdKey = "boneblade_leap";

        int leapCooldown = getLeapCooldown();
        // Checking first and setting afterwards means a use during cooldown only shows the
        // remaining time and changes nothing else.
        if (plugin.getCooldownManager().isOnCooldown(player, cdKey)) {
            player.sendActionBar(mm.deserialize("<red>Skeletal Leap on cooldown! <yellow>" +
                    "(" + plugin.getCooldownManager().getRemainingCooldownFormatted(player, cdKey) + " remaining)"));
            return;
        }

        // Seconds become milliseconds, for example the default of 30 becomes 30000.
        plugin.getCooldownManager().setCooldown(player, cdKey, leapCooldown * 1000L);

        startCooldownBar(player, leapCooldown, "Skeletal Leap", BarColor.WHITE);
        player.sendActionBar(mm.deserialize("<yellow>Used Skeletal Leap!"));
        AbilityTracker.recordLeap(player);
        player.playSound(player.getLocation(), Sound.ENTITY_SKELETON_DEATH, 1.0f, 1.0f);

        Location loc = player.getLocation();
        loc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc, 15, 0.3, 0.3, 0.3, 0.02);

        // Launch direction
        player.setVelocity(player.getLocation().getDirection().normalize().multiply(plugin.getConfig().getDouble("abilities.boneblade.leap_velocity", 1.5)));
        // The amplifier is zero-based, so the default level of 2 is Speed III, lasting 160 ticks
        // (8 seconds); ambient is true and particles are hidden.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,
                plugin.getConfig().getInt("abilities.boneblade.leap_speed_duration", 160),
                plugin.getConfig().getInt("abilities.boneblade.leap_speed_level", 2), true, false));

        // Activate Skeletal Ram — damages entities you collide with mid-flight
        startSkeletalRam(player);

        // Trail task that runs every 2 ticks. It stops after 21 runs (about 42 game ticks), or
        // earlier once the player is on the ground after more than 5 runs. That grace period keeps
        // the task from ending on the first run, when the player has not yet left the ground.
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks > 20 || (player.isOnGround() && ticks > 5)) {
                    cancel();
                    return;
                }
                Location pLoc = player.getLocation().add(0, 1, 0);
                World world = player.getWorld();

                // Dense white bone cloud — main body
                for (int i = 0; i < 12; i++) {
                    // Each offset is in [-0.5, 0.5), which scatters the dust inside a one-block
                    // cube around chest height.
                    double ox = (Math.random() - 0.5);
                    double oy = (Math.random() - 0.5);
                    double oz = (Math.random() - 0.5);
                    world.spawnParticle(Particle.DUST, pLoc.clone().add(ox, oy, oz), 1,
                            0.05, 0.05, 0.05, 0,
                            new Particle.DustOptions(Color.WHITE, 1.2f));
                }
                // Gray mist accent
                for (int i = 0; i < 8; i++) {
                    double ox = (Math.random() - 0.5) * 0.8;
                    double oy = (Math.random() - 0.5) * 0.8;
                    double oz = (Math.random() - 0.5) * 0.8;
                    world.spawnParticle(Particle.DUST, pLoc.clone().add(ox, oy, oz), 1,
                            0.05, 0.05, 0.05, 0,
                            new Particle.DustOptions(Color.GRAY, 1.0f));
                }
                // ASH poof — signature skeleton element
                world.spawnParticle(Particle.ASH, pLoc, 5, 0.4, 0.4, 0.4, 0.01);

                // Bone drops; bone meal only on some ticks
                for (int i = 0; i < 4; i++) {
                    double ox = (Math.random() - 0.5) * 1.4;
                    double oy = (Math.random() - 0.5) * 1.4;
                    double oz = (Math.random() - 0.5) * 1.4;
                    // These dropped bones are only visual. They can never be picked up, they float
                    // in place, and each one is removed 5 ticks after it spawns.
                    Item dBone = world.dropItem(pLoc.clone().add(ox, oy, oz), new ItemStack(Material.BONE));
                    dBone.setPickupDelay(Integer.MAX_VALUE);
                    dBone.setGravity(false);
                    dBone.setVelocity(new Vector(0, 0, 0));
                    Bukkit.getScheduler().runTaskLater(plugin, dBone::remove, 5L);
                }
                if (Math.random() < 0.5) {
                    double ox = (Math.random() - 0.5);
                    double oy = (Math.random() - 0.5);
                    double oz = (Math.random() - 0.5);
                    Item dMeal = world.dropItem(pLoc.clone().add(ox, oy, oz), new ItemStack(Material.BONE_MEAL));
                    dMeal.setPickupDelay(Integer.MAX_VALUE);
                    dMeal.setGravity(false);
                    dMeal.setVelocity(new Vector(0, 0, 0));
                    Bukkit.getScheduler().runTaskLater(plugin, dMeal::remove, 5L);
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // ========================================
    // SKELETAL RAM — Proximity Strike
    // Damages + throws entities you fly into
    // ========================================

    private void startSkeletalRam(Player player) {
        // Ram task that runs every tick for ram_duration_ticks runs. With the default of 15, runs
        // 0 to 14 strike and the 16th run cancels. It also stops early if the player logs off or
        // dies.
        int durationTicks = plugin.getConfig().getInt("abilities.boneblade.ram_duration_ticks", 15);
        double radius = plugin.getConfig().getDouble("abilities.boneblade.ram_radius", 2.0);
        double throwStrength = plugin.getConfig().getDouble("abilities.boneblade.ram_throw_strength", 1.4);
        double ramDamage = plugin.getConfig().getDouble("abilities.boneblade.ram_damage", 7.0);
        // Records the UUIDs already struck during this leap, so each entity takes the ram damage
        // once, not once per tick.
        Set<UUID> hit = new HashSet<>();

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks++ >= durationTicks || !player.isOnline() || player.isDead()) {
                    cancel();
                    return;
                }
                for (Entity e : player.getNearbyEntities(radius, radius, radius)) {
                    if (!(e instanceof LivingEntity le)) continue;
                    if (le.equals(player)) continue;
                    // Players the attacker trusts are passed over, but they are not added to hit,
                    // so they stay exempt for the whole window.
                    if (le instanceof Player ally
                            && plugin.getTrustManager().isTrusted(player, ally)) continue;
                    // Set.add returns false for a UUID that is already present, which skips repeat
                    // hits.
                    if (!hit.add(le.getUniqueId())) continue;

                    // Throw direction runs from the player to the target, scaled to throwStrength.
                    // The Y value is raised to at least 0.5 so the target is always lifted. For
                    // example, a target straight east gives (1.4, 0, 0) at the default strength,
                    // which becomes (1.4, 0.5, 0).
                    Vector dir = le.getLocation().toVector()
                            .subtract(player.getLocation().toVector())
                            .normalize()
                            .multiply(throwStrength);
                    dir.setY(Math.max(0.5, dir.getY()));

                    le.setVelocity(dir);

                    // True damage
                    applyTrueDamage(le, ramDamage, player, true);

                    // Ram hit effects
                    le.getWorld().playSound(le.getLocation(), Sound.BLOCK_IRON_DOOR_OPEN, 1.2f, 0.6f);
                    le.getWorld().spawnParticle(Particle.ASH, le.getLocation().add(0, 1, 0), 25, 0.5, 0.5, 0.5, 0.05);
                    le.getWorld().spawnParticle(Particle.BLOCK, le.getLocation().add(0, 1, 0), 10, 0.3, 0.4, 0.3, 0.05,
                            Material.BONE_BLOCK.createBlockData());
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // ========================================
    // RIGHT HAND - Bone Cage
    // ========================================

    private void useBoneCage(Player player) {
        // Uses the same check-then-set cooldown pattern as the leap, with its own key, so the two
        // abilities cool down independently.
        String cdKey = "boneblade_cage";

        int cageCooldown = getCageCooldown();
        if (plugin.getCooldownManager().isOnCooldown(player, cdKey)) {
            player.sendActionBar(mm.deserialize("<red>Bone Cage on cooldown! <yellow>" +
                    "(" + plugin.getCooldownManager().getRemainingCooldownFormatted(player, cdKey) + " remaining)"));
            return;
        }

        plugin.getCooldownManager().setCooldown(player, cdKey, cageCooldown * 1000L);

        // Cooldown bar
        startCooldownBar(player, cageCooldown, "Bone Cage", BarColor.WHITE);
        player.sendActionBar(mm.deserialize("<yellow>Used Bone Cage!"));
        player.playSound(player.getLocation(), Sound.ENTITY_SKELETON_STEP, 1.0f, 1.0f);

        // Launch a fast projectile (snowball with stun tag)
        Snowball bone = player.launchProjectile(Snowball.class);
        // The custom name "BoneSnowball" is the tag onProjectileHit looks for to tell this
        // projectile from ordinary snowballs.
        bone.setCustomName("BoneSnowball");
        bone.setItem(new ItemStack(Material.BONE_MEAL));
        bone.setVelocity(player.getLocation().getDirection().multiply(plugin.getConfig().getDouble("abilities.boneblade.cage_speed", 1.5)));
        bone.setGlowing(true); // Visible ball

        // Tracker for proximity hit
        double hitbox = plugin.getConfig().getDouble("abilities.boneblade.cage_hitbox", 2.0);
        // The stun length is set in seconds and converted to ticks at 20 per second, so the
        // default of 4 becomes 80 ticks.
        int stunTicks = plugin.getConfig().getInt("abilities.boneblade.stun_duration", 4) * 20;

        // Proximity tracker that runs every 2 ticks until the snowball is gone. The first player
        // inside the hitbox cube who is not the shooter and is not trusted gets stunned, and then
        // the ball is removed and the task ends. Mobs are never stunned by this check.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (bone.isDead()) {
                    cancel();
                    return;
                }

                // The location is captured once per run and used for both the stun burst and the
                // flight particles.
                Location bLoc = bone.getLocation();
                // Check hostile players
                for (Entity nearby : bone.getNearbyEntities(hitbox, hitbox, hitbox)) {
                    if (nearby instanceof Player target && !nearby.equals(player)
                            && !plugin.getTrustManager().isTrusted(player, target)) {
                        stunPlayer(target, stunTicks);
                        target.sendActionBar(mm.deserialize("<red><bold>STUNNED BY BONE CAGE!"));
                        target.playSound(target.getLocation(), Sound.ENTITY_SKELETON_DEATH, 1.0f, 1.0f);
                        startStunnedBar(target);
                        
                        // Particle effect at the projectile
                        bLoc.getWorld().spawnParticle(Particle.ASH, bLoc.clone().add(0, 1, 0), 15, 0.4, 0.5, 0.4, 0.05);
                        bLoc.getWorld().spawnParticle(Particle.BLOCK, bLoc.clone().add(0, 1, 0), 10, 0.3, 0.4, 0.3, 0.02, Material.BONE_BLOCK.createBlockData());

                        bone.remove();
                        cancel();
                        return;
                    }
                }

                // Bone projectile flight particles; bone meal only on some ticks
                World world = bone.getWorld();
                for (int i = 0; i < 8; i++) {
                    double ox = (Math.random() - 0.5) * 1.5;
                    double oy = (Math.random() - 0.5) * 1.5;
                    double oz = (Math.random() - 0.5) * 1.5;
                    Location pLoc = bLoc.clone().add(ox, oy, oz);
                    world.spawnParticle(Particle.DUST, pLoc, 1, 0.1, 0.1, 0.1, 0,
                            new Particle.DustOptions(Color.WHITE, 1.0f));
                }
                for (int i = 0; i < 5; i++) {
                    double ox = (Math.random() - 0.5) * 1.2;
                    double oy = (Math.random() - 0.5) * 1.2;
                    double oz = (Math.random() - 0.5) * 1.2;
                    Location pLoc = bLoc.clone().add(ox, oy, oz);
                    world.spawnParticle(Particle.DUST, pLoc, 1, 0.1, 0.1, 0.1, 0,
                            new Particle.DustOptions(Color.GRAY, 0.8f));
                }
                // ASH trail behind the projectile
                world.spawnParticle(Particle.ASH, bLoc, 3, 0.3, 0.3, 0.3, 0.01);
                for (int i = 0; i < 4; i++) {
                    double ox = (Math.random() - 0.5) * 1.6;
                    double oy = (Math.random() - 0.5) * 1.6;
                    double oz = (Math.random() - 0.5) * 1.6;
                    Item dBone = world.dropItem(bLoc.clone().add(ox, oy, oz), new ItemStack(Material.BONE));
                    dBone.setPickupDelay(Integer.MAX_VALUE);
                    dBone.setGravity(false);
                    dBone.setVelocity(new Vector(0, 0, 0));
                    Bukkit.getScheduler().runTaskLater(plugin, dBone::remove, 5L);
                }
                if (Math.random() < 0.4) {
                    double ox = (Math.random() - 0.5) * 1.4;
                    double oy = (Math.random() - 0.5) * 1.4;
                    double oz = (Math.random() - 0.5) * 1.4;
                    Item dMeal = world.dropItem(bLoc.clone().add(ox, oy, oz), new ItemStack(Material.BONE_MEAL));
                    dMeal.setPickupDelay(Integer.MAX_VALUE);
                    dMeal.setGravity(false);
                    dMeal.setVelocity(new Vector(0, 0, 0));
                    Bukkit.getScheduler().runTaskLater(plugin, dMeal::remove, 5L);
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        // Only snowballs tagged by useBoneCage and thrown by a player go any further.
        if (event.getEntityType() != EntityType.SNOWBALL) return;
        Snowball ball = (Snowball) event.getEntity();

        if (!"BoneSnowball".equals(ball.getCustomName())) return;
        if (!(ball.getShooter() instanceof Player shooter)) return;

        Location hLoc = ball.getLocation();
        int stunTicks = plugin.getConfig().getInt("abilities.boneblade.stun_duration", 4) * 20;

        // A direct hit on an untrusted player stuns them. The break particles below play on every
        // tagged impact, including block hits and hits on trusted players.
        if (event.getHitEntity() instanceof Player target) {
            if (!plugin.getTrustManager().isTrusted(shooter, target)) {
                stunPlayer(target, stunTicks);
                target.sendActionBar(mm.deserialize("<red><bold>STUNNED BY BONE CAGE!"));
                target.playSound(target.getLocation(), Sound.ENTITY_SKELETON_DEATH, 1.0f, 1.0f);
                startStunnedBar(target);
            }
        }

        // Break on impact — visual flare
        hLoc.getWorld().spawnParticle(Particle.ASH, hLoc.clone().add(0, 1, 0), 15, 0.4, 0.5, 0.4, 0.05);
        hLoc.getWorld().spawnParticle(Particle.BLOCK, hLoc.clone().add(0, 1, 0), 10, 0.3, 0.4, 0.3, 0.02, Material.BONE_BLOCK.createBlockData());
    }

    /**
     * Every call resets the expiry to now plus the new length (80 ticks × 50 ms = 4000 ms). The
     * message, title, sound and bone circle only start when the target was not already stunned, so
     * overlapping stuns do not stack visuals.
     */
    void stunPlayer(Player target, int stunTicks) {
        boolean wasAlreadyStunned = stunnedPlayers.containsKey(target.getUniqueId())
                && System.currentTimeMillis() < stunnedPlayers.get(target.getUniqueId());
        stunnedPlayers.put(target.getUniqueId(), System.currentTimeMillis() + stunTicks * 50L);

        if (wasAlreadyStunned) return;

        target.sendMessage(mm.deserialize("<red>You are stunned!"));
        // The title fades in over 100 ms, stays for the stun length and fades out over 300 ms.
        target.showTitle(Title.title(
                mm.deserialize("<yellow><bold>Stunned!"),
                mm.deserialize(""),
                Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(stunTicks * 50L), Duration.ofMillis(300))
        ));
        target.playSound(target.getLocation(), Sound.ENTITY_SKELETON_DEATH, 1.0f, 1.0f);
        startBoneCircle(target, stunTicks, 1.6, 6, 1.0, 0.5235987755982988);
    }

    private void startBoneCircle(Player player, int durationTicks, double radius, int count) {
        startBoneCircle(player, durationTicks, radius, count, 0.8, 0);
    }

    /**
     * Spawns count bone-block displays evenly around the player at yOffset height. A per-tick task
     * then spins them 0.15 radians per tick around the player's current position. Over the last 15
     * ticks it shrinks both their scale and the ring radius toward zero. It removes them when the
     * duration passes or the player goes offline.
     */
    private void startBoneCircle(Player player, int durationTicks, double radius, int count, double yOffset, double initialAngleOffset) {
        ItemStack boneBlock = new ItemStack(Material.BONE_BLOCK);
        List<ItemDisplay> bones = new ArrayList<>();
        Location start = player.getLocation().add(0, yOffset, 0);

        // Spacing between bones; for example, 6 bones gives 2π/6 ≈ 1.047 radians (60 degrees).
        double angleStep = (2 * Math.PI) / count;
        for (int i = 0; i < count; i++) {
            double angle = (i * angleStep) + initialAngleOffset;
            Location spawnLoc = start.clone().add(radius * Math.cos(angle), 0, radius * Math.sin(angle));
            
            ItemDisplay display = (ItemDisplay) player.getWorld().spawnEntity(spawnLoc, EntityType.ITEM_DISPLAY);
            display.setItemStack(boneBlock);
            display.setTransformation(new Transformation(
                    new Vector3f(0, 0, 0),
                    new Quaternionf(),
                    new Vector3f(0.6f, 0.6f, 0.6f),
                    new Quaternionf()
            ));
            display.setBillboard(Display.Billboard.CENTER);
            bones.add(display);
        }

        new BukkitRunnable() {
            double bAngle = 0;
            int ticks = 0;
            float currentScale = 0.6f;

            @Override
            public void run() {
                // ticks is incremented before the body runs, so the first run sees 1.
                if (ticks++ > durationTicks || !player.isOnline()) {
                    for (ItemDisplay b : bones) {
                        if (!b.isDead()) b.remove();
                    }
                    cancel();
                    return;
                }

                double bRadius = radius;
                // Shrink phase. For example, with durationTicks 80 it begins after tick 65; at
                // tick 73 the factor is 8/15 ≈ 0.53, so the scale is about 0.28 and the radius
                // about 0.75.
                if (ticks > durationTicks - 15) {
                    float factor = (ticks - (durationTicks - 15)) / 15f;
                    currentScale = Math.max(0f, 0.6f * (1f - factor));
                    bRadius = radius * (1f - factor);

                    // Update scale instantly with a Display interpolation for smoothness
                    for (ItemDisplay b : bones) {
                        if (b.isDead()) continue;
                        Transformation t = b.getTransformation();
                        t.getScale().set(currentScale, currentScale, currentScale);
                        // A one-tick interpolation makes the client blend each scale step instead
                        // of snapping to it.
                        b.setInterpolationDuration(1);
                        b.setInterpolationDelay(0);
                        b.setTransformation(t);
                    }
                }

                Location current = player.getLocation().add(0, yOffset, 0);
                for (int i = 0; i < bones.size(); i++) {
                    ItemDisplay b = bones.get(i);
                    if (b.isDead()) continue;
                    double angle = bAngle + (i * angleStep) + initialAngleOffset;
                    Location nLoc = current.clone().add(bRadius * Math.cos(angle), 0, bRadius * Math.sin(angle));
                    b.teleport(nLoc);
                }

                // Ash particles in gaps
                for (int i = 0; i < count; i++) {
                    // Adding half a step places one ash particle midway between each pair of
                    // neighbouring bones.
                    double midAngle = bAngle + (i * angleStep) + initialAngleOffset + (angleStep / 2);
                    Location pLoc = current.clone().add(bRadius * Math.cos(midAngle), 0, bRadius * Math.sin(midAngle));
                    player.getWorld().spawnParticle(Particle.ASH, pLoc, 1, 0, 0, 0, 0);
                }

                bAngle += 0.15;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    void startStunnedBar(Player player) {
        // Any bar already under this key loses its viewers first, so a fresh stun shows one bar
        // rather than two.
        String key = player.getUniqueId() + ":stunned";
        
        if (cooldownBars.containsKey(key)) {
            cooldownBars.get(key).removeAll();
        }

        BossBar bar = Bukkit.createBossBar(ChatColor.WHITE + "!STUNNED!", BarColor.WHITE, BarStyle.SOLID);
        bar.addPlayer(player);
        cooldownBars.put(key, bar);

        // The bar drains by 0.1 every 2 ticks (0.1 seconds), so it empties in real time. A
        // stun_duration of 0 ends the bar on the first run, before remaining / seconds is ever
        // divided.
        double seconds = plugin.getConfig().getInt("abilities.boneblade.stun_duration", 4);
        new BukkitRunnable() {
            double remaining = seconds;
            @Override
            public void run() {
                if (remaining <= 0) {
                    bar.removeAll();
                    // The two-argument remove only drops the entry if it still maps to this bar,
                    // so an older task cannot remove a newer stun bar.
                    cooldownBars.remove(key, bar);
                    cancel();
                    return;
                }
                bar.setProgress(remaining / seconds);
                remaining -= 0.1;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // ========================================
    // STUN ENFORCEMENT — Movement only
    // Bone circle handles the visual overhead
    // ========================================

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Expired entries are deleted here as a side effect of the player moving.
        if (stunnedPlayers.containsKey(uuid)) {
            if (System.currentTimeMillis() < stunnedPlayers.get(uuid)) {
                // Still stunned — cancel movement
                Location from = event.getFrom();
                Location to = event.getTo();
                // Only a change in X or Z is undone. Pure head turns and vertical movement still
                // pass, so a stunned player can fall or look around.
                if (to != null && (from.getX() != to.getX() || from.getZ() != to.getZ())) {
                    event.setTo(from);
                }
            } else {
                stunnedPlayers.remove(uuid);
            }
        }
    }

    // ========================================
    // STUN — Block outgoing actions
    // ========================================

    @EventHandler
    public void onStunnedAttack(EntityDamageByEntityEvent event) {
        // Only the direct damager is checked, so the attack is blocked only when a stunned player
        // is that damager.
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (isStunned(attacker)) {
            event.setCancelled(true);
            attacker.sendActionBar(mm.deserialize("<red>You are stunned!"));
        }
    }

    @EventHandler
    public void onStunnedInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!isStunned(player)) return;

        Action action = event.getAction();

        // Allow eating, drinking, placing blocks (can't be blocked by stun)
        if (action == Action.RIGHT_CLICK_BLOCK && event.isBlockInHand()) return;
        if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
            // Allow useable items (food, potions)
            ItemStack held = event.getItem();
            if (held != null) {
                Material type = held.getType();
                // Food, any potion and milk stay usable; other right-click actions are also not
                // cancelled, because only left clicks are blocked below.
                if (type.isEdible() || type == Material.POTION || type == Material.SPLASH_POTION
                        || type == Material.LINGERING_POTION || type == Material.MILK_BUCKET) {
                    return;
                }
            }
        }

        // Block left-click attacks
        if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            event.setCancelled(true);
            player.sendActionBar(mm.deserialize("<red>You are stunned!"));
        }
    }

    /**
     * LOWEST priority runs before the default-priority onSwapHands. Cancelling here therefore
     * stops a stunned player from triggering either ability with the offhand key.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onStunnedSwapHands(PlayerSwapHandItemsEvent event) {
        if (isStunned(event.getPlayer())) {
            event.setCancelled(true);
            event.getPlayer().sendActionBar(mm.deserialize("<red>You are stunned!"));
        }
    }

    /**
     * Works like the check in onPlayerMove: an expired entry is removed and the player is reported
     * as not stunned.
     */
    private boolean isStunned(Player player) {
        UUID uuid = player.getUniqueId();
        if (!stunnedPlayers.containsKey(uuid)) return false;
        if (System.currentTimeMillis() >= stunnedPlayers.get(uuid)) {
            stunnedPlayers.remove(uuid);
            return false;
        }
        return true;
    }

    // ========================================
    // PASSIVE - Fall Damage Immunity
    // ========================================

    @EventHandler
    public void onFallDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;

        // Cancels fall damage whenever hasWeaponInInventory reports the sword for this player,
        // whether or not it is held.
        if (hasWeaponInInventory(player)) {
            event.setCancelled(true);
        }
    }

    // ========================================
    // HELPERS
    // ========================================

    private void startCooldownBar(Player player, int durationSeconds, String abilityName, BarColor color) {
        // Keyed by ability name, so reusing the same ability replaces its bar while a different
        // ability gets its own.
        String key = player.getUniqueId() + ":" + abilityName;
        if (cooldownBars.containsKey(key)) {
            cooldownBars.get(key).removeAll();
        }
        BossBar bar = Bukkit.createBossBar(ChatColor.WHITE + abilityName, color, BarStyle.SOLID);
        bar.addPlayer(player);
        cooldownBars.put(key, bar);
        // Same timing as the stun bar: 0.1 is subtracted every 2 ticks. A 30-second cooldown
        // therefore takes 300 runs, or 600 ticks, before the bar is removed.
        new BukkitRunnable() {
            double remaining = durationSeconds;
            @Override
            public void run() {
                if (remaining <= 0) {
                    bar.removeAll();
                    cooldownBars.remove(key);
                    cancel();
                    return;
                }
                bar.setProgress(remaining / durationSeconds);
                remaining -= 0.1;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }
}
