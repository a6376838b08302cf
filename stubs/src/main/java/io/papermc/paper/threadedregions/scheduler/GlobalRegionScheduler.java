// Stand-in for Folia's GlobalRegionScheduler: the task runs on the server thread.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

@FunctionalInterface
public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable task);
}
