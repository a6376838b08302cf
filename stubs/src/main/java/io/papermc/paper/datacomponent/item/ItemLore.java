// Stand-in for Paper's ItemLore.
package io.papermc.paper.datacomponent.item;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;

import org.bukkit.entity.Player;

/**
 * Has no styled lines, unlike Paper's.
 */
public record ItemLore(List<Component> lines) {
    public static Builder lore() {
        return new Builder();
    }

    @Override
    public String toString() {
        return String.join(" / ", lines.stream().map(Player::plain).toList());
    }

    public static final class Builder {
        private final List<Component> lines = new ArrayList<>();

        public Builder addLine(ComponentLike line) {
            lines.add(line.asComponent());
            return this;
        }

        public ItemLore build() {
            return new ItemLore(List.copyOf(lines));
        }
    }
}
