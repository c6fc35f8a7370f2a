// Stand-in server: a player's inventory: slots 0-35 storage (0-8 hotbar), 36-39 boots..helmet, 40 off hand.
package com.telsavex.standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandinPlayerInventory extends StandinInventory implements PlayerInventory {

    private static final int STORAGE = 36;
    private static final int BOOTS = 36;
    private static final int LEGGINGS = 37;
    private static final int CHESTPLATE = 38;
    private static final int HELMET = 39;
    private static final int OFF_HAND = 40;

    private final HumanEntity player;
    private int heldSlot;

    public StandinPlayerInventory(HumanEntity holder) {
        // The player is the holder when its class is an InventoryHolder (StandinPlayer is).
        super(holder instanceof InventoryHolder h ? h : null, 41, "Inventory");
        this.player = holder;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    protected int getStorageSize() {
        return STORAGE;
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Held slot must be 0-8: " + slot);
        }
        this.heldSlot = slot;
    }

    @Override
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(BOOTS), getItem(LEGGINGS), getItem(CHESTPLATE), getItem(HELMET)};
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) {
            setItem(BOOTS + i, items != null && i < items.length ? items[i] : null);
        }
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(HELMET);
    }

    @Override
    public void setHelmet(ItemStack item) {
        setItem(HELMET, item);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(CHESTPLATE);
    }

    @Override
    public void setChestplate(ItemStack item) {
        setItem(CHESTPLATE, item);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(LEGGINGS);
    }

    @Override
    public void setLeggings(ItemStack item) {
        setItem(LEGGINGS, item);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    @Override
    public void setBoots(ItemStack item) {
        setItem(BOOTS, item);
    }

    // Never null: an empty slot gives an air stack.
    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack stack = switch (slot) {
            case HAND -> getItem(heldSlot);
            case OFF_HAND -> getItem(OFF_HAND);
            case HEAD -> getItem(HELMET);
            case CHEST -> getItem(CHESTPLATE);
            case LEGS -> getItem(LEGGINGS);
            case FEET -> getItem(BOOTS);
        };
        return stack == null ? new ItemStack(Material.AIR) : stack;
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        switch (slot) {
            case HAND -> setItem(heldSlot, item);
            case OFF_HAND -> setItem(OFF_HAND, item);
            case HEAD -> setItem(HELMET, item);
            case CHEST -> setItem(CHESTPLATE, item);
            case LEGS -> setItem(LEGGINGS, item);
            case FEET -> setItem(BOOTS, item);
        }
    }

    @Override
    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }
}
