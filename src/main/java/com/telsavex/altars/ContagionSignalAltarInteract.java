/*
 * Turns an armor stand custom-named "Contagion Signal" into a crafting altar. Right-click
 * manipulation of its hand slot is blocked, and hitting it checks the attacker's inventory for
 * three tagged weapons. If any is absent, the player gets a list of what is lacking and nothing
 * changes. Otherwise a new Contagion Signal weapon is given, every online player hears sounds and
 * sees a broadcast, and the altar at the stand's location is removed through AltarManager. The
 * three weapons are only checked for and are never taken from the inventory.
 */
package com.telsavex.altars;

import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;
import com.telsavex.weapons.ContagionSignalWeapon;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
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

public class ContagionSignalAltarInteract implements Listener {

    private final TelsaVex plugin;
    /**
     * Shared parser that turns tag strings such as "<gold>" or a gradient tag into chat
     * components.
     */
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();

    public ContagionSignalAltarInteract(TelsaVex plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        ArmorStand armorStand = event.getRightClicked();
        if (armorStand.getCustomName() == null) return;
        // Colour codes are stripped first, so a stand named in any colour still matches the plain
        // name.
        String name = ChatColor.stripColor(armorStand.getCustomName());
        if (!name.equals("Contagion Signal")) return;
        // Only hand-slot manipulation is cancelled; clicks aimed at other equipment slots of the
        // stand pass through.
        if (event.getSlot() == EquipmentSlot.HAND) event.setCancelled(true);
    }

    /**
     * HIGHEST priority with ignoreCancelled false means this handler runs late and still receives
     * hits that an earlier listener already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onLeftClick(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof ArmorStand armorStand)) return;
        if (!(event.getDamager() instanceof Player player)) return;
        if (armorStand.getCustomName() == null) return;
        String altarName = ChatColor.stripColor(armorStand.getCustomName());
        if (!altarName.equals("Contagion Signal")) return;

        // Cancelling stops the stand from taking the hit, and every path below leaves the event
        // cancelled.
        event.setCancelled(true);

        // Each absent weapon adds one formatted line, so a player holding none of the three sees
        // three lines.
        List<String> missing = new ArrayList<>();

        if (!hasCustomWeapon(player, "palecrossbow")) {
            missing.add(ChatColor.GRAY + "- " + ChatColor.GRAY + "Pale Crossbow: " + ChatColor.RED + "0/1");
        }
        if (!hasCustomWeapon(player, "hyperion")) {
            missing.add(ChatColor.GRAY + "- " + ChatColor.GOLD + "Hyperion: " + ChatColor.RED + "0/1");
        }
        if (!hasCustomWeapon(player, "nightpiercer")) {
            missing.add(ChatColor.GRAY + "- " + ChatColor.DARK_RED + "Nightpiercer: " + ChatColor.RED + "0/1");
        }

        if (!missing.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Missing items to craft Contagion Signal:");
            for (String line : missing) player.sendMessage(line);
            player.sendMessage(ChatColor.GRAY + "(Items will NOT be consumed)");
            return;
        }

        ContagionSignalWeapon weapon = new ContagionSignalWeapon(plugin);
        // addItem returns the stacks that did not fit; each one is dropped at the player's feet,
        // so a full inventory does not lose the weapon.
        player.getInventory().addItem(weapon.createWeapon()).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));

        // Each sound plays at the listener's own location, so every online player hears it
        // wherever they stand.
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.playSound(p.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 0.8f, 0.3f);
            p.playSound(p.getLocation(), Sound.ENTITY_WARDEN_ROAR, 0.6f, 0.5f);
            p.playSound(p.getLocation(), Sound.BLOCK_END_PORTAL_SPAWN, 0.5f, 0.5f);
            p.sendMessage(miniMessage.deserialize("<gold>" + player.getName() +
                    " <yellow>has crafted the <green>Contagion Signal<yellow>!"));
        }

        String gradient = "<gradient:#FF0000:#808080:#FFFFFF>";
        player.sendMessage("");
        player.sendMessage(miniMessage.deserialize("<dark_gray>The three powers have combined..."));
        player.sendMessage(miniMessage.deserialize(gradient + "You now hold the Contagion Signal.</gradient>"));
        player.sendMessage(miniMessage.deserialize("<gray>Place it on a Stripped Warped Hyphae block to begin the ritual."));
        player.sendMessage("");
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 0.8f);

        // Removal comes last, after the reward and messages, and uses the stand's location and
        // name to find the altar.
        AltarManager.removeAltarNear(armorStand.getLocation(), "Contagion Signal");
    }

    /**
     * Returns true at the first non-null stack whose "altar_weapon" string data equals itemId. The
     * key is rebuilt from the plugin namespace on every call.
     */
    private boolean hasCustomWeapon(Player player, String itemId) {
        NamespacedKey itemKey = new NamespacedKey(plugin, "altar_weapon");
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null) continue;
            if (ItemBuilder.hasStringData(item, itemKey, itemId)) return true;
        }
        return false;
    }
}
