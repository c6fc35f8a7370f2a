package com.telsavex.weapons;

import com.telsavex.TelsaVex;

import altar.crafting.ItemBuilder;

import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

/**
 * Shared base of every altar weapon: its identity tag, the checks on held items,
 * true damage, and the give command that hands the weapon to an operator.
 */
public abstract class BaseWeapon implements Listener, CommandExecutor {

    private static final MiniMessage miniMessage = MiniMessage.miniMessage();

    protected final TelsaVex plugin;
    // Holds the weapon id on every item the weapon creates.
    protected final NamespacedKey WEAPON_KEY;

    protected BaseWeapon(TelsaVex plugin) {
        this.plugin = plugin;
        // Every weapon uses this same key, "altar_weapon" under the plugin's namespace. Only the
        // stored value, getWeaponId(), tells one weapon from another.
        this.WEAPON_KEY = new NamespacedKey(plugin, "altar_weapon");
    }

    /**
     * Stored under WEAPON_KEY on each item built. isThisWeapon compares only this value, so ids
     * must differ between weapons. Changing an id stops existing items from matching.
     */
    public abstract String getWeaponId();

    /** MiniMessage display name. */
    public abstract String getWeaponName();

    public abstract Material getBaseMaterial();

    public abstract int getCustomModelData();

    public abstract ItemStack createWeapon();

    /** Tooltip style key under the telsavex namespace, or null for none. */
    protected String getTooltipStyleKey() {
        return null;
    }

    /**
     * A null key stays null instead of being turned into a NamespacedKey.
     */
    protected NamespacedKey resolveTooltipStyle() {
        String key = getTooltipStyleKey();
        return key == null ? null : new NamespacedKey("telsavex", key);
    }

    /**
     * Hook for subclasses to decorate the name; by default the name is unchanged.
     */
    protected String nameWithTooltip() {
        return getWeaponName();
    }

    /**
     * Hook for subclasses to decorate the lore; by default the same list is returned.
     */
    protected List<String> withTooltip(List<String> lore) {
        return lore;
    }

    // This weapon's item: name, lore, model data, tooltip style, rarity and the identity tag.
    protected ItemStack buildWeapon(ItemRarity rarity, String... lore) {
        return new ItemBuilder(getBaseMaterial())
                .withDisplayName(nameWithTooltip())
                .withLore(withTooltip(List.of(lore)))
                .withCustomModelData(getCustomModelData())
                .withTooltipStyle(resolveTooltipStyle())
                .withRarity(rarity)
                .withStringData(WEAPON_KEY, getWeaponId())
                .build();
    }

    protected boolean isThisWeapon(ItemStack item) {
        // Empty inventory slots come through as null or AIR, so they are refused before the data
        // is read.
        if (item == null || item.getType() == Material.AIR) return false;
        return ItemBuilder.hasStringData(item, WEAPON_KEY, getWeaponId());
    }

    protected boolean isHoldingThisWeapon(Player player) {
        return isThisWeapon(player.getInventory().getItemInMainHand());
    }

    protected boolean hasWeaponInInventory(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (isThisWeapon(item)) return true;
        }
        // After the contents, the off hand is checked on its own as well.
        return isThisWeapon(player.getInventory().getItemInOffHand());
    }

    /** Lets a subclass keep its swap/sneak abilities from firing for a player; none by default. */
    protected boolean skipDefaultActivation(Player player) {
        return false;
    }

    /** True when the item is a Crazy Slots weapon rather than this weapon's own. */
    protected boolean isCrazySlotsWeapon(ItemStack item) {
        // The literal must stay equal to CrazySlotsWeapon.getWeaponId(), which returns
        // "crazyslots".
        return ItemBuilder.hasStringData(item, WEAPON_KEY, "crazyslots");
    }

    public void applyTrueDamage(LivingEntity target, double damage) {
        applyTrueDamage(target, damage, null, false);
    }

    public void applyTrueDamage(LivingEntity target, double damage, Player attacker) {
        applyTrueDamage(target, damage, attacker, false);
    }

    /**
     * Lowers health directly, so armour does not reduce it; the attacker, when given, is credited
     * with the kill. With resetNoDamageTicks the target can be hit again at once.
     */
    public void applyTrueDamage(LivingEntity target, double damage, Player attacker, boolean resetNoDamageTicks) {
        // A dead target or damage of zero or less is ignored entirely, so no killer is recorded
        // either.
        if (target.isDead() || damage <= 0) return;
        if (attacker != null) {
            // The killer is set before health drops, so a hit that kills already has the attacker
            // recorded.
            target.setKiller(attacker);
        }
        // Clamped at 0 because health cannot go negative: 5 health hit for 8 ends at 0, not -3.
        target.setHealth(Math.max(0, target.getHealth() - damage));
        if (resetNoDamageTicks) {
            target.setNoDamageTicks(0);
        }
    }

    /** Sets custom model data both as the legacy int and as the 1.21.4 component. */
    public static void setItemCmd(ItemMeta meta, int modelData) {
        // The legacy int is always set first, so it stays in place even when the component below
        // is unavailable.
        meta.setCustomModelData(modelData);
        try {
            CustomModelDataComponent component = meta.getCustomModelDataComponent();
            // The component holds model data as floats: 4 becomes [4.0].
            component.setFloats(List.of((float) modelData));
            meta.setCustomModelDataComponent(component);
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {
            // Older API: the legacy value above is enough
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
        if (!player.isOp()) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        // addItem returns whatever did not fit, and that is dropped at the player's feet. A full
        // inventory therefore still yields the weapon.
        player.getInventory().addItem(createWeapon()).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        // The name is parsed on its own, so its MiniMessage colour tags apply to it.
        player.sendMessage(miniMessage.deserialize("<green>You received ").append(miniMessage.deserialize(getWeaponName())));
        return true;
    }
}
