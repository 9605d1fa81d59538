// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        renderables.clear();
        setFocused(null);
        init();
    }

    protected void init() {}
    public void tick() {}
    public void onClose() { minecraft.gui.setScreen(null); }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() { return children; }
    public void setDragging(boolean dragging) { this.dragging = dragging; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables) renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : children) {
            if (!child.mouseClicked(event, doubleClick)) continue;
            setFocused(child);
            if (event.button() == 0) dragging = true;
            return true;
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() != 0 || !dragging) return false;
        dragging = false;
        return focused != null && focused.mouseReleased(event);
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, dragX, dragY);
    }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Every child under the mouse is tried until one takes the scroll, while Minecraft offers
        // it only to the first child under the mouse.
        return children.stream().anyMatch(child -> child.isMouseOver(x, y) && child.mouseScrolled(x, y, scrollX, scrollY));
    }

    public void mouseMoved(double x, double y) {}
    public boolean charTyped(CharacterEvent event) { return focused != null && focused.charTyped(event); }
}
