package altar.crafting;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Fluent helper for building decorated, MiniMessage-capable {@link ItemStack}s
 * with custom model data, rarity, tooltip style, and persistent identity tags.
 */
public class ItemBuilder {

    // The stack being constructed and its mutable meta copy.
    private final ItemStack stack;
    /**
     * Holds the stack's meta, which every with* method edits. The stack does not see these edits
     * until build() writes the meta back.
     */
    private final ItemMeta meta;

    // Shared MiniMessage instance for parsing display names and lore.
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();

    // Starts a builder from a fresh Material.
    public ItemBuilder(Material material) {
        // The material must have item meta (not AIR), because every with* method uses meta
        // directly.
        this.stack = new ItemStack(material);
        this.meta = stack.getItemMeta();
    }

    // Starts a builder from a clone of an existing ItemStack (preserves type/amount/meta).
    public ItemBuilder(ItemStack itemStack) {
        // Works on a clone, so the caller's stack stays unchanged even after build().
        this.stack = itemStack.clone();
        this.meta = stack.getItemMeta();
    }

    /** Sets a MiniMessage display name with italics disabled. */
    public ItemBuilder withDisplayName(String miniMessageString) {
        // disable the default italic styling
        Component displayName = miniMessage.deserialize(miniMessageString)
                .decoration(TextDecoration.ITALIC, false);
        meta.displayName(displayName);
        return this;
    }

    /**
     * Replaces any existing lore instead of appending to it. Each line is parsed on its own with
     * italics turned off, and passing no arguments sets an empty lore list.
     */
    public ItemBuilder withLore(String... miniMessageStrings) {
        List<Component> lore = new ArrayList<>();
        for (String line : miniMessageStrings) {
            Component loreLine = miniMessage.deserialize(line)
                    .decoration(TextDecoration.ITALIC, false);
            lore.add(loreLine);
        }
        meta.lore(lore);
        return this;
    }

    /**
     * Same as the varargs overload. The list is read once here and not kept.
     */
    public ItemBuilder withLore(List<String> miniMessageLines) {
        List<Component> lore = new ArrayList<>();
        for (String line : miniMessageLines) {
            Component loreLine = miniMessage.deserialize(line)
                    .decoration(TextDecoration.ITALIC, false);
            lore.add(loreLine);
        }
        meta.lore(lore);
        return this;
    }

    public ItemBuilder withEnchant(Enchantment enchantment, int level) {
        // Passing true ignores the enchantment's level limit, so a level such as 10 is stored as
        // given.
        meta.addEnchant(enchantment, level, true);
        return this;
    }

    public ItemBuilder withUnbreakable(boolean unbreakable) {
        meta.setUnbreakable(unbreakable);
        return this;
    }

    public ItemBuilder withAllItemFlags() {
        meta.addItemFlags(ItemFlag.values());
        return this;
    }

    /**
     * Sets Custom Model Data compatible with both legacy int and new component APIs.
     */
    public ItemBuilder withCustomModelData(int modelData) {
        // The legacy int is set first so it stays in place even if the component calls below
        // throw.
        meta.setCustomModelData(modelData);
        // also set via data component if available
        try {
            CustomModelDataComponent component = meta.getCustomModelDataComponent();
            // The component holds floats, so 1001 is stored as [1001.0f], replacing any floats it
            // already held.
            component.setFloats(java.util.List.of((float) modelData));
            meta.setCustomModelDataComponent(component);
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {
            // Older API: setCustomModelData() above already covers it
        }
        return this;
    }

    // Forces the enchantment glint on or off.
    public ItemBuilder withGlint(boolean glint) {
        // This is an override, not a follow-the-enchantments setting: false hides the glint even
        // on an enchanted item.
        meta.setEnchantmentGlintOverride(glint);
        return this;
    }

    public ItemBuilder withRarity(ItemRarity rarity) {
        meta.setRarity(rarity);
        return this;
    }

    /**
     * Sets the UI tooltip backdrop style. Reflective so the same jar runs on servers
     * where {@code ItemMeta#setTooltipStyle} does not exist; there it is a silent no-op.
     */
    public ItemBuilder withTooltipStyle(NamespacedKey style) {
        if (style == null) return this;
        try {
            // The method is looked up on every call, and any failure (including a rejected key) is
            // swallowed.
            ItemMeta.class.getMethod("setTooltipStyle", NamespacedKey.class).invoke(meta, style);
        } catch (Throwable ignored) {
            // Older API: no-op.
        }
        return this;
    }

    // PersistentDataContainer helpers
    public ItemBuilder withStringData(NamespacedKey key, String value) {
        // Overwrites any value already stored under this key; the same applies to withIntData.
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
        return this;
    }

    public ItemBuilder withIntData(NamespacedKey key, int value) {
        meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, value);
        return this;
    }

    public ItemStack build() {
        // Must run last, since meta edits only reach the stack here. Every call returns the same
        // stack instance, not a copy.
        stack.setItemMeta(meta);
        return stack;
    }

    // Checks if an item has a specific string value in its PDC
    public static boolean hasStringData(ItemStack item, NamespacedKey key, String expectedValue) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        // compare tagged value
        String value = item.getItemMeta()
                .getPersistentDataContainer()
                .get(key, PersistentDataType.STRING);
        // equals is called on expectedValue, so it must not be null. A missing tag reads as null
        // and gives false.
        return expectedValue.equals(value);
    }

    // Retrieves a string tag from an item's PDC, or null if absent
    public static String getStringData(ItemStack item, NamespacedKey key) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        // read tagged value or null
        return item.getItemMeta()
                .getPersistentDataContainer()
                .get(key, PersistentDataType.STRING);
    }
}
