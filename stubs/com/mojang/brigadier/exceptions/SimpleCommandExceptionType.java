// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.*;

public class SimpleCommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) { this.message = message; }

    public CommandSyntaxException create() { return new CommandSyntaxException(this, message); }
    public CommandSyntaxException createWithContext(StringReader reader) { return new CommandSyntaxException(this, message, reader.getString(), reader.getCursor()); }
}
