package com.telsavex.altars;

import altar.crafting.AltarCrafting;

import com.telsavex.TelsaVex;
import com.telsavex.weapons.PaladinBattleAxeWeapon;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Left-click interaction handler for Paladin's Battle Axe crafting altar
 * Left-click to craft the Paladin's Battle Axe when the player has all required materials
 */
public class PaladinBattleAxeAltarInteract implements Listener {

    private final TelsaVex plugin;

    public PaladinBattleAxeAltarInteract(TelsaVex plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        ArmorStand armorStand = event.getRightClicked();

        // Check if this is a Paladin's Battle Axe Altar armor stand
        if (armorStand.getCustomName() != null
            && ChatColor.stripColor(armorStand.getCustomName()).equals("Paladin's Battle Axe")) {

            // Cancels main-hand manipulation so the altar's displayed equipment cannot be taken or
            // swapped.
            if (event.getSlot() == EquipmentSlot.HAND) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * HIGHEST with ignoreCancelled false lets the craft run even if another listener cancelled the
     * hit. This cancel is also applied last among lower priorities.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onLeftClick(EntityDamageByEntityEvent event) {
        // Check if the entity is an armor stand
        if (!(event.getEntity() instanceof ArmorStand))
            return;

        // Check if the damager is a player
        if (!(event.getDamager() instanceof Player))
            return;

        // Null check for custom name
        ArmorStand armorStand = (ArmorStand) event.getEntity();
        // Unnamed stands keep normal damage. Named ones must read "Paladin's Battle Axe" once
        // colour codes are stripped.
        if (armorStand.getCustomName() == null) return;

        Player player = (Player) event.getDamager();

        // Check if this is the Paladin's Battle Axe Altar (named "Paladin's Battle Axe")
        if (!ChatColor.stripColor(armorStand.getCustomName()).equals("Paladin's Battle Axe")) {
            return;
        }

        // Cancel the damage event so that it does not hurt the armor stand
        event.setCancelled(true);

        // Refresh the altar hologram
        AltarManager.refreshHologram(plugin, armorStand, "Paladin's Battle Axe", org.bukkit.ChatColor.GOLD, "paladinbattleaxe", 0.0);

        // The hologram above is refreshed on every hit, before the ingredient check, so a failed
        // attempt also updates it. "paladinbattleaxe" must be the same key in both AltarCrafting
        // calls.
        List<String> missing = AltarCrafting.listMissing(plugin, player, "paladinbattleaxe");

        // Nothing is consumed unless every ingredient is present.
        if (!missing.isEmpty()) {
            player.sendMessage(org.bukkit.ChatColor.RED + "Missing items to craft Paladin's Battle Axe:");
            for (String m : missing) player.sendMessage(m);
            return;
        }

        // Consume configured ingredients and craft Paladin's Battle Axe
        AltarCrafting.consumeRecipe(plugin, player, "paladinbattleaxe");

        // Craft the Paladin's Battle Axe weapon
        PaladinBattleAxeWeapon paladinBattleAxeWeapon = new PaladinBattleAxeWeapon(plugin);
        // Stacks returned by addItem did not fit and are dropped at the player's feet.
        player.getInventory().addItem(paladinBattleAxeWeapon.createWeapon()).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));

        // Title announcement to all online players
        String playerDisplayName = player.getDisplayName();
        // Timing is 10 ticks fade-in, 140 stay and 20 fade-out, about 8.5 seconds.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            onlinePlayer.sendTitle(
                ChatColor.GRAY + playerDisplayName,
                ChatColor.GRAY + " has crafted a powerful weapon...",
                10, 140, 20
            );
        }
        // Uses the altar's location before removeAltarNear runs below.
        AltarManager.broadcastWeaponCraft(plugin, player, paladinBattleAxeWeapon.getWeaponName(), armorStand.getLocation());

        // Remove the altar
        AltarManager.removeAltarNear(armorStand.getLocation(), "Paladin's Battle Axe");
    }

    /**
     * Counts the number of items a player has in their inventory
     * @param player The player to check
     * @param material The material to count
     * @return The total count of the material
     */
    private int countItems(Player player, Material material) {
        // Counts every stack of the material, regardless of name or meta.
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                count += item.getAmount();
            }
        }
        return count;
    }
}
