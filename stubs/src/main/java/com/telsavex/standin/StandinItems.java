// Stand-in server: one-line descriptions of item stacks for the console and tests.
package com.telsavex.standin;

import java.util.StringJoiner;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class StandinItems {

    private StandinItems() {
    }

    // e.g. "NETHERITE_SWORD x1 'Bloodlust' {telsavex:altar_weapon=bloodlust}"; "empty" for null or air.
    public static String describe(ItemStack item) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            return "empty";
        }
        StringBuilder line = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        if (!item.hasItemMeta()) {
            return line.toString();
        }
        ItemMeta meta = item.getItemMeta();
        if (meta.hasDisplayName()) {
            line.append(" '").append(PlainTextComponentSerializer.plainText().serialize(meta.displayName())).append("'");
        }
        StandinDataContainer data = (StandinDataContainer) meta.getPersistentDataContainer();
        if (!data.isEmpty()) {
            StringJoiner pdc = new StringJoiner(", ", " {", "}");
            for (NamespacedKey key : data.getKeys()) {
                pdc.add(key + "=" + data.getRaw(key));
            }
            line.append(pdc);
        }
        return line.toString();
    }
}
