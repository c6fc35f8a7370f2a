package com.telsavex.weapons;

import com.telsavex.TelsaVex;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.libraryaddict.disguise.DisguiseAPI;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;

/** The Wand of Illusion: hitting a mob with it stores that mob's morph, which /lock and /unlock act on. */
public class WandOfIllusionWeapon extends BaseWeapon {

    // Stored mob (EntityType name) and remaining lock uses, per player
    private final Map<UUID, String> storedMobs = new HashMap<>();
    /**
     * Both maps are keyed by player UUID. A player with no entry counts as having no morph and 0
     * lock uses.
     */
    private final Map<UUID, Integer> lockUses = new HashMap<>();

    public WandOfIllusionWeapon(TelsaVex plugin) {
        super(plugin);
    }

    @Override
    public String getWeaponId() {
        return "wandofillusion";
    }

    @Override
    public String getWeaponName() {
        return "<dark_purple>Wand of Illusion";
    }

    @Override
    public Material getBaseMaterial() {
        return Material.NETHERITE_SWORD;
    }

    @Override
    public int getCustomModelData() {
        return 2;
    }

    @Override
    protected String getTooltipStyleKey() {
        return "wandofillusion/wandofillusion";
    }

    @Override
    public ItemStack createWeapon() {
        return buildWeapon(ItemRarity.EPIC, "<gray>Hit a mob to store its morph.", "<gray>/lock keeps it, /unlock frees it.");
    }

    /**
     * A cancelled hit stores nothing.
     */
    @EventHandler(ignoreCancelled = true)
    public void onHitMob(EntityDamageByEntityEvent event) {
        // Only a hit whose damager is the player counts; for a projectile the damager is not the
        // player.
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        // While the morph is locked, further hits keep the stored mob unchanged.
        if (!isHoldingThisWeapon(player) || isMorphLocked(player)) return;

        // Stores the enum name, for example "ZOMBIE".
        String mobName = mob.getType().name();
        // Replaces any mob stored earlier.
        storedMobs.put(player.getUniqueId(), mobName);
        player.sendMessage(ChatColor.DARK_PURPLE + "Morph stored: " + mobName);
    }

    public boolean isDisguised(Player player) {
        return DisguiseAPI.isDisguised(player);
    }

    public boolean hasStoredMorph(Player player) {
        return storedMobs.containsKey(player.getUniqueId());
    }

    public String getStoredMob(Player player) {
        return storedMobs.get(player.getUniqueId());
    }

    public boolean isMorphLocked(Player player) {
        // Locked only while more than 0 uses remain; 0 or a negative count reads as unlocked.
        return getRemainingLockUses(player) > 0;
    }

    public int getRemainingLockUses(Player player) {
        return lockUses.getOrDefault(player.getUniqueId(), 0);
    }

    public void lockMorph(Player player, int uses) {
        // Replaces the remaining count rather than adding to it.
        lockUses.put(player.getUniqueId(), uses);
    }

    public void unlockMorph(Player player) {
        // Clears only the lock; the stored mob stays.
        lockUses.remove(player.getUniqueId());
    }
}
