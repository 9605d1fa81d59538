/*
 * Localizes components for players whose clients do not support the mod's map payload. render
 * walks a component tree, replaces each key the chosen lang table holds with text built by format,
 * and recurses into arguments and siblings. Lang tables are read from bundled JSON, laid over the
 * default language's entries and cached per code. Players whose clients support the payload
 * receive messages unchanged.
 */
package dev.telreren.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimOpenMapPayload;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;

/**
 * Player-facing text. Clients with the mod translate its keys themselves; for the others the server renders
 * them from the mod's lang file in the player's language (en_us filling the gaps), as vanilla clients would.
 */
public final class ClaimMessages {
    private static final String DEFAULT = "en_us";
    /**
     * Group 1 is an optional argument number before $, group 2 the conversion letter, a %, or the
     * end of the string for a trailing lone %.
     */
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    /**
     * Numeric conversions such as %d or %2$.1f are turned into %s or %2$s when a lang is loaded,
     * since format handles only s.
     */
    private static final Pattern UNSUPPORTED = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");
    /**
     * May be reached from several threads; putIfAbsent in language keeps the first table stored
     * for a code.
     */
    private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();

    private ClaimMessages() {}

    public static void send(ServerPlayer player, Component message) {
        player.sendSystemMessage(localize(player, message));
    }

    public static void overlay(ServerPlayer player, Component message) {
        player.sendSystemMessage(localize(player, message), true);
    }

    public static void status(ServerPlayer player, String status) {
        send(player, Component.translatable("better_claim.message." + status));
    }

    public static Component text(ServerPlayer player, String key, Object... args) {
        return localize(player, Component.translatable(key, args));
    }

    public static Component localize(ServerPlayer player, Component message) {
        // Clients that support the payload translate the keys themselves.
        if (ClaimNetwork.supports(player, ClaimOpenMapPayload.TYPE)) return message;
        // The client's language code is lowercased before lookup, as lang resource names are
        // lowercase.
        return render(message, language(player.clientInformation().language().toLowerCase(Locale.ROOT)));
    }

    /** The message with every key the lang holds replaced by its text; other keys stay for the client. */
    static MutableComponent render(Component message, Map<String, String> lang) {
        MutableComponent out;
        if (message.getContents() instanceof TranslatableContents translatable) {
            String format = lang.get(translatable.getKey());
            Object[] args = translatable.getArgs();
            // Arguments are rendered inside format as each one is used.
            if (format != null) out = format(format, args, lang);
            else {
                // The key stays for the client, but Component arguments are still rendered so
                // nested keys the lang holds get translated.
                Object[] rendered = new Object[args.length];
                for (int i = 0; i < args.length; i++)
                    rendered[i] = args[i] instanceof Component c ? render(c, lang) : args[i];
                out = Component.translatable(translatable.getKey(), rendered);
            }
        } else out = MutableComponent.create(message.getContents());
        out.setStyle(message.getStyle());
        for (Component sibling : message.getSiblings()) out.append(render(sibling, lang));
        return out;
    }

    // %s, %n$s and %% as vanilla formats translations; a broken template shows as it stands
    private static MutableComponent format(String format, Object[] args, Map<String, String> lang) {
        MutableComponent out = Component.empty();
        Matcher m = FORMAT.matcher(format);
        int at = 0, next = 0;
        while (m.find()) {
            if (m.start() > at) out.append(format.substring(at, m.start()));
            at = m.end();
            // Only an unnumbered %% gives a literal percent; %1$% falls through and, not being s,
            // shows the raw template.
            if (m.group(2).equals("%") && m.group(1) == null) { out.append("%"); continue; }
            // Numbered arguments are 1-based and do not advance next: "%s and %s" uses arguments 0
            // and 1, while "%2$s %1$s" swaps them.
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // Any other conversion, a trailing %, or an argument index out of range makes the
            // whole template show literally.
            if (!m.group(2).equals("s") || i < 0 || i >= args.length) return Component.literal(format);
            out.append(args[i] instanceof Component c ? render(c, lang) : Component.literal(String.valueOf(args[i])));
        }
        // Text after the last specifier is kept.
        if (at < format.length()) out.append(format.substring(at));
        return out;
    }

    static Map<String, String> language(String code) {
        Map<String, String> known = LANGUAGES.get(code);
        if (known != null) return known;
        // A code outside this pattern falls back to the default language without forming a
        // resource path from it.
        if (!code.matches("[a-z0-9_]{1,16}")) return language(DEFAULT);
        // The default language's entries are the base, overwritten by this language's own; the
        // default itself starts empty.
        HashMap<String, String> merged = new HashMap<>(code.equals(DEFAULT) ? Map.of() : language(DEFAULT));
        try (InputStream in = ClaimMessages.class.getResourceAsStream("/assets/better_claim/lang/" + code + ".json")) {
            // With no file, the default table is returned and nothing is cached under this code,
            // so the lookup repeats on the next call.
            if (in == null) return code.equals(DEFAULT) ? Map.of() : language(DEFAULT);
            for (Entry<String, JsonElement> entry : JsonParser.parseReader(new InputStreamReader(
                    in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
                merged.put(entry.getKey(), UNSUPPORTED.matcher(entry.getValue().getAsString()).replaceAll("%$1s"));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // If two threads load the same code at once, putIfAbsent keeps one table and both callers
        // return the one stored.
        LANGUAGES.putIfAbsent(code, Map.copyOf(merged));
        return LANGUAGES.get(code);
    }
}
