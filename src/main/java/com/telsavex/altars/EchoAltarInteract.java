/*
 * Acts as the crafting altar for the armor stand named Echo. A left-click from a player comes in
 * as a cancelled damage event. The recipe stored under recipeKey is checked through AltarCrafting
 * and, when nothing is missing, consumed before the weapon is built and given. Every online player
 * then gets a title, and AltarManager broadcasts the craft and removes the altar near the stand.
 * Helper methods count items by material and count or remove player heads whose display name
 * contains Head.
 */
package com.telsavex.altars;

import altar.crafting.AltarCrafting;

import com.telsavex.TelsaVex;
import com.telsavex.weapons.EchoWeapon;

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
import org.bukkit.inventory.meta.SkullMeta;

public class EchoAltarInteract implements Listener {

    private final TelsaVex plugin;
    /**
     * One recipe key is shared by the check and the consume step, so the two calls can't name
     * different recipes.
     */
    private static final String recipeKey = "echo";

    public EchoAltarInteract(TelsaVex plugin) {
        this.plugin = plugin;
    }

    /** Block armor stand hand swaps on the altar */
    @EventHandler
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        ArmorStand as = event.getRightClicked();
        // Colour codes are stripped before the exact comparison with Echo.
        if (as.getCustomName() != null && ChatColor.stripColor(as.getCustomName()).equals("Echo")) {
            // Swaps are blocked only for the stand's main hand.
            if (event.getSlot() == EquipmentSlot.HAND) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * HIGHEST priority runs after lower-priority listeners. ignoreCancelled false means an earlier
     * cancel doesn't skip the altar.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onLeftClick(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof ArmorStand as)) return;

        if (!(event.getDamager() instanceof Player player)) return;

        // Only handle our altar
        if (as.getCustomName() == null) return;
        String displayName = ChatColor.stripColor(as.getCustomName());
        if(!displayName.equals("Echo")) return;
        
        // Cancelling the hit keeps the stand from taking damage whether or not crafting goes
        // ahead.
        event.setCancelled(true);

        // Check recipe requirements
        List<String> missing = AltarCrafting.listMissing(plugin, player, recipeKey);
        // If anything is missing, the header and one message per missing line are sent, and the
        // method ends without consuming.
        if (!missing.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Missing items to craft Echo:");
            for (String line : missing) player.sendMessage(line);
            return;
        }

        // Consume and craft
        AltarCrafting.consumeRecipe(plugin, player, recipeKey);
        EchoWeapon echoWeapon = new EchoWeapon(plugin);
        ItemStack weapon = echoWeapon.createWeapon();
        // Items that don't fit are dropped naturally at the player's location instead of being
        // lost.
        player.getInventory().addItem(weapon).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));

        String title = player.getDisplayName();
        String subtitle = ChatColor.GRAY + " has crafted a powerful weapon...";

        for (Player online : Bukkit.getOnlinePlayers()) {
            // Title timing in ticks: 10 in, 140 shown, 20 out.
            online.sendTitle(ChatColor.DARK_PURPLE + title, subtitle, 10, 140, 20);
        }
        
        AltarManager.broadcastWeaponCraft(plugin, player, echoWeapon.getWeaponName(), as.getLocation());
        AltarManager.removeAltarNear(as.getLocation(), "Echo");
    }

    /**
     * Returns the total item count of one material across every non-null slot. A stack of 16 and
     * one of 5 give 21.
     */
    private int countItems(Player player, Material material) {
        int amount = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.getType() == material) {
                amount += stack.getAmount();
            }
        }
        return amount;
    }

    /**
     * Requires type PLAYER_HEAD, item meta, and a display name containing Head. Stacks missing any
     * of these are not counted.
     */
    private int countPlayerHeads(Player player) {
        int amount = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.getType() == Material.PLAYER_HEAD && stack.hasItemMeta()) {
                SkullMeta meta = (SkullMeta) stack.getItemMeta();
                if (meta != null && meta.hasDisplayName() && meta.getDisplayName().contains("Head")) {
                    amount += stack.getAmount();
                }
            }
        }
        return amount;
    }

    /**
     * True once the named-head count reaches needed, and at once for a need of 0 or less.
     */
    private boolean hasPlayerHeads(Player player, int needed) {
        return countPlayerHeads(player) >= needed;
    }

    /**
     * Clears whole matching stacks in slot order until one is larger than what remains, then
     * lowers that stack and stops. Example: 6 from stacks of 6 and 2 clears only the first. If too
     * few heads exist, all are taken with no error.
     */
    private void removePlayerHeads(Player player, int amount) {
        int remaining = amount;
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack stack = contents[i];
            if (stack != null && stack.getType() == Material.PLAYER_HEAD && stack.hasItemMeta()) {
                SkullMeta meta = (SkullMeta) stack.getItemMeta();
                if (meta != null && meta.hasDisplayName() && meta.getDisplayName().contains("Head")) {
                    int stackAmount = stack.getAmount();
                    if (stackAmount <= remaining) {
                        contents[i] = null;
                        remaining -= stackAmount;
                    } else {
                        stack.setAmount(stackAmount - remaining);
                        remaining = 0;
                    }
                    if (remaining <= 0) break;
                }
            }
        }
        // setContents applies the edited array, including the nulled slots.
        player.getInventory().setContents(contents);
    }
}
