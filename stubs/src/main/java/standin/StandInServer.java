// Stand-in for the Paper server that hosts this plug-in: it loads plug-ins from plugin.yml, runs every task and
// event on one server thread in real time (20 ticks a second), and lets tests or a console drive players.
package standin;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private final File folder;
    private final ScheduledThreadPoolExecutor serverThread =
            new ScheduledThreadPoolExecutor(1, task -> new Thread(task, "Server thread"));
    private final PluginManager pluginManager = new PluginManager();
    private final Commands commands = new Commands();
    private final World world = new World("world");
    private final List<ClassLoader> loaders = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<String, UUID> ids = new HashMap<>();
    private final Map<UUID, PersistentDataContainer> playerData = new HashMap<>();
    private final List<String> consoleReceived = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            consoleReceived.add(Player.plain(message));
            System.out.println("[console] " + Player.plain(message));
        }
    };

    /** The server folder holds plugins/ and each plug-in's data folder. */
    public StandInServer(File folder) {
        this.folder = folder;
        serverThread.setRemoveOnCancelPolicy(true);
        Bukkit.setServer(this);
    }

    /** Started in a server folder: loads every jar in plugins/, then reads console lines until stop or end of input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
            } catch (RuntimeException exception) {
                System.out.println("[server] Could not enable " + jar + ": " + exception);
            }
        }
        System.out.println("[server] Ready");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.strip().equals("stop");
                line = input.readLine()) {
            try {
                server.console(line.stripLeading());
            } catch (RuntimeException exception) {
                System.out.println("[server] Cannot do '" + line.strip() + "': " + exception);
            }
        }
        server.stop();
    }

    /** One console line: a console word, or else a command typed at the console. */
    private void console(String line) throws InterruptedException {
        String[] words = line.strip().split(" +");
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> quit(words[1]);
            case "as" -> command(player(words[1]), line.strip().split(" +", 3)[2]);
            case "suggest" -> System.out.println("[server] suggestions: "
                    + suggest(console, line.substring(line.indexOf(' ') + 1)));
            case "item" -> {
                ItemStack item = ItemStack.of(Material.valueOf(words[2].toUpperCase(Locale.ROOT)));
                PlayerInventory inventory = player(words[1]).getInventory();
                call(() -> inventory.addItem(item));
            }
            case "inv" -> {
                PlayerInventory inventory = player(words[1]).getInventory();
                for (int slot = 0; slot < PlayerInventory.SIZE; slot++) {
                    if (inventory.getItem(slot) != null) {
                        System.out.println("[server] slot " + slot + ": " + inventory.getItem(slot));
                    }
                }
            }
            case "drink" -> drink(player(words[1]), Integer.parseInt(words[2]));
            case "effect" -> effect(player(words[1]), words[2], words.length > 3
                    ? EntityPotionEffectEvent.Cause.valueOf(words[3].toUpperCase(Locale.ROOT))
                    : EntityPotionEffectEvent.Cause.COMMAND);
            case "bossbars" -> player(words[1]).bossBars().forEach(bar -> System.out.println("[server] boss bar: "
                    + Player.plain(bar.name()) + " | " + bar.progress() + " | " + bar.color() + " | " + bar.overlay()));
            case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000D));
            case "reload-plugins" -> reloadPlugins();
            default -> command(console, line);
        }
    }

    /** Runs the action on the server thread, then lets the tasks it scheduled to run at once finish. */
    public <T> T call(Callable<T> action) {
        try {
            T result = serverThread.submit(action).get();
            serverThread.submit(() -> { }).get();
            return result;
        } catch (InterruptedException | ExecutionException exception) {
            throw exception.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(exception);
        }
    }

    /** Reads plugin.yml through the loader, creates the main class, enables it and registers its commands. */
    public void load(ClassLoader loader) {
        call(() -> {
            loaders.add(loader);
            enable(loader);
            return null;
        });
    }

    private void enable(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Only name, main and version are read from plugin.yml; depend and softdepend are not
        // honoured, so plug-ins enable in the order they are loaded, where Bukkit sorts them by
        // their dependencies.
        String name = description.get("name").toString();
        JavaPlugin plugin = Class.forName(description.get("main").toString(), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugin.onEnable();
        plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, new LifecycleEvents.RegistrarEvent<>(commands));
        plugins.add(plugin);
        System.out.println("[server] Enabled " + name + " " + description.get("version"));
    }

    /** Calls onDisable on every plug-in and drops their listeners and commands. */
    public void disable() {
        call(() -> {
            // Plug-ins are disabled in the order they were enabled, where Bukkit goes in reverse,
            // and their scheduled tasks stay queued, where a server cancels the tasks of a
            // disabled plug-in.
            plugins.forEach(plugin -> {
                plugin.onDisable();
                pluginManager.unregisterEvents(plugin);
                System.out.println("[server] Disabled " + plugin.getName());
            });
            plugins.clear();
            commands.root().removeChildren();
            return null;
        });
    }

    /** Fresh instances of the plug-ins are enabled while the players stay online. */
    public void reloadPlugins() {
        disable();
        call(() -> {
            // The same class loaders are used again, so static state in the plug-in classes
            // survives the reload, unlike a Bukkit reload, which loads the jars afresh.
            for (ClassLoader loader : loaders) {
                enable(loader);
            }
            return null;
        });
    }

    public void stop() {
        disable();
        serverThread.shutdownNow();
    }

    /** Tasks scheduled and not yet run or cancelled, repeating ones included. */
    public int pendingTasks() {
        return call(() -> serverThread.getQueue().size());
    }

    public CommandSender console() {
        return console;
    }

    public List<String> consoleReceived() {
        return consoleReceived;
    }

    /** The online player of that name; throws when there is none. */
    public Player player(String name) {
        Player player = call(() -> online.get(name));
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " is online");
        }
        return player;
    }

    /** A returning player keeps the id and player data of the last visit. */
    public Player join(String name, boolean op) {
        return call(() -> {
            if (online.containsKey(name)) {
                throw new IllegalArgumentException(name + " is already online");
            }
            UUID id = ids.computeIfAbsent(name, ignored -> UUID.randomUUID());
            Player player = new Player(name, id, op, world,
                    playerData.computeIfAbsent(id, ignored -> new PersistentDataContainer()), serverThread);
            online.put(name, player);
            System.out.println("[server] " + name + " joined" + (op ? " as op" : ""));
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    public void quit(String name) {
        Player player = player(name);
        call(() -> {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            online.remove(name);
            player.setOnline(false);
            System.out.println("[server] " + name + " left");
            return null;
        });
    }

    /** Walks the command tree word by word; what goes wrong is told to the sender. */
    public void command(CommandSender sender, String line) {
        call(() -> {
            CommandSourceStack source = () -> sender;
            Map<String, Object> arguments = new HashMap<>();
            String[] words = line.trim().split(" +");
            CommandNode<CommandSourceStack> node = commands.root();
            // Each space-separated word is matched to one node, so a greedy or quoted string
            // argument gets a single word, unlike Brigadier, which lets it read further.
            for (int index = 0; index < words.length; index++) {
                try {
                    node = child(node, source, words[index], arguments);
                } catch (IllegalArgumentException exception) {
                    sender.sendMessage(Component.text("Invalid argument: " + exception.getMessage()));
                    return null;
                }
                if (node == null) {
                    sender.sendMessage(Component.text(index == 0
                            ? "Unknown command: " + words[0]
                            : "Incorrect argument for command at: " + words[index]));
                    return null;
                }
            }
            if (node.getCommand() == null) {
                sender.sendMessage(Component.text("Unknown or incomplete command: " + line.trim()));
                return null;
            }
            // A CommandSyntaxException or other failure from the command is not shown to the
            // sender as Paper does; call turns it into an exception for the caller.
            return node.getCommand().run(new CommandContext<>(source, arguments));
        });
    }

    /** What the command offers for the last word of a partly typed line. */
    public List<String> suggest(CommandSender sender, String line) {
        return call(() -> {
            CommandSourceStack source = () -> sender;
            Map<String, Object> arguments = new HashMap<>();
            String[] words = line.stripLeading().split(" ", -1);
            CommandNode<CommandSourceStack> node = commands.root();
            for (int index = 0; index < words.length - 1 && node != null; index++) {
                node = child(node, source, words[index], arguments);
            }
            SuggestionsBuilder builder = new SuggestionsBuilder(words[words.length - 1]);
            for (CommandNode<CommandSourceStack> option : node == null ? List.<CommandNode<CommandSourceStack>>of()
                    : node.getChildren()) {
                if (!option.canUse(source)) {
                    continue;
                }
                if (option.getType() == null) {
                    builder.suggest(option.getName());
                } else if (option.getSuggestions() != null) {
                    option.getSuggestions().getSuggestions(new CommandContext<>(source, arguments), builder).join();
                }
            }
            return builder.buildFuture().join().texts();
        });
    }

    /** A literal of that name, else the first argument, which must parse the word (else it throws); null for none. */
    private static CommandNode<CommandSourceStack> child(CommandNode<CommandSourceStack> node,
            CommandSourceStack source, String word, Map<String, Object> arguments) {
        CommandNode<CommandSourceStack> argument = null;
        for (CommandNode<CommandSourceStack> option : node.getChildren()) {
            if (!option.canUse(source)) {
                continue;
            }
            if (option.getType() == null && option.getName().equals(word)) {
                return option;
            }
            // Only the first usable argument node is tried; Brigadier tries every argument child
            // and keeps one whose parse succeeds.
            if (option.getType() != null && argument == null) {
                argument = option;
            }
        }
        if (argument != null) {
            arguments.put(argument.getName(), argument.getType().parse(word));
        }
        return argument;
    }

    /** The player drinks the item in the slot; returns whether it was used up. */
    public boolean drink(Player player, int slot) {
        return call(() -> {
            ItemStack item = player.getInventory().getItem(slot);
            if (item == null) {
                throw new IllegalArgumentException("Slot " + slot + " of " + player.getName() + " is empty");
            }
            PlayerItemConsumeEvent event = new PlayerItemConsumeEvent(player, item);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                // Any consumed item empties the whole slot; in the game a stack loses one item and
                // a drunk potion leaves a glass bottle.
                player.getInventory().setItem(slot, null);
            }
            System.out.println("[server] " + player.getName() + (event.isCancelled() ? " could not drink " : " drank ")
                    + item);
            return !event.isCancelled();
        });
    }

    /** An effect reaches the player: ADDED, or CHANGED when the player has it already. Returns whether it applied. */
    public boolean effect(Player player, String effect, EntityPotionEffectEvent.Cause cause) {
        PotionEffectType type = Registry.MOB_EFFECT.get(NamespacedKey.fromString(effect.toLowerCase(Locale.ROOT)));
        if (type == null) {
            throw new IllegalArgumentException("No effect " + effect);
        }
        return call(() -> {
            EntityPotionEffectEvent event = new EntityPotionEffectEvent(player, new PotionEffect(type), cause,
                    player.activeEffects().contains(type)
                            ? EntityPotionEffectEvent.Action.CHANGED
                            : EntityPotionEffectEvent.Action.ADDED);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                // Effects are recorded with no duration, and this server only adds to the set, so
                // an effect never wears off as it would in the game.
                player.activeEffects().add(type);
            }
            System.out.println("[server] " + type + " (" + cause + ") on " + player.getName() + ": "
                    + (event.isCancelled() ? "blocked" : "applied"));
            return !event.isCancelled();
        });
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public List<Player> getOnlinePlayers() {
        // A copy of the players online at the call; Paper returns a live, unmodifiable view.
        return List.copyOf(online.values());
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        // The plug-in argument is ignored and the task runs once the server thread is free; Paper
        // runs it on the next tick and refuses a plug-in that is not enabled.
        return (plugin, task) -> serverThread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException exception) {
                exception.printStackTrace(System.out);
            }
        });
    }

    public World world() {
        return world;
    }
}
