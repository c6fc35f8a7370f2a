package com.telsavex.weapons;

import com.telsavex.TelsaVex;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.FoodComponent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Bow that makes a hit player drop the item in their main hand, or all four armor pieces if the
 * shooter was sneaking when firing. It is given by a chat command.
 */
public class BowOfDeceptionWeapon implements Listener {

    private final TelsaVex plugin;
    private final NamespacedKey bowKey;
    private final NamespacedKey sneakKey;

    private static final String COMMAND = "/iwasnthereiswear";

    public BowOfDeceptionWeapon(TelsaVex plugin) {
        this.plugin = plugin;
        this.bowKey = new NamespacedKey(plugin, "bow_of_deception");
        this.sneakKey = new NamespacedKey(plugin, "bow_of_deception_sneak");
    }

    /**
     * Builds the bow. The buyer is only used for the lore line.
     */
    public ItemStack create(Player buyer) {
        ItemStack bow = new ItemStack(Material.BOW);
        ItemMeta meta = bow.getItemMeta();
        // Without meta the plain bow is returned with no marker, so isThis rejects it.
        if (meta == null) return bow;

        meta.displayName(Component.text("Bow of Deception and Lies", NamedTextColor.AQUA)
                .decoration(TextDecoration.ITALIC, false));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("have fun " + buyer.getName(), NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.empty());
        lore.add(Component.text("!! You are able to eat this item to hide the evidence. !!", NamedTextColor.WHITE)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("---------------------------------------", NamedTextColor.AQUA)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.empty());
        lore.add(Component.text("ITEM-DROP > HIT", NamedTextColor.AQUA, TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("The Bow on hit cause enemies to drop their held item.", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("⏱ NO COOLDOWN.", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.empty());
        lore.add(Component.text("ARMOR-DROP > SHIFT + HIT", NamedTextColor.AQUA, TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("The Bow will drop every Armor Piece the enemy wears.", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("⏱ NO COOLDOWN.", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false));

        meta.lore(lore);

        // The true flag allows levels above the vanilla cap and Sharpness on a bow.
        meta.addEnchant(Enchantment.SHARPNESS, 10, true);
        meta.addEnchant(Enchantment.PUNCH, 2, true);

        meta.setUnbreakable(true);

        // Only the presence of this key matters to isThis; the byte value is never read.
        meta.getPersistentDataContainer().set(bowKey, PersistentDataType.BYTE, (byte) 1);

        // Make the bow edible; ignored on servers without the food component API
        try {
            FoodComponent food = meta.getFood();
            food.setNutrition(1);
            food.setSaturation(0.0f);
            food.setCanAlwaysEat(true);
            meta.setFood(food);
        } catch (Throwable ignored) {
        }

        bow.setItemMeta(meta);
        return bow;
    }

    /**
     * Identifies the bow by its data marker, so renaming it or changing its lore does not matter.
     */
    private boolean isThis(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(bowKey, PersistentDataType.BYTE);
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String msg = event.getMessage().trim();

        // Matches only the exact command, ignoring case and surrounding spaces; any arguments make
        // it miss.
        if (!msg.equalsIgnoreCase(COMMAND)) return;

        // Cancelled so the server does not run the text as a regular command.
        event.setCancelled(true);

        player.getInventory().addItem(create(player));
        player.sendMessage(ChatColor.AQUA + "" + ChatColor.ITALIC + "...have fun " + player.getName() + ".");
    }

    @EventHandler
    public void onShootBow(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        ItemStack bow = event.getBow();
        if (!isThis(bow)) return;

        if (!(event.getProjectile() instanceof Arrow arrow)) return;

        boolean sneakShot = player.isSneaking();
        // Sneaking is recorded when the arrow is fired, not when it hits. Both 0 and 1 are stored,
        // so the key's presence marks arrows from this bow.
        arrow.getPersistentDataContainer().set(sneakKey, PersistentDataType.BYTE, (byte) (sneakShot ? 1 : 0));
    }

    @EventHandler
    public void onArrowHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Arrow arrow)) return;

        // Arrows without the key came from other bows and are ignored.
        if (!arrow.getPersistentDataContainer().has(sneakKey, PersistentDataType.BYTE)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        if (!(target instanceof Player victim)) return;

        boolean wasSneak = arrow.getPersistentDataContainer().getOrDefault(sneakKey, PersistentDataType.BYTE, (byte) 0) == 1;

        PlayerInventory inv = victim.getInventory();

        if (wasSneak) {
            dropAndClear(victim, inv.getHelmet(), () -> inv.setHelmet(null));
            dropAndClear(victim, inv.getChestplate(), () -> inv.setChestplate(null));
            dropAndClear(victim, inv.getLeggings(), () -> inv.setLeggings(null));
            dropAndClear(victim, inv.getBoots(), () -> inv.setBoots(null));
        } else {
            ItemStack hand = inv.getItemInMainHand();
            if (hand != null && hand.getType() != Material.AIR) {
                dropAndClear(victim, hand, () -> inv.setItemInMainHand(null));
            }
        }
    }

    private void dropAndClear(Player victim, ItemStack item, Runnable clearSetter) {
        if (item == null || item.getType() == Material.AIR) return;
        // Copy first, then empty the slot, then drop, so the dropped stack is its own and the item
        // leaves the inventory once.
        ItemStack drop = item.clone();
        clearSetter.run();
        victim.getWorld().dropItemNaturally(victim.getLocation(), drop);
    }
}
