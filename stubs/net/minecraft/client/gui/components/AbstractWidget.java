// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    public boolean active = true, visible = true;
    protected int width, height;
    private int x, y, fgColor = -1;
    private Component message;
    private boolean hovered, focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        graphics.widget(this);
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    protected void onClick(MouseButtonEvent event, boolean doubleClick) {}

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // No click sound is played here, while Minecraft's widget plays the button sound before
        // calling onClick.
        if (event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        onClick(event, doubleClick);
        return true;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    /** The stand-in shows no tooltips. */
    public void setTooltip(Tooltip tooltip) {}
    public boolean isHovered() { return hovered; }
    public boolean isHoveredOrFocused() { return hovered || focused; }
    @Override public boolean isFocused() { return focused; }
    @Override public void setFocused(boolean focused) { this.focused = focused; }
    /** Forge: the label's colour (unset: white, grey when inactive). */
    public int getFGColor() { return fgColor != -1 ? fgColor : active ? -1 : 0xFFA0A0A0; }
    public void setFGColor(int color) { fgColor = color; }
}
