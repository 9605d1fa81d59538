// Stand-in for Mojang brigadier (the host can't be had here): only what TelreRen calls.
package com.mojang.brigadier.suggestion;

import java.util.*;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());
    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) { this.suggestions = suggestions; }

    public List<Suggestion> getList() { return suggestions; }
    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    /**
     * A single input is re-sorted and deduplicated here; brigadier returns it unchanged.
     */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        List<Suggestion> all = new ArrayList<>();
        for (Suggestions s : input) all.addAll(s.suggestions);
        return create(command, all);
    }
    /** Widens every suggestion to the common range, drops duplicates and sorts by text ignoring case. */
    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        int from = suggestions.stream().mapToInt(Suggestion::start).min().orElse(0), to = suggestions.stream().mapToInt(Suggestion::end).max().orElse(0);
        Set<Suggestion> texts = new LinkedHashSet<>();
        for (Suggestion s : suggestions) texts.add(s.expand(command, from, to));
        List<Suggestion> sorted = new ArrayList<>(texts);
        sorted.sort(Comparator.comparing(s -> s.getText().toLowerCase(Locale.ROOT)));
        return new Suggestions(sorted);
    }
}
