// Stand-in for Bukkit's PotionEffect.
package org.bukkit.potion;

public final class PotionEffect {
    private final PotionEffectType type;

    /**
     * Bukkit's effect also carries a duration and amplifier; this one holds only the type.
     */
    public PotionEffect(PotionEffectType type) {
        this.type = type;
    }

    public PotionEffectType getType() {
        return type;
    }
}
