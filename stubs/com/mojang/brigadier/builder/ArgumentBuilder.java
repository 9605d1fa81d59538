// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.*;
import java.util.Collection;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;

    protected abstract T getThis();
    public abstract CommandNode<S> build();

    public T then(ArgumentBuilder<S, ?> argument) { return then(argument.build()); }
    public T then(CommandNode<S> argument) { arguments.addChild(argument); return getThis(); }
    public Collection<CommandNode<S>> getArguments() { return arguments.getChildren(); }
    public T executes(Command<S> command) { this.command = command; return getThis(); }
    public Command<S> getCommand() { return command; }

    protected <N extends CommandNode<S>> N withArguments(N node) {
        getArguments().forEach(node::addChild);
        return node;
    }
}
