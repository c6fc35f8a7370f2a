/*
 * Reads altar recipes from the plugin config under "recipes.<name>" and turns ingredient keys into
 * display text. Ingredient keys fall into three groups that AltarCrafting shares: the fixed custom
 * item keys, whose names sit in two parallel tables; the literal PLAYER_HEAD; and material-style
 * names shown through toDisplayName.
 */
package altar.crafting;

import com.telsavex.TelsaVex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;

public class AltarLore {
    /**
     * Keys here are exact and lowercase. isCustomItem does no case folding, so a config key in
     * another case is treated as a material.
     */
    private static final Set<String> CUSTOM_ITEM_KEYS = Set.of("custom_weapon_handle", "custom_warden_heart", "custom_hyperion_shard", "custom_nightpiercer_shard", "custom_illusion_core", "custom_vulkan_head", "custom_pale_shard", "custom_copper_pickaxe", "custom_copper_fragment", "custom_chestplate_shard", "custom_pale_crossbow", "custom_hyperion", "custom_nightpiercer");
    private static final Map<String, String> CUSTOM_ITEM_NAMES = Map.ofEntries(Map.entry("custom_weapon_handle", "Weapon Handle"), Map.entry("custom_warden_heart", "Warden's Heart"), Map.entry("custom_hyperion_shard", "Hyperion Shard"), Map.entry("custom_nightpiercer_shard", "Nightpiercer Shard"), Map.entry("custom_illusion_core", "Illusion Core"), Map.entry("custom_vulkan_head", "Vulkan Head"), Map.entry("custom_pale_shard", "Pale Shard"), Map.entry("custom_copper_pickaxe", "Copper Pickaxe"), Map.entry("custom_copper_fragment", "Copper Fragment"), Map.entry("custom_chestplate_shard", "Chestplate Shard"), Map.entry("custom_pale_crossbow", "Pale Crossbow"), Map.entry("custom_hyperion", "Hyperion"), Map.entry("custom_nightpiercer", "Nightpiercer"));

    /**
     * Builds lore lines such as "3x Hyperion Shard" from the recipe section, skipping nonpositive
     * amounts; a missing section gives an empty list. getKeys(false) reads only direct children.
     */
    public static List<String> describeRecipe(TelsaVex plugin, String recipeName) {
        List<String> lines = new ArrayList<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("recipes." + recipeName);
        if (section == null) return lines;
        for (String key : section.getKeys(false)) {
            int amount = section.getInt(key);
            if (amount <= 0) continue;
            if (CUSTOM_ITEM_KEYS.contains(key)) {
                String name = CUSTOM_ITEM_NAMES.getOrDefault(key, humanizeKey(key));
                lines.add(ChatColor.DARK_GRAY + "" + amount + "x" + ChatColor.RED + " " + name);
            } else if (key.equals("PLAYER_HEAD")) {
                lines.add(ChatColor.DARK_GRAY + "" + amount + "x" + ChatColor.WHITE + " Player Head");
            } else {
                String name = AltarLore.toDisplayName(key);
                lines.add(ChatColor.DARK_GRAY + "" + amount + "x" + ChatColor.WHITE + " " + name);
            }
        }
        return lines;
    }

    /**
     * Reads one ingredient amount, returning fallback when the path is absent.
     */
    public static int getRecipeAmount(TelsaVex plugin, String recipeName, String key, int fallback) {
        return plugin.getConfig().getInt("recipes." + recipeName + "." + key, fallback);
    }

    /**
     * Unlike describeRecipe, this keeps every key, including zero or negative amounts, and callers
     * filter them. LinkedHashMap preserves the config key order.
     */
    public static Map<String, Integer> loadRecipe(TelsaVex plugin, String recipeName) {
        LinkedHashMap<String, Integer> needs = new LinkedHashMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("recipes." + recipeName);
        if (section == null) return needs;
        for (String key : section.getKeys(false)) {
            needs.put(key, section.getInt(key));
        }
        return needs;
    }

    /**
     * Lowercases the key, splits it on underscores and capitalizes each word, e.g. NETHERITE_INGOT
     * becomes "Netherite Ingot".
     */
    public static String toDisplayName(String key) {
        String[] parts = key.toLowerCase().split("_");
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < parts.length; ++i) {
            if (i > 0) {
                name.append(" ");
            }
            name.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
        }
        return name.toString();
    }

    /**
     * Fallback name for a custom key: it drops the 7-character "custom_" prefix, so custom_foo_bar
     * becomes "Foo Bar".
     */
    private static String humanizeKey(String key) {
        String suffix = key.startsWith("custom_") ? key.substring(7) : key;
        return AltarLore.toDisplayName(suffix);
    }

    public static boolean isCustomItem(String key) {
        return CUSTOM_ITEM_KEYS.contains(key);
    }

    /**
     * Every key in CUSTOM_ITEM_KEYS has an entry in CUSTOM_ITEM_NAMES, so the humanized default
     * applies only to keys outside that table.
     */
    public static String getCustomItemName(String key) {
        return CUSTOM_ITEM_NAMES.getOrDefault(key, AltarLore.humanizeKey(key));
    }
}
