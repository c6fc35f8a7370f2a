/*
 * Runs a timed meteor-shower ability around a location and shows a depleting boss-bar cooldown to
 * the caster. launchStarfall plays opening sounds and particles, waits 20 ticks, then plans every
 * impact point and schedules several repeating Bukkit tasks that share one Random, the impact list
 * and two parallel crater-size lists. One task draws falling trails and another detonates the
 * impacts in order, digging each crater through digCrater. When that task has used up the list, it
 * calls applyImpactDamage once. findSurfaceLocation and digCrater read and change world blocks on
 * the main thread that runs these tasks.
 */
package altar.crafting;

import com.telsavex.TelsaVex;
import com.telsavex.weapons.BaseWeapon;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Static utility methods for the Star Fall ability.
 * Handles visual effects, meteor impacts, crater digging, and cooldown bar.
 */
public class StarfallEffects {

    /**
     * One shared MiniMessage parser, used for the action bar, the boss-bar title and the ready
     * message.
     */
    static final MiniMessage miniMessage = MiniMessage.miniMessage();

    /**
     * Reads the ability's settings from the plugin config, with built-in defaults, before any
     * scheduling. Every later task captures these locals and the single rng, so changing a setting
     * mid-cast has no effect.
     */
    public static void launchStarfall(TelsaVex plugin, Player player, Location center) {
        World world = center.getWorld();
        Random rng = new Random();

        // Config values
        int radius = plugin.getConfig().getInt("eclipse-revamp.starfall.radius", 40);
        int totalMeteors = plugin.getConfig().getInt("eclipse-revamp.starfall.impact-count", 40);
        int centerCraterSize = plugin.getConfig().getInt("eclipse-revamp.starfall.center-crater-radius", 15);
        int centerCraterDepth = plugin.getConfig().getInt("eclipse-revamp.starfall.center-crater-depth", 10);
        double innerDamage = plugin.getConfig().getDouble("eclipse-revamp.starfall.inner-damage", 8.0);
        double outerDamage = plugin.getConfig().getDouble("eclipse-revamp.starfall.outer-damage", 4.0);
        int innerDamageRadius = plugin.getConfig().getInt("eclipse-revamp.starfall.inner-radius", 20);

        player.sendActionBar(miniMessage.deserialize("<gold><bold>★ Star Fall!"));

        // Fireworks burst upward
        world.playSound(center, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 3f, 0.8f);
        world.playSound(center, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 3f, 1.2f);
        // Spawns 120 firework bursts scattered over a square 2 × radius wide, each 40 to 55 blocks
        // above the center.
        for (int i = 0; i < 120; i++) {
            double ox = (rng.nextDouble() - 0.5) * radius * 2;
            double oz = (rng.nextDouble() - 0.5) * radius * 2;
            Location sky = center.clone().add(ox, 40 + rng.nextDouble() * 15, oz);
            world.spawnParticle(Particle.FIREWORK, sky, 5, 1, 2, 1, 0.1);
        }

        // Everything below starts 20 ticks after the call, so the opening effects play before the
        // impacts are planned.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Fire-rocket blasts for whistle/boom — fired as overlapping randomized blasts
                new BukkitRunnable() {
                    int boomTicks = 0;
                    @Override
                    public void run() {
                        // Runs 15 times, one tick apart, playing 4 blasts each time (60 in all)
                        // over a square only radius wide, half the firework spread.
                        if (boomTicks >= 15) { cancel(); return; }
                        // Scatter blasts at random positions around center — random pitch for whistle/boom texture
                        for (int b = 0; b < 4; b++) {
                            double ox = (rng.nextDouble() - 0.5) * radius;
                            double oz = (rng.nextDouble() - 0.5) * radius;
                            Location bp = center.clone().add(ox, 20 + rng.nextDouble() * 10, oz);
                            world.playSound(bp, Sound.ENTITY_FIREWORK_ROCKET_BLAST_FAR, 1.5f, 0.7f + rng.nextFloat() * 0.8f);
                        }
                        boomTicks++;
                    }
                }.runTaskTimer(plugin, 0L, 1L);
                // GUST particles around the center
                new BukkitRunnable() {
                    int gustTicks = 0;
                    @Override
                    public void run() {
                        // Runs every 2 ticks for 60 runs, so the gusts last about 120 ticks.
                        if (gustTicks >= 60) { cancel(); return; }
                        for (int g = 0; g < 12; g++) {
                            double ox = (rng.nextDouble() - 0.5) * radius * 1.5;
                            double oz = (rng.nextDouble() - 0.5) * radius * 1.5;
                            double oy = rng.nextDouble() * 5;
                            Location gp = center.clone().add(ox, oy, oz);
                            world.spawnParticle(Particle.GUST, gp, 3, 2, 1, 2, 0.1);
                        }
                        gustTicks++;
                    }
                }.runTaskTimer(plugin, 0L, 2L);
                // Find surface locations for impacts
                List<Location> impacts = new ArrayList<>();
                // The three lists are parallel: index i of the sizes and depths belongs to
                // impacts.get(i), and the center impact is always index 0.
                List<Integer> impactCraterSizes = new ArrayList<>();
                List<Integer> impactCraterDepths = new ArrayList<>();
                // The surface search starts 20 blocks above the center so it can find ground
                // higher than the caster.
                impacts.add(findSurfaceLocation(world, center.getBlockX(), center.getBlockY() + 20, center.getBlockZ()));
                impactCraterSizes.add(centerCraterSize);
                impactCraterDepths.add(centerCraterDepth);
                // Ring 1: close (20% of total)
                int ring1 = (totalMeteors - 1) / 5;
                // Ring 2: mid (30%)
                int ring2 = (totalMeteors - 1) * 3 / 10;
                // Ring 3: far edge (the rest)
                int ring3 = (totalMeteors - 1) - ring1 - ring2;
                // The split uses integer division on totalMeteors - 1. For 40: ring1 = 39/5 = 7,
                // ring2 = 117/10 = 11, ring3 = 39 - 7 - 11 = 21, giving 1 + 7 + 11 + 21 = 40
                // impacts. For a count of 0 every ring is zero or negative, so only the center
                // impact remains.
                for (int i = 0; i < ring1; i++) {
                    double angle = rng.nextDouble() * Math.PI * 2;
                    // Ring 1 lies 3 to 12 blocks from the center.
                    double dist = 3 + rng.nextDouble() * 9;
                    int x = center.getBlockX() + (int)(Math.cos(angle) * dist);
                    int z = center.getBlockZ() + (int)(Math.sin(angle) * dist);
                    impacts.add(findSurfaceLocation(world, x, center.getBlockY() + 20, z));
                    impactCraterSizes.add(7 + rng.nextInt(2));
                    impactCraterDepths.add(5 + rng.nextInt(3));
                }
                for (int i = 0; i < ring2; i++) {
                    double angle = rng.nextDouble() * Math.PI * 2;
                    // Ring 2 starts at 12 blocks and reaches 12 + 0.35 × radius, which is 26
                    // blocks at the default 40.
                    double dist = 12 + rng.nextDouble() * (radius * 0.35);
                    int x = center.getBlockX() + (int)(Math.cos(angle) * dist);
                    int z = center.getBlockZ() + (int)(Math.sin(angle) * dist);
                    impacts.add(findSurfaceLocation(world, x, center.getBlockY() + 20, z));
                    impactCraterSizes.add(8 + rng.nextInt(3));
                    impactCraterDepths.add(5 + rng.nextInt(3));
                }
                for (int i = 0; i < ring3; i++) {
                    // Ring 3 points are spaced evenly around the circle, 2π / ring3 apart, then
                    // jittered by up to ±0.15 rad. They lie between 0.75 × radius and radius. The
                    // division only runs inside the loop, so a ring3 of zero never divides.
                    double angle = (Math.PI * 2 / ring3) * i + (rng.nextDouble() - 0.5) * 0.3;
                    double dist = radius * 0.75 + rng.nextDouble() * (radius * 0.25);
                    int x = center.getBlockX() + (int)(Math.cos(angle) * dist);
                    int z = center.getBlockZ() + (int)(Math.sin(angle) * dist);
                    impacts.add(findSurfaceLocation(world, x, center.getBlockY() + 20, z));
                    impactCraterSizes.add(9 + rng.nextInt(3));
                    impactCraterDepths.add(5 + rng.nextInt(4));
                }
                // White meteor trails with a gold head, then sequential impacts
                Particle.DustOptions whiteAsh = new Particle.DustOptions(Color.WHITE, 1.5f);
                Particle.DustOptions goldHead = new Particle.DustOptions(Color.fromRGB(255, 215, 0), 1.2f);
                new BukkitRunnable() {
                    int wave = 0;
                    @Override
                    public void run() {
                        if (wave >= 20) { cancel(); return; }
                        // Each of the 20 waves draws an equal slice of the impact list. With 40
                        // impacts, wave k covers indices 2k and 2k + 1, so the slices cover the
                        // whole list once.
                        int startIdx = (int)((wave / 20.0f) * impacts.size());
                        int endIdx = (int)(((wave + 1) / 20.0f) * impacts.size());
                        for (int idx = startIdx; idx < endIdx && idx < impacts.size(); idx++) {
                            Location loc = impacts.get(idx);
                            // The head starts 35 blocks above its impact and drops 1.5 blocks per
                            // wave. By wave 19 it is 6.5 blocks up. The trail extends up to 10.5
                            // blocks above the head.
                            double headY = loc.getY() + 35 - (wave * 1.5);
                            for (int t = 0; t < 8; t++) {
                                double ty = headY + t * 1.5;
                                if (ty < loc.getY()) continue;
                                Location trailLoc = loc.clone(); trailLoc.setY(ty);
                                // White ash trail
                                world.spawnParticle(Particle.DUST, trailLoc, 2, 0.15, 0.3, 0.15, 0, whiteAsh);
                                // Faint firework for structure
                                world.spawnParticle(Particle.FIREWORK, trailLoc, 1, 0.1, 0.2, 0.1, 0.02);
                            }
                            // Gold meteor head, never below the impact point
                            Location headLoc = loc.clone(); headLoc.setY(Math.max(loc.getY(), headY));
                            world.spawnParticle(Particle.DUST, headLoc, 3, 0.05, 0.05, 0.05, 0, goldHead);
                            world.spawnParticle(Particle.END_ROD, headLoc, 2, 0.1, 0.1, 0.1, 0.05);
                        }
                        wave++;
                    }
                }.runTaskTimer(plugin, 0L, 1L);
                // Explosions rain from sky — sequential groups with explosion emitters
                new BukkitRunnable() {
                    // Starts 20 ticks after the trail task, which lasts 20 ticks, so detonations
                    // begin once all trails have been drawn.
                    int idx = 0;
                    @Override
                    public void run() {
                        // Damage runs exactly once, on the first tick after the last crater, and
                        // only after the task cancels itself.
                        if (idx >= impacts.size()) {
                            cancel();
                            applyImpactDamage(plugin, player, center, innerDamage, outerDamage, innerDamageRadius, radius);
                            return;
                        }
                        // The center impact always detonates alone. Each later tick takes 1 or 2
                        // impacts, so 39 remaining impacts take 20 to 39 more ticks. The inner
                        // loop advances idx itself and stops at the end of the list.
                        int burstCount = idx == 0 ? 1 : 1 + rng.nextInt(2);
                        for (int b = 0; b < burstCount && idx < impacts.size(); b++, idx++) {
                            Location impactLoc = impacts.get(idx);
                            int craterSize = impactCraterSizes.get(idx);
                            int craterDepth = impactCraterDepths.get(idx);
                            // Impact burst
                            world.spawnParticle(Particle.END_ROD, impactLoc, 20, craterSize * 0.3, 2, craterSize * 0.3, 0.1);
                            world.spawnParticle(Particle.FIREWORK, impactLoc, 20, craterSize * 0.2, 1, craterSize * 0.2, 0.15);
                            world.spawnParticle(Particle.GUST, impactLoc, 75 + rng.nextInt(30), craterSize * 0.4, 1.5, craterSize * 0.4, 0.15);
                            // Tall GUST columns — dust shooting upward
                            world.spawnParticle(Particle.GUST, impactLoc.clone().add(0, 1, 0), 38, craterSize * 0.3, 0.5, craterSize * 0.3, 0.1);
                            // Ground-hugging GUST wave
                            world.spawnParticle(Particle.GUST, impactLoc.clone().add(0, 0.5, 0), 20, craterSize * 0.6, 0.3, craterSize * 0.6, 0.2);
                            // White ash fill
                            world.spawnParticle(Particle.DUST, impactLoc.clone().add(0, 0.5, 0), 15, craterSize * 0.3, 0.8, craterSize * 0.3, 0, whiteAsh);
                            // Explosion and smoke particles
                            world.spawnParticle(Particle.EXPLOSION_EMITTER, impactLoc, 2, 0.5, 0.3, 0.5, 0);
                            world.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, impactLoc, 15, craterSize * 0.4, 0.8, craterSize * 0.4, 0.05);
                            // Sounds — fireworks + explosion
                            for (int s = 0; s < 3 + rng.nextInt(3); s++) {
                                world.playSound(impactLoc, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.2f, 0.6f + rng.nextFloat() * 1.0f);
                            }
                            world.playSound(impactLoc, Sound.ENTITY_GENERIC_EXPLODE, 0.5f, 0.7f + rng.nextFloat() * 0.4f);
                            // Every visual spread above scales with craterSize, so wider craters
                            // get wider particle clouds.
                            world.playSound(impactLoc, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 0.6f, 0.8f + rng.nextFloat() * 0.4f);
                            // Dig crater
                            digCrater(world, impactLoc, craterSize, craterDepth, rng);
                        }
                    }
                }.runTaskTimer(plugin, 20L, 1L);
            }
        }.runTaskLater(plugin, 20L);
    }

    /**
     * Apply true damage to everything in range except the caster and trusted players.
     * Inside the inner radius: the inner damage. Outer ring: the outer damage.
     */
    static void applyImpactDamage(TelsaVex plugin, Player player, Location center,
                                          double innerDamage, double outerDamage,
                                          int innerRadius, int maxRadius) {
        World world = center.getWorld();
        // Damage source — no effects
        BaseWeapon damageTool = new BaseWeapon(plugin) {
            @Override public String getWeaponId() { return "starfall"; }
            @Override public String getWeaponName() { return "Star Fall"; }
            @Override public Material getBaseMaterial() { return Material.NETHERITE_SWORD; }
            @Override public ItemStack createWeapon() { return null; }
            @Override public int getCustomModelData() { return 0; }
        };
        // The box reaches maxRadius + 1 horizontally and 50 vertically, so entities far above or
        // below still count. The exact distance check below then trims the box to a sphere.
        for (Entity entity : world.getNearbyEntities(center, maxRadius + 1, 50, maxRadius + 1)) {
            // Skips the caster, non-living entities, displays and armor stands, and any player for
            // whom the trust manager's isTrusted returns true. The trust check is skipped when
            // there is no trust manager.
            if (entity.equals(player)) continue;
            if (!(entity instanceof LivingEntity living)) continue;
            if (living instanceof Display || living instanceof ArmorStand) continue;
            if (living instanceof Player victim && plugin.getTrustManager() != null && plugin.getTrustManager().isTrusted(player, victim)) continue;
            double distance = entity.getLocation().distance(center);
            // The distance is measured in 3D from the center, so an entity high overhead can fall
            // outside maxRadius while still inside the box.
            if (distance > maxRadius) continue;
            // Clearing the invulnerability ticks lets this hit land even if the entity was damaged
            // moments before.
            living.setNoDamageTicks(0);
            // A distance exactly equal to innerRadius still counts as the inner zone. With the
            // defaults, 0 to 20 blocks takes 8 damage and over 20 up to 40 takes 4.
            if (distance <= innerRadius) {
                // Inner zone
                damageTool.applyTrueDamage(living, innerDamage, player);
            } else {
                // Outer ring
                damageTool.applyTrueDamage(living, outerDamage, player);
            }
        }
    }

    /**
     * Show a boss bar for the player's cooldown that depletes over time.
     */
    public static void showCooldownBar(TelsaVex plugin, Player player, String abilityId,
                                            int cooldownSeconds, String displayName) {
        // displayName is inserted into the MiniMessage string for both the title and the ready
        // message.
        Component title = miniMessage.deserialize("<gold>" + displayName + " Cooldown");
        BossBar bar = BossBar.bossBar(title, 1.0f, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
        player.showBossBar(bar);

        new BukkitRunnable() {
            int ticks = 0;
            // Converts seconds to server ticks at 20 per second, matching the one-tick timer
            // period.
            final int totalTicks = cooldownSeconds * 20;

            @Override
            public void run() {
                ticks++;
                // The tick counter is raised before this check. With a cooldown of 0 the first run
                // ends the bar at once, before the progress division below is ever reached.
                if (ticks >= totalTicks || !player.isOnline()) {
                    player.hideBossBar(bar);
                    // A player who logs out has the bar hidden but gets no message or sound.
                    if (player.isOnline()) {
                        player.sendMessage(miniMessage.deserialize("<dark_gray>[" + displayName + "] <green>" + displayName + " is ready!"));
                        player.playSound(player.getLocation(), Sound.BLOCK_SCULK_SENSOR_CLICKING, 0.5f, 1.5f);
                    }
                    cancel();
                    return;
                }
                // For a 10 s cooldown, totalTicks is 200, so after 50 ticks the progress is 1 -
                // 50/200 = 0.75. The clamp keeps the value inside the boss-bar range of 0 to 1.
                float progress = 1.0f - ((float) ticks / totalTicks);
                bar.progress(Math.max(0, Math.min(1, progress)));
            }
        }.runTaskTimer(plugin, 1, 1);
    }

    // ========== Helpers ==========

    static Location findSurfaceLocation(World world, int x, int startY, int z) {
        // Loads the chunk so the block reads below see real terrain. Shifting right by 4 floors
        // negative coordinates too, so x = -1 maps to chunk -1.
        world.getChunkAt(x >> 4, z >> 4).load();
        // Ground below the start height: the first block down from it that has air above
        int topY = startY;
        // Steps down past air, and past solid blocks that have something on top. It stops at the
        // first solid block with air above it, or at the world's minimum height if none is found.
        while (topY > world.getMinHeight() && (world.getBlockAt(x, topY, z).getType().isAir()
                || !world.getBlockAt(x, topY + 1, z).getType().isAir())) {
            topY--;
        }
        // Returns the centre of the block space just above the ground block. If the scan bottoms
        // out, that is minHeight + 1.
        return new Location(world, x + 0.5, topY + 1, z + 0.5);
    }

    /** Dig a bowl-shaped crater. Depth = how many layers deep at the center (gradient outward). */
    static void digCrater(World world, Location center, int radius, int depth, Random rng) {
        // The center surface is the first non-air block between 5 above and 10 below the impact
        // point. If none is found, the impact's own Y is used.
        int cx = center.getBlockX(), cz = center.getBlockZ();
        // Find the actual surface at center
        int surfaceY = center.getBlockY();
        for (int y = center.getBlockY() + 5; y >= center.getBlockY() - 10; y--) {
            if (!world.getBlockAt(cx, y, cz).getType().isAir()) { surfaceY = y; break; }
        }
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                // The rim is jittered by up to ±2 blocks per column, so the edge is ragged rather
                // than a perfect circle.
                if (dist > radius + (rng.nextDouble() - 0.5) * 4) continue;
                int bx = cx + dx, bz = cz + dz;
                int bestSurface = surfaceY;
                // Each column finds its own surface within 5 blocks of the center surface, so
                // craters follow slopes.
                for (int y = surfaceY + 5; y >= surfaceY - 5; y--) {
                    if (!world.getBlockAt(bx, y, bz).getType().isAir()) { bestSurface = y; break; }
                }
                // Crater depth: deep in the center, fading to 1 layer at the rim
                int craterLayers = Math.max(1, (int)(depth * (1.0 - (dist / (radius + 1))) + 0.5));
                for (int y = 0; y < craterLayers; y++) {
                    Block block = world.getBlockAt(bx, bestSurface - y, bz);
                    // Layers are counted from the column's surface downward. Air and bedrock use
                    // up a layer without being changed, so bedrock is never removed.
                    if (block.getType() == Material.BEDROCK || block.getType().isAir()) continue;
                    block.setType(Material.AIR);
                }
            }
        }
    }
}
