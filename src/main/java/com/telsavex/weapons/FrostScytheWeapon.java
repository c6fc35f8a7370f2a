/*
 * Builds a frost-themed custom weapon item and drives two abilities and a visual melee sweep from
 * Bukkit events. Pressing the swap-hands key throws the held scythe as a spinning display entity.
 * It flies out, hits a target or a block, then homes back and returns the item. Sneaking while
 * swapping instead summons a row of ice displays that hover over the player, and each later left
 * click launches the next one along the player's view. Per-player state lives in UUID-keyed maps,
 * kept in step by repeating scheduler tasks, a timeout task and the quit handler; each ability
 * also starts a cooldown and a boss bar that drains over the same seconds.
 */
package com.telsavex.weapons;

import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;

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
import org.bukkit.ChatColor;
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
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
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

public class FrostScytheWeapon extends BaseWeapon {

    static final MiniMessage mm = MiniMessage.miniMessage();
    /**
     * Boss bars for running cooldowns, keyed "<player uuid>:<ability key>", so a player can show
     * one bar per ability and the quit handler can find them by prefix.
     */
    final Map<String, BossBar> cooldownBars = new HashMap<>();
    private final Set<UUID> scytheThrowProjectiles = new HashSet<>();
    private final Set<UUID> commandOfIceProjectiles = new HashSet<>();

    // Ice projectile tracking
    final Map<UUID, List<ItemDisplay>> playerIceProjectiles = new HashMap<>();
    /**
     * A player's key in playerIceProjectiles means ice is pending and left clicks launch it. This
     * index is the next display to launch, and the hover task starts its loop here so launched
     * displays are no longer pulled back over the player.
     */
    final Map<UUID, Integer> playerIceIndex = new HashMap<>();
    /**
     * Wall-clock milliseconds of the player's last ice launch, compared against the launch delay
     * to rate-limit clicks.
     */
    final Map<UUID, Long> playerLastLaunchTime = new HashMap<>();
    /**
     * Which of the four slash shapes the next ice hit draws, cycling 0 to 3.
     */
    final Map<UUID, Integer> playerSlashState = new HashMap<>();

    // Config helpers
    private int getThrowCooldown() { return plugin.getConfig().getInt("abilities.frostscythe.throw_cooldown", 30); }
    private double getThrowDamage() { return plugin.getConfig().getDouble("abilities.frostscythe.throw_damage", 6); }
    /**
     * Used both as the outward speed and the homing speed of the thrown scythe, in blocks per
     * tick.
     */
    double getThrowReturnPower() { return plugin.getConfig().getDouble("abilities.frostscythe.throw_return_power", 2.0); }
    /**
     * Compared with the throw task's tick count, so it limits ticks of outward flight rather than
     * blocks; at the defaults, 100 ticks at 2.0 blocks per tick allows up to 200 blocks out.
     */
    int getThrowMaxDistance() { return plugin.getConfig().getInt("abilities.frostscythe.throw_max_distance", 100); }
    private int getFreezeTicks() { return plugin.getConfig().getInt("abilities.frostscythe.freeze_ticks", 100); }
    private int getFreezeSlownessLevel() { return plugin.getConfig().getInt("abilities.frostscythe.freeze_slowness_level", 1); }
    private int getIceCount() { return plugin.getConfig().getInt("abilities.frostscythe.ice_count", 3); }
    double getIceVelocity() { return plugin.getConfig().getDouble("abilities.frostscythe.ice_velocity", 1.5); }
    double getIceHitbox() { return plugin.getConfig().getDouble("abilities.frostscythe.ice_hitbox", 4.0); }
    int getIceSpawnHeight() { return plugin.getConfig().getInt("abilities.frostscythe.ice_spawn_height", 4); }
    /**
     * The config value is in seconds and is multiplied by 20 to give server ticks, so the default
     * 15 becomes 300 ticks.
     */
    private int getIceTimeout() { return plugin.getConfig().getInt("abilities.frostscythe.ice_timeout", 15) * 20; }
    /**
     * Milliseconds, compared with differences of System.currentTimeMillis rather than with ticks.
     */
    private long getIceLaunchDelay() { return plugin.getConfig().getLong("abilities.frostscythe.ice_launch_delay", 500); }
    private int getCommandCooldown() { return plugin.getConfig().getInt("abilities.frostscythe.command_cooldown", 45); }
    double getCommandDamage() { return plugin.getConfig().getDouble("abilities.frostscythe.command_damage", 3); }

