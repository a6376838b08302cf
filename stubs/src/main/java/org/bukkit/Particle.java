// Stand-in for Bukkit's Particle: a few vanilla particles.
package org.bukkit;

public enum Particle {
    CLOUD, CRIT, ENCHANT, END_ROD, HAPPY_VILLAGER, SMOKE, WITCH
}
