// Stand-in server: the ItemMeta of an item (name and lore as Components, model data, enchants, flags, components, PDC).
package com.telsavex.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.inventory.meta.components.FoodComponent;

public class StandinItemMeta implements ItemMeta {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Component displayName;
    private List<Component> lore;
    private Integer customModelData;
    private StandinCustomModelData customModelDataComponent;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private ItemRarity rarity;
    private NamespacedKey tooltipStyle;
    private StandinEquippable equippable;
    private StandinFood food;
    private Boolean glintOverride;
    private StandinDataContainer data = new StandinDataContainer();

    public StandinItemMeta() {
    }

    // The meta an item of this material starts with: SkullMeta for a player head, PotionMeta for potions.
    public static ItemMeta forMaterial(Material material) {
        if (material == Material.PLAYER_HEAD) {
            return new StandinSkullMeta();
        }
        // Tipped arrows get a plain meta here; the server gives them PotionMeta.
        if (material.name().endsWith("POTION")) {
            return new StandinPotionMeta();
        }
        // Every other material gets a plain meta here; the server gives, for instance, BookMeta
        // for written books and LeatherArmorMeta for leather armour.
        return new StandinItemMeta();
    }

    // Display name

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component name) {
        this.displayName = name;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : LEGACY.serialize(displayName);
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null ? null : LEGACY.deserialize(name);
    }

    // Lore

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lines) {
        this.lore = lines == null ? null : new ArrayList<>(lines);
    }

    @Override
    public List<String> getLore() {
        if (lore == null) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        for (Component line : lore) {
            lines.add(LEGACY.serialize(line));
        }
        return lines;
    }

    @Override
    public void setLore(List<String> lines) {
        if (lines == null) {
            this.lore = null;
            return;
        }
        List<Component> components = new ArrayList<>();
        for (String line : lines) {
            components.add(LEGACY.deserialize(line));
        }
        this.lore = components;
    }

    // Custom model data

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    // 0 when none is set.
    @Override
    public int getCustomModelData() {
        // Bukkit throws IllegalStateException here when none is set.
        return customModelData == null ? 0 : customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public CustomModelDataComponent getCustomModelDataComponent() {
        return customModelDataComponent == null ? new StandinCustomModelData() : customModelDataComponent.copy();
    }

    @Override
    public void setCustomModelDataComponent(CustomModelDataComponent component) {
        this.customModelDataComponent = component == null ? null : ((StandinCustomModelData) component).copy();
    }

    // Enchantments and flags

    // The stand-in knows no level maxima, so every level is taken; true when the meta changed.
    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Integer previous = enchants.put(enchantment, level);
        return previous == null || previous != level;
    }

    // True when the meta had the enchantment.
    @Override
    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return Collections.unmodifiableSet(EnumSet.copyOf(flags));
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public ItemRarity getRarity() {
        // null when none is set; Bukkit throws IllegalStateException instead.
        return rarity;
    }

    @Override
    public void setRarity(ItemRarity rarity) {
        this.rarity = rarity;
    }

    @Override
    public NamespacedKey getTooltipStyle() {
        return tooltipStyle;
    }

    @Override
    public void setTooltipStyle(NamespacedKey style) {
        this.tooltipStyle = style;
    }

    // Components: the getters hand out copies (a blank one when none is set), the setters store copies.

    @Override
    public EquippableComponent getEquippable() {
        return equippable == null ? new StandinEquippable(EquipmentSlot.HAND) : equippable.copy();
    }

    @Override
    public void setEquippable(EquippableComponent component) {
        this.equippable = component == null ? null : ((StandinEquippable) component).copy();
    }

    @Override
    public FoodComponent getFood() {
        return food == null ? new StandinFood() : food.copy();
    }

    @Override
    public void setFood(FoodComponent component) {
        this.food = component == null ? null : ((StandinFood) component).copy();
    }

    @Override
    public boolean hasEnchantmentGlintOverride() {
        return glintOverride != null;
    }

    @Override
    public Boolean getEnchantmentGlintOverride() {
        // null when none is set; Bukkit throws IllegalStateException instead.
        return glintOverride;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        this.glintOverride = override;
    }

    @Override
    public StandinDataContainer getPersistentDataContainer() {
        return data;
    }

    // True when nothing is set (an item with such a meta has no meta).
    public boolean isEmpty() {
        return equals(forEmptyCheck());
    }

    // A blank meta of the same class, to compare against.
    protected StandinItemMeta forEmptyCheck() {
        return new StandinItemMeta();
    }

    @Override
    public StandinItemMeta clone() {
        try {
            StandinItemMeta copy = (StandinItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.customModelDataComponent = customModelDataComponent == null ? null : customModelDataComponent.copy();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.equippable = equippable == null ? null : equippable.copy();
            copy.food = food == null ? null : food.copy();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        StandinItemMeta other = (StandinItemMeta) o;
        return Objects.equals(displayName, other.displayName)
                && Objects.equals(normalLore(), other.normalLore())
                && Objects.equals(customModelData, other.customModelData)
                && Objects.equals(customModelDataComponent, other.customModelDataComponent)
                && enchants.equals(other.enchants)
                && flags.equals(other.flags)
                && unbreakable == other.unbreakable
                && rarity == other.rarity
                && Objects.equals(tooltipStyle, other.tooltipStyle)
                && Objects.equals(equippable, other.equippable)
                && Objects.equals(food, other.food)
                && Objects.equals(glintOverride, other.glintOverride)
                && data.equals(other.data);
    }

    private List<Component> normalLore() {
        return lore == null || lore.isEmpty() ? null : lore;
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, normalLore(), customModelData, enchants, flags, unbreakable, rarity,
                tooltipStyle, data);
    }

    @Override
    public String toString() {
        Map<String, Object> shown = serialize();
        if (displayName != null) {
            shown.put("name", PlainTextComponentSerializer.plainText().serialize(displayName));
        }
        return getClass().getSimpleName() + shown;
    }

    // YAML form: a plain map of what is set (Components as maps of text, colour, decorations, children).

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("name", componentToMap(displayName));
        }
        if (lore != null) {
            List<Object> lines = new ArrayList<>();
            for (Component line : lore) {
                lines.add(componentToMap(line));
            }
            map.put("lore", lines);
        }
        if (customModelData != null) {
            map.put("custom-model-data", customModelData);
        }
        if (customModelDataComponent != null) {
            List<Object> floats = new ArrayList<>();
            for (Float f : customModelDataComponent.getFloats()) {
                floats.add(f.doubleValue());
            }
            map.put("custom-model-data-floats", floats);
        }
        if (!enchants.isEmpty()) {
            Map<String, Object> levels = new LinkedHashMap<>();
            enchants.forEach((enchantment, level) -> levels.put(enchantment.name(), level));
            map.put("enchants", levels);
        }
        if (!flags.isEmpty()) {
            List<Object> names = new ArrayList<>();
            flags.forEach(flag -> names.add(flag.name()));
            map.put("flags", names);
        }
        if (unbreakable) {
            map.put("unbreakable", true);
        }
        if (rarity != null) {
            map.put("rarity", rarity.name());
        }
        if (tooltipStyle != null) {
            map.put("tooltip-style", tooltipStyle.toString());
        }
        if (equippable != null) {
            Map<String, Object> eq = new LinkedHashMap<>();
            eq.put("slot", equippable.getSlot() == null ? null : equippable.getSlot().name());
            eq.put("model", equippable.getModel() == null ? null : equippable.getModel().toString());
            map.put("equippable", eq);
        }
        if (food != null) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("nutrition", food.getNutrition());
            f.put("saturation", (double) food.getSaturation());
            f.put("can-always-eat", food.canAlwaysEat());
            map.put("food", f);
        }
        if (glintOverride != null) {
            map.put("glint", glintOverride);
        }
        if (!data.isEmpty()) {
            map.put("pdc", data.serialize());
        }
        serializeExtra(map);
        return map;
    }

    // Subclasses add their own fields.
    protected void serializeExtra(Map<String, Object> map) {
    }

    protected void deserializeExtra(Map<String, Object> map) {
    }

    public static StandinItemMeta deserialize(Material material, Map<String, Object> map) {
        StandinItemMeta meta = (StandinItemMeta) forMaterial(material);
        if (map.get("name") instanceof Map<?, ?> name) {
            meta.displayName = componentFromMap(name);
        }
        if (map.get("lore") instanceof List<?> lines) {
            meta.lore = new ArrayList<>();
            for (Object line : lines) {
                meta.lore.add(line instanceof Map<?, ?> m ? componentFromMap(m) : Component.text(String.valueOf(line)));
            }
        }
        if (map.get("custom-model-data") instanceof Number n) {
            meta.customModelData = n.intValue();
        }
        if (map.get("custom-model-data-floats") instanceof List<?> floats) {
            List<Float> values = new ArrayList<>();
            for (Object f : floats) {
                values.add(((Number) f).floatValue());
            }
            meta.customModelDataComponent = new StandinCustomModelData();
            meta.customModelDataComponent.setFloats(values);
        }
        if (map.get("enchants") instanceof Map<?, ?> levels) {
            levels.forEach((name, level) ->
                    meta.enchants.put(Enchantment.valueOf(String.valueOf(name)), ((Number) level).intValue()));
        }
        if (map.get("flags") instanceof List<?> names) {
            names.forEach(name -> meta.flags.add(ItemFlag.valueOf(String.valueOf(name))));
        }
        meta.unbreakable = Boolean.TRUE.equals(map.get("unbreakable"));
        if (map.get("rarity") != null) {
            meta.rarity = ItemRarity.valueOf(String.valueOf(map.get("rarity")));
        }
        if (map.get("tooltip-style") != null) {
            meta.tooltipStyle = NamespacedKey.fromString(String.valueOf(map.get("tooltip-style")));
        }
        if (map.get("equippable") instanceof Map<?, ?> eq) {
            Object slot = eq.get("slot");
            meta.equippable = new StandinEquippable(slot == null ? null : EquipmentSlot.valueOf(String.valueOf(slot)));
            Object model = eq.get("model");
            meta.equippable.setModel(model == null ? null : NamespacedKey.fromString(String.valueOf(model)));
        }
        if (map.get("food") instanceof Map<?, ?> f) {
            meta.food = new StandinFood();
            meta.food.setNutrition(((Number) f.get("nutrition")).intValue());
            meta.food.setSaturation(((Number) f.get("saturation")).floatValue());
            meta.food.setCanAlwaysEat(Boolean.TRUE.equals(f.get("can-always-eat")));
        }
        if (map.get("glint") instanceof Boolean glint) {
            meta.glintOverride = glint;
        }
        if (map.get("pdc") instanceof Map<?, ?> pdc) {
            meta.data = StandinDataContainer.deserialize(pdc);
        }
        meta.deserializeExtra(map);
        return meta;
    }

    // A text component as {text, color, decorations, children}; other kinds of component keep their plain text.
    private static Map<String, Object> componentToMap(Component component) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (component instanceof TextComponent text) {
            map.put("text", text.content());
        } else {
            map.put("text", PlainTextComponentSerializer.plainText().serialize(component.children(List.of())));
        }
        Style style = component.style();
        TextColor color = style.color();
        if (color != null) {
            map.put("color", color instanceof NamedTextColor named ? named.toString() : color.asHexString());
        }
        Map<String, Object> decorations = new LinkedHashMap<>();
        style.decorations().forEach((decoration, state) -> {
            if (state != TextDecoration.State.NOT_SET) {
                decorations.put(decoration.toString(), state == TextDecoration.State.TRUE);
            }
        });
        if (!decorations.isEmpty()) {
            map.put("decorations", decorations);
        }
        if (!component.children().isEmpty()) {
            List<Object> children = new ArrayList<>();
            for (Component child : component.children()) {
                children.add(componentToMap(child));
            }
            map.put("children", children);
        }
        return map;
    }

    private static Component componentFromMap(Map<?, ?> map) {
        Style.Builder style = Style.style();
        Object color = map.get("color");
        if (color != null) {
            String name = String.valueOf(color);
            TextColor named = NamedTextColor.NAMES.value(name);
            style.color(named != null ? named : TextColor.fromHexString(name));
        }
        if (map.get("decorations") instanceof Map<?, ?> decorations) {
            decorations.forEach((name, on) -> style.decoration(TextDecoration.NAMES.value(String.valueOf(name)),
                    TextDecoration.State.byBoolean(Boolean.TRUE.equals(on))));
        }
        List<Component> children = new ArrayList<>();
        if (map.get("children") instanceof List<?> list) {
            for (Object child : list) {
                children.add(componentFromMap((Map<?, ?>) child));
            }
        }
        Object text = map.get("text");
        return Component.text(text == null ? "" : String.valueOf(text), style.build()).children(children);
    }
}
