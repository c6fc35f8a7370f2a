/*
 * Turns a netherite sword tagged with the id "echo" into a weapon whose two abilities fire from
 * the swap-hands key: a plain press starts Sonic Blast, a press while sneaking starts Echo Shriek.
 * Sonic Blast charges for 30 ticks, then flies the weapon's own model as an item display through
 * blocks, damaging the first qualifying living entity it meets or, after its fourth tick inside a
 * solid block, carving two craters. Echo Shriek debuffs nearby players and strips invisibility and
 * disguises in a wider area. Each ability checks and sets its cooldown before acting, then shows a
 * boss bar that empties over the cooldown, kept in a map keyed by player and ability.
 */
package com.telsavex.weapons;

import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.libraryaddict.disguise.DisguiseAPI;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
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
import org.bukkit.event.block.BlockBreakEvent;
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

public class EchoWeapon extends BaseWeapon {

    /**
     * One shared parser turns the tag-formatted action-bar strings below into components.
     */
    private static final MiniMessage mm = MiniMessage.miniMessage();
    /**
     * Keys look like "<uuid>:echo_sonic_blast", so each player holds at most one bar per ability;
     * fireSonicBlast removes entries here too, and a bar's timer stops once its key no longer maps
     * to that exact bar.
     */
    final Map<String, BossBar> cooldownBars = new HashMap<>();

    public EchoWeapon(TelsaVex plugin) {
        super(plugin);
    }

    @Override public String getWeaponId() { return "echo"; }
    @Override public String getWeaponName() { return "<dark_gray><bold>Echo</bold></dark_gray>"; }
    @Override public Material getBaseMaterial() { return Material.NETHERITE_SWORD; }
    @Override public int getCustomModelData() { return 13; }
    @Override protected String getTooltipStyleKey() { return "echo/echo"; }

