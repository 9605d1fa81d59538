// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.*;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import java.util.concurrent.CompletableFuture;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, SuggestionProvider<S> customSuggestions) {
        super(command);
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    public String getName() { return name; }
    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        context.withArgument(name, type.parse(reader)).withNode(this, start, reader.getCursor());
    }
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException {
        // With no custom provider this gives no suggestions, whereas brigadier falls back to the
        // argument type's own listSuggestions.
        return customSuggestions == null ? Suggestions.empty() : customSuggestions.getSuggestions(context, builder);
    }
}
