// Stand-in for Brigadier's LiteralCommandNode (not served by any registry here).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String name, Command<S> command, Predicate<S> requirement) {
        super(name, command, requirement);
    }
}
