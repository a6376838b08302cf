/*
 * Tracks, per player, which potion effect types they are immune to and until when, as millisecond
 * expiry timestamps. An in-memory map per player UUID answers isImmune and remainingSeconds. load
 * fills it from a semicolon-separated "key=expiresAt" string in the player's persistent data, and
 * activate, expiry and saveAndForget write it back. Each player has at most one delayed expiry
 * task aimed at the earliest expiry, plus an optional boss bar whose repeating task redraws it. A
 * separate map rate-limits feedback for blocked effects, and all state lives in ConcurrentHashMaps
 * touched from per-player scheduler tasks.
 */
package dev.soldelin.immunity;

import dev.soldelin.config.ConfigService;
import dev.soldelin.config.PluginSettings;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

public final class ImmunityManager {
    private static final String ENTRY_SEPARATOR = ";";
    private static final String VALUE_SEPARATOR = "=";

    private final JavaPlugin plugin;
    private final ConfigService configService;
    /**
     * Persistent-data key, namespaced to the plugin, under which the serialized immunities are
     * stored.
     */
    private final NamespacedKey activeImmunitiesKey;
    /**
     * Per-player map from effect key to immunity. load replaces a player's map as a whole, while
     * activate and expireDue change it in place.
     */
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Key, ActiveImmunity>> cache = new ConcurrentHashMap<>();
    /**
     * At most one pending expiry task per player, tagged with the expiry time it targets.
     */
    private final ConcurrentHashMap<UUID, ExpiryTaskState> expiryTasks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, BossBarState> bossBars = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds before which blocked-effect feedback for a player is suppressed.
     */
    private final ConcurrentHashMap<UUID, Long> blockedFeedbackUntil = new ConcurrentHashMap<>();

    public ImmunityManager(JavaPlugin plugin, ConfigService configService) {
        this.plugin = plugin;
        this.configService = configService;
        this.activeImmunitiesKey = new NamespacedKey(plugin, "active_immunities");
    }

    public void load(Player player) {
        ConcurrentHashMap<Key, ActiveImmunity> immunities = new ConcurrentHashMap<>();
        String serialized = player.getPersistentDataContainer().get(activeImmunitiesKey, PersistentDataType.STRING);
        long now = System.currentTimeMillis();
        if (serialized != null && !serialized.isBlank()) {
            for (String entry : serialized.split(ENTRY_SEPARATOR)) {
                // Splitting at the final "=" turns "minecraft:speed=5000" into the key
                // "minecraft:speed" and 5000. Entries with no "=" or starting with one are
                // skipped.
                int delimiter = entry.lastIndexOf(VALUE_SEPARATOR);
                if (delimiter <= 0) {
                    continue;
                }
                try {
                    Key effect = Key.key(entry.substring(0, delimiter));
                    long expiresAt = Long.parseLong(entry.substring(delimiter + 1));
                    // Expired entries and effects no longer in allowed-effects are dropped.
                    // durationMillis is set to the time still left, so the boss bar starts full
                    // after a reload: expiresAt 5000 at now 2000 gives 3000 ms.
                    if (expiresAt > now && configService.settings().allowedEffects().containsKey(effect)) {
                        immunities.put(effect, new ActiveImmunity(expiresAt, expiresAt - now));
                    }
                } catch (IllegalArgumentException | InvalidKeyException ignored) {
                    // Malformed entries, a bad number or a bad key, are skipped and dropped by the save below.
                }
            }
        }
        // The rebuilt map replaces any earlier one, and saving right away rewrites the stored
        // string without the dropped entries. The task and bar are then set up for what survived.
        cache.put(player.getUniqueId(), immunities);
        save(player, immunities, now);
        rescheduleExpiry(player, immunities, now);
        refreshBossBar(player);
    }

