package dev.telreren.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.telreren.server.ClaimConsole;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

/** Registers {@code /telreren}; ClaimConsole parses and runs everything after the root. */
public final class ClaimCommands {
    private ClaimCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // A bare /telreren runs with empty arguments. getPlayerOrException makes non-player
        // sources fail.
        dispatcher.register(Commands.literal("telreren")
                .executes(c -> ClaimConsole.execute(c.getSource().getPlayerOrException(), ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .suggests((c, builder) -> {
                            String request = builder.getRemaining();
                            return SharedSuggestionProvider.suggest(
                                    ClaimConsole.suggestions(c.getSource().getPlayerOrException(), request),
                                    builder.createOffset(builder.getStart() + request.lastIndexOf(' ') + 1));
                        })
                        .executes(c -> ClaimConsole.execute(c.getSource().getPlayerOrException(),
                                StringArgumentType.getString(c, "args")))));
    }
}
