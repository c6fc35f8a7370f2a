/*
 * Turns a mace into a weapon that gets stronger as its holder kills other players. The kill count
 * is stored in the item's persistent data under KILLS_KEY, and setKills rewrites the lore, custom
 * model data and Wind Burst enchant together so the item always matches its count. Event handlers
 * raise the count on player deaths, hide locked enchantments at enchanting tables and anvils, and
 * turn the swap-hands key into Grapple, or into Hammer Throw while sneaking. A repeating task
 * gives Speed and corrects the model data of held copies. The per-player state in
 * grappleChargeTimers, lastGrapplePress and cooldownBars is cleared when the player quits.
 */
package com.telsavex.weapons;

import altar.crafting.ItemBuilder;
import altar.crafting.ParticleSpawner;

import com.telsavex.TelsaVex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Ability tiers depend only on the kill count stored on each item, so two copies of the weapon can
 * sit at different tiers.
 */
public class KnightfallWeapon extends BaseWeapon {

    private static final MiniMessage mm = MiniMessage.miniMessage();

    /**
     * Built in the constructor because a NamespacedKey needs the plugin instance; it is the
     * persistent-data key read by getKills and written by setKills.
     */
    private final NamespacedKey KILLS_KEY;

    /**
     * Model data values for the three visual tiers, chosen by getCmdForKills: 0–5 kills, 6–9
     * kills, and 10 kills.
     */
    private static final int CMD_BASE       = 15;
    private static final int CMD_WINGED     = 16;
    private static final int CMD_MAX        = 17;

    /**
     * Each player gets three slots, each null or the millisecond timestamp when that grapple
     * charge was spent. A slot is ready again once now >= timestamp + cooldown.
     */
    final Map<UUID, Long[]> grappleChargeTimers = new HashMap<>();
    /**
     * Keys have the form "<uuid>:<ability>", so onQuit can find every bar a player owns by prefix.
     */
    final Map<String, BossBar> cooldownBars = new HashMap<>();

    private final Map<UUID, Long> lastGrapplePress = new HashMap<>();
    private static final long GRAPPLE_PRESS_COOLDOWN_MS = 350; // Debounce for repeated grapple presses

    public KnightfallWeapon(TelsaVex plugin) {
        super(plugin);
        this.KILLS_KEY = new NamespacedKey(plugin, "knightfall_kills");
        // Every instance starts its own repeating passive task, so building this class twice would
        // run the Speed/model-data loop twice.
        startPassiveEffects();
    }

    @Override public String getWeaponId()         { return "knightfall"; }
    @Override public String getWeaponName()       { return "<white><bold>Knightfall</bold></white>"; }
    @Override public Material getBaseMaterial()   { return Material.MACE; }
    @Override public int getCustomModelData()     { return CMD_BASE; }
    @Override protected String getTooltipStyleKey() { return "knightfall/knightfall"; }

    // ===== CREATION =====
    @Override
    public ItemStack createWeapon() {
        // A fresh weapon starts at zero kills: only Cloak is active and it uses the base model.
        return createWeaponWithKills(0);
    }

    /**
     * The kill count goes both into the model data and into persistent data, so getKills and the
     * visual tier agree from the start.
     */
    private ItemStack createWeaponWithKills(int kills) {
        List<String> lore = buildLore(kills);

        return new ItemBuilder(getBaseMaterial())
                .withDisplayName(nameWithTooltip())
                .withLore(withTooltip(lore))
                .withCustomModelData(getCmdForKills(kills))
                .withTooltipStyle(resolveTooltipStyle())
                .withEnchant(Enchantment.UNBREAKING, plugin.getConfig().getInt("enchants.knightfall.unbreaking", 10))
                .withEnchant(Enchantment.MENDING,   plugin.getConfig().getInt("enchants.knightfall.mending", 1))
                .withUnbreakable(true)
                .withRarity(ItemRarity.EPIC)
                .withStringData(WEAPON_KEY, getWeaponId())
                .withIntData(KILLS_KEY, kills)
                .build();
    }

