// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, textColor = 0xFFE0E0E0, hintColor = 0xFF707070;
    private boolean bordered = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!visible || !isFocused() || Character.isISOControl(event.codepoint()) || event.codepoint() == '§') return false;
        // Characters are always added at the end, with no cursor or selection, while Minecraft
        // inserts at the cursor and replaces any selected text.
        if (value.length() < maxLength) setValue(value + Character.toString(event.codepoint()));
        return true;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) setValue(value);
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public Component getHint() { return hint; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setTextColor(int color) { textColor = color; }
    /**
     * Here this colour paints the hint, while in Minecraft it colours the value while the box is
     * not editable.
     */
    public void setTextColorUneditable(int color) { hintColor = color; }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), inset = bordered ? 4 : 0;
        if (bordered) {
            graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? -1 : 0xFFA0A0A0);
            graphics.fill(x, y, x + width, y + height, 0xFF000000);
        }
        if (!value.isEmpty()) graphics.text(font, font.plainSubstrByWidth(value, width - 2 * inset), x + inset, y + (bordered ? (height - 8) / 2 : 0), textColor, true);
        else if (hint != null && !isFocused()) graphics.text(font, hint, x + inset, y + (bordered ? (height - 8) / 2 : 0), hintColor, true);
    }
}
