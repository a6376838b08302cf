// Stand-in for Paper's DataComponentTypes: the item data this plug-in sets.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.CustomModelData;
import io.papermc.paper.datacomponent.item.ItemLore;

import net.kyori.adventure.text.Component;

/**
 * Holds only three of Paper's item data types.
 */
public final class DataComponentTypes {
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom name");
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("lore");
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = new DataComponentType<>("custom model data");

    private DataComponentTypes() {
    }
}
