// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public class BuiltInExceptions {
    private final SimpleCommandExceptionType startOfQuote = simple("Expected quote to start a string"),
            endOfQuote = simple("Unclosed quoted string"), unknownCommand = simple("Unknown command"),
            unknownArgument = simple("Incorrect argument for command"),
            separator = simple("Expected whitespace to end one argument, but found trailing data");
    private final DynamicCommandExceptionType invalidEscape =
            new DynamicCommandExceptionType(c -> new LiteralMessage("Invalid escape sequence '" + c + "' in quoted string"));

    private static SimpleCommandExceptionType simple(String text) { return new SimpleCommandExceptionType(new LiteralMessage(text)); }

    public SimpleCommandExceptionType readerExpectedStartOfQuote() { return startOfQuote; }
    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return endOfQuote; }
    public DynamicCommandExceptionType readerInvalidEscape() { return invalidEscape; }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return unknownCommand; }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return unknownArgument; }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return separator; }
}
