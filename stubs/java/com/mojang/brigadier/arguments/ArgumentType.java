// Stand-in for Brigadier's ArgumentType: turns the text of an argument into its value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String text) throws CommandSyntaxException;

    /** A greedy argument takes the rest of the input; any other takes one word. */
    default boolean greedy() {
        return false;
    }
}
