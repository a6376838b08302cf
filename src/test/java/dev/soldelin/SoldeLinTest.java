package dev.soldelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPotionEffectEvent.Cause;
import org.junit.jupiter.api.Test;

class SoldeLinTest extends StandInTest {

    @Test
    void enableWritesMissingFilesKeepsEditedOnesAndRegistersTheCommand() throws Exception {
        for (String name : new String[] {"config.yml", "messages.yml"}) {
            try (InputStream bundled = getClass().getClassLoader().getResourceAsStream(name)) {
                assertEquals(new String(bundled.readAllBytes()), Files.readString(dataFile(name)));
            }
        }
        editConfig("default-duration-seconds: 300", "default-duration-seconds: 30");
        server.reloadPlugins();
        assertTrue(Files.readString(dataFile("config.yml")).contains("default-duration-seconds: 30\n"));

        console("soldelin give Nobody poison");
        assertEquals("⏵ SoldeLin | El jugador Nobody no está conectado.", server.consoleReceived().getLast());
    }

    @Test
    void playersOnlineWhenItEnablesKeepTheirImmunityAndDisableCancelsItsTasks() {
        Player alex = server.join("Alex", false);
        console("soldelin give Alex poison 1");
        server.drink(alex, 0);
        server.reloadPlugins();
        assertFalse(server.effect(alex, "poison", Cause.ATTACK));

        server.disable();
        assertEquals(0, server.pendingTasks());
    }
}
