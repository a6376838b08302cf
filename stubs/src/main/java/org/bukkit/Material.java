// Stand-in for Bukkit's Material: a few potion-like items and one material that is no item.
package org.bukkit;

import java.util.Locale;

public enum Material {
    POTION(true),
    SPLASH_POTION(true),
    LINGERING_POTION(true),
    HONEY_BOTTLE(true),
    GLASS_BOTTLE(true),
    WATER(false);

    private final boolean item;

    Material(boolean item) {
        this.item = item;
    }

    public boolean isItem() {
        return item;
    }

    /** Ignores case and a "minecraft:" prefix; null when no material has the name. */
    public static Material matchMaterial(String name) {
        String bare = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "");
        for (Material material : values()) {
            if (material.name().equals(bare)) {
                return material;
            }
        }
        return null;
    }
}
