package dev.soldelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent.Action;
import org.bukkit.event.entity.EntityPotionEffectEvent.Cause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.junit.jupiter.api.Test;

class ImmunityTest extends StandInTest {
    private static final NamespacedKey STORED = NamespacedKey.fromString("soldelin:active_immunities");

    /** Gives the potion and drinks it from the first slot. */
    private Player drinker(String effects, int seconds) {
        Player alex = server.join("Alex", false);
        console("soldelin give Alex " + effects + " " + seconds);
        server.drink(alex, 0);
        return alex;
    }

    private static long count(Player player, String prefix) {
        return player.received().stream().filter(line -> line.startsWith(prefix)).count();
    }

    private boolean blocked(Player player, String effect, Cause cause) {
        return !server.effect(player, effect, cause);
    }

    @Test
    void drinkingGrantsImmunityToEachEffectWithFeedback() {
        Player alex = drinker("poison+wither", 60);
        assertTrue(alex.received().containsAll(List.of(
                "sound: minecraft:block.beacon.activate PLAYERS 1.0 1.2",
                "particles: HAPPY_VILLAGER x20 at world 0.5 65.0 0.5",
                "action bar: Inmunidad a Veneno, Descomposición durante 60s",
                "title: ¡Inmune! / Veneno, Descomposición durante 60s")));
        assertTrue(blocked(alex, "poison", Cause.ATTACK));
        assertTrue(blocked(alex, "minecraft:wither", Cause.ATTACK));
    }

    @Test
    void potionsTheCurrentSettingsRejectGrantNothingAndLongOnesAreCut() throws Exception {
        Player alex = server.join("Alex", false);
        console("soldelin give Alex poison+slowness 60");
        console("soldelin give Alex wither 60");
        console("soldelin give Alex poison 100");
        alex.getInventory().addItem(ItemStack.of(Material.POTION));
        editConfig("  - wither\n", "");
        editConfig("  enabled: true\n  maximum-effects-per-potion", "  enabled: false\n  maximum-effects-per-potion");
        editConfig("default-duration-seconds: 300", "default-duration-seconds: 10");
        editConfig("maximum-duration-seconds: 86400", "maximum-duration-seconds: 30");
        server.reloadPlugins();

        for (int slot = 0; slot < 4; slot++) {
            server.drink(alex, slot);
        }
        assertEquals(List.of("action bar: Inmunidad a Veneno durante 30s"),
                alex.received().stream().filter(line -> line.startsWith("action bar")).toList());
    }

    @Test
    void tamperedPotionsGrantNothing() {
        Player alex = server.join("Alex", false);
        for (String[] tamper : new String[][] {{"immunity_effect", "minecraft:fake"},
                {"immunity_effect", "minecraft:poison;minecraft:poison"}, {"immunity_duration_seconds", "0"}}) {
            console("soldelin give Alex poison 60");
            alex.getInventory().getItem(0).editPersistentDataContainer(data -> {
                NamespacedKey key = NamespacedKey.fromString("soldelin:" + tamper[0]);
                if (tamper[1].equals("0")) {
                    data.set(key, PersistentDataType.INTEGER, 0);
                } else {
                    data.set(key, PersistentDataType.STRING, tamper[1]);
                }
            });
            server.drink(alex, 0);
        }
        assertEquals(0, count(alex, "action bar"));
        assertFalse(blocked(alex, "poison", Cause.ATTACK));
    }

    @Test
    void blockingCancelsCoveredEffectsAndThrottlesItsFeedback() {
        Player alex = server.join("Alex", false);
        server.effect(alex, "poison", Cause.ATTACK);
        console("soldelin give Alex poison+wither 60");
        server.drink(alex, 0);
        assertTrue(blocked(alex, "poison", Cause.ATTACK));
        assertTrue(alex.received().containsAll(List.of("sound: minecraft:item.shield.block PLAYERS 1.0 1.0",
                "action bar: Efecto bloqueado: Veneno (quedan 60s)")));
        assertTrue(blocked(alex, "wither", Cause.POTION_SPLASH));
        assertEquals(1, count(alex, "action bar: Efecto bloqueado"));

        assertFalse(blocked(alex, "poison", Cause.EXPIRATION));
        assertFalse(blocked(alex, "poison", Cause.DEATH));
        assertFalse(blocked(alex, "slowness", Cause.ATTACK));
        EntityPotionEffectEvent removal = new EntityPotionEffectEvent(alex,
                new PotionEffect(Registry.MOB_EFFECT.get(NamespacedKey.fromString("poison"))),
                Cause.MILK, Action.REMOVED);
        server.call(() -> {
            server.getPluginManager().callEvent(removal);
            return null;
        });
        assertFalse(removal.isCancelled());
    }

    @Test
    void bossBarCountsDownAndGoesWithTheLastImmunity() throws Exception {
        Player alex = drinker("poison+wither", 2);
        BossBar bar = alex.bossBars().iterator().next();
        assertEquals("Inmunidad a Veneno, Descomposición: 2s", Player.plain(bar.name()));
        assertTrue(bar.progress() > 0.9F);
        await(() -> Player.plain(bar.name()).endsWith(": 1s") && bar.progress() < 0.6F);
        await(() -> alex.bossBars().isEmpty());

        editConfig("  enabled: true\n  title", "  enabled: false\n  title");
        server.reloadPlugins();
        console("soldelin give Alex poison 2");
        server.drink(alex, 0);
        assertTrue(alex.bossBars().isEmpty());
    }

    @Test
    void expiryOfTheLastImmunityTellsThePlayerAndClearsItsData() throws Exception {
        Player alex = drinker("poison", 1);
        console("soldelin give Alex wither 2");
        server.drink(alex, 0);
        Thread.sleep(1300L);
        assertFalse(blocked(alex, "poison", Cause.ATTACK));
        assertTrue(blocked(alex, "wither", Cause.ATTACK));
        assertEquals(0, count(alex, "action bar: Tu inmunidad"));

        await(() -> alex.received().contains("action bar: Tu inmunidad a Descomposición ha terminado."));
        assertTrue(alex.received().contains("sound: minecraft:block.respawn_anchor.deplete PLAYERS 0.4 1.4"));
        assertFalse(blocked(alex, "wither", Cause.ATTACK));
        assertNull(alex.getPersistentDataContainer().get(STORED, PersistentDataType.STRING));
    }

    @Test
    void immunitiesOutlastQuitAndJoinWhileStaleOrMalformedEntriesAreDropped() {
        Player alex = drinker("poison", 60);
        String stored = alex.getPersistentDataContainer().get(STORED, PersistentDataType.STRING);
        assertTrue(stored.startsWith("minecraft:poison="), stored);
        server.quit("Alex");
        long future = System.currentTimeMillis() + 60000L;
        alex.getPersistentDataContainer().set(STORED, PersistentDataType.STRING, stored + ";minecraft:wither=1"
                + ";minecraft:speed=" + future + ";Bad Key=" + future + ";minecraft:slowness=soon");

        Player back = server.join("Alex", false);
        assertEquals(stored, back.getPersistentDataContainer().get(STORED, PersistentDataType.STRING));
        assertTrue(blocked(back, "poison", Cause.ATTACK));
        assertTrue(back.received().getLast().matches("action bar: Efecto bloqueado: Veneno \\(quedan (60|5\\d)s\\)"));
    }
}
