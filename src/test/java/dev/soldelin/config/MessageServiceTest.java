package dev.soldelin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.key.Key;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageServiceTest {
    @TempDir
    Path folder;

    private MessageService messages(String yaml) throws IOException {
        Path file = folder.resolve("messages.yml");
        Files.writeString(file, yaml);
        return new MessageService(YamlConfiguration.loadConfiguration(file.toFile()));
    }

    @Test
    void chatPrefixIsLegacyTextWithAmpersandCodesAndMiniMessageWithout() throws IOException {
        Player alex = new Player("Alex", UUID.randomUUID(), false, new World("world"), new PersistentDataContainer(), null);
        String message = "\ncommands:\n  reload-success: listo";
        messages("chat-prefix: '&cSol &8| '" + message).send(alex, "reload-success", "", "", 0);
        messages("chat-prefix: '<red>Sol</red> | '" + message).send(alex, "reload-success", "", "", 0);
        assertEquals(List.of("chat: Sol | listo", "chat: Sol | listo"), alex.received());
    }

    @Test
    void effectsWithoutAConfiguredNameAreTitleCased() throws IOException {
        MessageService messages = messages("effect-names:\n  poison: Veneno");
        assertEquals("Veneno", messages.effectName(Key.key("minecraft:poison")));
        assertEquals("Fire Resistance", messages.effectName(Key.key("minecraft:fire_resistance")));
    }
}
