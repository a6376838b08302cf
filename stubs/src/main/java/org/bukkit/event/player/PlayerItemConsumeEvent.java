// Stand-in for Bukkit's PlayerItemConsumeEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public final class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {
    private final ItemStack item;
    private boolean cancelled;

    /**
     * Takes no hand, unlike Bukkit's event.
     */
    public PlayerItemConsumeEvent(Player player, ItemStack item) {
        super(player);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
