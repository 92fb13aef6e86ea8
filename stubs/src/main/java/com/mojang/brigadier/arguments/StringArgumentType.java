// Stand-in for Mojang's brigadier (com.mojang.brigadier): a small working replacement, written from its callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    public enum StringType { SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }

    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    /** One word, up to the next space. */
    public static StringArgumentType word() {
        return new StringArgumentType(StringType.SINGLE_WORD);
    }

    /** One word, or a "quoted string" that may hold spaces. */
    public static StringArgumentType string() {
        return new StringArgumentType(StringType.QUOTABLE_PHRASE);
    }

    /** All the rest of the input. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(StringType.GREEDY_PHRASE);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    public StringType getType() {
        return type;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (type == StringType.GREEDY_PHRASE) {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return rest;
        }
        boolean quoted = type == StringType.QUOTABLE_PHRASE && reader.canRead()
            && (reader.peek() == '"' || reader.peek() == '\'');
        String result = quoted ? reader.readQuotedString() : reader.readUnquotedString();
        // An empty unquoted word throws here, while brigadier's StringArgumentType returns the
        // empty string.
        if (result.isEmpty() && !quoted) {
            throw new CommandSyntaxException("Expected string at position " + reader.getCursor() + ": "
                + reader.getString());
        }
        return result;
    }
}