    /**
     * Builds the MiniMessage lore lines. Unlocked milestones get a green check and locked ones a
     * gray cross; the thresholds match the checks in onEntityDeath, onSwapHands and the enchant
     * handlers.
     */
    private List<String> buildLore(int kills) {
        String yes = "<green>✓ ";
        String no  = "<dark_gray>✗ ";

        List<String> lore = new ArrayList<>();
        lore.add("<gray>Grows stronger with player kills.");
        lore.add("<gray>Kills: <white>" + kills);
        lore.add("");
        // Cloak only works at exactly zero kills (see onMeleeHit), so any count above zero shows a
        // dimmed check instead of the green one.
        lore.add((kills == 0 ? yes : "<dark_gray>✓ ") + "<gray>Cloak <dark_gray>(0 kills) <gray>- 10% invis on hit");
        lore.add((kills >= 2 ? yes : no) + "<gray>Wind Burst <dark_gray>(2 kills)");
        // The cooldown seconds come from config when the lore is built, so a config change only
        // shows after setKills rebuilds the lore.
        lore.add((kills >= 4 ? yes : no) + "<yellow>F <gray>Grapple <dark_gray>(4 kills) <dark_gray>⏱" + getGrappleCooldown() + "s");
        lore.add((kills >= 6 ? yes : no) + "<gray>Speed II <dark_gray>(6 kills)");
        lore.add((kills >= 8 ? yes : no) + "<gray>Density/Breach <dark_gray>(8 kills)");
        lore.add((kills >= 10 ? yes : no) + "<yellow>Shift+F <gray>Hammer Throw <dark_gray>(10 kills) <dark_gray>⏱" + getHammerCooldown() + "s");

        return lore;
    }

    // ===== KILL LOGIC =====
    int getKills(ItemStack item) {
        // A null item, an item without meta, or an untagged item all count as 0 kills.
        if (item == null || !item.hasItemMeta()) return 0;
        return item.getItemMeta().getPersistentDataContainer()
                .getOrDefault(KILLS_KEY, PersistentDataType.INTEGER, 0);
    }

