/*
 * Builds the /soldelin tree, with give <player> <effects> [duration] and reload beneath one
 * permission-gated root. Registration happens through Paper's COMMANDS lifecycle event. give reads
 * one settings snapshot, resolves and validates the effect token against it, and then hands item
 * creation to the target player's scheduler. reload delegates file reading and swapping to
 * ConfigService and refreshes boss bars only after a successful swap. Every reply goes through
 * reply, so player senders receive messages on their own scheduler.
 */
package dev.soldelin.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.soldelin.config.ConfigService;
import dev.soldelin.config.PluginSettings;
import dev.soldelin.immunity.ImmunityManager;
import dev.soldelin.potion.PotionFactory;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

/** Registers Brigadier commands from the explicitly allowed effect whitelist. */
public final class CommandRegistry {

    /**
     * The requirement sits on the root literal, so it gates both give and reload.
     */
    public static final String ADMIN_PERMISSION = "soldelin.admin";

    private final JavaPlugin plugin;
    private final ConfigService configService;
    private final PotionFactory potionFactory;
    private final ImmunityManager immunityManager;

    public CommandRegistry(JavaPlugin plugin,
                           ConfigService configService,
                           PotionFactory potionFactory,
                           ImmunityManager immunityManager) {
        this.plugin = plugin;
        this.configService = configService;
        this.potionFactory = potionFactory;
        this.immunityManager = immunityManager;
    }

    public void register() {
        // integer(1) rejects zero and negative values during parsing, while give still checks the
        // upper bound from settings.
        RequiredArgumentBuilder<CommandSourceStack, Integer> durationArgument =
                Commands.argument("duration", IntegerArgumentType.integer(1))
                        .executes(context -> give(
                                context.getSource(),
                                StringArgumentType.getString(context, "player"),
                                StringArgumentType.getString(context, "effects"),
                                IntegerArgumentType.getInteger(context, "duration")));

        // Several effects are typed as one token joined with ',' or '+'. Unquoted, the token holds
        // only letters, digits and _ - . +, so one with ',' or a namespace ':' is quoted, which
        // string() accepts. Suggestions offer only single whitelisted keys, without the
        // "minecraft:" prefix.
        // Without a duration, the configured default is used and goes through the same checks in
        // give.
        RequiredArgumentBuilder<CommandSourceStack, String> effectArgument =
                Commands.argument("effects", StringArgumentType.string())
                        .suggests((context, builder) -> {
                            // The whitelist is read each time suggestions are requested, so a
                            // reload changes the suggestions without re-registering the command.
                            configService.settings().allowedEffects().keySet()
                                    .forEach(key -> builder.suggest(displayEffectKey(key.asString())));
                            return builder.buildFuture();
                        })
                        .executes(context -> give(
                                context.getSource(),
                                StringArgumentType.getString(context, "player"),
                                StringArgumentType.getString(context, "effects"),
                                configService.settings().defaultDurationSeconds()))
                        .then(durationArgument);

        // Suggestions list online names at suggestion time, but give looks the player up again by
        // name at execution, since they may have left in between.
        RequiredArgumentBuilder<CommandSourceStack, String> playerArgument =
                Commands.argument("player", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            Bukkit.getOnlinePlayers().forEach(player ->
                                    builder.suggest(player.getName()));
                            return builder.buildFuture();
                        })
                        .then(effectArgument);

