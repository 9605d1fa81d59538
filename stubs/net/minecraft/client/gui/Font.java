// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Fixed metrics: every character 6 pixels wide, a line 9 high. */
public class Font {
    static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /**
     * Each character counts 6 pixels here, while Minecraft's Font adds up each glyph's own
     * advance, so most widths differ.
     */
    public int width(String text) { return text.length() * CHAR_WIDTH; }
    public int width(FormattedText text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(plain(text)); }

    public String plainSubstrByWidth(String text, int maxWidth) { return text.substring(0, Math.clamp(maxWidth / CHAR_WIDTH, 0, text.length())); }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Every line keeps only the outer component's style, while Minecraft keeps the style of
        // each part of the text.
        Style style = text instanceof Component component ? component.getStyle() : Style.EMPTY;
        int max = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = null;
            for (String word : paragraph.split(" ", -1)) {
                if (line != null && line.length() + 1 + word.length() <= max) { line += " " + word; continue; }
                if (line != null) lines.add(FormattedCharSequence.forward(line, style));
                for (line = word; line.length() > max; line = line.substring(max)) lines.add(FormattedCharSequence.forward(line.substring(0, max), style));
            }
            lines.add(FormattedCharSequence.forward(line, style));
        }
        return lines;
    }

    static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((position, style, codePoint) -> { out.appendCodePoint(codePoint); return true; });
        return out.toString();
    }
}
