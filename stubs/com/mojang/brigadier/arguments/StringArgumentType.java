// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    public enum StringType { SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }

    private final StringType type;

    private StringArgumentType(StringType type) { this.type = type; }

    public static StringArgumentType greedyString() { return new StringArgumentType(StringType.GREEDY_PHRASE); }
    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    public String parse(StringReader reader) throws CommandSyntaxException {
        if (type == StringType.SINGLE_WORD) return reader.readUnquotedString();
        if (type == StringType.QUOTABLE_PHRASE) return reader.readString();
        String text = reader.getRemaining();
        reader.setCursor(reader.getTotalLength());
        return text;
    }
}
