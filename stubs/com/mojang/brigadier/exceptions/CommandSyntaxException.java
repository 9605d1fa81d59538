// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    /** Replaceable, as in brigadier (Minecraft puts translated messages here). */
    public static BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Object type, Message message) { this(type, message, null, -1); }
    public CommandSyntaxException(Object type, Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, then up to ten characters before the cursor as in brigadier. */
    @Override public String getMessage() {
        if (input == null || cursor < 0) return message.getString();
        int end = Math.min(input.length(), cursor);
        return message.getString() + " at position " + cursor + ": " + (end > 10 ? "..." : "") + input.substring(Math.max(0, end - 10), end) + "<--[HERE]";
    }
    public Message getRawMessage() { return message; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
