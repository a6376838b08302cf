// Stand-in for Bukkit's Location.
package org.bukkit;

public record Location(World world, double x, double y, double z) {
    /**
     * Unlike Bukkit, returns a copy.
     */
    public Location add(double dx, double dy, double dz) {
        return new Location(world, x + dx, y + dy, z + dz);
    }

    @Override
    public String toString() {
        return world.getName() + " " + x + " " + y + " " + z;
    }
}