    public void activate(Player player, Collection<PotionEffectType> effects, int durationSeconds) {
        if (effects.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Multiplying by 1000L keeps the product in long, so large second counts do not overflow
        // int.
        long durationMillis = durationSeconds * 1000L;
        long expiresAt = now + durationMillis;
        ConcurrentHashMap<Key, ActiveImmunity> immunities =
                cache.computeIfAbsent(player.getUniqueId(), ignored -> new ConcurrentHashMap<>());
        // Every given effect shares one expiry and replaces any earlier entry for that key, so a
        // shorter new duration shortens an existing immunity.
        effects.forEach(effect -> immunities.put(effect.key(), new ActiveImmunity(expiresAt, durationMillis)));
        // Saving, rescheduling and refreshing follow the change so the stored string, the expiry
        // task and the bar agree with the cache.
        save(player, immunities, now);
        rescheduleExpiry(player, immunities, now);
        refreshBossBar(player);
    }

    public boolean isImmune(Player player, PotionEffectType effect) {
        Map<Key, ActiveImmunity> immunities = cache.get(player.getUniqueId());
        if (immunities == null) {
            return false;
        }
        ActiveImmunity immunity = immunities.get(effect.key());
        // The clock is checked too, so an entry past its expiry that the task has not yet removed
        // no longer counts.
        return immunity != null && immunity.expiresAt() > System.currentTimeMillis();
    }

    public boolean tryAcquireBlockedFeedback(Player player, long cooldownTicks) {
        // A non-positive cooldown always allows feedback and records nothing.
        if (cooldownTicks <= 0L) {
            return true;
        }
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        // Ticks are converted at 50 ms each, so a 20-tick cooldown allows the next feedback 1000
        // ms from now.
        long nextAllowed = now + cooldownTicks * 50L;
        // Compare-and-set loop. A missing entry is claimed with putIfAbsent and an elapsed one is
        // swapped with replace. If another thread changes the entry between the read and the
        // write, the loop reads again, so only one caller wins each window.
        while (true) {
            Long previous = blockedFeedbackUntil.get(id);
            if (previous != null && previous > now) {
                return false;
            }
            if (previous == null) {
                if (blockedFeedbackUntil.putIfAbsent(id, nextAllowed) == null) {
                    return true;
                }
                continue;
            }
            if (blockedFeedbackUntil.replace(id, previous, nextAllowed)) {
                return true;
            }
        }
    }

    public int remainingSeconds(Player player, PotionEffectType effect) {
        Map<Key, ActiveImmunity> immunities = cache.get(player.getUniqueId());
        ActiveImmunity immunity = immunities == null ? null : immunities.get(effect.key());
        // Rounds up, so 1500 ms left reports 2, and an absent or expired immunity reports 0.
        return immunity == null ? 0 : remainingSeconds(immunity.expiresAt(), System.currentTimeMillis());
    }

    public void saveAndForget(Player player) {
        // Stops the expiry task and boss bar and forgets the feedback cooldown. It then removes
        // the cached map and writes what is still unexpired to persistent data; with no cached map
        // nothing is written.
        cancelExpiryTask(player.getUniqueId());
        removeBossBar(player);
        blockedFeedbackUntil.remove(player.getUniqueId());
        ConcurrentHashMap<Key, ActiveImmunity> immunities = cache.remove(player.getUniqueId());
        if (immunities != null) {
            save(player, immunities, System.currentTimeMillis());
        }
    }

    public void clearCache() {
        // Cancels every expiry and boss-bar task, then empties all four maps; nothing is written
        // to persistent data here.
        expiryTasks.values().forEach(state -> state.task().cancel());
        bossBars.values().forEach(state -> state.task().cancel());
        expiryTasks.clear();
        bossBars.clear();
        blockedFeedbackUntil.clear();
        cache.clear();
    }

    public void refreshBossBars() {
        // Each player's work runs on that player's own scheduler. Removing the bar first makes
        // refreshBossBar build a new one, picking up a changed color, overlay, title or interval.
        plugin.getServer().getOnlinePlayers().forEach(player -> player.getScheduler().run(plugin, task -> {
            removeBossBar(player);
            refreshBossBar(player);
        }, null));
    }

    private void rescheduleExpiry(Player player, Map<Key, ActiveImmunity> immunities, long now) {
        // Any previous task is cancelled first, which keeps at most one per player.
        cancelExpiryTask(player.getUniqueId());
        long nextExpiry = Long.MAX_VALUE;
        for (ActiveImmunity immunity : immunities.values()) {
            // Finds the earliest expiry still in the future; if none is left, no task is
            // scheduled.
            if (immunity.expiresAt() > now && immunity.expiresAt() < nextExpiry) {
                nextExpiry = immunity.expiresAt();
            }
        }
        if (nextExpiry == Long.MAX_VALUE) {
            return;
        }
        long expectedExpiry = nextExpiry;
        // Rounds the wait up to whole ticks, with a minimum of 1. For example, 1020 ms gives (1020
        // + 49) / 50 = 21 ticks, or 1050 ms, so the run is aimed at or after the expiry rather
        // than before it.
        long delayTicks = Math.max(1L, (expectedExpiry - now + 49L) / 50L);
        ScheduledTask task = player.getScheduler().runDelayed(
                plugin,
                ignored -> expireDue(player, expectedExpiry),
                null,
                delayTicks);
        // The targeted expiry is stored so expireDue can tell the current run from a stale one.
        expiryTasks.put(player.getUniqueId(), new ExpiryTaskState(task, expectedExpiry));
    }

    private void expireDue(Player player, long expectedExpiry) {
        UUID id = player.getUniqueId();
        ExpiryTaskState state = expiryTasks.get(id);
        // Proceeds only if this run is still registered for that expiry. remove(id, state) takes
        // it out atomically, so a reschedule made concurrently is not undone.
        if (state == null || state.expiresAt() != expectedExpiry || !expiryTasks.remove(id, state)) {
            return;
        }
        ConcurrentHashMap<Key, ActiveImmunity> immunities = cache.get(id);
        if (immunities == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Key lastExpiredEffect = null;
        boolean changed = false;
        for (Map.Entry<Key, ActiveImmunity> entry : immunities.entrySet()) {
            // remove(key, value) deletes only the exact expired entry, so an immunity refreshed by
            // activate in the meantime is kept.
            if (entry.getValue().expiresAt() <= now && immunities.remove(entry.getKey(), entry.getValue())) {
                lastExpiredEffect = entry.getKey();
                changed = true;
            }
        }
        if (changed) {
            save(player, immunities, now);
        }
        // Rescheduled even when nothing expired, which covers a run that fires slightly early.
        rescheduleExpiry(player, immunities, now);
        refreshBossBar(player);
        // The sound and message fire only when this run emptied the map. lastExpiredEffect is
        // whichever expired entry the iteration met last.
        if (changed && immunities.isEmpty()) {
            playExpirySound(player);
            configService.messages().sendExpired(player, lastExpiredEffect);
        }
    }

    /**
     * Writes only unexpired entries, such as "minecraft:speed=5000;minecraft:poison=8000". When
     * none remain, the key is removed rather than stored empty.
     */
    private void save(Player player, Map<Key, ActiveImmunity> immunities, long now) {
        StringBuilder serialized = new StringBuilder();
        for (Map.Entry<Key, ActiveImmunity> entry : immunities.entrySet()) {
            if (entry.getValue().expiresAt() <= now) {
                continue;
            }
            if (!serialized.isEmpty()) {
                serialized.append(ENTRY_SEPARATOR);
            }
            serialized.append(entry.getKey().asString())
                    .append(VALUE_SEPARATOR)
                    .append(entry.getValue().expiresAt());
        }
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        if (serialized.isEmpty()) {
            pdc.remove(activeImmunitiesKey);
        } else {
            pdc.set(activeImmunitiesKey, PersistentDataType.STRING, serialized.toString());
        }
    }

    private void refreshBossBar(Player player) {
        PluginSettings settings = configService.settings();
        PluginSettings.BossBarSettings bossSettings = settings.bossBar();
        Map<Key, ActiveImmunity> immunities = cache.get(player.getUniqueId());
        long now = System.currentTimeMillis();
        // The bar is removed when it is disabled in settings or the player has no cached map.
        if (!bossSettings.enabled() || immunities == null) {
            removeBossBar(player);
            return;
        }

        // The bar's time and progress follow the latest-expiring immunity, while the title lists
        // every active effect's display name joined by the configured separator.
        ActiveImmunity longest = null;
        StringBuilder effects = new StringBuilder();
        for (Map.Entry<Key, ActiveImmunity> entry : immunities.entrySet()) {
            if (entry.getValue().expiresAt() <= now) {
                continue;
            }
            if (longest == null || entry.getValue().expiresAt() > longest.expiresAt()) {
                longest = entry.getValue();
            }
            if (!effects.isEmpty()) {
                effects.append(settings.effectDisplaySeparator());
            }
            effects.append(settings.effectDisplayName(entry.getKey()));
        }
        if (longest == null) {
            removeBossBar(player);
            return;
        }

        int seconds = remainingSeconds(longest.expiresAt(), now);
        // Progress is the remaining time over the full duration, clamped to 0 to 1, with the
        // duration floored at 1 ms so the division never divides by zero. For example, 150000 ms
        // left of 300000 gives 0.5.
        float progress = Math.clamp((float) (longest.expiresAt() - now) / Math.max(1L, longest.durationMillis()), 0f, 1f);
        String effectNames = effects.toString();
        BossBarState state = bossBars.get(player.getUniqueId());
        // On first show, the bar is created and a fixed-rate task starts that calls this method
        // again every update interval, until removeBossBar cancels it.
        if (state == null) {
            Component title = configService.messages().render(bossSettings.title(), effectNames, seconds);
            BossBar bar = BossBar.bossBar(title, progress, bossSettings.color(), bossSettings.overlay());
            player.showBossBar(bar);
            ScheduledTask task = player.getScheduler().runAtFixedRate(
                    plugin,
                    ignored -> refreshBossBar(player),
                    null,
                    bossSettings.updateIntervalTicks(),
                    bossSettings.updateIntervalTicks());
            bossBars.put(player.getUniqueId(), new BossBarState(bar, task, seconds, effectNames));
            return;
        }

        // Progress is set on every refresh, but the title is re-rendered only when the shown
        // seconds or the effect list changed.
        state.bar().progress(progress);
        if (state.lastSeconds() != seconds || !state.lastEffects().equals(effectNames)) {
            state.bar().name(configService.messages().render(bossSettings.title(), effectNames, seconds));
            state.lastSeconds(seconds);
            state.lastEffects(effectNames);
        }
    }

    /**
     * Cancels the refresh task and hides the bar; with no tracked bar it does nothing.
     */
    private void removeBossBar(Player player) {
        BossBarState state = bossBars.remove(player.getUniqueId());
        if (state == null) {
            return;
        }
        state.task().cancel();
        player.hideBossBar(state.bar());
    }

    private void cancelExpiryTask(UUID playerId) {
        ExpiryTaskState previous = expiryTasks.remove(playerId);
        if (previous != null) {
            previous.task().cancel();
        }
    }

    /**
     * Plays only the sound part of the expiry feedback, at the player's location.
     */
    private void playExpirySound(Player player) {
        PluginSettings.Feedback feedback = configService.settings().onExpire();
        if (feedback.sound() != null) {
            player.playSound(player.getLocation(), feedback.sound(), feedback.category(), feedback.volume(), feedback.pitch());
        }
    }

    /**
     * Ceiling of the remaining time in seconds, never negative: 1001 ms gives 2, and a past expiry
     * gives 0.
     */
    private static int remainingSeconds(long expiresAt, long now) {
        return (int) Math.max(0D, Math.ceil((expiresAt - now) / 1000D));
    }

    /**
     * durationMillis is the full span that the boss bar uses as its progress denominator.
     */
    private record ActiveImmunity(long expiresAt, long durationMillis) {
    }

    private record ExpiryTaskState(ScheduledTask task, long expiresAt) {
    }

    /**
     * Mutable holder for a shown bar, its refresh task, and the last rendered seconds and effect
     * list that decide when the title is redrawn.
     */
    private static final class BossBarState {
        private final BossBar bar;
        private final ScheduledTask task;
        private int lastSeconds;
        private String lastEffects;

        private BossBarState(BossBar bar, ScheduledTask task, int lastSeconds, String lastEffects) {
            this.bar = bar;
            this.task = task;
            this.lastSeconds = lastSeconds;
            this.lastEffects = lastEffects;
        }

        private BossBar bar() {
            return bar;
        }

        private ScheduledTask task() {
            return task;
        }

        private int lastSeconds() {
            return lastSeconds;
        }

        private void lastSeconds(int value) {
            lastSeconds = value;
        }

        private String lastEffects() {
            return lastEffects;
        }

        private void lastEffects(String value) {
            lastEffects = value;
        }
    }
}
