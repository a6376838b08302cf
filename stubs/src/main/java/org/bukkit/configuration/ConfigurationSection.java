// Stand-in for Bukkit's ConfigurationSection over a YAML tree: dotted paths and typed getters with defaults.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ConfigurationSection {
    private final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    private Object get(String path) {
        Object current = values;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(part);
        }
        return current;
    }

    /** Numbers and booleans are given as text too; sections and lists are not. */
    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? fallback : value.toString();
    }

    public int getInt(String path, int fallback) {
        return get(path) instanceof Number number ? number.intValue() : fallback;
    }

    public long getLong(String path, long fallback) {
        return get(path) instanceof Number number ? number.longValue() : fallback;
    }

    public double getDouble(String path, double fallback) {
        return get(path) instanceof Number number ? number.doubleValue() : fallback;
    }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path) instanceof Boolean bool ? bool : fallback;
    }

    /** Empty when the path holds no list. */
    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list
                ? list.stream().filter(Objects::nonNull).map(Object::toString).toList()
                : List.of();
    }

    /** Null when the path holds no section. */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }
}
