// Stand-in for Bukkit's World: it keeps and prints the items dropped in it.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.inventory.ItemStack;

public final class World {
    private final String name;
    private final List<ItemStack> drops = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        drops.add(item);
        System.out.println("[" + name + "] dropped at " + location + ": " + item);
    }

    public List<ItemStack> drops() {
        return drops;
    }
}
