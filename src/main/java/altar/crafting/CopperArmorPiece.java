package altar.crafting;

import com.telsavex.TelsaVex;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/** One copper armour piece as BlueArmorKit defines it (see BlueArmorKit.helmet and the others). */
public class CopperArmorPiece {
    private final NamespacedKey key;
    private final Material material;
    private final String id;
    private final String displayName;
    private final String[] lore;

    /**
     * Every piece uses the same key name, altar_armor; only material, id, display name and lore
     * differ between pieces.
     */
    CopperArmorPiece(TelsaVex plugin, Material material, String id, String displayName, String... lore) {
        this.key = new NamespacedKey(plugin, "altar_armor");
        this.material = material;
        this.id = id;
        this.displayName = displayName;
        // The varargs array is stored as passed, not copied.
        this.lore = lore;
    }

    public ItemStack createArmor() {
        return BlueArmorKit.createArmor(key, material, id, displayName, lore);
    }
}
