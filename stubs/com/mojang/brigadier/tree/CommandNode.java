// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.*;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    protected CommandNode(Command<S> command) { this.command = command; }

    public Command<S> getCommand() { return command; }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    /** A node of the same name merges into the existing one (its command and children). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> child = children.putIfAbsent(node.getName(), node);
        if (child == null) return;
        if (node.command != null) child.command = node.command;
        node.getChildren().forEach(child::addChild);
    }

    /** The literal named by the next word if there is one, else the argument children. */
    public Collection<CommandNode<S>> getRelevantNodes(StringReader input) {
        String rest = input.getRemaining(), word = rest.substring(0, rest.indexOf(' ') < 0 ? rest.length() : rest.indexOf(' '));
        if (children.get(word) instanceof LiteralCommandNode<S> literal) return List.of(literal);
        return children.values().stream().filter(n -> n instanceof ArgumentCommandNode).toList();
    }

    public abstract String getName();
    public abstract void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException;
    public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException;
}
