// Stand-in for Brigadier's ArgumentBuilder.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.add(argument);
        return getThis();
    }

    public T executes(Command<S> run) {
        this.command = run;
        return getThis();
    }

    public T requires(Predicate<S> test) {
        this.requirement = test;
        return getThis();
    }

    public abstract CommandNode<S> build();

    protected CommandNode<S> build(String name, ArgumentType<?> type, SuggestionProvider<S> suggestions) {
        CommandNode<S> node = new CommandNode<>(name, type, command, requirement, suggestions);
        arguments.forEach(argument -> node.addChild(argument.build()));
        return node;
    }
}
