/*
 * Treats an armor stand named "Pale Shard" (after color stripping) as a one-time altar that crafts
 * a Pale Shard. Hand-slot manipulation of the stand is blocked. A player's melee hit checks the
 * "paleshard" recipe through AltarCrafting, consumes it, gives the shard, announces the owner by
 * display name to every online player, and removes the altar. Unlike the crossbow altar, it has no
 * role gate.
 */
package com.telsavex.altars;

import altar.crafting.AltarCrafting;

import com.telsavex.TelsaVex;
import com.telsavex.items.PaleShard;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Handles player interaction with the Pale Shard altar.
 */
public class PaleShardAltarInteract implements Listener {

    private final TelsaVex plugin;

    public PaleShardAltarInteract(TelsaVex plugin) {
        this.plugin = plugin;
    }

    /**
     * Blocks only manipulation of the stand's hand slot, so the altar's hand item cannot be taken.
     */
    @EventHandler
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        org.bukkit.entity.ArmorStand armorStand = event.getRightClicked();
        String armorStandName = armorStand.getCustomName();

        if (armorStandName != null && ChatColor.stripColor(armorStandName).equals("Pale Shard")) {
            if (event.getSlot() == EquipmentSlot.HAND) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * With ignoreCancelled false, crafting still happens if an earlier listener cancelled the hit.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST, ignoreCancelled = false)
    public void onLeftClick(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof org.bukkit.entity.ArmorStand))
            return;

        org.bukkit.entity.ArmorStand altarStand = (org.bukkit.entity.ArmorStand) event.getEntity();
        if (!(event.getDamager() instanceof org.bukkit.entity.Player))
            return;

        org.bukkit.entity.Player player = (org.bukkit.entity.Player) event.getDamager();

        if (altarStand.getCustomName() == null)
            return;
        String armorStandName = ChatColor.stripColor(altarStand.getCustomName());
        if (!armorStandName.equals("Pale Shard"))
            return;

        // Stops the stand from taking damage on every qualifying hit, including ones that fail the
        // recipe check.
        event.setCancelled(true);

        // Use shared crafting utility
        java.util.List<String> missing = AltarCrafting.listMissing(plugin, player, "paleshard");
        if (!missing.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Missing items to craft Pale Shard:");
            for (String miss : missing)
                player.sendMessage(miss);
            return;
        }
        // Runs only after an empty missing list, so a partial recipe is never taken.
        AltarCrafting.consumeRecipe(plugin, player, "paleshard");

        ItemStack paleShard = PaleShard.createPaleShard();

        // Give item to player
        player.getInventory().addItem(paleShard).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));

        // Notify all players
        String playerName = player.getDisplayName();
        for (Player playerOnline : Bukkit.getOnlinePlayers()) {
            // The timings 10, 140 and 20 ticks give a 0.5 s fade-in, a 7 s display and a 1 s
            // fade-out at 20 ticks per second.
            playerOnline.sendTitle(ChatColor.GRAY + playerName, ChatColor.GRAY + " has obtained a Pale Shard...", 10, 140, 20);
        }

        // Remove altar
        AltarManager.removeAltarNear(altarStand.getLocation(), "Pale Shard");
    }
}
