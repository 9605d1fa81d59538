// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.suggestion.*;
import java.util.concurrent.CompletableFuture;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null); }

    public String getName() { return ""; }
    public void parse(StringReader reader, CommandContextBuilder<S> context) {}
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) { return Suggestions.empty(); }
}
