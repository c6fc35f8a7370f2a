/*
 * Gives a player diamond armor pieces that wear a copper model, and suggests the piece name while
 * the command is typed. onCommand checks that the sender is a player and matches the first
 * argument without regard to case. It then calls createArmorItem once for a single piece, or four
 * times for "all". createArmorItem builds an enchanted, unbreakable item through ItemBuilder, tags
 * it under the shared armorKey, and then replaces its slot and worn model. onTabComplete filters
 * the same five options by the typed prefix.
 */
package com.telsavex.armor;

import altar.crafting.ItemBuilder;

import com.telsavex.TelsaVex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;

public class CopperDiamondArmor implements CommandExecutor, TabCompleter {
    private final TelsaVex plugin;
    private final NamespacedKey armorKey;
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();

    public CopperDiamondArmor(TelsaVex plugin) {
        this.plugin = plugin;
        // Every piece is tagged under this one plugin-namespaced key, and the stored value tells
        // the pieces apart.
        this.armorKey = new NamespacedKey(plugin, "altar_armor");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks have no inventory, so they get a plain-text reply. Returning
        // true stops Bukkit from also printing the command's usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        if (args.length < 1) {
            player.sendMessage(miniMessage.deserialize("<gold>Usage: /copperdiamond <helmet|chestplate|leggings|boots|all>"));
            return true;
        }

        // Lowercasing lets "Boots" or "BOOTS" match the cases below. Any arguments after the first
        // are ignored.
        String piece = args[0].toLowerCase();

        switch (piece) {
            case "helmet":
                player.getInventory().addItem(createArmorItem(Material.DIAMOND_HELMET, EquipmentSlot.HEAD, "Helmet"));
                break;
            case "chestplate":
                player.getInventory().addItem(createArmorItem(Material.DIAMOND_CHESTPLATE, EquipmentSlot.CHEST, "Chestplate"));
                break;
            case "leggings":
                player.getInventory().addItem(createArmorItem(Material.DIAMOND_LEGGINGS, EquipmentSlot.LEGS, "Leggings"));
                break;
            case "boots":
                player.getInventory().addItem(createArmorItem(Material.DIAMOND_BOOTS, EquipmentSlot.FEET, "Boots"));
                break;
            case "all":
                player.getInventory().addItem(createArmorItem(Material.DIAMOND_HELMET, EquipmentSlot.HEAD, "Helmet"));
                player.getInventory().addItem(createArmorItem(Material.DIAMOND_CHESTPLATE, EquipmentSlot.CHEST, "Chestplate"));
                player.getInventory().addItem(createArmorItem(Material.DIAMOND_LEGGINGS, EquipmentSlot.LEGS, "Leggings"));
                player.getInventory().addItem(createArmorItem(Material.DIAMOND_BOOTS, EquipmentSlot.FEET, "Boots"));
                break;
            // This returns early, so an unknown piece gets neither the success message nor the
            // sound.
            default:
                player.sendMessage(miniMessage.deserialize("<red>Unknown piece. Use: helmet, chestplate, leggings, boots, or all"));
                return true;
        }

        player.sendMessage(miniMessage.deserialize("<green>You received Copper Diamond Armor!"));
        // Volume 1.0 with pitch 1.2 plays the sound slightly higher than normal.
        player.playSound(player.getLocation(), Sound.BLOCK_CONDUIT_ACTIVATE, 1.0f, 1.2f);

        return true;
    }

    private ItemStack createArmorItem(Material material, EquipmentSlot slot, String piece) {
        // For piece "Boots" this gives the name "Copper Boots" and the stored tag
        // "copper_diamond_boots".
        ItemStack item = new ItemBuilder(material)
                .withDisplayName("<gold>Copper " + piece)
                .withLore(List.of("<gray>Diamond armor with Copper appearance"))
                .withEnchant(Enchantment.PROTECTION, 4)
                .withEnchant(Enchantment.UNBREAKING, 3)
                .withUnbreakable(true)
                .withAllItemFlags()
                .withStringData(armorKey, "copper_diamond_" + piece.toLowerCase())
                .build();

        // Set custom model and equipment slot
        ItemMeta meta = item.getItemMeta();
        // The component is changed after build, so the slot and model set here replace whatever
        // the builder left.
        EquippableComponent equippable = meta.getEquippable();
        equippable.setSlot(slot);
        // "custom:copper" picks the worn appearance, while the item type stays diamond.
        equippable.setModel(NamespacedKey.fromString("custom:copper"));
        // The meta is a copy, so both the component and the meta must be written back, or the slot
        // and model are lost.
        meta.setEquippable(equippable);
        item.setItemMeta(meta);

        return item;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // The prefix is lowercased before matching, so "B" suggests only "boots", and an empty
            // argument suggests all five.
            return Arrays.asList("helmet", "chestplate", "leggings", "boots", "all").stream()
                    .filter(option -> option.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        // Later arguments get an empty list, so no completions are offered for them.
        return new ArrayList<>();
    }
}
