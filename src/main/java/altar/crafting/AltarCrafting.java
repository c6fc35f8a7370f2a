/*
 * Checks and spends altar recipe ingredients from a player's inventory. Both public entry points
 * read the recipe through AltarLore.loadRecipe and sort each key three ways: custom item keys
 * match by color-stripped display name, PLAYER_HEAD matches heads whose name contains "Head", and
 * any other key matches by material, with renamed stacks excluded. listMissing only reads and
 * reports shortfalls, while consumeRecipe removes items without rechecking counts, so the counting
 * and removing rules must stay in step.
 */
package altar.crafting;

import com.telsavex.TelsaVex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class AltarCrafting {
    // Ingredients that are required but not taken from the player when crafting.
    private static final Set<String> SKIPPED_KEYS = Set.of("DRAGON_EGG");

    private AltarCrafting() {
    }

    /**
     * Returns one formatted line per ingredient the player holds too few of, in config order
     * because loadRecipe keeps insertion order; a missing recipe section yields an empty list.
     * Keys with zero or negative amounts are ignored. Example: recipe DIAMOND: 3 with two plain
     * diamonds held gives "- Diamond: 2/3".
     */
    public static List<String> listMissing(TelsaVex plugin, Player player, String recipeName) {
        List<String> missing = new ArrayList<>();
        Map<String, Integer> recipe = AltarLore.loadRecipe(plugin, recipeName);
        for (Map.Entry<String, Integer> entry : recipe.entrySet()) {
            String key = entry.getKey();
            int amount = entry.getValue();
            if (amount <= 0) {
                continue;
            }
            int has = countIngredient(player, key);
            if (has < amount) {
                missing.add(formatMissingLine(key, has, amount));
            }
        }
        return missing;
    }

    /**
     * Removes each positive ingredient amount by walking inventory slots in order. Nothing is
     * verified first, so on a shortfall only the matching items are taken and the rest of the cost
     * is skipped.
     */
    public static void consumeRecipe(TelsaVex plugin, Player player, String recipeName) {
        Map<String, Integer> recipe = AltarLore.loadRecipe(plugin, recipeName);
        for (Map.Entry<String, Integer> entry : recipe.entrySet()) {
            String key = entry.getKey();
            int amount = entry.getValue();
            // The skip check uppercases the key, so a lowercase dragon_egg is skipped too, while
            // listMissing still counts it as required.
            if (amount <= 0 || SKIPPED_KEYS.contains(key.toUpperCase())) {
                continue;
            }
            removeIngredient(player, key, amount);
        }
    }

    /**
     * Custom keys are tested before PLAYER_HEAD. A key that parses to no material counts as zero,
     * so listMissing reports it as missing.
     */
    private static int countIngredient(Player player, String key) {
        if (AltarLore.isCustomItem(key)) {
            return countNamedItem(player, AltarLore.getCustomItemName(key));
        }
        if (key.equals("PLAYER_HEAD")) {
            return countPlayerHeads(player);
        }
        Material mat = parseMaterial(key);
        if (mat == null) return 0;
        return countMaterial(player, mat);
    }

    // Renamed items do not count as the plain material.
    private static int countMaterial(Player player, Material mat) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null) continue;
            if (item.getType() != mat) continue;
            if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) continue;
            count += item.getAmount();
        }
        return count;
    }

    /**
     * Both names have color codes stripped, so a recolored name still matches; the item's material
     * is not checked.
     */
    private static int countNamedItem(Player player, String name) {
        int count = 0;
        String cleanName = ChatColor.stripColor(name);
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                if (meta.hasDisplayName() && cleanName.equals(ChatColor.stripColor(meta.getDisplayName()))) {
                    count += item.getAmount();
                }
            }
        }
        return count;
    }

    /**
     * Only heads whose display name contains "Head" (case-sensitive) count, and unnamed heads are
     * ignored.
     */
    private static int countPlayerHeads(Player player) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.PLAYER_HEAD
                    && item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                if (meta == null) continue;
                if (meta.hasDisplayName() && meta.getDisplayName().contains("Head")) {
                    count += item.getAmount();
                }
            }
        }
        return count;
    }

    /**
     * Uses the same dispatch as countIngredient, so removal targets the stacks that were counted;
     * an unknown material removes nothing.
     */
    private static void removeIngredient(Player player, String key, int amount) {
        if (AltarLore.isCustomItem(key)) {
            removeNamedItem(player, AltarLore.getCustomItemName(key), amount);
        } else if (key.equals("PLAYER_HEAD")) {
            removePlayerHeads(player, amount);
        } else {
            Material mat = parseMaterial(key);
            if (mat == null) return;
            removeMaterial(player, mat, amount);
        }
    }

    /**
     * Works on the array from getContents, shrinking or nulling slots, then writes the whole array
     * back with setContents. Example: need 5 with slots holding 3 then 4: the first slot is
     * cleared (remaining 2), the second drops to 2 and the method returns.
     */
    private static void removeMaterial(Player player, Material mat, int amount) {
        int remaining = amount;
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; ++i) {
            int slotAmt;
            ItemStack item = contents[i];
            if (item == null) continue;
            if (item.getType() != mat) continue;
            if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) continue;
            // A stack larger than what is still needed is reduced and ends the walk; otherwise the
            // whole slot is emptied.
            if ((slotAmt = item.getAmount()) > remaining) {
                item.setAmount(slotAmt - remaining);
                player.getInventory().setContents(contents);
                return;
            }
            contents[i] = null;
            remaining -= slotAmt;
            if (remaining > 0) continue;
            break;
        }
        player.getInventory().setContents(contents);
    }

    /**
     * Unlike the other removers, this edits slots one index at a time through getItem and setItem
     * instead of writing back a full contents array.
     */
    private static void removeNamedItem(Player player, String name, int amount) {
        int remaining = amount;
        String cleanName = ChatColor.stripColor(name);
        for (int i = 0; i < player.getInventory().getSize(); ++i) {
            int slotAmt;
            ItemStack item = player.getInventory().getItem(i);
            if (item == null || !item.hasItemMeta()) continue;
            ItemMeta meta = item.getItemMeta();
            if (!meta.hasDisplayName() || !cleanName.equals(ChatColor.stripColor(meta.getDisplayName()))) continue;
            if ((slotAmt = item.getAmount()) > remaining) {
                item.setAmount(slotAmt - remaining);
                player.getInventory().setItem(i, item);
                return;
            }
            player.getInventory().setItem(i, null);
            if ((remaining -= slotAmt) <= 0) return;
        }
    }

    private static void removePlayerHeads(Player player, int amount) {
        int remaining = amount;
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; ++i) {
            int slotAmt;
            ItemStack item = contents[i];
            if (item == null || item.getType() != Material.PLAYER_HEAD || !item.hasItemMeta()) continue;
            ItemMeta meta = item.getItemMeta();
            if (!meta.hasDisplayName() || !meta.getDisplayName().contains("Head")) continue;
            if ((slotAmt = item.getAmount()) > remaining) {
                item.setAmount(slotAmt - remaining);
                contents[i] = item;
                player.getInventory().setContents(contents);
                return;
            }
            contents[i] = null;
            remaining -= slotAmt;
            if (remaining > 0) continue;
            break;
        }
        player.getInventory().setContents(contents);
    }

    /**
     * Tries the exact enum name first, then Material.matchMaterial, which returns null when
     * nothing matches; callers treat null as none held and nothing to remove.
     */
    private static Material parseMaterial(String key) {
        try {
            return Material.valueOf(key.toUpperCase());
        } catch (IllegalArgumentException e) {
            return Material.matchMaterial(key);
        }
    }

    /**
     * Custom items are shown in red and other items in white, with the held/required count in red,
     * e.g. "- Weapon Handle: 0/1".
     */
    private static String formatMissingLine(String key, int has, int amount) {
        String name;
        ChatColor color;
        if (AltarLore.isCustomItem(key)) {
            name = AltarLore.getCustomItemName(key);
            color = ChatColor.RED;
        } else if (key.equals("PLAYER_HEAD")) {
            name = "Player Head";
            color = ChatColor.WHITE;
        } else {
            name = AltarLore.toDisplayName(key);
            color = ChatColor.WHITE;
        }
        return ChatColor.GRAY + "- " + color + name + ": " + ChatColor.RED + has + "/" + amount;
    }
}
