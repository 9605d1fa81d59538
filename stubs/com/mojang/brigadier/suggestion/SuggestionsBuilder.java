// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier.suggestion;

import java.util.*;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) { this.input = input; this.start = start; }

    public int getStart() { return start; }
    public String getRemaining() { return input.substring(start); }
    public String getRemainingLowerCase() { return getRemaining().toLowerCase(Locale.ROOT); }
    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining())) result.add(new Suggestion(start, input.length(), text));
        return this;
    }
    public Suggestions build() { return Suggestions.create(input, result); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
    public SuggestionsBuilder createOffset(int start) { return new SuggestionsBuilder(input, start); }
}
