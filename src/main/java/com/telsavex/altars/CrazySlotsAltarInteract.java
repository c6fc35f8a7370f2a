/*
 * Turns the armor stand named Crazy Slots into a crafting altar. A left-click reaches the code as
 * a damage event. The stand's name must match once colour codes are stripped, the hit is
 * cancelled, and the crazyslots recipe is checked and then consumed through AltarCrafting. The new
 * weapon then goes to the player, every online player gets a sound and a title, and AltarManager
 * announces the craft and removes the altar near the stand. A separate handler blocks hand-slot
 * swaps on the same stand.
 */
package com.telsavex.altars;

import altar.crafting.AltarCrafting;

import com.telsavex.TelsaVex;
import com.telsavex.weapons.CrazySlotsWeapon;

import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class CrazySlotsAltarInteract implements Listener {

    private final TelsaVex plugin;
    /**
     * Immutable one-entry set of material names. Set.of throws at class load if a null or
     * duplicate entry is ever added here.
     */
    private static final Set<String> dragonEggMaterials = Set.of(
            "DRAGON_EGG"
    );

    public CrazySlotsAltarInteract(TelsaVex plugin) {
        this.plugin = plugin;
    }

    /** Block armor stand hand swaps on the altar */
    @EventHandler
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        ArmorStand as = event.getRightClicked();
        // The null check must come before stripColor. Stripping colour codes lets a coloured name
        // still match exactly.
        if (as.getCustomName() != null && ChatColor.stripColor(as.getCustomName()).equals("Crazy Slots")) {
            if (event.getSlot() == EquipmentSlot.HAND) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * HIGHEST with ignoreCancelled false means this runs after lower-priority listeners, even when
     * one of them already cancelled the hit.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onLeftClick(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof ArmorStand as)) return;

        if (!(event.getDamager() instanceof Player player)) return;

        // Only handle our altar
        if (as.getCustomName() == null) return;
        String displayName = ChatColor.stripColor(as.getCustomName());
        if(!displayName.equals("Crazy Slots")) return;
        
        // Cancelling keeps the stand from taking the hit, including on the missing-items path
        // below, which returns without crafting.
        event.setCancelled(true);


        // Check recipe requirements
        List<String> missing = AltarCrafting.listMissing(plugin, player, "crazyslots");
        if (!missing.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Missing items to craft Crazy Slots:");
            for (String line : missing) player.sendMessage(line);
            return;
        }

        // Consume and craft
        AltarCrafting.consumeRecipe(plugin, player, "crazyslots");

        CrazySlotsWeapon crazySlotsWeapon = new CrazySlotsWeapon(plugin);
        ItemStack weapon = crazySlotsWeapon.createWeapon();
        // addItem returns the stacks that did not fit. Each one is dropped at the player's feet,
        // so a full inventory still receives the weapon.
        player.getInventory().addItem(weapon).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));

        String title = player.getDisplayName();
        String subtitle = ChatColor.GRAY + " has crafted a powerful weapon...";

        for (Player online : Bukkit.getOnlinePlayers()) {
            // Pitch 0.5 plays the level-up sound lower than normal, at each listener's own
            // location.
            online.playSound(online.getLocation(),
                    Sound.ENTITY_PLAYER_LEVELUP,
                    1.0f, 0.5f);

            // Title timings are in ticks: 10 to fade in, 140 on screen and 20 to fade out, about
            // half a second, seven seconds and one second.
            online.sendTitle(ChatColor.LIGHT_PURPLE + title, subtitle, 10, 140, 20);
        }
        
        AltarManager.broadcastWeaponCraft(plugin, player, crazySlotsWeapon.getWeaponName(), as.getLocation());
        AltarManager.removeAltarNear(as.getLocation(), "Crazy Slots");
    }
}
