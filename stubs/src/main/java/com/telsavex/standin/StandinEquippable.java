// Stand-in server: the equippable component of an item meta (the slot it is worn in and its model).
package com.telsavex.standin;

import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.meta.components.EquippableComponent;

public class StandinEquippable implements EquippableComponent {

    /**
     * Only slot and model; the server's also holds sound, overlay and more.
     */
    private EquipmentSlot slot;
    private NamespacedKey model;

    public StandinEquippable(EquipmentSlot slot) {
        this.slot = slot;
    }

    @Override
    public void setSlot(EquipmentSlot slot) {
        this.slot = slot;
    }

    public EquipmentSlot getSlot() {
        return slot;
    }

    @Override
    public void setModel(NamespacedKey model) {
        this.model = model;
    }

    public NamespacedKey getModel() {
        return model;
    }

    public StandinEquippable copy() {
        StandinEquippable copy = new StandinEquippable(slot);
        copy.model = model;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinEquippable other && slot == other.slot && Objects.equals(model, other.model);
    }

    @Override
    public int hashCode() {
        return Objects.hash(slot, model);
    }

    @Override
    public String toString() {
        return "slot=" + slot + ", model=" + model;
    }
}
