// Stand-in for Brigadier's ArgumentType: turns one typed word into a value.
package com.mojang.brigadier.arguments;

@FunctionalInterface
public interface ArgumentType<T> {
    /** Throws IllegalArgumentException, with the reason, for a word that does not parse. */
    T parse(String word);
}
