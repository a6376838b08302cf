/*
 * Holds the current settings and messages as two volatile snapshots that are replaced only
 * together. loadInitial reads both YAML files and builds the snapshots on the calling thread.
 * reloadAsync reads the files on another thread, then builds and swaps the snapshots on the global
 * region scheduler. It reports success with null, or the failure, to the completion callback.
 */
package dev.soldelin.config;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads configuration files synchronously and handles reload file I/O asynchronously. */
public final class ConfigService {

    private final JavaPlugin plugin;
    /**
     * Volatile, so threads reading settings() or messages() see the latest reference after a swap.
     */
    private volatile PluginSettings settings;
    private volatile MessageService messages;

    public ConfigService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadInitial() {
        LoadedFiles files = readFiles();
        this.messages = new MessageService(files.messages());
        // Messages are built first because PluginSettings.from takes the MessageService as input.
        this.settings = PluginSettings.from(files.config(), messages);
    }

    /**
     * Performs filesystem reads off the global region, then builds and applies the new
     * snapshots on the global region scheduler.
     */
    public void reloadAsync(Consumer<Throwable> completion) {
        // Without an executor argument, supplyAsync runs readFiles on the common ForkJoinPool.
        CompletableFuture.supplyAsync(this::readFiles)
                .thenAccept(files -> plugin.getServer().getGlobalRegionScheduler().execute(
                        plugin, () -> {
                            try {
                                MessageService reloadedMessages = new MessageService(
                                        files.messages());
                                PluginSettings reloadedSettings = PluginSettings.from(
                                        files.config(), reloadedMessages);
                                // Fields are assigned only after both objects are built, so an
                                // exception during parsing leaves the previous snapshots in place.
                                this.messages = reloadedMessages;
                                this.settings = reloadedSettings;
                                completion.accept(null);
                            } catch (Throwable throwable) {
                                completion.accept(throwable);
                            }
                        }))
                .exceptionally(throwable -> {
                    // This path catches a failure from readFiles or from thenAccept, wrapped in a
                    // CompletionException. The callback still runs on the global region scheduler.
                    plugin.getServer().getGlobalRegionScheduler().execute(plugin,
                            () -> completion.accept(throwable));
                    return null;
                });
    }

    public PluginSettings settings() {
        return settings;
    }

    public MessageService messages() {
        return messages;
    }

    private LoadedFiles readFiles() {
        File folder = plugin.getDataFolder();
        // Bukkit's loadConfiguration logs read or YAML errors and returns an empty configuration,
        // so a missing or broken file yields empty sections rather than an exception here.
        FileConfiguration config = YamlConfiguration.loadConfiguration(new File(folder, "config.yml"));
        FileConfiguration messages = YamlConfiguration.loadConfiguration(
                new File(folder, "messages.yml"));
        return new LoadedFiles(config, messages);
    }

    private record LoadedFiles(FileConfiguration config, FileConfiguration messages) {
    }
}
