package dev.telreren.example;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/** The player actions and host happenings of the start (placeholder: helper "Protection" writes the real one). */
public final class HostActions {
    private HostActions() {}

    /** words: the line after the player's name (player given) or the whole line; false when the verb is unknown. */
    public static boolean perform(ExampleServer example, ServerPlayer player, List<String> words, Consumer<String> out) {
        return false;
    }
}
