/*
 * Turns an armor stand named "Copper Helmet" into a crafting altar driven by the "copperhelmet"
 * recipe in AltarCrafting. Right-click hand manipulation is blocked. A player's hit either lists
 * the missing ingredients or consumes them, gives the helmet built by the plugin, titles every
 * online player, and removes the altar. Nothing is taken unless listMissing returns an empty list.
 */
package com.telsavex.altars;

import altar.crafting.AltarCrafting;

import com.telsavex.TelsaVex;
import com.telsavex.items.CopperFragment;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class CopperHelmetAltarInteract implements Listener {

    private final TelsaVex plugin;

    public CopperHelmetAltarInteract(TelsaVex plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        ArmorStand armorStand = event.getRightClicked();
        if (armorStand.getCustomName() == null) return;
        
        String name = ChatColor.stripColor(armorStand.getCustomName());
        if (!name.equals("Copper Helmet")) return;

        // Blocks only hand-slot manipulation, so the player cannot take items from or swap items
        // on the stand's hand.
        if (event.getSlot() == EquipmentSlot.HAND) {
            event.setCancelled(true);
        }
    }

    /**
     * HIGHEST priority and ignoreCancelled false let the altar react even when another listener
     * already cancelled the hit.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onLeftClick(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof ArmorStand armorStand)) return;
        if (!(event.getDamager() instanceof Player player)) return;
        if (armorStand.getCustomName() == null) return;

        String altarName = ChatColor.stripColor(armorStand.getCustomName());
        if (!altarName.equals("Copper Helmet")) return;

        event.setCancelled(true);

        // The recipe id here must match the one given to consumeRecipe, or the check and the
        // removal would cover different items.
        List<String> missing = AltarCrafting.listMissing(plugin, player, "copperhelmet");

        if (!missing.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Missing items to craft Copper Helmet:");
            for (String line : missing) {
                player.sendMessage(line);
            }
            return;
        }

        AltarCrafting.consumeRecipe(plugin, player, "copperhelmet");
        // Any part of the helmet that does not fit in the inventory is dropped at the player's
        // location instead of being lost.
        player.getInventory().addItem(plugin.getCopperHelmet().createArmor()).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));

        String playerName = player.getDisplayName();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Every online player receives the same title, shown for 140 ticks after a 10-tick
            // fade-in and before a 20-tick fade-out.
            p.sendTitle(
                ChatColor.GRAY + playerName,
                ChatColor.GRAY + " has crafted a powerful weapon...",
                10, 140, 20
            );
        }

        // The altar is removed only after a successful craft; a failed attempt returns earlier and
        // leaves it standing.
        AltarManager.removeAltarNear(armorStand.getLocation(), "Copper Helmet");
    }

    /**
     * Adds up the stack sizes of every inventory item that CopperFragment.isCopperFragment
     * accepts.
     */
    private int countCopperFragments(Player player) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (CopperFragment.isCopperFragment(item)) count += item.getAmount();
        }
        return count;
    }

    /**
     * Takes fragments from stacks in slot order until the amount is met. Requesting 10 from stacks
     * of 4 and 8 sets them to 0 and 2.
     */
    private void removeCopperFragments(Player player, int amount) {
        int toRemove = amount;
        for (ItemStack item : player.getInventory().getContents()) {
            if (toRemove <= 0) break;
            if (CopperFragment.isCopperFragment(item)) {
                int remove = Math.min(item.getAmount(), toRemove);
                item.setAmount(item.getAmount() - remove);
                toRemove -= remove;
            }
        }
    }
}
