// Stand-in for Bukkit's Sound: a few vanilla sounds with their registry keys.
package org.bukkit;

import net.kyori.adventure.key.Keyed;

public enum Sound implements Keyed {
    BLOCK_BEACON_ACTIVATE("block.beacon.activate"),
    BLOCK_RESPAWN_ANCHOR_DEPLETE("block.respawn_anchor.deplete"),
    ENTITY_GENERIC_DRINK("entity.generic.drink"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ITEM_SHIELD_BLOCK("item.shield.block");

    private final NamespacedKey key;

    Sound(String id) {
        this.key = NamespacedKey.minecraft(id);
    }

    @Override
    public NamespacedKey key() {
        return key;
    }
}
