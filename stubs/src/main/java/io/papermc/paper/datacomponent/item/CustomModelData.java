// Stand-in for Paper's CustomModelData.
package io.papermc.paper.datacomponent.item;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries only floats; Paper's also carries flags, strings, colours.
 */
public record CustomModelData(List<Float> floats) {
    public static Builder customModelData() {
        return new Builder();
    }

    @Override
    public String toString() {
        return floats.toString();
    }

    public static final class Builder {
        private final List<Float> floats = new ArrayList<>();

        public Builder addFloat(float value) {
            floats.add(value);
            return this;
        }

        public CustomModelData build() {
            return new CustomModelData(List.copyOf(floats));
        }
    }
}
