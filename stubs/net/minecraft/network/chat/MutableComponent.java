// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network.chat;

import java.util.*;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY); }

    public ComponentContents getContents() { return contents; }
    public List<Component> getSiblings() { return siblings; }
    public Style getStyle() { return style; }
    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent withStyle(UnaryOperator<Style> edit) { return setStyle(edit.apply(style)); }
    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return this;
    }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && contents.equals(c.contents) && style.equals(c.style) && siblings.equals(c.siblings);
    }
    @Override public int hashCode() { return Objects.hash(contents, style, siblings); }
    /**
     * The style never shows in this stub's text, whereas Minecraft's toString adds a non-empty
     * style and siblings in brackets after the contents.
     */
    @Override public String toString() { return contents + (siblings.isEmpty() ? "" : " + " + siblings); }
}
