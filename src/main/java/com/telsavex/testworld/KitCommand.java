/*
 * Replaces a test-world player's whole inventory with a fixed PvP loadout. onCommand does the
 * player and test-world checks, then giveKit clears the inventory and builds enchanted diamond
 * armor, a sword, an axe, a bow, splash potions and consumables. Each item goes into a fixed slot
 * index.
 */
package com.telsavex.testworld;

import com.telsavex.TelsaVex;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

public class KitCommand implements CommandExecutor {
    private final TelsaVex plugin;

    public KitCommand(TelsaVex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders are refused, since there is no inventory to fill.
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;

        // Check if player is in test world
        if (!plugin.getTestWorldManager().isInTestWorld(player)) {
            player.sendMessage(ChatColor.RED + "This command can only be used in the test world!");
            player.sendMessage(ChatColor.YELLOW + "Use /testworld to enter the test world first.");
            return true;
        }

        // There is no cooldown or confirmation, so each use wipes whatever the player has
        // collected and lays the kit out again.
        giveKit(player);
        player.sendMessage(ChatColor.GREEN + "You have received a PvP kit!");

        return true;
    }

    private void giveKit(Player player) {
        // Clear inventory
        player.getInventory().clear();

        // Armor - enchanted Diamond
        ItemStack helmet = new ItemStack(Material.DIAMOND_HELMET);
        // addEnchantment checks the level against the enchantment's maximum and whether the
        // enchantment fits the item, and throws IllegalArgumentException otherwise. Every level
        // here must stay within those limits, or the whole command fails partway after the
        // inventory was cleared.
        helmet.addEnchantment(Enchantment.PROTECTION, 3);
        helmet.addEnchantment(Enchantment.UNBREAKING, 3);
        helmet.addEnchantment(Enchantment.MENDING, 1);
        helmet.addEnchantment(Enchantment.RESPIRATION, 3);
        helmet.addEnchantment(Enchantment.AQUA_AFFINITY, 1);

        ItemStack chestplate = new ItemStack(Material.DIAMOND_CHESTPLATE);
        chestplate.addEnchantment(Enchantment.PROTECTION, 3);
        chestplate.addEnchantment(Enchantment.UNBREAKING, 3);
        chestplate.addEnchantment(Enchantment.MENDING, 1);

        ItemStack leggings = new ItemStack(Material.DIAMOND_LEGGINGS);
        leggings.addEnchantment(Enchantment.PROTECTION, 3);
        leggings.addEnchantment(Enchantment.UNBREAKING, 3);
        leggings.addEnchantment(Enchantment.MENDING, 1);

        ItemStack boots = new ItemStack(Material.DIAMOND_BOOTS);
        boots.addEnchantment(Enchantment.PROTECTION, 3);
        boots.addEnchantment(Enchantment.UNBREAKING, 3);
        boots.addEnchantment(Enchantment.MENDING, 1);
        // Feather Falling 4 and Depth Strider 3 are the top levels these enchantments allow, so
        // raising either would make addEnchantment throw.
        boots.addEnchantment(Enchantment.FEATHER_FALLING, 4);
        boots.addEnchantment(Enchantment.DEPTH_STRIDER, 3);

        // Armor goes into the dedicated armor slots, not the numbered storage slots set below.
        player.getInventory().setHelmet(helmet);
        player.getInventory().setChestplate(chestplate);
        player.getInventory().setLeggings(leggings);
        player.getInventory().setBoots(boots);

        // Sword - Sharpness 3, Unbreaking 3, Fire Aspect 2, Sweeping 3, Mending
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        sword.addEnchantment(Enchantment.SHARPNESS, 3);
        sword.addEnchantment(Enchantment.UNBREAKING, 3);
        sword.addEnchantment(Enchantment.FIRE_ASPECT, 2);
        sword.addEnchantment(Enchantment.SWEEPING_EDGE, 3);
        sword.addEnchantment(Enchantment.MENDING, 1);

        // Axe - Sharpness 3, Unbreaking 3, Efficiency 5, Mending
        ItemStack axe = new ItemStack(Material.DIAMOND_AXE);
        // Sharpness is accepted on an axe, so this passes the addEnchantment applicability check.
        axe.addEnchantment(Enchantment.SHARPNESS, 3);
        axe.addEnchantment(Enchantment.UNBREAKING, 3);
        axe.addEnchantment(Enchantment.EFFICIENCY, 5);
        axe.addEnchantment(Enchantment.MENDING, 1);

        // Bow - Power 3, Flame 1, Unbreaking 3, Infinity 1
        ItemStack bow = new ItemStack(Material.BOW);
        bow.addEnchantment(Enchantment.POWER, 3);
        bow.addEnchantment(Enchantment.UNBREAKING, 3);
        bow.addEnchantment(Enchantment.FLAME, 1);
        // With Infinity, firing this bow does not use up normal arrows as long as at least one
        // arrow is in the inventory.
        bow.addEnchantment(Enchantment.INFINITY, 1);

        // Potions
        // Swiftness II
        ItemStack swiftnessPotion = new ItemStack(Material.SPLASH_POTION);
        // The cast depends on splash potions carrying PotionMeta. getItemMeta returns a copy, so
        // the setItemMeta call below is what applies the potion type.
        PotionMeta swiftnessMeta = (PotionMeta) swiftnessPotion.getItemMeta();
        // In PotionType, STRONG_ variants are the level II effects and LONG_ variants have the
        // extended duration, matching the labels in the comments.
        swiftnessMeta.setBasePotionType(PotionType.STRONG_SWIFTNESS);
        swiftnessPotion.setItemMeta(swiftnessMeta);

        // Strength (extended duration)
        ItemStack strengthPotion = new ItemStack(Material.SPLASH_POTION);
        PotionMeta strengthMeta = (PotionMeta) strengthPotion.getItemMeta();
        strengthMeta.setBasePotionType(PotionType.LONG_STRENGTH);
        strengthPotion.setItemMeta(strengthMeta);

        // Fire Resistance
        ItemStack fireResistancePotion = new ItemStack(Material.SPLASH_POTION);
        PotionMeta fireResMeta = (PotionMeta) fireResistancePotion.getItemMeta();
        fireResMeta.setBasePotionType(PotionType.LONG_FIRE_RESISTANCE);
        fireResistancePotion.setItemMeta(fireResMeta);

        // Instant Health II
        ItemStack healingPotion = new ItemStack(Material.SPLASH_POTION);
        PotionMeta healingMeta = (PotionMeta) healingPotion.getItemMeta();
        healingMeta.setBasePotionType(PotionType.STRONG_HEALING);
        healingPotion.setItemMeta(healingMeta);

        // Turtle Master II
        ItemStack turtleMasterPotion = new ItemStack(Material.SPLASH_POTION);
        PotionMeta turtleMasterMeta = (PotionMeta) turtleMasterPotion.getItemMeta();
        turtleMasterMeta.setBasePotionType(PotionType.STRONG_TURTLE_MASTER);
        turtleMasterPotion.setItemMeta(turtleMasterMeta);

        // Offhand - Totem of Undying
        ItemStack totem = new ItemStack(Material.TOTEM_OF_UNDYING);

        // Single arrow (not placed in the inventory)
        ItemStack singleArrow = new ItemStack(Material.ARROW, 1);

        // Build hotbar and inventory
        ItemStack arrows = new ItemStack(Material.ARROW, 64);
        ItemStack moreArrows = new ItemStack(Material.ARROW, 64);
        ItemStack logs = new ItemStack(Material.OAK_LOG, 64);
        ItemStack goldenApples = new ItemStack(Material.GOLDEN_APPLE, 64);
        ItemStack cobwebs = new ItemStack(Material.COBWEB, 64);
        ItemStack moreCobwebs = new ItemStack(Material.COBWEB, 64);
        ItemStack waterBucket = new ItemStack(Material.WATER_BUCKET);
        ItemStack waterBucket2 = new ItemStack(Material.WATER_BUCKET);
        ItemStack xpBottles = new ItemStack(Material.EXPERIENCE_BOTTLE, 64);
        ItemStack moreXpBottles = new ItemStack(Material.EXPERIENCE_BOTTLE, 64);
        ItemStack moreXpBottles2 = new ItemStack(Material.EXPERIENCE_BOTTLE, 64);
        ItemStack blueIce = new ItemStack(Material.BLUE_ICE, 64);
        ItemStack windCharges = new ItemStack(Material.WIND_CHARGE, 64);

        // Hotbar arrangement (slots 0-8)
        player.getInventory().setItem(0, sword);              // slot 1
        player.getInventory().setItem(1, axe);                // slot 2
        player.getInventory().setItem(2, waterBucket);        // slot 3
        player.getInventory().setItem(3, cobwebs);            // slot 4
        player.getInventory().setItem(4, goldenApples);       // slot 5
        player.getInventory().setItem(5, healingPotion.clone()); // slot 6
        player.getInventory().setItem(6, bow);                // slot 7
        player.getInventory().setItem(7, windCharges);        // slot 8
        player.getInventory().setItem(8, swiftnessPotion.clone()); // slot 9
        // The totem goes in the off-hand through its own accessor rather than a numbered slot.
        player.getInventory().setItemInOffHand(totem);        // offhand slot

        // Row 1 - main inventory (slots 9-17)
        player.getInventory().setItem(9, swiftnessPotion.clone());      // Speed II #1
        player.getInventory().setItem(10, swiftnessPotion.clone());     // Speed II #2
        player.getInventory().setItem(11, swiftnessPotion.clone());     // Speed II #3
        player.getInventory().setItem(12, swiftnessPotion.clone());     // Speed II #4
        player.getInventory().setItem(13, swiftnessPotion.clone());     // Speed II #5
        player.getInventory().setItem(14, turtleMasterPotion.clone());  // Turtle Master
        player.getInventory().setItem(15, logs);          // Logs (64)
        // Slot 17 is never set, so this row ends with an empty slot after the clear.
        player.getInventory().setItem(16, moreXpBottles);    // XP (64)

        // Row 2 (slots 18-26)
        player.getInventory().setItem(18, strengthPotion.clone());      // Strength #1
        player.getInventory().setItem(19, strengthPotion.clone());      // Strength #2
        player.getInventory().setItem(20, strengthPotion.clone());      // Strength #3
        player.getInventory().setItem(21, swiftnessPotion.clone());     // Speed II #6
        player.getInventory().setItem(22, swiftnessPotion.clone());     // Speed II #7
        player.getInventory().setItem(23, healingPotion.clone());       // Healing II
        player.getInventory().setItem(24, blueIce);                    // Blue Ice (64)
        player.getInventory().setItem(25, xpBottles);                   // XP (64)
        player.getInventory().setItem(26, waterBucket2);                // Water

        // Row 3 (slots 27-35)
        player.getInventory().setItem(27, fireResistancePotion.clone()); // Fire Res #1
        player.getInventory().setItem(28, fireResistancePotion.clone()); // Fire Res #2
        player.getInventory().setItem(29, fireResistancePotion.clone()); // Fire Res #3
        player.getInventory().setItem(30, moreCobwebs);       // Cobwebs
        player.getInventory().setItem(31, arrows);        // Arrows (64)
        player.getInventory().setItem(32, healingPotion.clone());       // Healing II
        player.getInventory().setItem(33, moreArrows);        // Arrows (64)
        // The third water bucket is built inline, and slot 35, the last storage slot, stays empty.
        player.getInventory().setItem(34, new ItemStack(Material.WATER_BUCKET)); // Water
    }
}
