/*
 * Toggles a server-wide lock that, while on, cancels player right-clicks on altar armor stands and
 * tells the clicking player through the action bar. The flag is static, so every instance and any
 * caller of isLocked see the same state. It is volatile, so a write on one thread is visible on
 * others. The class is both the command executor and the event listener that enforces the lock.
 */
package com.telsavex.commands;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

/**
 * Admin utility: lock all altars so they don't respond to clicks/interactions.
 * Use /lockaltars to toggle. Only affects interactions with armor stands.
 */
public class LockAltarsCommand implements CommandExecutor, Listener {
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Held only in memory and starts unlocked; nothing saves the state.
     */
    private static volatile boolean locked = false;

    public static boolean isLocked() { return locked; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("telsavex.admin") && !sender.isOp()) {
            sender.sendMessage("§cNo permission.");
            return true;
        }
        // Each call flips the state. There is no explicit on or off argument, and any arguments
        // are ignored.
        locked = !locked;
        sender.sendMessage("§eAltars are now " + (locked ? "§cLOCKED" : "§aUNLOCKED") + "§e. Toggle again with /lockaltars.");
        return true;
    }

    /**
     * LOWEST priority runs this before higher-priority handlers, so they see the event already
     * cancelled; ignoreCancelled skips events that are already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (!locked) return;
        if (!(event.getRightClicked() instanceof ArmorStand)) return;
        if (!looksLikeAltar(event.getRightClicked())) return;

        event.setCancelled(true);
        notifyLocked(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInteractAt(PlayerInteractAtEntityEvent event) {
        if (!locked) return;
        if (!(event.getRightClicked() instanceof ArmorStand)) return;
        if (!looksLikeAltar(event.getRightClicked())) return;
        event.setCancelled(true);
        notifyLocked(event.getPlayer());
    }

    private boolean looksLikeAltar(Entity e) {
        if (!(e instanceof ArmorStand)) return false;
        ArmorStand as = (ArmorStand) e;
        // Altar stands carry a custom name
        if (as.getCustomName() == null) return false;
        // Altar stands sit just above a structure block
        Location loc = as.getLocation().clone().subtract(0, 0.5, 0);
        // The block half a block below the stand's location decides: a stand at y 65.0 checks the
        // point at y 64.5, which lies in block y 64.
        if (loc.getBlock().getType() == Material.STRUCTURE_BLOCK) return true;
        return false;
    }

    private void notifyLocked(Player p) {
        p.sendActionBar(miniMessage.deserialize("<red>Altars are locked. An admin must <yellow>/lockaltars<red> to re-enable."));
    }
}
