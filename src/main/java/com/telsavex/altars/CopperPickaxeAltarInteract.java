/*
 * Handles an armor stand named "Copper Pickaxe" as a crafting altar backed by the "copperpickaxe"
 * recipe in AltarCrafting. Hand-slot manipulation is blocked. A hit shows the missing ingredient
 * lines, or it consumes the recipe, gives the plugin's copper pickaxe, announces the craft to all
 * online players by title, and removes the altar.
 */
package com.telsavex.altars;

import altar.crafting.AltarCrafting;

import com.telsavex.TelsaVex;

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

public class CopperPickaxeAltarInteract implements Listener {

    private final TelsaVex plugin;

    public CopperPickaxeAltarInteract(TelsaVex plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        ArmorStand armorStand = event.getRightClicked();
        if (armorStand.getCustomName() == null) return;
        
        String name = ChatColor.stripColor(armorStand.getCustomName());
        if (!name.equals("Copper Pickaxe")) return;

        if (event.getSlot() == EquipmentSlot.HAND) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onLeftClick(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof ArmorStand armorStand)) return;
        if (!(event.getDamager() instanceof Player player)) return;
        if (armorStand.getCustomName() == null) return;

        String altarName = ChatColor.stripColor(armorStand.getCustomName());
        if (!altarName.equals("Copper Pickaxe")) return;

        event.setCancelled(true);

        // An empty result means every ingredient is present; each entry is a ready-formatted chat
        // line.
        List<String> missing = AltarCrafting.listMissing(plugin, player, "copperpickaxe");

        if (!missing.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Missing items to craft Copper Pickaxe:");
            for (String line : missing) {
                player.sendMessage(line);
            }
            return;
        }

        // Consumption happens before the pickaxe is added, so the reward is given only once the
        // ingredients are gone.
        AltarCrafting.consumeRecipe(plugin, player, "copperpickaxe");
        // Leftover stacks from a full inventory are dropped naturally at the player's location.
        player.getInventory().addItem(plugin.getCopperPickaxe().createItem()).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));

        String playerName = player.getDisplayName();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Titles go to every online player and include the crafter's display name in grey.
            p.sendTitle(
                ChatColor.GRAY + playerName,
                ChatColor.GRAY + " has crafted a powerful weapon...",
                10, 140, 20
            );
        }

        // Uses the stand's location and name to find and remove the altar once crafting has
        // finished.
        AltarManager.removeAltarNear(armorStand.getLocation(), "Copper Pickaxe");
    }

    /**
     * Counts the total amount across non-null stacks of the given material; two stacks of 64 and
     * 10 give 74.
     */
    private int countItems(Player player, Material material) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) count += item.getAmount();
        }
        return count;
    }
}
