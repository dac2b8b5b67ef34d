// Stand-in for Brigadier's CommandDispatcher (not served by any registry here).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Lines are typed without the slash and split on single spaces. */
public class CommandDispatcher<S> {
    private final Map<String, CommandNode<S>> roots = new LinkedHashMap<>();

    /**
     * Replaces any root already stored under the label, whereas Brigadier's register takes a
     * builder and merges it into the existing tree.
     */
    public void register(String label, LiteralCommandNode<S> node) {
        roots.put(label, node);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // A plain split on each space means two spaces give an empty token and quotes do not group
        // words, unlike Brigadier's reader.
        String[] tokens = input.split(" ", -1);
        Map<String, Object> args = new HashMap<>();
        Command<S> command = walk(tokens, tokens.length, source, args).getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return command.run(new CommandContext<>(source, args));
    }

    /** Completions for the last, partial token. */
    public List<String> suggest(String input, S source) {
        String[] tokens = input.split(" ", -1);
        String partial = tokens[tokens.length - 1];
        Set<String> out = new LinkedHashSet<>();
        try {
            Map<String, Object> args = new HashMap<>();
            if (tokens.length == 1) roots.forEach((label, node) -> {
                if (node.canUse(source) && label.startsWith(partial)) out.add(label);
            });
            else for (CommandNode<S> child : walk(tokens, tokens.length - 1, source, args).getChildren()) {
                if (!child.canUse(source)) continue;
                if (!(child instanceof ArgumentCommandNode<S, ?> arg)) {
                    if (child.getName().startsWith(partial)) out.add(child.getName());
                } else if (arg.getCustomSuggestions() != null) {
                    for (String s : arg.getCustomSuggestions().getSuggestions(new CommandContext<>(source, args), new SuggestionsBuilder(partial)).join().getList())
                        if (s.regionMatches(true, 0, partial, 0, partial.length())) out.add(s);
                }
            }
        } catch (CommandSyntaxException e) {
            return List.of();
        }
        return new ArrayList<>(out);
    }

    /** Follows tokens[0..count) from the label into args; a literal match wins, a greedy argument takes the rest. */
    private CommandNode<S> walk(String[] tokens, int count, S source, Map<String, Object> args) throws CommandSyntaxException {
        CommandNode<S> node = roots.get(tokens[0]);
        if (node == null || !node.canUse(source)) throw new CommandSyntaxException("Unknown or incomplete command");
        for (int i = 1; i < count; i++) {
            String token = tokens[i];
            CommandNode<S> next = node.getChildren().stream()
                    .filter(c -> c instanceof LiteralCommandNode && c.canUse(source) && c.getName().equals(token)).findFirst().orElse(null);
            CommandSyntaxException error = null;
            for (Iterator<CommandNode<S>> it = node.getChildren().iterator(); next == null && it.hasNext(); ) {
                if (!(it.next() instanceof ArgumentCommandNode<S, ?> arg) || !arg.canUse(source)) continue;
                boolean greedy = arg.getType().greedy();
                try {
                    args.put(arg.getName(), arg.getType().parse(greedy ? String.join(" ", Arrays.copyOfRange(tokens, i, count)) : token));
                    next = arg;
                    if (greedy) i = count;
                } catch (CommandSyntaxException e) {
                    if (error == null) error = e;
                }
            }
            if (next == null) throw error != null ? error : new CommandSyntaxException("Incorrect argument for command");
            node = next;
        }
        return node;
    }
}
