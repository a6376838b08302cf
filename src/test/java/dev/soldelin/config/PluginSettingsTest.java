package dev.soldelin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.SoundCategory;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginSettingsTest {
    @TempDir
    Path folder;

    /** The bundled config.yml with one text replaced everywhere. */
    private PluginSettings settings(String from, String to) throws IOException {
        String bundled;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            bundled = new String(in.readAllBytes());
        }
        assertTrue(bundled.contains(from), from);
        Path file = folder.resolve("config.yml");
        Files.writeString(file, bundled.replace(from, to));
        return PluginSettings.from(YamlConfiguration.loadConfiguration(file.toFile()),
                new MessageService(YamlConfiguration.loadConfiguration(folder.resolve("messages.yml").toFile())));
    }

    @Test
    void eachBrokenSettingIsRefusedWithItsPath() {
        String[][] cases = {
            {"default-duration-seconds: 300", "default-duration-seconds: 0", "default-duration-seconds must be at least 1"},
            {"maximum-duration-seconds: 86400", "maximum-duration-seconds: 299",
                "default-duration-seconds cannot exceed maximum-duration-seconds"},
            {"- poison", "- fake", "Unknown potion effect in allowed-effects: fake"},
            {"allowed-effects:", "allowed-effects: []\nformer-effects:", "allowed-effects cannot be empty"},
            {"material: POTION", "material: WATER", "Invalid item material: WATER"},
            {"color: PURPLE", "color: PINKY", "Invalid boss-bar.color: PINKY"},
            {"key: item.shield.block", "key: nope", "Invalid sound.key: nope"},
        };
        for (String[] broken : cases) {
            assertEquals(broken[2], assertThrows(IllegalArgumentException.class,
                    () -> settings(broken[0], broken[1])).getMessage());
        }
    }

    @Test
    void playerIsTakenAsThePlayersSoundCategory() throws IOException {
        assertEquals(SoundCategory.PLAYERS, settings("category: PLAYERS", "category: player").onBlock().category());
    }
}
