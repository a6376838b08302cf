// Stand-in for Brigadier's command nodes: a literal (no argument type) or an argument, with its children.
// The tree is only built and walked on the server thread.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public final class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement,
                       SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.suggestions = suggestions;
    }

    public String getName() {
        return name;
    }

    /** Null for a literal. */
    public ArgumentType<?> getType() {
        return type;
    }

    /** Null when the command is incomplete at this node. */
    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** Null when the argument offers nothing. */
    public SuggestionProvider<S> getSuggestions() {
        return suggestions;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public void addChild(CommandNode<S> child) {
        children.put(child.getName(), child);
    }

    public void removeChildren() {
        children.clear();
    }
}
