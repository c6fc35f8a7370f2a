/*
 * Turns an armor stand whose color-stripped name is "Pale Crossbow" into a one-time forge.
 * Right-click manipulation of the stand's hand slot is cancelled, and a player's melee hit on the
 * stand is cancelled and treated as a forge attempt. That attempt passes a config-controlled role
 * gate, asks AltarCrafting which parts of the "palecrossbow" recipe are missing, and only then
 * consumes the recipe. It then grants the weapon, marks the player as Pale King through the
 * vampire manager, broadcasts sounds and a title to every online player, and removes the altar.
 */
package com.telsavex.altars;

import altar.crafting.AltarCrafting;

import com.telsavex.TelsaVex;
import com.telsavex.items.PaleShard;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Handles interaction with the Pale Crossbow altar
 */
public class PaleCrossbowAltarInteract implements Listener {

    /**
     * Shared MiniMessage parser for the tagged chat lines; it is static because it holds no
     * per-listener state.
     */
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Supplies the config, the weapon factory and the vampire manager used during a forge.
     */
    private final TelsaVex plugin;
    /**
     * Decorated banner text, used both as the broadcast title's subtitle and as a chat line to the
     * forging player, so both places show identical text.
     */
    private static final String paleKingBanner = "T\u0338\u0322\u031b\u0330\u0332\u033c\u032e\u032d\u032e\u0347\u0318\u0316\u0316\u033f\u0357\u0308\u0300\u0313\u0305\u0358\u0360\u0360h\u0334\u0328\u0327\u031b\u0339\u0331\u0316\u0326\u032b\u0356\u031d\u0323\u0331\u0348\u0359\u0304\u0308\u0301\u0300\u0308\u0301\u030b\u034a\u0310\u0311\u031a\u035d\u0119\u0336\u031b\u0324\u0323\u0323\u0319\u0323\u0326\u033c\u0316\u0308\u0301\u0311\u0352\u0313\u0357\u0308\u030a\u0358\u035c\u035d \u0337\u0327\u0328\u0328\u031b\u035a\u0349\u034d\u032e\u031d\u0332\u032b\u033c\u032e\u0330\u0313\u030a\u033d\u034b\u0313\u0346\u035cp\u0337\u0328\u0328\u0327\u031b\u0359\u0331\u0324\u032a\u032a\u0355\u033a\u0300\u034c\u030a\u0303\u0312\u034b\u031a\u0315\u0105\u0336\u0327\u0339\u0354\u032a\u035a\u0323\u0330\u032f\u032c\u034e\u034e\u0316\u030f\u030c\u0303l\u0336\u0328\u0322\u0327\u0328\u031b\u0324\u0332\u0320\u031f\u0348\u0332\u0333\u0308\u0301\u0307\u0300\u0308\u0301\u0311\u0302\u033d\u035d\u0119\u0338\u0322\u0328\u0322\u0332\u0349\u0316\u0355\u0329\u0320\u032e\u0308\u0301\u0303\u0300\u030c\u0352\u0310\u033e\u0313\u0358\u0315 \u0335\u0328\u034d\u035a\u0347\u032a\u032a\u0326\u031d\u033a\u031f\u0339\u0308\u0301\u0312\u0302\u030d\u0310\u0303\u0352\u0303\u0357\u0303\u0358\u035dc\u0337\u0321\u0316\u034d\u0339\u0318\u0353\u033a\u0316\u031f\u0308\u0301\u0350\u0307\u030c\u035c\u01a1\u0336\u0327\u0328\u0322\u032c\u0329\u031f\u0348\u0320\u0318\u0348\u0359\u0346\u0301\u0305\u034c\u0308\u0301\u034c\u0308\u0305\u031a\u031a\u035c\u0148\u0338\u0322\u0321\u0354\u0330\u0332\u035a\u032d\u0332\u035a\u032c\u031d\u031f\u030b\u0351\u0310\u0313\u0300\u035d\u015f\u0335\u032c\u0316\u031e\u032f\u031c\u0316\u0323\u0329\u0356\u032b\u0348\u0314\u030b\u034c\u0303\u0358u\u0338\u0321\u031c\u032b\u0316\u0353\u0316\u0356\u031c\u0353\u032d\u0305\u0305\u0305\u030d\u030e\u0352\u030c\u0308\u0301\u030b\u0315\u0315\u0345m\u0338\u0356\u0323\u032d\u0359\u0330\u0330\u032b\u0323\u0325\u032f\u0331\u032e\u0346\u0308\u0301\u0300\u0308\u0308\u0301\u0308\u0305\u0314\u035d\u035d\u0205\u0337\u0322\u031d\u032c\u032c\u0333\u033c\u033c\u0326\u0318\u031e\u032d\u030b\u0305\u030a\u0305\u035b\u0300\u0358\u0315\u0345s\u0338\u031b\u0316\u0320\u0356\u032e\u0329\u0331\u0347\u033c\u031f\u0331\u0353\u0347\u0313\u033e\u0305\u0309\u030c\u0357\u030e\u0311\u0311\u0310\u0358\u0345 \u0338\u0328\u0328\u031c\u0325\u0349\u032f\u035a\u0330\u0313\u0357\u0311\u0342\u0308\u0352\u034b\u034a\u0315\u0360a\u0335\u0327\u032f\u0323\u0349\u0320\u032c\u0339\u0326\u0347\u0319\u0324\u030b\u033e\u0312\u030c\u0310\u0357\u030f\u035c\u035dl\u0338\u035a\u0356\u033b\u033c\u033a\u0347\u031f\u032f\u0333\u031d\u033b\u0314\u0342\u030d\u0306\u0304\u0307\u0308l\u0336\u0328\u0328\u0324\u031d\u033b\u031c\u0339\u034d\u0359\u033a\u032a\u0308\u0301\u0313\u034b\u030c\u0357\u034a\u0308\u0301\u0302\u0358\u0358.\u0334\u0328\u0327\u031b\u0356\u033b\u0326\u0347\u0318\u0323\u0355\u0329\u032d\u0308\u0301\u0300\u0305\u030d\u0300\u0314\u033e\u0312\u0315.\u0337\u0319\u032a\u031c\u0319\u0324\u0319\u033a\u0320\u033c\u0329\u0332\u0355\u034c\u0314\u030c\u034a\u0308\u0301\u034b\u0310\u034c\u031a.\u0335\u0327\u031b\u0320\u0319\u031e\u0348\u032b\u033a\u0325\u0348\u0352\u0310\u0311\u033d\u0358";

