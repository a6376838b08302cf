// Stand-in for Bukkit's Player: everything sent to the player is printed and kept so a test can read it.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffectType;

/**
 * A class here, where Bukkit's Player is an interface.
 */
public final class Player implements Entity, CommandSender {
    private final String name;
    private final UUID id;
    private final boolean op;
    private final World world;
    private final PersistentDataContainer data;
    private final EntityScheduler scheduler;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Set<BossBar> bossBars = new CopyOnWriteArraySet<>();
    private final Set<PotionEffectType> effects = ConcurrentHashMap.newKeySet();
    private volatile boolean online = true;

    public Player(String name, UUID id, boolean op, World world, PersistentDataContainer data,
                  ScheduledExecutorService serverThread) {
        this.name = name;
        this.id = id;
        this.op = op;
        this.world = world;
        this.data = data;
        this.scheduler = new EntityScheduler(serverThread, this::isOnline);
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private void receive(String line) {
        received.add(line);
        System.out.println("[" + name + "] " + line);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    /** An op has every permission; other players have none. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        // Always the same spot; Bukkit gives the player's actual position.
        return new Location(world, 0.5D, 64.0D, 0.5D);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** The effects that reached this player and were not cancelled. */
    public Set<PotionEffectType> activeEffects() {
        return effects;
    }

    /** Every line this player received, as printed without the name. */
    public List<String> received() {
        return received;
    }

    public Set<BossBar> bossBars() {
        return bossBars;
    }

    @Override
    public void sendMessage(Component message) {
        receive("chat: " + plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        receive("action bar: " + plain(message));
    }

    @Override
    public void showTitle(Title title) {
        receive("title: " + plain(title.title()) + " / " + plain(title.subtitle()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
        receive("boss bar shown: " + plain(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
        receive("boss bar hidden: " + plain(bar.name()));
    }

    /**
     * Records a line instead of playing the sound; the location is ignored.
     */
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        receive("sound: " + sound.key().asString() + " " + category + " " + volume + " " + pitch);
    }

    /**
     * Records a line instead of spawning particles; offsets and extra are ignored.
     */
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        receive("particles: " + particle + " x" + count + " at " + location);
    }
}