    /**
     * Does not clamp the value; the callers keep it between 0 and 10. A null or meta-less item is
     * left as it is.
     */
    private void setKills(ItemStack item, int kills) {
        if (item == null || !item.hasItemMeta()) return;
        
        ItemMeta meta = item.getItemMeta();
        // The count is written to the same meta copy that gets the new lore and model data, so one
        // setItemMeta call applies everything at once.
        meta.getPersistentDataContainer().set(KILLS_KEY, PersistentDataType.INTEGER, kills);
        
        List<String> loreStrings = buildLore(kills);
        
        List<net.kyori.adventure.text.Component> newLore = new ArrayList<>();
        // Tooltip wrapping is applied before deserialising. Italic is turned off because item lore
        // is shown in italics by default.
        for (String s : withTooltip(loreStrings)) {
            newLore.add(mm.deserialize(s).decoration(TextDecoration.ITALIC, false));
        }
        meta.lore(newLore);

        int newCMD = getCmdForKills(kills);
        // Sets both the integer model data and the float-list component. The catch lets this run
        // on servers whose API lacks the component methods; there only the integer is set.
        meta.setCustomModelData(newCMD);
        try {
            var component = meta.getCustomModelDataComponent();
            component.setFloats(List.of((float) newCMD));
            meta.setCustomModelDataComponent(component);
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {}

        // Wind Burst is added at level 1, with the level restriction ignored. It is removed below
        // 2 kills, so lowering the count by command also takes it away.
        if (kills >= 2) {
            meta.addEnchant(Enchantment.WIND_BURST, 1, true);
        } else {
            meta.removeEnchant(Enchantment.WIND_BURST);
        }
        
        // getItemMeta returns a copy, so none of the changes above reach the item until this call.
        item.setItemMeta(meta);
    }

    boolean isKnightfall(ItemStack item) {
        return isThisWeapon(item);
    }

    /**
     * Picks the highest tier the count reaches. For example, 5 kills gives 15, 7 gives 16, and 10
     * gives 17.
     */
    int getCmdForKills(int kills) {
        if (kills >= 10) return CMD_MAX;
        if (kills >= 6) return CMD_WINGED;
        return CMD_BASE;
    }

    // ===== CONFIG HELPERS =====
    private int getGrappleCooldown() {
        // Charge recharge time in seconds; the default is 15. Callers multiply it by 1000 to get
        // milliseconds.
        return plugin.getConfig().getInt("abilities.knightfall.grapple.cooldown", 15);
    }

    private double getGrappleLaunchHeight() {
        return plugin.getConfig().getDouble("abilities.knightfall.grapple.launch-height", 0.7);
    }

    private int getHammerCooldown() {
        return plugin.getConfig().getInt("abilities.knightfall.hammer_throw.cooldown", 30);
    }

    private double getHammerDamage() {
        return plugin.getConfig().getDouble("abilities.knightfall.hammer_throw.damage", 10.0);
    }

    int getSpeedKillsRequired() {
        return plugin.getConfig().getInt("passives.knightfall.speed.kills-required", 6);
    }

    /**
     * This is the displayed Speed level; the passive task subtracts 1 to get the potion amplifier,
     * so the default 2 becomes amplifier 1.
     */
    int getSpeedLevel() {
        return plugin.getConfig().getInt("passives.knightfall.speed.level", 2);
    }

    // ===== PASSIVE LOOP (Speed + CMD Update) =====
    private void startPassiveEffects() {
        // Runs every 20 ticks after a 20-tick delay and looks only at main-hand items. Speed lasts
        // 40 ticks, so each run refreshes it before it ends, and it fades about two seconds after
        // the weapon leaves the hand.
        new BukkitRunnable() {
            public void run() {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    ItemStack mainHand = p.getInventory().getItemInMainHand();
                    if (!isKnightfall(mainHand)) continue;

                    int kills = getKills(mainHand);
                    
                    if (kills >= getSpeedKillsRequired()) {
                        // Not ambient, no particles, icon shown; the amplifier is the configured
                        // level minus one.
                        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 40, getSpeedLevel() - 1, false, false, true));
                    }

                    int expectedCMD = getCmdForKills(kills);
                    ItemMeta meta = mainHand.getItemMeta();
                    // Fixes copies whose model data does not match their kill tier, so the model
                    // updates without any kill or command happening.
                    if (meta != null && meta.getCustomModelData() != expectedCMD) {
                        meta.setCustomModelData(expectedCMD);
                        try {
                            var component = meta.getCustomModelDataComponent();
                            component.setFloats(List.of((float) expectedCMD));
                            meta.setCustomModelDataComponent(component);
                        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {}
                        mainHand.setItemMeta(meta);
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    // ===== MELEE HIT (Cloak at 0 kills) =====
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMeleeHit(EntityDamageByEntityEvent e) {
        // Runs at MONITOR with ignoreCancelled, so it only reacts to hits that actually went
        // through.
        if (!(e.getDamager() instanceof Player p)) return;
        ItemStack weapon = p.getInventory().getItemInMainHand();
        if (!isKnightfall(weapon)) return;
        if (!(e.getEntity() instanceof LivingEntity)) return;

        int kills = getKills(weapon);
        // Cloak only works at zero kills; from the first kill on, this handler does nothing.
        if (kills == 0) {
            // Math.random() is uniform on [0,1), so this is true on about 10% of hits.
            // Invisibility then lasts 60 ticks, or three seconds.
            if (Math.random() < 0.10) {
                p.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 60, 0, false, false, true));
                ParticleSpawner.spawnWitchParticles(p.getWorld(), p.getLocation().add(0, 1, 0), 20, 0.5, 0.5, 0.5, 0);
                p.playSound(p.getLocation(), Sound.ENTITY_ILLUSIONER_MIRROR_MOVE, 0.8f, 1.2f);
                p.sendActionBar(mm.deserialize("<dark_purple>[Knightfall] <gray>Cloak activated!"));
            }
        }
    }
    // ===== KILL TRACKING =====
    @EventHandler
    public void onEntityDeath(EntityDeathEvent e) {
        // Only player deaths with a player killer count. The weapon is checked in the killer's
        // main hand when the death happens, not when the fatal hit landed.
        if (!(e.getEntity() instanceof Player victim)) return;
        
        Player killer = victim.getKiller();
        if (killer == null) return;
        
        ItemStack weapon = killer.getInventory().getItemInMainHand();
        if (!isKnightfall(weapon)) return;

        int kills = getKills(weapon);
        // At 10 kills the count is already at its cap, so nothing is sent and no sound plays.
        if (kills >= 10) return;

        kills++;
        setKills(weapon, kills);

        killer.sendMessage(mm.deserialize("<dark_purple>[Knightfall] <light_purple>Kill count: " + kills));
        killer.playSound(killer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 2f);

        // Unlock messages are sent only when the count lands exactly on a milestone; the kill
        // message above is sent on every counted kill.
        switch (kills) {
            case 2 -> killer.sendMessage(mm.deserialize("<dark_purple>[Knightfall] <gold>Wind Burst unlocked!"));
            case 4 -> killer.sendMessage(mm.deserialize("<dark_purple>[Knightfall] <gold>Grapple unlocked! <gray>(F key)"));
            case 6 -> killer.sendMessage(mm.deserialize("<dark_purple>[Knightfall] <gold>Speed II unlocked!"));
            case 8 -> killer.sendMessage(mm.deserialize("<dark_purple>[Knightfall] <gold>Density/Breach enabled!"));
            case 10 -> killer.sendMessage(mm.deserialize("<dark_purple>[Knightfall] <gold><bold>MAX KILLS! Hammer Throw unlocked! <reset><gray>(Shift+F)"));
        }
    }

    @EventHandler
    public void onEnchant(EnchantItemEvent e) {
        // Filters the table's offered enchantments by the weapon's kill count and removes locked
        // entries from the event's map in place.
        ItemStack item = e.getItem();
        if (!isKnightfall(item)) return;
        int kills = getKills(item);

        Map<Enchantment, Integer> toAdd = e.getEnchantsToAdd();
        var it = toAdd.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            // Matches on substrings of the enchantment key's path, so for example "wind_burst" is
            // caught by "wind".
            String key = entry.getKey().getKey().getKey().toLowerCase();
            if (key.contains("wind") && kills < 2) {
                it.remove();
            } else if ((key.contains("density") || key.contains("breach")) && kills < 8) {
                it.remove();
            }
        }
        
        // If the filter removed everything, the enchant is cancelled. Otherwise it goes ahead with
        // only the allowed enchantments.
        if (toAdd.isEmpty()) {
            e.setCancelled(true);
            if (e.getEnchanter() != null) {
                e.getEnchanter().sendActionBar(mm.deserialize("<red>Knightfall needs more kills to unlock that enchantment!"));
            }
        }
    }
    @EventHandler
    public void onAnvilPrepare(PrepareAnvilEvent e) {
        ItemStack result = e.getResult();
        if (result == null) return;

        ItemStack first = e.getInventory().getItem(0);
        ItemStack second = e.getInventory().getItem(1);
        
        ItemStack knightfall = null;
        if (first != null && isKnightfall(first)) knightfall = first;
        else if (second != null && isKnightfall(second)) knightfall = second;

        if (knightfall == null) return;

        int kills = getKills(knightfall);
        boolean blocked = false;

        // One locked enchantment on the result is enough to clear the whole result; the anvil does
        // not just leave that enchantment out.
        for (Enchantment ench : result.getEnchantments().keySet()) {
            String key = ench.getKey().getKey().toLowerCase();
            if (key.contains("wind") && kills < 2) {
                blocked = true;
                break;
            }
            if ((key.contains("density") || key.contains("breach")) && kills < 8) {
                blocked = true;
                break;
            }
        }

        if (blocked) {
            e.setResult(null);
        }
    }
    // ===== F TRIGGERS (Grapple / Hammer Throw) =====
    @EventHandler(ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent e) {
        Player p = e.getPlayer();
        if (skipDefaultActivation(p)) return;
        ItemStack weapon = p.getInventory().getItemInMainHand();
        if (!isKnightfall(weapon)) return;

        e.setCancelled(true);

        int kills = getKills(weapon);
        // Sneaking picks Hammer Throw, which needs 10 kills; otherwise Grapple, which needs 4
        // kills.
        if (p.isSneaking()) {
            if (kills < 10) {
                p.sendActionBar(mm.deserialize("<red>Hammer Throw requires 10 kills!"));
                return;
            }
            useHammerThrow(p);
        } else {
            if (kills < 4) {
                p.sendActionBar(mm.deserialize("<red>Grapple requires 4 kills!"));
                return;
            }
            useGrapple(p);
        }
    }

    // ===== MULTI-CHARGE GRAPPLE =====

    private int getAvailableCharges(Player p) {
        // A player with no timer array has never used a charge, so all 3 are ready. For example,
        // with a 15 s cooldown, timers [t, t+5000, null] and now = t+16000 give 2 ready: slot 0
        // has passed 15000 ms, slot 1 has only 11000 ms, and slot 2 is null.
        UUID id = p.getUniqueId();
        Long[] timers = grappleChargeTimers.get(id);
        if (timers == null) return 3;
        long now = System.currentTimeMillis();
        long cdMs = getGrappleCooldown() * 1000L;
        int ready = 0;
        for (int i = 0; i < 3; i++) {
            if (timers[i] == null || now >= timers[i] + cdMs) ready++;
        }
        return ready;
    }

    int getChargesOnCooldown(Player p) {
        return 3 - getAvailableCharges(p);
    }

    /**
     * Puts the current time into the first ready slot. If no slot is ready, nothing changes, so
     * callers check getAvailableCharges first.
     */
    private synchronized void consumeCharge(Player p) {
        UUID id = p.getUniqueId();
        Long[] timers = grappleChargeTimers.computeIfAbsent(id, k -> new Long[3]);
        long now = System.currentTimeMillis();
        long cdMs = getGrappleCooldown() * 1000L;

        for (int i = 0; i < 3; i++) {
            if (timers[i] == null || now >= timers[i] + cdMs) {
                timers[i] = now;
                break;
            }
        }
    }

    // ===== GRAPPLE (F — Chain Hook logic) =====
    private void useGrapple(Player p) {
        // The order matters: debounce, charge check, target check, then spend the charge, launch,
        // start the pull task, and refresh the boss bar.
        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();

        // Ignore presses that come in too quickly after the last one
        Long lastPress = lastGrapplePress.get(id);
        // The timestamp is only updated on presses that get through. For example, presses at 1000,
        // 1200 and 1400 ms: 1200 is ignored (200 < 350), and 1400 is measured against 1000, so it
        // passes.
        if (lastPress != null && now - lastPress < GRAPPLE_PRESS_COOLDOWN_MS) return;
        lastGrapplePress.put(id, now);

        // Check charges
        if (getAvailableCharges(p) <= 0) {
            p.sendActionBar(mm.deserialize("<red>No grapple charges! Recharging..."));
            return;
        }

        // Find target block the player is looking at
        Block targetBlock = p.getTargetBlockExact(40);
        // Looks along the player's view for up to 40 blocks; null means nothing was hit in range.
        if (targetBlock == null || targetBlock.getType() == Material.AIR) {
            p.sendActionBar(mm.deserialize("<red>No block in range!"));
            return;
        }

        // Target the center of the block
        Location target = targetBlock.getLocation().add(0.5, 0.5, 0.5);

        // Consume one charge
        consumeCharge(p);
        // Counted after the charge is spent, so the action bar shows how many are left, e.g. 2/3
        // after the first use.
        int chargesLeft = getAvailableCharges(p);
        p.sendActionBar(mm.deserialize("<dark_purple>[Knightfall] <gray>Grapple! (" + chargesLeft + "/3 charges)"));

        // Sound effect
        p.playSound(p.getLocation(), Sound.ENTITY_FISHING_BOBBER_RETRIEVE, 1f, 0.6f);
        p.playSound(p.getLocation(), Sound.BLOCK_CHAIN_PLACE, 1f, 1.5f);

        // Immediate initial launch towards target
        Vector initialDir = target.toVector().subtract(p.getLocation().toVector()).normalize().multiply(2);
        p.setVelocity(initialDir);

        double launchHeight = getGrappleLaunchHeight();

        // Animate chain and continuous pull
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // The pull lasts at most 20 ticks (one second) and also ends when the player logs
                // out or arrives.
                if (!p.isOnline() || ticks >= 20) {
                    cancel();
                    return;
                }

                // The landing distance is measured from the feet, but the chain below is drawn
                // from the eyes.
                double distance = p.getLocation().distance(target);
                
                // Visual: Draw particle trail (chain)
                Location start = p.getEyeLocation();
                Vector direction = target.toVector().subtract(start.toVector()).normalize();
                double totalDist = start.distance(target);
                
                // Places chain particles every 0.35 blocks along the line; a 14-block gap gives
                // about 40 points with 3 particles each.
                for (double d = 0; d < totalDist; d += 0.35) {
                    Location particleLoc = start.clone().add(direction.clone().multiply(d));
                    particleLoc.getWorld().spawnParticle(Particle.BLOCK_CRUMBLE,
                            particleLoc,
                            3, 0.05, 0.05, 0.05, 0,
                            Material.CHAIN.createBlockData());
                }

                // Landed on target
                if (distance <= 1.5) {
                    Vector landingHop = p.getLocation().getDirection().setY(0).normalize().multiply(1.2);
                    landingHop.setY(1.0);
                    p.setVelocity(landingHop);
                    
                    p.playSound(p.getLocation(), Sound.ENTITY_WIND_CHARGE_WIND_BURST, 1f, 1.2f);
                    p.getWorld().spawnParticle(Particle.CLOUD,
                            p.getLocation().add(0, 1, 0),
                            20, 0.4, 0.4, 0.4, 0.05);
                    cancel();
                    return;
                }

                // Continuous pull toward the target
                Vector pullDir = target.toVector().subtract(p.getLocation().toVector()).normalize();
                Vector pullVel = pullDir.multiply(2);
                p.setVelocity(pullVel);

                // Play chain rattling sound
                p.getWorld().playSound(p.getLocation(), Sound.BLOCK_CHAIN_BREAK, 0.4f, 1f);

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Rebuilds the grapple bar so it covers the charge just spent.
        updateGrappleBossBar(p);
    }

    /**
     * Removes any existing grapple bar first, so each player has at most one. No bar is made while
     * all three charges are ready.
     */
    private void updateGrappleBossBar(Player p) {
        String key = p.getUniqueId() + ":knightfall_grapple";
        if (cooldownBars.containsKey(key)) {
            cooldownBars.get(key).removeAll();
            cooldownBars.remove(key);
        }

        int onCd = getChargesOnCooldown(p);
        if (onCd <= 0) return; // All charges ready, no bar needed

        long cdMs = getGrappleCooldown() * 1000L;
        BossBar bar = Bukkit.createBossBar("", BarColor.PURPLE, BarStyle.SOLID);
        bar.addPlayer(p);
        cooldownBars.put(key, bar);

        // Refreshes every 2 ticks and removes itself once the player is offline or every charge
        // has recharged.
        new BukkitRunnable() {
            public void run() {
                if (!p.isOnline()) {
                    bar.removeAll();
                    cooldownBars.remove(key);
                    cancel();
                    return;
                }
                int stillOnCd = getChargesOnCooldown(p);
                if (stillOnCd <= 0) {
                    bar.removeAll();
                    cooldownBars.remove(key);
                    cancel();
                    return;
                }

                // Show time until the last charge on cooldown finishes
                UUID id = p.getUniqueId();
                Long[] timers = grappleChargeTimers.get(id);
                long now = System.currentTimeMillis();
                // Progress is the longest remaining time divided by the cooldown. Timers that have
                // already expired give negative values and never beat the starting 0. For example,
                // 6000 ms left of 15000 shows as 0.4.
                long longestRemaining = 0;
                if (timers != null) {
                    for (int i = 0; i < 3; i++) {
                        if (timers[i] != null) {
                            long remaining = (timers[i] + cdMs) - now;
                            if (remaining > longestRemaining) longestRemaining = remaining;
                        }
                    }
                }

                double pct = Math.max(0, Math.min(1, (double) longestRemaining / cdMs));
                bar.setProgress(pct);
                bar.setTitle("§5Grapple Cooldown x" + stillOnCd);
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // ===== HAMMER THROW (Shift+F — Spinning Throw) =====
    private void useHammerThrow(Player p) {
        // Uses the plugin's shared cooldown manager. The cooldown is set before the throw, so a
        // miss uses it up too.
        String cdKey = "knightfall_throw";

        if (plugin.getCooldownManager().isOnCooldown(p, cdKey)) {
            p.sendActionBar(mm.deserialize("<red>Hammer Throw on cooldown! <yellow>(" +
                    plugin.getCooldownManager().getRemainingCooldownFormatted(p, cdKey) + " remaining)"));
            return;
        }

        plugin.getCooldownManager().setCooldown(p, cdKey, getHammerCooldown() * 1000L);
        startCooldownBar(p, getHammerCooldown(), "Hammer Throw", BarColor.PURPLE, cdKey);

        p.swingMainHand();

        // The display shows a clone of the held mace, so it keeps the current model tier and
        // enchants while the player keeps the real item.
        final ItemStack mace = p.getInventory().getItemInMainHand().clone();
        // Starts one block in front of the eyes. The direction is fixed at throw time, so turning
        // afterwards does not steer the hammer.
        final Location start = p.getEyeLocation().add(p.getLocation().getDirection().normalize().multiply(1.0));
        final Vector direction = p.getLocation().getDirection().normalize();
        final World world = p.getWorld();
        final double damage = getHammerDamage();

        // Configuring inside the spawn callback sets the transform before the display first
        // appears: rotated 90° about X to lie flat, at 1.5x scale, fully lit, with 1-tick teleport
        // interpolation to smooth each move.
        ItemDisplay display = world.spawn(start, ItemDisplay.class, d -> {
            d.setItemStack(mace);
            // Lay the item flat at 1.5x scale
            d.setTransformation(new Transformation(
                    new Vector3f(0, 0, 0),
                    new AxisAngle4f((float) Math.toRadians(90), 1, 0, 0),
                    new Vector3f(1.5f, 1.5f, 1.5f),
                    new AxisAngle4f(0, 0, 0, 1)
            ));
            d.setBrightness(new Display.Brightness(15, 15));
            d.setTeleportDuration(1);
        });

        world.playSound(p.getLocation(), Sound.ENTITY_WIND_CHARGE_WIND_BURST, 1f, 0.6f);
        world.playSound(p.getLocation(), Sound.BLOCK_CHAIN_BREAK, 1f, 0.1f);

        // Half-size of the box searched around the hammer, so hits land within 1.5 blocks on each
        // axis.
        final double reach = 1.5;

        new BukkitRunnable() {
            int ticks = 0;
            Location pos = start.clone();
            boolean returning = false;
            float rotation = 0;

            @Override
            public void run() {
                if (display.isDead() || !p.isOnline()) {
                    removeDisplay();
                    cancel();
                    return;
                }

                // Spin the hammer on its handle (Y-axis spin while flat)
                rotation += 0.5f;
                display.setTransformation(new Transformation(
                        new Vector3f(0, 0, 0),
                        new AxisAngle4f((float) Math.toRadians(90), 1, 0, 0),
                        new Vector3f(1.5f, 1.5f, 1.5f),
                        new AxisAngle4f(rotation, 0, 1, 0)
                ));

                // Outward the hammer moves 1.5 blocks per tick for 20 ticks, up to 30 blocks, and
                // can hit something. On the way back it only moves.
                if (!returning) {
                    // Forward phase
                    double speed = 1.5;
                    pos.add(direction.clone().multiply(speed));
                    display.teleport(pos);
                    ticks++;

                    // Particles
                    world.spawnParticle(Particle.CRIT, pos, 4, 0.15, 0.15, 0.15, 0);

                    // Hit logic
                    for (Entity e : world.getNearbyEntities(pos, reach, reach, reach)) {
                        if (e instanceof LivingEntity le) {
                            if (le.equals(p) || le instanceof ItemDisplay) continue;
                            
                            // Skip trusted players
                            if (le instanceof Player target && plugin.getTrustManager().isTrusted(p, target)) {
                                continue;
                            }

                            applyTrueDamage(le, damage, p, true);
                            
                            // Pull the target toward the thrower
                            Vector knockback = p.getLocation().toVector().subtract(le.getLocation().toVector());
                            double dist = knockback.length();
                            if (dist > 0.1) {
                                // Pull strength grows with distance and is capped at 2.0: 10
                                // blocks gives 0.6 + 1.0 = 1.6, while 20 blocks reaches the cap. Y
                                // is then raised to at least 0.3 so the target is lifted.
                                knockback.normalize().multiply(Math.min(2.0, 0.6 + dist * 0.1));
                                knockback.setY(Math.max(0.3, knockback.getY()));
                                le.setVelocity(knockback);
                            }

                            world.playSound(pos, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1f, 1f);
                            world.spawnParticle(Particle.ELECTRIC_SPARK, pos, 30, 0.5, 0.5, 0.5, 0);
                            removeDisplay();
                            cancel();
                            return;
                        }
                    }

                    // Start returning after max range
                    if (ticks >= 20) returning = true;

                } else {
                    // Return phase - Hammer flies back to player
                    Vector toPlayer = p.getEyeLocation().toVector().subtract(pos.toVector());
                    double dist = toPlayer.length();

                    if (dist <= 2.0) {
                        removeDisplay();
                        cancel();
                        return;
                    }

                    Vector returnDir = toPlayer.normalize().multiply(1.5);
                    pos.add(returnDir);
                    display.teleport(pos);

                    world.spawnParticle(Particle.CRIT, pos, 4, 0.15, 0.15, 0.15, 0);
                }
            }

            // Guards against removing a display that is already dead, since several exit paths
            // call this.
            private void removeDisplay() {
                if (!display.isDead()) {
                    display.remove();
                }
            }

        }.runTaskTimer(plugin, 0L, 1L);
    }

    // ===== GENERIC BOSS BAR =====
    private void startCooldownBar(Player p, int seconds, String title, BarColor color, String cdKey) {
        // Only shows progress and counts its own time: each run every 2 ticks takes 0.1 s off, so
        // 30 seconds takes 300 runs, or 600 ticks. An existing bar with the same key is hidden
        // from the player before the new one is made.
        String key = p.getUniqueId() + ":" + cdKey;
        if (cooldownBars.containsKey(key)) {
            cooldownBars.get(key).removeAll();
        }

        BossBar bar = Bukkit.createBossBar(ChatColor.DARK_PURPLE + title, color, BarStyle.SOLID);
        bar.addPlayer(p);
        cooldownBars.put(key, bar);

        new BukkitRunnable() {
            double remaining = seconds;

            public void run() {
                if (remaining <= 0) {
                    bar.removeAll();
                    cooldownBars.remove(key);
                    cancel();
                    return;
                }
                // Fills from 1 down toward 0. For example, with 30 s total and 12 s left, it shows
                // 0.4.
                bar.setProgress(Math.max(0, remaining / seconds));
                remaining -= 0.1;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // ===== COMMANDS =====
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Commands are matched on the label that was used. Anything not matched here goes to the
        // base class.
        if (label.equalsIgnoreCase("knightfallmax")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("This command can only be used by players.");
                return true;
            }
            if (!sender.isOp()) {
                sender.sendMessage("§cYou must be an operator to use this command.");
                return true;
            }

            // Defaults to the sender; a player name in the first argument picks another online
            // player instead.
            Player target = (Player) sender;
            if (args.length > 0) {
                target = Bukkit.getPlayer(args[0]);
                if (target == null) {
                    sender.sendMessage("§cPlayer not found: " + args[0]);
                    return true;
                }
            }

            ItemStack weapon = target.getInventory().getItemInMainHand();
            if (!isKnightfall(weapon)) {
                sender.sendMessage("§cTarget must be holding Knightfall!");
                return true;
            }

            // Goes through setKills, so lore, model and Wind Burst are updated right away, but no
            // milestone messages are sent.
            setKills(weapon, 10);
            target.sendMessage(mm.deserialize("<dark_purple>[Knightfall] <gold><bold>Kill count set to MAX (10)! All abilities unlocked!"));
            if (!target.equals(sender)) {
                sender.sendMessage("§aSet " + target.getName() + "'s Knightfall kills to 10.");
            }
            target.playSound(target.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 2f);
            return true;
        }

        if (label.equalsIgnoreCase("knightfallsetkills")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("This command can only be used by players.");
                return true;
            }
            if (!sender.isOp()) {
                sender.sendMessage("§cYou must be an operator to use this command.");
                return true;
            }

            if (args.length < 1) {
                sender.sendMessage("§cUsage: /knightfallsetkills <kills> [player]");
                return true;
            }

            int kills;
            try {
                kills = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                sender.sendMessage("§cInvalid number: " + args[0]);
                return true;
            }
            // Keeps the value in the weapon's 0–10 range: 15 becomes 10 and -3 becomes 0.
            kills = Math.max(0, Math.min(10, kills));

            Player target = (Player) sender;
            if (args.length > 1) {
                target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    sender.sendMessage("§cPlayer not found: " + args[1]);
                    return true;
                }
            }

            ItemStack weapon = target.getInventory().getItemInMainHand();
            if (!isKnightfall(weapon)) {
                sender.sendMessage("§cTarget must be holding Knightfall!");
                return true;
            }

            setKills(weapon, kills);
            target.sendMessage(mm.deserialize("<dark_purple>[Knightfall] <light_purple>Kill count set to " + kills));
            if (!target.equals(sender)) {
                sender.sendMessage("§aSet " + target.getName() + "'s Knightfall kills to " + kills + ".");
            }
            target.playSound(target.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 2f);
            return true;
        }

        return super.onCommand(sender, cmd, label, args);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        grappleChargeTimers.remove(uuid);
        lastGrapplePress.remove(uuid);
        cooldownBars.entrySet().removeIf(en -> {
            if (en.getKey().startsWith(uuid + ":")) {
                en.getValue().removeAll();
                return true;
            }
            return false;
        });
    }
}
