// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.*;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.suggestion.*;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Chosen by CommandNode.getRelevantNodes only when the next word is this literal. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command) { super(command); this.literal = literal; }

    public String getName() { return literal; }
    public void parse(StringReader reader, CommandContextBuilder<S> context) {
        int start = reader.getCursor();
        reader.setCursor(start + literal.length());
        context.withNode(this, start, reader.getCursor());
    }
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return literal.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase()) ? builder.suggest(literal).buildFuture() : Suggestions.empty();
    }
}
