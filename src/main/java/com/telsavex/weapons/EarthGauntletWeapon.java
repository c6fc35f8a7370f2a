/*
 * Adds a custom gauntlet weapon with two abilities, both triggered by the swap-hands key while the
 * item is in the main hand. Sneaking charges Meteor Strike, which turns the next melee hit into
 * fixed damage, knockback and nausea. Otherwise Mudslide throws a mud block display that marks the
 * first valid entity it touches as muddied, and pressing the key again pulls that entity in. The
 * handlers share per-player state in three collections: charged players, the muddied target of
 * each caster, and cooldown boss bars. All three are cleared when a player quits.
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
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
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
import org.bukkit.event.player.PlayerQuitEvent;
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

public class EarthGauntletWeapon extends BaseWeapon {

    /**
     * One static parser shared by every instance turns the MiniMessage tag strings below into chat
     * and action-bar components.
     */
    static final MiniMessage mm = MiniMessage.miniMessage();

    /**
     * Keyed by "<uuid>:<ability name>" so each player gets one bar per ability; startCooldownBar
     * and onQuit both depend on this exact key format.
     */
    final Map<String, BossBar> cooldownBars = new HashMap<>();
    /**
     * Holds a player's UUID from the moment Meteor Strike is charged until the first melee hit,
     * the charge timeout or a quit removes it.
     */
    final Set<UUID> meteorStrikeCharged = new HashSet<>();

    /**
     * Maps each caster's UUID to the one entity they last muddied, so a new hit replaces the old
     * target rather than adding a second one.
     */
    private final Map<UUID, LivingEntity> muddiedTargets = new HashMap<>();

    /**
     * Each getter reads its value from the plugin config at every call and falls back to the
     * default given as the second argument; these two are in seconds.
     */
    private int getMeteorCooldown() {
        return plugin.getConfig().getInt("abilities.earthgauntlet.meteor_cooldown", 30);
    }
    private int getMudslideCooldown() {
        return plugin.getConfig().getInt("abilities.earthgauntlet.mudslide_cooldown", 18);
    }
    private double getMudslideRange() {
        return plugin.getConfig().getDouble("abilities.earthgauntlet.mudslide_range", 100.0);
    }
    private double getMudslideGravity() {
        return plugin.getConfig().getDouble("abilities.earthgauntlet.mudslide_gravity", 0.0025);
    }
    private double getMudDamage() {
        return plugin.getConfig().getDouble("abilities.earthgauntlet.mud_damage", 2.0);
    }
    private int getMuddiedDuration() {
        return plugin.getConfig().getInt("abilities.earthgauntlet.muddied_duration", 4);
    }
    private int getMuddiedSlownessLevel() {
        return plugin.getConfig().getInt("abilities.earthgauntlet.muddied_slowness_level", 2);
    }
    private double getMeteorDamage() {
        return plugin.getConfig().getDouble("abilities.earthgauntlet.meteor_damage", 7.0);
    }
    private double getMeteorKnockback() {
        return plugin.getConfig().getDouble("abilities.earthgauntlet.meteor_knockback", 8.0);
    }
    /**
     * Counted in ticks, so the default 200 gives a charge of about ten seconds.
     */
    int getMeteorChargeMaxTicks() {
        return plugin.getConfig().getInt("abilities.earthgauntlet.meteor_charge_max_ticks", 200);
    }
    /**
     * The config holds seconds and the getter converts to ticks, so the default 5 returns 100.
     */
    private int getMeteorNauseaDuration() {
        return plugin.getConfig().getInt("abilities.earthgauntlet.meteor_nausea_duration", 5) * 20;
    }
    /**
     * Also converted to ticks: the default 1 second becomes a 20 tick delay before trail mud
     * reverts.
     */
    int getMudRevertTime() {
        return plugin.getConfig().getInt("abilities.earthgauntlet.mud_revert_time", 1) * 20;
    }
    double getPullVelocity() {
        return plugin.getConfig().getDouble("abilities.earthgauntlet.pull_velocity", 1.5);
    }

    public EarthGauntletWeapon(TelsaVex plugin) {
        super(plugin);
    }

    @Override public String getWeaponId() { return "earthgauntlet"; }

    @Override public String getWeaponName() {
        return "<gradient:#B87333:#CD853F:#B87333>Earth Gauntlet</gradient>";
    }

    @Override public Material getBaseMaterial() { return Material.NETHERITE_SWORD; }

    @Override public int getCustomModelData() { return 8; }

    @Override protected String getTooltipStyleKey() { return "earth_gauntlet/earth_gauntlet"; }

    @Override
    public ItemStack createWeapon() {
        // The cooldowns are written into the lore when the item is built, so items created before
        // a config change keep showing the old numbers.
        int meteorCooldown = getMeteorCooldown();
        int mudslideCooldown = getMudslideCooldown();

        List<String> lore = Arrays.asList(
                "<gray>The gem seems to have powerful properties...",
                "",

                "<gold>METEOR STRIKE <yellow>[Offhand + Crouch] <dark_gray>-"
                        + " <white>\u23f1" + meteorCooldown + "s",
                "<gray>Charge your next punch with extra damage",
                "<gray>& knockback, concussing the target.",
                "",

                "<gold>MUDSLIDE <yellow>[Offhand] <dark_gray>-"
                        + " <white>\u23f1" + mudslideCooldown + "s",
                "<gray>Throw a mud projectile in the direction you're facing.",
                "<gray>If you hit an enemy, they receive the Muddied debuff",
                "<gray>for 4s. During this time, you have the option to either",
                "<gray>pull the target to you [Offhand] or let them keep the",
                "<gray>debuff for the remaining time.",
                "<gray>The projectile is unpredictable and can be inaccurate",
                "<gray>at longer distances."
        );

        // The string tag written under WEAPON_KEY is what isThisWeapon checks later, so material
        // and model data alone do not identify the weapon.
        return new ItemBuilder(getBaseMaterial())
                .withDisplayName(nameWithTooltip())
                .withLore(withTooltip(lore))
                .withCustomModelData(getCustomModelData())
                .withTooltipStyle(resolveTooltipStyle())
                .withRarity(ItemRarity.COMMON)
                .withEnchant(Enchantment.SHARPNESS,
                        plugin.getConfig().getInt("enchants.earthgauntlet.sharpness", 5))
                .withEnchant(Enchantment.LOOTING,
                        plugin.getConfig().getInt("enchants.earthgauntlet.looting", 5))
                .withEnchant(Enchantment.SWEEPING_EDGE,
                        plugin.getConfig().getInt("enchants.earthgauntlet.sweeping_edge", 3))
                .withEnchant(Enchantment.UNBREAKING,
                        plugin.getConfig().getInt("enchants.earthgauntlet.unbreaking", 10))
                .withEnchant(Enchantment.MENDING, 1)
                .withAllItemFlags()
                .withStringData(WEAPON_KEY, getWeaponId())
                .build();
    }

    // ================================================================
    //  ABILITY: F KEY ACTIVATION
    // ================================================================

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (skipDefaultActivation(player)) return;
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (!isThisWeapon(mainHand)) return;
        // Cancelling stops the gauntlet from moving to the offhand, because the key is used only
        // as an ability trigger here.
        event.setCancelled(true);

        // A pending muddied target takes priority: while one exists, pressing the key without
        // sneaking pulls instead of throwing a new mudslide.
        if (muddiedTargets.containsKey(player.getUniqueId())
                && !player.isSneaking()) {
            pullMuddiedTarget(player);
            return;
        }

        // Sneaking always selects Meteor Strike, even when a muddied target is waiting.
        if (player.isSneaking()) {
            useMeteorStrike(player);
        } else {
            useMudslide(player);
        }
    }

    // ================================================================
    //  METEOR STRIKE
    // ================================================================

    private void useMeteorStrike(Player player) {
        String cdKey = "earthgauntlet_meteor";
        int meteorCooldown = getMeteorCooldown();
        if (plugin.getCooldownManager().isOnCooldown(player, cdKey)) {
            String remaining = plugin.getCooldownManager()
                    .getRemainingCooldownFormatted(player, cdKey);
            player.sendActionBar(mm.deserialize(
                    "<red>Meteor Strike on cooldown! <yellow>(" + remaining + " remaining)"));
            return;
        }

        // The cooldown starts at charge time and not at the hit, so a charge that times out unused
        // still costs the full cooldown.
        plugin.getCooldownManager().setCooldown(player, cdKey, meteorCooldown * 1000L);
        startCooldownBar(player, "Meteor Strike", meteorCooldown, BarColor.YELLOW);
        // onDamage consumes this flag on the first melee hit made while holding the weapon.
        meteorStrikeCharged.add(player.getUniqueId());

        player.sendMessage(mm.deserialize(
                "<gold>[Earth Gauntlet] <yellow>Meteor Strike charged! <gray>Hit an enemy!"));
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 1.0f, 1.0f);
        Location eyeLoc = player.getEyeLocation();
        player.getWorld().spawnParticle(Particle.DUST,
                eyeLoc, 60, 0.6, 0.6, 0.6, 0.0,
                new Particle.DustOptions(Color.fromRGB(120, 0, 180), 2.0f));
        player.getWorld().spawnParticle(Particle.DUST,
                player.getLocation().add(0, 1, 0), 40, 1.0, 1.0, 1.0, 0.0,
                new Particle.DustOptions(Color.fromRGB(180, 0, 255), 2.5f));

        // One extra burst of flame and dust a second after charging, skipped if the player has
        // gone offline.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            Location fist = player.getLocation().add(0, 1, 0);
            player.getWorld().spawnParticle(Particle.FLAME, fist, 30, 0.5, 0.5, 0.5, 0.15);
            player.getWorld().spawnParticle(Particle.DUST,
                    fist, 25, 0.8, 0.8, 0.8, 0.0,
                    new Particle.DustOptions(Color.fromRGB(139, 90, 43), 1.5f));
        }, 20L);

        // Particle arc in front of the player while charged
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // The loop ends when the flag is gone, whether consumed by a hit or cleared on
                // quit, or when the counter passes the max; with 200 the last arc is drawn at tick
                // 200 and the run at 204 ends the charge.
                if (!meteorStrikeCharged.contains(player.getUniqueId())
                        || ticks > getMeteorChargeMaxTicks()) {
                    meteorStrikeCharged.remove(player.getUniqueId());
                    cancel();
                    return;
                }

                Location eye = player.getEyeLocation();
                Vector dir = eye.getDirection().normalize();

                double radius = 2.0;
                int points = 10;
                double spread = Math.toRadians(45);

                for (int i = 0; i < points; i++) {
                    // The ten points start at -45 degrees and step 9 degrees each around the
                    // vertical axis, at 2 blocks from the eyes along the look direction.
                    double angle = i / (double) points * 2.0 * spread - spread;
                    Vector offset = dir.clone().rotateAroundY(angle).multiply(radius);
                    Location particleLoc = eye.clone().add(offset);

                    player.getWorld().spawnParticle(Particle.CRIT,
                            particleLoc, 0, 0, 0, 0, 0);
                    player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK,
                            particleLoc, 0, 0, 0, 0, 0);
                }

                // The counter tracks elapsed ticks and not runs, because the timer fires once
                // every 4 ticks.
                ticks += 4; // runs every 4 ticks
            }
        }.runTaskTimer(plugin, 0L, 4L);
    }

    // ================================================================
    //  MUDSLIDE
    // ================================================================

    private void useMudslide(Player player) {
        String cdKey = "earthgauntlet_mudslide";
        int mudslideCooldown = getMudslideCooldown();
        if (plugin.getCooldownManager().isOnCooldown(player, cdKey)) {
            String remaining = plugin.getCooldownManager()
                    .getRemainingCooldownFormatted(player, cdKey);
            player.sendActionBar(mm.deserialize(
                    "<red>Mudslide on cooldown! <yellow>(" + remaining + " remaining)"));
            return;
        }

        plugin.getCooldownManager().setCooldown(player, cdKey, mudslideCooldown * 1000L);
        startCooldownBar(player, "Mudslide", mudslideCooldown, BarColor.YELLOW);

        player.sendMessage(mm.deserialize(
                "<gold>[Earth Gauntlet] <gray>Mudslide!"));
        player.swingMainHand();
        // Resends the inventory to the client after the cancelled swap.
        player.updateInventory();

        Location eyeLoc = player.getEyeLocation();
        Vector direction = eyeLoc.getDirection().normalize();
        World world = player.getWorld();

        // The display spawns half a block ahead of the eyes, but the flight path below starts at
        // the eyes themselves, so the first step moves it to 2 blocks out.
        Location startLoc = eyeLoc.clone().add(direction.clone().multiply(0.5));
        BlockDisplay projectile = world.spawn(startLoc, BlockDisplay.class, d -> {
            d.setBlock(Material.MUD.createBlockData());
            d.setBrightness(new Display.Brightness(15, 15));
            // Scaling by 2 makes the block span 0 to 2; the rotation axis (1,1,1) passes through
            // its centre, which stays fixed, and the -1 translation then centres the cube on the
            // entity position.
            d.setTransformation(new Transformation(
                    new Vector3f(-1f, -1f, -1f),
                    new AxisAngle4f((float) Math.toRadians(45), 1f, 1f, 1f),
                    new Vector3f(2f, 2f, 2f),
                    new AxisAngle4f(0f, 0f, 0f, 1f)
            ));
        });

        double range = getMudslideRange();
        double gravity = getMudslideGravity();

        new BukkitRunnable() {
            double distance = 0;
            // The flight keeps its own position and direction; the display entity only follows it
            // through teleports.
            Location currentLoc = eyeLoc.clone();
            Vector currentVelocity = direction.clone();
            boolean hit = false;

            @Override
            public void run() {
                if (distance >= range || hit || !player.isOnline()) {
                    projectile.remove();
                    cancel();
                    return;
                }

                // Gravity is taken off the y part and the vector is normalized again, so the path
                // bends downward while the step length stays 1; starting level with the default
                // 0.0025, y is about -0.0025 after the first tick.
                currentVelocity.setY(currentVelocity.getY() - gravity);
                currentVelocity.normalize();
                currentLoc.add(currentVelocity.clone().multiply(2));
                // Each tick moves 2 blocks, so the default range of 100 ends the flight after 50
                // ticks unless it hits something first.
                distance += 2;
                // A 2 tick interpolation makes clients glide the display between positions rather
                // than snapping it.
                projectile.setTeleportDuration(2);
                projectile.teleport(currentLoc);

                world.spawnParticle(Particle.BLOCK_CRUMBLE,
                        currentLoc, 5, 0.1, 0.1, 0.1, 0.0, Material.MUD.createBlockData());
                world.spawnParticle(Particle.DUST,
                        currentLoc, 8, 0.2, 0.2, 0.2, 0.0,
                        new Particle.DustOptions(Color.fromRGB(101, 67, 33), 1.2f));

                // i runs from 0 to -3, so the offsets checked are 1.5, 2.5, 3.5 and 4.5 blocks
                // below the projectile; only the first solid block found becomes mud.
                for (int i = 0; i >= -3; i--) {
                    Block belowBlock = currentLoc.clone().subtract(0, -i + 1.5, 0).getBlock();
                    if (belowBlock.getType().isSolid()
                            && belowBlock.getType() != Material.MUD
                            && !isStorageContainer(belowBlock)) {
                        BlockState originalState = belowBlock.getState();
                        belowBlock.setType(Material.MUD);
                        // The saved state is restored with force only if the block is still mud,
                        // so a block changed in the meantime is left as it is.
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            if (belowBlock.getType() == Material.MUD) {
                                originalState.update(true);
                            }
                        }, getMudRevertTime());
                        break;
                    }
                }

                // A box of half-size 1 around the projectile, that is 2x2x2 blocks, is searched
                // for targets each tick.
                for (Entity entity : world.getNearbyEntities(currentLoc, 1, 1, 1)) {
                    if (entity instanceof LivingEntity target
                            && !entity.equals(player)) {
                        // Trusted players are passed over and the projectile keeps flying; any
                        // other living entity except the caster ends the flight.
                        if (target instanceof Player targetPlayer
                                && plugin.getTrustManager().isTrusted(player, targetPlayer)) {
                            continue;
                        }

                        hit = true;
                        applyMuddied(player, target, currentLoc);
                        projectile.remove();
                        cancel();
                        return;
                    }
                }

                // This wall check runs after the entity check, so a target standing just in front
                // of a wall is still hit on that tick.
                if (currentLoc.getBlock().getType().isSolid()) {
                    projectile.remove();
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // ================================================================
    //  MUDDIED TAG
    // ================================================================

    void applyMuddied(Player player, LivingEntity target, Location hitLocation) {
        // The mud hit always deals true damage, then tags, slows and marks the ground around the
        // hit.
        applyTrueDamage(target, getMudDamage(), player);

        muddiedTargets.put(player.getUniqueId(), target);

        int durationTicks = getMuddiedDuration() * 20;
        // The level is passed as the amplifier, which is zero-based, so the default 2 shows as
        // Slowness III.
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                durationTicks, getMuddiedSlownessLevel()));

        target.getWorld().spawnParticle(Particle.BLOCK_CRUMBLE,
                target.getLocation().add(0, 1, 0),
                300, 1.0, 1.0, 1.0, 0.0, Material.MUD.createBlockData());

        Location centerHit = hitLocation.clone();
        // The ring sits one block below the block containing the hit point and covers a 3x3 square
        // around it.
        centerHit.setY(centerHit.getBlockY() - 1);

        for (int xOffset = -1; xOffset <= 1; xOffset++) {
            for (int zOffset = -1; zOffset <= 1; zOffset++) {
                Location blockLoc = centerHit.clone().add(xOffset, 0, zOffset);
                Block block = blockLoc.getBlock();

                if (block.getType().isSolid() && !isStorageContainer(block)) {
                    BlockState originalState = block.getState();
                    block.setType(Material.MUD);

                    // This revert delay is a fixed 20 ticks and does not use mud_revert_time; as
                    // with the trail, the state is restored only if the block is still mud.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (block.getType() == Material.MUD) {
                            originalState.update(true);
                        }
                    }, 20L);
                }
            }
        }

        player.getWorld().playSound(player.getLocation(),
                Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        player.sendMessage(mm.deserialize(
                "<gold>[Earth Gauntlet] <gray>Target muddied! Press <yellow>[F] <gray>to pull!"));

        if (target instanceof Player targetPlayer) {
            targetPlayer.sendActionBar(mm.deserialize("<gold><bold>MUDDIED!"));
        }

        // The expiry clears the entry only if it still holds this same entity, so a newer target
        // muddied later keeps its full duration.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (muddiedTargets.get(player.getUniqueId()) == target) {
                muddiedTargets.remove(player.getUniqueId());
            }
        }, durationTicks);
    }

    /**
     * Pulls the muddied target gradually with particle trail.
     */
    private void pullMuddiedTarget(Player player) {
        // Removing the entry first allows one pull per mud hit; a second key press finds nothing
        // to pull and falls through to the message below.
        LivingEntity target = muddiedTargets.remove(player.getUniqueId());
        if (target == null || target.isDead()) {
            player.sendActionBar(mm.deserialize("<red>No muddied target to pull!"));
            return;
        }

        player.sendMessage(mm.deserialize(
                "<gold>[Earth Gauntlet] <gray>Pulled target!"));

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // The pull lasts at most 20 ticks and stops early if the target stops being valid
                // or the caster leaves.
                if (ticks >= 20 || !target.isValid() || !player.isOnline()) {
                    cancel();
                    return;
                }

                Location playerLoc = player.getLocation().clone().add(0, 1, 0);
                Location targetLoc = target.getLocation().clone().add(0, 1, 0);

                // Remaining distance, keeping a 2 block gap to the player
                double distance = playerLoc.distance(targetLoc) - 2.0;
                // Subtracting 2 from the chest-to-chest distance means the pull stops with the
                // target about 2 blocks away, and its velocity is zeroed so it does not slide into
                // the caster.
                if (distance <= 0.0) {
                    target.setVelocity(new Vector(0, 0, 0));
                    cancel();
                    return;
                }

                // The trail is drawn every other tick, with one particle per block from the target
                // toward the player covering the remaining distance.
                if (ticks % 2 == 0) {
                    Vector line = playerLoc.toVector().subtract(targetLoc.toVector()).normalize();
                    double trailStep = 1.0;
                    for (double d = 0; d < distance; d += trailStep) {
                        Location trailLoc = targetLoc.clone().add(line.clone().multiply(d));
                        target.getWorld().spawnParticle(Particle.BLOCK_CRUMBLE,
                                trailLoc, 0, 0, 0, 0, 0, Material.MUD.createBlockData());
                    }
                }

                Vector pullDir = playerLoc.toVector().subtract(target.getLocation().toVector()).normalize();
                // Velocity is replaced each tick, not added, so the target moves at pull_velocity
                // blocks per tick toward the caster's chest, 1.5 by default, whatever its own
                // motion was.
                target.setVelocity(pullDir.multiply(getPullVelocity()));

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // ================================================================
    //  METEOR STRIKE - ENTITY DAMAGE INTERCEPT
    // ================================================================

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        // Only melee hits by a player holding this weapon in the main hand, on a living entity,
        // are considered.
        if (!isHoldingThisWeapon(player)) return;

        // remove returns true only if a charge was pending, so each charge applies to exactly one
        // hit.
        if (meteorStrikeCharged.remove(player.getUniqueId())) {
            // The vanilla hit is cancelled and replaced by the configured true damage, so
            // sharpness and the normal hit damage play no part in a meteor hit.
            event.setCancelled(true);

            double damage = getMeteorDamage();
            double knockback = getMeteorKnockback();
            applyTrueDamage(target, damage, player);
            // Horizontal push is knockback/1.5 along the look direction and y is then overwritten
            // with knockback/6; with the default 8 and a level look this gives about 5.33 forward
            // and 1.33 up.
            Vector dir = player.getLocation().getDirection().normalize().multiply(knockback / 1.5);
            dir.setY(knockback / 6.0);
            target.setVelocity(dir);
            target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA,
                    getMeteorNauseaDuration(), 0));
            Location hitLoc = target.getLocation().add(0, 1, 0);
            World world = target.getWorld();

            world.spawnParticle(Particle.GUST, hitLoc, 40, 0.8, 0.8, 0.8, 0.15);
            world.spawnParticle(Particle.GUST, hitLoc, 20, 0.4, 0.4, 0.4, 0.25);
            world.playSound(hitLoc, Sound.ENTITY_EVOKER_PREPARE_ATTACK, 1.0f, 2.0f);
            world.playSound(hitLoc, Sound.BLOCK_WOOD_BREAK, 1.2f, 1.8f);

            player.sendActionBar(mm.deserialize("<gold>Meteor Strike!"));
            if (target instanceof Player targetPlayer) {
                targetPlayer.sendActionBar(mm.deserialize("<gold><bold>CONCUSSED!"));
            }
        }
    }

    /**
     * Blocks listed here are never turned to mud by either mud effect, so their state is left
     * untouched.
     */
    boolean isStorageContainer(Block block) {
        return switch (block.getType()) {
            case CHEST, TRAPPED_CHEST, ENDER_CHEST,
                 BARREL, SHULKER_BOX, WHITE_SHULKER_BOX,
                 ORANGE_SHULKER_BOX, MAGENTA_SHULKER_BOX,
                 LIGHT_BLUE_SHULKER_BOX, YELLOW_SHULKER_BOX,
                 LIME_SHULKER_BOX, PINK_SHULKER_BOX,
                 GRAY_SHULKER_BOX, LIGHT_GRAY_SHULKER_BOX,
                 CYAN_SHULKER_BOX, PURPLE_SHULKER_BOX,
                 BLUE_SHULKER_BOX, BROWN_SHULKER_BOX,
                 GREEN_SHULKER_BOX, RED_SHULKER_BOX,
                 BLACK_SHULKER_BOX, HOPPER, DROPPER,
                 DISPENSER, FURNACE, BLAST_FURNACE,
                 SMOKER -> true;
            default -> false;
        };
    }

    private void startCooldownBar(Player player, String abilityName,
                                  int cooldownSeconds, BarColor color) {
        // The key format must match the "<uuid>:" prefix that onQuit uses to find this player's
        // bars.
        String key = player.getUniqueId() + ":" + abilityName;

        // A repeated use of the same ability hides the older bar before the new one replaces it in
        // the map.
        if (cooldownBars.containsKey(key)) {
            cooldownBars.get(key).removeAll();
        }

        BossBar bar = Bukkit.createBossBar(
                ChatColor.GOLD + abilityName, color, BarStyle.SOLID);
        bar.addPlayer(player);
        cooldownBars.put(key, bar);

        new BukkitRunnable() {
            double remaining = cooldownSeconds;

            @Override
            public void run() {
                // An older task sees that its bar is no longer the mapped one, whether it was
                // replaced or removed on quit, and stops without sending the ready message.
                if (cooldownBars.get(key) != bar) { cancel(); return; } // a newer bar took its place
                if (remaining <= 0) {
                    bar.removeAll();
                    cooldownBars.remove(key);
                    player.sendMessage(mm.deserialize(
                            "<gold>[Earth Gauntlet] <green>" + abilityName + " is ready!"));
                    player.playSound(player.getLocation(), Sound.BLOCK_MUD_STEP, 0.5f, 1.5f);
                    cancel();
                    return;
                }
                // remaining is in seconds and the task runs every 2 ticks, so taking 0.1 each run
                // follows real time; 30 seconds takes 300 runs, or 600 ticks, and progress falls
                // from 1.0 toward 0.
                bar.setProgress(remaining / cooldownSeconds);
                remaining -= 0.1;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    @Override
    protected boolean isThisWeapon(ItemStack item) {
        // Null and air items are rejected before the tag lookup.
        if (item == null || item.getType() == Material.AIR) return false;
        return ItemBuilder.hasStringData(item, WEAPON_KEY, getWeaponId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Clears only state where the quitting player is the owner or caster; an entry of another
        // caster that targets this player stays until its own expiry.
        meteorStrikeCharged.remove(uuid);
        muddiedTargets.remove(uuid);
        // Clean up boss bars
        cooldownBars.entrySet().removeIf(entry -> {
            // Bars whose key starts with this UUID are hidden and dropped, which also makes their
            // timer tasks stop on their next run.
            if (entry.getKey().startsWith(uuid + ":")) {
                entry.getValue().removeAll();
                return true;
            }
            return false;
        });
    }
}