    @Override
    public ItemStack createWeapon() {
        List<String> tooltip = Arrays.asList(
                "<dark_purple>Echo Blade",
                "",
                "<gold>Sonic Blast <yellow>(Offhand) <dark_gray>- <white>⏱40s",
                "<gray>After a short delay, throw your weapon in the",
                "<gray>direction you're looking. Destroys environment",
                "<gray>and damages players. Pierces through everything.",
                "",
                "<gold>Echo Shriek <yellow>(Offhand + Crouch) <dark_gray>- <white>⏱60s",
                "<gray>Players within <white>7 blocks</white> gain <white>Slowness II</white>",
                "<gray>and <white>Darkness</white> for 10s.",
                "<gray>Players within <white>12 blocks</white> lose invisibility",
                "<gray>and disguises."
        );
        // Each enchantment level is read from config under enchants.echo.<name>, with the default
        // shown used when the key is absent. The item is built fresh on every call, including when
        // fireSonicBlast needs a projectile model, and carries the weapon id as string data under
        // WEAPON_KEY.
        return new ItemBuilder(getBaseMaterial())
                .withDisplayName(nameWithTooltip())
                .withLore(withTooltip(tooltip))
                .withCustomModelData(getCustomModelData())
                .withTooltipStyle(resolveTooltipStyle())
                .withEnchant(Enchantment.SHARPNESS, plugin.getConfig().getInt("enchants.echo.sharpness", 5))
                .withEnchant(Enchantment.SWEEPING_EDGE, plugin.getConfig().getInt("enchants.echo.sweeping_edge", 3))
                .withEnchant(Enchantment.LOOTING, plugin.getConfig().getInt("enchants.echo.looting", 3))
                .withEnchant(Enchantment.UNBREAKING, plugin.getConfig().getInt("enchants.echo.unbreaking", 10))
                .withEnchant(Enchantment.MENDING, plugin.getConfig().getInt("enchants.echo.mending", 1))
                .withGlint(true)
                .withRarity(ItemRarity.EPIC)
                .withStringData(WEAPON_KEY, getWeaponId())
                .build();
    }

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent e) {
        Player p = e.getPlayer();
        if (skipDefaultActivation(p)) return;
        if (!isHoldingThisWeapon(p)) return;
        // Cancelled only after both checks pass, so the swap key keeps its normal behaviour
        // whenever either check returns early.
        e.setCancelled(true);
        // The sneak state at the moment of the press picks the ability.
        if (p.isSneaking()) useEchoShriek(p);
        else useSonicBlast(p);
    }

    // ─── SONIC BLAST ─────────────────────────────────────────────────────────────

    private void useSonicBlast(Player p) {
        String abilityKey = "echo_sonic_blast";
        if (plugin.getCooldownManager().isOnCooldown(p, abilityKey)) {
            String timeLeft = plugin.getCooldownManager().getRemainingCooldownFormatted(p, abilityKey);
            p.sendActionBar(mm.deserialize("<dark_purple>Sonic Blast on cooldown! <yellow>(" + timeLeft + " remaining)"));
            return;
        }
        // The 40-second cooldown (40000 ms) starts at charge time, so a second press during the
        // charge is refused; fireSonicBlast sets it back to 0 if the blast is aborted.
        plugin.getCooldownManager().setCooldown(p, abilityKey, 40000L);

        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_WARDEN_SONIC_CHARGE, 2.0f, 1.0f);
        p.sendActionBar(mm.deserialize("<dark_purple><bold>⚡ CHARGING...</bold>"));

        // 30 ticks is 1.5 seconds at the usual 20 ticks per second; the player can log off or
        // change items in that window, which is why the online check here and the holding check in
        // fireSonicBlast both run after the delay.
        new BukkitRunnable() {
            public void run() {
                if (!p.isOnline()) return;
                fireSonicBlast(p);
            }
        }.runTaskLater(plugin, 30L);

        // The bar starts together with the cooldown, not when the blast actually fires.
        startCooldownBar(p, 40, "Sonic Blast", BarColor.PURPLE, abilityKey);
    }

    void fireSonicBlast(Player p) {
        // Switching away from Echo during the charge refunds the cooldown and drops the boss bar,
        // so the player can retry at once.
        if (!isHoldingThisWeapon(p)) {
            plugin.getCooldownManager().setCooldown(p, "echo_sonic_blast", 0L);
            BossBar bar = cooldownBars.remove(p.getUniqueId() + ":echo_sonic_blast"); // its task stops with it
            if (bar != null) bar.removeAll();
            p.sendActionBar(mm.deserialize("<red>Must be holding Echo!"));
            return;
        }

        Location eye = p.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        World world = eye.getWorld();

        // Recoil pushes the player opposite the look direction with a velocity of length 1, since
        // dir was normalized.
        p.setVelocity(dir.clone().multiply(-1));
        p.swingMainHand();
        world.playSound(p.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 1.0f, 1.0f);
        p.sendActionBar(mm.deserialize("<dark_purple><bold>⚡ SONIC BLAST</bold>"));

        // Config values
        double speed = plugin.getConfig().getDouble("abilities.echo.sonic_blast.speed", 2.0);
        // Speed is blocks moved per tick; with the default 2.0 and the 30-tick limit the
        // projectile travels at most 60 blocks. Damage is reused for the direct hit and for both
        // craters.
        double damage = plugin.getConfig().getDouble("abilities.echo.sonic_blast.damage", 10.0);
        int maxTicks = 30;

        // Spawn the ItemDisplay as the sonic boom
        ItemDisplay sonicBoom = world.spawn(
                eye.clone().add(dir.clone().multiply(0.5)),
                ItemDisplay.class, d -> {
            // Brightness 15 for both block and sky light keeps the model fully lit regardless of
            // its surroundings.
            d.setItemStack(createWeapon());
            d.setBrightness(new org.bukkit.entity.Display.Brightness(15, 15));
            // The model is turned 90 degrees about the X axis and scaled 1.5 times; the tick loop
            // keeps adding spin to this left rotation.
            d.setTransformation(new Transformation(
                    new Vector3f(0, 0, 0),
                    new AxisAngle4f((float) Math.toRadians(90), 1, 0, 0),
                    new Vector3f(1.5f, 1.5f, 1.5f),
                    new AxisAngle4f(0, 0, 0, 1)
            ));
        });

        // Each run moves the display, draws the trail, then checks entities before blocks, so an
        // entity beside a wall is hit before that tick's block counts.
        new BukkitRunnable() {
            int ticks = 0;
            // Multi-hit wall breaking: count how many solid hits before a crater forms
            int hits = 0;
            boolean craterSpawned = false;
            // Computed once, so the path is a straight line in the direction faced when the blast
            // fired.
            final Vector step = dir.clone().multiply(speed);

            @Override
            public void run() {
                // Ends once the display has been removed elsewhere or after 30 moves.
                if (!sonicBoom.isValid() || ticks >= maxTicks) {
                    sonicBoom.remove();
                    cancel();
                    return;
                }

                // Smooth constant-speed via teleport duration + delay=0
                sonicBoom.setTeleportDuration(2);
                // A 2-tick teleport and interpolation with no delay let clients glide between the
                // 1-tick position updates instead of snapping.
                sonicBoom.setInterpolationDelay(0);
                sonicBoom.setInterpolationDuration(2);

                // Example: speed 2 looking along +X moves the display 2 blocks per tick from
                // wherever it currently is.
                Location loc = sonicBoom.getLocation().add(step);
                sonicBoom.teleport(loc);

                // Spinning effect
                Transformation t = sonicBoom.getTransformation();
                // 30 degrees per tick completes one turn every 12 ticks.
                t.getLeftRotation().rotateY((float) Math.toRadians(30));
                sonicBoom.setTransformation(t);

                // Trail
                world.spawnParticle(Particle.SOUL_FIRE_FLAME, loc, 8, 0, 0, 0, 0.2);
                world.spawnParticle(Particle.SONIC_BOOM, loc, 0, 0, 0, 0, 0);

                // Hit damage check; trusted players are skipped
                for (Entity e : world.getNearbyEntities(loc, 2, 2, 2)) {
                    // The search box reaches 2 blocks each way from the new position; the owner
                    // and players the trust manager reports for the owner are passed over, and a
                    // null trust manager skips that check entirely.
                    if (!(e instanceof LivingEntity le)) continue;
                    if (e.equals(p) || e instanceof ItemDisplay) continue;
                    if (e instanceof Player ep && plugin.getTrustManager() != null
                            && plugin.getTrustManager().isTrusted(p, ep)) continue;
                    // Only the first qualifying entity found takes damage; the flight ends here,
                    // so a blast that hits an entity never makes a crater.
                    applyTrueDamage(le, damage, p);
                    sonicBoom.remove();
                    cancel();
                    return;
                }

                // Check if solid block reached
                if (loc.getBlock().getType().isSolid()) {
                    // hits counts ticks whose end position lies in a solid block, not distinct
                    // blocks, and the projectile keeps flying through them; at speed 2 a solid
                    // mass must span about 7 blocks along the path for four consecutive positions
                    // to land inside it.
                    hits++;
                    world.spawnParticle(Particle.SONIC_BOOM, loc, 1, 0, 0, 0, 0);
                    world.playSound(loc, Sound.ENTITY_WARDEN_SONIC_CHARGE, 0.8f, 1.2f);

                    // Hit counts 1 to 3 only play effects; the fourth carves the craters and ends
                    // the projectile.
                    if (hits > 3) {
                        // Shattering crater
                        if (!craterSpawned) {
                            craterSpawned = true;
                            sonicCrater(loc, world, p, damage);
                            // Second crater slightly ahead (shattered look)
                            Location secondCraterLoc = loc.clone().add(step.clone().normalize().multiply(4));
                            // The second crater sits 4 blocks further along the flight direction
                            // and is carved 5 ticks after the first.
                            new BukkitRunnable(){
                                public void run(){ sonicCrater(secondCraterLoc, world, p, damage); }
                            }.runTaskLater(plugin, 5L);
                        }
                        sonicBoom.remove();
                        cancel();
                        return;
                    }
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Each call does its own floor search, digging and damage pass, so a target inside both
     * craters' boxes is damaged twice.
     */
    void sonicCrater(Location center, World world, Player echoOwner, double damage) {
        int radius = plugin.getConfig().getInt("abilities.echo.sonic_blast.crater_radius", 6);
        int depth = plugin.getConfig().getInt("abilities.echo.sonic_blast.crater_depth", 5);
        // One Random per call drives the rim noise, rim gaps, per-column depth and the delayed
        // shockwave offset.
        Random rng = new Random();

        int cx = center.getBlockX();
        int cz = center.getBlockZ();
        int floorY = center.getBlockY();
        // Scans the centre column from 20 above to 20 below for the first non-air block and takes
        // the block above it, the surface air, as floorY; if all 41 blocks are air, floorY stays
        // at the centre's own Y.
        for (int y = center.getBlockY() + 20; y >= center.getBlockY() - 20; y--) {
            if (!world.getBlockAt(cx, y, cz).getType().isAir()) { floorY = y + 1; break; }
        }
        Location floorLoc = new Location(world, center.getBlockX() + 0.5, floorY, center.getBlockZ() + 0.5);

        // Huge boom
        world.playSound(floorLoc, Sound.ENTITY_WARDEN_SONIC_BOOM, 2.0f, 0.5f);
        world.spawnParticle(Particle.EXPLOSION_EMITTER, floorLoc, 3, 1, 0.5, 1, 0);
        world.spawnParticle(Particle.SONIC_BOOM, floorLoc, 2, 2, 0.3, 2, 0);

        // Secondary delayed shockwave
        new BukkitRunnable(){
            public void run(){
                // (nextDouble() - 0.5) * 4 lies in [-2, 2), so the delayed blast lands up to 2
                // blocks off the floor point in x and z.
                Location delayed = floorLoc.clone().add(
                        (rng.nextDouble()-0.5)*4,0,(rng.nextDouble()-0.5)*4);
                world.playSound(delayed, Sound.ENTITY_GENERIC_EXPLODE, 2f, 0.6f);
                world.spawnParticle(Particle.EXPLOSION_EMITTER, delayed, 2, 2, 0.5, 2, 0);
                // The flame spread scales with radius, 2.4 blocks each way for radius 6, and stays
                // centred on the floor point rather than the offset.
                world.spawnParticle(Particle.SOUL_FIRE_FLAME, floorLoc, 30, radius*0.4, 0.3, radius*0.4, 0.08);
            }
        }.runTaskLater(plugin, 3L);

        // Block destruction (non-linear jagged crater)
        for (int dx = -radius; dx <= radius; dx++) {
            // Every column in a (2r+1)-square, 13 by 13 for radius 6, is tested against a noisy
            // circle.
            for (int dz = -radius; dz <= radius; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                // Noise of up to 1.5 either way makes the rim jagged: with radius 6, a column at
                // distance 5.5 is skipped whenever its noise exceeds +0.5.
                double distNoise = dist + (rng.nextDouble() - 0.5) * 3.0;
                if (distNoise > radius) continue;
                // Random gaps for shattered look
                if (dist > radius * 0.7 && rng.nextDouble() < 0.3) continue;

                int bx = cx + dx, bz = cz + dz;
                int bFloor = floorY;
                // Each column finds its own top non-air block between 10 above and 15 below
                // floorY; unlike floorY, bFloor is that block itself, so digging starts at the
                // surface. With nothing in range it falls back to floorY.
                for (int y = floorY + 10; y >= floorY - 15; y--) {
                    if (!world.getBlockAt(bx, y, bz).getType().isAir()) { bFloor = y; break; }
                }
                // Depth falls with the square of distance over radius+1, plus a random 0 or 1, and
                // never drops below 1. With depth 5 and radius 6, the centre gets 5 or 6 blocks;
                // at distance 3, factor is about 0.571, squared 0.327, times 5 gives 1.63, so 1 or
                // 2 blocks.
                double factor = 1.0 - (dist / (radius + 1));
                int thisDepth = Math.max(1, (int) (depth * factor * factor + rng.nextInt(2) - rng.nextInt(1)));

                // Skipped bedrock, air and structure blocks still use up this column's depth.
                for (int d = 0; d < thisDepth; d++) {
                    Block block = world.getBlockAt(bx, bFloor - d, bz);
                    if (block.getType() == Material.BEDROCK || block.getType().isAir()) continue;
                    if (block.getType() == Material.STRUCTURE_BLOCK) continue;
                    // A break event naming the owner is fired per block, and the block becomes air
                    // only if no listener cancelled it; setting the type to air drops no items.
                    BlockBreakEvent evt = new BlockBreakEvent(block, echoOwner);
                    Bukkit.getPluginManager().callEvent(evt);
                    if (!evt.isCancelled()) block.setType(Material.AIR);
                }
            }
        }

        // AOE damage
        for (Entity entity : world.getNearbyEntities(floorLoc, radius + 2, depth + 3, radius + 2)) {
            // The damage box reaches radius+2 sideways and depth+3 up and down from the floor
            // point, 8 each way with the defaults, and every target in it takes the full damage
            // with no falloff.
            if (entity.equals(echoOwner)) continue;
            if (!(entity instanceof LivingEntity le)) continue;
            if (le instanceof Display || le instanceof ArmorStand) continue;
            if (le instanceof Player ep && plugin.getTrustManager() != null
                    && plugin.getTrustManager().isTrusted(echoOwner, ep)) continue;
            applyTrueDamage(le, damage, echoOwner);
        }

        // Expanding smoke ring
        new BukkitRunnable(){
            // t is incremented inside the check, so the 15 rings drawn have radii 0.8 to 12
            // blocks, each 30 puffs 12 degrees apart, 0.5 above the original centre rather than
            // the floor point.
            int t=0;
            public void run(){
                if(t++>=15){cancel();return;}
                double rr=t*0.8;
                for(int a=0;a<360;a+=12){
                    double rad=Math.toRadians(a);
                    Location pl=center.clone().add(Math.cos(rad)*rr,0.5,Math.sin(rad)*rr);
                    world.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE,pl,1,0.3,0.2,0.3,0.01);
                }
            }
        }.runTaskTimer(plugin,0L,1L);
    }

    // ─── ECHO SHRIEK ─────────────────────────────────────────────────────────────

    private void useEchoShriek(Player p) {
        String abilityKey = "echo_shriek";
        if (plugin.getCooldownManager().isOnCooldown(p, abilityKey)) {
            String timeLeft = plugin.getCooldownManager().getRemainingCooldownFormatted(p, abilityKey);
            p.sendActionBar(mm.deserialize("<dark_purple>Echo Shriek on cooldown! <yellow>(" + timeLeft + " remaining)"));
            return;
        }
        // 60000 ms is 60 seconds, set before any effect runs; the boss bar below is started with
        // the same 60 separately.
        plugin.getCooldownManager().setCooldown(p, abilityKey, 60000L);

        // Ticks: the default 200 lasts 10 seconds at 20 ticks per second.
        int duration = plugin.getConfig().getInt("abilities.echo.shriek.effect_duration", 200);

        p.getWorld().playSound(p.getLocation(), Sound.BLOCK_SCULK_SHRIEKER_SHRIEK, 2.0f, 1.0f);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_WARDEN_AMBIENT, 0.8f, 0.5f);

        // Captured once, so the ring stays where the shriek was cast even if the caster moves.
        Location center = p.getLocation().add(0, 0.1, 0);
        World world = p.getWorld();

        // Expanding ring
        new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 15;
            @Override
            public void run() {
                if (ticks >= maxTicks) { cancel(); return; }
                // Over 15 ticks the ring grows from 0.5 to 11.7 blocks and from 30 to 86 points.
                double radius = 0.5 + ticks * 0.8;
                int particleCount = 30 + ticks * 4;
                for (int i = 0; i < particleCount; i++) {
                    double angle = 2 * Math.PI * i / particleCount;
                    double rx = Math.cos(angle) * radius;
                    double rz = Math.sin(angle) * radius;
                    Location pLoc = center.clone().add(rx, 0, rz);
                    world.spawnParticle(Particle.SOUL_FIRE_FLAME, pLoc, 2, 0.1, 0.05, 0.1, 0.01);
                    world.spawnParticle(Particle.SCULK_SOUL, pLoc, 1, 0.1, 0.05, 0.1, 0.005);
                }
                Location upLoc = center.clone().add(0, 0.4, 0);
                for (int i = 0; i < particleCount / 2; i++) {
                    double angle = 2 * Math.PI * i / (particleCount / 2);
                    double rx = Math.cos(angle) * radius * 0.8;
                    double rz = Math.sin(angle) * radius * 0.8;
                    world.spawnParticle(Particle.SCULK_SOUL, upLoc.clone().add(rx, 0, rz), 1, 0.1, 0.1, 0.1, 0.005);
                }
                // 5 + ticks pops scatter in a box as wide as the ring and up to 1.5 blocks high.
                for (int i = 0; i < 5 + ticks; i++) {
                    double rx = (Math.random() - 0.5) * radius * 2;
                    double ry = Math.random() * 1.5;
                    double rz = (Math.random() - 0.5) * radius * 2;
                    world.spawnParticle(Particle.SCULK_CHARGE_POP, center.clone().add(rx, ry, rz), 1, 0, 0, 0, 0);
                }
                // Plays at ticks 0, 5 and 10 with pitch 0.3, 0.55 and 0.8.
                if (ticks % 5 == 0)
                    world.playSound(center, Sound.BLOCK_SCULK_CATALYST_BLOOM, 0.5f, 0.3f + ticks * 0.05f);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Apply Slowness II, Darkness and Glowing to nearby players
        for (Player nearby : world.getNearbyPlayers(p.getLocation(), 7, 7, 7)) {
            // The three 7s are the x, y and z half-extents of the search area; the caster and
            // players the trust manager reports are skipped.
            if (nearby.equals(p)) continue;
            if (plugin.getTrustManager() != null && plugin.getTrustManager().isTrusted(p, nearby)) continue;
            // Amplifier 1 means level II; glowing uses 0. Both flags false mark the effects as not
            // ambient and without particles.
            nearby.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, duration, 1, false, false));
            nearby.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, duration, 1, false, false));
            nearby.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, duration, 0, false, false));
        }

        // Remove invisibility AND disguises from players within 12 blocks
        for (Player nearby : world.getNearbyPlayers(p.getLocation(), 12, 12, 12)) {
            // A separate, wider 12-block search, so players within 7 blocks receive both loops'
            // treatment.
            if (nearby.equals(p)) continue;
            if (plugin.getTrustManager() != null && plugin.getTrustManager().isTrusted(p, nearby)) continue;

            // Remove invisibility
            nearby.removePotionEffect(PotionEffectType.INVISIBILITY);

            // Remove any LibsDisguises disguise
            try {
                // Any exception from the disguise API is swallowed, so the loop still reaches the
                // remaining players.
                if (DisguiseAPI.isDisguised(nearby)) {
                    DisguiseAPI.undisguiseToAll(nearby);
                }
            } catch (Exception ignored) {}

            // Wand of Illusion disguise check
            WandOfIllusionWeapon wand = plugin.getWandOfIllusionWeapon();
            if (wand != null && wand.isDisguised(nearby)) {
            }
        }

        p.sendActionBar(mm.deserialize("<dark_purple><bold>☠ ECHO SHRIEK</bold>"));
        startCooldownBar(p, 60, "Echo Shriek", BarColor.PURPLE, abilityKey);
    }

    // ─── COOLDOWN BAR ────────────────────────────────────────────────────────────

    private void startCooldownBar(Player p, int durationSeconds, String abilityName,
                                   BarColor color, String abilityKey) {
        // If a bar already exists for this key it is hidden from its viewers; the put below
        // replaces the entry, which makes the old bar's task cancel on its next run.
        String bKey = p.getUniqueId() + ":" + abilityKey;
        if (cooldownBars.containsKey(bKey)) cooldownBars.get(bKey).removeAll();

        BossBar bar = Bukkit.createBossBar(ChatColor.DARK_PURPLE + abilityName,
                color, BarStyle.SOLID);
        // Only the casting player sees the bar.
        bar.addPlayer(p);
        cooldownBars.put(bKey, bar);

        // Runs every 2 ticks and removes 0.1 each run, so remaining counts down in seconds at 20
        // ticks per second: 40 seconds takes 400 runs.
        new BukkitRunnable() {
            double remaining = durationSeconds;
            @Override
            public void run() {
                if (cooldownBars.get(bKey) != bar) { cancel(); return; } // removed, or a newer bar took its place
                // At zero the bar hides, leaves the map and stops; whether the ability is ready
                // again is decided by the cooldown manager, not by this bar.
                if (remaining <= 0) { bar.removeAll(); cooldownBars.remove(bKey); cancel(); return; }
                // Progress starts at 1.0 and falls toward 0, e.g. 0.5 once 20 of 40 seconds
                // remain.
                bar.setProgress(remaining / durationSeconds);
                remaining -= 0.1;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }
}