    public PaleCrossbowAltarInteract(TelsaVex plugin) {
        this.plugin = plugin;
    }

    /**
     * Cancels the event only when the stand slot being manipulated is HAND, so a player cannot
     * take or swap the altar's hand item; other slots are left to proceed.
     */
    @EventHandler
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        org.bukkit.entity.ArmorStand armorStand = event.getRightClicked();
        String armorStandName = armorStand.getCustomName();

        // The null check is needed because unnamed stands return null; stripColor lets a colored
        // name still match the plain text.
        if (armorStandName != null && ChatColor.stripColor(armorStandName).equals("Pale Crossbow")) {
            if (event.getSlot() == EquipmentSlot.HAND) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Runs at HIGHEST with ignoreCancelled false, so a hit on the altar still forges even if an
     * earlier listener cancelled it.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST, ignoreCancelled = false)
    public void onLeftClick(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        // Only direct hits by a player continue; a projectile's damager is the projectile entity,
        // so shots at the altar return here.
        if (!(event.getEntity() instanceof org.bukkit.entity.ArmorStand))
            return;

        org.bukkit.entity.ArmorStand altarStand = (org.bukkit.entity.ArmorStand) event.getEntity();
        if (!(event.getDamager() instanceof org.bukkit.entity.Player))
            return;

        org.bukkit.entity.Player player = (org.bukkit.entity.Player) event.getDamager();

        // Unnamed stands cannot be altars, and stripColor must not receive null.
        if (altarStand.getCustomName() == null)
            return;
        String armorStandName = ChatColor.stripColor(altarStand.getCustomName());
        if (!armorStandName.equals("Pale Crossbow"))
            return;

        // Cancelled before any gate or recipe check, so failed attempts also leave the stand
        // undamaged.
        event.setCancelled(true);

        // Gate: only Plague Doctor (Pale King) can forge, unless curse disabled
        if (plugin.getConfig().getBoolean("curses.gate_faction_crafts", true)) {
            // The config default is true, so the gate applies when the key is absent; setting it
            // false lets any player forge.
            if (!com.telsavex.vampire.VampireManager.isPaleKing(player)) {
                player.sendMessage(ChatColor.RED + "Only the Plague Doctor can forge the Pale Crossbow.");
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 0.7f);
                return;
            }
        }

