// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String value : values) if (matchesSubStr(remaining, value.toLowerCase(Locale.ROOT))) builder.suggest(value);
        return builder.buildFuture();
    }

    /** True when the input starts the candidate, or starts one of its parts after a '.' or '_'. */
    static boolean matchesSubStr(String input, String candidate) {
        for (int i = 0; !candidate.startsWith(input, i); i++) {
            int dot = candidate.indexOf('.', i), underscore = candidate.indexOf('_', i);
            if (Math.max(dot, underscore) < 0) return false;
            i = dot >= 0 && underscore >= 0 ? Math.min(dot, underscore) : Math.max(dot, underscore);
        }
        return true;
    }
}
