// Stand-in server: an Inventory of numbered slots holding live item stacks (null for empty), with a title.
package com.telsavex.standin;

import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinInventory implements Inventory {

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;

    public StandinInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public String getTitle() {
        return title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    // Slots addItem may fill: all of them here; the player inventory keeps armour and off hand out.
    protected int getStorageSize() {
        return slots.length;
    }

    // The live stack in a slot; a stack emptied in place (amount 0 or air) counts as an empty slot.
    @Override
    public ItemStack getItem(int index) {
        ItemStack stack = slots[index];
        if (stack != null && (stack.getType().isAir() || stack.getAmount() <= 0)) {
            slots[index] = null;
            return null;
        }
        return stack;
    }

    // Stores a copy, as the server does; null, air or an amount of 0 empties the slot.
    @Override
    public void setItem(int index, ItemStack item) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            slots[index] = null;
        } else {
            slots[index] = item.clone();
        }
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    // Slots past the end of the array are emptied.
    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Too many items: " + items.length + " > " + slots.length);
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public void clear() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null item is skipped here; Bukkit's addItem throws IllegalArgumentException for
            // it.
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
                continue;
            }
            int remaining = add(item);
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    // Fills similar stacks up to the max stack size, then empty slots; returns the amount that did not fit.
    private int add(ItemStack item) {
        int max = item.getMaxStackSize();
        int remaining = item.getAmount();
        for (int i = 0; i < getStorageSize() && remaining > 0; i++) {
            ItemStack stack = getItem(i);
            if (stack != null && stack.getAmount() < max && stack.isSimilar(item)) {
                int moved = Math.min(remaining, max - stack.getAmount());
                stack.setAmount(stack.getAmount() + moved);
                remaining -= moved;
            }
        }
        for (int i = 0; i < getStorageSize() && remaining > 0; i++) {
            if (getItem(i) == null) {
                ItemStack stack = item.clone();
                stack.setAmount(Math.min(remaining, max));
                slots[i] = stack;
                remaining -= stack.getAmount();
            }
        }
        return remaining;
    }
}
