package dev.soldelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.List;
import java.util.Set;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class CommandTest extends StandInTest {
    private static final String PREFIX = "⏵ SoldeLin | ";

    private String lastConsoleLine() {
        return server.consoleReceived().getLast();
    }

    @Test
    void giveHandsANamedPotionHoldingItsEffectsAndDuration() {
        Player alex = server.join("Alex", false);
        console("soldelin give Alex poison+wither 120");

        ItemStack potion = alex.getInventory().getItem(0);
        assertEquals(Material.POTION, potion.getType());
        assertEquals("Poción de inmunidad", Player.plain(potion.getData(DataComponentTypes.CUSTOM_NAME)));
        assertEquals("Inmunidad a: Veneno, Descomposición / Duración: 120s",
                potion.getData(DataComponentTypes.LORE).toString());
        PersistentDataContainer data = potion.getPersistentDataContainer();
        assertEquals((byte) 1, data.get(NamespacedKey.fromString("soldelin:immunity_potion"), PersistentDataType.BYTE));
        assertEquals("minecraft:poison;minecraft:wither",
                data.get(NamespacedKey.fromString("soldelin:immunity_effect"), PersistentDataType.STRING));
        assertEquals(120, data.get(NamespacedKey.fromString("soldelin:immunity_duration_seconds"),
                PersistentDataType.INTEGER));
        assertEquals(PREFIX + "Poción de inmunidad a Veneno, Descomposición (120s) entregada a Alex.", lastConsoleLine());
        assertEquals("chat: " + PREFIX + "Has recibido una poción de inmunidad a Veneno, Descomposición (120s).",
                alex.received().getLast());
    }

    @Test
    void giveWithoutDurationUsesTheDefaultMergesRepeatsAndDropsWhenTheInventoryIsFull() {
        Player alex = server.join("Alex", false);
        for (int slot = 0; slot < PlayerInventory.SIZE; slot++) {
            alex.getInventory().setItem(slot, ItemStack.of(Material.GLASS_BOTTLE));
        }
        console("soldelin give Alex \"poison,minecraft:POISON\"");

        ItemStack dropped = server.world().drops().getFirst();
        assertEquals("Inmunidad a: Veneno / Duración: 300s", dropped.getData(DataComponentTypes.LORE).toString());
        assertEquals("minecraft:poison", dropped.getPersistentDataContainer()
                .get(NamespacedKey.fromString("soldelin:immunity_effect"), PersistentDataType.STRING));
    }

    @Test
    void giveRefusesWithItsOwnMessageAndHandsNothing() throws Exception {
        Player alex = server.join("Alex", false);
        server.join("Bob", false);
        console("soldelin give Nobody poison");
        assertEquals(PREFIX + "El jugador Nobody no está conectado.", lastConsoleLine());
        console("soldelin give Alex speed");
        assertEquals(PREFIX + "Efecto no permitido: speed", lastConsoleLine());
        console("soldelin give Alex \"poison,\"");
        assertEquals(PREFIX + "Efecto no permitido: poison,", lastConsoleLine());
        console("soldelin give Alex poison+wither+slowness+weakness+hunger");
        assertEquals(PREFIX + "Demasiados efectos: como mucho 4 por poción.", lastConsoleLine());
        console("soldelin give Alex poison 86401");
        assertEquals(PREFIX + "Duración no válida: de 1 a 86400 segundos.", lastConsoleLine());
        server.command(server.player("Bob"), "soldelin give Alex poison");
        assertEquals("chat: Unknown command: soldelin", server.player("Bob").received().getLast());

        editConfig("  enabled: true\n  maximum-effects-per-potion", "  enabled: false\n  maximum-effects-per-potion");
        server.reloadPlugins();
        console("soldelin give Alex poison+wither");
        assertEquals(PREFIX + "Las pociones de varios efectos están desactivadas.", lastConsoleLine());
        assertNull(alex.getInventory().getItem(0));
    }

    @Test
    void suggestionsOfferOnlinePlayersAndAllowedEffectsWithoutPrefix() {
        server.join("Alex", false);
        server.join("Bob", false);
        assertEquals(List.of("Alex", "Bob"), server.suggest(server.console(), "soldelin give "));
        assertEquals(Set.of("poison", "wither", "slowness", "weakness", "blindness", "nausea", "hunger",
                        "mining_fatigue", "levitation", "darkness"),
                Set.copyOf(server.suggest(server.console(), "soldelin give Alex ")));
    }

    @Test
    void reloadPutsEditedFilesInForceOrKeepsThePreviousSettings() throws Exception {
        Player alex = server.join("Alex", false);
        console("soldelin give Alex poison 200");
        server.drink(alex, 0);
        editConfig("default-duration-seconds: 300", "default-duration-seconds: 60");
        editConfig("maximum-duration-seconds: 86400", "maximum-duration-seconds: 100");
        editConfig("color: PURPLE", "color: RED");

        console("soldelin reload");
        assertEquals(PREFIX + "Recargando la configuración...", lastConsoleLine());
        await(() -> lastConsoleLine().equals(PREFIX + "Configuración recargada."));
        await(() -> alex.bossBars().stream().map(BossBar::color).toList().equals(List.of(BossBar.Color.RED)));
        console("soldelin give Alex poison 200");
        assertEquals(PREFIX + "Duración no válida: de 1 a 100 segundos.", lastConsoleLine());

        editConfig("  - poison\n", "  - fake\n");
        console("soldelin reload");
        await(() -> lastConsoleLine().startsWith(PREFIX + "No se pudo recargar"));
        assertEquals(PREFIX + "No se pudo recargar: Unknown potion effect in allowed-effects: fake", lastConsoleLine());
        console("soldelin give Alex poison 100");
        assertEquals(PREFIX + "Poción de inmunidad a Veneno (100s) entregada a Alex.", lastConsoleLine());
    }
}
