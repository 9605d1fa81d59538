// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network.chat.contents;

import java.util.*;
import java.util.regex.*;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.*;

public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) { this.key = key; this.args = args; }

    public String getKey() { return key; }
    public Object[] getArgs() { return args; }

    /** Formats the translation with %s, %n$s (1-based) and %%; a broken template renders as it stands. */
    public String text() {
        String format = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT_PATTERN.matcher(format);
        int at = 0, next = 0;
        while (m.find()) {
            out.append(format, at, m.start());
            at = m.end();
            if ("%".equals(m.group(2)) && m.group(1) == null) { out.append('%'); continue; }
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (!"s".equals(m.group(2)) || i < 0 || i >= args.length) return format;
            out.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
        }
        return out.append(format, at, format.length()).toString();
    }

    @Override public boolean equals(Object o) { return o instanceof TranslatableContents t && key.equals(t.key) && Arrays.equals(args, t.args); }
    @Override public int hashCode() { return 31 * key.hashCode() + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
