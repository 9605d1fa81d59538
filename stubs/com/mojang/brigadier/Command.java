// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
