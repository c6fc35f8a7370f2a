// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: name, lore, model data, enchants, flags and data of an item.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.inventory.meta.components.FoodComponent;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {

    boolean hasDisplayName();

    Component displayName();

    void displayName(Component name);

    // Legacy "§" views of the display name.
    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    CustomModelDataComponent getCustomModelDataComponent();

    void setCustomModelDataComponent(CustomModelDataComponent component);

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment enchantment);

    Map<Enchantment, Integer> getEnchants();

    void addItemFlags(ItemFlag... flags);

    Set<ItemFlag> getItemFlags();

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    ItemRarity getRarity();

    void setRarity(ItemRarity rarity);

    NamespacedKey getTooltipStyle();

    void setTooltipStyle(NamespacedKey style);

    EquippableComponent getEquippable();

    void setEquippable(EquippableComponent equippable);

    FoodComponent getFood();

    void setFood(FoodComponent food);

    boolean hasEnchantmentGlintOverride();

    Boolean getEnchantmentGlintOverride();

    void setEnchantmentGlintOverride(Boolean override);

    ItemMeta clone();
}
