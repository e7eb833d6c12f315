// Stand-in for Brigadier's ArgumentBuilder. Here the built node is the builder itself: it keeps
// its children, requirement and command, and parses its own part of the input.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected abstract T getThis();

    /**
     * Reads this node's part from the start of the input into the context. Returns the input left
     * after it, or null when this node does not match.
     */
    public abstract String parse(String input, CommandContext<S> context) throws CommandSyntaxException;

    public T then(ArgumentBuilder<S, ?> argument) {
        children.add(argument);
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public List<ArgumentBuilder<S, ?>> getChildren() {
        return children;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** The input up to its first space. */
    protected static String firstWord(String input) {
        return input.split(" ", 2)[0];
    }

    /** The input after its first word, without the space. */
    protected static String afterWord(String input) {
        int space = input.indexOf(' ');
        return space < 0 ? "" : input.substring(space + 1).strip();
    }
}
