// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command with or without its leading slash; a syntax error goes back to the source with where it happened. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(dispatcher.parse(line, source));
        } catch (CommandSyntaxException e) {
            source.sendFailure(e.getRawMessage() instanceof Component message ? message : Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                // This stub builds the context line as plain text. Minecraft greys it, underlines
                // the text after the cursor, italicises the marker, and lets a click suggest the
                // command again.
                source.sendFailure(Component.literal((cursor > 10 ? "..." : "") + e.getInput().substring(Math.max(0, cursor - 10), cursor))
                        .append(Component.literal(e.getInput().substring(cursor)))
                        .append(Component.translatable("command.context.here")));
            }
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.sendFailure(Component.translatable("command.failed"));
        }
    }
}
