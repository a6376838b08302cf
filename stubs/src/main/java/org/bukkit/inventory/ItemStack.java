// Stand-in for Paper's ItemStack: a material, data components and persistent data.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;

public final class ItemStack {
    private final Material type;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
    private final PersistentDataContainer data = new PersistentDataContainer();

    private ItemStack(Material type) {
        this.type = type;
    }

    /**
     * Accepts any material, even one that is no item, and has no amount; Paper's rejects
     * non-items.
     */
    public static ItemStack of(Material type) {
        return new ItemStack(type);
    }

    public Material getType() {
        return type;
    }

    public <T> void setData(DataComponentType<T> component, T value) {
        components.put(component, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType<T> component) {
        return (T) components.get(component);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public boolean editPersistentDataContainer(Consumer<PersistentDataContainer> editor) {
        editor.accept(data);
        // Always true here; Paper returns false for an empty item.
        return true;
    }

    /** Material, components as plain text, then the persistent data. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.name());
        components.forEach((component, value) -> text.append(" | ").append(component).append(": ")
                .append(value instanceof Component name ? Player.plain(name) : value));
        return text.append(" | data: ").append(data).toString();
    }
}
