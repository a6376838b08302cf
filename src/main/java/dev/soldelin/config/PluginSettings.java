/*
 * Turns a Bukkit FileConfiguration into one immutable settings snapshot, checking values as it
 * reads them and throwing IllegalArgumentException that names the offending path on the first bad
 * entry. The static from method checks durations and effect limits, resolves the allowed-effects
 * list against the mob-effect registry, and asks MessageService for each effect's display name. It
 * then builds the nested records for the potion item, the boss bar and three feedback sets, each
 * of which supplies defaults when its section is absent. Effect and sound identifiers are
 * normalised through effectKey, so bare ids get the minecraft namespace.
 */
package dev.soldelin.config;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;
import io.papermc.paper.datacomponent.item.ItemLore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.Key;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/**
 * allowedEffects and effectNames are keyed by each effect's registry key, and both are
 * unmodifiable copies made in from.
 */
public record PluginSettings(
        int defaultDurationSeconds,
        int maximumDurationSeconds,
        boolean multipleEffectsEnabled,
        int maximumEffectsPerPotion,
        String effectDisplaySeparator,
        BossBarSettings bossBar,
        Map<Key, PotionEffectType> allowedEffects,
        Map<Key, String> effectNames,
        PotionAppearance potion,
        Feedback onDrink,
        Feedback onBlock,
        Feedback onExpire
) {
    public static PluginSettings from(FileConfiguration config, MessageService messages) {
        // Both durations must be at least 1, and the default may not exceed the maximum; the
        // built-in defaults of 300 and 86400 pass.
        int defaultDuration = positive(config.getInt("default-duration-seconds", 300), "default-duration-seconds");
        int maximumDuration = positive(config.getInt("maximum-duration-seconds", 86400), "maximum-duration-seconds");
        if (defaultDuration > maximumDuration) {
            throw new IllegalArgumentException("default-duration-seconds cannot exceed maximum-duration-seconds");
        }
        boolean multipleEffectsEnabled = config.getBoolean("multiple-effects.enabled", true);
        int maximumEffects = positive(
                config.getInt("multiple-effects.maximum-effects-per-potion", 4),
                "multiple-effects.maximum-effects-per-potion");
        String effectDisplaySeparator = config.getString("multiple-effects.display-separator", ", ");

        Map<Key, PotionEffectType> effects = new LinkedHashMap<>();
        // Each listed id is normalised by effectKey, so "speed" and "minecraft:speed" land on the
        // same key and a repeat just overwrites that entry; an id missing from the registry fails
        // the whole load.
        for (String id : config.getStringList("allowed-effects")) {
            NamespacedKey key = effectKey(id);
            PotionEffectType type = Registry.MOB_EFFECT.get(key);
            if (type == null) {
                throw new IllegalArgumentException("Unknown potion effect in allowed-effects: " + id);
            }
            // Stored under the type's own key rather than the raw id, which is the form
            // resolveEffect and the immunity code look up.
            effects.put(type.key(), type);
        }
        if (effects.isEmpty()) {
            throw new IllegalArgumentException("allowed-effects cannot be empty");
        }
        Map<Key, String> effectNames = new LinkedHashMap<>();
        // Display names are fetched once here for every allowed effect, so later lookups need no
        // MessageService call.
        effects.keySet().forEach(key -> effectNames.put(key, messages.effectName(key)));

        String materialName = config.getString("potion.material", "POTION");
        Material material = Material.matchMaterial(materialName);
        // A material that has no item form is rejected, since the potion is later built with
        // ItemStack.of.
        if (material == null || !material.isItem()) {
            throw new IllegalArgumentException("Invalid item material: " + materialName);
        }
        // Negative model data is clamped to 0, which createBase treats as no custom model data.
        int modelData = Math.max(0, config.getInt("potion.custom-model-data", 0));
        PotionAppearance potion = new PotionAppearance(
                material,
                modelData,
                config.getString("potion.name", ""),
                config.getStringList("potion.lore"));
        // Missing boss-bar or feedback sections are passed on as null, and each factory then
        // supplies its own defaults.
        return new PluginSettings(
                defaultDuration,
                maximumDuration,
                multipleEffectsEnabled,
                maximumEffects,
                effectDisplaySeparator,
                BossBarSettings.from(config.getConfigurationSection("boss-bar")),
                Map.copyOf(effects),
                Map.copyOf(effectNames),
                potion,
                Feedback.from(config.getConfigurationSection("feedback.on-drink")),
                Feedback.from(config.getConfigurationSection("feedback.on-block")),
                Feedback.expiry(config.getConfigurationSection("feedback.on-expire")));
    }

    /**
     * Returns null when the id parses but is not allowed; an unparsable id throws from effectKey
     * instead. The NamespacedKey goes through its string form so it matches the Adventure keys in
     * the map.
     */
    public PotionEffectType resolveEffect(String raw) {
        return allowedEffects.get(Key.key(effectKey(raw).asString()));
    }

    public String effectDisplayName(Key key) {
        // Falls back to the key's value part, so an effect with no configured name shows as
        // "speed" for minecraft:speed.
        return effectNames.getOrDefault(key, key == null ? "" : key.value());
    }

    public static NamespacedKey effectKey(String raw) {
        // Ids without a namespace get minecraft, then the whole string is lower-cased:
        // "Minecraft:Speed" becomes "minecraft:speed" and "POISON" becomes "minecraft:poison".
        String normalized = raw.contains(":") ? raw : "minecraft:" + raw;
        NamespacedKey key = NamespacedKey.fromString(normalized.toLowerCase(Locale.ROOT));
        // fromString gives null for a string that is not a valid key; that is turned into an
        // exception quoting the raw input.
        if (key == null) {
            throw new IllegalArgumentException("Invalid namespaced key: " + raw);
        }
        return key;
    }

    private static int positive(int value, String path) {
        // Zero and negatives are rejected, and the config path is echoed in the message.
        if (value < 1) {
            throw new IllegalArgumentException(path + " must be at least 1");
        }
        return value;
    }

    /**
     * Item template for the potion: material, optional custom model data, and name and lore
     * templates rendered through MessageService.
     */
    public record PotionAppearance(Material material, int customModelData, String name, List<String> lore) {
        /**
         * Builds a fresh stack on each call. The name and every lore line are rendered with the
         * same effect-names text and duration, so placeholders can show both. Custom model data is
         * added as a single float only when positive.
         */
        public ItemStack createBase(MessageService messages, String effectNames, int duration) {
            ItemStack stack = ItemStack.of(material);
            stack.setData(DataComponentTypes.CUSTOM_NAME, messages.render(name, effectNames, duration));
            ItemLore.Builder loreBuilder = ItemLore.lore();
            lore.forEach(line -> loreBuilder.addLine(messages.render(line, effectNames, duration)));
            stack.setData(DataComponentTypes.LORE, loreBuilder.build());
            if (customModelData > 0) {
                stack.setData(DataComponentTypes.CUSTOM_MODEL_DATA,
                        CustomModelData.customModelData().addFloat(customModelData).build());
            }
            return stack;
        }
    }

    /**
     * Boss bar appearance plus updateIntervalTicks, which ImmunityManager uses as both the initial
     * delay and the period of its refresh task.
     */
    public record BossBarSettings(
            boolean enabled,
            String title,
            BossBar.Color color,
            BossBar.Overlay overlay,
            long updateIntervalTicks
    ) {
        static BossBarSettings from(ConfigurationSection section) {
            // Without a boss-bar section the bar is enabled with the same values the per-key
            // fallbacks below use.
            if (section == null) {
                return new BossBarSettings(
                        true,
                        "<light_purple>Inmunidad: <aqua><duration>s</aqua></light_purple>",
                        BossBar.Color.PURPLE,
                        BossBar.Overlay.PROGRESS,
                        20L);
            }
            return new BossBarSettings(
                    section.getBoolean("enabled", true),
                    section.getString("title", "<light_purple>Inmunidad: <aqua><duration>s</aqua></light_purple>"),
                    enumValue(BossBar.Color.class, section.getString("color", "PURPLE"), "boss-bar.color"),
                    enumValue(BossBar.Overlay.class, section.getString("overlay", "PROGRESS"), "boss-bar.overlay"),
                    Math.max(1L, section.getLong("update-interval-ticks", 20L)));
        }
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String raw, String path) {
        try {
            // Upper-cases before lookup, so "purple" and "Purple" both match; an unknown name is
            // rethrown with the path, for example "Invalid boss-bar.color: pink".
            return Enum.valueOf(type, raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid " + path + ": " + raw, exception);
        }
    }

    /**
     * Sound and particle settings for one event plus a cooldown in ticks; a null sound or particle
     * means that part is off.
     */
    public record Feedback(
            Sound sound,
            SoundCategory category,
            float volume,
            float pitch,
            Particle particle,
            int count,
            double offsetX,
            double offsetY,
            double offsetZ,
            double extra,
            long cooldownTicks
    ) {
        static Feedback from(ConfigurationSection section) {
            if (section == null) {
                // A missing section yields feedback with no sound, no particle and no cooldown.
                return new Feedback(null, SoundCategory.PLAYERS, 0F, 0F, null, 0, 0D, 0D, 0D, 0D, 0L);
            }
            // The sound key is resolved only when the sound is enabled, so a bad key under a
            // disabled sound does not fail loading.
            Sound sound = section.getBoolean("sound.enabled", false)
                    ? soundValue(section.getString("sound.key", ""))
                    : null;
            // The category, by contrast, is always parsed, and "PLAYER" is accepted as an alias
            // for PLAYERS.
            String configuredCategory = section.getString("sound.category", "PLAYERS");
            SoundCategory category = enumValue(SoundCategory.class,
                    "PLAYER".equalsIgnoreCase(configuredCategory) ? "PLAYERS" : configuredCategory,
                    "sound.category");
            // The particle type is parsed only when particles are enabled, by the same
            // upper-casing enum lookup.
            Particle particle = section.getBoolean("particle.enabled", false)
                    ? enumValue(Particle.class, section.getString("particle.type", ""), "particle.type")
                    : null;
            return new Feedback(
                    sound,
                    category,
                    (float) section.getDouble("sound.volume", 1.0D),
                    (float) section.getDouble("sound.pitch", 1.0D),
                    particle,
                    Math.max(0, section.getInt("particle.count", 0)),
                    section.getDouble("particle.offset-x", 0.0D),
                    section.getDouble("particle.offset-y", 0.0D),
                    section.getDouble("particle.offset-z", 0.0D),
                    section.getDouble("particle.extra", 0.0D),
                    Math.max(0L, section.getLong("cooldown-ticks", 20L)));
        }

        static Feedback expiry(ConfigurationSection section) {
            // A present section is read like any other feedback. Only an absent one gets a
            // built-in sound here, unlike from, which stays silent.
            if (section != null) {
                return from(section);
            }
            return new Feedback(
                    soundValue("minecraft:block.respawn_anchor.deplete"),
                    SoundCategory.PLAYERS,
                    0.4F,
                    1.4F,
                    null,
                    0,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0L);
        }

        private static Sound soundValue(String raw) {
            // Tries the sound-event registry first, using the same normalisation as effects, so a
            // dotted id such as block.note_block.pling becomes minecraft:block.note_block.pling.
            // On a miss it falls back to the Sound constant name, such as ENTITY_PLAYER_LEVELUP.
            Sound registrySound = Registry.SOUND_EVENT.get(effectKey(raw));
            if (registrySound != null) {
                return registrySound;
            }
            try {
                return Sound.valueOf(raw.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                throw new IllegalArgumentException("Invalid sound.key: " + raw);
            }
        }
    }
}
