package dev.soldelin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Each test gets a stand-in server over a fresh folder with SoldeLin enabled from its plugin.yml. */
abstract class StandInTest {
    @TempDir
    Path folder;
    StandInServer server;

    @BeforeEach
    void startServer() {
        server = new StandInServer(folder.toFile());
        server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    void console(String line) {
        server.command(server.console(), line);
    }

    Path dataFile(String name) {
        return folder.resolve("plugins/SoldeLin/" + name);
    }

    /** Replaces text in the written config.yml; the text must be there. */
    void editConfig(String from, String to) throws IOException {
        String text = Files.readString(dataFile("config.yml"));
        assertTrue(text.contains(from), from);
        Files.writeString(dataFile("config.yml"), text.replace(from, to));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 5000L; !condition.getAsBoolean(); Thread.sleep(20L)) {
            assertTrue(System.currentTimeMillis() < deadline, "waited 5 s in vain");
        }
    }
}
