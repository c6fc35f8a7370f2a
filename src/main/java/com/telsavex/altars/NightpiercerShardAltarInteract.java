package com.telsavex.altars;

import altar.crafting.AltarCrafting;

import com.telsavex.TelsaVex;
import com.telsavex.items.NightpiercerShard;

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
 * Left-click interaction handler for Nightpiercer Shard crafting altar
 * Crafts the component required for the Nightpiercer weapon.
 */
public class NightpiercerShardAltarInteract implements Listener {

    private final TelsaVex plugin;

    public NightpiercerShardAltarInteract(TelsaVex plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        ArmorStand armorStand = event.getRightClicked();
        if (armorStand.getCustomName() != null
            && ChatColor.stripColor(armorStand.getCustomName()).equals("Nightpiercer Shard")) {
            // Cancels main-hand manipulation so the altar's displayed equipment cannot be taken or
            // swapped.
            if (event.getSlot() == EquipmentSlot.HAND) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * HIGHEST with ignoreCancelled false lets the craft run even if another listener cancelled the
     * hit. This cancel also comes after lower-priority listeners.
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
        // Only named stands can be altars. The name is matched with colour codes stripped.
        if (armorStand.getCustomName() == null) return;

        Player player = (Player) event.getDamager();

        // Check if this is the Nightpiercer Shard Altar (named "Nightpiercer Shard")
        if (!ChatColor.stripColor(armorStand.getCustomName()).equals("Nightpiercer Shard")) {
            return;
        }

        // Cancel the damage event
        event.setCancelled(true);

        // Check if player has all required materials
        List<String> missing = AltarCrafting.listMissing(plugin, player, "nightpiercershard");
        // Ingredients are checked before consumeRecipe, so a failed attempt removes nothing. The
        // key "nightpiercershard" must be the same in both calls.
        if (!missing.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Missing items to craft Nightpiercer Shard:");
            for (String m : missing)
                player.sendMessage(m);
            return;
        }

        // Consume configured ingredients and craft Nightpiercer Shard
        AltarCrafting.consumeRecipe(plugin, player, "nightpiercershard");

        // Craft the Nightpiercer Shard using the NightpiercerShard helper
        ItemStack piece = NightpiercerShard.createNightpiercerShard();
        // Stacks that do not fit in the inventory are dropped at the player's feet.
        player.getInventory().addItem(piece).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));

        // Title announcement for crafting component
        String playerDisplayName = player.getDisplayName();
        // A component craft gets only this title, with no weapon broadcast. Timing is 10, 140 and
        // 20 ticks, about 8.5 seconds.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            onlinePlayer.sendTitle(
                    ChatColor.GRAY + playerDisplayName,
                    ChatColor.GRAY + " has crafted a crafting component...",
                    10, 140, 20);
        }

        // Remove the altar
        AltarManager.removeAltarNear(armorStand.getLocation(), "Nightpiercer Shard");
    }

    /**
     * Counts the number of items of a material in the player's inventory
     *
     * @param player   The player
     * @param material The material to count
     * @return Total count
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
