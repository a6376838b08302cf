// Stand-in for Bukkit's JavaPlugin: the host calls init, then onEnable.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final LifecycleEventManager<Plugin> lifecycle = new LifecycleEventManager<>();
    private Server server;
    private String name;
    private File dataFolder;

    /** Called once by the host before onEnable, with the name from plugin.yml. */
    public final void init(Server host, String pluginName, File folder) {
        this.server = host;
        this.name = pluginName;
        this.dataFolder = folder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    @Override
    public final String getName() {
        return name;
    }

    /** plugins/&lt;name&gt; inside the server folder. */
    public final File getDataFolder() {
        return dataFolder;
    }

    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycle;
    }

    /** Copies a resource of the plug-in's own jar into the data folder; an existing file stays unless replace. */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        if (target.exists() && !replace) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The plug-in holds no resource " + path);
            }
            Files.createDirectories(target.toPath().getParent());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
