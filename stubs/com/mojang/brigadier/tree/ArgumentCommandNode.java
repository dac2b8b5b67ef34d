// Stand-in for Brigadier's ArgumentCommandNode (not served by any registry here).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> suggestions;

    /**
     * Unlike Brigadier's, this constructor takes no redirect, redirect modifier or fork, in
     * another argument order.
     */
    public ArgumentCommandNode(String name, Command<S> command, Predicate<S> requirement, ArgumentType<T> type,
                               SuggestionProvider<S> suggestions) {
        super(name, command, requirement);
        this.type = type;
        this.suggestions = suggestions;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    public SuggestionProvider<S> getCustomSuggestions() {
        return suggestions;
    }
}
