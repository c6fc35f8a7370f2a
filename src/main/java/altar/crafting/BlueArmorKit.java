/*
 * Defines the four blue copper armor pieces and hands out a full set. Each factory method creates
 * a CopperArmorPiece from a diamond material, an id, and MiniMessage-tagged name and lore.
 * giveArmorSet asks each piece to build its item and adds all four in one addItem call.
 */
package altar.crafting;

import com.telsavex.TelsaVex;

import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class BlueArmorKit {
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private BlueArmorKit() {
    }

    public static void giveArmorSet(TelsaVex plugin, Player player) {
        player.getInventory().addItem(helmet(plugin).createArmor(), chestplate(plugin).createArmor(), leggings(plugin).createArmor(), boots(plugin).createArmor());
    }

    // The four copper pieces, also behind TelsaVex's getCopper*() getters.
    public static CopperArmorPiece helmet(TelsaVex plugin) {
        return new CopperArmorPiece(plugin, Material.DIAMOND_HELMET, "copper_helmet", "<aqua>Blue Helmet", "<gray>Copper Vision \u2014 see hostile mobs (15s).", "<gray>Water breathing, fire resistance.");
    }

    public static CopperArmorPiece chestplate(TelsaVex plugin) {
        // The ability text is split across two lore lines.
        return new CopperArmorPiece(plugin, Material.DIAMOND_CHESTPLATE, "copper_chestplate", "<aqua>Blue Chestplate", "<gray>Thunder Thorns \u2014 every 5th hit calls", "<gray>lightning around you.");
    }

    public static CopperArmorPiece leggings(TelsaVex plugin) {
        return new CopperArmorPiece(plugin, Material.DIAMOND_LEGGINGS, "copper_leggings", "<aqua>Blue Leggings", "<gray>Strength I while equipped.");
    }

    public static CopperArmorPiece boots(TelsaVex plugin) {
        return new CopperArmorPiece(plugin, Material.DIAMOND_BOOTS, "copper_boots", "<aqua>Blue Boots", "<gray>Speed III, immune to fall damage.");
    }

    static ItemStack createArmor(NamespacedKey key, Material mat, String id, String displayName, String... loreLines) {
        List<String> loreList = Arrays.asList(loreLines);
        return new ItemBuilder(mat).withDisplayName(displayName).withLore(loreList).withCustomModelData(1).withTooltipStyle(new NamespacedKey("telsavex", "copper_armor/copper_armor")).withEnchant(Enchantment.PROTECTION, 4).withEnchant(Enchantment.UNBREAKING, 3).withEnchant(Enchantment.MENDING, 1).withUnbreakable(true).withStringData(key, id).build();
    }
}