        // The argument builders above are shared by the literal tree that is built inside this
        // handler.
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                event.registrar().register(
                        Commands.literal("soldelin")
                                .requires(source -> source.getSender().hasPermission(ADMIN_PERMISSION))
                                .then(Commands.literal("give").then(playerArgument))
                                .then(Commands.literal("reload").executes(context -> reload(context.getSource())))
                                .build(),
                        "Creates configurable temporary potion-effect immunities."));
    }

    /**
     * Returns 1 on success and 0 on any rejection. The checks run in a fixed order: player,
     * effects, multiple-effects toggle, count limit, then duration. The first rule that fails
     * decides which message is sent.
     */
    private int give(CommandSourceStack source, String playerName, String rawEffects, int duration) {
        CommandSender sender = source.getSender();
        Player target = Bukkit.getPlayerExact(playerName);
        if (target == null) {
            reply(sender, "player-not-found", playerName, "", 0);
            return 0;
        }

        // One snapshot is read up front, so every check below uses the same settings even if a
        // reload swaps them mid-command.
        PluginSettings settings = configService.settings();
        List<PotionEffectType> effects;
        try {
            effects = resolveEffects(settings, rawEffects);
        } catch (IllegalArgumentException exception) {
            reply(sender, "invalid-effect", "", rawEffects, 0);
            return 0;
        }

        // The count is taken after duplicates are removed, so "speed,speed" counts as one effect
        // and passes even when multiple effects are disabled.
        if (effects.size() > 1 && !settings.multipleEffectsEnabled()) {
            reply(sender, "multiple-effects-disabled", "", "", 0);
            return 0;
        }
        if (effects.size() > settings.maximumEffectsPerPotion()) {
            reply(sender, "too-many-effects", "", "",
                    settings.maximumEffectsPerPotion());
            return 0;
        }
        // The configured default duration also passes through this check when no duration argument
        // was given.
        if (duration < 1 || duration > settings.maximumDurationSeconds()) {
            reply(sender, "invalid-duration", "", "",
                    settings.maximumDurationSeconds());
            return 0;
        }

        // Display names are computed here, before scheduling, and captured by the task and the
        // success reply.
        String effectNames = potionFactory.effectNames(
                effects, settings.effectDisplaySeparator());
        // The task runs on the target's entity scheduler. The retired callback is null, so nothing
        // runs if the player entity is retired first.
        target.getScheduler().run(plugin, task -> {
            // The player may log out between the command and the moment this task runs.
            if (!target.isOnline()) {
                return;
            }
            // addItem returns the stacks that did not fit, and each of those is dropped at the
            // player's location.
            target.getInventory().addItem(potionFactory.create(effects, duration)).values()
                    .forEach(leftover -> target.getWorld().dropItemNaturally(
                            target.getLocation(), leftover));
            configService.messages().send(
                    target,
                    "give-received",
                    target.getName(),
                    effectNames,
                    duration);
        }, null);
        // The sender's success reply is sent right away, without waiting for the scheduled
        // delivery to run.
        reply(sender, "give-success", target.getName(), effectNames, duration);
        return 1;
    }

    private static List<PotionEffectType> resolveEffects(PluginSettings settings, String rawEffects) {
        // A limit of -1 keeps trailing empty strings, so "speed," yields an empty entry that still
        // goes through resolveEffect instead of being dropped by split.
        String[] entries = rawEffects.split("[,+]", -1);
        // Preserve the entered order while dropping duplicate effects.
        LinkedHashMap<String, PotionEffectType> uniqueEffects = new LinkedHashMap<>();
        for (String entry : entries) {
            PotionEffectType effect = settings.resolveEffect(
                    entry.trim().toLowerCase(Locale.ROOT));
            if (effect == null) {
                throw new IllegalArgumentException("Effect is not allowed: " + entry);
            }
            // Inputs that resolve to the same effect type share one key. The later put overwrites
            // the value but keeps the first insertion position.
            uniqueEffects.put(effect.key().asString(), effect);
        }
        if (uniqueEffects.isEmpty()) {
            throw new IllegalArgumentException("At least one effect is required");
        }
        // The immutable copy means the list captured by the scheduled task cannot change
        // afterwards.
        return List.copyOf(uniqueEffects.values());
    }

    /**
     * For example, "minecraft:speed" becomes "speed", while keys from other namespaces are shown
     * in full.
     */
    private static String displayEffectKey(String key) {
        return key.startsWith("minecraft:")
                ? key.substring("minecraft:".length())
                : key;
    }

    /**
     * Returns 1 as soon as the reload is started, and the outcome is reported later through the
     * callback.
     */
    private int reload(CommandSourceStack source) {
        CommandSender sender = source.getSender();
        reply(sender, "reload-started", "", "", 0);
        // ConfigService invokes this callback on the global region scheduler, after the new
        // snapshots are already in place.
        configService.reloadAsync(error -> {
            if (error == null) {
                immunityManager.refreshBossBars();
                reply(sender, "reload-success", "", "", 0);
            } else {
                reply(sender, "reload-failed", "", rootMessage(error), 0);
            }
        });
        return 1;
    }

    /**
     * Player senders get the message on their entity scheduler, while the console and other
     * senders get it directly.
     */
    private void reply(CommandSender sender, String path, String player, String effect, int duration) {
        if (sender instanceof Player playerSender) {
            playerSender.getScheduler().run(plugin, task ->
                    configService.messages().send(playerSender, path, player, effect, duration), null);
            return;
        }
        configService.messages().send(sender, path, player, effect, duration);
    }

    /**
     * Unwraps one level of cause, for example the CompletionException around a failure from the
     * async read. When the root has no message, its simple class name is shown.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable root = throwable.getCause() == null ? throwable : throwable.getCause();
        return root.getMessage() == null ? root.getClass().getSimpleName() : root.getMessage();
    }
}
