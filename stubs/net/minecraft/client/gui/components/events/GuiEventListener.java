// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
    default boolean mouseReleased(MouseButtonEvent event) { return false; }
    default boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return false; }
    default boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }
    default boolean charTyped(CharacterEvent event) { return false; }
    default boolean isMouseOver(double x, double y) { return false; }
    void setFocused(boolean focused);
    boolean isFocused();
}
