/*
 * Implements a netherite sword as a Bukkit listener with two effects: a melee hit that ignites the
 * victim and sweeps a short diagonal row of item-display models across it, and a swap-hands
 * ability that sends a 15-segment wall of displays forward. The swap handler checks a per-player
 * cooldown set, then useFlameWave spawns the wall and drives it with a one-tick repeating task.
 * That task moves each segment, damages living entities it passes and places a temporary lava cube
 * at each hit. Each cast adds the caster to the shared cooldown set, which a delayed task clears
 * after 240 ticks while startCooldownBar drains a boss bar over the same span. The display visuals
 * are clay-ball items carrying custom model data values 12 and 13.
 */
package com.telsavex.weapons;

import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Fire Slash Weapon - A breathtaking display of flame magic.
 * 
 * Features:
 * - On hit: Sets target on fire + diagonal slash display (CMD 12)
 * - Swap Hands: "Flame Wave" - Launches a wall of fire (15 fire block models, CMD 13)
 *   that travels forward covering a rectangular area.
 *   Damage: 8 true damage to each enemy hit.
 *   Trusted players are immune. 12s cooldown with boss bar.
 * - Impact: 2x2x2 lava cube, reverted to the original blocks after 1s.
 */
public class FireSlashWeapon extends BaseWeapon {
    
    /**
     * Static, so one instance serves every weapon object; it turns the MiniMessage-tagged strings
     * of the action bar messages into components.
     */
    static final MiniMessage mm = MiniMessage.miniMessage();
    
    /**
     * Model data put on the clay ball of each slash segment display.
     */
    private static final int CMD_FIRE_SLASH = 12;
    /**
     * Model data put on the clay ball of each wave segment display.
     */
    private static final int CMD_FIRE_BLOCK = 13;
    /**
     * Segment count of the wave. It also sets the sideways spacing, 10 / (15 - 1) ≈ 0.714 blocks,
     * and bounds the loops that move and hit-test the segments.
     */
    private static final int PROJECTILE_COUNT = 15;
    
    /** Cooldown tracking per player */
    private final Set<UUID> flameWaveCooldown = new HashSet<>();
    
    public FireSlashWeapon(TelsaVex plugin) {
        super(plugin);
    }
    
    @Override
    public String getWeaponId() {
        return "fire_slash";
    }
    
    @Override
    public String getWeaponName() {
        return "Fire Slash";
    }
    
    @Override
    public Material getBaseMaterial() {
        return Material.NETHERITE_SWORD;
    }
    
    @Override
    public int getCustomModelData() {
        return 0;
    }

    @Override
    protected String getTooltipStyleKey() {
        return "fire_slash/fire_slash";
    }
    
    @Override
    public ItemStack createWeapon() {
        // The lore figures (12s, 15 blocks, 8 damage) are plain text and must be edited together
        // with the matching values in useFlameWave and startCooldownBar.
        List<String> lore = Arrays.asList(
            "<gray>A blade wreathed in living flame.",
            "",
            "<gold>Fire Slash <gray>(Melee)",
            "<gray>Hit an enemy to ignite them and",
            "<gray>unleash a diagonal fire slash.",
            "",
            "<gold>Flame Wave <yellow>(Swap) <dark_gray>- <white>⏱12s",
            "<gray>Launch 15 fire blocks forward,",
            "<gray>dealing <red>8 true damage<gray> on impact.",
            "",
            "<red>Lava on Impact"
        );
        
        // Builds the sword with fixed enchantments and tags it under WEAPON_KEY with the string
        // fire_slash, the same value getWeaponId returns.
        return new ItemBuilder(Material.NETHERITE_SWORD)
            .withTooltipStyle(resolveTooltipStyle())
            .withDisplayName("<red><bold>Fire Slash</bold></red>")
            .withLore(lore)
            .withEnchant(Enchantment.SHARPNESS, 5)
            .withEnchant(Enchantment.UNBREAKING, 3)
            .withEnchant(Enchantment.MENDING, 1)
            .withGlint(true)
            .withRarity(ItemRarity.EPIC)
            .withStringData(WEAPON_KEY, "fire_slash")
            .build();
    }
    
