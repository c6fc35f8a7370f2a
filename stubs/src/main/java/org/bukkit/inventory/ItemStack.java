// Stand-in for Paper's org.bukkit.inventory.ItemStack: a material, an amount and an item meta.
package org.bukkit.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import com.telsavex.standin.StandinItemMeta;

public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private StandinItemMeta meta; // null until meta is set or an enchantment added

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type == null ? Material.AIR : type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    // 1 for tools, weapons, armour and a few others, 16 for pearls and the like, else 64.
    public int getMaxStackSize() {
        String name = type.name();
        if (name.endsWith("_SWORD") || name.endsWith("_AXE") || name.endsWith("_PICKAXE")
                || name.endsWith("_SHOVEL") || name.endsWith("_HOE") || name.endsWith("_HELMET")
                || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")
                || name.endsWith("POTION") || name.endsWith("_BUCKET") || name.endsWith("SHULKER_BOX")
                || name.equals("BOW") || name.equals("CROSSBOW") || name.equals("MACE") || name.equals("TRIDENT")
                || name.equals("SHIELD") || name.equals("TOTEM_OF_UNDYING") || name.equals("ELYTRA")
                || name.equals("FISHING_ROD") || name.equals("COMPASS")) {
            return 1;
        }
        if (name.equals("ENDER_PEARL") || name.equals("SNOWBALL") || name.equals("EGG") || name.equals("BUCKET")) {
            return 16;
        }
        return 64;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    // A copy of this stack's meta (a fresh one if none); null for air.
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? StandinItemMeta.forMaterial(type) : meta.clone();
    }

    // Stores a copy; null clears the meta.
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : (StandinItemMeta) itemMeta.clone();
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Collections.emptyMap() : meta.getEnchants();
    }

    /**
     * No check here; Paper throws for a level out of range or an enchantment that cannot go on
     * this item.
     */
    public void addEnchantment(Enchantment enchantment, int level) {
        if (meta == null) {
            meta = (StandinItemMeta) StandinItemMeta.forMaterial(type);
        }
        meta.addEnchant(enchantment, level, true);
    }

    // Same type and same meta; the amount does not count.
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && Objects.equals(metaOrEmpty(), other.metaOrEmpty());
    }

    private StandinItemMeta metaOrEmpty() {
        return meta == null || meta.isEmpty() ? null : meta;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaOrEmpty());
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    // Plain map form (type, amount, meta) used when a stack is saved to YAML.
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (hasItemMeta()) {
            map.put("meta", meta.serialize());
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.valueOf(String.valueOf(map.get("type")));
        Object amount = map.get("amount");
        ItemStack stack = new ItemStack(type, amount instanceof Number n ? n.intValue() : 1);
        Object meta = map.get("meta");
        if (meta instanceof Map<?, ?> metaMap) {
            stack.meta = StandinItemMeta.deserialize(type, (Map<String, Object>) metaMap);
        }
        return stack;
    }
}
