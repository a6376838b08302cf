// Stand-in for Bukkit's Server: the members this plug-in calls, implemented by standin.StandInServer.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    GlobalRegionScheduler getGlobalRegionScheduler();
}
