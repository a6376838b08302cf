// Stand-in for Bukkit's static server access, written for this plug-in's calls (stubs/ README).
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /** Set by the stand-in host when it starts. */
    public static void setServer(Server current) {
        server = current;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /** The online player with exactly this name, or null. */
    public static Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(player -> player.getName().equals(name)).findFirst().orElse(null);
    }
}
