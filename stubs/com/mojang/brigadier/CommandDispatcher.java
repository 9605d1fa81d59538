// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.exceptions.*;
import com.mojang.brigadier.suggestion.*;
import com.mojang.brigadier.tree.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;

/** Brigadier's parse, execute and suggest, without redirects and forks. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        BuiltInExceptions errors = CommandSyntaxException.BUILT_IN_EXCEPTIONS;
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw (parse.getContext().getNodes().isEmpty() ? errors.dispatcherUnknownCommand() : errors.dispatcherUnknownArgument()).createWithContext(reader);
        }
        CommandContext<S> context = parse.getContext().build();
        if (context.getCommand() == null) throw errors.dispatcherUnknownCommand().createWithContext(reader);
        // Brigadier also passes each result to its ResultConsumer; this stub has none and returns
        // the command's value directly.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }
    public ParseResults<S> parse(StringReader command, S source) { return parseNodes(root, command, new CommandContextBuilder<>(source, command.getCursor())); }

    /** Tries every child; the best result has read everything, then has no errors. */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        // Unlike brigadier, which skips any child whose requirement the source fails (canUse),
        // this stub tries every relevant child, so no command is hidden by permission.
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                // A RuntimeException thrown by parse escapes this loop here, whereas brigadier
                // turns it into a dispatcherParseException and records it as that child's error.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
            } catch (CommandSyntaxException ex) {
                errors.put(child, ex);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else potentials.add(new ParseResults<>(context, reader, Map.of()));
        }
        if (potentials.isEmpty()) return new ParseResults<>(contextSoFar, original, errors);
        potentials.sort(Comparator.comparing((ParseResults<S> p) -> p.getReader().canRead()).thenComparing(p -> !p.getExceptions().isEmpty()));
        return potentials.getFirst();
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) { return getCompletionSuggestions(parse, parse.getReader().getTotalLength()); }
    /** Suggests the children of the node before the cursor, for the text from that node's start to the cursor. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        CommandNode<S> parent = root;
        int start = context.getStart();
        for (CommandContextBuilder.ParsedCommandNode<S> node : context.getNodes()) {
            if (cursor <= node.end()) { start = node.start(); break; }
            parent = node.node();
            start = node.end() + 1;
        }
        String full = parse.getReader().getString(), truncated = full.substring(0, cursor);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            try {
                futures.add(child.listSuggestions(context.build(), new SuggestionsBuilder(truncated, Math.min(start, cursor))));
            } catch (CommandSyntaxException ignored) {
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(done -> Suggestions.merge(full, futures.stream().map(CompletableFuture::join).toList()));
    }
}
