// Stand-in for Bukkit's YamlConfiguration, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public final class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<?, ?> values) {
        super(values);
    }

    /** A missing or malformed file is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // A document that is not a map silently gives an empty configuration; Bukkit logs it
            // as invalid.
            return new YamlConfiguration(new Yaml().load(reader) instanceof Map<?, ?> map ? map : Map.of());
        } catch (IOException | YAMLException exception) {
            System.out.println("[server] Cannot load " + file + ": " + exception);
            return new YamlConfiguration(Map.of());
        }
    }
}
