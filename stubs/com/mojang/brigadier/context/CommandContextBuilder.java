// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.*;

/** What a parse has matched so far: arguments, the nodes with their ranges, and the command of the last node. */
public class CommandContextBuilder<S> {
    public record ParsedCommandNode<S>(CommandNode<S> node, int start, int end) {}

    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private final S source;
    private final int start;
    private Command<S> command;

    public CommandContextBuilder(S source, int start) { this.source = source; this.start = start; }

    public List<ParsedCommandNode<S>> getNodes() { return nodes; }
    public int getStart() { return start; }
    public CommandContextBuilder<S> withArgument(String name, Object value) { arguments.put(name, value); return this; }
    public CommandContextBuilder<S> withCommand(Command<S> command) { this.command = command; return this; }
    public CommandContextBuilder<S> withNode(CommandNode<S> node, int start, int end) { nodes.add(new ParsedCommandNode<>(node, start, end)); return this; }
    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, start);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        return copy;
    }
    public CommandContext<S> build() { return new CommandContext<>(source, Map.copyOf(arguments), command); }
}
