// Stand-in for Brigadier's ArgumentType (not served by any registry here).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String token) throws CommandSyntaxException;

    default boolean greedy() {
        return false;
    }
}