    public FrostScytheWeapon(TelsaVex plugin) {
        super(plugin);
    }

    @Override public String getWeaponId() { return "frost_scythe"; }
    @Override public String getWeaponName() { return "<gradient:#00BFFF:#87CEEB:#00BFFF>Frost Scythe</gradient>"; }
    @Override public Material getBaseMaterial() { return Material.NETHERITE_SWORD; }
    @Override public int getCustomModelData() { return 4; }
    @Override protected String getTooltipStyleKey() { return "frost_scythe/frost_scythe"; }

    @Override
    public ItemStack createWeapon() {
        // Cooldowns are read once here and written into the lore, so items made before a config
        // change keep showing the old seconds.
        int throwCd = getThrowCooldown();
        int commandCd = getCommandCooldown();

        List<String> tooltip = Arrays.asList(
                "<white>Frost Scythe",
                "",
                "<gold>Scythe Throw <yellow>(F) <dark_gray>- <white>\u23F1" + throwCd + "s",
                "<gray>Throw your scythe as a spinning",
                "<gray>projectile. Freezes and slows on hit.",
                "",
                "<gold>Command of Ice <yellow>(Shift+F) <dark_gray>- <white>\u23F1" + commandCd + "s",
                "<gray>Spawn 3 ice projectiles above you.",
                "<gray>Left-click to launch one at a time.",
                "<gray>Creates frost slash on hit."
        );

        // The weapon id is stored as string data under WEAPON_KEY, and enchant levels come from
        // config with the shown defaults.
        return new ItemBuilder(getBaseMaterial())
                .withDisplayName(nameWithTooltip())
                .withLore(withTooltip(tooltip))
                .withCustomModelData(getCustomModelData()).withTooltipStyle(resolveTooltipStyle())
                .withEnchant(Enchantment.SHARPNESS, plugin.getConfig().getInt("enchants.frostscythe.sharpness", 5))
                .withEnchant(Enchantment.LOOTING, plugin.getConfig().getInt("enchants.frostscythe.looting", 5))
                .withEnchant(Enchantment.SWEEPING_EDGE, plugin.getConfig().getInt("enchants.frostscythe.sweeping_edge", 3))
                .withEnchant(Enchantment.UNBREAKING, plugin.getConfig().getInt("enchants.frostscythe.unbreaking", 10))
                .withEnchant(Enchantment.MENDING, plugin.getConfig().getInt("enchants.frostscythe.mending", 1))
                .withUnbreakable(true)
                .withRarity(ItemRarity.RARE)
                .withStringData(WEAPON_KEY, getWeaponId())
                .build();
    }

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        // Returns before the held item is even looked at whenever skipDefaultActivation is true.
        if (skipDefaultActivation(player)) return;
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || !isThisWeapon(item)) return;

        // Cancelled so the key press fires an ability instead of moving the scythe to the off
        // hand.
        event.setCancelled(true);

        if (player.isSneaking()) {
            useCommandOfIce(player);
        } else {
            useScytheThrow(player);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || !isThisWeapon(item)) return;

        // Left-click launches hovering ice projectiles, if any are ready
        Action action = event.getAction();
        // Cancels only when the player has pending ice; otherwise left clicks keep their normal
        // behaviour.
        if ((action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK)
                && playerIceProjectiles.containsKey(player.getUniqueId())) {
            event.setCancelled(true);
            launchNextIceProjectile(player);
        }
    }

    // ==================== SCYTHE THROW ====================

    private void useScytheThrow(Player player) {
        String key = "frost_scythe_throw";

        // The cooldown is checked and set before the item is touched, so a throw on cooldown
        // leaves the scythe in hand.
        if (plugin.getCooldownManager().isOnCooldown(player, key)) {
            String timeLeft = plugin.getCooldownManager().getRemainingCooldownFormatted(player, key);
            player.sendActionBar(mm.deserialize("<red>Scythe Throw on cooldown! <yellow>(" + timeLeft + " remaining)"));
            return;
        }

        // Seconds become milliseconds as a long; the boss bar runs for the same number of seconds.
        plugin.getCooldownManager().setCooldown(player, key, getThrowCooldown() * 1000L);
        startCooldownBar(player, getThrowCooldown(), "Scythe Throw", BarColor.BLUE, key);

        player.swingMainHand();

        ItemStack heldItem = player.getInventory().getItemInMainHand();
        // Read before the held stack is emptied; when true, the copy is not given back at the end
        // of the flight.
        boolean crazySlotsSmp = isCrazySlotsWeapon(heldItem);
        // Cloned first because the next step empties the held stack; this copy is what the display
        // shows and what is returned.
        ItemStack weaponCopy = heldItem.clone();

        // Remove weapon from player
        player.getInventory().getItemInMainHand().setAmount(0);

        // Spawn the ItemDisplay projectile (spinning scythe)
        Location spawnLoc = player.getEyeLocation().add(player.getLocation().getDirection().normalize().multiply(0.5));
        // Spawns half a block ahead of the eyes along the look direction. The 90 degree turn about
        // X lays the sword flat, the scale makes it 1.5 times larger, and full brightness keeps it
        // visible in the dark.
        ItemDisplay scytheDisplay = player.getWorld().spawn(spawnLoc, ItemDisplay.class, display -> {
            display.setItemStack(weaponCopy);
            // Tilt the sword horizontally and make it bigger
            Transformation transformation = new Transformation(
                    new Vector3f(0f, 0f, 0f),
                    new AxisAngle4f((float) Math.toRadians(90), 1f, 0f, 0f),
                    new Vector3f(1.5f, 1.5f, 1.5f),
                    new AxisAngle4f(0f, 0f, 0f, 1f)
            );
            display.setTransformation(transformation);
            display.setBrightness(new Display.Brightness(15, 15));
        });

        // Add initial velocity in crosshair direction
        Vector throwDirection = player.getLocation().getDirection().normalize();
        // The direction is captured once, so the outgoing flight is a straight line even if the
        // player turns afterwards.
        Vector velocity = throwDirection.multiply(getThrowReturnPower());

        // Spinning projectile task
        new BukkitRunnable() {
            int tick = 0;
            Vector currentVelocity = velocity.clone();
            boolean returning = false;
            float spinAngle = 0f;

            @Override
            public void run() {
                // If the display vanished by other means, the weapon is still handed back so it
                // does not disappear along with the entity.
                if (scytheDisplay.isDead()) {
                    returnScytheToPlayer(player, scytheDisplay, weaponCopy, crazySlotsSmp);
                    cancel();
                    return;
                }

                // Max distance check
                if (tick++ >= getThrowMaxDistance() && !returning) {
                    // tick is checked and then increased, so with a max of 100 the runs at ticks 0
                    // to 99 move outward and the run at tick 100 turns back.
                    returning = true;
                }

                // Spin the sword
                spinAngle += 0.5f;
                // The left rotation keeps the sword lying flat, while the right rotation about Z
                // grows by 0.5 radians (about 29 degrees) each tick, which makes it spin.
                Transformation t = new Transformation(
                        new Vector3f(0f, 0f, 0f),
                        new AxisAngle4f((float) Math.toRadians(90), 1f, 0f, 0f),
                        new Vector3f(1.5f, 1.5f, 1.5f),
                        new AxisAngle4f(spinAngle, 0f, 0f, 1f)
                );
                scytheDisplay.setTransformation(t);
                // A one-tick teleport interpolation smooths the per-tick jumps on clients.
                scytheDisplay.setTeleportDuration(1);

                Location loc = scytheDisplay.getLocation();

                if (!returning) {
                    // Outgoing: move forward in crosshair direction
                    loc.add(currentVelocity);
                    scytheDisplay.teleport(loc);

                    // Check for hits
                    for (Entity entity : scytheDisplay.getNearbyEntities(1.0, 1.0, 1.0)) {
                        // Trusted players are passed over. A player who cannot be affected turns
                        // the scythe back without any damage or effects.
                        if (entity instanceof LivingEntity target && !entity.equals(player)) {
                            if (target instanceof Player hitPlayer) {
                                if (plugin.getTrustManager().isTrusted(player, hitPlayer)) continue;
                                if (!plugin.getAbilityImmunityManager().canBeAffected(hitPlayer)) {
                                    returning = true;
                                    break;
                                }
                            }
                            applyScytheHitEffects(player, target, loc);
                            // Only the first valid entity in range is hit; the break ends the
                            // scan.
                            returning = true; // Start returning after hit
                            break;
                        }
                    }

                    // Check for block collision
                    if (loc.getBlock().getType().isSolid()) {
                        // Tested after the move, so the scythe starts homing from the block it ran
                        // into.
                        loc.getWorld().spawnParticle(Particle.SNOWFLAKE, loc, 30, 0.3, 0.3, 0.3, 0.1);
                        loc.getWorld().spawnParticle(Particle.CLOUD, loc, 20, 0.2, 0.2, 0.2, 0.05);
                        loc.getWorld().playSound(loc, Sound.BLOCK_GLASS_BREAK, 1.0f, 1.0f);
                        returning = true;
                    }
                } else {
                    // Return to player
                    Vector toPlayer = player.getEyeLocation().toVector().subtract(loc.toVector());
                    // Homes on the current eye location each tick, so it follows a moving player;
                    // once within 1 block, the item is handed back.
                    if (toPlayer.length() < 1.0) {
                        returnScytheToPlayer(player, scytheDisplay, weaponCopy, crazySlotsSmp);
                        cancel();
                        return;
                    }

                    Vector returnDir = toPlayer.normalize();
                    loc.add(returnDir.multiply(getThrowReturnPower()));
                    scytheDisplay.teleport(loc);
                }

                // Trail particles
                loc.getWorld().spawnParticle(Particle.SNOWFLAKE, loc, 5, 0.1, 0.1, 0.1, 0.01);
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Deals the throw damage through applyTrueDamage, then keeps the target frozen and slowed for
     * freeze_ticks.
     */
    void applyScytheHitEffects(Player shooter, LivingEntity target, Location hitLoc) {
        // Deal damage
        applyTrueDamage(target, getThrowDamage(), shooter, true);

        // Keep the target frozen for the configured number of ticks
        int totalFreezeTicks = getFreezeTicks();
        // Captured so that a change of world by the target stops the freeze loop below.
        final World hitWorld = target.getWorld();

        // Resets freeze ticks to the full amount every tick for freezeTicks runs, so the freeze
        // stays at its peak instead of thawing; with the default 100, that is 5 seconds. It stops
        // early if the target dies, becomes invalid or changes world.
        new BukkitRunnable() {
            int ticksApplied = 0;
            
            @Override
            public void run() {
                if (!target.isValid() || target.isDead() || ticksApplied >= totalFreezeTicks || !target.getWorld().equals(hitWorld)) {
                    cancel();
                    return;
                }
                
                target.setFreezeTicks(totalFreezeTicks);
                ticksApplied++;
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Slowness and freeze particles
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, getFreezeTicks(), getFreezeSlownessLevel(), false, true, true));
        target.getWorld().spawnParticle(Particle.SNOWFLAKE, target.getLocation().add(0, 1, 0), 30, 0.3, 0.5, 0.3, 0.1);
        target.getWorld().spawnParticle(Particle.CLOUD, target.getLocation().add(0, 1, 0), 20, 0.2, 0.3, 0.2, 0.05);
        target.getWorld().spawnParticle(Particle.EXPLOSION, target.getLocation().add(0, 1, 0), 1, 0, 0, 0, 0);
        target.getWorld().playSound(target.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.0f, 1.0f);
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.5f, 1.2f);
    }

    /**
     * Removes the display, then gives the copy back unless the crazySlotsSmp flag is set. An
     * offline player gets a one-entry leftover map, so the copy drops where the display was.
     * Otherwise addItem returns what did not fit, which drops at the player, or at the display if
     * the player is dead.
     */
    void returnScytheToPlayer(Player player, ItemDisplay scytheDisplay, ItemStack weaponCopy, boolean crazySlotsSmp) {
        scytheDisplay.remove();
        if (!crazySlotsSmp) {
            HashMap<Integer, ItemStack> leftover = !player.isOnline()
                    ? new HashMap<>(Map.of(0, weaponCopy)) : player.getInventory().addItem(weaponCopy);
            if (leftover != null && !leftover.isEmpty()) {
                Location dropLoc = (player.isDead() || !player.isOnline()) ? scytheDisplay.getLocation() : player.getLocation();
                for (ItemStack drop : leftover.values()) {
                    if (drop != null && drop.getType() != Material.AIR) {
                        dropLoc.getWorld().dropItemNaturally(dropLoc, drop);
                    }
                }
            }
        }
    }

    // ==================== COMMAND OF ICE ====================

    private void useCommandOfIce(Player player) {
        String key = "frost_scythe_ice";

        // Checked before the cooldown, so summoning again while ice is pending only shows a
        // reminder and does not restart the cooldown.
        if (playerIceProjectiles.containsKey(player.getUniqueId())) {
            player.sendActionBar(mm.deserialize("<yellow>You already have ice projectiles ready! Left-click to launch!"));
            return;
        }

        if (plugin.getCooldownManager().isOnCooldown(player, key)) {
            String timeLeft = plugin.getCooldownManager().getRemainingCooldownFormatted(player, key);
            player.sendActionBar(mm.deserialize("<red>Command of Ice on cooldown! <yellow>(" + timeLeft + " remaining)"));
            return;
        }

        // The cooldown starts at summon time, not when the ice is launched.
        plugin.getCooldownManager().setCooldown(player, key, getCommandCooldown() * 1000L);
        startCooldownBar(player, getCommandCooldown(), "Command of Ice", BarColor.BLUE, key);

        player.playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.0f, 0.5f);

        spawnHoveringIceProjectiles(player, getIceCount());
    }

    /**
     * Spawn ice projectiles that hover above the player's head, following them.
     */
    private void spawnHoveringIceProjectiles(Player player, int count) {
        List<ItemDisplay> iceProjectiles = new ArrayList<>();
        Location playerLoc = player.getLocation().add(0, getIceSpawnHeight(), 0);

        // Offsets are centred on the player along world X: with 3 displays, (i - 1) * 2 gives -2,
        // 0 and 2 blocks; with 4 displays, it gives -3, -1, 1 and 3.
        for (int i = 0; i < count; i++) {
            // Spread horizontally along the X axis
            Location spawnLoc = playerLoc.clone().add((i - (count - 1) / 2.0) * 2.0, 0, 0);

            ItemDisplay iceDisplay = player.getWorld().spawn(spawnLoc, ItemDisplay.class, display -> {
                display.setItemStack(new ItemStack(Material.PACKED_ICE));
                display.setBrightness(new Display.Brightness(15, 15));
                // A three-tick interpolation smooths the hover task's per-tick teleports.
                display.setTeleportDuration(3);
            });

            iceProjectiles.add(iceDisplay);
        }

        // Storing the list marks ice as pending; the launch index and slash state both start at 0.
        playerIceProjectiles.put(player.getUniqueId(), iceProjectiles);
        playerIceIndex.put(player.getUniqueId(), 0);
        playerSlashState.put(player.getUniqueId(), 0);

        player.sendMessage(mm.deserialize("<aqua>[Frost Scythe] <gray>Ice projectiles ready! <white>Left-click<gray> to launch!"));

        // Hovering task - updates every tick
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs every tick until the player's list is gone or every display in it is dead,
                // then clears the index and slash state along with it.
                List<ItemDisplay> currentIce = playerIceProjectiles.get(player.getUniqueId());
                if (currentIce == null || currentIce.isEmpty()) {
                    playerIceProjectiles.remove(player.getUniqueId());
                    playerIceIndex.remove(player.getUniqueId());
                    playerSlashState.remove(player.getUniqueId());
                    cancel();
                    return;
                }

                // Check if all are dead
                boolean allDead = true;
                for (ItemDisplay ice : currentIce) {
                    if (!ice.isDead()) { allDead = false; break; }
                }
                if (allDead) {
                    playerIceProjectiles.remove(player.getUniqueId());
                    playerIceIndex.remove(player.getUniqueId());
                    playerSlashState.remove(player.getUniqueId());
                    cancel();
                    return;
                }

                // Start from the active index
                int startIndex = playerIceIndex.getOrDefault(player.getUniqueId(), 0);

                // Offsets use the full list size, as at spawn, so each remaining display keeps its
                // slot in the row while others are launched.
                for (int i = startIndex; i < currentIce.size(); i++) {
                    ItemDisplay iceDisplay = currentIce.get(i);
                    if (iceDisplay.isDead()) continue;

                    double offset = (i - (currentIce.size() - 1) / 2.0) * 2.0;
                    Location followLoc = player.getLocation().add(offset, getIceSpawnHeight(), 0);
                    
                    iceDisplay.teleport(followLoc);

                    // Ambient particles
                    player.getWorld().spawnParticle(Particle.SNOWFLAKE, followLoc, 3, 0.2, 0.2, 0.2, 0.01);
                    player.getWorld().spawnParticle(Particle.BLOCK, followLoc, 2, 0.15, 0.15, 0.15, 0.0, Material.BLUE_ICE.createBlockData());
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Timeout scheduler
        new BukkitRunnable() {
            @Override
            public void run() {
                // Fires once after the timeout. Removing the list also makes the hover task stop
                // on its next tick, and if every display was already launched, the list is gone
                // and no message is sent.
                List<ItemDisplay> remaining = playerIceProjectiles.remove(player.getUniqueId());
                playerIceIndex.remove(player.getUniqueId());
                playerLastLaunchTime.remove(player.getUniqueId());
                playerSlashState.remove(player.getUniqueId());

                if (remaining != null) {
                    for (ItemDisplay ice : remaining) {
                        if (!ice.isDead()) ice.remove();
                    }
                    player.sendMessage(mm.deserialize("<aqua>[Frost Scythe] <gray>Ice projectiles expired."));
                }
            }
        }.runTaskLater(plugin, getIceTimeout());
    }

    /**
     * Called when the player left-clicks. Launches the next ice projectile.
     */
    private void launchNextIceProjectile(Player player) {
        List<ItemDisplay> iceProjectiles = playerIceProjectiles.get(player.getUniqueId());
        Integer index = playerIceIndex.get(player.getUniqueId());

        // No pending list, or an index past the end, means nothing is left to launch, so the
        // player's entries are cleared.
        if (iceProjectiles == null || index == null || index >= iceProjectiles.size()) {
            cleanUpIceProjectiles(player);
            return;
        }

        // Check launch cooldown
        long now = System.currentTimeMillis();
        Long lastLaunch = playerLastLaunchTime.get(player.getUniqueId());
        // Clicks inside the launch delay are ignored without moving the index; with the default
        // 500 ms, two clicks 300 ms apart launch only one ice. The time is recorded only for a
        // real launch.
        if (lastLaunch != null && (now - lastLaunch) < getIceLaunchDelay()) {
            return;
        }

        ItemDisplay iceProjectile = iceProjectiles.get(index);

        // A dead display is skipped by moving the index on and trying again; the size check above
        // ends this recursion at the end of the list.
        if (iceProjectile.isDead()) {
            playerIceIndex.put(player.getUniqueId(), index + 1);
            launchNextIceProjectile(player);
            return;
        }

        playerLastLaunchTime.put(player.getUniqueId(), now);
        player.playSound(player.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 1.0f, 2.0f);

        // Ice projectile launch task
        int currentSlash = playerSlashState.getOrDefault(player.getUniqueId(), 0);
        // The slash shape is read here at launch, so the state at this moment decides which slash
        // this projectile draws on a hit.
        new BukkitRunnable() {
            Location iceLocation = iceProjectile.getLocation().clone();
            int tick = 0;

            @Override
            public void run() {
                // tick is tested before it grows, so a display moves at most 61 times; at the
                // default 1.5 blocks per tick, that is about 91 blocks before it is removed.
                if (iceProjectile.isDead() || tick > 60) {
                    iceProjectile.remove();
                    cancel();
                    return;
                }

                // Project forward in crosshair direction
                Vector direction = player.getLocation().getDirection().normalize();
                // The direction is read each tick from where the player is looking now, so a
                // launched ice can be steered with the crosshair.
                Vector projectileVelocity = direction.multiply(getIceVelocity());
                
                iceLocation.add(projectileVelocity);
                iceProjectile.teleport(iceLocation);

                // Particles
                iceLocation.getWorld().spawnParticle(Particle.SNOWFLAKE, iceLocation, 5, 0.1, 0.1, 0.1, 0.02);
                iceLocation.getWorld().spawnParticle(Particle.BLOCK, iceLocation, 3, 0.1, 0.1, 0.1, 0.0, Material.ICE.createBlockData());

                // Check for hits
                double hitbox = getIceHitbox();
                // The hitbox is a half-size per axis, so the default 4.0 checks an 8-block box.
                // Unlike the scythe, an immune player is simply passed over and the ice flies on.
                for (Entity entity : iceProjectile.getNearbyEntities(hitbox, hitbox, hitbox)) {
                    if (entity instanceof LivingEntity target && !entity.equals(player)) {
                        if (target instanceof Player hitPlayer) {
                            if (plugin.getTrustManager().isTrusted(player, hitPlayer)) continue;
                            if (!plugin.getAbilityImmunityManager().canBeAffected(hitPlayer)) continue;
                        }

                        applyTrueDamage(target, getCommandDamage(), player, true);
                        applyIceProjectileHitEffects(target);
                        spawnFrostSlash(player, target.getLocation().add(0, 1, 0), currentSlash);
                        // Advances the slash shape after a hit: 0, 1, 2, 3, then back to 0.
                        playerSlashState.put(player.getUniqueId(), (currentSlash + 1) % 4);

                        iceProjectile.remove();
                        cancel();
                        return;
                    }
                }

                // Check for block collision
                if (iceLocation.getBlock().getType().isSolid()) {
                    iceLocation.getWorld().spawnParticle(Particle.SNOWFLAKE, iceLocation, 20, 0.3, 0.3, 0.3, 0.1);
                    iceLocation.getWorld().spawnParticle(Particle.BLOCK, iceLocation, 15, 0.2, 0.2, 0.2, 0.05, Material.ICE.createBlockData());
                    iceLocation.getWorld().playSound(iceLocation, Sound.BLOCK_GLASS_BREAK, 1.0f, 1.2f);
                    iceProjectile.remove();
                    cancel();
                    return;
                }
                tick++;
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Counts the displays after this one, including any already dead; with 3 displays and
        // index 1, one is reported as remaining.
        int remaining = iceProjectiles.size() - index - 1;
        if (remaining > 0) {
            player.sendActionBar(mm.deserialize("<aqua>Ice launched! <gray>(" + remaining + " remaining)"));
        } else {
            player.sendActionBar(mm.deserialize("<aqua>Last ice projectile launched!"));
        }

        playerIceIndex.put(player.getUniqueId(), index + 1);

        // After the last launch, the pending list is dropped so the next left click attacks
        // normally and the hover task ends; that task then also removes the slash state.
        if (index + 1 >= iceProjectiles.size()) {
            playerIceProjectiles.remove(player.getUniqueId());
            playerIceIndex.remove(player.getUniqueId());
            playerLastLaunchTime.remove(player.getUniqueId());
        }
    }

    /**
     * Drops the map entries only; the display entities themselves are not removed here.
     */
    private void cleanUpIceProjectiles(Player player) {
        playerIceProjectiles.remove(player.getUniqueId());
        playerIceIndex.remove(player.getUniqueId());
        playerLastLaunchTime.remove(player.getUniqueId());
        playerSlashState.remove(player.getUniqueId());
    }

    /**
     * Unlike the scythe, freeze ticks are set once and then wear off. Amplifier 2 gives Slowness
     * III for 40 ticks, which is 2 seconds.
     */
    void applyIceProjectileHitEffects(LivingEntity target) {
        // Instant freeze
        target.setFreezeTicks(getFreezeTicks());
        // Short, strong slowness
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 2, false, true, true));
    }

    void spawnFrostSlash(Player player, Location targetLoc, int slashIndex) {
        World world = targetLoc.getWorld();
        Location playerLoc = player.getLocation();
        
        // Player's facing direction
        Vector dir = playerLoc.getDirection().normalize().clone();
        // Crossing the look direction with world up gives a horizontal sideways vector, used as
        // the slash's horizontal axis.
        Vector right = dir.crossProduct(new Vector(0, 1, 0)).normalize();
        
        // Angle based on slash state (4 distinct ways)
        double angle;
        // Any index above 3 falls through to the vertical slash.
        switch (slashIndex) {
            case 0: angle = 0; break; // Horizontal
            case 1: angle = Math.PI / 4; break; // Diagonal Up
            case 2: angle = -Math.PI / 4; break; // Diagonal Down
            default: angle = Math.PI / 2; break; // Vertical
        }
        
        // Spawn particles along a line
        for (double i = -1.5; i <= 1.5; i += 0.15) {
            // Each point lies i blocks along a line tilted by angle: i * cos(angle) sideways and i
            // * sin(angle) up. For case 1, i = 1.5 gives about 1.06 sideways and 1.06 up. Steps of
            // 0.15 from -1.5 to 1.5 give about 21 points on a 3-block line.
            double xOffset = i * Math.cos(angle);
            double yOffset = i * Math.sin(angle);
            
            Location particleLoc = targetLoc.clone()
                    .add(right.clone().multiply(xOffset))
                    .add(0, yOffset, 0);
                    
            world.spawnParticle(Particle.ENCHANTED_HIT, particleLoc, 2, 0.02, 0.02, 0.02, 0);
            world.spawnParticle(Particle.BLOCK, particleLoc, 1, 0.02, 0.02, 0.02, 0.0, Material.ICE.createBlockData());
        }
        
        world.playSound(targetLoc, Sound.BLOCK_GLASS_BREAK, 0.8f, 1.5f);
    }

    // ==================== MELEE ATTACK SWEEP ====================

    @EventHandler
    public void onMeleeSwingSweep(EntityDamageByEntityEvent event) {
        // Runs on every hit this player deals while holding the weapon; it only adds particles and
        // a sound and leaves the damage unchanged.
        if (!(event.getDamager() instanceof Player player)) return;
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || !isThisWeapon(item)) return;

        Location eyeLoc = player.getEyeLocation();
        Vector dir = eyeLoc.getDirection().normalize();

        // Small sweep particles along the view direction
        Vector step = dir.clone().multiply(0.6);
        // Four points 0.6 blocks apart, starting at the eyes: 0, 0.6, 1.2 and 1.8 blocks ahead.
        for (int i = 0; i < 4; i++) {
            Location point = eyeLoc.clone().add(step.clone().multiply(i));
            player.getWorld().spawnParticle(Particle.ENCHANTED_HIT, point, 3, 0.15, 0.15, 0.15, 0.0);
            player.getWorld().spawnParticle(Particle.SNOWFLAKE, point, 2, 0.2, 0.2, 0.2, 0.01);
        }
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.6f, 1.4f);
    }

    // ==================== BOSSBAR HELPER ====================

    private void startCooldownBar(Player player, int cooldownSec, String abilityName, BarColor color, String key) {
        String fullKey = player.getUniqueId() + ":" + key;
        // Reusing a key hides the old bar from its viewers before the new bar replaces it in the
        // map.
        if (cooldownBars.containsKey(fullKey)) {
            cooldownBars.get(fullKey).removeAll();
        }
        BossBar bar = Bukkit.createBossBar(ChatColor.AQUA + abilityName, color, BarStyle.SOLID);
        bar.addPlayer(player);
        cooldownBars.put(fullKey, bar);
        new BukkitRunnable() {
            double remaining = cooldownSec;
            @Override
            public void run() {
                // Runs every 2 ticks and takes 0.1 off a seconds count, so at 20 ticks per second
                // the bar drains in real seconds: a 30 s cooldown gives 300 runs over 600 ticks.
                // Progress falls from 1 toward 0, and because the <= 0 check runs first, a zero
                // cooldown removes the bar at once without dividing by zero.
                if (remaining <= 0) {
                    bar.removeAll();
                    cooldownBars.remove(fullKey);
                    cancel();
                    return;
                }
                bar.setProgress(remaining / cooldownSec);
                remaining -= 0.1;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // ==================== CLEANUP ====================

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        List<ItemDisplay> hovering = playerIceProjectiles.get(uuid);
        // Displays are removed before the maps are cleared, since cleanUpIceProjectiles only drops
        // entries; bars are matched by the "uuid:" prefix used in startCooldownBar.
        if (hovering != null) for (ItemDisplay ice : hovering) ice.remove();
        cleanUpIceProjectiles(event.getPlayer());
        cooldownBars.entrySet().removeIf(entry -> {
            if (entry.getKey().startsWith(uuid + ":")) {
                entry.getValue().removeAll();
                return true;
            }
            return false;
        });
    }
}
