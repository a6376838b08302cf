/*
 * Bridges Bukkit events to immunity tracking: on join a player's immunity state is loaded, and on
 * quit it is saved and dropped. Drinking an item that PotionFactory recognises grants immunity to
 * that item's effects for its duration, then plays the configured drink feedback and sends an
 * activation message. Effects added to or changed on an immune player afterwards are cancelled,
 * and the block feedback is throttled by a cooldown held in ImmunityManager. Settings and messages
 * are read again from ConfigService on every event, so config changes apply without rebuilding the
 * listener.
 */
package dev.soldelin.listener;

import dev.soldelin.config.ConfigService;
import dev.soldelin.config.PluginSettings;
import dev.soldelin.immunity.ImmunityManager;
import dev.soldelin.potion.PotionFactory;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;

public final class PotionListener implements Listener {
    private final ImmunityManager immunityManager;
    private final PotionFactory potionFactory;
    private final ConfigService configService;

    public PotionListener(
            final ImmunityManager immunityManager,
            final PotionFactory potionFactory,
            final ConfigService configService) {
        this.immunityManager = immunityManager;
        this.potionFactory = potionFactory;
        this.configService = configService;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        this.immunityManager.load(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        this.immunityManager.saveAndForget(event.getPlayer());
    }

    /**
     * MONITOR with ignoreCancelled means immunity is granted only once the drink has survived
     * every other handler, so a cancelled consumption grants nothing.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionConsumed(final PlayerItemConsumeEvent event) {
        // A null result covers both ordinary items and plugin potions whose stored data fails
        // validation, and both are consumed with no immunity.
        final PotionFactory.PotionData potion = this.potionFactory.read(event.getItem());
        if (potion == null) {
            return;
        }

        final Player player = event.getPlayer();
        this.immunityManager.activate(player, potion.effects(), potion.durationSeconds());
        playFeedback(player, this.configService.settings().onDrink());
        this.configService.messages().sendActivation(
                player,
                this.potionFactory.effectNames(
                        potion.effects(),
                        this.configService.settings().effectDisplaySeparator()),
                potion.durationSeconds());
    }

    /**
     * HIGHEST lets this handler cancel late, after most other plugins have had their say, while
     * MONITOR observers still see the final cancelled state.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPotionEffect(final EntityPotionEffectEvent event) {
        if (!(event.getEntity() instanceof final Player player)) {
            return;
        }

        // Removals and clears are never blocked, so immunity cannot stop an effect from ending.
        if (
            event.getAction() != EntityPotionEffectEvent.Action.ADDED
                && event.getAction() != EntityPotionEffectEvent.Action.CHANGED) {
            return;
        }

        if (
            event.getCause() == EntityPotionEffectEvent.Cause.EXPIRATION
                || event.getCause() == EntityPotionEffectEvent.Cause.DEATH) {
            return;
        }

        // getNewEffect can be null for this event, and a null type leaves nothing to compare
        // against the immunity set.
        final PotionEffectType incoming = event.getNewEffect() == null
            ? null
            : event.getNewEffect().getType();

        if (incoming == null || !this.immunityManager.isImmune(player, incoming)) {
            return;
        }

        // The effect is cancelled on every attempt, and only the sound, particles and message are
        // rate-limited. An effect that is reapplied repeatedly therefore stays blocked without
        // flooding the player with feedback.
        event.setCancelled(true);
        final PluginSettings.Feedback feedback = this.configService.settings().onBlock();
        if (!this.immunityManager.tryAcquireBlockedFeedback(player, feedback.cooldownTicks())) {
            return;
        }

        final int remaining = this.immunityManager.remainingSeconds(player, incoming);
        playFeedback(player, feedback);
        this.configService.messages().sendBlocked(player, incoming, remaining);
    }

    /**
     * Both sound and particles use the per-player Player methods, so only the affected player
     * perceives them. Particles need a configured type and a positive count, and they spawn one
     * block above the player's feet so they appear around the body.
     */
    private static void playFeedback(final Player player, final PluginSettings.Feedback feedback) {
        if (feedback.sound() != null) {
            player.playSound(
                    player.getLocation(),
                    feedback.sound(),
                    feedback.category(),
                    feedback.volume(),
                    feedback.pitch());
        }

        if (feedback.particle() != null && feedback.count() > 0) {
            player.spawnParticle(
                    feedback.particle(),
                    player.getLocation().add(0.0D, 1.0D, 0.0D),
                    feedback.count(),
                    feedback.offsetX(),
                    feedback.offsetY(),
                    feedback.offsetZ(),
                    feedback.extra());
        }
    }
}
