/*
 * Implements an offhand-activated area strike. Swapping hands while holding the item cancels the
 * swap, checks and sets a cooldown, picks an impact point by raycasting along the shooter's view,
 * and starts a once-per-second countdown task that updates boss bars, draws a ground ring, plays
 * sounds and broadcasts warnings. When the countdown runs out it calls detonate. That method
 * applies a client-side head-slot flash to nearby players, and one second later it plays the
 * explosion sound, starts a layer-by-layer crater task, launches particle shockwave rings and
 * kills or damages living entities. Tuning values come from the plugin config under
 * abilities.nukelauncher, with defaults in code.
 */
package com.telsavex.weapons;

import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class NukeLauncherWeapon extends BaseWeapon {

    static final MiniMessage mm = MiniMessage.miniMessage();

    /** Warning announcement times (seconds remaining). */
    static final int[] WARNING_TIMES = {60, 30, 15, 10, 5, 4, 3, 2, 1};

    public NukeLauncherWeapon(TelsaVex plugin) {
        super(plugin);
    }

    @Override public String getWeaponId() { return "nuke_launcher"; }
    @Override public String getWeaponName() { return "<gradient:#FF4500:#8B0000>Nuke Launcher</gradient>"; }
    @Override public Material getBaseMaterial() { return Material.AMETHYST_SHARD; }
    @Override public int getCustomModelData() { return 4; }
    @Override protected String getTooltipStyleKey() { return "nuke_launcher/nuke_launcher"; }

    @Override
    public ItemStack createWeapon() {
        List<String> lore = Arrays.asList(
                "<red>Nuke Launcher",
                "",
                "<gold>Nuclear Strike <yellow>(Offhand) <dark_gray>- <white>\u23F15m",
                "<gray>Lock onto a location and launch a nuclear strike.",
                "<gray>30 second countdown before detonation.",
                "<gray>Massive explosion on impact."
        );

        // Enchant levels are read from the config each time an item is built (defaults 10 and 1),
        // and WEAPON_KEY string data tags the stack with getWeaponId().
        return new ItemBuilder(getBaseMaterial())
                .withDisplayName(nameWithTooltip())
                .withLore(withTooltip(lore))
                .withCustomModelData(getCustomModelData())
                .withTooltipStyle(resolveTooltipStyle())
                .withEnchant(Enchantment.UNBREAKING, plugin.getConfig().getInt("enchants.nuke_launcher.unbreaking", 10))
                .withEnchant(Enchantment.MENDING, plugin.getConfig().getInt("enchants.nuke_launcher.mending", 1))
                .withAllItemFlags()
                .withRarity(ItemRarity.EPIC)
                .withStringData(WEAPON_KEY, getWeaponId())
                .build();
    }

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (skipDefaultActivation(player)) return;
        if (!isHoldingThisWeapon(player)) return;

        // The event is cancelled before the cooldown check, so the items never actually swap
        // hands, even when the strike is rejected.
        event.setCancelled(true);
        useNuclearStrike(player);
    }

    private void useNuclearStrike(Player shooter) {
        String cooldownKey = "nuke_launcher_strike";
        // The value is in seconds and is converted to milliseconds below, e.g. 300 becomes 300000
        // ms.
        int cooldown = plugin.getConfig().getInt("abilities.nukelauncher.cooldown", 300);

        if (plugin.getCooldownManager().isOnCooldown(shooter, cooldownKey)) {
            shooter.sendActionBar(mm.deserialize("<red>Nuclear Strike on cooldown! <yellow>("
                    + plugin.getCooldownManager().getRemainingCooldownFormatted(shooter, cooldownKey) + " remaining)"));
            return;
        }

        // The cooldown starts at launch, not at detonation, so a second swap during the countdown
        // is rejected.
        plugin.getCooldownManager().setCooldown(shooter, cooldownKey, cooldown * 1000L);
        int targetRange = plugin.getConfig().getInt("abilities.nukelauncher.target_range", 200);

        // Raycast to find the impact point
        Location eye = shooter.getEyeLocation();
        Vector direction = eye.getDirection().normalize();
        Location target = eye.clone();
        // Samples the ray every 0.5 blocks from distance 1 to targetRange (399 samples at 200). If
        // the first solid block is hit at d = 12.5, the target is set 0.5 back, at 12.0. If
        // targetRange is below 1, the loop never runs and the target stays at the eye.
        for (double d = 1; d <= targetRange; d += 0.5) {
            Location eval = eye.clone().add(direction.clone().multiply(d));
            if (eval.getBlock().getType().isSolid()) {
                // Found the block - target just before it
                target = eval.clone().subtract(direction.clone().multiply(0.5));
                break;
            }
            // Each air sample overwrites target, so with no hit the target ends at the last
            // sample, which is distance 200 by default.
            target = eval; // If no solid block hit, target at max range
        }

        // Impact = player's Y level at target XZ
        target.setY(shooter.getLocation().getY());
        Location impact = target.clone();
        World world = impact.getWorld();

        // These block coordinates are reused in every broadcast, including the ones inside the
        // countdown task.
        int impactX = impact.getBlockX();
        int impactZ = impact.getBlockZ();

        // Broadcast to server with exact XZ coordinates
        Bukkit.broadcast(mm.deserialize("<dark_red><bold>\u2622 NUCLEAR STRIKE LAUNCHED</bold></dark_red> <gray>by</gray> <red>"
                + shooter.getName() + "</red> <gray>\u2192 targeting</gray> <yellow>" + impactX + ", " + impactZ));

        // Shooter sees boss bar countdown
        BossBar shooterBar = BossBar.bossBar(
                mm.deserialize("<dark_red><bold>\u2622 NUKE IMPACT</bold></dark_red> <gray>in</gray> <red>30s</red>"),
                1.0f, BossBar.Color.RED, BossBar.Overlay.PROGRESS);
        shooter.showBossBar(shooterBar);

        // Kill radius, drawn as a ground circle during the countdown
        int killRadius = plugin.getConfig().getInt("abilities.nukelauncher.kill_radius", 50);
        // Players within 200 blocks of the impact see "NUKE INCOMING"
        BossBar warningBar = BossBar.bossBar(
                mm.deserialize("<dark_red><bold>\u2622 NUKE INCOMING</bold> <gray>- <red>GET OUT"),
                1.0f, BossBar.Color.RED, BossBar.Overlay.PROGRESS);

        // The hard-coded "30s" in the initial bar title is replaced on the first tick, which runs
        // with no delay, so the configured value is what players see.
        int countdown = plugin.getConfig().getInt("abilities.nukelauncher.countdown", 30);
        // Runs every 20 ticks (one second) starting immediately. With countdown 30, runs with
        // remaining 30 down to 1 update the effects and the 31st run detonates. A countdown of 0
        // or less detonates on the first run, before any division by countdown happens.
        new BukkitRunnable() {
            int remaining = countdown;

            @Override
            public void run() {
                if (remaining <= 0) {
                    cancel();
                    shooter.hideBossBar(shooterBar);
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.hideBossBar(warningBar);
                    }
                    detonate(shooter, impact, world);
                    return;
                }

                // remaining is between 1 and countdown here, so the progress falls in (0, 1]; for
                // example, 15 of 30 gives 0.5.
                float progress = (float) remaining / countdown;

                // Update shooter bar
                shooterBar.progress(Math.max(0, Math.min(1, progress)));
                shooterBar.name(mm.deserialize("<dark_red><bold>\u2622 NUKE IMPACT</bold></dark_red> <gray>in</gray> <red>" + remaining + "s</red>"));

                warningBar.progress(Math.max(0, Math.min(1, progress)));
                warningBar.name(mm.deserialize("<dark_red><bold>\u2622 NUKE INCOMING</bold> <gray>- <red>GET OUT <gray>(<red>" + remaining + "s</red>)"));

                // Update / manage nearby player warning bars
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.equals(shooter)) continue;
                    // 40000 is 200 squared. The single shared warning bar is re-shown or hidden
                    // for each non-shooter every second, so players who enter or leave the radius,
                    // or change world, are updated on the next tick.
                    if (p.getWorld().equals(world) && p.getLocation().distanceSquared(impact) <= 40000.0) {
                        p.showBossBar(warningBar);
                    } else {
                        p.hideBossBar(warningBar);
                    }
                }

                // Red ground circle at kill_radius
                Particle.DustOptions redDust = new Particle.DustOptions(Color.RED, 2.0f);
                // The ring uses max(60, 4 × killRadius) points, so the default radius of 50 gives
                // 200 particles. They are drawn one block above the impact height and redrawn
                // every second. The ring is horizontal, while damageEntities measures 3D distance.
                int points = Math.max(60, killRadius * 4);
                for (int i = 0; i < points; i++) {
                    double angle = 2 * Math.PI / points * i;
                    double x = impact.getX() + killRadius * Math.cos(angle);
                    double z = impact.getZ() + killRadius * Math.sin(angle);
                    Location ringLoc = new Location(world, x, impact.getY() + 1, z);
                    world.spawnParticle(Particle.DUST, ringLoc, 1, 0, 0, 0, 0, redDust);
                }

                // Custom sounds: nuke_incoming at 3s, increasing buzz, urgent siren
                if (remaining == 3) {
                    // Heard only within 300 blocks of the impact, via playCustomSound.
                    playCustomSound(impact, "minecraft:custom.nuke_incoming", 3.0f, 1.0f);
                }
                // Fires on multiples of 5 up to 45 and is played to every online player in any
                // world. Pitch = 1 − 0.5 × (1 − r/45), so r = 30 gives about 0.83 and r = 5 gives
                // about 0.56. With the default countdown of 30, the 45, 40 and 35 steps never
                // occur.
                if (remaining <= 45 && remaining > 0 && remaining % 5 == 0) {
                    // Pitch buzz: 45s -> 1.0, dropping toward 0.5
                    float pitch = 1.0f - (0.5f * (1.0f - (float) remaining / 45.0f));
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.playSound(p.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 1f, Math.max(0.5f, pitch));
                    }
                }
                // Fires at 10, 8, 6, 4 and 2, so at 10 both this siren and the buzz above play.
                if (remaining <= 10 && remaining > 0 && remaining % 2 == 0) {
                    // Urgent fast siren in last 10s
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.playSound(p.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 1.5f, 0.5f);
                    }
                }

                // Broadcast warnings at key times
                boolean isWarningTime = false;
                for (int wt : WARNING_TIMES) {
                    if (remaining == wt) { isWarningTime = true; break; }
                }
                if (isWarningTime) {
                    // At 5 seconds or less the colour is red, at 15 or less gold, and otherwise
                    // yellow.
                    String color = remaining <= 5 ? "<red>" : remaining <= 15 ? "<gold>" : "<yellow>";
                    Bukkit.broadcast(mm.deserialize("<dark_red><bold>\u2622 NUKE</bold></dark_red> <gray>impact in</gray> "
                            + color + "<bold>" + remaining + "s</bold> <dark_gray>@ <yellow>" + impactX + ", " + impactZ));
                }

                // The decrement comes last so that every check above sees the value shown in the
                // bar.
                remaining--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Radii and damage are read from the config at detonation time, not at launch. The flash is
     * applied first, and everything else follows 20 ticks later.
     */
    void detonate(Player shooter, Location impact, World world) {
        int craterRadius = plugin.getConfig().getInt("abilities.nukelauncher.crater_radius", 100);
        int flashRange = plugin.getConfig().getInt("abilities.nukelauncher.flash_range", 200);
        int killRadius = plugin.getConfig().getInt("abilities.nukelauncher.kill_radius", 50);
        int damageRadius = plugin.getConfig().getInt("abilities.nukelauncher.damage_radius", 100);
        double damageOuter = plugin.getConfig().getDouble("abilities.nukelauncher.outer_damage", 10.0);

        // Blinding flash effect for nearby players
        try { flashNearbyPlayers(impact, flashRange); } catch (NoClassDefFoundError ignored) {}

        // Detonate after a brief flash delay
        new BukkitRunnable() {
            @Override
            public void run() {
                // Custom nuke explosion sound - players within 300 blocks
                playCustomSound(impact, "minecraft:custom.nuke_explosion", 10.0f, 1.0f);

                // Spherical crater - layer by layer from the top down
                carveSphereCrater(impact, world, craterRadius);

                // Expanding shockwave rings that go UP and OUT
                spawnShockwaveRings(impact, world);

                // Kill + damage entities
                damageEntities(shooter, impact, world, killRadius, damageRadius, damageOuter);

                Bukkit.broadcast(mm.deserialize("<dark_red><bold>\u2622 NUCLEAR IMPACT</bold></dark_red> <gray>at</gray> <yellow>"
                        + impact.getBlockX() + ", " + impact.getBlockZ()));

                // Clear the flash shortly after the explosion
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        try { clearFlashNearbyPlayers(impact, flashRange); } catch (NoClassDefFoundError ignored) {}
                    }
                }.runTaskLater(plugin, 2L);
            }
        }.runTaskLater(plugin, 20L); // Flash for 1 second before explosion
    }

    /**
     * getNearbyEntities returns a cube of half-size damageRadius, and the squared-distance tests
     * trim it to a sphere. With the defaults (kill 50, damage 100), a mob 70 blocks away takes
     * outerDamage, and one 110 blocks away at a cube corner is skipped. The shooter is not
     * excluded.
     */
    void damageEntities(Player shooter, Location impact, World world, int killRadius, int damageRadius, double outerDamage) {
        double killRadiusSq = (double) killRadius * killRadius;
        double damageRadiusSq = (double) damageRadius * damageRadius;

        for (Entity entity : world.getNearbyEntities(impact, damageRadius, damageRadius, damageRadius)) {
            if (!(entity instanceof LivingEntity living)) continue;

            double distSq = entity.getLocation().distanceSquared(impact);
            if (distSq <= killRadiusSq) {
                // Instant kill for mobs and players - set shooter as killer
                if (living instanceof Player victim) {
                    // The shooter is set as the killer before health drops to 0, so the resulting
                    // death is attributed to them.
                    victim.setKiller(shooter);
                }
                living.setHealth(0);
            } else if (distSq <= damageRadiusSq) {
                // Flat true damage in the outer ring
                applyTrueDamage(living, outerDamage, shooter, true);
            }
        }
    }

    /**
     * Carving is skipped entirely when the shared abilities.terrain_destruction flag is false.
     * Layers are listed from top to bottom and clamped to the world's height range, and a per-tick
     * task then carves layersPerTick of them per run. With radius 100 and no clamping, that is 201
     * layers, taking 14 ticks at 15 per tick.
     */
    void carveSphereCrater(Location impact, World world, int radius) {
        if (!plugin.getConfig().getBoolean("abilities.terrain_destruction", true)) return;

        int cx = impact.getBlockX();
        int cy = impact.getBlockY();
        int cz = impact.getBlockZ();
        int rSq = radius * radius;

        // Build list of all Y layers to process, ordered from top to bottom
        int minY = Math.max(world.getMinHeight(), cy - radius);
        int maxY = Math.min(world.getMaxHeight() - 1, cy + radius);

        List<Integer> layers = new ArrayList<>();
        for (int y = maxY; y >= minY; y--) layers.add(y);

        // Process a few layers per tick for visible top-to-bottom progression
        int layersPerTick = plugin.getConfig().getInt("abilities.nukelauncher.layers_per_tick", 15);
        new BukkitRunnable() {
            int nextLayer = 0;

            @Override
            public void run() {
                int end = Math.min(nextLayer + layersPerTick, layers.size());
                for (int i = nextLayer; i < end; i++) {
                    int y = layers.get(i);
                    int dy = y - cy;
                    // The squared radius of this layer's disc; for example, dy = 60 with r = 100
                    // gives 10000 − 3600 = 6400, a disc of radius 80.
                    int maxDxDzSq = rSq - (dy * dy);
                    if (maxDxDzSq < 0) continue;

                    // The scan covers a square of half-width ceil(sqrt), and the distance test
                    // below trims it to the disc.
                    int extent = (int) Math.ceil(Math.sqrt(maxDxDzSq));

                    for (int dx = -extent; dx <= extent; dx++) {
                        for (int dz = -extent; dz <= extent; dz++) {
                            if (dx * dx + dz * dz <= maxDxDzSq) {
                                Block block = world.getBlockAt(cx + dx, y, cz + dz);
                                Material type = block.getType();
                                if (type != Material.AIR && type != Material.VOID_AIR
                                        && type != Material.CAVE_AIR && type != Material.BEDROCK) {
                                    // Passing false skips physics updates for each removed block.
                                    // Air variants and bedrock are left in place.
                                    block.setType(Material.AIR, false);
                                }
                            }
                        }
                    }
                }
                nextLayer = end;
                if (nextLayer >= layers.size()) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L); // Every tick
    }

    /**
     * Starts 5 rings, 4 ticks apart (at ticks 0, 4, 8, 12 and 16). Each ring runs for 40 ticks:
     * its radius grows by 6 per tick, from 9 up to 243, and it rises 0.3 per tick, from 1.5 up to
     * 13.2 blocks.
     */
    void spawnShockwaveRings(Location impact, World world) {
        int rings = 5;
        int ticksBetween = 4;
        for (int i = 0; i < rings; i++) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Each ring expands up and out using particles only
                    new BukkitRunnable() {
                        int tick = 0;
                        double radius = 3;

                        @Override
                        public void run() {
                            if (tick >= 40) {
                                cancel();
                                return;
                            }

                            radius += 6;
                            double yOffset = 1.5 + tick * 0.3; // Rise upward
                            spawnRing(impact.clone().add(0, yOffset, 0), world, radius);

                            tick++;
                        }
                    }.runTaskTimer(plugin, 0L, 1L);
                }
            }.runTaskLater(plugin, i * ticksBetween);
        }
    }

    void spawnRing(Location center, World world, double radius) {
        // The point count grows with the radius, max(20, 2r), so a ring at radius 243 spawns 486
        // explosion particles in one tick.
        int points = Math.max(20, (int)(radius * 2));
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI / points * i;
            double x = center.getX() + radius * Math.cos(angle);
            double z = center.getZ() + radius * Math.sin(angle);
            Location loc = new Location(world, x, center.getY(), z);
            world.spawnParticle(Particle.EXPLOSION, loc, 1, 0, 0, 0, 0);
        }
    }

    /** Put carved pumpkins on nearby players for flash effect, removed after the flash duration. */
    private void flashNearbyPlayers(Location center, int range) {
        double rangeSq = (double) range * range;
        int duration = plugin.getConfig().getInt("abilities.nukelauncher.flash_duration", 30);

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.getWorld().equals(center.getWorld())) continue;
            if (p.getLocation().distanceSquared(center) > rangeSq) continue;

            // Send fake carved pumpkin via packets (only this player sees it)
            p.sendEquipmentChange(p, EquipmentSlot.HEAD, new ItemStack(Material.CARVED_PUMPKIN));

            // Remove fake pumpkin after flash duration, restoring real helmet
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Restore actual helmet from inventory slot
                    ItemStack realHelmet = p.getInventory().getHelmet();
                    // The helmet is read when the task runs, so an item equipped during the flash
                    // is the one that gets shown again.
                    p.sendEquipmentChange(p, EquipmentSlot.HEAD, realHelmet != null ? realHelmet : new ItemStack(Material.AIR));
                }
            }.runTaskLater(plugin, duration);
        }
    }

    void clearFlashNearbyPlayers(Location center, int range) {
        // No-op: restoration is handled per-player by the scheduled task in flashNearbyPlayers
    }

    /** Play a custom sound only for players within 300 blocks in the same world. */
    void playCustomSound(Location loc, String soundKey, float volume, float pitch) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // 90000 is 300 squared. Because the sound is given as a string key, keys supplied by a
            // resource pack can be played.
            if (p.getWorld().equals(loc.getWorld()) && p.getLocation().distanceSquared(loc) <= 90000.0) {
                p.playSound(loc, soundKey, volume, pitch);
            }
        }
    }
}
