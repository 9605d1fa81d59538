// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier.suggestion;

/** Replaces the command's characters [start, end) with the text. */
public record Suggestion(int start, int end, String getText) {
    Suggestion expand(String command, int from, int to) {
        return from == start && to == end ? this : new Suggestion(from, to, command.substring(from, start) + getText + command.substring(end, to));
    }
}
