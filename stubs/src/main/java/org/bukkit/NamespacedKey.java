// Stand-in for Bukkit's NamespacedKey. Equal to any Adventure Key with the same namespace and value.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import net.kyori.adventure.key.Key;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Key {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALUE = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String value;

    /** The namespace is the plug-in's name in lower case. */
    public NamespacedKey(Plugin plugin, String value) {
        this(plugin.getName().toLowerCase(Locale.ROOT), value);
    }

    private NamespacedKey(String namespace, String value) {
        if (!NAMESPACE.matcher(namespace).matches() || !VALUE.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + value);
        }
        this.namespace = namespace;
        this.value = value;
    }

    public static NamespacedKey minecraft(String value) {
        return new NamespacedKey(MINECRAFT_NAMESPACE, value);
    }

    /** "value" or "namespace:value"; null when a part is empty or holds a character a key cannot. */
    public static NamespacedKey fromString(String raw) {
        String[] parts = raw.split(":", -1);
        if (parts.length > 2) {
            return null;
        }
        String namespace = parts.length == 2 ? parts[0] : MINECRAFT_NAMESPACE;
        String value = parts[parts.length - 1];
        return NAMESPACE.matcher(namespace).matches() && VALUE.matcher(value).matches()
                ? new NamespacedKey(namespace, value)
                : null;
    }

    @Override
    public String namespace() {
        return namespace;
    }

    @Override
    public String value() {
        return value;
    }

    @Override
    public String asString() {
        return namespace + ":" + value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key key && namespace.equals(key.namespace()) && value.equals(key.value());
    }

    /** The same formula as Adventure's own keys, so both kinds find each other in one map. */
    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + value.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
