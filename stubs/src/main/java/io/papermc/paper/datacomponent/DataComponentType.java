// Stand-in for Paper's DataComponentType: a kind of item data holding values of type T.
package io.papermc.paper.datacomponent;

public final class DataComponentType<T> {
    private final String name;

    DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
