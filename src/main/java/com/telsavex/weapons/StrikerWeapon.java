/*
 * Turns a bow into a custom weapon with three attacks: firing the bow throws a short-fused TNT
 * entity that is removed just before it would explode and replaced by a custom blast, and swapping
 * hands starts either the Strike Shot column or, when crouching and the config allows it, the Nuke
 * Shot starfall. Each instance also starts a repeating particle task in its constructor. Strike
 * Shot runs in stages, each on its own scheduler task: useStrikeShot grows and spins a display
 * column, calls triggerDetonation when the countdown ends, and that calls detonate to carve
 * terrain, deal damage and run the debris and gust animations. Cooldowns are kept by the plugin's
 * cooldown manager under one string key per ability.
 */
package com.telsavex.weapons;

import altar.crafting.ItemBuilder;
import altar.crafting.StarfallEffects;

import com.telsavex.TelsaVex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class StrikerWeapon extends BaseWeapon {

    /**
     * One shared MiniMessage parser, used for every action-bar, chat and boss-bar text in this
     * class.
     */
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();

    public StrikerWeapon(TelsaVex plugin) {
        super(plugin);
        // Starts the cyan particle loop once per constructed instance, so building the weapon
        // twice would run two loops.
        startParticleEffects();
    }

    @Override
    public String getWeaponId() {
        return "striker";
    }

    @Override
    public String getWeaponName() {
        return "<gradient:#00DCE6:#0060A0>Striker</gradient>";
    }

    @Override
    public Material getBaseMaterial() {
        return Material.BOW;
    }

    @Override
    public int getCustomModelData() {
        return 1;
    }

    @Override
    protected String getTooltipStyleKey() {
        return "striker/striker";
    }

    @Override
    public ItemStack createWeapon() {
        List<String> tooltip = new ArrayList<>(Arrays.asList(
            "<aqua>Striker",
            "",
            "<gray>Cyan particle trails.",
            "",
            "<gold>Strike Shot <yellow>(Offhand) <dark_gray>- <white>⏱60s",
            "<gray>Summon a red column that grows and spins,",
            "<gray>then detonates in a massive explosion,",
            "<gray>carving terrain in an ellipsoid."
        ));

        // The Nuke Shot lines are added under the same config test that onSwapHands uses to pick
        // Nuke Shot: eclipse-revamp.enabled false and striker-nuke-shot true.
        if (!plugin.getConfig().getBoolean("eclipse-revamp.enabled", true) 
                && plugin.getConfig().getBoolean("eclipse-revamp.striker-nuke-shot", true)) {
            // The shown cooldown falls back twice: the striker-specific key, then the shared
            // starfall cooldown, then 60 seconds. useNukeShot reads the same chain, so the tooltip
            // matches the real cooldown.
            int cd = plugin.getConfig().getInt("eclipse-revamp.starfall.striker-cooldown", 
                    plugin.getConfig().getInt("eclipse-revamp.starfall.cooldown", 60));
            tooltip.add("");
            tooltip.add("<gold>Nuke Shot <yellow>(Offhand + Crouch) <dark_gray>- <white>⏱" + cd + "s");
            tooltip.add("<gray>Call down a barrage of star impacts,");
            tooltip.add("<gray>carving craters and dealing true damage.");
        }

        return new ItemBuilder(getBaseMaterial())
            .withDisplayName(nameWithTooltip())
            .withLore(withTooltip(tooltip))
            .withCustomModelData(getCustomModelData())
            .withTooltipStyle(resolveTooltipStyle())
            .withUnbreakable(true)
            .withRarity(ItemRarity.COMMON)
            .withStringData(WEAPON_KEY, getWeaponId())
            .build();
    }

    /**
     * Every 5 ticks (four times a second) it scans all online players and puts one cyan dust
     * particle near each one holding this weapon. The task is never cancelled.
     */
    private void startParticleEffects() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (isHoldingThisWeapon(player)) {
                        // The point is raised one block to about chest height, and loc.add then
                        // changes that same Location by a random offset of -0.5 to 0.5 on each
                        // axis.
                        Location loc = player.getLocation().add(0, 1, 0);
                        player.getWorld().spawnParticle(Particle.DUST,
                            loc.add(Math.random() - 0.5, Math.random() - 0.5, Math.random() - 0.5),
                            1, 0, 0, 0, 0, new Particle.DustOptions(
                                Color.fromRGB(0, 220, 230), 0.8f));
                    }
                }
            }
        }.runTaskTimer(plugin, 5L, 5L);
    }

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();

        // Checked before the holding test, so the base class can block activation even when the
        // player holds the Striker.
        if (skipDefaultActivation(player)) {
            return;
        }

        if (!isHoldingThisWeapon(player)) {
            return;
        }

        // Cancelling the event stops the main-hand and off-hand items from actually being swapped,
        // because the key is used here as the ability trigger.
        event.setCancelled(true);

        // Sneaking picks Nuke Shot only while the two eclipse-revamp flags allow it. Otherwise
        // Strike Shot runs, so crouching does nothing extra when the flags are off.
        if (player.isSneaking() && !plugin.getConfig().getBoolean("eclipse-revamp.enabled", true) 
                && plugin.getConfig().getBoolean("eclipse-revamp.striker-nuke-shot", true)) {
            useNukeShot(player);
        } else {
            useStrikeShot(player);
        }
    }

    @EventHandler
    public void onBowShoot(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!isThisWeapon(event.getBow())) return;

        // Cancel normal arrow
        event.setCancelled(true);

        // Force is the bow's draw strength. A full draw (1.0) gives the TNT a speed of 1.5 blocks
        // per tick, and a half draw gives 0.75.
        float force = event.getForce();
        Vector direction = player.getLocation().getDirection().normalize()
                .multiply(1.5 * force);

        // Damage and radius are read once per shot, so config changes only affect arrows fired
        // after the change.
        double tntDamage = plugin.getConfig().getDouble("abilities.striker.tnt_arrow.damage", 3.0);
        int tntRadius = plugin.getConfig().getInt("abilities.striker.tnt_arrow.radius", 3);

        // Spawn TNT entity
        TNTPrimed tnt = player.getWorld().spawn(
                player.getEyeLocation().add(player.getLocation().getDirection().normalize()),
                TNTPrimed.class, spawnedTnt -> {
                    // The configuration runs inside spawn, before the entity enters the world. The
                    // 60-tick fuse sets the deadline that the polling task below checks against.
                    spawnedTnt.setFuseTicks(60); // 3 second fuse
                    spawnedTnt.setYield(0f); // No vanilla damage
                    spawnedTnt.setIsIncendiary(false);
                    spawnedTnt.setSource(player);
                });

        // The TNT starts one block in front of the eyes so it does not collide with the shooter
        // when it is launched.
        tnt.setVelocity(direction);

        // Launch sound
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_TNT_PRIMED, 1f, 1.2f);

        // Explosion detection
        new BukkitRunnable() {
            @Override
            public void run() {
                // If the TNT disappears some other way before its fuse runs out, the poller stops
                // without a blast.
                if (!tnt.isValid()) {
                    cancel();
                    return;
                }

                // Check if TNT should explode
                if (tnt.getFuseTicks() <= 1) {
                    Location tntLoc = tnt.getLocation();
                    World tntWorld = tntLoc.getWorld();

                    // Remove TNT without vanilla explosion
                    tnt.remove();

                    // Custom explosion effects
                    tntWorld.playSound(tntLoc, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 1f);
                    tntWorld.spawnParticle(Particle.EXPLOSION_EMITTER, tntLoc, 1, 0, 0, 0, 0);

                    // Terrain destruction
                    if (plugin.getConfig().getBoolean("abilities.terrain_destruction", true)) {
                        // Clears a solid sphere of blocks around the TNT's block position. With
                        // radius 3, offset (2,2,1) gives 4+4+1 = 9, which is at most 9 and is
                        // cleared, while (2,2,2) gives 12 and is kept. Air is skipped and bedrock
                        // is never removed.
                        for (int x = -tntRadius; x <= tntRadius; x++) {
                            for (int y = -tntRadius; y <= tntRadius; y++) {
                                for (int z = -tntRadius; z <= tntRadius; z++) {
                                    if (x * x + y * y + z * z <= tntRadius * tntRadius) {
                                        Block block = tntWorld.getBlockAt(
                                                tntLoc.getBlockX() + x,
                                                tntLoc.getBlockY() + y,
                                                tntLoc.getBlockZ() + z);
                                        if (!block.getType().isAir() && block.getType() != Material.BEDROCK) {
                                            block.setType(Material.AIR);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // True damage to nearby entities
                    for (Entity entity : tntWorld.getNearbyEntities(tntLoc, tntRadius + 1, tntRadius + 1, tntRadius + 1)) {
                        // The shooter, non-living entities, display entities, armor stands and
                        // players the trust manager reports as trusted by the shooter are all
                        // skipped. The trust check is skipped when there is no trust manager.
                        if (entity.equals(player)) continue;
                        if (!(entity instanceof LivingEntity le)) continue;
                        if (le instanceof Display || le instanceof ArmorStand) continue;
                        if (le instanceof Player p && plugin.getTrustManager() != null && 
                                plugin.getTrustManager().isTrusted(player, p)) continue;

                        applyTrueDamage(le, tntDamage, player);
                    }

                    // The task ends after one detonation, so each shot damages at most once.
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void useNukeShot(Player player) {
        String cooldownKey = "striker_nuke_shot";
        // While on cooldown, the player only gets the remaining time on the action bar. No
        // cooldown is set and nothing is launched.
        if (plugin.getCooldownManager().isOnCooldown(player, cooldownKey)) {
            player.sendActionBar(miniMessage.deserialize(
                    "<red>Nuke Shot on cooldown! <yellow>(" +
                            plugin.getCooldownManager().getRemainingCooldownFormatted(player, cooldownKey) +
                            " remaining)"));
            return;
        }

        // Target the block the player is looking at, or the player's own location
        Location eyeLoc = player.getEyeLocation();
        // The ray trace only reaches 100 blocks. A miss, such as looking at the sky, targets the
        // player's own location instead of failing.
        RayTraceResult rayTraceResult = player.getWorld().rayTraceBlocks(eyeLoc, eyeLoc.getDirection(), 100);
        Location targetLoc;
        if (rayTraceResult != null && rayTraceResult.getHitBlock() != null) {
            // Adding 0.5, 1, 0.5 to the block's corner moves the target to the center of the hit
            // block's top face.
            targetLoc = rayTraceResult.getHitBlock().getLocation().add(0.5, 1, 0.5);
        } else {
            targetLoc = player.getLocation().clone();
        }

        // Read from the same fallback chain as the tooltip. A 60-second value becomes 60000 ms for
        // the cooldown manager.
        int cooldownSeconds = plugin.getConfig().getInt("eclipse-revamp.starfall.striker-cooldown",
                plugin.getConfig().getInt("eclipse-revamp.starfall.cooldown", 60));

        // Apply cooldown and launch
        plugin.getCooldownManager().setCooldown(player, cooldownKey, cooldownSeconds * 1000L);
        player.sendActionBar(miniMessage.deserialize("<aqua><bold>★ Nuke Shot!"));

        // The starfall visuals and the cooldown bar are handed to StarfallEffects. This method
        // only picks the target, sets the cooldown and sends the feedback message.
        StarfallEffects.launchStarfall(plugin, player, targetLoc);
        StarfallEffects.showCooldownBar(plugin, player, cooldownKey, cooldownSeconds, "Nuke Shot");
    }

    private void useStrikeShot(Player player) {
        String cooldownKey = "striker_strike_shot";
        if (plugin.getCooldownManager().isOnCooldown(player, cooldownKey)) {
            player.sendActionBar(miniMessage.deserialize(
                    "<red>Strike Shot on cooldown! <yellow>(" +
                            plugin.getCooldownManager().getRemainingCooldownFormatted(player, cooldownKey) +
                            " remaining)"));
            return;
        }

        // All five tuning values are read per use. radius_xz sets both the column width and the
        // horizontal radius of the blast, and radius_y sets the vertical half-depth of the carved
        // ellipsoid and of the damage zone.
        int cooldown = plugin.getConfig().getInt("abilities.striker.strike_shot.cooldown", 60);
        int maxHeight = plugin.getConfig().getInt("abilities.striker.strike_shot.column_height", 150);
        double maxTrueDamage = plugin.getConfig().getDouble("abilities.striker.strike_shot.damage", 8.0);
        int maxRadius = plugin.getConfig().getInt("abilities.striker.strike_shot.radius_xz", 5);
        int maxDepth = plugin.getConfig().getInt("abilities.striker.strike_shot.radius_y", 150);

        // Raytrace to find block target
        Location eyeLoc = player.getEyeLocation();
        RayTraceResult rayTraceResult = player.getWorld().rayTraceBlocks(eyeLoc, eyeLoc.getDirection(), 100);

        // The cooldown is only applied after a block is found, so a miss costs nothing and can be
        // retried right away.
        if (rayTraceResult == null || rayTraceResult.getHitBlock() == null) {
            player.sendMessage(miniMessage.deserialize("<red>No block in range!"));
            return;
        }

        // Apply cooldown
        plugin.getCooldownManager().setCooldown(player, cooldownKey, cooldown * 1000L);
        player.sendActionBar(miniMessage.deserialize("<aqua><bold>Strike Shot!"));

        // The column starts on top of the hit block. The same Location is later used as the center
        // for the swirl, the sounds and the detonation.
        Location hitLoc = rayTraceResult.getHitBlock().getLocation().add(0, 1, 0);
        World world = hitLoc.getWorld();

        // Spawn base ItemDisplay for column
        ItemDisplay columnDisplay = world.spawn(hitLoc, ItemDisplay.class, display -> {
            ItemStack stack = new ItemStack(Material.RED_CONCRETE);
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                meta.setCustomModelData(1);
                stack.setItemMeta(meta);
            }
            display.setItemStack(stack);
            display.setBrightness(new Display.Brightness(15, 15));
            // The start scale is 0 on X and Z and maxHeight on Y, so the column is invisible until
            // the animation task widens it. Both rotations are at angle 0.
            display.setTransformation(new Transformation(
                new Vector3f(0, 0, 0),
                new AxisAngle4f(0, 0, 1, 0),
                new Vector3f(0, maxHeight, 0),
                new AxisAngle4f(0, 0, 0, 1)
            ));
        });

        // Incremental growth, spin, and particle swirl animation
        new BukkitRunnable() {
            // radius grows by 0.5 per tick until it reaches maxRadius, and only then does the
            // 20-tick countdown in ticks start. With radius 5 that is 10 growth runs, then 20
            // countdown runs, and detonation on the 31st run, about 1.5 seconds after use.
            double radius = 0.0;
            int ticks = 20;
            
            @Override
            public void run() {
                // If the caster logs out mid-animation, the column is removed and nothing
                // detonates. The cooldown already set stays in place.
                if (!player.isOnline()) {
                    if (columnDisplay.isValid()) {
                        columnDisplay.remove();
                    }
                    cancel();
                    return;
                }

                if (ticks <= 0) {
                    // Detonate once the countdown ends
                    triggerDetonation(player, hitLoc, world, columnDisplay, maxTrueDamage, maxRadius, maxDepth, maxHeight);
                    cancel();
                    return;
                }

                // Particle swirl around the column base
                for (double y = 0.0; y < 2.0; y += 0.2) {
                    for (int deg = 0; deg < 360; deg += 30) {
                        // The angle mixes in ticks, which stays at 20 while the column grows. So
                        // the ring of 12 sparks per layer (every 30 degrees, 10 layers up to 2
                        // blocks high) only widens during growth and only starts to rotate, one
                        // degree per tick, once the countdown begins.
                        double angle = Math.toRadians(ticks + deg);
                        double x = hitLoc.getX() + radius * Math.cos(angle);
                        double z = hitLoc.getZ() + radius * Math.sin(angle);
                        world.spawnParticle(Particle.ELECTRIC_SPARK, new Location(world, x, hitLoc.getY() + y, z), 0, 0, 0, 0, 0);
                    }
                }

                // Update Scaling and Spinning transformation
                columnDisplay.setInterpolationDelay(0);
                // Each tick's new transformation is smoothed by the client over 2 ticks instead of
                // jumping.
                columnDisplay.setInterpolationDuration(2);

                Transformation transformation = columnDisplay.getTransformation();
                Quaternionf leftRot = transformation.getLeftRotation();
                // rotateY changes the quaternion read back from the display, so the spin adds up
                // across ticks: 5 degrees per tick is a full turn every 72 ticks.
                leftRot.rotateY((float) Math.toRadians(5)); // 5 degrees spin per tick
                
                // Update scaling: X and Z grow with the radius
                float currentRadius = (float) (radius / 2.0);
                columnDisplay.setTransformation(new Transformation(
                    transformation.getTranslation(),
                    leftRot,
                    new Vector3f(currentRadius, maxHeight, currentRadius),
                    transformation.getRightRotation()
                ));

                // Sound and warning title
                for (Player p : world.getNearbyPlayers(hitLoc, radius, maxHeight, radius)) {
                    p.playSound(hitLoc, Sound.BLOCK_RESPAWN_ANCHOR_SET_SPAWN, 0.25f, 1.0f);
                    p.sendTitle("", "⚠", 0, 2, 0);
                }

                // Expand radius up to maxRadius
                if (radius < maxRadius) {
                    radius += 0.5;
                } else {
                    ticks--; // Once at max radius, count down to detonation
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Cooldown boss bar
        startCooldownBossBar(player, cooldownKey, cooldown);
    }

    /**
     * Package-private, with no access modifier. It turns the column white and stretches it to
     * twice maxDepth tall while its width drops to 0, interpolated over 20 ticks, removes it after
     * those same 20 ticks, then runs the blast right away instead of waiting for the animation.
     */
    void triggerDetonation(Player player, Location hitLoc, World world, ItemDisplay columnDisplay, double maxTrueDamage, int maxRadius, int maxDepth, int maxHeight) {
        // Change to WHITE_CONCRETE
        columnDisplay.setItemStack(new ItemStack(Material.WHITE_CONCRETE));
        columnDisplay.setInterpolationDelay(0);
        columnDisplay.setInterpolationDuration(20); // 20 ticks
        // Building a fresh Transformation here drops the spin that built up during the animation.
        columnDisplay.setTransformation(new Transformation(
            new Vector3f(0, 0, 0),
            new AxisAngle4f(0, 0, 1, 0),
            new Vector3f(0, maxDepth * 2, 0),
            new AxisAngle4f(0, 0, 0, 1)
        ));

        new BukkitRunnable() {
            @Override
            public void run() {
                if (columnDisplay.isValid()) {
                    columnDisplay.remove();
                }
            }
        }.runTaskLater(plugin, 20L);

        // detonate runs in the same tick as the start of the fade, so terrain and damage happen at
        // the same moment the column turns white.
        detonate(player, hitLoc, world, maxTrueDamage, maxRadius, maxDepth);
    }

    private void detonate(Player player, Location hitLoc, World world, double maxTrueDamage, int maxRadius, int maxDepth) {
        // Eruption SFX (Deep Roar + explosions)
        world.playSound(hitLoc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.0f);
        world.playSound(hitLoc, Sound.ENTITY_WARDEN_SONIC_BOOM, 0.8f, 0.5f);
        
        // Ring of cloud particles around hit loc
        double radius = 1.5E06;
        double speed = 0.0000006;
        for (int i = 0; i < 360; i += 4) {
            double angle = Math.toRadians(i);
            double x = Math.cos(angle);
            double z = Math.sin(angle);
            // With count 0, the offset values are used as a direction and speed is the multiplier.
            // Each of the 90 particles, one every 4 degrees, moves outward along its angle, giving
            // a ring.
            world.spawnParticle(Particle.CLOUD, hitLoc, 0, x * radius, 0, z * radius, speed);
        }

        // Also spawn large particle bursts along a vertical line
        for (int y = -maxDepth; y <= maxDepth; y += 7) {
            Location pLoc = new Location(world, hitLoc.getX(), hitLoc.getY() + y, hitLoc.getZ());
            world.spawnParticle(Particle.EXPLOSION_EMITTER, pLoc, 0, 0.5, 0.5, 0.5, 0);
        }

        // Non-uniform ellipsoid terrain destruction
        if (plugin.getConfig().getBoolean("abilities.terrain_destruction", true)) {
            Random rng = new Random();
            int hx = (int) Math.floor(hitLoc.getX());
            int hy = (int) Math.floor(hitLoc.getY());
            int hz = (int) Math.floor(hitLoc.getZ());

            for (int y = -maxDepth; y <= maxDepth; y++) {
                // Each horizontal layer gets its own radius between 0.6 and 1.4 times maxRadius,
                // truncated. For maxRadius 5 that is 3 to 6. The max with 1 keeps at least a
                // 1-block radius when maxRadius is small, for example 1 × 0.6 truncating to 0.
                int sliceRadius = Math.max(1, (int) (maxRadius * (0.6 + rng.nextDouble() * 0.8)));

                for (int lx = -sliceRadius; lx <= sliceRadius; lx++) {
                    for (int lz = -sliceRadius; lz <= sliceRadius; lz++) {
                        double dist = Math.sqrt(lx * lx + lz * lz);
                        // The edge is roughened per column. The threshold is sliceRadius plus an
                        // offset between -0.45 and just under 1.05, so a column exactly at
                        // distance sliceRadius is skipped when the random draw is below 0.3.
                        if (dist > sliceRadius + (rng.nextDouble() - 0.3) * 1.5) continue;

                        Block b = world.getBlockAt(hx + lx, hy + y, hz + lz);
                        // As with the TNT blast, air is not touched and bedrock is never removed.
                        if (!b.getType().isAir() && b.getType() != Material.BEDROCK) {
                            b.setType(Material.AIR);
                        }
                    }
                }
            }
        }

        // True damage inside the ellipsoid
        int searchRadius = Math.max(maxRadius, maxDepth);
        for (Entity entity : world.getNearbyEntities(hitLoc, searchRadius, searchRadius, searchRadius)) {
            if (entity.equals(player)) continue;
            if (!(entity instanceof LivingEntity le)) continue;
            if (le instanceof Player p && plugin.getTrustManager() != null
                    && plugin.getTrustManager().isTrusted(player, p))
                continue;
            // Unlike the TNT blast, armor stands are not excluded here, only display entities.
            if (le instanceof Display)
                continue;

            // Each offset is divided by its own radius, so the point is inside when the sum of
            // squares is at most 1. With radius 5 and depth 150, an entity 4 blocks out and 10
            // blocks up gives 0.64 + 0.0044, which is hit.
            double dx = (entity.getLocation().getX() - hitLoc.getX()) / maxRadius;
            double dy = (entity.getLocation().getY() - hitLoc.getY()) / maxDepth;
            double dz = (entity.getLocation().getZ() - hitLoc.getZ()) / maxRadius;
            if ((dx * dx + dy * dy + dz * dz) <= 1.0) {
                
                // Preemptively capture entity velocity to ignore/recover from pushback
                Vector initialVelocity = entity.getVelocity().clone();

                applyTrueDamage(le, maxTrueDamage, player);

                // Instantly recover from any pushback without standard knockback
                entity.setVelocity(initialVelocity);
            }
        }

        // Flying Grass and Stone Blocks ejecting out like projectiles
        Material[] terrainBlocks = {Material.GRASS_BLOCK, Material.STONE};
        // This second generator only drives the debris and the gust particles. It is captured by
        // both tasks below and is separate from the one used to carve terrain.
        Random rng = new Random();
        int blocksCount = 25;
        List<BlockDisplay> flyingBlocks = new ArrayList<>();

        for (int i = 0; i < blocksCount; i++) {
            Material mat = terrainBlocks[rng.nextInt(terrainBlocks.length)];
            
            // 25 debris blocks, each randomly grass or stone, start one block above the center at
            // random horizontal offsets within plus or minus maxRadius.
            BlockDisplay blockDisplay = world.spawn(hitLoc.clone().add(
                (rng.nextDouble() - 0.5) * maxRadius * 2.0,
                1.0,
                (rng.nextDouble() - 0.5) * maxRadius * 2.0
            ), BlockDisplay.class, b -> {
                b.setBlock(mat.createBlockData());
                // A translation of -0.35 with a scale of 0.7 centers the 0.7-block cube on the
                // entity's position, so it spins around its middle.
                b.setTransformation(new Transformation(
                    new Vector3f(-0.35f, -0.35f, -0.35f),
                    new AxisAngle4f(0, 0, 1, 0),
                    new Vector3f(0.7f, 0.7f, 0.7f),
                    new AxisAngle4f(0, 0, 0, 1)
                ));
            });
            flyingBlocks.add(blockDisplay);
        }

        // Flying blocks launch runnable
        new BukkitRunnable() {
            int age = 0;
            final double[] vx = new double[blocksCount];
            final double[] vy = new double[blocksCount];
            final double[] vz = new double[blocksCount];

            {
                // The instance initializer sets up each block's launch once. It gets a random
                // direction, a horizontal speed of 0.3 to 1.0 and an upward speed of 0.4 to 0.7
                // blocks per tick, stored by the same index as in flyingBlocks.
                for (int i = 0; i < blocksCount; i++) {
                    double angle = rng.nextDouble() * Math.PI * 2;
                    double force = 0.3 + rng.nextDouble() * 0.7;
                    vx[i] = Math.cos(angle) * force;
                    vy[i] = 0.4 + rng.nextDouble() * 0.3;
                    vz[i] = Math.sin(angle) * force;
                }
            }

            @Override
            public void run() {
                age++;
                // After 60 moving ticks (3 seconds), every debris block still present is removed,
                // whether or not it has landed.
                if (age > 60) {
                    for (BlockDisplay b : flyingBlocks) {
                        if (b.isValid()) b.remove();
                    }
                    cancel();
                    return;
                }

                for (int i = 0; i < flyingBlocks.size(); i++) {
                    BlockDisplay b = flyingBlocks.get(i);
                    if (!b.isValid()) continue;

                    // Gravity takes 0.04 blocks per tick each tick. A launch speed of 0.5 peaks
                    // after about 12 ticks.
                    vy[i] -= 0.04;
                    Location loc = b.getLocation();
                    loc.add(vx[i], vy[i], vz[i]);

                    // Only a block that is falling into a non-air block is stopped, so debris does
                    // not stick when it hits a wall on the way up. Once all three speeds are 0 it
                    // stays put, because gravity starts it falling into the same solid block again
                    // and it is zeroed again.
                    if (vy[i] < 0 && !loc.getBlock().getType().isAir()) {
                        vy[i] = 0;
                        vx[i] = 0;
                        vz[i] = 0;
                    }
                    b.teleport(loc);

                    // The spin angle is offset by 40 degrees per index so the blocks do not turn
                    // in step. The tilted axis (0.3, 1, 0.3) makes them tumble instead of turning
                    // flat.
                    float spin = (float) Math.toRadians(age * 5 + i * 40);
                    b.setTransformation(new Transformation(
                        new Vector3f(-0.35f, -0.35f, -0.35f),
                        new AxisAngle4f(spin, 0.3f, 1, 0.3f),
                        new Vector3f(0.7f, 0.7f, 0.7f),
                        new AxisAngle4f(0, 0, 0, 1)
                    ));
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Expanding Wind Gust ring
        new BukkitRunnable() {
            int age = 0;
            @Override
            public void run() {
                // Post-increment: the check sees 0 to 19, so the ring is drawn 20 times with age 1
                // to 20. The radius grows from maxRadius + 0.5 to maxRadius + 10.
                if (age++ >= 20) {
                    cancel();
                    return;
                }

                double ringRadius = maxRadius + (age * 0.5);
                // 24 gust particles, one every 15 degrees, half a block above the center. 8 more
                // are scattered inside the blast footprint up to 3 blocks high.
                for (int a = 0; a < 360; a += 15) {
                    double rad = Math.toRadians(a);
                    double gx = Math.cos(rad) * ringRadius;
                    double gz = Math.sin(rad) * ringRadius;
                    world.spawnParticle(Particle.GUST, hitLoc.clone().add(gx, 0.5, gz), 1, 0.3, 0.3, 0.3, 0);
                }

                for (int i = 0; i < 8; i++) {
                    double rx = (rng.nextDouble() - 0.5) * maxRadius * 2.0;
                    double ry = rng.nextDouble() * 3.0;
                    double rz = (rng.nextDouble() - 0.5) * maxRadius * 2.0;
                    world.spawnParticle(Particle.GUST, hitLoc.clone().add(rx, ry, rz), 1, 0.2, 0.2, 0.2, 0);
                }
            }
        }.runTaskTimer(plugin, 0, 1L);
    }

    /**
     * Shown only for Strike Shot. It runs separately from the cooldown manager, counting ticks
     * from cooldownSeconds, so it only tracks the real cooldown as long as the server ticks at 20
     * per second.
     */
    private void startCooldownBossBar(Player player, String cooldownKey, int cooldownSeconds) {
        BossBar bossBar = BossBar.bossBar(
            miniMessage.deserialize("<aqua>Strike Shot Cooldown"),
            1.0f,
            BossBar.Color.BLUE,
            BossBar.Overlay.PROGRESS
        );
        player.showBossBar(bossBar);

        new BukkitRunnable() {
            int ticks = 0;
            // 60 seconds gives 1200 ticks. If cooldownSeconds is 0, the first run sees 1 ≥ 0 and
            // hides the bar before any division happens.
            final int maxTicks = cooldownSeconds * 20;
            
            @Override
            public void run() {
                ticks++;
                // The bar is also hidden and the task stopped when the player leaves, so offline
                // players do not keep a running task.
                if (ticks >= maxTicks || !player.isOnline()) {
                    player.hideBossBar(bossBar);
                    cancel();
                    return;
                }

                // Progress falls in a straight line from full to empty. At tick 600 of 1200 it is
                // 0.5, and the clamp keeps the value inside the 0 to 1 range a boss bar accepts.
                float progress = 1 - ((float) ticks / maxTicks);
                bossBar.progress(Math.max(0, Math.min(1, progress)));
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }
}
