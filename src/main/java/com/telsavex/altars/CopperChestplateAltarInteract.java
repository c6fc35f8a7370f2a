/*
 * Makes an armor stand named "Copper Chestplate" act as a crafting altar. Right-click hand
 * manipulation is blocked. A hit asks AltarCrafting which parts of the "copperchestplate" recipe
 * the player lacks and either lists them or goes on to craft. Crafting consumes the recipe, hands
 * over the chestplate built by the plugin, plays thunder, particles and a lightning effect, shows
 * every online player a title, and removes the altar. The recipe contents live in AltarCrafting
 * under that id, not in this class.
 */
package com.telsavex.altars;

import altar.crafting.AltarCrafting;

import com.telsavex.TelsaVex;
import com.telsavex.items.CopperChestplateFragment;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Particle;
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

public class CopperChestplateAltarInteract implements Listener {

    private final TelsaVex plugin;

    public CopperChestplateAltarInteract(TelsaVex plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        ArmorStand armorStand = event.getRightClicked();
        if (armorStand.getCustomName() == null) return;
        
        String name = ChatColor.stripColor(armorStand.getCustomName());
        if (!name.equals("Copper Chestplate")) return;

        // Only hand-slot manipulation is blocked; other equipment slots are left to other rules.
        if (event.getSlot() == EquipmentSlot.HAND) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at HIGHEST and also receives hits already cancelled by earlier listeners, so the altar
     * still responds.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onLeftClick(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof ArmorStand armorStand)) return;
        if (!(event.getDamager() instanceof Player player)) return;
        if (armorStand.getCustomName() == null) return;

        String altarName = ChatColor.stripColor(armorStand.getCustomName());
        if (!altarName.equals("Copper Chestplate")) return;

        event.setCancelled(true);

        // An empty list means the recipe is satisfied. The same id is passed to consumeRecipe
        // below, so the two calls must stay in step.
        List<String> missing = AltarCrafting.listMissing(plugin, player, "copperchestplate");

        if (!missing.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Missing items to craft Copper Chestplate:");
            for (String line : missing) {
                player.sendMessage(line);
            }
            return;
        }

        // Ingredients are consumed before the chestplate is given, and only once listMissing has
        // come back empty.
        AltarCrafting.consumeRecipe(plugin, player, "copperchestplate");
        player.getInventory().addItem(plugin.getCopperChestplate().createArmor()).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));

        player.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "⚡ You have crafted the Copper Chestplate! ⚡");
        player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1f, 1f);
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        // Effects are centred one block above the stand's base: 50 spark particles spread 0.5 on
        // each axis at speed 0.2, plus a single flash.
        player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, armorStand.getLocation().add(0, 1, 0), 50, 0.5, 0.5, 0.5, 0.2);
        player.getWorld().spawnParticle(Particle.FLASH, armorStand.getLocation().add(0, 1, 0), 1, 0, 0, 0, 0);
        player.getWorld().strikeLightningEffect(armorStand.getLocation());

        String playerName = player.getDisplayName();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Title timings are in ticks: 10 fade-in, 140 stay and 20 fade-out, about 8.5 seconds
            // in all at 20 ticks per second.
            p.sendTitle(
                ChatColor.GRAY + playerName,
                ChatColor.GRAY + " has crafted a powerful armor...",
                10, 140, 20
            );
        }

        AltarManager.removeAltarNear(armorStand.getLocation(), "Copper Chestplate");
    }

    /**
     * Sums the amounts of every stack that CopperChestplateFragment.isShard accepts; stacks of 16
     * and 5 give 21.
     */
    private int countShards(Player player) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (CopperChestplateFragment.isShard(item)) count += item.getAmount();
        }
        return count;
    }

    /**
     * Shrinks matching stacks in slot order by the lesser of each stack's size and what is still
     * owed. Asking for 20 from stacks of 16 and 5 leaves 0 and 1. If fewer shards exist than
     * requested, it empties them all and stops without signalling.
     */
    private void removeShards(Player player, int amount) {
        int toRemove = amount;
        for (ItemStack item : player.getInventory().getContents()) {
            if (toRemove <= 0) break;
            if (CopperChestplateFragment.isShard(item)) {
                int remove = Math.min(item.getAmount(), toRemove);
                item.setAmount(item.getAmount() - remove);
                toRemove -= remove;
            }
        }
    }
}
