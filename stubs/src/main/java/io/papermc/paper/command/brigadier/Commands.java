// Stand-in for Paper's Commands: builds Brigadier nodes and, as the registrar, holds the server's command tree.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

public final class Commands {
    private final CommandNode<CommandSourceStack> root = LiteralArgumentBuilder.<CommandSourceStack>literal("").build();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public void register(CommandNode<CommandSourceStack> node, String description) {
        root.addChild(node);
    }

    /** Every registered command is a child of this node. */
    public CommandNode<CommandSourceStack> root() {
        return root;
    }
}
