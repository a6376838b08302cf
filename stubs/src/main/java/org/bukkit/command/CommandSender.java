// Stand-in for Bukkit's CommandSender: an Adventure audience that may hold permissions.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);
}
