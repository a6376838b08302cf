// Stand-in for Bukkit's registries of vanilla content: every mob effect id, and the stand-in's sounds.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.bukkit.potion.PotionEffectType;

public final class Registry<T extends Keyed> {
    public static final Registry<PotionEffectType> MOB_EFFECT = new Registry<>(Stream.of(
                    "speed", "slowness", "haste", "mining_fatigue", "strength", "instant_health",
                    "instant_damage", "jump_boost", "nausea", "regeneration", "resistance", "fire_resistance",
                    "water_breathing", "invisibility", "blindness", "night_vision", "hunger", "weakness",
                    "poison", "wither", "health_boost", "absorption", "saturation", "glowing", "levitation",
                    "luck", "unluck", "slow_falling", "conduit_power", "dolphins_grace", "bad_omen",
                    "hero_of_the_village", "darkness", "trial_omen", "raid_omen", "wind_charged", "weaving",
                    "oozing", "infested")
            .map(id -> new PotionEffectType(NamespacedKey.minecraft(id)))
            .toList());
    /**
     * Only the five sounds of this stub's Sound enum.
     */
    public static final Registry<Sound> SOUND_EVENT = new Registry<>(List.of(Sound.values()));

    private final Map<Key, T> entries;

    private Registry(List<T> values) {
        this.entries = values.stream().collect(Collectors.toMap(Keyed::key, value -> value));
    }

    /** Null when nothing is registered under the key. */
    public T get(NamespacedKey key) {
        return entries.get(key);
    }
}
