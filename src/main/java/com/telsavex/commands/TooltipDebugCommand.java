/*
 * Runs a player-only debug command on the item in the main hand. It prints the material, the meta
 * class and the two string tags stored under the plugin's keys, then reads the tooltip style
 * through a runtime method lookup. If that getter is absent the command stops there. With "set" it
 * looks up and calls the setter the same way, then writes the meta back to the stack and the stack
 * back into the hand. Every path returns true, so the server never prints a usage line.
 */
package com.telsavex.commands;

import com.telsavex.TelsaVex;

import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Debug helper for the {@code tooltip_style} item-meta feature.
 *
 * Reports the current tooltip style on the held item, dumps the plugin's
 * PDC tags, and detects whether the running Paper build has the
 * underlying API. With "set" it force-applies a tooltip style.
 */
public class TooltipDebugCommand implements CommandExecutor {

    private final TelsaVex plugin;
    private final NamespacedKey weaponKey;
    private final NamespacedKey armorKey;

    public TooltipDebugCommand(TelsaVex plugin) {
        this.plugin = plugin;
        // Reading a tag gives a value only when it was stored under exactly this namespace and
        // name.
        this.weaponKey = new NamespacedKey(plugin, "altar_weapon");
        this.armorKey = new NamespacedKey(plugin, "altar_armor");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Players only.");
            return true;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        // An empty hand comes back as an air stack, so isAir catches it as well as null.
        if (held == null || held.getType().isAir()) {
            player.sendMessage("\u00a7cHold an item in your main hand first.");
            return true;
        }
        ItemMeta meta = held.getItemMeta();
        if (meta == null) {
            player.sendMessage("\u00a7cItem has no meta.");
            return true;
        }
        player.sendMessage("\u00a77\u00a7l===== Tooltip Debug =====");
        player.sendMessage("\u00a77Material: \u00a7f" + held.getType());
        player.sendMessage("\u00a77Meta class: \u00a7f" + meta.getClass().getSimpleName());
        // PDC tags written by the plugin
        var pdc = meta.getPersistentDataContainer();
        // get returns null when the tag is absent, and the message then shows the text null.
        String weaponTag = pdc.get(weaponKey, PersistentDataType.STRING);
        String armorTag = pdc.get(armorKey, PersistentDataType.STRING);
        player.sendMessage("\u00a77altar_weapon PDC: \u00a7f" + weaponTag);
        player.sendMessage("\u00a77altar_armor PDC:  \u00a7f" + armorTag);

        // tooltip_style — accessed via reflection.
        try {
            // Looking the getter up at runtime lets this class load and run against an ItemMeta
            // that lacks it; a missing method shows up as NoSuchMethodException, not a linkage
            // error.
            Object style = ItemMeta.class
                .getMethod("getTooltipStyle")
                .invoke(meta);
            player.sendMessage("\u00a77Current tooltip_style: \u00a7f" + style);
        } catch (NoSuchMethodException nsme) {
            // Returning here skips the set branch entirely.
            player.sendMessage("\u00a7cgetTooltipStyle MISSING on ItemMeta interface - Paper build doesn't support it!");
            return true;
        } catch (Throwable t) {
            // This also catches InvocationTargetException wrapping a failure inside the getter;
            // unlike the missing-method case, execution goes on to the set branch.
            player.sendMessage("\u00a7cgetTooltipStyle threw: \u00a7f" + t);
        }

        if (args.length > 0 && args[0].equalsIgnoreCase("set")) {
            // A bare "set" with no second argument uses this default key.
            String styleKey = args.length > 1 ? args[1] : "bloodlust/bloodlust";
            try {
                // The constructor rejects characters outside lowercase letters, digits and / . _
                // -, so "set Foo" throws here and is reported by the catch below.
                NamespacedKey key = new NamespacedKey("telsavex", styleKey);
                ItemMeta.class
                    .getMethod("setTooltipStyle", NamespacedKey.class)
                    .invoke(meta, key);
                // getItemMeta hands out a copy, so the change only reaches the item once the meta
                // is set back on the stack.
                held.setItemMeta(meta);
                player.getInventory().setItemInMainHand(held);
                player.sendMessage("\u00a7aForce-applied tooltip_style = \u00a7f" + key);
            } catch (Throwable t) {
                player.sendMessage("\u00a7csetTooltipStyle failed: \u00a7f" + t);
            }
        } else {
            player.sendMessage("\u00a77Hint: \u00a7f/altartooltip set <key>\u00a77 to force-apply (e.g. bloodlust/bloodlust)");
        }
        return true;
    }
}
