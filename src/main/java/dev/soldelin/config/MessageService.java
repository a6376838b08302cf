/*
 * Turns templates from messages.yml into Adventure components. Templates are strict MiniMessage,
 * with player, effect, effects and duration bound as unparsed placeholders, so inserted values
 * render as plain text. The chat prefix also accepts legacy ampersand codes. Effect names come
 * from the effect-names section or fall back to a title-cased key. Command replies get the prefix,
 * while immunity events use the action bar and title.
 */
package dev.soldelin.config;

import java.time.Duration;
import java.util.Locale;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/** Parses every command-facing message with strict MiniMessage tag resolution. */
public final class MessageService {

    /**
     * Strict mode makes a template with an unclosed tag fail to deserialize instead of being
     * closed automatically.
     */
    private static final MiniMessage MINI_MESSAGE = MiniMessage.builder().strict(true).build();
    /**
     * Accepts &-style codes plus &#RRGGBB hex colours.
     */
    private static final LegacyComponentSerializer AMPERSAND_LEGACY =
            LegacyComponentSerializer.builder()
                    .character('&')
                    .hexColors()
                    .build();

    /**
     * Each instance is bound to one loaded file, and a reload builds a new instance.
     */
    private final FileConfiguration messages;

    public MessageService(FileConfiguration messages) {
        this.messages = messages;
    }

    public Component parse(String input) {
        return MINI_MESSAGE.deserialize(input == null ? "" : input);
    }

    /**
     * The player placeholder is always empty here, and the effect is rendered through effectName.
     */
    public Component render(String template, PotionEffectType effect, int duration) {
        return MINI_MESSAGE.deserialize(
                template == null ? "" : template,
                placeholders("", effect, duration));
    }

    public Component render(String template, String effect, int duration) {
        return MINI_MESSAGE.deserialize(
                template == null ? "" : template,
                placeholders("", effect, duration));
    }

    public String effectName(PotionEffectType effect) {
        return effect == null ? "" : effectName(effect.key());
    }

    public String effectName(Key key) {
        if (key == null) {
            return "";
        }
        String id = key.value();
        // For example, key minecraft:fire_resistance looks up effect-names.fire_resistance and
        // falls back to "Fire Resistance".
        return messages.getString("effect-names." + id, titleCase(id));
    }

    /**
     * A missing path yields an empty template and therefore an empty component.
     */
    public Component message(String path, Player player, PotionEffectType effect, int duration) {
        String template = messages.getString(path, "");
        return MINI_MESSAGE.deserialize(
                template,
                placeholders(player == null ? "" : player.getName(), effect, duration));
    }

    public Component command(String path, String player, String effect, int duration) {
        return MINI_MESSAGE.deserialize(
                messages.getString("commands." + path, ""),
                placeholders(player, effect, duration));
    }

    public void sendActivation(Player player, PotionEffectType effect, int duration) {
        // Passes the namespaced key string, and displayEffect later strips "minecraft:" from it.
        sendActivation(player, effect == null ? "" : effect.key().asString(), duration);
    }

    public void sendActivation(Player player, String effects, int duration) {
        player.sendActionBar(render(
                messages.getString("immunity-activated-actionbar", ""), effects, duration));
        // Ticks are converted at 50 ms each, so the default stay of 45 ticks becomes 2250 ms.
        Title.Times times = Title.Times.times(
                Duration.ofMillis(messages.getLong("immunity-activated-title.fade-in-ticks", 8L) * 50L),
                Duration.ofMillis(messages.getLong("immunity-activated-title.stay-ticks", 45L) * 50L),
                Duration.ofMillis(messages.getLong("immunity-activated-title.fade-out-ticks", 12L) * 50L));
        player.showTitle(Title.title(
                render(messages.getString("immunity-activated-title.title", ""), effects, duration),
                render(messages.getString("immunity-activated-title.subtitle", ""), effects, duration),
                times));
    }

    /**
     * Goes through message, so the player placeholder is filled and the effect uses its configured
     * name.
     */
    public void sendBlocked(Player player, PotionEffectType effect, int remainingSeconds) {
        player.sendActionBar(message("immunity-blocked-actionbar", player, effect, remainingSeconds));
    }

    /**
     * Duration is fixed at 0 because an expired immunity has no time left.
     */
    public void sendExpired(Player player, Key effect) {
        player.sendActionBar(render(
                messages.getString("immunity-expired-actionbar", ""),
                effectName(effect),
                0));
    }

    public void send(CommandSender sender, String path, String player, String effect, int duration) {
        sender.sendMessage(chatPrefix().append(command(path, player, effect, duration)));
    }

    /**
     * The prefix is read on every send, so a reload applies to it immediately.
     */
    private Component chatPrefix() {
        String prefix = messages.getString(
                "chat-prefix",
                "&#9863E7\u23f5 SoldeLin &8| ");
        // If any '&' appears, the whole prefix is parsed as legacy text and MiniMessage tags in it
        // are not interpreted.
        return prefix.indexOf('&') >= 0
                ? AMPERSAND_LEGACY.deserialize(prefix)
                : parse(prefix);
    }

    private TagResolver placeholders(String player, PotionEffectType effect, int duration) {
        return placeholders(player, effectName(effect), duration);
    }

    /**
     * Both "effect" and "effects" receive the same text, so templates may use either name.
     */
    private TagResolver placeholders(String player, String effect, int duration) {
        return TagResolver.resolver(
                Placeholder.unparsed("player", player == null ? "" : player),
                Placeholder.unparsed("effect", displayEffect(effect)),
                Placeholder.unparsed("effects", displayEffect(effect)),
                Placeholder.unparsed("duration", Integer.toString(duration)));
    }

    /**
     * For example, "minecraft:speed" becomes "speed" and stays lowercase,
     * "minecraft:fire_resistance" becomes "Fire Resistance", and an already resolved name without
     * underscores passes unchanged.
     */
    private static String displayEffect(String effect) {
        if (effect == null) {
            return "";
        }
        String id = effect.startsWith("minecraft:")
                ? effect.substring("minecraft:".length())
                : effect;
        return id.indexOf('_') >= 0 ? titleCase(id) : id;
    }

    private static String titleCase(String raw) {
        // Hyphens and underscores become spaces before splitting, so "night-vision" yields "Night
        // Vision".
        String[] words = raw.replace('-', ' ').replace('_', ' ').split("\\s+");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            // A leading separator makes split return an empty first word, which is skipped here.
            if (word.isEmpty()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(word.substring(0, 1).toUpperCase(Locale.ROOT));
            result.append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return result.toString();
    }
}
