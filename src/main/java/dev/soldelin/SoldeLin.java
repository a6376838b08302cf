/*
 * Starts the plugin by writing the default config.yml and messages.yml only when they are absent,
 * then loading them into one ConfigService that every later service shares. It then builds the
 * immunity manager and potion factory and wires both into the potion listener and the command
 * tree. Immunity state is loaded for players who were already online at enable time. On shutdown,
 * only the immunity cache is cleared.
 */
package dev.soldelin;

import dev.soldelin.command.CommandRegistry;
import dev.soldelin.config.ConfigService;
import dev.soldelin.immunity.ImmunityManager;
import dev.soldelin.listener.PotionListener;
import dev.soldelin.potion.PotionFactory;

import org.bukkit.plugin.java.JavaPlugin;

/** Bootstraps all plugin services on the Folia-compatible server lifecycle. */
public final class SoldeLin extends JavaPlugin {

    private ConfigService configService;
    private ImmunityManager immunityManager;

    @Override
    public void onEnable() {
        saveResource("config.yml", false);
        saveResource("messages.yml", false);

        this.configService = new ConfigService(this);
        // Settings and messages must be loaded before any consumer is created, or settings() and
        // messages() would still return null.
        this.configService.loadInitial();

        this.immunityManager = new ImmunityManager(this, configService);
        PotionFactory potionFactory = new PotionFactory(this, configService);

        getServer().getPluginManager().registerEvents(new PotionListener(
                immunityManager,
                potionFactory,
                configService), this);
        new CommandRegistry(
                        this,
                        configService,
                        potionFactory,
                        immunityManager)
                .register();

        // Each load runs on that player's own entity scheduler, so player state is touched on the
        // thread that owns the player.
        getServer().getOnlinePlayers().forEach(player -> player.getScheduler().run(
                this,
                task -> immunityManager.load(player),
                null));
    }

    @Override
    public void onDisable() {
        // The field stays null if onEnable threw before it was assigned, and onDisable can still
        // run in that case.
        if (immunityManager != null) {
            immunityManager.clearCache();
        }
    }
}
