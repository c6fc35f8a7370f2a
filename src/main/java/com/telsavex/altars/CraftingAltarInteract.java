/*
 * Handles right-clicks on armor stands whose colour-stripped name appears in altarNames. The
 * interaction is cancelled, the item mapped to that name is given with a chat message, and the
 * stand and the invisible marker stands around it are removed. A listed name with no mapped item
 * stops right after the cancel, leaving the stand in place.
 */
package com.telsavex.altars;

import com.telsavex.TelsaVex;

import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.inventory.ItemStack;

public class CraftingAltarInteract implements Listener {

    private final TelsaVex plugin;

    /**
     * Fixed-size list from Arrays.asList; membership is an exact, case-sensitive match on the
     * colour-stripped name.
     */
    private static final List<String> altarNames = Arrays.asList(
    );

    public CraftingAltarInteract(TelsaVex plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onRightClickArmorStand(PlayerInteractAtEntityEvent event) {
        if (!(event.getRightClicked() instanceof ArmorStand armorStand)) return;
        if (armorStand.getCustomName() == null) return;

        Player player = event.getPlayer();
        String altarName = ChatColor.stripColor(armorStand.getCustomName());

        if (!altarNames.contains(altarName)) return;

        // The cancel comes before the item lookup, so any listed altar blocks the normal
        // interaction even when it yields nothing.
        event.setCancelled(true);

        ItemStack result = getItemByName(altarName);
        if (result == null) return;

        player.getInventory().addItem(result);
        player.sendMessage(ChatColor.GREEN + "You collected a " + ChatColor.GOLD + altarName + ChatColor.GREEN + "!");
        removeAltarNear(armorStand);
    }

    private ItemStack getItemByName(String name) {
        // Maps an altar name to its reward; any name without a case gets null.
        return switch (name) {
            default -> null;
        };
    }

    private void removeAltarNear(ArmorStand marker) {
        // Searches a box extending 1 block each way horizontally and 2 vertically around the
        // stand. Only invisible marker stands are removed there, and then the clicked stand itself
        // is removed.
        for (Entity nearby : marker.getNearbyEntities(1, 2, 1)) {
            if (nearby instanceof ArmorStand invisibleMarker && !invisibleMarker.isVisible() && invisibleMarker.isMarker()) {
                invisibleMarker.remove();
            }
        }
        marker.remove();
    }
}
