// Stand-in for Brigadier's CommandDispatcher: holds the registered command trees and runs input
// against them, walking word by word.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    /**
     * A node whose requirement the source fails does not exist for it. Input that matches no node,
     * or ends on a node without a command, is a syntax error.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        String rest = input.strip();
        while (!rest.isEmpty()) {
            String after = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (child.getRequirement().test(source) && (after = child.parse(rest, context)) != null) {
                    node = child;
                    break;
                }
            }
            if (after == null) {
                throw new CommandSyntaxException((node == null ? "Unknown command" : "Incorrect argument for command")
                        + " at: " + rest);
            }
            children = node.getChildren();
            rest = after;
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(context);
    }
}
