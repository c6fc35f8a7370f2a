/*
 * Protects the armor stand whose colour-stripped name is "Windweaver" and turns a player's hit on
 * it into a crafting attempt. A hit is cancelled, then AltarCrafting reports the ingredients still
 * missing for the "windweaver" recipe. If any are missing, the player gets the list and nothing
 * else happens. Otherwise the recipe is consumed and the weapon is given, with any overflow
 * dropped at the player's feet. Every online player then sees a title, the craft is broadcast, and
 * the altar near the stand is removed. Private methods count and remove inventory items by
 * material or by named player head.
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

public class WindweaverAltarInteract implements Listener {

    /**
     * Passed to AltarCrafting and to the weapon constructor on every craft attempt.
     */
    private final TelsaVex plugin;

    public WindweaverAltarInteract(TelsaVex plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent e) {
        ArmorStand stand = e.getRightClicked();
        // A null custom name is ruled out before comparing; colour codes are stripped, so a
        // coloured "Windweaver" label still matches.
        if (stand.getCustomName() != null && ChatColor.stripColor(stand.getCustomName()).equals("Windweaver")) {
            // block main-hand manipulation of the altar stand
            EquipmentSlot slot = e.getSlot();
            // Off-hand manipulation is not cancelled here.
            if (slot == EquipmentSlot.HAND) e.setCancelled(true);
        }
    }

    /**
     * HIGHEST runs after lower-priority listeners, and ignoreCancelled = false means a hit
     * cancelled earlier still reaches the crafting logic.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onLeftClick(EntityDamageByEntityEvent e) {
        // Only a Player damager qualifies; a hit whose damager is another entity, such as a
        // projectile, is ignored.
        if (!(e.getEntity() instanceof ArmorStand)) return;
        if (!(e.getDamager() instanceof Player)) return;

        ArmorStand stand = (ArmorStand) e.getEntity();
        if (stand.getCustomName() == null) return;
        if (!ChatColor.stripColor(stand.getCustomName()).equals("Windweaver")) return;

        // the altar stand must not take damage
        e.setCancelled(true);

        // The damage is already cancelled at this point, so the stand stays protected even when
        // the recipe check fails.
        Player p = (Player) e.getDamager();
        // check recipe via AltarCrafting
        List<String> missing = AltarCrafting.listMissing(plugin, p, "windweaver");
        // Each missing entry goes out as its own chat line, and the method returns before anything
        // is consumed.
        if (!missing.isEmpty()) {
            p.sendMessage(ChatColor.RED + "Missing items to craft Windweaver:");
            for (String s : missing) p.sendMessage(s);
            return;
        }

        // consume recipe ingredients
        AltarCrafting.consumeRecipe(plugin, p, "windweaver");

        // give weapon
        com.telsavex.weapons.WindweaverWeapon weapon = new com.telsavex.weapons.WindweaverWeapon(plugin);
        // A new weapon object is built for each craft, and its name is reused in the broadcast
        // below.
        ItemStack weaponItem = weapon.createWeapon();
        // addItem returns the stacks that did not fit; each one is dropped at the player's
        // location, so a full inventory still yields the weapon.
        p.getInventory().addItem(weaponItem).values().forEach(left -> p.getWorld().dropItemNaturally(p.getLocation(), left));
        String playerName = p.getDisplayName();
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Times are in ticks: a 0.5 s fade-in, a 7 s hold and a 1 s fade-out.
            online.sendTitle(ChatColor.AQUA+playerName, ChatColor.AQUA+" has crafted a powerful weapon...", 10, 140, 20);
        }
        // announce the crafted weapon
        com.telsavex.altars.AltarManager.broadcastWeaponCraft(plugin, p, weapon.getWeaponName(), stand.getLocation());

        // cleanup altar near the stand location
        com.telsavex.altars.AltarManager.removeAltarNear(stand.getLocation(), "Windweaver");
    }

    /**
     * Sums the stack amounts of every slot of material m; for example, stacks of 16 and 5 give 21.
     */
    private int countItems(Player p, org.bukkit.Material m) {
        int c = 0;
        ItemStack[] contents = p.getInventory().getContents();
        for (ItemStack it : contents) {
            if (it == null) continue;
            if (it.getType() == m) c += it.getAmount();
        }
        return c;
    }

    /**
     * Counts only player heads whose display name contains "Head" anywhere; an unnamed head adds
     * nothing.
     */
    private int countPlayerHeads(Player p) {
        int c = 0;
        ItemStack[] contents = p.getInventory().getContents();
        for (ItemStack it : contents) {
            if (it == null) continue;
            if (it.getType() != Material.PLAYER_HEAD) continue;
            if (!it.hasItemMeta()) continue;
            org.bukkit.inventory.meta.SkullMeta sm = (org.bukkit.inventory.meta.SkullMeta) it.getItemMeta();
            if (sm == null) continue;
            if (sm.hasDisplayName() && sm.getDisplayName().contains("Head")) {
                c += it.getAmount();
            }
        }
        return c;
    }

    /**
     * A count of zero or less is always satisfied.
     */
    private boolean hasPlayerHeads(Player p, int count) {
        return countPlayerHeads(p) >= count;
    }

    /**
     * Walks the slots in order and takes whole stacks first; for example, removing 5 from stacks
     * of 3 and 4 clears the first (2 still owed) and leaves 2 in the second.
     */
    private void removePlayerHeads(Player p, int amountToRemove) {
        int toRemove = amountToRemove;
        ItemStack[] contents = p.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack it = contents[i];
            if (it == null) continue;
            if (it.getType() != Material.PLAYER_HEAD) continue;
            if (!it.hasItemMeta()) continue;
            org.bukkit.inventory.meta.SkullMeta sm = (org.bukkit.inventory.meta.SkullMeta) it.getItemMeta();
            if (sm == null) continue;
            if (!sm.hasDisplayName() || !sm.getDisplayName().contains("Head")) continue;

            int amt = it.getAmount();
            if (amt <= toRemove) {
                contents[i] = null;
                toRemove -= amt;
            } else {
                it.setAmount(amt - toRemove);
                toRemove = 0;
            }
            if (toRemove <= 0) break;
        }
        // Writes the edited array back, including the slots set to null, so the removals take
        // effect.
        p.getInventory().setContents(contents);
    }
}
