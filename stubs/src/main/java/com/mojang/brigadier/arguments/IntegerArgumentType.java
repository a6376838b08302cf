// Stand-in for Brigadier's IntegerArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;

    private IntegerArgumentType(int minimum) {
        this.minimum = minimum;
    }

    public static IntegerArgumentType integer(int minimum) {
        return new IntegerArgumentType(minimum);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(String word) {
        int value;
        try {
            value = Integer.parseInt(word);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Expected integer, found " + word);
        }
        if (value < minimum) {
            throw new IllegalArgumentException("Integer must not be less than " + minimum + ", found " + value);
        }
        return value;
    }
}
