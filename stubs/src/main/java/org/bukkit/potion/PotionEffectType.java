// Stand-in for Bukkit's PotionEffectType: one instance a registry key (see Registry.MOB_EFFECT).
package org.bukkit.potion;

import net.kyori.adventure.key.Keyed;

import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {
    private final NamespacedKey key;

    public PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    @Override
    public NamespacedKey key() {
        return key;
    }

    @Override
    public String toString() {
        return key.asString();
    }
}
