// Stand-in for Paper's org.bukkit.inventory.meta.components.EquippableComponent: where an item is worn and its model.
package org.bukkit.inventory.meta.components;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;

public interface EquippableComponent {

    void setSlot(EquipmentSlot slot);

    void setModel(NamespacedKey model);
}
