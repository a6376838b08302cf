package dev.soldelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;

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
}
