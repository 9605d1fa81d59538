// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network.chat;

import java.util.*;
import java.util.function.Consumer;
import net.minecraft.ChatFormatting;

/** Immutable; every with* returns an edited copy. Null flags mean "not set"; the colour is an RGB Integer. */
public final class Style {
    public static final Style EMPTY = new Style();
    /**
     * Unlike Minecraft's Style, this stub keeps no shadow colour or insertion text, so neither is
     * copied, compared or hashed.
     */
    private Integer color;
    private Boolean bold, italic, underlined, strikethrough, obfuscated;
    private ClickEvent clickEvent;
    private HoverEvent hoverEvent;
    private FontDescription font;

    private Style with(Consumer<Style> edit) {
        Style s = new Style();
        s.color = color; s.bold = bold; s.italic = italic; s.underlined = underlined; s.strikethrough = strikethrough;
        s.obfuscated = obfuscated; s.clickEvent = clickEvent; s.hoverEvent = hoverEvent; s.font = font;
        edit.accept(s);
        return s;
    }

    public Style withColor(int rgb) { return with(s -> s.color = rgb & 0xFFFFFF); }
    public Style withClickEvent(ClickEvent event) { return with(s -> s.clickEvent = event); }
    public Style withHoverEvent(HoverEvent event) { return with(s -> s.hoverEvent = event); }
    public Style withFont(FontDescription font) { return with(s -> s.font = font); }
    public Style applyFormat(ChatFormatting format) {
        return format == ChatFormatting.RESET ? EMPTY : with(s -> {
            switch (format) {
                case OBFUSCATED -> s.obfuscated = true;
                case BOLD -> s.bold = true;
                case STRIKETHROUGH -> s.strikethrough = true;
                case UNDERLINE -> s.underlined = true;
                case ITALIC -> s.italic = true;
                default -> s.color = format.getColor();
            }
        });
    }

    private List<Object> parts() { return Arrays.asList(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font); }
    @Override public boolean equals(Object o) { return o instanceof Style s && parts().equals(s.parts()); }
    @Override public int hashCode() { return parts().hashCode(); }
}
