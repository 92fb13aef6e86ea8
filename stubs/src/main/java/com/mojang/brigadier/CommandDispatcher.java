// Stand-in for Mojang's brigadier (com.mojang.brigadier): a small working replacement, written from its callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.HashMap;
import java.util.Map;

/** Holds the command tree and runs command lines (words separated by single spaces, no leading '/') against it. */
public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Adds a root literal; registering the same literal again merges the new children into it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return (LiteralCommandNode<S>) root.getChild(command.getLiteral());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = parse(root, new StringReader(input), source, arguments);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /** Follows the input down from the node's children and returns the node reached at the end of the input. */
    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            return node;
        }
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode && literal.canUse(source)) {
            return parseRest(literal, reader, source, arguments);
        }
        CommandSyntaxException error = null;
        // Unlike brigadier, which parses every relevant argument child and keeps the best result,
        // this stub takes the first argument child that parses through to the end of the input and
        // merges in its values; if none does, it throws the first error met.
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !argument.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> tried = new HashMap<>(arguments);
            try {
                tried.put(argument.getName(), argument.getType().parse(reader));
                CommandNode<S> end = parseRest(argument, reader, source, tried);
                arguments.putAll(tried);
                return end;
            } catch (CommandSyntaxException e) {
                error = error == null ? e : error;
            }
        }
        if (error != null) {
            throw error;
        }
        throw new CommandSyntaxException("Unknown command: '" + word + "' in: " + reader.getString());
    }

    private CommandNode<S> parseRest(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (reader.canRead()) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data"
                    + " at position " + reader.getCursor() + ": " + reader.getString());
            }
            reader.skip();
        }
        return parse(node, reader, source, arguments);
    }
}
