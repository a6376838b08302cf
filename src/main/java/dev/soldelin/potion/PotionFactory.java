/*
 * Builds and parses immunity potion items whose effects and duration are stored in the item's
 * persistent data container under three plugin-namespaced keys. create writes a marker byte, the
 * effect keys joined by ";", and the duration. read checks the marker, splits the string back,
 * resolves each id through the current settings and rejects any item that breaks the configured
 * limits. Because validation uses the settings that are current when the potion is drunk, a
 * settings change can invalidate existing items or shorten their duration. effectNames builds the
 * display text used both on created items and in PotionListener's activation message.
 */
package dev.soldelin.potion;

import dev.soldelin.config.ConfigService;
import dev.soldelin.config.PluginSettings;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

public final class PotionFactory {
    /**
     * create joins and read splits with this same value, so changing it makes potions already
     * handed out unreadable.
     */
    private static final String EFFECT_SEPARATOR = ";";

    private final ConfigService configService;
    private final NamespacedKey markerKey;
    private final NamespacedKey effectKey;
    private final NamespacedKey durationKey;

    public PotionFactory(final JavaPlugin plugin, final ConfigService configService) {
        this.configService = configService;
        // These key names are written onto items, and renaming any of them leaves existing potions
        // unrecognised.
        this.markerKey = new NamespacedKey(plugin, "immunity_potion");
        this.effectKey = new NamespacedKey(plugin, "immunity_effect");
        this.durationKey = new NamespacedKey(plugin, "immunity_duration_seconds");
    }

    public ItemStack create(
            final List<PotionEffectType> effects,
            final int durationSeconds) {
        // An empty list would also make the orElseThrow below fail, and read treats a potion with
        // no effects as invalid anyway.
        if (effects.isEmpty()) {
            throw new IllegalArgumentException("A potion needs at least one effect");
        }

        final PluginSettings settings = this.configService.settings();
        final String displayedEffects = effectNames(
                effects,
                settings.effectDisplaySeparator());
        final ItemStack stack = settings.potion().createBase(
                this.configService.messages(),
                displayedEffects,
                durationSeconds);

        stack.editPersistentDataContainer(pdc -> {
            pdc.set(this.markerKey, PersistentDataType.BYTE, (byte) 1);
            // For example, speed followed by haste is stored as "minecraft:speed;minecraft:haste",
            // in the order given.
            pdc.set(
                    this.effectKey,
                    PersistentDataType.STRING,
                    effects.stream()
                            .map(effect -> effect.key().asString())
                            .reduce((left, right) -> left + EFFECT_SEPARATOR + right)
                            .orElseThrow());
            pdc.set(this.durationKey, PersistentDataType.INTEGER, durationSeconds);
        });

        return stack;
    }

    public PotionData read(final ItemStack stack) {
        // The marker byte separates plugin potions from every other item. A null stack is treated
        // the same as an unmarked one.
        if (stack == null || !stack.getPersistentDataContainer().has(this.markerKey, PersistentDataType.BYTE)) {
            return null;
        }

        final String effectIds = stack.getPersistentDataContainer().get(this.effectKey, PersistentDataType.STRING);
        final Integer duration = stack.getPersistentDataContainer().get(this.durationKey, PersistentDataType.INTEGER);
        // A missing or non-positive duration invalidates the item instead of falling back to a
        // default.
        if (effectIds == null || duration == null || duration < 1) {
            return null;
        }

        final List<PotionEffectType> effects = new ArrayList<>();
        for (final String id : effectIds.split(EFFECT_SEPARATOR)) {
            final PotionEffectType effect = this.configService.settings().resolveEffect(id);
            // One unresolvable id or one repeated effect rejects the whole potion instead of just
            // dropping that entry.
            if (effect == null || effects.contains(effect)) {
                return null;
            }
            effects.add(effect);
        }

        final PluginSettings settings = this.configService.settings();
        if (
                effects.isEmpty()
                || effects.size() > settings.maximumEffectsPerPotion()
                || (!settings.multipleEffectsEnabled() && effects.size() > 1)) {
            return null;
        }

        // The duration is clamped to the current maximum, so a stored 600 with a maximum of 300
        // yields 300.
        return new PotionData(
                List.copyOf(effects),
                Math.min(duration, settings.maximumDurationSeconds()));
    }

    public String effectNames(
            final List<PotionEffectType> effects,
            final String separator) {
        // Display names are joined in list order, so two effects with separator ", " give "A, B".
        // An empty list gives an empty string.
        return effects.stream()
                .map(effect -> this.configService.settings().effectDisplayName(effect.key()))
                .reduce((left, right) -> left + separator + right)
                .orElse("");
    }

    public record PotionData(List<PotionEffectType> effects, int durationSeconds) {
    }
}
