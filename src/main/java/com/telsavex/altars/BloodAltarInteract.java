/*
 * Turns an armor stand named Bloodlust into a crafting station. Right-click manipulation of its
 * hand slot is cancelled, so the displayed item stays put. A player's hit on the stand is
 * cancelled, and then AltarCrafting checks the "bloodlust" recipe. If anything is missing, the
 * player gets the list of missing items. Otherwise the recipe is consumed, the weapon from the
 * plugin's shared BloodlustWeapon is given, every online player is shown a title, the craft is
 * broadcast, and the altar near the stand is removed.
 */
package com.telsavex.altars;

import altar.crafting.AltarCrafting;

import com.telsavex.TelsaVex;
import com.telsavex.weapons.BloodlustWeapon;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BloodAltarInteract implements Listener {
    private final TelsaVex plugin;
    /**
     * The recipe key given to AltarCrafting; it matches the recipe key of the bloodlust entry in
     * AltarSpawnCommand.
     */
    private static final String altarKey = "bloodlust";

    public BloodAltarInteract(TelsaVex plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        org.bukkit.entity.ArmorStand armorStand = event.getRightClicked();
        // This check needs the exact red-prefixed name, which is the color the spawn table gives
        // Bloodlust. Only hand-slot interactions are blocked.
        if (armorStand.getCustomName() != null &&
            armorStand.getCustomName().equals(ChatColor.RED + "Bloodlust") &&
            event.getSlot() == EquipmentSlot.HAND) {
            event.setCancelled(true);
        }
    }

    /**
     * HIGHEST priority with ignoreCancelled false means the craft runs even if an earlier listener
     * cancelled the damage.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onLeftClick(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof org.bukkit.entity.ArmorStand)) return;
        if (!(event.getDamager() instanceof Player)) return;

        org.bukkit.entity.ArmorStand armorStand = (org.bukkit.entity.ArmorStand) event.getEntity();
        Player player = (Player) event.getDamager();

        if (armorStand.getCustomName() == null) return;
        String strippedName = org.bukkit.ChatColor.stripColor(armorStand.getCustomName());
        // Stripping colors means any armor stand named Bloodlust, in any color, acts as this
        // altar.
        if (!strippedName.equals("Bloodlust")) return;

        // Cancelling before the recipe check keeps the stand from taking damage even when the
        // craft fails.
        event.setCancelled(true);

        List<String> missingItems = AltarCrafting.listMissing(plugin, player, altarKey);

        if (!missingItems.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Missing items to craft Bloodlust:");
            for (String item : missingItems) {
                player.sendMessage(item);
            }
            return;
        }

        // Remove the required items
        AltarCrafting.consumeRecipe(plugin, player, altarKey);
        
        // Give the weapon
        BloodlustWeapon weapon = plugin.getBloodlustWeapon();
        ItemStack weaponItem = weapon.createWeapon();
        // addItem returns the stacks that did not fit; each one is dropped at the player's feet,
        // so a full inventory does not lose the weapon.
        player.getInventory().addItem(weaponItem).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        String craftedPlayerName = player.getDisplayName();
        for (Player online : Bukkit.getOnlinePlayers()) {
            // The title timings are in ticks: 10 fade-in, 140 stay, 20 fade-out, which is 0.5 s, 7
            // s and 1 s at 20 ticks per second.
            online.sendTitle(ChatColor.GRAY + craftedPlayerName, ChatColor.GRAY + " has crafted a powerful weapon...", 10, 140, 20);
        }
        AltarManager.broadcastWeaponCraft(plugin, player, weapon.getWeaponName(), armorStand.getLocation());
        // Removal comes after the broadcast, which still uses the stand's location, and finds the
        // altar by its uncolored name.
        AltarManager.removeAltarNear(armorStand.getLocation(), "Bloodlust");
    }

    /**
     * Adds up the stack sizes of every inventory slot holding the given material.
     */
    private int countItems(Player player, Material material) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /**
     * Counts only player heads that have a display name containing "Head", case-sensitive; unnamed
     * heads are ignored.
     */
    private int countPlayerHeads(Player player) {
        int count = 0;
        ItemStack[] contents = player.getInventory().getContents();
        for (ItemStack item : contents) {
            if (item != null && item.getType() == Material.PLAYER_HEAD) {
                if (item.hasItemMeta()) {
                    org.bukkit.inventory.meta.SkullMeta meta = (org.bukkit.inventory.meta.SkullMeta) item.getItemMeta();
                    if (meta != null && meta.hasDisplayName() && meta.getDisplayName().contains("Head")) {
                        count += item.getAmount();
                    }
                }
            }
        }
        return count;
    }

    private boolean hasPlayerHeads(Player player, int amount) {
        return countPlayerHeads(player) >= amount;
    }

    /**
     * Works on the array from getContents and writes it back with setContents. Example: for 3
     * heads over stacks of 2 and 5, the first stack is cleared, leaving 1 to take, and the second
     * drops to 4. If there are fewer heads than requested, all matching heads are removed without
     * error.
     */
    private void removePlayerHeads(Player player, int amount) {
        int remaining = amount;
        ItemStack[] contents = player.getInventory().getContents();
        
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item != null && item.getType() == Material.PLAYER_HEAD) {
                if (item.hasItemMeta()) {
                    org.bukkit.inventory.meta.SkullMeta meta = (org.bukkit.inventory.meta.SkullMeta) item.getItemMeta();
                    if (meta != null && meta.hasDisplayName() && meta.getDisplayName().contains("Head")) {
                        int itemAmount = item.getAmount();
                        if (itemAmount <= remaining) {
                            contents[i] = null;
                            remaining -= itemAmount;
                        } else {
                            item.setAmount(itemAmount - remaining);
                            remaining = 0;
                        }
                        if (remaining <= 0) break;
                    }
                }
            }
        }
        
        player.getInventory().setContents(contents);
    }
}
