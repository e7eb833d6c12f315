// Stand-in for Brigadier's RequiredArgumentBuilder: a named argument node parsed by its type.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    public RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    @Override
    public String parse(String input, CommandContext<S> context) throws CommandSyntaxException {
        if (type.greedy()) {
            context.putArgument(name, type.parse(input));
            return "";
        }
        // The type sees only the first word; Brigadier's types read from the cursor and stop where
        // they choose.
        context.putArgument(name, type.parse(firstWord(input)));
        return afterWord(input);
    }
}
