// Stand-in for Bukkit's PlayerInventory: 36 slots, one item a slot.
package org.bukkit.inventory;

import java.util.HashMap;

public final class PlayerInventory {
    public static final int SIZE = 36;

    private final ItemStack[] slots = new ItemStack[SIZE];

    /** Each item goes to the first free slot; those that find none are returned by their index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int free = 0;
            while (free < SIZE && slots[free] != null) {
                free++;
            }
            if (free == SIZE) {
                leftovers.put(index, items[index]);
            } else {
                slots[free] = items[index];
            }
        }
        return leftovers;
    }

    public synchronized ItemStack getItem(int slot) {
        return slots[slot];
    }

    public synchronized void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }
}