        // Use shared crafting utility
        java.util.List<String> missing = AltarCrafting.listMissing(plugin, player, "palecrossbow");
        // Each entry is a ready-made line sent to the player as-is; an empty list means every
        // ingredient is present.
        if (!missing.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Missing items to craft Pale Crossbow:");
            for (String miss : missing)
                player.sendMessage(miss);
            return;
        }
        // Reached only after listMissing returned empty, so ingredients are removed only when the
        // whole recipe can be paid.
        AltarCrafting.consumeRecipe(plugin, player, "palecrossbow");

        // Create Pale Crossbow weapon
        com.telsavex.weapons.PaleCrossbowWeapon paleCrossbow = plugin.getPaleCrossbowWeapon();
        // The weapon is given only when the plugin returns a handler; the steps after this block
        // run either way.
        if (paleCrossbow != null) {
            ItemStack crossbow = paleCrossbow.createWeapon();
            // addItem returns the stacks that did not fit, and each is dropped at the player's
            // feet, so a full inventory still receives the crossbow.
            player.getInventory().addItem(crossbow).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        }

        plugin.getVampireManager().setPaleKing(player);

        // Sounds and title for every online player
        for (Player playerOnline : Bukkit.getOnlinePlayers()) {

            // Each player hears the sounds at their own location, so the cue is audible everywhere
            // regardless of distance from the altar.
            playerOnline.playSound(playerOnline.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 0.8f, 0.3f);
            playerOnline.playSound(playerOnline.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 1.0f, 0.5f);

            // Send dramatic title
            playerOnline.sendTitle(ChatColor.DARK_GRAY + "" + ChatColor.MAGIC + "aaaa" + ChatColor.RESET + ChatColor.GRAY + " ? " + ChatColor.MAGIC + "aaaa",
                    ChatColor.DARK_RED + paleKingBanner,
                    20, 100, 30);
        }

        // Send dramatic messages
        player.sendMessage("");
        // The dark_gray tag colors the banner in chat, while the title above uses legacy ChatColor
        // codes for the same text.
        player.sendMessage(
                miniMessage.deserialize("<dark_gray>" + paleKingBanner));

        player.sendMessage(miniMessage.deserialize("<dark_red>You have become the Pale King..."));
        player.sendMessage(miniMessage.deserialize("<gray>Your kills will spread the pale curse."));
        player.sendMessage("");

        // Play mystical sounds
        player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_DEATH, 1.0f, 0.5f);
        // These two sounds play only for the forging player, unlike the broadcast sounds in the
        // loop.
        player.playSound(player.getLocation(), Sound.AMBIENT_CAVE, 1.0f, 0.5f);

        // Remove altar
        AltarManager.removeAltarNear(altarStand.getLocation(), "Pale Crossbow");
    }

    /**
     * Counts the number of Pale Shards in player's inventory
     */
    private int countPaleShards(Player player) {
        // Sums stack amounts over every slot that PaleShard recognizes; for example, stacks of 3
        // and 5 give 8.
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (PaleShard.isPaleShard(item)) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /**
     * Removes Pale Shards from player's inventory
     */
    private void removePaleShards(Player player, int amount) {
        // Takes shards greedily in slot order; for example, amount 5 with stacks of 3 and 4 leaves
        // 0 and 2.
        int remaining = amount;
        // Stops early once remaining reaches 0; if fewer shards exist than requested, it ends with
        // remaining above 0 and reports nothing.
        for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (PaleShard.isPaleShard(item)) {
                int removeAmount = Math.min(remaining, item.getAmount());
                item.setAmount(item.getAmount() - removeAmount);
                remaining -= removeAmount;
            }
        }
    }

    /**
     * Counts the number of items with a specific material in player's inventory
     */
    private int countItems(Player player, Material material) {
        // Counts by material alone, so any item of that type is included.
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            // Empty slots come back as null from getContents, hence the check before getType.
            if (item != null && item.getType() == material) {
                count += item.getAmount();
            }
        }
        return count;
    }
}
