// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) { onPress.onPress(this); }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A flat grey box takes the place of Minecraft's button sprite, which also changes when
        // the button is hovered or focused.
        graphics.fill(getX(), getY(), getX() + width, getY() + height, active ? 0xFF6F6F6F : 0xFF2F2F2F);
        extractDefaultLabel(graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE));
    }

    protected void extractDefaultLabel(ActiveTextCollector output) {
        output.acceptScrolling(getMessage(), getX() + width / 2, getX() + 2, getX() + width - 2, getY(), getY() + height);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration);
    }
}
