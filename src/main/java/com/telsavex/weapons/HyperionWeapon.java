/*
 * Implements a sword whose swap-hands key triggers two abilities and whose melee hits add effects.
 * onSwapHands sends a sneaking swap to useScorchingBlade, which only primes the player, and a
 * plain swap to useHolyLance, which draws a charge circle at the looked-at block and then damages,
 * ignites and applies Hallowed Flames in a box before createHolyStrike draws a pillar. onDamage
 * consumes the primed state on the next direct hit, starts its cooldown and calls
 * unleashScorchingBlade. Hallowed Flames stacks, attackers and boss bars live in per-entity maps
 * shared with one repeating task per entity, and onQuit clears each player's entries.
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
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class HyperionWeapon extends BaseWeapon {

    /**
     * One shared MiniMessage parser turns the tag strings used in action bars and chat messages
     * into components.
     */
    static final MiniMessage mm = MiniMessage.miniMessage();

    /**
     * Each getter reads the plugin config at call time with a fallback default, so a changed
     * config applies on the next use; cooldowns are in seconds and are turned into milliseconds
     * where they are set.
     */
    private int getHolyLanceCooldown() {
        return plugin.getConfig().getInt("abilities.hyperion.holy_lance_cooldown", 60);
    }

    double getHolyLanceDamage() {
        return plugin.getConfig().getDouble("abilities.hyperion.holy_lance_damage", 4.0);
    }

    double getHolyLanceRadius() {
        return plugin.getConfig().getDouble("abilities.hyperion.holy_lance_radius", 6.0);
    }

    /**
     * Charge length in ticks; it both ends the circle animation and delays the strike, so the
     * default 20 is one second.
     */
    int getHolyLanceChargeTicks() {
        return plugin.getConfig().getInt("abilities.hyperion.holy_lance_charge_ticks", 20);
    }

    /**
     * Burn length given by both abilities; the default 100 ticks is five seconds of fire.
     */
    int getHolyLanceFireTicks() {
        return plugin.getConfig().getInt("abilities.hyperion.holy_lance_fire_ticks", 100);
    }

    private int getScorchingCooldown() {
        return plugin.getConfig().getInt("abilities.hyperion.scorching_cooldown", 30);
    }

    private double getScorchingBladeDamage() {
        return plugin.getConfig().getDouble("abilities.hyperion.scorching_blade_damage", 2.0);
    }

    private double getScorchingRadius() {
        return plugin.getConfig().getDouble("abilities.hyperion.scorching_radius", 5.0);
    }

    private double getScorchingHitbox() {
        return plugin.getConfig().getDouble("abilities.hyperion.scorching_hitbox", 1.5);
    }

    private double getVampireBonus() {
        return plugin.getConfig().getDouble("abilities.hyperion.vampire_bonus", 3.0);
    }

    /**
     * Damage dealt per Hallowed Flames stack, once every 20 ticks while stacks remain.
     */
    double getHallowedFlamesDamage() {
        return plugin.getConfig().getDouble("abilities.hyperion.hallowed_flames_damage", 2.0);
    }

    // Cooldown bars
    final Map<String, BossBar> cooldownBars = new HashMap<>();

    // Scorching blade primed state
    private final Set<UUID> scorchingPrimed = new HashSet<>();

    // Hallowed flames tracking
    final Map<UUID, Integer> hallowedFlamesTicks = new HashMap<>();
    /**
     * Hallowed Flames state keyed by entity UUID: hallowedFlamesTicks holds remaining stacks in
     * seconds, these bars exist only for players, and the attacker map keeps the most recent
     * attacker.
     */
    final Map<UUID, BossBar> hallowedFlamesBars = new HashMap<>();
    final Map<UUID, Player> hallowedFlamesAttacker = new HashMap<>();

    public HyperionWeapon(TelsaVex plugin) {
        super(plugin);
    }

    @Override public String getWeaponId() { return "hyperion"; }
    @Override public String getWeaponName() {
        return "<gradient:#FFD700:#FFA500:#FFD700>Hyperion</gradient>";
    }
    @Override public Material getBaseMaterial() { return Material.NETHERITE_SWORD; }
    @Override public int getCustomModelData() { return 6; }

    @Override protected String getTooltipStyleKey() { return "hyperion/hyperion"; }

    @Override
    public ItemStack createWeapon() {
        // These cooldowns are read only for the tooltip text, so an item keeps the numbers that
        // were configured when it was built.
        int scorchingCd = plugin.getConfig().getInt("abilities.hyperion.scorching_cooldown", 30);
        int holyLanceCd = plugin.getConfig().getInt("abilities.hyperion.holy_lance_cooldown", 60);

        List<String> tooltip = Arrays.asList(
                "<gray>You are immune to fire when holding Hyperion.",
                "<gray>Your abilities inflict Hallowed Flames on non-humans.",
                "<italic><dark_gray>Do not go gentle into that good night.",
                "<italic><dark_gray>Rage, rage against the dying of the Light.",
                "",
                "<gold>SCORCHING BLADE <yellow>[Offhand + Crouch] <dark_gray>- <white>\u23F1" + scorchingCd + "s",
                "<gray>Power your next swing with a holy fire,",
                "<gray>launching a blade of flames towards your enemy.",
                "",
                "<gold>HOLY LANCE <yellow>[Offhand] <dark_gray>- <white>\u23F1" + holyLanceCd + "s",
                "<gray>Summon a powerful beam of light where you look,",
                "<gray>dealing a large amount of damage."
        );

        // Enchant levels come from config with defaults, and the weapon id is stored under
        // WEAPON_KEY as string data on the item.
        return new ItemBuilder(getBaseMaterial())
                .withDisplayName(nameWithTooltip())
                .withLore(withTooltip(tooltip))
                .withCustomModelData(getCustomModelData())
                .withTooltipStyle(resolveTooltipStyle())
                .withEnchant(Enchantment.SHARPNESS, plugin.getConfig().getInt("enchants.hyperion.sharpness", 5))
                .withEnchant(Enchantment.LOOTING, plugin.getConfig().getInt("enchants.hyperion.looting", 5))
                .withEnchant(Enchantment.SWEEPING_EDGE, plugin.getConfig().getInt("enchants.hyperion.sweeping_edge", 3))
                .withEnchant(Enchantment.UNBREAKING, plugin.getConfig().getInt("enchants.hyperion.unbreaking", 10))
                .withEnchant(Enchantment.MENDING, plugin.getConfig().getInt("enchants.hyperion.mending", 1))
                .withUnbreakable(true)
                .withRarity(ItemRarity.UNCOMMON)
                .withStringData(WEAPON_KEY, getWeaponId())
                .build();
    }

    // ---- Swap Hands Triggers ----

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        // Returns early when skipDefaultActivation(player) is true, before any hand check or
        // cancellation.
        if (skipDefaultActivation(player)) return;
        ItemStack mainHand = player.getInventory().getItemInMainHand();

        if (mainHand == null || !isThisWeapon(mainHand)) return;
        // Cancelling the event keeps the sword in the main hand, so the key fires an ability
        // instead of swapping items.
        event.setCancelled(true);

        // Sneaking selects Scorching Blade; otherwise Holy Lance.
        if (player.isSneaking()) {
            useScorchingBlade(player);
        } else {
            useHolyLance(player);
        }
    }

    // ---- Holy Lance (Swap Hands) ----

    private void useHolyLance(Player player) {
        // On cooldown the player only gets an action bar with the formatted remaining time and
        // nothing else happens.
        if (plugin.getCooldownManager().isOnCooldown(player, "hyperion_holylance")) {
            String remaining = plugin.getCooldownManager().getRemainingCooldownFormatted(player, "hyperion_holylance");
            player.sendActionBar(mm.deserialize("<red>Holy Lance on cooldown! <yellow>(" +
                    remaining + " remaining)"));
            return;
        }

        // Looks up to 100 blocks along the line of sight; with no block hit the ability fails
        // before the cooldown is set, so a miss costs nothing.
        Block targetBlock = player.getTargetBlockExact(100);
        if (targetBlock == null) {
            player.sendActionBar(mm.deserialize("<red>No target in range!"));
            return;
        }

        // Seconds times 1000L gives milliseconds as a long; the default 60 becomes 60000.
        plugin.getCooldownManager().setCooldown(player, "hyperion_holylance", getHolyLanceCooldown() * 1000L);
        startCooldownBar(player, "Holy Lance", getHolyLanceCooldown(), BarColor.YELLOW);

        player.sendMessage(mm.deserialize("<gold>[Hyperion] <yellow>Holy Lance!"));
        // The aim point is the top center of the targeted block, so the circle and pillar sit on
        // its surface.
        Location targetLoc = targetBlock.getLocation().add(0.5, 1.0, 0.5);
        World world = targetLoc.getWorld();

        // === CHARGE-UP: White circle at the target block ===
        world.playSound(targetLoc, Sound.BLOCK_BEACON_POWER_SELECT, 1.5f, 1.8f);
        world.playSound(targetLoc, Sound.BLOCK_BEACON_DEACTIVATE, 2.0f, 1.5f);

        // Redraws the circle every tick; it rereads the charge length each run and cancels once
        // ticks reaches it, so the default 20 draws it 20 times.
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= getHolyLanceChargeTicks()) { cancel(); return; }

                // White DUST circle at target block level
                spawnWhiteCircle(targetLoc, 3.0, 60);
                // END_ROD embedded in the circle for extra glow
                spawnCircle(targetLoc, 3.0, 30, Particle.END_ROD);

                ticks++;
            }
        }.runTaskTimer(plugin, 0, 1);

        // === DELAYED DAMAGE + HOLY STRIKE ===
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs once after the charge; the entity scan uses half-extents equal to the
                // radius, so it covers a cube of side twice the radius around the aim point, 12
                // blocks with the default 6, not a sphere.
                double radius = getHolyLanceRadius();
                for (Entity entity : world.getNearbyEntities(targetLoc, radius, radius, radius)) {
                    // The caster is never hit; trusted players and players for whom canBeTargeted
                    // is false are skipped.
                    if (entity instanceof LivingEntity living && !entity.equals(player)) {
                        if (living instanceof Player targetPlayer &&
                                plugin.getTrustManager().isTrusted(player, targetPlayer)) continue;
                        if (living instanceof Player targetPlayer &&
                                !plugin.getAbilityImmunityManager().canBeTargeted(targetPlayer)) continue;
                        // Each hit entity is set on fire, is passed to applyTrueDamage with the
                        // caster credited, and gets one Hallowed Flames stack.
                        living.setFireTicks(getHolyLanceFireTicks());
                        applyTrueDamage(living, getHolyLanceDamage(), player, true);
                        applyHallowedFlames(living, player, 1);
                    }
                }
                // The visual strike spawns after the damage loop whether or not anything was hit.
                createHolyStrike(world, targetLoc);
            }
        }.runTaskLater(plugin, getHolyLanceChargeTicks());
    }

    /**
     * Creates the strike at the target: layered blast sounds, ground debris
     * and a spinning white pillar that shrinks away.
     */
    void createHolyStrike(World world, Location loc) {
        // === SOUNDS: layered powerful blast ===
        world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 1.8f);
        world.playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 1.0f, 2.0f);  // crack
        world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.8f);        // extra low boom for power

        // === DEBRIS PARTICLES: dirt/stone chunks erupting from ground ===
        spawnDebrisParticles(world, loc);

        // 20-block tall vertical pillar with constant spin
        float pillarWidth = 1.0f;
        float pillarHeight = 20.0f;
        float pillarDepth = 1.0f;
        int pillarDuration = 30; // ticks alive
        int fadeTicks = 20;      // ticks to fade

        // Scaled to 1 by 20 by 1 and translated by half its width and depth so the column is
        // centered on loc; full brightness keeps it lit in darkness, and non-persistent keeps it
        // from being saved with the chunk.
        BlockDisplay pillar = world.spawn(loc, BlockDisplay.class, bd -> {
            bd.setBlock(Material.WHITE_CONCRETE.createBlockData());
            bd.setTransformation(new Transformation(
                    new Vector3f(-pillarWidth / 2f, 0f, -pillarDepth / 2f),
                    new AxisAngle4f(0, 0, 1, 0),
                    new Vector3f(pillarWidth, pillarHeight, pillarDepth),
                    new AxisAngle4f(0, 0, 1, 0)
            ));
            bd.setBrightness(new Display.Brightness(15, 15));
            bd.setPersistent(false);
        });

        // Animate: constant spin, then shrink and despawn
        new BukkitRunnable() {
            int ticks = 0;
            float rotation = 0f;
            @Override
            public void run() {
                // Stops if the display was removed or unloaded by other means.
                if (!pillar.isValid()) { cancel(); return; }
                ticks++;

                // Constant spin (always rotating around Y axis)
                rotation += 0.3926991f; // ~22.5 degrees per tick
                float currentPillarWidth = pillarWidth;
                float currentPillarHeight = pillarHeight;
                float currentPillarDepth = pillarDepth;

                // For the first 30 ticks the pillar keeps full size; then fadeProgress rises by
                // 1/20 per tick, so at tick 40 it is 0.5 and the pillar is 0.5 by 10 by 0.5, and
                // at tick 50 it reaches 1.0 and the display is removed.
                if (ticks > pillarDuration) {
                    // Fade out: scale down
                    float fadeProgress = (float)(ticks - pillarDuration) / fadeTicks;
                    currentPillarWidth = pillarWidth * (1.0f - fadeProgress);
                    currentPillarDepth = pillarDepth * (1.0f - fadeProgress);
                    currentPillarHeight = pillarHeight * (1.0f - fadeProgress);
                    if (fadeProgress >= 1.0f) {
                        // Despawn the pillar
                        pillar.remove();
                        cancel();
                        return;
                    }
                }

                // Update the transformation every tick
                pillar.setTransformation(new Transformation(
                        new Vector3f(-pillarWidth / 2f, 0f, -pillarDepth / 2f),
                        new AxisAngle4f(0, 0, 1, 0),
                        new Vector3f(currentPillarWidth, currentPillarHeight, currentPillarDepth),
                        new AxisAngle4f(rotation, 0, 1, 0)
                ));
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /** Eruption of ground debris blocks (dirt, stone, gravel, cobblestone) as particle chunks. */
    private void spawnDebrisParticles(World world, Location loc) {
        // Mix of ground materials flying up
        Material[] debris = { Material.DIRT, Material.STONE, Material.GRAVEL, Material.COARSE_DIRT, Material.COBBLESTONE };
        // Five bursts of 12 block-crack particles, one per material because the loop count equals
        // the array length, spread 1.5 blocks sideways and 0.5 vertically around a point half a
        // block above loc.
        for (int i = 0; i < 5; i++) {
            Material mat = debris[i % debris.length];
            world.spawnParticle(Particle.BLOCK, loc.clone().add(0, 0.5, 0), 12, 1.5, 0.5, 1.5, 0.15, mat.createBlockData());
        }
        // Central gravel puff
        world.spawnParticle(Particle.BLOCK, loc.clone().add(0, 0.5, 0), 8, 1.0, 0.3, 1.0, 0.1, Material.GRAVEL.createBlockData());
    }

    /**
     * Spawns particles in a horizontal circle at the given location.
     */
    void spawnCircle(Location center, double radius, int points, Particle particle) {
        // Points are spaced evenly by 2π divided by points; for 30 points they sit 12 degrees
        // apart on a circle of the given radius at the center's height.
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI * i / points;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            Location pointLoc = center.clone().add(x, 0.0, z);
            // A count of 1 with zero offsets and speed places each particle exactly on its point.
            center.getWorld().spawnParticle(particle, pointLoc, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Spawns white-colored DUST particles in a horizontal circle.
     */
    void spawnWhiteCircle(Location center, double radius, int points) {
        // Same layout as spawnCircle, but each point is a white dust particle of size 1.5.
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI * i / points;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            Location pointLoc = center.clone().add(x, 0.0, z);
            center.getWorld().spawnParticle(Particle.DUST, pointLoc, 1, 0, 0, 0, 0, new Particle.DustOptions(Color.WHITE, 1.5f));
        }
    }

    // ---- Scorching Blade (Swap Hands + Crouch) ----

    private void useScorchingBlade(Player player) {
        // The cooldown is checked here but only set when the primed hit lands in onDamage, so
        // priming while ready costs nothing.
        if (plugin.getCooldownManager().isOnCooldown(player, "hyperion_scorching")) {
            String remaining = plugin.getCooldownManager().getRemainingCooldownFormatted(player, "hyperion_scorching");
            player.sendActionBar(mm.deserialize("<red>Scorching Blade on cooldown! <yellow>(" +
                    remaining + " remaining)"));
            return;
        }

        // Primed state has no timeout; it persists until the next hit
        scorchingPrimed.add(player.getUniqueId());
        // Priming again while already primed changes nothing, because the set holds each UUID
        // once.
        player.sendMessage(mm.deserialize("<gold>[Hyperion] <yellow>Scorching Blade primed! Hit an enemy to unleash."));
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.6f, 1.8f);
    }

    /**
     * Handles each hit dealt directly by a player holding this weapon to a living entity: draws
     * the slash, consumes a primed Scorching Blade and tags vampire players.
     */
    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only a Player as the direct damager passes, so damage carried by a projectile entity is
        // not handled here.
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        if (!isHoldingThisWeapon(player)) return;

        // Fire slash attack animation
        spawnFireSlash(player);

        // remove returns true only if the player was primed, so the check also clears the state
        // and the blade fires once per priming.
        if (scorchingPrimed.remove(player.getUniqueId())) {
            // Scorching blade consumed on this hit
            plugin.getCooldownManager().setCooldown(player, "hyperion_scorching", getScorchingCooldown() * 1000L);
            startCooldownBar(player, "Scorching Blade", getScorchingCooldown(), BarColor.YELLOW);
            player.sendMessage(mm.deserialize("<gold>[Hyperion] <yellow>Scorching Blade!"));

            // Scorching blade: bonus hit damage of five times the configured value, plus hallowed flames
            double scorchDamage = plugin.getConfig().getDouble("abilities.hyperion.scorching_blade_damage", 2.0);
            // With the default 2.0 the bonus is 10, added on top of the hit's existing damage.
            double bonusDamage = scorchDamage * 5;
            event.setDamage(event.getDamage() + bonusDamage);
            // The struck target gets three Hallowed Flames stacks, on top of any it gains from the
            // fire wall.
            applyHallowedFlames(target, player, 3);

            // Fire wall unleashes on hit — only after cooldown is set
            unleashScorchingBlade(player);
        }

        // Check vampire targeting
        if (target instanceof Player targetPlayer) {
            // Check if target is a vampire (has "vampire" scoreboard tag)
            boolean isVampire = targetPlayer.getScoreboardTags().contains("vampire");
            // The hallowed tag is added only when the target carries the vampire tag and
            // isCrazySlotsWeapon is false for the attacker's main-hand item; nothing in this class
            // removes it.
            if (!isCrazySlotsWeapon(player.getInventory().getItemInMainHand()) && isVampire) {
                targetPlayer.addScoreboardTag("hallowed");
                targetPlayer.sendMessage(mm.deserialize("<gold>You have been inflicted with hallowed flames."));
            }
        }
    }

    /**
     * Draws a fan of 20 points at the configured radius in front of the player, damaging each
     * living entity near any point once.
     */
    private void unleashScorchingBlade(Player player) {
        World world = player.getWorld();
        // The origin is 1.5 blocks ahead along the view and 1.2 blocks up; the view direction
        // includes pitch, so looking up or down tilts the fan.
        Location origin = player.getLocation().add(player.getLocation().getDirection().normalize().multiply(1.5)).add(0, 1.2, 0);

        Vector direction = player.getLocation().getDirection().normalize();
        double radius = getScorchingRadius();

        // Fire wall arc config — angular sweep in front
        double arcRadians = Math.PI / 2; // ~90 degrees
        int arcPoints = 20; // number of sample points along the arc

        player.playSound(player.getLocation(), Sound.ITEM_FIRECHARGE_USE, 1.0f, 1.3f);

        // Track entities already hit to avoid double-damaging
        Set<UUID> alreadyHit = new HashSet<>();

        for (int i = 0; i < arcPoints; i++) {
            // Offsets start at -π/4 and grow by π/40, so point 0 is rotated -45 degrees and point
            // 10 lies straight along the view.
            double angleOffset = -arcRadians / 2 + (arcRadians / arcPoints) * i;
            // Rotate direction by angleOffset around Y axis
            Vector flameDir = rotateY(direction.clone(), angleOffset).multiply(radius);
            Location particleLoc = origin.clone().add(flameDir);

            // Add some height variation for a wave effect
            double heightOffset = (i - arcPoints / 2.0) * 0.15;
            // The height offset climbs 0.15 per point, from -1.5 at point 0 to 1.35 at point 19.
            particleLoc = particleLoc.add(0, heightOffset, 0);

            // Flame wall particles at each arc point
            world.spawnParticle(Particle.FLAME, particleLoc, 15, 0.1, 0.1, 0.1, 0.02);
            world.spawnParticle(Particle.LAVA, particleLoc, 3, 0.1, 0.1, 0.1, 0.0);
            world.spawnParticle(Particle.SOUL_FIRE_FLAME, particleLoc.clone().add(0, 0.5, 0), 8, 0.2, 0.3, 0.2, 0.02);
            world.spawnParticle(Particle.SMALL_FLAME, particleLoc.clone().add(0, 0.5, 0), 8, 0.2, 0.3, 0.2, 0.02);

            world.playSound(particleLoc, Sound.ITEM_FIRECHARGE_USE, 0.4f, 1.3f);

            // Briefly place lava in air blocks along the arc, removed again after 0.4s
            Block block = particleLoc.getBlock();
            // Only air is replaced; the cleanup 8 ticks later restores air only if the block is
            // still lava, leaving it alone if something else changed it.
            if (block.getType() == Material.AIR) {
                block.setType(Material.LAVA);
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (block.getType() == Material.LAVA) {
                        block.setType(Material.AIR);
                    }
                }, 8L); // 8 ticks = 0.4s
            }

            // Check for entities along this arc point — hitbox size from config
            double hitboxRadius = getScorchingHitbox();
            // The box spans the configured hitbox sideways and 2 blocks vertically each way;
            // alreadyHit spans all 20 points, so overlapping boxes never hit an entity twice in
            // one blade.
            for (Entity entity : world.getNearbyEntities(particleLoc, hitboxRadius, 2.0, hitboxRadius)) {
                if (entity instanceof LivingEntity living && !entity.equals(player)
                        && !alreadyHit.contains(entity.getUniqueId())) {
                    if (living instanceof Player targetPlayer &&
                            plugin.getTrustManager().isTrusted(player, targetPlayer)) continue;
                    if (living instanceof Player targetPlayer) {
                        if (!plugin.getAbilityImmunityManager().canBeTargeted(targetPlayer)) continue;
                    }
                    alreadyHit.add(entity.getUniqueId());
                    // Targets burn for the Holy Lance fire duration, take
                    // applyScorchingFireEffect's damage and get three stacks.
                    living.setFireTicks(getHolyLanceFireTicks());
                    applyScorchingFireEffect(living, player);
                    applyHallowedFlames(living, player, 3);
                }
            }
        }
    }

    /**
     * Rotate a vector around the Y axis by the given angle in radians.
     */
    private Vector rotateY(Vector v, double angle) {
        // Standard rotation in the XZ plane with Y kept; for example (1, 0, 0) by π/2 has cos 0
        // and sin 1, giving (0, 0, 1).
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double rx = v.getX() * cos - v.getZ() * sin;
        double rz = v.getX() * sin + v.getZ() * cos;
        return new Vector(rx, v.getY(), rz);
    }

    // ---- Fire Slash Attack Animation ----

    /** Quick flame and crit slash sweep in front of the player when attacking. */
    private void spawnFireSlash(Player player) {
        Location eyeLoc = player.getEyeLocation();
        Vector dir = eyeLoc.getDirection().normalize();
        // The view direction crossed with world up gives a horizontal vector across the view, used
        // to lay the streak sideways.
        Vector right = dir.clone().crossProduct(new Vector(0, 1, 0)).normalize();

        // Quick diagonal fire streak — single sweep
        double streakLength = 0.6;
        // A random value in [-1, 1) sets how steeply the streak tilts and in which direction.
        double curvature = Math.random() * 2 - 1; // randomize curve direction

        // t walks from -0.6 to 0.6 in 0.08 steps, about 16 points; curve is a sine over that span
        // that reaches ±0.3 at t = ±0.3 and pushes the point forward and up.
        for (double t = -streakLength; t <= streakLength; t += 0.08) {
            // Slight arc curve
            double curve = Math.sin(t * Math.PI / streakLength) * 0.3;
            Vector offset = right.clone().multiply(t * 1.5);
            Location point = eyeLoc.clone()
                    .add(dir.clone().multiply(1.5 + curve))
                    .add(offset)
                    .add(0, t * curvature * 0.8 + curve, 0);

            player.getWorld().spawnParticle(Particle.FLAME, point, 1, 0.05, 0.05, 0.05, 0.001);
            player.getWorld().spawnParticle(Particle.CRIT, point, 1, 0.02, 0.02, 0.02, 0.01);
        }
    }

    // ---- Hallowed Flames ----

    void applyHallowedFlames(LivingEntity entity, Player attacker, int seconds) {
        UUID id = entity.getUniqueId();
        // Whether a task exists is read before merge, because merge creates the key and would make
        // a new entity look already running.
        boolean running = hallowedFlamesTicks.containsKey(id);
        // Stacks add up: one from Holy Lance on an entity already holding three leaves four, and
        // the existing task burns all of them.
        hallowedFlamesTicks.merge(id, seconds, Integer::sum);
        hallowedFlamesAttacker.put(id, attacker);

        // If a damage task is already running (players and mobs alike), it picks up the added stacks
        if (running) return;

        // Create bossbar for players
        BossBar bar = null;
        // Only players get a boss bar, stored in the map so onQuit can remove it.
        if (entity instanceof Player pl) {
            bar = Bukkit.createBossBar(ChatColor.GOLD + "\u2726 Hallowed Flames",
                    BarColor.YELLOW, BarStyle.SOLID);
            bar.addPlayer(pl);
            hallowedFlamesBars.put(id, bar);
        }
        BossBar finalBar = bar;

        // Single persistent task that ticks damage every second until stacks run out
        int[] ticksSinceDamage = {0};
        // Runs every tick starting one tick later; each run reads the shared map, so stacks added
        // by later calls extend this same task.
        new BukkitRunnable() {
            @Override public void run() {
                Integer remaining = hallowedFlamesTicks.get(id);
                // Stops and clears all three maps once stacks reach zero, the entry was removed
                // elsewhere such as by onQuit, or the entity is invalid or dead.
                if (remaining == null || remaining <= 0 || !entity.isValid() || entity.isDead()) {
                    hallowedFlamesTicks.remove(id);
                    hallowedFlamesAttacker.remove(id);
                    if (finalBar != null) {
                        finalBar.removeAll();
                        hallowedFlamesBars.remove(id);
                    }
                    cancel();
                    return;
                }

                // Update bossbar progress
                if (finalBar != null) {
                    // Progress is remaining over max(remaining, 3), so one stack shows 1/3, two
                    // show 2/3 and three or more show a full bar.
                    double progress = Math.min(1.0, (double) remaining / Math.max(remaining, 3));
                    finalBar.setProgress(progress);
                    finalBar.setTitle(ChatColor.GOLD + "\u2726 Hallowed Flames (" + remaining + "s)");
                }

                // Deal damage and consume one stack every 20 ticks
                ticksSinceDamage[0]++;
                // With three stacks, damage lands on runs 20, 40 and 60; the next run sees zero
                // and cleans up.
                if (ticksSinceDamage[0] >= 20) {
                    ticksSinceDamage[0] = 0;
                    // The attacker is read fresh from the map, so a later hit by someone else is
                    // credited with the rest of the burn.
                    Player attacker = hallowedFlamesAttacker.get(id);
                    applyTrueDamage(entity, getHallowedFlamesDamage(), attacker, true);

                    entity.getWorld().spawnParticle(Particle.FLAME,
                            entity.getLocation().add(0, 1, 0), 10, 0.3, 0.5, 0.3, 0.04);
                    entity.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME,
                            entity.getLocation().add(0, 1, 0), 6, 0.3, 0.5, 0.3, 0.04);
                    entity.getWorld().playSound(entity.getLocation(), Sound.BLOCK_FIRE_AMBIENT, 0.6f, 1.2f);

                    hallowedFlamesTicks.put(id, remaining - 1);
                }
            }
        }.runTaskTimer(plugin, 1, 1);
    }

    // ---- Feedback ----

    private void applyScorchingFireEffect(LivingEntity target, Player player) {
        // True damage of five times the configured scorching blade damage
        double fireDamage = plugin.getConfig().getDouble("abilities.hyperion.scorching_blade_damage", 2.0) * 5;
        // With the default 2.0 this is 10 per target, passed to the two-argument applyTrueDamage
        // without the caster.
        applyTrueDamage(target, fireDamage);
        target.getWorld().spawnParticle(Particle.FLAME, target.getLocation().add(0, 1, 0), 20, 0.4, 0.6, 0.4, 0.08);
        target.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, target.getLocation().add(0, 1, 0), 15, 0.4, 0.6, 0.4, 0.08);
        target.getWorld().spawnParticle(Particle.LAVA, target.getLocation().add(0, 1, 0), 5, 0.3, 0.5, 0.3, 0);
        target.getWorld().playSound(target.getLocation(), Sound.ITEM_FIRECHARGE_USE, 0.5f, 1.5f);
    }

    // ---- Fire Immunity ----

    @EventHandler
    public void onFireDamage(EntityDamageEvent event) {
        // Only players holding this weapon are covered, and only the fire, fire tick and lava
        // causes are cancelled; all other damage passes.
        if (!(event.getEntity() instanceof Player player)) return;
        if (!isHoldingThisWeapon(player)) return;

        EntityDamageEvent.DamageCause cause = event.getCause();
        if (cause == EntityDamageEvent.DamageCause.FIRE ||
            cause == EntityDamageEvent.DamageCause.FIRE_TICK ||
            cause == EntityDamageEvent.DamageCause.LAVA) {
            event.setCancelled(true);
        }
    }

    // ---- Cooldown Bar ----

    private void startCooldownBar(Player player, String name, int cooldownSeconds, BarColor color) {
        // Bars are keyed by UUID plus ability name in cooldownBars, so a player has at most one
        // bar per ability and onQuit can find them by prefix; an existing bar is hidden before it
        // is replaced.
        String key = player.getUniqueId() + ":" + name;
        if (cooldownBars.containsKey(key)) cooldownBars.get(key).removeAll();

        BossBar bar = Bukkit.createBossBar(ChatColor.GOLD + name, color, BarStyle.SOLID);
        bar.addPlayer(player);
        cooldownBars.put(key, bar);

        // Runs every 2 ticks and subtracts 0.1 each run, so remaining falls by one per second and
        // a 30 second cooldown takes about 300 runs; a zero cooldown finishes on the first run
        // without dividing.
        new BukkitRunnable() {
            double remaining = cooldownSeconds;
            @Override public void run() {
                if (cooldownBars.get(key) != bar) { cancel(); return; } // a newer bar took its place
                if (remaining <= 0) {
                    bar.removeAll();
                    cooldownBars.remove(key);
                    player.sendMessage(mm.deserialize("<gold>[Hyperion] <green>" + name + " is ready!"));
                    player.playSound(player.getLocation(), Sound.BLOCK_BEACON_AMBIENT, 0.5f, 1.5f);
                    cancel();
                } else {
                    bar.setProgress(remaining / cooldownSeconds);
                    remaining -= 0.1;
                }
            }
        }.runTaskTimer(plugin, 0, 2);
    }

    // ---- Quit Cleanup ----

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removing the Hallowed Flames entry makes that task clean up on its next run, and
        // removing cooldown bars makes their tasks cancel at the identity check.
        UUID uuid = event.getPlayer().getUniqueId();
        scorchingPrimed.remove(uuid);
        hallowedFlamesTicks.remove(uuid);
        hallowedFlamesAttacker.remove(uuid);
        BossBar bar = hallowedFlamesBars.remove(uuid);
        if (bar != null) bar.removeAll();
        // Keys are matched by the UUID followed by a colon, and each bar is hidden before its
        // entry is removed.
        cooldownBars.entrySet().removeIf(e -> {
            if (e.getKey().startsWith(uuid + ":")) { e.getValue().removeAll(); return true; }
            return false;
        });
    }
}