    /**
     * MONITOR priority with ignoreCancelled makes this run after other handlers, and only when the
     * damage event was not cancelled, so blocked hits show no fire or slash.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Only direct melee counts: for projectile damage Bukkit reports the projectile as
        // damager, so this returns.
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!isHoldingThisWeapon(attacker)) return;
        if (!(event.getEntity() instanceof LivingEntity victim)) return;
        
        // Set target on fire
        victim.setFireTicks(100); // 5 seconds of fire
        
        // Visual effects
        Location loc = victim.getLocation().add(0, 1, 0);
        // Particles and sounds are centred one block above the victim's feet.
        loc.getWorld().spawnParticle(Particle.LAVA, loc, 12, 0.4, 0.4, 0.4, 0);
        loc.getWorld().spawnParticle(Particle.FLAME, loc, 20, 0.3, 0.3, 0.3, 0.08);
        loc.getWorld().spawnParticle(Particle.SMOKE, loc, 10, 0.2, 0.2, 0.2, 0.04);
        loc.getWorld().playSound(loc, Sound.BLOCK_FIRE_EXTINGUISH, 0.5f, 1.5f);
        loc.getWorld().playSound(loc, Sound.ENTITY_BLAZE_SHOOT, 0.6f, 1.2f);
        
        // Spawn fire slash display (diagonal sword slash)
        spawnFireSlashOnHit(attacker, victim.getLocation());
    }
    
    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        // When skipDefaultActivation is true this returns before cancelling, so this handler
        // leaves the swap alone.
        if (skipDefaultActivation(player)) return;
        if (!isHoldingThisWeapon(player)) return;
        // Cancelled before the cooldown check, so pressing swap while holding the weapon never
        // moves items between hands, even during cooldown.
        event.setCancelled(true);
        
        if (flameWaveCooldown.contains(player.getUniqueId())) {
            player.sendActionBar(mm.deserialize("<red>Flame Wave on cooldown!"));
            return;
        }
        
        useFlameWave(player);
    }
    
    /**
     * Spawns a diagonal fire slash display on hit.
     * Creates a wall-like slash oriented diagonally across the struck entity.
     */
    private void spawnFireSlashOnHit(Player attacker, Location location) {
        // Get attacker's facing direction for diagonal orientation
        Vector direction = attacker.getLocation().getDirection().clone();
        // Dropping the vertical part keeps the slash upright however far the attacker looks up or
        // down.
        direction.setY(0);
        direction.normalize();
        
        // Perpendicular vector for the slash wall width
        Vector perpendicular = new Vector(-direction.getZ(), 0, direction.getX()).normalize();
        
        // Create a vertical wall of fire models to simulate a slash
        int wallSegments = 7;
        for (int i = 0; i < wallSegments; i++) {
            double offset = ((double) i / (wallSegments - 1)) - 0.5; // -0.5 to +0.5
            
            // Worked trace for seven segments: offset runs -0.5, -0.333 … 0.5, giving sideways
            // shifts of -1.75 to +1.75 blocks and heights of 1.5 down to -0.5 above the victim's
            // feet. Segment i appears i ticks after the hit and is removed 8 ticks after it
            // appears.
            Location modelLoc = location.clone().add(perpendicular.clone().multiply(offset * 3.5));
            // Diagonal: high on one side, low on other (like a sword slash)
            modelLoc.add(0, 1.5 - (offset + 0.5) * 2.0, 0);
            
            // Staggered spawn for a sweeping effect
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // attacker.getWorld() is read when the delayed task runs, not at hit time.
                ItemDisplay display = spawnFireSlashDisplay(attacker.getWorld(), modelLoc);
                // Quick dissolve
                Bukkit.getScheduler().runTaskLater(plugin, display::remove, 8L);
            }, i);
        }
        
        // Extra flame particles along the slash
        for (int i = 0; i < wallSegments * 3; i++) {
            // Traces the same diagonal line as the models, sampled at 21 points, all spawned at
            // once instead of staggered.
            double offset = ((double) i / (wallSegments * 3 - 1)) - 0.5;
            Location particleLoc = location.clone().add(perpendicular.clone().multiply(offset * 3.5));
            particleLoc.add(0, 1.5 - (offset + 0.5) * 2.0, 0);
            particleLoc.getWorld().spawnParticle(Particle.FLAME, particleLoc, 2, 0.05, 0.05, 0.05, 0.02);
            particleLoc.getWorld().spawnParticle(Particle.LAVA, particleLoc, 1, 0.05, 0.05, 0.05, 0);
        }
    }
    
    /**
     * Spawns a fire slash display using CMD 12.
     */
    private ItemDisplay spawnFireSlashDisplay(World world, Location location) {
        // The clay ball only carries model data value 12; its look comes from the resource-pack
        // model chosen by that value.
        ItemStack fireItem = new ItemStack(Material.CLAY_BALL);
        ItemMeta meta = fireItem.getItemMeta();
        // getItemMeta can return null; the display then shows the plain item.
        if (meta != null) {
            meta.setCustomModelData(CMD_FIRE_SLASH);
            fireItem.setItemMeta(meta);
        }
        
        // Configuration runs in the spawn consumer before the entity joins the world, so it is
        // never seen unconfigured.
        return world.spawn(location, ItemDisplay.class, display -> {
            display.setItemStack(fireItem);
            display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            // A translation of minus half the scale on each axis (-0.75 for 1.5, -0.1 for 0.2)
            // centres the flat 1.5 × 1.5 × 0.2 model on the location.
            display.setTransformation(new Transformation(
                new Vector3f(-0.75f, -0.75f, -0.1f),
                new Quaternionf(),
                new Vector3f(1.5f, 1.5f, 0.2f),
                new Quaternionf()
            ));
            // Full block and sky light keeps the model bright in dark places.
            display.setBrightness(new Display.Brightness(15, 15));
        });
    }
    
    private void useFlameWave(Player caster) {
        UUID uuid = caster.getUniqueId();
        // The cooldown begins at the moment of casting, before any effect is shown.
        flameWaveCooldown.add(uuid);
        
        Location casterLoc = caster.getEyeLocation();
        Vector horizontalDir = casterLoc.getDirection().clone().setY(0);
        // Looking almost straight up or down leaves a near-zero horizontal vector, so the code
        // falls back to +X instead of normalizing it.
        Vector forward = horizontalDir.lengthSquared() < 0.001 ? new Vector(1, 0, 0) : horizontalDir;
        forward.normalize();
        
        // The horizontal direction at right angles to forward; segments are spread along it.
        Vector right = new Vector(-forward.getZ(), 0, forward.getX()).normalize();
        
        // Sound effects
        World world = caster.getWorld();
        world.playSound(casterLoc, Sound.ENTITY_BLAZE_SHOOT, 1.0f, 0.7f);
        world.playSound(casterLoc, Sound.BLOCK_FIRE_AMBIENT, 1.0f, 0.5f);
        world.playSound(casterLoc, Sound.ITEM_FIRECHARGE_USE, 0.9f, 0.8f);
        
        caster.sendActionBar(mm.deserialize("<red><bold>FLAME WAVE!</bold>"));
        
        // Starting position (in front of player)
        Location startLoc = caster.getLocation().add(forward.clone().multiply(1.0)).add(0, 0.8, 0);
        
        // Create 15 ItemDisplay wave models spread across a 10-block wide wall (0.71 blocks apart)
        List<ItemDisplay> waveDisplays = new ArrayList<>();
        double totalWidth = 10.0;
        // Offsets run -5.0, -4.286 … +5.0, so segment 7 sits on the centre line and the wall spans
        // 10 blocks.
        double spacing = totalWidth / (PROJECTILE_COUNT - 1);
        double[] xOffsets = new double[PROJECTILE_COUNT];
        
        for (int i = 0; i < PROJECTILE_COUNT; i++) {
            xOffsets[i] = -(totalWidth / 2.0) + (i * spacing);
        }
        
        // Spawn wave displays
        for (int i = 0; i < PROJECTILE_COUNT; i++) {
            Location pLoc = startLoc.clone().add(right.clone().multiply(xOffsets[i]));
            ItemDisplay display = spawnFireBlockDisplay(world, pLoc);
            waveDisplays.add(display);
        }
        
        // Track hit entities to avoid double damage
        Set<UUID> hitEntities = new HashSet<>();
        
        // Animate the wave moving forward
        new BukkitRunnable() {
            // Counts timer runs; on run 0 the segments sit at their start positions.
            int ticks = 0;
            final double speed = 1.5; // blocks per tick
            
            @Override
            public void run() {
                // When the caster leaves, the displays are removed and the task stops, so no
                // segments stay in the world.
                if (!caster.isOnline()) {
                    for (ItemDisplay wd : waveDisplays) {
                        if (wd.isValid()) wd.remove();
                    }
                    cancel();
                    return;
                }
                
                // Distance is computed from startLoc each run, not accumulated. At 1.5 blocks per
                // tick the last move is on tick 66 (99 blocks) and tick 67 (100.5) ends the wave,
                // about 3.35 seconds after the cast.
                double traveled = ticks * speed;
                if (traveled > 100.0) { // max travel distance
                    // Clean up
                    for (ItemDisplay wd : waveDisplays) {
                        if (wd.isValid()) wd.remove();
                    }
                    cancel();
                    return;
                }
                
                // Move all wave displays forward
                for (int i = 0; i < PROJECTILE_COUNT; i++) {
                    Location pLoc = startLoc.clone()
                        .add(forward.clone().multiply(traveled))
                        .add(right.clone().multiply(xOffsets[i]));
                    
                    ItemDisplay display = waveDisplays.get(i);
                    // A display that is no longer valid is not moved, but particles and hit checks
                    // for its segment still run.
                    if (display.isValid()) {
                        display.teleport(pLoc);
                    }
                    
                    // Fire particles along the wave
                    world.spawnParticle(Particle.FLAME, pLoc, 2, 0.15, 0.15, 0.15, 0.03);
                    // Soul-fire particles are added only on even ticks.
                    if (ticks % 2 == 0) {
                        world.spawnParticle(Particle.SOUL_FIRE_FLAME, pLoc, 1, 0.1, 0.1, 0.1, 0.01);
                    }
                    
                    // Check for entity collisions (2x3x2 box around each segment)
                    if (ticks > 0) {
                        // Hits are not tested on tick 0, while the wall is still at its start.
                        // Half-sizes 1.0, 1.5, 1.0 give an axis-aligned box 2 blocks wide in x and
                        // z. That is more than the 1.5-block step, so boxes on successive ticks
                        // overlap and leave no gaps; neighbouring segments' boxes also overlap
                        // sideways.
                        for (Entity entity : pLoc.getWorld().getNearbyEntities(pLoc, 1.0, 1.5, 1.0)) {
                            if (!(entity instanceof LivingEntity target)) continue;
                            // The caster and armor stands are never hit.
                            if (entity.equals(caster) || entity instanceof ArmorStand) continue;
                            // Overlapping boxes and later ticks can find the same entity again;
                            // this set limits damage to once per entity per cast.
                            if (hitEntities.contains(entity.getUniqueId())) continue;
                            
                            // Trust system check
                            if (target instanceof Player targetPlayer) {
                                // Players for whom isTrusted(caster, target) is true are skipped,
                                // as are players the immunity manager says cannot be affected.
                                if (plugin.getTrustManager().isTrusted(caster, targetPlayer)) continue;
                            }
                            
                            // Ability Immunity check
                            if (target instanceof Player targetPlayer && !plugin.getAbilityImmunityManager().canBeAffected(targetPlayer)) continue;
                            
                            // Recorded before damage is dealt, so later checks in this cast skip
                            // the entity. The lava cube below is placed at the segment's position,
                            // not the target's, once for each newly hit entity.
                            hitEntities.add(entity.getUniqueId());
                            
                            // Deal true damage (8 true damage)
                            applyTrueDamage(target, 8.0, caster);
                            
                            // Set on fire
                            target.setFireTicks(100); // 5 seconds
                            
                            // Feedback
                            if (target instanceof Player targetPlayer) {
                                // Only player targets get a message; other living entities just
                                // take the damage and fire.
                                targetPlayer.sendActionBar(mm.deserialize("<red><bold>FLAME WAVE!</bold> -8 damage!"));
                            }
                            
                            // Spawn lava on impact
                            spawnLavaOnImpact(pLoc);
                        }
                    }
                }
                
                // Incremented last, so each run's distance uses the count from before that run.
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
        
        // Cooldown boss bar (12 seconds = 240 ticks)
        startCooldownBar(caster);
        
        // Cooldown expiry
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Clears the cooldown 240 ticks after the cast, separately from the boss bar and
            // whether or not the player is still online.
            flameWaveCooldown.remove(uuid);
        }, 240L);
    }
    
    /**
     * Spawns an ItemDisplay with CMD 13 (fire block model).
     */
    private ItemDisplay spawnFireBlockDisplay(World world, Location location) {
        // Same item setup as the slash display, with model data value 13.
        ItemStack fireItem = new ItemStack(Material.CLAY_BALL);
        ItemMeta meta = fireItem.getItemMeta();
        if (meta != null) {
            meta.setCustomModelData(CMD_FIRE_BLOCK);
            fireItem.setItemMeta(meta);
        }
        
        return world.spawn(location, ItemDisplay.class, display -> {
            display.setItemStack(fireItem);
            // NONE draws the item model without a display-context transform.
            display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            // Translation (-0.5, 0, -0.5) centres the 1 × 1 × 1 model horizontally on the
            // location, with its base at the location's height.
            display.setTransformation(new Transformation(
                new Vector3f(-0.5f, 0.0f, -0.5f),
                new Quaternionf(),
                new Vector3f(1.0f, 1.0f, 1.0f),
                new Quaternionf()
            ));
            display.setBrightness(new Display.Brightness(15, 15));
            display.setGravity(false);
        });
    }
    
    /**
     * Creates a 2x2x2 lava cube at the impact location, reverted after 1 second.
     */
    void spawnLavaOnImpact(Location location) {
        World world = location.getWorld();
        // Without a world there are no blocks to change, so the method does nothing.
        if (world == null) return;
        
        world.playSound(location, Sound.BLOCK_LAVA_AMBIENT, 1.0f, 0.8f);
        world.playSound(location, Sound.BLOCK_FIRE_EXTINGUISH, 0.7f, 0.6f);
        
        // Store original block data for restoration
        List<Location> affectedBlocks = new ArrayList<>();
        BlockData lavaData = Material.LAVA.createBlockData();
        // One slot per cube cell. Only the first affectedBlocks.size() slots are filled, in the
        // same order as affectedBlocks, which the revert depends on.
        BlockData[] originalData = new BlockData[8];
        
        int index = 0;
        for (int x = 0; x <= 1; x++) {
            for (int y = 0; y <= 1; y++) {
                for (int z = 0; z <= 1; z++) {
                    // Offsets of ±0.5 pick the two blocks nearest the point on each axis; for
                    // example x = 10.2 gives 9.7 and 10.7, blocks 9 and 10.
                    Location blockLoc = location.clone().add(x - 0.5, y - 0.5, z - 0.5);
                    if (blockLoc.getBlock().getType() == Material.LAVA) continue; // an earlier cube's lava: its own revert restores it
                    if (blockLoc.getBlock().getState() instanceof TileState) continue; // blocks holding contents are left as they are
                    affectedBlocks.add(blockLoc);
                    // The data is cloned before lava replaces it, so the snapshot keeps the
                    // original state.
                    originalData[index] = blockLoc.getBlock().getBlockData().clone();
                    index++;
                }
            }
        }
        
        // Place lava
        for (Location blockLoc : affectedBlocks) {
            // Passing false skips physics updates, so the lava does not flow and neighbouring
            // blocks are not updated.
            blockLoc.getBlock().setBlockData(lavaData, false);
        }
        
        // Revert after 1 second (20 ticks)
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (int i = 0; i < affectedBlocks.size(); i++) {
                // Restores each saved state with physics off, overwriting whatever is in that
                // block 20 ticks later.
                affectedBlocks.get(i).getBlock().setBlockData(originalData[i], false);
            }
        }, 20L);
    }
    
    /**
     * Displays a boss bar cooldown for the Flame Wave.
     */
    private void startCooldownBar(Player player) {
        // Each cast creates its own bar, shown only to the caster.
        BossBar bar = Bukkit.createBossBar(
            "🔥 Flame Wave", BarColor.RED, BarStyle.SOLID);
        bar.setProgress(1.0);
        bar.addPlayer(player);
        
        int totalCooldownTicks = 240; // 12 seconds
        new BukkitRunnable() {
            int elapsed = 0;
            @Override
            public void run() {
                // The first run already adds 2, so progress goes 238/240, 236/240 and so on,
                // reaching 0 on the 120th run (elapsed 240), when the bar is removed.
                elapsed += 2;
                double progress = 1.0 - ((double) elapsed / totalCooldownTicks);
                // When the player goes offline the bar is removed early; the cooldown itself is
                // still cleared by the separate 240-tick task.
                if (progress <= 0 || !player.isOnline()) {
                    bar.removeAll();
                    cancel();
                    return;
                }
                bar.setProgress(progress);
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }
}
