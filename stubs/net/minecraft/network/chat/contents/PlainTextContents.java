// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public interface PlainTextContents extends ComponentContents {
    PlainTextContents EMPTY = new LiteralContents("");

    static PlainTextContents create(String text) { return text.isEmpty() ? EMPTY : new LiteralContents(text); }

    record LiteralContents(String text) implements PlainTextContents {}
}
